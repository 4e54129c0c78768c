package com.garlevel.omni.jts.util;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * Moves completed work items on along the process, and copies work item data to export tables.
 */
public class WFRoutingUtil
{
	/**
	 * Routes a work item completed in WorkInProcessTable to the activity that its activity leads to
	 * (ActivityTable.TargetActivity), as WFCreateWorkItemInternal does for that target. Gives the
	 * activity where the work item stands then, or 0 when it is not a completed work item.
	 */
	public static int routeWorkitem(Connection con, String pinstId, int workItemId, int procDefId, String engine)
		throws SQLException, JTSException
	{
		PreparedStatement pstmt = con.prepareStatement("SELECT W.ActivityId, W.ActivityName, A.ActivityType, T.ActivityId, T.ActivityName,"
			+ " T.ActivityType FROM WorkInProcessTable W JOIN ActivityTable A ON A.ProcessDefId = W.ProcessDefId AND A.ActivityId = W.ActivityId"
			+ " LEFT JOIN ActivityTable T ON T.ProcessDefId = A.ProcessDefId AND T.ActivityId = A.TargetActivity"
			+ " WHERE W.ProcessInstanceId = ? AND W.WorkItemId = ? AND W.WorkItemState = 6");
		StringBuffer input = new StringBuffer(300);
		try
		{
			pstmt.setString(1, pinstId);
			pstmt.setInt(2, workItemId);
			ResultSet rs = pstmt.executeQuery();
			if (!rs.next())
				return 0;
			int activityId = rs.getInt(1);
			rs.getInt(4);
			if (rs.wasNull())
				return activityId;
			input.append("<WFCreateWorkItemInternal_Input><Option>WFCreateWorkItemInternal</Option>");
			input.append("<EngineName>").append(engine).append("</EngineName>");
			input.append("<ProcessInstanceID>").append(pinstId).append("</ProcessInstanceID>");
			input.append("<WorkItemID>").append(workItemId).append("</WorkItemID>");
			input.append("<ProcessDefId>").append(procDefId).append("</ProcessDefId>");
			input.append("<PrevActivityId>").append(activityId).append("</PrevActivityId>");
			input.append("<PrevActivityName>").append(rs.getString(2).trim()).append("</PrevActivityName>");
			input.append("<PrevActivityType>").append(rs.getInt(3)).append("</PrevActivityType>");
			input.append("<ActivityID>").append(rs.getInt(4)).append("</ActivityID>");
			input.append("<ActivityName>").append(rs.getString(5).trim()).append("</ActivityName>");
			input.append("<ActivityType>").append(rs.getInt(6)).append("</ActivityType>");
			input.append("</WFCreateWorkItemInternal_Input>");
			rs.close();
		}
		finally
		{
			pstmt.close();
		}
		String output = WFCreateWorkitemInternal.WFCreateWorkItemInternal(con, new XMLParser(input.toString()), new XMLGenerator());
		return Integer.parseInt(new XMLParser(output).getValueOf("RetTargetActivity").trim());
	}

	/**
	 * Copies the work item's QueueDataTable row into the export table that ExportData names: the
	 * columns both tables have. Gives the number of rows copied.
	 */
	public static int MoveToExportTable(Connection con, XMLParser parser, int dbType, int procDefId, int targetActivity, String pinstId,
		int workItemId) throws SQLException, JTSException
	{
		int start = parser.getStartIndex("ExportData", 0, 0);
		String table = parser.getValueOf("TableName", start, parser.getEndIndex("ExportData", start, 0)).trim();
		// the table name becomes part of the statement
		if (!table.matches("[\\p{L}\\p{N}_]+"))
			throw new JTSException(400, "Invalid export table name : " + table);
		HashSet dataColumns = columnsOf(con, "QueueDataTable");
		StringBuffer columns = new StringBuffer();
		String[] exportColumns = (String[]) columnsOf(con, table).toArray(new String[0]);
		for (int i = 0; i < exportColumns.length; i++)
		{
			if (dataColumns.contains(exportColumns[i]))
				columns.append(columns.length() == 0 ? "" : ", ").append(exportColumns[i]);
		}
		if (columns.length() == 0)
			return 0;
		PreparedStatement pstmt = con.prepareStatement("INSERT INTO " + table + " (" + columns + ") SELECT " + columns
			+ " FROM QueueDataTable WHERE ProcessInstanceId = ? AND WorkItemId = ?");
		try
		{
			WFSUtil.DB_SetString(1, pinstId, pstmt, dbType);
			pstmt.setInt(2, workItemId);
			return pstmt.executeUpdate();
		}
		finally
		{
			pstmt.close();
		}
	}

	/** The upper-cased column names of a table. */
	private static HashSet columnsOf(Connection con, String table) throws SQLException
	{
		HashSet columns = new HashSet();
		PreparedStatement pstmt = con.prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0");
		try
		{
			ResultSetMetaData rsmd = pstmt.executeQuery().getMetaData();
			for (int i = 1; i <= rsmd.getColumnCount(); i++)
				columns.add(rsmd.getColumnName(i).toUpperCase());
		}
		finally
		{
			pstmt.close();
		}
		return columns;
	}
}
