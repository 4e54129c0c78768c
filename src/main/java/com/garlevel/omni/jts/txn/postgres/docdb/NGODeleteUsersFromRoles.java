/*
 * Removes users or groups from roles by sending a packed list of group, user and role indexes to
 * the database function PRTDeleteUsersFromRoles, then turns its reply into an output XML document.
 * execute first reads the maker-checker flag from PDBLicense. When the flag is "Y", it also looks
 * up each entry's group, user and role names into comma-joined buffers, and after a successful
 * call it stores them as a pending PDBMakerCheckerInfo row with a new action id. The function
 * replies with a Char255-separated string: the first token is the status, and later tokens name
 * tables that list deleted and failed roles. A non-negative status commits; a negative status or
 * an exception rolls back, and errors reach the caller as JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGODeleteUsersFromRoles extends NGOServerInterface
{
	public NGODeleteUsersFromRoles()
	{}

	public String execute(Connection pdbConnection, XMLParser pdbParser, XMLGenerator pdbGenerator)
	throws JTSException
	{
		int errorCode=0;
		String errorMsg = "";
		String any = "", file = "";
		String randonnumber = "";
		String userName = "";
		String xmlOutputString = "", accStatement = null;
		StringBuffer outputXmlString = null;
		PreparedStatement preparedStatement = null, userstatement = null, rolestatement = null;
		ResultSet resultSet = null, resultSet1 = null ; 
		XMLParser rolesXMLParser ;
		Statement statement=null;
		PreparedStatement preparedCallStmt = null;

		int userdbid=-1, status = 0 ;    
		ResultSet rsDeletedRoles=null;
		int actionid = -1;
		String xmlInputString="";
		StringBuffer groupindex = new StringBuffer();
		StringBuffer groupname = new StringBuffer();
		int g = 0;
		StringBuffer roleindex = new StringBuffer();
		StringBuffer rolename = new StringBuffer();
		int r = 0;
		StringBuffer userindex = new StringBuffer();
		StringBuffer username = new StringBuffer();
		String licenseNo="";
		String isMakerCheckerEnabled = "N", procSelectString = null, gIndex = "", uIndex = "", rIndex = "", outputXml = "";
			
		try
		{
			// Auto-commit is turned off so that the function call and the maker-checker insert
			// commit or roll back together at the end.
			pdbConnection.setAutoCommit(false);		
			// These three lookups are prepared once and reused for every Role entry, and are
			// closed before the function call.
			preparedStatement = pdbConnection.prepareStatement("SELECT GroupName FROM PDBGroup WHERE GroupIndex = ?");
			userstatement = pdbConnection.prepareStatement("SELECT UserName FROM PDBUser WHERE UserIndex = ?");
			rolestatement = pdbConnection.prepareStatement("SELECT RoleName FROM PDBRoles WHERE RoleIndex = ?");
        	try {
    			statement = pdbConnection.createStatement();
    			// Only the first PDBLicense row is read. If there is no row or the query fails,
    			// the flag stays "N" and no name lookups or maker-checker row happen.
    			resultSet=statement.executeQuery("select IsMakerCheckerEnabled from PDBLicense");
    			if(resultSet.next()) {
    				isMakerCheckerEnabled=resultSet.getString(1).trim();
    				resultSet.close();
    			}
    		} catch(Exception e) {
    			DatabaseTransactionServer.errorlog.debug("", e);
    			resultSet.close();
    		}
    		if(statement != null)
    			statement.close();
			
			// The first Role is read with getFirstValueOf and the rest with getNextValueOf, so the
			// first entry is handled before the loop and the loop starts at 1.
			int count = pdbParser.getNoOfFields("Role");				
			// Each role is GroupIndex, UserIndex and RoleIndex joined by Char255, every role ended by Char252
			StringBuffer rolesdata = new StringBuffer();			
			if(count > 0)
			{	
				rolesXMLParser = new XMLParser(pdbParser.getFirstValueOf("Role"));
				gIndex = rolesXMLParser.getValueOf("GroupIndex");
				if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
				{	
					if(!gIndex.equalsIgnoreCase("")){
						g = Integer.parseInt(gIndex);
						// Each present index adds "index," to the index buffer and its trimmed
						// name plus "," to the name buffer; an unknown index adds only ",". An
						// empty index adds "," to both buffers. This keeps the two lists aligned
						// by position. Example: group 5 named "Sales" and then an empty GroupIndex
						// give "5,," and "Sales,,".
						groupindex.append(g + ",");
						preparedStatement.setInt(1,g);
						ResultSet rs = preparedStatement.executeQuery();
						if(rs != null){ 
							if(rs.next()){						
								groupname.append(rs.getString(1).trim() + ",");
								rs.close();
							}	
							else
								groupname.append(",");
						}
						else
							groupname.append(",");
					}
					else
					{
						groupindex.append(",");
						groupname.append(",");
					}	
				}	
					
				// The user index follows the same rule as the group index, keeping userindex and
				// username aligned.
				uIndex = rolesXMLParser.getValueOf("UserIndex");
	     		if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
				{				
					if(!uIndex.equalsIgnoreCase("")){
						int u = Integer.parseInt(uIndex);
						userindex.append(u + ",");
						userstatement.setInt(1,u);
						ResultSet rs = userstatement.executeQuery();
						if(rs != null){ 
							if(rs.next()){						
								username.append(rs.getString(1).trim() + ",");
								rs.close();
							}	
							else
								username.append(",");
						}
						else
							username.append(",");
					}
					else
					{
						userindex.append(",");
						username.append(",");
					}	
				}


				// The role index follows the same rule, keeping roleindex and rolename aligned.
				rIndex = rolesXMLParser.getValueOf("RoleIndex");
	 			if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
				{				
					if(!rIndex.equalsIgnoreCase("")){
						int i = Integer.parseInt(rIndex);
						roleindex.append(i + ",");
						rolestatement.setInt(1,i);
						ResultSet rs = rolestatement.executeQuery();
						if(rs != null){ 
							if(rs.next()){						
								rolename.append(rs.getString(1).trim() + ",");
								rs.close();
							}	
							else
								rolename.append(",");
						}
						else
							rolename.append(",");
					}
					else
					{
						roleindex.append(",");
						rolename.append(",");
					}	
				}
							
				// Empty indexes are kept as empty fields, so every entry always has three fields.
				// Example: group "5", user "" and role "7" pack as 5, Char255, Char255, 7,
				// Char252.
				rolesdata.append(gIndex);
	     		rolesdata.append(JTSConstant.Char255);
				rolesdata.append(uIndex);
				rolesdata.append(JTSConstant.Char255);
				rolesdata.append(rIndex);
				rolesdata.append(JTSConstant.Char252);	
																	
				// The remaining entries go through the same lookups and packing as the first.
				for(int i=1;i<count;i++)
				{					
					rolesXMLParser = new XMLParser(pdbParser.getNextValueOf("Role"));		
					gIndex = rolesXMLParser.getValueOf("GroupIndex");
					if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
					{
						if(!gIndex.equalsIgnoreCase("")){
							g = Integer.parseInt(gIndex);
							groupindex.append(g + ",");
							preparedStatement.setInt(1,g);
							ResultSet rs = preparedStatement.executeQuery();
							if(rs != null){ 
								if(rs.next()){						
									groupname.append(rs.getString(1).trim() + ",");
									rs.close();
								}	
								else
									groupname.append(",");
							}
							else
								groupname.append(",");
						}
						else
						{
							groupindex.append(",");
							groupname.append(",");
						}	
					}
										
					uIndex = rolesXMLParser.getValueOf("UserIndex");
					if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
					{
						if(!uIndex.equalsIgnoreCase("")){
							int u = Integer.parseInt(uIndex);
							userindex.append(u + ",");
							userstatement.setInt(1,u);
							ResultSet rs = userstatement.executeQuery();
							if(rs != null){ 
								if(rs.next()){						
									username.append(rs.getString(1).trim() + ",");
									rs.close();
								}	
								else
									username.append(",");
							}
							else
								username.append(",");
						}
						else
						{
							userindex.append(",");
							username.append(",");
						}	
					}

					rIndex = rolesXMLParser.getValueOf("RoleIndex");
					if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
					{
						if(!rIndex.equalsIgnoreCase("")){
							r = Integer.parseInt(rIndex);
							roleindex.append(r + ",");
							rolestatement.setInt(1,r);
							ResultSet rs = rolestatement.executeQuery();
							if(rs != null){ 
								if(rs.next()){						
									rolename.append(rs.getString(1).trim() + ",");
									rs.close();
								}	
								else
									rolename.append(",");
							}
							else
								rolename.append(",");
						}
						else
						{
							roleindex.append(",");
							rolename.append(",");
						}	
					}
								
					rolesdata.append(gIndex);
					rolesdata.append(JTSConstant.Char255);
					rolesdata.append(uIndex);
					rolesdata.append(JTSConstant.Char255);
					rolesdata.append(rIndex);
					rolesdata.append(JTSConstant.Char252);							
				}
			}

			preparedStatement.close();
			userstatement.close();
			rolestatement.close();
			
			// The function takes the session id, this server's host name and the packed roles;
			// with no Role entries the third argument is SQL NULL.
			preparedCallStmt = pdbConnection.prepareStatement("Select PRTDeleteUsersFromRoles(?,?,?)");
			// A non-numeric UserDBId throws NumberFormatException, which the catch below turns
			// into error -1012.
			userdbid = Integer.parseInt(pdbParser.getValueOf("UserDBId"));
			preparedCallStmt.setInt(1,userdbid);
			preparedCallStmt.setString(2,DatabaseTransactionServer.hostName);
			if((rolesdata.toString()).equals("")) {
				preparedCallStmt.setNull(3,Types.CHAR);
			} else {
				preparedCallStmt.setString(3,rolesdata.toString());
			}
			preparedCallStmt.execute();		
					
			// status starts at -1, so the transaction is rolled back when the function returns no
			// row or an empty string; the output then has no Status element.
			status = -1;
			outputXmlString = new StringBuffer(500);
			outputXmlString.append(pdbGenerator.createOutputFile("NGODeleteUsersFromRoles"));
			resultSet = preparedCallStmt.getResultSet();
			if(resultSet != null)
			{
				if(resultSet.next())
				{
	   				any = resultSet.getString(1);          		
	 				if( !any.equals("") )
					{
						// The first token must be an integer status; the optional second and third
						// tokens name the tables of deleted and failed roles.
						StringTokenizer st = new StringTokenizer(any, JTSConstant.Char255);
						status = Integer.parseInt(st.nextToken().trim());					
						outputXmlString.append(pdbGenerator.writeValueOf("Status", String.valueOf(status)));

						// A negative status writes the matching error text and skips the
						// maker-checker row and the table reads; the transaction is rolled back
						// below.
						if(status < 0)	 
							outputXmlString.append(pdbGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
						else
						{
							if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
							{	
								String groupidxs = "", groupnames = "", rolenames = "", roleidxs = "", useridxs = "", usernames = "";
								PreparedStatement updatePrepareStatement = null;
								try{
									statement = pdbConnection.createStatement();					
									// UserDBId is the session's random number; here it is replaced
									// by that session's USERINDEX, so the row records the acting
									// user. If no session matches, the random number is kept.
									resultSet=statement.executeQuery("SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = " + userdbid);
									if(resultSet.next()) {
										userdbid=resultSet.getInt(1);
										resultSet.close();
									}		    			

									// The next value of MakerCheckerActionId identifies the
									// pending action and is returned to the caller as ActionId.
									resultSet=statement.executeQuery("SELECT NEXTVAL('MakerCheckerActionId') AS DUAL");
									if(resultSet.next()) {
										actionid=resultSet.getInt(1);
										resultSet.close();
									}						    			
									// Only the trailing comma is cut. Example: "5,," becomes "5,".
									// In this mode each buffer gets one entry per Role, so the
									// buffers are empty only when there were no Role entries, and
									// the empty lists are stored as NULL.
									if (!groupindex.toString().equalsIgnoreCase("")) {
										groupidxs = groupindex.substring(0,(groupindex.length()-1));
										groupnames = groupname.substring(0,(groupname.length()-1));
									}
									if (!userindex.toString().equalsIgnoreCase("")) {
										useridxs = userindex.substring(0,(userindex.length()-1));
										usernames = username.substring(0,(username.length()-1));
									}	
									if (!roleindex.toString().equalsIgnoreCase("")) {
										roleidxs = roleindex.substring(0,(roleindex.length()-1));
										rolenames = rolename.substring(0,(rolename.length()-1));
									}			
									statement.close();	

									// The row holds the action id, action type 11, the request
									// XML, the acting user, status 'P', the current time and the
									// six comma lists.
									updatePrepareStatement = pdbConnection.prepareStatement("INSERT INTO PDBMakerCheckerInfo VALUES (?, 11, ?, ?, NULL, NULL,'P',now(), NULL, ?, ?, ?, ?, ?, ?)");
									updatePrepareStatement.setInt(1,actionid);
									xmlInputString = pdbParser.toString();
									// The stored request starts at "<NGO". If that text is
									// missing, substring throws and the request fails with -1000
									// after rollback.
									updatePrepareStatement.setString(2,xmlInputString.substring(xmlInputString.indexOf("<NGO")));
									updatePrepareStatement.setInt(3,userdbid);
									if(!useridxs.equalsIgnoreCase("")) 
										updatePrepareStatement.setString(4,useridxs);
									else
										updatePrepareStatement.setNull(4,Types.VARCHAR);					
									if(!usernames.equalsIgnoreCase(""))
										updatePrepareStatement.setString(5,usernames);
									else
										updatePrepareStatement.setNull(5,Types.VARCHAR);
									if(!groupidxs.equalsIgnoreCase("")) 
										updatePrepareStatement.setString(6,groupidxs);
									else
										updatePrepareStatement.setNull(6,Types.VARCHAR);					
									if(!groupnames.equalsIgnoreCase(""))
										updatePrepareStatement.setString(7,groupnames);
									else
										updatePrepareStatement.setNull(7,Types.VARCHAR);
									if(!roleidxs.equalsIgnoreCase("")) 
										updatePrepareStatement.setString(8,roleidxs);
									else
										updatePrepareStatement.setNull(8,Types.VARCHAR);					
									if(!rolenames.equalsIgnoreCase(""))
										updatePrepareStatement.setString(9,rolenames);
									else
										updatePrepareStatement.setNull(9,Types.VARCHAR);
									updatePrepareStatement.executeUpdate();
									updatePrepareStatement.close(); 

									outputXmlString.append(pdbGenerator.writeValueOf("ActionId", String.valueOf(actionid)));
								}
								catch(Exception e){
									DatabaseTransactionServer.errorlog.debug("", e);						
									if(resultSet!=null) {
										resultSet.close();
									}
									statement.close();
									if(updatePrepareStatement != null)
										updatePrepareStatement.close();
									throw e;
								}
							}	
						    // Each row of the named deleted-roles table has group, user and role
						    // indexes in columns 1 to 3.
						    if(st.hasMoreTokens())
							{
								any = st.nextToken().trim();					
								resultSet1 = pdbConnection.createStatement().executeQuery("SELECT * FROM " + any);
								outputXmlString.append("<DeletedRoles>\n");
								while(resultSet1.next())
								{
									outputXmlString.append("<Role>\n");
									outputXmlString.append(pdbGenerator.writeValueOf("GroupIndex", String.valueOf(resultSet1.getInt(1))) );
									outputXmlString.append(pdbGenerator.writeValueOf("UserIndex", String.valueOf(resultSet1.getInt(2))));
									outputXmlString.append(pdbGenerator.writeValueOf("RoleIndex", String.valueOf(resultSet1.getInt(3))));
									outputXmlString.append("</Role>\n");
								}
								outputXmlString.append("</DeletedRoles>\n");
								resultSet1.getStatement().close();
								resultSet1 = null;
							}


							// The failed-roles table has the same first three columns plus a
							// per-role status code in column 4.
							if(st.hasMoreTokens())
							{  
								any = st.nextToken().trim();					
								resultSet1 = pdbConnection.createStatement().executeQuery("SELECT * FROM " + any);
								outputXmlString.append("<FailedRoles>\n");
								while(resultSet1.next())
								{
									outputXmlString.append("<Role>\n");
									outputXmlString.append(pdbGenerator.writeValueOf("GroupIndex", String.valueOf(resultSet1.getInt(1))) );
									outputXmlString.append(pdbGenerator.writeValueOf("UserIndex", String.valueOf(resultSet1.getInt(2))));
									outputXmlString.append(pdbGenerator.writeValueOf("RoleIndex", String.valueOf(resultSet1.getInt(3))));
									outputXmlString.append(pdbGenerator.writeValueOf("StatusCode", String.valueOf(resultSet1.getInt(4))));
									outputXmlString.append("</Role>\n");
								}
								outputXmlString.append("</FailedRoles>\n");
								resultSet1.getStatement().close();
							}
							resultSet1 = null;						
						}
						st=null;
					}
					any = null;
				}
			}		
		  	// Commit happens only for a non-negative status, so a failed delete never leaves a
		  	// maker-checker row behind.
		  	if(status >= 0) {
				pdbConnection.commit();
			} else {
				pdbConnection.rollback();
			}
			if(resultSet != null){
				resultSet.close();
				resultSet=null;
			}
	 		outputXmlString.append(pdbGenerator.closeOutputFile("NGODeleteUsersFromRoles"));
		}
		catch( SQLException sqle )
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);
			// SQL failures map to -1003 and carry the driver's message.
			errorCode = -1003;
			errorMsg = sqle.getMessage();
		}				
		catch( NumberFormatException nfe )
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			// Bad numbers in UserDBId or any index map to -1012, with an empty message.
			errorCode = -1012;
		}
		catch( NullPointerException npe )
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			errorCode = -1001;
		}
		catch( Exception e )
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			// Any other exception, including one rethrown from the maker-checker block, maps to
			// -1000.
			errorCode = -1000;
			errorMsg = e.toString();
		}		
		catch( Error er )
		{
			DatabaseTransactionServer.errorlog.debug("", er);			
			errorCode = -1000;
			errorMsg = er.toString();
		}
		finally
		{
			try
			{
				// Rollback is needed only when an exception set errorCode; the normal path has
				// already committed or rolled back.
				if(errorCode !=0)
				 	pdbConnection.rollback();
		  		if(preparedStatement != null) {
		  			preparedStatement.close();
				}
				if(userstatement != null)
					userstatement.close();
				if(rolestatement != null)
					rolestatement.close();
				if(preparedCallStmt != null) {
					preparedCallStmt.close();
				}
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				errorCode = -1000;
				errorMsg = e.toString();
			}
			// The outcome is decided only after cleanup, so a failure while closing statements
			// also turns into a -1000 JTSException.
			if(errorCode != 0)
				throw(new JTSException(errorCode, errorMsg));
			else
				return outputXmlString.toString();
		}			
	}
}
