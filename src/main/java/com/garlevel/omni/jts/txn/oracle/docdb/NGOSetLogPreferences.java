/*
 * Turns audit logging on or off for a batch of action ids in PDBAuditAction. UserDBId and the host
 * name go to PRTCheckUser, whose third output is the user index and fifth the status. A
 * non-negative status leads to a group 2 lookup in PDBGroupMember, and a missing row sets -50078.
 * Each ActionLog element is then sorted by its EnableLog value into an enable list or a disable
 * list, and at most two UPDATE statements apply them. The whole reply is built inside the try, so
 * the finally block only closes statements and rethrows.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOSetLogPreferences extends NGOServerInterface 
{
	public String execute(Connection con, XMLParser parser,XMLGenerator generator) throws JTSException
	{
		StringBuffer outputXML=null;
		CallableStatement cstmt=null;
		int nError=0;
		int err=0;
		String sMessage = null;
		int nUserDBId=0;
		ResultSet rs=null;
		int sUserIndex=0,sGroupIndex=0;
		Statement stmt = null;
		try
		{			
			cstmt=con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			nUserDBId=Integer.parseInt(parser.getValueOf("UserDBId"));
			cstmt.setInt(1,nUserDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);			
			cstmt.registerOutParameter(3,Types.INTEGER);
			cstmt.registerOutParameter(4,Types.INTEGER);
			cstmt.registerOutParameter(5,Types.INTEGER);
			cstmt.execute();
			sUserIndex=cstmt.getInt(3);
			sGroupIndex=cstmt.getInt(4);
			err=cstmt.getInt(5);			
			// Any non-negative status, not only zero, goes on to the group check here, unlike the
			// sibling handlers.
			if(err>=0)
			{
				// The statement is created only on this path, so the later closes must test it for
				// null.
				stmt = con.createStatement();
				rs=stmt.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = "+sUserIndex );
				if (!rs.next())
					err = -50078; // User not Supervisor
				if(rs!=null)
					rs.close();
				if(err>=0)
				{
					int no = parser.getNoOfFields("ActionLog");
					// With no ActionLog elements, nothing is updated and the status is still
					// reported.
					if (no>0)
					{
						int index=0;
						int si=0,ei=0;
						int ID=78;
						String sEnableLog = "";
						StringBuffer disLog = new StringBuffer(255);
						StringBuffer enLog = new StringBuffer(255);
						for (int i=0;i<no;i++)
						{
							// Each search starts at the previous element's end, so si and ei step
							// through the ActionLog elements in document order.
							si = parser.getStartIndex("ActionLog",ei,0);
							ei = parser.getEndIndex("ActionLog",si,0);
							// Only the first character is tested, so "Yes" enables and anything
							// else disables. An empty EnableLog makes charAt throw, which the
							// generic handler maps to -1000. A non-numeric ActionId throws
							// NumberFormatException, mapped to -1012, before any update runs.
							sEnableLog=parser.getValueOf("EnableLog",si,ei).trim();
							// ActionId is parsed as a number so it cannot alter the SQL text
							if (sEnableLog.charAt(0)=='Y' || sEnableLog.charAt(0)=='y')
								enLog.append(","+Integer.parseInt(parser.getValueOf("ActionId",si,ei).trim()));							
							else
								disLog.append(","+Integer.parseInt(parser.getValueOf("ActionId",si,ei).trim()));
						}
						// Each id was appended with a leading comma, so ids 3 and 9 enabled and 7
						// disabled give ",3,9" and ",7". substring(1) turns these into IN (3,9)
						// and IN (7). An empty list skips its statement.
						if (enLog.length()>0)
							stmt.executeUpdate("UPDATE PDBAuditAction SET EnableLog = 'Y' WHERE ActionId IN (" + enLog.toString().substring(1) + ")");
						if (disLog.length()>0)
							stmt.executeUpdate("UPDATE PDBAuditAction SET EnableLog = 'N' WHERE ActionId IN (" + disLog.toString().substring(1) + ")");
						si=0;
						ei=0;
						enLog=null;disLog=null;
					}
				}
			}
			outputXML=new StringBuffer(100);
			outputXML.append(generator.createOutputFile("NGOSetLogPreferences"));
			// Status is written before any Error element here, the reverse of the sibling
			// handlers.
			outputXML.append(generator.writeValueOf("Status", String.valueOf(err)));	
			if(err<0) outputXML.append(generator.writeValueOf("Error", com.garlevel.omni.jts.excp.JTSDBError.getMessage(err,con,nUserDBId)));
			outputXML.append(generator.closeOutputFile("NGOSetLogPreferences"));	
			sMessage = null;
			if(rs!=null) rs.close();
			if(stmt!=null) stmt.close();
			if(cstmt!=null) cstmt.close();
		}
		catch (SQLException e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			// A vendor code of 0 takes the message from JTSSQLError for the SQLState, with the
			// state appended. Otherwise the driver message is used.
			nError=-1003;
			if(e.getErrorCode()==0)
				sMessage = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			else
				sMessage = e.getMessage();
		} 
		catch (NumberFormatException e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1012;
		} 
		catch (NullPointerException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1001; 
		}
		catch (Exception e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1000; 
			sMessage = e.toString();
		}
		catch (Error e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1000; 
			sMessage = e.toString();			
		}
		finally
		{	  	  	  	  	  	  	  	  
			try
			{	
						
				// Closing an already closed JDBC object has no effect, so repeating the closes
				// from the try body is harmless.
				if(rs!=null) rs.close();				
				if(stmt!=null) stmt.close();
				if(cstmt!=null) cstmt.close();
			}
			catch(Exception ex){}  
			if(nError != 0)  
				throw new JTSException(nError, sMessage);
		}
		return outputXML.toString();
	}
}
