package com.garlevel.omni.jts.cache;

import com.garlevel.omni.jts.dataObject.WFCalAssocData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The working calendar of one activity (the key is the activity id): a WFCalAssocData, or null
 * when the activity follows none.
 */
public class WFCalCache extends CachedObject
{
	private WFCalAssocData calendar;

	protected void load(Connection con, int processDefId, String key) throws SQLException
	{
		PreparedStatement pstmt = con.prepareStatement("SELECT CalProcessDefId, CalId FROM WFCalendarAssocTable"
			+ " WHERE ProcessDefId = ? AND ActivityId = ?");
		try
		{
			pstmt.setInt(1, processDefId);
			pstmt.setInt(2, Integer.parseInt(key));
			ResultSet rs = pstmt.executeQuery();
			if (rs.next())
				calendar = new WFCalAssocData(rs.getInt(1), rs.getInt(2));
			rs.close();
		}
		finally
		{
			pstmt.close();
		}
	}

	public Object getData()
	{
		return calendar;
	}
}
