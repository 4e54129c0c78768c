/*
 * Looks up object indexes by name through PRTGetIDFromName and returns them as XML. Optional
 * request values are read as strings, and empty strings become sentinel numbers or a zero char,
 * which are then bound as SQL NULL. The status comes from the first row of the first result set.
 * On success, each row of the next result set adds an ObjectIndex value; on failure, an Error
 * value is added instead. Exceptions map to codes -1003, -1012, -1001 or -1000 and are rethrown
 * once the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOGetIDFromName extends NGOServerInterface
{
	@Override
	public String execute(Connection con, XMLParser objXP, XMLGenerator objXG) throws JTSException
	{
		StringBuffer sb = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;

		int iErrorCode = 0;
		String sErrorMsg = null;

		// Input parameters
		int iUserDBId = 0;
		int iIndex = -2;
		int iPageNo = -1;
		int iMainGroupIndex = -1;

		char chObjectType = 0;

		String sObjectName = null;
		String sCreatedByAppName = null;

		String strTemp = null;
		try
		{
			// Initialize input parameters

			iUserDBId = Integer.parseInt(objXP.getValueOf("UserDBId"));

			strTemp = objXP.getValueOf("ObjectType");
			// An empty ObjectType becomes char 0, which is bound as NULL below; otherwise only the
			// first character is sent, so "ABC" is sent as "A".
			chObjectType = strTemp.equals("") ? 0 : strTemp.charAt(0);

			sObjectName = objXP.getValueOf("ObjectName");

			strTemp = objXP.getValueOf("Index");
			// An empty Index defaults to -2, not to the NULL sentinel -1 tested below, so it is
			// bound as the integer -2; only an explicit -1 sends NULL.
			iIndex = strTemp.equals("") ? -2 : Integer.parseInt(strTemp);

			sCreatedByAppName = objXP.getValueOf("CreatedByAppName");

			strTemp = objXP.getValueOf("PageNo");
			iPageNo = strTemp.equals("") ? -1 : Integer.parseInt(strTemp);

			strTemp = objXP.getValueOf("MainGroupIndex");
			iMainGroupIndex = strTemp.equals("") ? -1 : Integer.parseInt(strTemp);

			cstmt = con.prepareCall("exec PRTGetIDFromName ?,?,?,?,?,?,?,?");
			cstmt.setInt(1, iUserDBId);

			cstmt.setString(2, DatabaseTransactionServer.hostName);

			if (chObjectType != 0)
				cstmt.setString(3, String.valueOf(chObjectType));
			else
				cstmt.setNull(3, Types.CHAR);

			cstmt.setString(4, sObjectName.trim());

			if (iIndex != -1)
				cstmt.setInt(5, iIndex);
			else
				cstmt.setNull(5, Types.INTEGER);

			// A whitespace-only CreatedByAppName is not empty, so it is trimmed and sent as an
			// empty string rather than NULL.
			if (!sCreatedByAppName.equals(""))
				cstmt.setString(6, sCreatedByAppName.trim());
			else
				cstmt.setNull(6, Types.CHAR);

			if (iPageNo != -1)
				cstmt.setInt(7, iPageNo);
			else
				cstmt.setNull(7, Types.INTEGER);

			if (iMainGroupIndex != -1)
				cstmt.setInt(8, iMainGroupIndex);
			else
				cstmt.setNull(8, Types.INTEGER);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXP.getValueOf("CabinetName")));
			cstmt.execute();

			rs = cstmt.getResultSet();

			int iStatus = 0;

			// Only the first row is read here; a missing or empty first result set leaves Status
			// at 0, and the code then asks for the next result set.
			if (rs != null && rs.next())
			{
				iStatus = rs.getInt(1);
			}

			sb = new StringBuffer(50);
			sb.append(objXG.createOutputFile("NGOGetIDFromName"));
			sb.append(objXG.writeValueOf("Status", String.valueOf(iStatus)));

			// Status of the operation.
			if (iStatus < 0)
				sb.append(objXG.writeValueOf("Error", JTSDBError.getMessage(iStatus, con, iUserDBId)));
			else
			{
				if (cstmt.getMoreResults())
				{
					rs = cstmt.getResultSet();

					// Each row adds its own ObjectIndex element, so several matches give repeated
					// ObjectIndex values in row order; a NULL index is written as null.
					while (rs.next())
					{
						String iObjectIndex = rs.getString(1);
						sb.append(objXG.writeValueOf("ObjectIndex", rs.wasNull() ? null : iObjectIndex.trim()));
					}
				}

			}

			// rs now refers to the second result set if one was fetched, and otherwise still to
			// the first.
			if (rs != null)
				rs.close();
			rs = null;

			sb.append(objXG.closeOutputFile("NGOGetIDFromName"));
		} catch (SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);
			iErrorCode = -1003;

			if (sqle.getErrorCode() == 0)
			{
				// Here every vendor error code of 0 uses the SQL-state message, whatever the state
				// is.
				sErrorMsg = (new JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
			} else
				sErrorMsg = sqle.getMessage();
		} catch (NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			iErrorCode = -1012;
		} catch (NullPointerException np)
		{
			DatabaseTransactionServer.errorlog.debug("", np);
			iErrorCode = -1001;
		} catch (Exception exp)
		{
			DatabaseTransactionServer.errorlog.debug("", exp);
			iErrorCode = -1000;
			sErrorMsg = exp.toString();
		} catch (Error error)
		{
			iErrorCode = -1000;
			sErrorMsg = error.toString();
		} finally
		{
			try
			{
				if (cstmt != null)
				{
					cstmt.close();
					cstmt = null;
				}
			} catch (Exception excp)
			{
			}

			if (iErrorCode != 0)
				throw new JTSException(iErrorCode, sErrorMsg);
		}

		return sb.toString();
	}
}
