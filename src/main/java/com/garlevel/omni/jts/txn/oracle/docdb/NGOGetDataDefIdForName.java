/*
 * Looks up a data definition's index from its name with a five-parameter stored procedure. It
 * binds the user, host and name, reads the status and index from out parameters 4 and 5, and
 * writes Status plus either an Error message or DataDefIndex into the XML response. Failures are
 * logged, mapped to numeric codes, and rethrown as a JTSException after the statement is closed.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOGetDataDefIdForName extends NGOServerInterface
{
	public String execute(Connection con,XMLParser sXMLParser, XMLGenerator sXMLGen) throws JTSException
	{
		StringBuffer opBuffer=null;
		CallableStatement cstmt=null;
		int mainCode=0;
		String errMsg=null;
		String sProcName= "PRTGetDataDefIdForName";
		int userDBId = 0;

		try
		{
			userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
			String dataDefName = sXMLParser.getValueOf("DataDefName");
			// Parameters 1 to 3 are inputs (user id, host name, definition name), 4 is the status
			// and 5 is the found index.
			String sQuery = "{call "+sProcName+"(?,?,?,?,?)}";

			cstmt=con.prepareCall(sQuery);
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			// The name is bound as given, so an empty DataDefName is sent as an empty string
			// rather than NULL.
			cstmt.setString(3,dataDefName);
			cstmt.registerOutParameter(4,Types.INTEGER);
			cstmt.registerOutParameter(5,Types.INTEGER);
			String cabinetName = sXMLParser.getValueOf("CabinetName");
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cstmt.execute();
			int status = cstmt.getInt(4);
			// The index is read even when the status is negative, but it is written only when the
			// status is zero or above.
			int ddfIndex = cstmt.getInt(5);
		
			opBuffer = new StringBuffer(50);
			opBuffer.append(sXMLGen.createOutputFile("NGOGetDataDefIdForName"));
			opBuffer.append(sXMLGen.writeValueOf("Status",String.valueOf(status)));
			if(status<0){
				opBuffer.append(sXMLGen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
			}else{
				opBuffer.append(sXMLGen.writeValueOf("DataDefIndex",String.valueOf(ddfIndex)));
			}
			opBuffer.append(sXMLGen.closeOutputFile("NGOGetDataDefIdForName"));
		}
		catch(SQLException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mainCode = -1003;
            // A zero vendor error code means only a SQL state is available, so the message comes
            // from that state.
            if(ex.getErrorCode()==0){
                errMsg = new JTSSQLError(ex.getSQLState()).getMessage()+"(SQL State : "+ex.getSQLState()+")";
            } else{
                errMsg = ex.getMessage();
            }
		}
		catch(NumberFormatException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mainCode = -1012;
		}
		catch(NullPointerException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mainCode = -1001;
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mainCode = -1000;
			errMsg = ex.toString();
		}
		catch(Error ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mainCode = -1000;
			errMsg = ex.toString();
		}
		finally
		{
			try
			{
				if(cstmt!=null) cstmt.close();
			} catch(Exception ignored){}
			// The statement is closed before any JTSException is thrown; without an error, the
			// built XML is returned.
			if(mainCode != 0){
				throw(new JTSException(mainCode,errMsg));
			}
		}	
		return(opBuffer.toString());
	}
}
