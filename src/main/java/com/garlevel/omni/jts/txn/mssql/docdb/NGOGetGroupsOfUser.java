/*
 * Runs the PRTGetGroupsOfUser stored procedure for one user and turns its result sets into an XML
 * reply. The first result set yields a status, and when that status is non-negative the next
 * result set is walked row by row, each row becoming a Group element with eleven fields. A
 * negative status adds an Error value looked up through JTSDBError instead. Any failure is mapped
 * to a numeric code and rethrown as JTSException from the finally block, after the statement has
 * been closed.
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

public class NGOGetGroupsOfUser extends NGOServerInterface
{
	@Override
	public String execute(Connection con, XMLParser objXP, XMLGenerator objXG) throws JTSException
	{
		StringBuffer sb = null;
		CallableStatement cstmt = null;

		ResultSet rs = null;
		ResultSet urs = null;
		String strTemp = null;

		int iErrorCode = 0;
		String sErrorMsg = null;

		// Fields of each returned group row
		int iGroupIndex = 0;
		short iMainGroupIndex = 0;
		String strGroupName = null;
		String strCreationDateTime = null;
		String strexpdatetime = null;
		String strGroupPrivs = null;
		int iOwnerIndex = 0;
		char cGroupType = 0;
		String strComment = null;
		String strOwnerName = null;
		String strParentGroupIndex = null;

		// Input Parameters
		int iUserDBId = 0;
		int iUserIndex = 0;

		try
		{
			// Initialize Parameters
			iUserDBId = Integer.parseInt(objXP.getValueOf("UserDBId"));
			iUserIndex = Integer.parseInt(objXP.getValueOf("UserIndex"));

			cstmt = con.prepareCall("exec PRTGetGroupsOfUser ?,?,?");
			cstmt.setInt(1, iUserDBId);

			cstmt.setString(2, DatabaseTransactionServer.hostName);

			// A non-positive UserIndex is bound as SQL NULL, so 0 and -5 both reach the procedure
			// as NULL rather than as a number.
			if (iUserIndex > 0)
				cstmt.setInt(3, iUserIndex);
			else
				cstmt.setNull(3, Types.INTEGER);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXP.getValueOf("CabinetName")));
			cstmt.execute();

			strTemp = new String();

			// Get Status Of The Operation.
			rs = cstmt.getResultSet();
			// Stays 0 when the first result set is missing or has no rows, so such a reply reports
			// Status 0.
			int iStatus = 0;
			// Every row overwrites the status, so if the first result set has several rows, the
			// last row's first column wins.
			if (rs != null)
				while (rs.next())
					iStatus = rs.getInt(1);

			sb = new StringBuffer(500);
			sb.append(objXG.createOutputFile("NGOGetGroupsOfUser"));
			sb.append(objXG.writeValueOf("Status", String.valueOf(iStatus)));

			// The next result set holds the groups.
			if (iStatus >= 0 && cstmt.getMoreResults())
			{
				urs = cstmt.getResultSet();

				sb.append("<Groups>\n");
				// An empty second result set still writes an empty Groups element.
				while (urs.next())
				{
					sb.append("<Group>\n");

					iGroupIndex = urs.getInt(1);
					sb.append(objXG.writeValueOf("GroupIndex", String.valueOf(iGroupIndex)));

					iMainGroupIndex = urs.getShort(2);
					sb.append(objXG.writeValueOf("MainGroupIndex", String.valueOf(iMainGroupIndex)));

					strGroupName = urs.getString(3);
					// wasNull refers to the getString just before it, so each read must stay
					// directly ahead of its check; a NULL column is written as null instead of
					// calling trim on it.
					sb.append(objXG.writeValueOf("GroupName", urs.wasNull() ? null : strGroupName.trim()));

					strCreationDateTime = urs.getString(4);
					sb.append(objXG.writeValueOf("CreationDateTime", urs.wasNull() ? null : strCreationDateTime.trim()));

					strexpdatetime = urs.getString(5);
					sb.append(objXG.writeValueOf("ExpiryDateTime", urs.wasNull() ? null : strexpdatetime.trim()));

					strGroupPrivs = urs.getString(6);
					sb.append(objXG.writeValueOf("Privileges", urs.wasNull() ? null : strGroupPrivs.trim()));

					iOwnerIndex = urs.getInt(7);
					sb.append(objXG.writeValueOf("OwnerIndex", String.valueOf(iOwnerIndex)));

					strTemp = urs.getString(8);
					// Only the first character of the type column is kept. A NULL column gives
					// "0".
					cGroupType = urs.wasNull() ? '0' : strTemp.charAt(0);
					sb.append(objXG.writeValueOf("GroupType", String.valueOf(cGroupType)));

					strComment = urs.getString(9);
					sb.append(objXG.writeValueOf("Comment", urs.wasNull() ? null : strComment.trim()));

					strOwnerName = urs.getString(10);
					sb.append(objXG.writeValueOf("OwnerName", urs.wasNull() ? null : strOwnerName.trim()));

					strParentGroupIndex = urs.getString(11);
					sb.append(objXG.writeValueOf("ParentGroupIndex", urs.wasNull() ? null : strParentGroupIndex.trim()));

					sb.append("</Group>\n");
				}
				sb.append("</Groups>\n");
			}

			// A negative status skips the Groups block above, so the reply holds an Error value
			// and no groups.
			if (iStatus < 0)
				sb.append(objXG.writeValueOf("Error", JTSDBError.getMessage(iStatus, con, iUserDBId)));

			sb.append(objXG.closeOutputFile("NGOGetGroupsOfUser"));

			cstmt.close();
			cstmt = null;
		}
		catch (SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);
			iErrorCode = -1003;

			// With vendor error code 0, a message is built only for SQL state 08S01; any other
			// state leaves sErrorMsg null and the exception carries code -1003 alone.
			if (sqle.getErrorCode() == 0)
			{
				if ((sqle.getSQLState()).equalsIgnoreCase("08S01"))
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
			// Unlike the exception branches, an Error is not logged, but it still becomes code
			// -1000 with its text as the message.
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

			// Throwing here, after the close, releases the statement on every path; on failure sb
			// is never returned.
			if (iErrorCode != 0)
				throw new JTSException(iErrorCode, sErrorMsg);
		}

		return sb.toString();
	}
}
