/*
 * Runs PRTCheckVolume with the user database id, this server's host name and the image index from
 * the request, then returns the status plus either an error message or a one-character flag as
 * XML; parse, database and other failures are turned into error codes and rethrown after the
 * statement is closed.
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

/**
* Handles the NGOCheckVolume transaction call.
*/

public class NGOCheckVolume extends NGOServerInterface {
		/**
		* Checks the volume of an image through PRTCheckVolume and returns the
		* status and flag as XML.
		* */
		public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException {
		StringBuffer sb = null;
		CallableStatement csCheckVolume = null;
		int iErrCode = 0;
		// Stays -1 when no row comes back, which then produces the Error branch.
		int iStatus = -1;
		String sErrDesc = null;
		char cFlag = ' ';
		try{
				// A missing or non-numeric id or image index ends in code -1012 through the
				// NumberFormatException handler.
				int iUserDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
				csCheckVolume = con.prepareCall("exec PRTCheckVolume ?,?,?");
				csCheckVolume.setInt(1, iUserDBId);
				csCheckVolume.setString(2, DatabaseTransactionServer.hostName);
				csCheckVolume.setInt(3, Integer.parseInt(parser.getValueOf("ImageIndex")));
					
				int iQueryTimeout = ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName"));
				csCheckVolume.setQueryTimeout(iQueryTimeout);

				csCheckVolume.execute();
				ResultSet rs = csCheckVolume.getResultSet();
			

				if (rs != null) {
					// With several rows the last one wins; an empty flag string fails in charAt
					// and ends as code -1000, a null one as -1001.
					while(rs.next()) {                    
						iStatus = rs.getInt(1);
							cFlag = rs.getString(2).charAt(0);
					  }
				}
					
		sb = new StringBuffer(500);
		sb.append(gen.createOutputFile("NGOCheckVolume"));
		sb.append(gen.writeValueOf("Status", String.valueOf(iStatus)));
		if(iStatus < 0)
			sb.append(gen.writeValueOf("Error", JTSDBError.getMessage(iStatus, con, iUserDBId)));
		else
			sb.append(gen.writeValueOf("Flag", String.valueOf(cFlag)));
		sb.append(gen.closeOutputFile("NGOCheckVolume"));
		// Nulling after closing keeps the finally block from closing the statement a second time.
		csCheckVolume.close();
		csCheckVolume = null;
		}catch(SQLException sqlex){
			DatabaseTransactionServer.errorlog.debug("",sqlex);
			iErrCode = -1003;
			if(sqlex.getErrorCode() == 0){
				if(sqlex.getSQLState().equalsIgnoreCase("08S01"))
				{
					sErrDesc = new JTSSQLError(sqlex.getSQLState()).getMessage()+ "(SQL State : " + sqlex.getSQLState()+ ")";
				}
			}
			else{
			sErrDesc = sqlex.getMessage();
			}
		}
		catch(NumberFormatException nfex){
		DatabaseTransactionServer.errorlog.debug("",nfex);
			iErrCode = -1012;
		}
		catch(NullPointerException npex){
			DatabaseTransactionServer.errorlog.debug("",npex);
			iErrCode = -1001;
		}
		catch(Exception ex){
		DatabaseTransactionServer.errorlog.debug("",ex);
			iErrCode = -1000;
			sErrDesc = ex.toString();
		}
		catch(Error er){
			iErrCode = -1000;
			sErrDesc = er.toString();
		}
		finally
		{
		try
		{
		if(csCheckVolume != null)
		{
		csCheckVolume.close();
		csCheckVolume = null;
		}	
		}catch(Exception exp)
		{}
			// The exception replaces the return, so sb is only returned when no error code was
			// set.
			if(iErrCode != 0)
				throw new JTSException(iErrCode, sErrDesc);
		}

		return sb.toString();
	} 
}// end of class
