/*
 * Adds users, each with an optional role, to a group. It packs the request's User entries into one
 * delimited string and passes it to the PRTAddMemberToGroup database function, along with the
 * session id, the host name and the group index. When the PDBLicense flag IsMakerCheckerEnabled is
 * Y, it also collects comma lists of user and role indexes and their names. If the function then
 * reports a non-negative status, it records a pending PDBMakerCheckerInfo entry under a new action
 * id. The function's reply is split into a status, added users and failed users and written as
 * XML. Everything runs in one transaction, committed only for a non-negative status.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOAddMemberToGroup extends NGOServerInterface{
	
	public NGOAddMemberToGroup(){
	}
	/**
	 * Returns the response XML. On any SQL, number, null or other failure, the finally block rolls
	 * back and a JTSException is thrown with code -1003, -1012, -1001 or -1000.
	 */
	public String execute( Connection jtsConnection,XMLParser xmlParserObj,
						 XMLGenerator xmlGeneratorObj)throws JTSException
	{
		int rc=0;
		Statement stmt=null;
		String error_Desc=null;
		int userDBId=0;
		StringBuffer outputXML=null;
		PreparedStatement rolePstmt=null;
		int status=-1;
		ResultSet rsSet = null;
		ResultSet rs = null;
		PreparedStatement prstmtListOfUsers=null;
		int sID=-1;
		int iConnectionKey = 0;
		PreparedStatement pstmt=null;
		StringBuffer sList=new StringBuffer();
		StringBuffer sOfUserList=new StringBuffer();
		String sAppGrpsNames = new String();
 		int appGrpId = 0;
		StringBuffer sRolList=new StringBuffer();
		StringBuffer sOfRolList=new StringBuffer();
		String sAppGrpsNamesArry[] = null;
		String sAppGrpss="";
		String serviceNames="";
		String serviceIdentifier="";
		ResultSet rsSt = null;
		 Statement stmt1 = null;
		try{
			// Auto-commit is off so the function call and the maker-checker insert commit or roll
			// back together.
			jtsConnection.setAutoCommit(false);
			// With maker-checker on, this session value is later replaced by the PDBConnection
			// user index that maps to it.
			userDBId=Integer.parseInt(xmlParserObj.getValueOf("UserDBId"));
			appGrpId=Integer.parseInt(xmlParserObj.getValueOf("GroupIndex"));
		
			String userNameSql = "SELECT UserName FROM PDBUser WHERE UserIndex = ?";
			pstmt=jtsConnection.prepareStatement(userNameSql);
			String roleNameSql = "SELECT RoleName FROM PDBRoles WHERE RoleIndex = ?";
			rolePstmt=jtsConnection.prepareStatement(roleNameSql);
			// Defaults to N, so a missing PDBLicense row means no name lookups and no
			// maker-checker record.
			String isMakerCheckerEnabled="N";			
			try
			{
				stmt= jtsConnection.createStatement();
				rs = stmt.executeQuery("select IsMakerCheckerEnabled from PDBLicense"); 
				
				if(rs.next())
				{
					isMakerCheckerEnabled = rs.getString(1).trim();
				}
				rs.close();
				stmt.close();
			}
			catch(Exception e)
			{
				rs.close();
				stmt.close();
			}
			
			
			
			// The first User is read with getFirstValueOf and the rest with getNextValueOf, so the
			// loop below runs fields-1 times.
			int fields=xmlParserObj.getNoOfFields("User");
			String UserList=null;
			XMLParser objectXmlParserUser=null;
			if(fields>0)
			{
				// Each member is encoded as UserIndex, Char255, RoleIndex, Char252. For user 5
				// with role 2 and user 7 with no role this gives 5 Char255 2 Char252 7 Char255
				// Char252.
				outputXML=new StringBuffer(255);
				objectXmlParserUser=new XMLParser(xmlParserObj.getFirstValueOf("User"));
				int Userindex = Integer.parseInt(objectXmlParserUser.getValueOf("UserIndex"));
				// sList keeps a trailing comma after each index, which is trimmed before the
				// maker-checker insert.
				sList.append(Userindex+",");
				outputXML.append(Userindex);
				if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
				{
					pstmt.setInt(1, Userindex);
					rsSt = pstmt.executeQuery();
					if(rsSt != null && rsSt.next())
					{
						sOfUserList.append(rsSt.getString(1).trim()+",");
						rsSt.close();
					}
					else
					{
						// An unknown user still adds an empty slot, so names stay aligned position
						// by position with the indexes in sList.
						sOfUserList.append(",");
					}
								
				}
				outputXML.append(JTSConstant.Char255);
				String role=objectXmlParserUser.getValueOf("RoleIndex");
				if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
				{
					// A blank RoleIndex adds an empty slot to both role lists, keeping them in
					// step with each other.
					if(!role.equalsIgnoreCase("")){
						int Roleindex = Integer.parseInt(role);
						sRolList.append(Roleindex+",");
						rolePstmt.setInt(1, Roleindex);
						rsSt = rolePstmt.executeQuery();
						if(rsSt != null && rsSt.next())
						{
							sOfRolList.append(rsSt.getString(1).trim()+",");
							rsSt.close();
						}
						else
						{
							sOfRolList.append(",");
						}
									
					}else{
						sRolList.append(",");
						sOfRolList.append(",");
					}
				}
					// The raw RoleIndex text is written even when blank, giving an empty role
					// field between Char255 and Char252.
					outputXML.append(role);
				outputXML.append(JTSConstant.Char252);
				for(int i=fields-1;i>0;i--)
				{
					objectXmlParserUser = new XMLParser(xmlParserObj.getNextValueOf("User"));
					int user = Integer.parseInt(objectXmlParserUser.getValueOf("UserIndex"));
					sList.append(user+",");
					outputXML.append(user);
					if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
					{
						pstmt.setInt(1, user);
						rsSt = pstmt.executeQuery();
						if(rsSt != null && rsSt.next())
						{
							sOfUserList.append(rsSt.getString(1).trim()+",");
							rsSt.close();
						}
						else
						{
							sOfUserList.append(",");
						}
									
					}
					outputXML.append(JTSConstant.Char255);
					String roleOfMember = objectXmlParserUser.getValueOf("RoleIndex");
					if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
					{
						if(!roleOfMember.equalsIgnoreCase("")){
							int roleIndex = Integer.parseInt(roleOfMember);
							sRolList.append(roleIndex+",");
							rolePstmt.setInt(1, roleIndex);
							rsSt = rolePstmt.executeQuery();
							if(rsSt != null && rsSt.next())
							{
								sOfRolList.append(rsSt.getString(1).trim()+",");
								rsSt.close();
							}
							else
							{
								sOfRolList.append(",");
							}
										
						}else{
							sRolList.append(",");
							sOfRolList.append(",");
						}
					}
						outputXML.append(roleOfMember);
					outputXML.append(JTSConstant.Char252);
				}
				UserList=outputXML.toString();	
			}
			else
			{
				// With no User entries, the third argument is sent as SQL NULL below instead of an
				// empty string.
				UserList="";
			}	
			// The name lookups are done, so both statements are closed and nulled so the finally
			// block skips them. rolePstmt is reused later for the insert.
			pstmt.close();
			rolePstmt.close();
			pstmt = null;
			rolePstmt= null;
			prstmtListOfUsers = jtsConnection.prepareStatement("select PRTAddMemberToGroup(?,?,?,?)");
			prstmtListOfUsers.setInt(1, userDBId);
			prstmtListOfUsers.setString(2,DatabaseTransactionServer.hostName);
			
			if(!UserList.equals("")) prstmtListOfUsers.setCharacterStream(3,new StringReader(UserList),UserList.length());
			else prstmtListOfUsers.setNull(3,Types.VARCHAR);
			// A GroupIndex of zero or less is sent as NULL.
			if (appGrpId > 0) prstmtListOfUsers.setInt(4, appGrpId);
			else prstmtListOfUsers.setNull(4, Types.INTEGER);
			
			
			
			prstmtListOfUsers.execute();
			// Status stays -1 unless the function returns a non-empty first column, and -1 leads
			// to rollback.
			status=-1;
			outputXML =new StringBuffer(500);
			outputXML.append(xmlGeneratorObj.createOutputFile("NGOAddMemberToGroup"));
			rsSet =  prstmtListOfUsers.getResultSet();
			// The function returns one text value: a status, then optional added-user and
			// failed-user sections, separated by Char255.
			if (rsSet != null && rsSet.next() )
			{
						String errorMsg = rsSet.getString(1);
				
				if(!errorMsg.equals(""))
				{
					StringTokenizer st = new StringTokenizer(errorMsg,JTSConstant.Char255);
					status=Integer.parseInt(st.nextToken().trim());
					outputXML.append(xmlGeneratorObj.writeValueOf("Status",String.valueOf(status)));
					
					// Any non-zero status gets an Error element. Only a non-negative status goes
					// on to the maker-checker record and the user lists, so a positive status is
					// reported with an error yet still committed.
					if(status!=0)
						outputXML.append(xmlGeneratorObj.writeValueOf("Error",JTSDBError.getMessage(status)));
					
					if (status >= 0)
					{
						if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
						{
					try
					{
						String sUserIds="";
						String sGrpRolIds="";
						String sOfGrpRolNames="";
						String sOfUserNames="";
						
						stmt=jtsConnection.createStatement();
						// The session number is swapped for the user index that becomes the
						// record's creator. If no row matches, the session value is kept.
						rsSet = stmt.executeQuery("SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = " +userDBId);
						if(rsSet.next())
						{
							userDBId=rsSet.getInt(1);
							rsSet.close();
						}
						// Takes the next id from the MakerCheckerActionId sequence. It keys the
						// record and is returned as ActionId.
						rsSet = stmt.executeQuery("SELECT NEXTVAL('MakerCheckerActionId') AS DUAL");
						if(rsSet.next())
						{
							sID=rsSet.getInt(1);
							rsSet.close();
						}
						// Drops the trailing comma, so "5,7," becomes "5,7". sOfUserList is
						// trimmed the same way because it got exactly one entry per user.
						if(!sList.toString().equalsIgnoreCase(""))
						{
							sUserIds = sList.substring(0,sList.length()-1);
							sOfUserNames = sOfUserList.substring(0,sOfUserList.length()-1);
						
						}
						if(!sRolList.toString().equalsIgnoreCase(""))
						{
							sGrpRolIds = sRolList.substring(0,sRolList.length()-1);
							sOfGrpRolNames = sOfRolList.substring(0,sOfRolList.length()-1);
							
						
						}
						String	sql="SELECT GroupName FROM PDBGroup WHERE GroupIndex = "+appGrpId;
						
						rsSet=stmt.executeQuery(sql);
						if(rsSet.next())
						{
							sAppGrpsNames=rsSet.getString(1);
							rsSet.close();
						}
						
							
						String	sApGrpids= String.valueOf(appGrpId);
							
						String  sAppGrpsNamess=sAppGrpsNames.trim();
	
						stmt.close();
						
						// Inserts a pending 'P' record of action type 4 stamped with now().
						// Because VALUES is positional, the PDBMakerCheckerInfo column order must
						// match these placeholders.
						sql="INSERT INTO PDBMakerCheckerInfo VALUES (?, 4, ?, ?, NULL, NULL,'P',now(), NULL, ?, ?, ?, ?, ?, ?)";
						rolePstmt = jtsConnection.prepareStatement(sql);
						
						rolePstmt.setInt(1, sID);
						String strXMLRequest = xmlParserObj.toString();
						// Stores the request from its first <NGO tag onward.
						rolePstmt.setString(2,strXMLRequest.substring(strXMLRequest.indexOf("<NGO")));
						rolePstmt.setInt(3,userDBId);
						
						// Empty lists are stored as NULL rather than as empty strings.
						if(!sUserIds.equalsIgnoreCase("")) rolePstmt.setString(4,sUserIds);
						else rolePstmt.setNull(4, Types.VARCHAR);
						
						if(!sOfUserNames.equalsIgnoreCase("")) rolePstmt.setString(5,sOfUserNames);
						else rolePstmt.setNull(5, Types.VARCHAR);
						
						if(!sApGrpids.equalsIgnoreCase("")) rolePstmt.setString(6,sApGrpids);
						else rolePstmt.setNull(6, Types.VARCHAR);
						
						if(!sAppGrpsNamess.equalsIgnoreCase("")) rolePstmt.setString(7,sAppGrpsNamess);
						else rolePstmt.setNull(7,Types.VARCHAR);
						
						if(!sGrpRolIds.equalsIgnoreCase("")) rolePstmt.setString(8,sGrpRolIds);
						else rolePstmt.setNull(8, Types.VARCHAR);
						
						
						if(!sOfGrpRolNames.equalsIgnoreCase("")) rolePstmt.setString(9,sOfGrpRolNames);
						else rolePstmt.setNull(9, Types.VARCHAR);				
						
						rolePstmt.executeUpdate();
						rolePstmt.close();								
						outputXML.append(xmlGeneratorObj.writeValueOf("ActionId",String.valueOf(sID)));
					}
					catch(Exception e)
					{
						// Logs and rethrows so the outer handlers set the error code and the
						// transaction is rolled back.
						DatabaseTransactionServer.errorlog.debug("",e);
						rsSet.close();
						stmt.close();
						throw e;
					}
				}
					
					// Each added user is a Char246-separated entry of UserIndex,RoleIndex. For
					// example, "5,2" gives UserIndex 5 and RoleIndex 2.
					if(st.hasMoreTokens()){
					String	sAddedUsers=st.nextToken();
					StringTokenizer addedUsers = new StringTokenizer(sAddedUsers,JTSConstant.Char246);
					outputXML.append("<AddedUsers>\n");
					while (addedUsers.hasMoreTokens()) {
								outputXML.append("<AddedUser>\n");
						String user = addedUsers.nextToken().trim();
						StringTokenizer userDetails = new StringTokenizer(user,",");
							if (userDetails.hasMoreTokens()){							
								outputXML.append(xmlGeneratorObj.writeValueOf("UserIndex", userDetails.nextToken()));
								outputXML.append(xmlGeneratorObj.writeValueOf("RoleIndex", userDetails.nextToken()));
							}
							outputXML.append("</AddedUser>\n");
					}
				  		outputXML.append("</AddedUsers>\n");
					}
					// Failed entries carry UserIndex, StatusCode and RoleIndex, in that order.
					if(st.hasMoreTokens()){
					String sFailedUsers=st.nextToken();
					StringTokenizer usr = new StringTokenizer(sFailedUsers,JTSConstant.Char246);
					outputXML.append("<FailedUsers>\n");
						while (usr.hasMoreTokens()) {
							outputXML.append("<FailedUser>\n");
							String user = usr.nextToken().trim();
							StringTokenizer userDetails = new StringTokenizer(user,",");
							if (userDetails.hasMoreTokens()){
								outputXML.append(xmlGeneratorObj.writeValueOf("UserIndex", userDetails.nextToken()));
								outputXML.append(xmlGeneratorObj.writeValueOf("StatusCode", userDetails.nextToken()));
								outputXML.append(xmlGeneratorObj.writeValueOf("RoleIndex", userDetails.nextToken()));
							}
							outputXML.append("</FailedUser>\n");
						}
						outputXML.append("</FailedUsers>\n");
					}
				}
			}
			}
			
			
			outputXML.append(xmlGeneratorObj.closeOutputFile("NGOAddMemberToGroup"));
			
			rc=0;
			// Commits only when the function reported a non-negative status.
			if (status >= 0){
				jtsConnection.commit();
			}
			else{
				jtsConnection.rollback();
			}
			if (rsSet != null){
				rsSet.close();
				rsSet=null;
			}
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			rc=-1003;
			error_Desc=e.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			rc=-1012;
		}
		catch(NullPointerException ne)
		{
			DatabaseTransactionServer.errorlog.debug("",ne);
			rc=-1001;
		}
		catch (Exception e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			rc=-1000;
			error_Desc=e.toString();
		}
		catch (Error ee)
		{
			DatabaseTransactionServer.errorlog.debug("",ee);
			rc=-1000;
			error_Desc=ee.toString();
		}
		finally
		{
			try
			{
								
				// Any error code rolls back both the function's changes and a maker-checker
				// insert.
				if(rc!=0) jtsConnection.rollback();
				if(prstmtListOfUsers !=null) prstmtListOfUsers.close();
				if(pstmt!=null)pstmt.close();
				if(rolePstmt!=null)rolePstmt.close();
			}
			catch(Exception exception)
			{
				DatabaseTransactionServer.errorlog.debug("",exception);
				rc=-1000;
				error_Desc=exception.toString();
			}//END, Catch Block
			// Throwing from finally replaces the normal return, so callers get output XML only
			// when rc is 0.
			if(rc!=0)
			{
				throw new JTSException(rc,error_Desc);
			}//END, If 
		}//END, Finally Block
		return outputXML.toString();

	}
}
