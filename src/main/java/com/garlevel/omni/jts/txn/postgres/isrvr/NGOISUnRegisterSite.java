/*
 * Unregisters a site by calling the DBUnRegisterSite database function with the request's SiteId,
 * and reports the returned status in an XML reply. The work runs with auto-commit off. Status zero
 * commits; any other status rolls back and adds an Error element. Exceptions become JTSException
 * codes thrown from finally.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISUnRegisterSite extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
	{
		StringBuffer   	          outputXML	    = null;
		PreparedStatement     pStmt         = null;		
		int				      returnCode    = 0;
		int					  status		= 0;		
		
		int                       siteId		= 0;
		String errorMessage = null;
		
		try
		{
			String cabName = parser.getValueOf("CabinetName");			
			// SiteId is parsed as a short before being widened into the int siteId, so 40000 fails
			// here with -1012 instead of being cast down at the bind below.
			siteId = Short.parseShort(parser.getValueOf("SiteId"));
			String	statusStr= null;
			ResultSet 	rs = null;
			con.setAutoCommit(false);
			pStmt = con.prepareStatement("select DBUnRegisterSite(?)");
			pStmt.setShort(1,(short)siteId);
			pStmt.execute();
			rs = pStmt.getResultSet();
			
			if (rs != null && rs.next()) {
				statusStr = rs.getString(1);
			}	
						
			outputXML = new StringBuffer(500);			
			outputXML.append(generator.createOutputFile("NGOISUnRegisterSite"));
			int errorcode = 0;	
			// A function that returns no row leaves statusStr null, so this check throws
			// NullPointerException and ends as -1001. A blank string writes neither Status nor
			// Error and makes no commit or rollback.
			if(!statusStr.equals("")) {
				errorcode = Integer.parseInt(statusStr.trim());		   		
		   		outputXML.append(generator.writeValueOf("Status",String.valueOf(errorcode)));
			   	if(errorcode != 0) {
					outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(errorcode)));							   	
				 	con.rollback();				
				}else {
					   con.commit();
				}
				
			}
			outputXML.append(generator.closeOutputFile("NGOISUnRegisterSite"));
		}
		catch(SQLException sqle) {
			// A database error gives -1003 with the exception message. If the rollback also fails,
			// the code becomes -1000 with the full exception text.
			returnCode = -1003;
			errorMessage = sqle.getMessage();
			try {
				con.rollback();
			}
			catch(Exception e) {
				ErrorLogger.getError(e);
				returnCode     = -1000;
				errorMessage   = sqle.toString();
			}
		}
		catch(NumberFormatException nfe) {
			ErrorLogger.getError(nfe);
			returnCode = -1012;
		}
		catch(NullPointerException npe) {
			returnCode = -1001;  
		}
		catch(Exception e) {
			returnCode     = -1000;
			errorMessage   = e.toString();
		}
		catch(Error err) {
			returnCode     = -1000;
			errorMessage   = err.toString();
		}
		finally {
		   	if(pStmt!= null){
				 try {
					pStmt.close();
					pStmt = null;
				 }
				 catch(SQLException ignore){ }
			}
			if(returnCode != 0){
				throw new JTSException(returnCode,errorMessage);
			}
		}
		return outputXML.toString();
	}
}
