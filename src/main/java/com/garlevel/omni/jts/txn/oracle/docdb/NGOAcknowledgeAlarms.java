/*
 * Acknowledges a set of alarms for a user. The AlarmIndex values from the request are joined into
 * a parenthesised, comma-separated list and passed, with the user id and host name, to the
 * PRTACKNOWLEDGEALARMLIST procedure. The procedure's integer status becomes the Status element,
 * and an error message is added when it is negative. Exceptions are mapped to numeric codes and
 * rethrown as JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOAcknowledgeAlarms extends NGOServerInterface{
	public String execute(Connection con,XMLParser xmlObj, XMLGenerator generator) throws JTSException {
		StringBuffer stroutXML = null;
		CallableStatement calstmt = null;
		int errCode = 0;
		String errDesc = null;
		try
		{
			int resStatus;
			int liUserId 		= Integer.parseInt(xmlObj.getValueOf("UserDBId"));

      int liAlarmIndex        = xmlObj.getNoOfFields("AlarmIndex");
      String alarmIndex       = new String();
      // The first value is read with getFirstValueOf and each later one with getNextValueOf, which
      // continues from the parser's position, so the loop starts at 1; three fields 4, 7 and 9
      // give "4,7,9".
      alarmIndex              = alarmIndex + xmlObj.getFirstValueOf("AlarmIndex");
      for ( int i=1; i < liAlarmIndex; i++  ){
          alarmIndex           =   alarmIndex +"," + xmlObj.getNextValueOf("AlarmIndex");
      }





			calstmt = con.prepareCall("{call PRTACKNOWLEDGEALARMLIST(?,?,?,?,?)}");
			calstmt.setInt(1, liUserId);
			calstmt.setString(2, DatabaseTransactionServer.hostName);

      // A non-empty list is wrapped in parentheses, so "4,7,9" is sent as "(4,7,9)"; an empty list
      // is sent as SQL NULL.
      if(!( alarmIndex.equals("")))
        {
            alarmIndex = "(" + alarmIndex + ")";
            calstmt.setCharacterStream(3, new StringReader(alarmIndex), alarmIndex.length());
        }
        else
        {
            calstmt.setNull(3, Types.VARCHAR);
        }

			calstmt.registerOutParameter(4,Types.INTEGER);
			calstmt.registerOutParameter(5,OracleTypes.CURSOR);
			calstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlObj.getValueOf("CabinetName")));
			calstmt.execute();
			resStatus = calstmt.getInt(4);

			stroutXML = new StringBuffer(100);
			stroutXML.append(generator.createOutputFile("NGOAcknowledgeAlarms"));
			stroutXML.append(generator.writeValueOf("Status", String.valueOf(resStatus)));
			if(resStatus < 0)
			{
				// Negative statuses are procedure error codes; the message lookup also takes the
				// connection and user id.
				stroutXML.append(generator.writeValueOf("Error",JTSDBError.getMessage(resStatus, con, liUserId)));
			}
			stroutXML.append(generator.closeOutputFile("NGOAcknowledgeAlarms"));
		}
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			// With no vendor error code, the description is built from the SQL state instead of
			// the exception message.
			if (e.getErrorCode() == 0)
			{
				errDesc = (new JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			}
			else
			{
				errDesc = e.getMessage();
			}
		}
		catch (NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errCode = -1012;
		}
		catch (NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			errCode = -1001;
		}
		catch (Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("", ex);
			errCode = -1000;
			errDesc = ex.toString();
		}
		catch (Error er)
		{
			errCode = -1000;
			errDesc = er.toString();
		}
		finally
		{
			try{
				if(calstmt != null)
				{
					calstmt.close();
					calstmt = null;
				}
			}catch(Exception sqle){}
			if(errCode != 0)
				throw new JTSException(errCode, errDesc);
		}
		return stroutXML.toString();
	}
}
