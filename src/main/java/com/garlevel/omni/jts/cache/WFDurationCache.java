/*
 * Loads every row of WFDurationTable for one process definition into a map that getData returns;
 * CachedObjectCollection calls load once, before handing the object out. The key argument is not
 * used, so all durations of a definition are read together.
 */
package com.garlevel.omni.jts.cache;

import com.garlevel.omni.jts.dataObject.WFDuration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The durations of a process definition: a HashMap from the duration id (as text) to its WFDuration.
 */
public class WFDurationCache extends CachedObject
{
	private HashMap durations = new HashMap();

	protected void load(Connection con, int processDefId, String key) throws SQLException
	{
		PreparedStatement pstmt = con.prepareStatement("SELECT DurationId, WYears, WMonths, WDays, WHours, WMinutes, WSeconds"
			+ " FROM WFDurationTable WHERE ProcessDefId = ?");
		try
		{
			pstmt.setInt(1, processDefId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next())
			{
				// getInt reads an SQL NULL part as 0, so it is stored as "0". A repeated
				// DurationId keeps the last row read.
				durations.put(String.valueOf(rs.getInt(1)), new WFDuration(String.valueOf(rs.getInt(2)), String.valueOf(rs.getInt(3)),
					String.valueOf(rs.getInt(4)), String.valueOf(rs.getInt(5)), String.valueOf(rs.getInt(6)), String.valueOf(rs.getInt(7))));
			}
			rs.close();
		}
		finally
		{
			pstmt.close();
		}
	}

	public Object getData()
	{
		return durations;
	}
}
