/*
 * Deletes a user through the PRTDeleteUser stored procedure and, when the license table turns
 * maker-checker on, records the request for approval. execute reads the user and option fields
 * from the request and binds each empty or non-positive one as SQL NULL. It then runs the call and
 * reads the status from output parameter 8. Only a non-negative status leads to the maker-checker
 * step. That step queries PDBLicense, then the connection, sequence and user tables, and inserts
 * one PDBMakerCheckerInfo row. Exceptions are mapped to numeric codes and thrown as a JTSException
 * after the call statement is closed.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGODeleteUser extends NGOServerInterface {
	public String execute(Connection con,XMLParser sXMLParser,XMLGenerator sXMLGen) throws JTSException {
		StringBuffer output = null;
		CallableStatement cs           = null;
		int    nError                  = 0;                                                      
		String sError                  = null;
		PreparedStatement pst = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sAttVal = null;
		int nActionId = -1;
		Object objAtt = null;
		String sAttrIndex=new String();
		String sUserName = new String();
		try {
			int nUserDBId                 = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
			int nUserIndex                = Integer.parseInt(sXMLParser.getValueOf("UserIndex"));
			String temp                = sXMLParser.getValueOf("TransferSysDocuments");
			// Only the first character is sent, so "Yes" binds "Y". An empty value becomes 0,
			// which is bound as NULL below.
			char   cTransferSysDocuments  = temp.equals("") ? 0 : temp.charAt(0);
			temp                       = sXMLParser.getValueOf("NameLength");
			// An empty NameLength parses to 0, and zero and negative values are both sent as NULL.
			int    nNameLength            = temp.equals("") ? 0 : Integer.parseInt(temp); 
			String sRunAsJob           = null;
			String sSuperiorFlag       = null;
			String sSuperiorIndex      = null;
			
			cs	= con.prepareCall("{call PRTDeleteUser(?,?,?,?,?,?,?,?,?)}");
			cs.setInt(1,nUserDBId);
			cs.setString(2,DatabaseTransactionServer.hostName);
			if(nUserIndex > 0)
				cs.setInt(3,nUserIndex);
			else
				cs.setNull(3,java.sql.Types.INTEGER);
			if(cTransferSysDocuments != 0)
				cs.setString(4,String.valueOf(cTransferSysDocuments)); 
			else
				cs.setNull(4,java.sql.Types.CHAR); 
			if (nNameLength <= 0)
				cs.setNull(5,java.sql.Types.INTEGER); 
			else
				cs.setInt(5,nNameLength); 
			sSuperiorIndex	= sXMLParser.getValueOf("SuperiorIndex");
			// The value is trimmed before parsing, so " 12 " binds 12. A non-numeric value ends in
			// the -1012 code.
			if (sSuperiorIndex.equals(""))
				cs.setNull(6,java.sql.Types.INTEGER);
			else 
				cs.setInt(6,Integer.parseInt(sSuperiorIndex.trim())); 
			sSuperiorFlag = sXMLParser.getValueOf("SuperiorFlag");
			if(sSuperiorFlag.equals(""))
				cs.setNull(7,java.sql.Types.CHAR); 
			else
				cs.setString(7,sSuperiorFlag.trim());
			// Parameter 8 is the only output, and it must be registered before execute so that
			// getInt(8) can read the status.
			cs.registerOutParameter(8,java.sql.Types.INTEGER); 
			sRunAsJob = sXMLParser.getValueOf("RunAsJob");
			if(sRunAsJob.equals(""))
				cs.setNull(9,java.sql.Types.CHAR); 
			else
				cs.setString(9,sRunAsJob.trim());
			
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(sXMLParser.getValueOf("CabinetName")));
			cs.execute();

			int nStatus  = cs.getInt(8);
			output  = new StringBuffer(100);
			output.append(sXMLGen.createOutputFile("NGODeleteUser"));
			output.append(sXMLGen.writeValueOf("Status", String.valueOf(nStatus))); 
			if(nStatus < 0)
				output.append(sXMLGen.writeValueOf("Error", JTSDBError.getMessage(nStatus,con,nUserDBId)));
			else
			{
				// Defaults to N, so a failed license query or an empty table skips the
				// maker-checker step. A null flag column makes trim throw inside the inner try,
				// which also leaves N.
				String sMakerCheckerEnabled = "N"; 
				try{
				stmt = con.createStatement();
				rs = stmt.executeQuery("select IsMakerCheckerEnabled from PDBLicense"); 
				if(rs.next()){
					sMakerCheckerEnabled = rs.getString(1).trim();
					}
				rs.close();
				stmt.close();
				}catch(Exception e) {
					DatabaseTransactionServer.errorlog.debug("",e);
					if (rs != null)
						rs.close();
					if (stmt != null)
						stmt.close();
				}
				// This step runs after the procedure has already executed, and only for a
				// non-negative status.
				if(sMakerCheckerEnabled.equalsIgnoreCase("Y"))
				{
					try{
						stmt = con.createStatement();
						// The request's UserDBId is used as the RANDOMNUMBER key. When a row
						// matches, it is replaced by that USERINDEX, which is written as the maker
						// id; otherwise the request value is kept.
						rs = stmt.executeQuery("SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = " + nUserDBId);
						if (rs.next()) {
							nUserDBId = rs.getInt(1);
							rs.close();
						}	
						// Running a new query on the same Statement closes the previous ResultSet,
						// so rs is just reassigned. If the sequence returns no row, nActionId
						// stays -1.
						rs = stmt.executeQuery("SELECT MakerCheckerActionId.NEXTVAL FROM DUAL");
						if (rs.next()) {
							nActionId = rs.getInt(1);
							rs.close();
						}
						// If no user row is found, sUserName stays empty and column 5 is bound as
						// NULL.
						rs = stmt.executeQuery("SELECT UserName FROM PDBUser WHERE UserIndex = " + nUserIndex);
						if (rs.next()) {
							sUserName = rs.getString(1);
							rs.close();
						}
						stmt.close();
						sAttrIndex= String.valueOf(nUserIndex);						
									
						// This is a positional insert, so the binds must follow the table's column
						// order. 3, 'P' and sysdate are written as literals, and parameters 6 to 9
						// are NULL for a user deletion.
						pst=con.prepareStatement("INSERT INTO PDBMakerCheckerInfo VALUES (?, 3, ?, ?, NULL, NULL,'P',sysdate, NULL, ?, ?, ?, ?, ?, ?)");
						pst.setInt(1,nActionId);
						objAtt=sXMLParser.toString();
						sAttVal=(String)objAtt;
						// If the request text has no "<NGO", indexOf gives -1 and substring
						// throws. The catch below then logs and rethrows it, and no record or
						// ActionId is written.
						sAttVal=sAttVal.substring(sAttVal.indexOf("<NGO"));
						pst.setString(2,sAttVal);
						pst.setInt(3,nUserDBId);
						if(!sAttrIndex.equalsIgnoreCase("")){
							pst.setString(4, sAttrIndex);
						}else{
							pst.setNull(4,java.sql.Types.VARCHAR);
						}
						if(!sUserName.equalsIgnoreCase("")){
							pst.setString(5, sUserName);
						}else{
							pst.setNull(5,java.sql.Types.VARCHAR);
						}
						pst.setNull(6,java.sql.Types.VARCHAR);
						pst.setNull(7,java.sql.Types.VARCHAR);
						pst.setNull(8,java.sql.Types.VARCHAR);
						pst.setNull(9,java.sql.Types.VARCHAR);
						pst.executeUpdate();
						pst.close();
						// ActionId is written only after the insert succeeds. Any failure in this
						// block is logged and rethrown, so the request fails.
						output.append(sXMLGen.writeValueOf("ActionId",String.valueOf(nActionId)));
					}catch(Exception e)
					{
						DatabaseTransactionServer.errorlog.debug("",e);
						if (rs != null)
							rs.close();
						stmt.close();
						if (pst != null)
							pst.close();
						// Rethrown so the outer handlers map it: SQLException to -1003,
						// NullPointerException to -1001, and anything else, such as a bad
						// substring index, to -1000.
						throw e;
					}
				}
			}
			output.append(sXMLGen.closeOutputFile("NGODeleteUser"));
		}
		catch (SQLException e) {
			nError	= -1003;
			if(e.getErrorCode() == 0){
				JTSSQLError errs	= new JTSSQLError(e.getSQLState());
				sError       = errs.getMessage() + "(SQL State : " + e.getSQLState() + ")";
			}
			else
				sError = e.getMessage();	
		}
		catch (NumberFormatException e) {
			nError      = -1012;
		}
		catch (NullPointerException e) {
			nError      = -1001;
		}
		catch (Exception e) {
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
			if (nError != 0)
				throw new JTSException(nError,sError);
		}
		return output.toString();
	}	
}
