/*
 * Reads one job's details through PRTGetJobInfo and writes them as XML. A single row carries the
 * status in column 1 and, on success, the job name, repeat type, repeat interval and job type in
 * columns 2 to 5. A negative status writes an Error value instead. Exceptions are mapped to codes
 * and rethrown as JTSException after the statement is closed.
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

public class NGOGetJobInfo extends NGOServerInterface
{
	@Override
	public String execute(Connection con, XMLParser objXP, XMLGenerator objXG) throws JTSException
	{
		StringBuffer sb = null;
		CallableStatement cstmt = null;
		ResultSet rs = null;

		int iErrorCode = 0;
		String sErrorMsg = null;

		int iUserDBId = 0;
		String strTemp = null;
		int iJobType = 0;

		try
		{
			// UserDBId is not bound to the procedure; it is used only for the error-message lookup
			// when the status is negative.
			iUserDBId = Integer.parseInt(objXP.getValueOf("UserDBId"));

			strTemp = objXP.getValueOf("JobType");
			iJobType = strTemp.equals("") ? 0 : Integer.parseInt(strTemp);

			cstmt = con.prepareCall("exec PRTGetJobInfo ?");

			// Any job type of 0 or less, including the default for an empty input, is replaced by
			// 5; for example, JobType "-3" sends 5.
			if (iJobType > 0)
				cstmt.setInt(1, iJobType);
			else
				cstmt.setInt(1, 5);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objXP.getValueOf("CabinetName")));
			cstmt.execute();

			rs = cstmt.getResultSet();
			// Starting at -1 means a missing or empty result set takes the Error branch, so the
			// column reads below only run after next() has placed rs on a row.
			int iStatus = -1;
			if (rs != null && rs.next())
				iStatus = rs.getInt(1);

			sb = new StringBuffer(500);
			sb.append(objXG.createOutputFile("NGOGetJobInfo"));
			sb.append(objXG.writeValueOf("Status", String.valueOf(iStatus)));

			// Status of the operation.
			if (iStatus < 0)
				sb.append(objXG.writeValueOf("Error", JTSDBError.getMessage(iStatus, con, iUserDBId)));
			else
			{
				// These columns come from the same row as the status, so the procedure must return
				// status and job fields together in one row.
				sb.append(objXG.writeValueOf("JobName", rs.getString(2)));
				sb.append(objXG.writeValueOf("RepeatType", rs.getString(3)));
				sb.append(objXG.writeValueOf("RepeatInterval", String.valueOf(rs.getInt(4))));
				sb.append(objXG.writeValueOf("JobType", String.valueOf(rs.getInt(5))));
			}

			if (rs != null)
			{
				rs.close();
				rs = null;
			}

			sb.append(objXG.closeOutputFile("NGOGetJobInfo"));
		} catch (SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);
			iErrorCode = -1003;

			if (sqle.getErrorCode() == 0)
			{
				// Any vendor error code of 0 uses the SQL-state message; other codes pass through
				// the driver's own message.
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
