package com.garlevel.omni.jts.util;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.dataObject.WMAttribute;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.WFSErrorMsg;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.wapi.WFParticipant;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * SQL pieces for each database type (1 MSSQL, 2 Oracle, 3 PostgreSQL), the route and summary
 * logs, the work item's attributes (the columns of its QueueDataTable row) and the workflow
 * logs, written to the "Log" folder that Omniflow_Configurations.xml names.
 */
public class WFSUtil
{
	static final int MSSQL = 1;
	static final int ORACLE = 2;

	/** Date parts by number: 1 year, 2 quarter, 3 month, 4 week, 5 day, 6 hour, 7 minute, 8 second. */
	private static final String[] DATE_PARTS = {"", "YEAR", "QUARTER", "MONTH", "WEEK", "DAY", "HOUR", "MINUTE", "SECOND"};
	private static final int[] MONTHS_IN_PART = {0, 12, 3, 1};
	private static final int[] SECONDS_IN_PART = {0, 0, 0, 0, 604800, 86400, 3600, 60, 1};

	/** A text literal (N'...', quotes doubled; NULL for null), or an expression upper-cased for comparing. */
	public static String TO_STRING(String text, boolean literal, int dbType)
	{
		if (!literal)
			return "UPPER(" + text + ")";
		return (text == null) ? "NULL" : "N'" + text.replace("'", "''") + "'";
	}

	/** A date-time from its text yyyy-MM-dd HH:mm:ss (a literal or an expression); NULL for none. */
	public static String TO_DATE(String date, boolean literal, int dbType)
	{
		if (date == null || date.trim().equals(""))
			return "NULL";
		String value = literal ? TO_STRING(date.trim(), true, dbType) : date;
		if (dbType == MSSQL)
			return "CONVERT(DATETIME, " + value + ", 121)";
		if (dbType == ORACLE)
			return "TO_DATE(SUBSTR(" + value + ", 1, 19), 'YYYY-MM-DD HH24:MI:SS')";
		return "CAST(" + value + " AS TIMESTAMP)";
	}

	public static String getDate(int dbType)
	{
		return (dbType == MSSQL) ? "GETDATE()" : (dbType == ORACLE) ? "SYSDATE" : "LOCALTIMESTAMP";
	}

	/** date plus amount of the date part (numbered as in DATE_PARTS). */
	public static String DATEADD(int part, String amount, String date, int dbType)
	{
		if (dbType == MSSQL)
			return "DATEADD(" + DATE_PARTS[part] + ", " + amount + ", " + date + ")";
		if (dbType == ORACLE)
			return (part <= 3) ? "ADD_MONTHS(" + date + ", (" + amount + ") * " + MONTHS_IN_PART[part] + ")"
				: "(" + date + " + (" + amount + ") * " + SECONDS_IN_PART[part] + " / 86400)";
		return "(" + date + " + (" + amount + ") * INTERVAL '" + (part == 2 ? "3 MONTH" : "1 " + DATE_PARTS[part]) + "')";
	}

	/** Whole date parts from start to end, as an integer. */
	public static String DATEDIFF(int part, String start, String end, int dbType)
	{
		if (dbType == MSSQL)
			return "DATEDIFF(" + DATE_PARTS[part] + ", " + start + ", " + end + ")";
		if (dbType == ORACLE)
			return (part <= 3) ? "FLOOR(MONTHS_BETWEEN(" + end + ", " + start + ") / " + MONTHS_IN_PART[part] + ")"
				: "FLOOR((CAST(" + end + " AS DATE) - CAST(" + start + " AS DATE)) * 86400 / " + SECONDS_IN_PART[part] + ")";
		if (part <= 3)
			return "CAST(FLOOR((EXTRACT(YEAR FROM AGE(" + end + ", " + start + ")) * 12 + EXTRACT(MONTH FROM AGE(" + end + ", "
				+ start + "))) / " + MONTHS_IN_PART[part] + ") AS INT)";
		return "CAST(FLOOR(EXTRACT(EPOCH FROM (" + end + " - " + start + ")) / " + SECONDS_IN_PART[part] + ") AS INT)";
	}

	public static void DB_SetString(int index, String value, PreparedStatement pstmt, int dbType) throws SQLException
	{
		pstmt.setString(index, value);
	}

	/** Goes after the table name of a select whose rows are to be locked. */
	public static String getLockPrefixStr(int dbType)
	{
		return (dbType == MSSQL) ? " WITH (UPDLOCK) " : "";
	}

	/** Ends a select whose rows are to be locked. */
	public static String getLockSuffixStr(int dbType)
	{
		return (dbType == MSSQL) ? "" : " FOR UPDATE ";
	}

	/** Goes after SELECT to fetch no more than count rows. */
	public static String getFetchPrefixStr(int dbType, int count)
	{
		return (dbType == MSSQL) ? " TOP " + count + " " : "";
	}

	/** Ends the select to fetch no more than count rows; Oracle adds a condition after whereOrAnd. */
	public static String getFetchSuffixStr(int dbType, int count, String whereOrAnd)
	{
		return (dbType == MSSQL) ? "" : (dbType == ORACLE) ? whereOrAnd + " ROWNUM <= " + count : " LIMIT " + count;
	}

	/** The FROM of a select of constants. */
	public static String getDummyTableName(int dbType)
	{
		return (dbType == ORACLE) ? " FROM DUAL " : "";
	}

	/**
	 * No routing process runs beside this server, so the work items that this server completes
	 * are routed on at once (WFRoutingUtil.routeWorkitem).
	 */
	public static boolean isSyncRoutingMode()
	{
		return true;
	}

	/** The user the work of userId goes to now: the one he diverted it to, or himself. */
	public static int getDivert(Connection con, int userId, int dbType) throws SQLException
	{
		PreparedStatement pstmt = con.prepareStatement("SELECT AssignedUserIndex FROM UserDiversionTable WHERE DivertedUserIndex = ?"
			+ " AND " + getDate(dbType) + " BETWEEN FromDate AND ToDate");
		try
		{
			pstmt.setInt(1, userId);
			ResultSet rs = pstmt.executeQuery();
			int divertedTo = rs.next() ? rs.getInt(1) : userId;
			rs.close();
			return divertedTo;
		}
		finally
		{
			pstmt.close();
		}
	}

	/** Adds a row to the route log of the process instance. */
	public static void genLog(String engine, Connection con, int procDefId, String pinstId, int activityId, String activityName,
		int actionId, int userId, int fieldId, String fieldName, int workItemId, String userName) throws SQLException
	{
		insertRouteLog(engine, con, procDefId, pinstId, activityId, activityName, actionId, userId, userName, fieldId, fieldName, workItemId,
			"NULL");
	}

	/** As genLog, with no user name and with a date-time of the action (an SQL expression such as TO_DATE gives). */
	public static void genLogTime(String engine, Connection con, int procDefId, String pinstId, int activityId, String activityName,
		int actionId, int userId, int fieldId, int workItemId, String fieldName, String dateTime) throws SQLException
	{
		insertRouteLog(engine, con, procDefId, pinstId, activityId, activityName, actionId, userId, null, fieldId, fieldName, workItemId,
			dateTime);
	}

	private static void insertRouteLog(String engine, Connection con, int procDefId, String pinstId, int activityId, String activityName,
		int actionId, int userId, String userName, int fieldId, String fieldName, int workItemId, String dateTime) throws SQLException
	{
		int dbType = ServerProperty.getReference().getDBType(engine);
		PreparedStatement pstmt = con.prepareStatement("INSERT INTO WFCurrentRouteLogTable (ProcessDefId, ActivityId, ActivityName,"
			+ " ProcessInstanceId, WorkItemId, ActionId, UserId, UserName, AssociatedFieldId, AssociatedFieldName, ActionDateTime,"
			+ " AssociatedDateTime) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + getDate(dbType) + ", "
			+ (dateTime == null || dateTime.trim().equals("") ? "NULL" : dateTime) + ")");
		try
		{
			pstmt.setInt(1, procDefId);
			pstmt.setInt(2, activityId);
			pstmt.setString(3, activityName);
			pstmt.setString(4, pinstId);
			pstmt.setInt(5, workItemId);
			pstmt.setInt(6, actionId);
			pstmt.setInt(7, userId);
			pstmt.setString(8, userName);
			pstmt.setInt(9, fieldId);
			pstmt.setString(10, fieldName);
			pstmt.executeUpdate();
		}
		finally
		{
			pstmt.close();
		}
	}

	public static void genLogsummary(Connection con, String engine, int procDefId, int activityId, String activityName, int actionId,
		int userId, int queueId, String userName, int duration, int delay, String actionDateTime, int processingTime, int fieldId,
		String fieldName) throws SQLException
	{
		genLogsummary(con, engine, procDefId, activityId, activityName, actionId, userId, queueId, userName, duration, delay,
			actionDateTime, processingTime, fieldId, fieldName, null, 0);
	}

	/**
	 * Adds a row to the summary of the activity's work: who did what when, how long the work item
	 * waited (duration, seconds), how long it was worked on and by how much it was late.
	 */
	public static void genLogsummary(Connection con, String engine, int procDefId, int activityId, String activityName, int actionId,
		int userId, int queueId, String userName, int duration, int delay, String actionDateTime, int processingTime, int fieldId,
		String fieldName, String pinstId, int workItemId) throws SQLException
	{
		PreparedStatement pstmt = con.prepareStatement("INSERT INTO SummaryTable (ProcessDefId, ActivityId, ActivityName, ActionId,"
			+ " UserId, QueueId, UserName, Duration, DelayTime, ActionDateTime, ProcessingTime, AssociatedFieldId, AssociatedFieldName,"
			+ " ProcessInstanceId, WorkItemId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		try
		{
			pstmt.setInt(1, procDefId);
			pstmt.setInt(2, activityId);
			pstmt.setString(3, activityName);
			pstmt.setInt(4, actionId);
			pstmt.setInt(5, userId);
			pstmt.setInt(6, queueId);
			pstmt.setString(7, userName);
			pstmt.setInt(8, duration);
			pstmt.setInt(9, delay);
			pstmt.setTimestamp(10, (actionDateTime == null || actionDateTime.trim().equals("")) ? new Timestamp(System.currentTimeMillis())
				: Timestamp.valueOf(actionDateTime.trim()));
			pstmt.setInt(11, processingTime);
			pstmt.setInt(12, fieldId);
			pstmt.setString(13, fieldName);
			pstmt.setString(14, pinstId);
			pstmt.setInt(15, workItemId);
			pstmt.executeUpdate();
		}
		finally
		{
			pstmt.close();
		}
	}

	/**
	 * The attributes of the work item by upper-cased name: each column of its QueueDataTable row
	 * but the keys, or only attributeName when it is given. forUpdate locks the row.
	 */
	public static HashMap fetchAttributes(Connection con, String pinstId, int workItemId, String attributeName, String engine,
		int dbType, XMLGenerator gen, String activityName, boolean systemAlso, boolean internal, boolean forUpdate) throws SQLException
	{
		HashMap attributes = new HashMap();
		PreparedStatement pstmt = con.prepareStatement("SELECT * FROM QueueDataTable" + (forUpdate ? getLockPrefixStr(dbType) : "")
			+ " WHERE ProcessInstanceId = ? AND WorkItemId = ?" + (forUpdate ? getLockSuffixStr(dbType) : ""));
		try
		{
			pstmt.setString(1, pinstId);
			pstmt.setInt(2, workItemId);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
			{
				ResultSetMetaData rsmd = rs.getMetaData();
				for (int i = 1; i <= rsmd.getColumnCount(); i++)
				{
					String name = rsmd.getColumnName(i).toUpperCase();
					if (!isKey(name) && (attributeName.equals("") || attributeName.equalsIgnoreCase(name)))
						attributes.put(name, new WMAttribute(name, rs.getString(i), typeOf(rsmd.getColumnType(i))));
				}
			}
			rs.close();
		}
		finally
		{
			pstmt.close();
		}
		return attributes;
	}

	/** Writes the attributes that name a column of the work item's QueueDataTable row into it. */
	public static void setAttributes(Connection con, WFParticipant participant, HashMap attributes, String engine, String pinstId,
		int workItemId, XMLGenerator gen, String activityName, boolean internal) throws SQLException
	{
		HashMap columnTypes = new HashMap();
		PreparedStatement pstmt = con.prepareStatement("SELECT * FROM QueueDataTable WHERE 1 = 0");
		try
		{
			ResultSet rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			for (int i = 1; i <= rsmd.getColumnCount(); i++)
				columnTypes.put(rsmd.getColumnName(i).toUpperCase(), Integer.valueOf(rsmd.getColumnType(i)));
			rs.close();
		}
		finally
		{
			pstmt.close();
		}
		StringBuffer update = new StringBuffer("UPDATE QueueDataTable SET ");
		StringBuffer names = new StringBuffer();
		for (Iterator iter = attributes.values().iterator(); iter.hasNext(); )
		{
			WMAttribute attribute = (WMAttribute) iter.next();
			String name = attribute.name.trim().toUpperCase();
			if (columnTypes.containsKey(name) && !isKey(name))
			{
				update.append(names.length() == 0 ? "" : ", ").append(name).append(" = ?");
				names.append(name).append(',');
			}
		}
		if (names.length() == 0)
			return;
		pstmt = con.prepareStatement(update.append(" WHERE ProcessInstanceId = ? AND WorkItemId = ?").toString());
		try
		{
			int index = 1;
			for (Iterator iter = attributes.values().iterator(); iter.hasNext(); )
			{
				WMAttribute attribute = (WMAttribute) iter.next();
				Integer type = (Integer) columnTypes.get(attribute.name.trim().toUpperCase());
				if (type == null || isKey(attribute.name.trim().toUpperCase()))
					continue;
				if (attribute.value == null || attribute.value.trim().equals(""))
					pstmt.setNull(index++, type.intValue());
				else
					pstmt.setObject(index++, attribute.value.trim(), type.intValue());
			}
			pstmt.setString(index++, pinstId);
			pstmt.setInt(index, workItemId);
			pstmt.executeUpdate();
		}
		finally
		{
			pstmt.close();
		}
	}

	private static boolean isKey(String column)
	{
		return column.equals("PROCESSINSTANCEID") || column.equals("WORKITEMID");
	}

	/** Attribute type codes: 3 integer, 4 long, 6 float, 8 date-time, 10 text. */
	private static int typeOf(int sqlType)
	{
		switch (sqlType)
		{
			case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: return 3;
			case Types.BIGINT: return 4;
			case Types.NUMERIC: case Types.DECIMAL: case Types.FLOAT: case Types.DOUBLE: case Types.REAL: return 6;
			case Types.DATE: case Types.TIMESTAMP: return 8;
			default: return 10;
		}
	}

	/**
	 * Starts an instance of the process procDefId at its primary start activity, with work item 1
	 * in the given queue (WorkListTable when intoQueue, else WorkInProcessTable), and an empty data
	 * row. Gives the new instance's id and puts the start activity's id and name in the buffers.
	 */
	public static String createProcessInstance(Connection con, int procDefId, int userId, String userName, int streamId, int queueId,
		String queueName, int dbType, StringBuffer activityId, StringBuffer activityName, boolean intoQueue) throws SQLException, JTSException
	{
		PreparedStatement pstmt = con.prepareStatement("SELECT P.ProcessName, P.VersionNo, A.ActivityId, A.ActivityName"
			+ " FROM ProcessDefTable P, ActivityTable A WHERE P.ProcessDefId = ? AND A.ProcessDefId = P.ProcessDefId"
			+ " AND A.ActivityType = 1 AND A.PrimaryActivity = 'Y'");
		String processName;
		int version;
		String pinstId;
		try
		{
			pstmt.setInt(1, procDefId);
			ResultSet rs = pstmt.executeQuery();
			if (!rs.next())
				throw new JTSException(6, WFSErrorMsg.getMessage(6) + " : " + procDefId);
			processName = rs.getString(1).trim();
			version = rs.getInt(2);
			activityId.append(rs.getInt(3));
			activityName.append(rs.getString(4).trim());
			rs.close();
			pstmt.close();
			pstmt = con.prepareStatement("SELECT " + ((dbType == MSSQL) ? "NEXT VALUE FOR ProcessInstanceSequence"
				: (dbType == ORACLE) ? "ProcessInstanceSequence.NEXTVAL" : "NEXTVAL('ProcessInstanceSequence')") + getDummyTableName(dbType));
			rs = pstmt.executeQuery();
			rs.next();
			pinstId = processName + "-" + String.format("%09d", Long.valueOf(rs.getLong(1)));
			rs.close();
			pstmt.close();
			pstmt = con.prepareStatement("INSERT INTO ProcessInstanceTable (ProcessInstanceId, ProcessDefId, ProcessName, ProcessVersion,"
				+ " ProcessInstanceState, CreatedBy, CreatedByName, CreatedDateTime) VALUES (?, ?, ?, ?, 1, ?, ?, " + getDate(dbType) + ")");
			pstmt.setString(1, pinstId);
			pstmt.setInt(2, procDefId);
			pstmt.setString(3, processName);
			pstmt.setInt(4, version);
			pstmt.setInt(5, userId);
			pstmt.setString(6, userName);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = con.prepareStatement("INSERT INTO QueueDataTable (ProcessInstanceId, WorkItemId) VALUES (?, 1)");
			pstmt.setString(1, pinstId);
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = con.prepareStatement("INSERT INTO " + (intoQueue ? "WorkListTable" : "WorkInProcessTable") + " (ProcessInstanceId,"
				+ " WorkItemId, ProcessName, ProcessVersion, ProcessDefId, LastProcessedBy, ProcessedBy, ActivityName, ActivityId,"
				+ " EntryDateTime, ParentWorkItemId, AssignmentType, CollectFlag, PriorityLevel, Q_StreamId, Q_QueueId, Queuename,"
				+ " CreatedDateTime, WorkItemState, Statename, LockStatus) VALUES (?, 1, ?, ?, ?, ?, ?, ?, ?, " + getDate(dbType)
				+ ", 0, 'S', 'N', 1, ?, ?, ?, " + getDate(dbType) + ", 1, 'NOTSTARTED', 'N')");
			pstmt.setString(1, pinstId);
			pstmt.setString(2, processName);
			pstmt.setInt(3, version);
			pstmt.setInt(4, procDefId);
			pstmt.setInt(5, userId);
			pstmt.setString(6, userName);
			pstmt.setString(7, activityName.toString());
			pstmt.setInt(8, Integer.parseInt(activityId.toString()));
			pstmt.setInt(9, streamId);
			pstmt.setInt(10, queueId);
			pstmt.setString(11, queueName);
			pstmt.executeUpdate();
		}
		finally
		{
			pstmt.close();
		}
		return pinstId;
	}

	public static void printErr(String message)
	{
		printErr(message, null);
	}

	public static void printErr(String message, Throwable error)
	{
		log("Error").error(message, error);
	}

	/** Logs the time a transaction took, with its status. */
	public static void writeLog(String option, String name, long startTime, long endTime, int status)
	{
		log("Transaction").info(option + " " + name + " " + (endTime - startTime) + " ms, status " + status);
	}

	/** Logs a request and its answer. */
	public static void writeLog(String input, String output)
	{
		log("Xml").info("Input: " + input + "\nOutput: " + output);
	}

	/** The workflow logger of that name, writing WF<name>.log in the "Log" folder. */
	private static synchronized Logger log(String name)
	{
		Logger logger = Logger.getLogger("WF" + name);
		if (!logger.getAllAppenders().hasMoreElements())
		{
			try
			{
				logger.addAppender(new FileAppender(new PatternLayout("%d %m%n"),
					WFConfigurationLocator.getSharedInstance().getPath("Log") + "WF" + name + ".log"));
				logger.setAdditivity(false);
			}
			catch (IOException e)
			{
				logger.warn("", e);
			}
		}
		return logger;
	}
}
