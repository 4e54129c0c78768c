/*
 * Builds an XML license summary that only administrators receive. The stored procedure
 * PRTCheckUser returns a status in out parameter 5 and a user index in out parameter 3. When the
 * status is non-negative, the user index is looked up in group 2 of PDBGROUPMEMBER. For members,
 * per-type user counts from USERSECURITY are paired with limits from PDBLICENSE and PDBCabinet to
 * form License elements. Other users get status -50078 with its message, and a negative procedure
 * status is returned with its own message. Any exception becomes a numbered JTSException that is
 * thrown from the finally block after the statements are closed.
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
import java.sql.Statement;
import java.sql.Types;

public class NGOLicenseSummaryReport extends NGOServerInterface
{
		
	public NGOLicenseSummaryReport()
	{	
		super();
	}			

	
	/**
	 * UserDBId must be an integer string, and CabinetName selects the query timeout. On success
	 * the result is the XML wrapped by createOutputFile and closeOutputFile.
	 */
	public String execute(Connection jtsConn, XMLParser ngXMLParser,XMLGenerator ngXMLGen )	throws JTSException
	{
		StringBuffer ngXMLOut			= null;		
		CallableStatement executeCS 	= null;
		int returnCode 					= 0;
		String errorMessage 			= null;
    	ResultSet resultSet				= null;
		Statement  userDetailStmt 		= null;
		// Only the per-type counters and maxnouserdefined, maxloginuserdefined and strIsAdmin are
		// written later. Each counter keeps 0 when USERSECURITY has no row of its type.
		int userdefiened 				= 0;
	    int maxnouserdefined 			= 0;
	    int maxloginuserdefined 		= 0;
	    int sessionLicenseUsed 			= 0;
	    int fixedLicenseUsed 			= 0;
	    int externalLicenseUsed 		= 0;
	    int internalLicenseUsed 		= 0;
	    int userLicenseUsed 			= 0;
		String strIsAdmin 				= "N"; 
	 
	    
		try
		{
			int userDBId			= Integer.parseInt(ngXMLParser.getValueOf("UserDBId"));
			
			executeCS = jtsConn.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			executeCS.setInt(1,userDBId);
			executeCS.setString(2,DatabaseTransactionServer.hostName);
			executeCS.registerOutParameter(3, Types.INTEGER);
			executeCS.registerOutParameter(4, Types.INTEGER);
			executeCS.registerOutParameter(5, Types.INTEGER);
			// The timeout is looked up per cabinet, so each cabinet can have its own limit.
			executeCS.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(ngXMLParser.getValueOf("CabinetName")));
			executeCS.execute();
			resultSet = executeCS.getResultSet();
			// Out parameter 4 is registered but never read. All branching below depends on out
			// parameter 5, and out parameter 3 feeds the admin lookup.
			int nUserIndex 	= executeCS.getInt(3);
			int nDiffTime 	= executeCS.getInt(5);
			
			ngXMLOut = new StringBuffer(500);
			ngXMLOut.append(ngXMLGen.createOutputFile("NGOLicenseSummaryReport"));
			
			// A negative status is passed straight to the else branch, which writes it as Status
			// along with the message JTSDBError gives for it.
			if(nDiffTime>=0)
			{
				userDetailStmt 	= jtsConn.createStatement();
				// members of group 2 are administrators
				resultSet = userDetailStmt.executeQuery("SELECT USERINDEX " +
														" FROM PDBGROUPMEMBER " +
														"WHERE GROUPINDEX = 2 AND USERINDEX =" +nUserIndex);
				if(resultSet != null)
				{
					// Any matching row makes the user an administrator. Only the presence of a row
					// matters, not its content.
					if(resultSet.next())
						strIsAdmin = "Y";
					resultSet.close(); 
				}	
				
				if(strIsAdmin.equalsIgnoreCase("Y"))
				{
				
					resultSet = userDetailStmt.executeQuery("SELECT USERTYPE,COUNT(*) FROM USERSECURITY GROUP BY USERTYPE");
					
					if(resultSet != null)
					{	
						while(resultSet.next())
						{
							String strUserType = resultSet.getString(1);
							if(strUserType.equalsIgnoreCase("U")) userLicenseUsed = resultSet.getInt(2);
							if(strUserType.equalsIgnoreCase("F")) fixedLicenseUsed = resultSet.getInt(2);
							if(strUserType.equalsIgnoreCase("E")) externalLicenseUsed = resultSet.getInt(2);
							if(strUserType.equalsIgnoreCase("I")) internalLicenseUsed = resultSet.getInt(2);
							if(strUserType.equalsIgnoreCase("S")) sessionLicenseUsed = resultSet.getInt(2);
						}
						resultSet.close();
					}
					
					
					// The Licenses wrapper is always written for administrators, even if both
					// limit queries return no rows.
					ngXMLOut.append("<Licenses>\n");
					resultSet = userDetailStmt.executeQuery("SELECT MAXNOOFFIXEDUSERS,MAXNOOFEXTERNALPORTALUSERS,MAXLOGINEXTERNALPORTALUSERS,MAXNOOFINTERNALPORTALUSERS,MAXLOGININTERNALPORTALUSERS,MAXNOOFSUSERS,MAXLOGINSUSERS,DEFAULTSYSTEMUSERS FROM PDBLICENSE");
					if(resultSet != null)
					{
						if(resultSet.next())
						{
							
							ngXMLOut.append("<License>\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("UserType","F")).append("\n");
								// For fixed users the same column fills both CreationLimit and
								// ConcurrencyLimit.
								maxnouserdefined = (resultSet.getInt(1));
								ngXMLOut.append(ngXMLGen.writeValueOf("CreationLimit",String.valueOf(maxnouserdefined))).append("\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("ConcurrencyLimit",String.valueOf(maxnouserdefined))).append("\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("LicenseUsed",String.valueOf(fixedLicenseUsed))).append("\n");
							ngXMLOut.append("</License>\n");
							
							ngXMLOut.append("<License>\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("UserType","E")).append("\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("CreationLimit",String.valueOf(resultSet.getInt(2)))).append("\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("ConcurrencyLimit",String.valueOf(resultSet.getInt(3)))).append("\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("LicenseUsed",String.valueOf(externalLicenseUsed))).append("\n");
							ngXMLOut.append("</License>\n");
							
							ngXMLOut.append("<License>\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("UserType","I")).append("\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("CreationLimit",String.valueOf(resultSet.getInt(4)))).append("\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("ConcurrencyLimit",String.valueOf(resultSet.getInt(5)))).append("\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("LicenseUsed",String.valueOf(internalLicenseUsed))).append("\n");
							ngXMLOut.append("</License>\n");
						
							ngXMLOut.append("<License>\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("UserType","S")).append("\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("CreationLimit",String.valueOf(resultSet.getInt(6)))).append("\n");
								// ConcurrencyLimit for type S adds MAXLOGINSUSERS and
								// DEFAULTSYSTEMUSERS. For example, 10 logins plus 2 default system
								// users gives 12.
								ngXMLOut.append(ngXMLGen.writeValueOf("ConcurrencyLimit",String.valueOf(resultSet.getInt(7)+resultSet.getInt(8)))).append("\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("LicenseUsed",String.valueOf(sessionLicenseUsed))).append("\n");
							ngXMLOut.append("</License>\n");
						}			
						resultSet.close();
					}
				
					// The U entry comes from the first PDBCabinet row. It reuses maxnouserdefined,
					// overwriting the fixed-user limit read earlier.
					resultSet = userDetailStmt.executeQuery("SELECT License,MaxNoOfLoginUsers FROM PDBCabinet");
					if(resultSet != null)
					{
						if(resultSet.next())
						{
							ngXMLOut.append("<License>\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("UserType","U")).append("\n");
								maxnouserdefined 		= resultSet.getInt(1);
								ngXMLOut.append(ngXMLGen.writeValueOf("CreationLimit",String.valueOf(maxnouserdefined))).append("\n");
								maxloginuserdefined 	= resultSet.getInt(2);
								ngXMLOut.append(ngXMLGen.writeValueOf("ConcurrencyLimit",String.valueOf(maxloginuserdefined))).append("\n");
								ngXMLOut.append(ngXMLGen.writeValueOf("LicenseUsed",String.valueOf(userLicenseUsed))).append("\n");
							ngXMLOut.append("</License>\n");
						}
						resultSet.close();
					}
					ngXMLOut.append("</Licenses>\n");
				    
				    // For administrators the Status is the procedure's non-negative status and no
				    // Error element is written.
				    ngXMLOut.append(ngXMLGen.writeValueOf("Status",String.valueOf(nDiffTime)));
				    ngXMLOut.append("\n");
				}
				 else
				 {
					 // -50078 is the code sent to non-administrators. Its text comes from
					 // JTSDBError for this user.
					 ngXMLOut.append(ngXMLGen.writeValueOf("Status",String.valueOf(-50078))); 
 					 ngXMLOut.append(ngXMLGen.writeValueOf("Error",JTSDBError.getMessage(-50078,jtsConn,userDBId)));
				 }
				resultSet.close();
				userDetailStmt.close();
			}		    
		    else
		    {
		      ngXMLOut.append(ngXMLGen.writeValueOf("Status",String.valueOf(nDiffTime))); 
		      ngXMLOut.append(ngXMLGen.writeValueOf("Error",JTSDBError.getMessage(nDiffTime,jtsConn,userDBId)));
		    }
		    
		    ngXMLOut.append(ngXMLGen.closeOutputFile("NGOLicenseSummaryReport"));
		}
		catch(SQLException jtsSQLEx)
		{
			DatabaseTransactionServer.errorlog.debug("",jtsSQLEx);
	    	// Every SQLException maps to -1003. A zero vendor code with SQL state 08S01 gets the
	    	// JTSSQLError text plus the state, and a non-zero vendor code gets the driver message.
	    	// A zero code with any other state leaves errorMessage null.
	    	returnCode = -1003;
	    	if(jtsSQLEx.getErrorCode()==0)
	    	{
	    		if(jtsSQLEx.getSQLState().equalsIgnoreCase("08S01"))
	    			errorMessage = new JTSSQLError(jtsSQLEx.getSQLState()).getMessage() + "(SQL State : " + jtsSQLEx.getSQLState() + ")";
	    	}
	    	else
	    		errorMessage = jtsSQLEx.getMessage(); 
		}
	    catch(NullPointerException jtsNPEx)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", jtsNPEx);
	    	// A NullPointerException maps to -1001 and carries no message.
	    	returnCode = -1001; 
	    }
	    catch (Exception jtsEx)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", jtsEx);
	    	returnCode = -1000;
	    	errorMessage = jtsEx.toString();
	    }
		catch(Error jtsEr)
	    {
	    	DatabaseTransactionServer.errorlog.debug( "", jtsEr );
	    	returnCode = -1000;
	    	errorMessage = jtsEr.toString();
	    }
		finally
		{
			// Close failures are swallowed so they cannot replace the returnCode already set.
			try
			{
				if(executeCS!=null)
				{
					executeCS.close();
					executeCS = null;
				}	
			    if(resultSet!=null)
			    {
			    	resultSet.close();
			    	resultSet = null;
			    }	
			    if(userDetailStmt!=null)
			    {
			    	userDetailStmt.close();
			    	userDetailStmt = null;
			    }
			}catch(Exception e){}
		    if(returnCode != 0)
		    	throw new JTSException(returnCode,errorMessage);
		}
		return ngXMLOut.toString();
	}
}
