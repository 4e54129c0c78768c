/*
 * Deletes services for a session by calling the PRTDeleteServices stored procedure and wraps the
 * returned status in an XML reply. execute reads UserDBId and ServiceIndex from the request and
 * binds them with the server host name. It runs the call under the cabinet's query timeout and
 * reads the status from the fourth parameter, which is an output. A negative status adds an Error
 * element. Any exception is turned into a JTSException with a numeric code after the statement is
 * closed.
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

public class NGODeleteServices extends NGOServerInterface {
	public String execute(Connection con,XMLParser sXMLParser,XMLGenerator sXMLGen) throws JTSException {
		StringBuffer output = null;
		CallableStatement cs           = null;
		int    nError                  = 0;                                                      
		String sError                  = null;

		try {
			int nUserDBId                 = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
			// Short.parseShort rejects non-numbers and also text outside -32768 to 32767, so
			// either case ends in the -1012 code.
			short nServiceIndex                = Short.parseShort(sXMLParser.getValueOf("ServiceIndex"));
		
			cs	= con.prepareCall("{call PRTDeleteServices(?,?,?,?)}");
			cs.setInt(1,nUserDBId);
			cs.setString(2,DatabaseTransactionServer.hostName);
			// Zero or a negative index is sent as SQL NULL: ServiceIndex 0 binds NULL, while
			// ServiceIndex 4 binds 4.
			if(nServiceIndex > 0)
				cs.setShort(3,nServiceIndex); 
			else
				cs.setNull(3,java.sql.Types.SMALLINT);
			cs.registerOutParameter(4,java.sql.Types.INTEGER); 	
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sXMLParser.getValueOf("CabinetName")));

			cs.execute();

			int nStatus  = cs.getInt(4);
			output  = new StringBuffer(100);
			output.append(sXMLGen.createOutputFile("NGODeleteServices"));
			output.append(sXMLGen.writeValueOf("Status", String.valueOf(nStatus))); 
			if(nStatus < 0)
				output.append(sXMLGen.writeValueOf("Error", JTSDBError.getMessage(nStatus,con,nUserDBId)));
			output.append(sXMLGen.closeOutputFile("NGODeleteServices"));	
		}
		catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError	= -1003;
			// An error code of 0 means the driver supplied no vendor code, so the message is
			// looked up from the SQL state instead.
			if(e.getErrorCode() == 0){
				JTSSQLError errs	= new JTSSQLError(e.getSQLState());
				sError       = errs.getMessage() + "(SQL State : " + e.getSQLState() + ")";
			}
			else
				sError = e.getMessage();	
		}
		catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError      = -1012;
		}
		catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError      = -1001;
		}
		catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nError      = -1000;
			sError      = e.toString();
		}
		catch (Error e) { 
			nError = -1000;
			sError      = e.toString();
        }	
		finally {
			try {
				if(cs != null)
					cs.close();
			}
			catch(Exception e) {}
			// Thrown from finally so the statement is closed first. Every handler sets a nonzero
			// code, so the return below is reached only when output was built.
			if (nError != 0)
				throw new JTSException(nError,sError);
		}
		return output.toString();
	}	
}
