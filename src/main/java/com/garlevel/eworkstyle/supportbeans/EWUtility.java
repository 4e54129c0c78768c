package com.garlevel.eworkstyle.supportbeans;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

public class EWUtility
{
	/**
	 * Sets a string parameter as a JDBC 2.0 character stream, so that text of any length is
	 * sent; null sets SQL NULL.
	 */
	public static void setJdbc20String(CallableStatement statement, int index, String value) throws SQLException
	{
		if(value == null)
			statement.setNull(index, Types.VARCHAR);
		else
			statement.setCharacterStream(index, new StringReader(value), value.length());
	}
}
