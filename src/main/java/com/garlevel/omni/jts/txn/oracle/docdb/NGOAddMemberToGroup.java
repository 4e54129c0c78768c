/*
 * Adds users, each with an optional role, to a group through the stored procedure
 * PRTAddMemberToGroup and reports which users were added and which failed. execute first reads the
 * IsMakerCheckerEnabled flag from PDBLicense; when it is Y, it also looks up each user's and
 * role's name with two prepared statements while building the packed user list. After the call it
 * writes Status and Error. For a non-negative status it inserts a pending PDBMakerCheckerInfo row
 * when the flag is Y, then lists the procedure's two returned cursors. Errors are mapped to
 * negative codes and thrown from finally.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOAddMemberToGroup extends NGOServerInterface
{

	public NGOAddMemberToGroup()
	{
		super();
	}

	public String execute(Connection con, XMLParser sXMLParser,
			XMLGenerator sXMLGen) throws JTSException
	{
		StringBuffer outputXml = null;
		CallableStatement cstmt = null;
		int dbRetCode = 0;
		String sErrorMsg = null;
		Statement stmt_ = null;
		String tempStr = null;
		ResultSet rs = null;
		// Stays -1 unless the sequence query returns a row.
		int actionId = -1;
		int iGroupIndex = 0;		
		// These builders hold comma-terminated lists that are filled only when maker-checker is
		// on, except sUserIndex, which always fills; the trailing comma is cut off before the
		// insert.
		StringBuffer sUserIndex = new StringBuffer();
		StringBuffer sUserName =  new StringBuffer();
		String sGroupName = new String();
		StringBuffer sRoleIndex = new StringBuffer();
		StringBuffer sRoleName = new StringBuffer();
		String sUserIndex_MC = "";
		String sUserName_MC = "";
		PreparedStatement ps_UserName = null;
		PreparedStatement ps_RoleName = null;
		
		try
		{
			int iUserDbId = Integer
					.parseInt(sXMLParser.getValueOf("UserDBId"));

			iGroupIndex = Integer.parseInt(sXMLParser
						.getValueOf("GroupIndex"));
			
			String sUsers = null;
			int iNoOfUsers = sXMLParser.getNoOfFields("User");
			ps_UserName = con.prepareStatement("SELECT UserName FROM PDBUser WHERE UserIndex = ?");
			ps_RoleName = con.prepareStatement("SELECT RoleName FROM PDBRoles WHERE RoleIndex = ?");
			// Defaults to N, so maker-checker stays off when PDBLicense has no row or the query
			// throws.
			String sMakerCheckerEnabled = "N";			
			try{							
				stmt_ = con.createStatement();
				rs = stmt_.executeQuery("select IsMakerCheckerEnabled from PDBLicense");
				if(rs.next())
				{
					sMakerCheckerEnabled = rs.getString(1).trim();
					rs.close();
					stmt_.close();
				}
			}
			catch(Exception e)
			{	
				rs.close();
				stmt_.close();				
			}
			
			// userList holds, for each user, the index, Char255, the role index (possibly empty)
			// and Char252; user 5 with role 2 and user 7 with no role give 5, Char255, 2, Char252,
			// 7, Char255, Char252.
			if (iNoOfUsers > 0)
			{
				StringBuffer userList = new StringBuffer();			
				// Each User value is parsed again by its own XMLParser to read its UserIndex and
				// RoleIndex child fields; a missing or non-numeric UserIndex ends as code -1012.
				XMLParser parser = new XMLParser(sXMLParser.getFirstValueOf("User"));
				int iUserIndex = Integer.parseInt(parser.getValueOf("UserIndex"));	

				sUserIndex.append(iUserIndex + ",");
				userList.append(iUserIndex);
				
				if (sMakerCheckerEnabled.equalsIgnoreCase("Y"))
				{
					ps_UserName.setInt(1, iUserIndex);
					rs = ps_UserName.executeQuery();			
					// A user with no PDBUser row still adds a bare comma, so the name list lines
					// up position by position with sUserIndex.
					if (rs != null && rs.next())
					{
						sUserName.append(rs.getString(1).trim() + ",");
						rs.close();
					}
					else sUserName.append(",");				
				}

				userList.append(JTSConstant.Char255);
				String roleIndex = (parser.getValueOf("RoleIndex"));

				if (sMakerCheckerEnabled.equalsIgnoreCase("Y"))
				{
					// An empty RoleIndex adds an empty slot to both role lists, keeping them
					// aligned with the users; iUserIndex is reused here to hold the role index.
					if (!roleIndex.equalsIgnoreCase(""))
					{
						iUserIndex = Integer.parseInt(roleIndex);
						sRoleIndex.append(iUserIndex + ",");
						ps_RoleName.setInt(1, iUserIndex);			
						rs = ps_RoleName.executeQuery();
						if (rs != null && rs.next())
						{
							sRoleName.append(rs.getString(1).trim() + ",");
							rs.close();
						}
						else sRoleName.append(",");
					}
					else
					{
						sRoleIndex.append(",");	
						sRoleName.append(",");
					}
				}
				userList.append(roleIndex);
				userList.append(JTSConstant.Char252);				
		
				// Repeats the first user's steps for the rest, reading each further User with
				// getNextValueOf.
				for (int i = 1; i < iNoOfUsers; i++)
				{
					parser = new XMLParser(sXMLParser.getNextValueOf("User"));
					iUserIndex = Integer.parseInt(parser
							.getValueOf("UserIndex"));

					sUserIndex.append(iUserIndex + ",");
					userList.append(iUserIndex);
							
					if (sMakerCheckerEnabled.equalsIgnoreCase("Y"))
					{
						ps_UserName.setInt(1, iUserIndex);
						rs = ps_UserName.executeQuery();			
						if (rs != null && rs.next())
						{
							sUserName.append(rs.getString(1).trim() + ",");
							rs.close();
						}
						else sUserName.append(",");				
					}
					
					userList.append(JTSConstant.Char255);
					roleIndex = (parser.getValueOf("RoleIndex"));
									
					if (sMakerCheckerEnabled.equalsIgnoreCase("Y"))
					{
						if (!roleIndex.equalsIgnoreCase(""))
						{
							iUserIndex = Integer.parseInt(roleIndex);
							sRoleIndex.append(iUserIndex + ",");
							ps_RoleName.setInt(1, iUserIndex);			
							rs = ps_RoleName.executeQuery();
							if (rs != null && rs.next())
							{
								sRoleName.append(rs.getString(1).trim() + ",");
								rs.close();
							}
							else sRoleName.append(",");
						}
						else
						{
							sRoleIndex.append(",");	
							sRoleName.append(",");
						}
					}
									
					userList.append(roleIndex);
					userList.append(JTSConstant.Char252);
				}
				sUsers = userList.toString();
			}
			else
				sUsers = "";
			
			ps_UserName.close();
			ps_RoleName.close();
							
			cstmt = con
					.prepareCall("{call PRTAddMemberToGroup(?,?,?,?,?,?,?)}");
			cstmt.setInt(1, iUserDbId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			// The packed user list is sent as a character stream, or as NULL when there are no
			// users.
			if (!sUsers.equals(""))
				cstmt.setCharacterStream(3, new StringReader(sUsers), sUsers
						.length());
			else
				cstmt.setNull(3, Types.VARCHAR);
			// GroupIndex was already parsed above, so a missing value fails there; zero or a
			// negative value is bound as NULL.
			if (iGroupIndex > 0)
				cstmt.setInt(4, iGroupIndex);
			else
				cstmt.setNull(4, Types.INTEGER);
			cstmt.registerOutParameter(5, Types.INTEGER);

			// Parameters 6 and 7 return Oracle ref cursors, read after the call with getObject as
			// the added users and the failed users.
			cstmt.registerOutParameter(6, oracle.jdbc.OracleTypes.CURSOR); // Oracle cursor
			cstmt.registerOutParameter(7, oracle.jdbc.OracleTypes.CURSOR); // Oracle cursor

			cstmt.setQueryTimeout(ServerProperty.getReference()
					.getQueryTimeout(sXMLParser.getValueOf("CabinetName")));
			cstmt.execute();
			int iStatus = cstmt.getInt(5);
			rs = null;
			outputXml = new StringBuffer(500);
			outputXml.append(sXMLGen.createOutputFile("NGOAddMemberToGroup"));
			
			outputXml.append(sXMLGen.writeValueOf("Status", String
					.valueOf(iStatus)));
			// Any non-zero status adds an Error element, but only a negative status skips the
			// maker-checker insert and the user lists below.
			if (iStatus != 0)
				outputXml.append(sXMLGen.writeValueOf("Error", JTSDBError
						.getMessage(iStatus, con, iUserDbId)));
			//Generated XML when group is inserted successfully
			if (iStatus >= 0)
			{
				if (sMakerCheckerEnabled.equalsIgnoreCase("Y"))
				{
					PreparedStatement ps = null;
					try
					{
						stmt_ = con.createStatement();
						String sUserIndex_S = "";
						String sUserName_S = "";
						String sRoleIndex_S = "";
						String sRoleName_S = "";
						
				     	// iUserDbId is replaced by the USERINDEX of the PDBConnection row whose
				     	// RANDOMNUMBER matches it, and that value is bound at insert parameter 3;
				     	// with no row the original value is kept.
				     	rs = stmt_.executeQuery("SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = " + iUserDbId);		 	
				     	if (rs.next())
				     	{
				     		iUserDbId = rs.getInt(1);
				     		rs.close();
				     	}
				     	
					    // The MakerCheckerActionId sequence supplies the id written both to the
					    // new row and to the ActionId element.
					    rs = stmt_.executeQuery("SELECT MakerCheckerActionId.NEXTVAL FROM DUAL");
					    if (rs.next())
					    {
					    	actionId = rs.getInt(1);
					    	rs.close();
					    }				
					    
						// Cutting the last character drops the trailing comma, so 5,7, becomes
						// 5,7; the name list is cut alongside because it has one entry per user.
						if (!sUserIndex.toString().equalsIgnoreCase(""))
						{
							sUserIndex_S = sUserIndex.substring(0, sUserIndex.length() - 1);
							sUserName_S = sUserName.substring(0, sUserName.length() - 1);
						}
						
						if (!sRoleIndex.toString().equalsIgnoreCase(""))
						{
							sRoleIndex_S = sRoleIndex.substring(0, sRoleIndex.length() - 1);
							sRoleName_S = sRoleName.substring(0, sRoleName.length() - 1);
						}
						
						// If the group has no row, sGroupName stays empty and insert parameter 7
						// is bound as NULL.
						rs = stmt_.executeQuery("SELECT GroupName FROM PDBGroup WHERE GroupIndex = " + iGroupIndex);			
						if (rs.next())
						{
							sGroupName = rs.getString(1);
							rs.close();
						}					
						
						sUserIndex_MC = String.valueOf(iGroupIndex);
						sUserName_MC = sGroupName.trim();
						stmt_.close();					
										
					    // No column list is given, so the placeholders and the fixed values 4, 'P'
					    // and sysdate must follow the column order of PDBMakerCheckerInfo.
					    ps = con.prepareStatement("INSERT INTO PDBMakerCheckerInfo VALUES (?, 4, ?, ?, NULL, NULL,'P',sysdate, NULL, ?, ?, ?, ?, ?, ?)");						
						ps.setInt(1, actionId);
						tempStr = sXMLParser.toString();
						// The request text is stored from its first <NGO tag onward.
						ps.setString(2, tempStr.substring(tempStr.indexOf("<NGO")));
						ps.setInt(3, iUserDbId);
						
						if (!sUserIndex_S.equalsIgnoreCase(""))
							ps.setString(4, sUserIndex_S);
						else
							ps.setNull(4, Types.VARCHAR);
						
						if (!sUserName_S.equalsIgnoreCase(""))
							ps.setString(5, sUserName_S);
						else
							ps.setNull(5, Types.VARCHAR);
						
						if (!sUserIndex_MC.equalsIgnoreCase(""))
							ps.setString(6, sUserIndex_MC);
						else
							ps.setNull(6, Types.VARCHAR);
						
						if (!sUserName_MC.equalsIgnoreCase(""))
							ps.setString(7, sUserName_MC);
						else
							ps.setNull(7, Types.VARCHAR);
						
						if (!sRoleIndex_S.equalsIgnoreCase(""))
							ps.setString(8, sRoleIndex_S);
						else
							ps.setNull(8, Types.VARCHAR);
						
						if (!sRoleName_S.equalsIgnoreCase(""))
							ps.setString(9, sRoleName_S);
						else
							ps.setNull(9, Types.VARCHAR);
						
					    ps.executeUpdate();	
					    ps.close();
					    
						outputXml.append(sXMLGen.writeValueOf("ActionId", String.valueOf(actionId)));
					}
					catch(Exception e)
					{
						DatabaseTransactionServer.errorlog.debug("", e);
						if (ps != null)
							ps.close();
						rs.close();
						stmt_.close();
						throw e;
					}
				}
				
				// AddedUsers is always written, empty when the cursor is null or has no rows,
				// while FailedUsers below appears only when its cursor is non-null.
				ResultSet result = (ResultSet)cstmt.getObject(6); // user added successfully
				outputXml.append("<AddedUsers>\n");
				if (result != null)
				{
					while (result.next())
					{
						outputXml.append("<AddedUser>\n");

						// wasNull passes null to writeValueOf for a NULL column instead of calling
						// trim on it.
						tempStr = result.getString(1);
						outputXml.append(sXMLGen.writeValueOf("UserIndex",
								result.wasNull() ? null : tempStr.trim()));
						
						tempStr = result.getString(2);
						outputXml.append(sXMLGen.writeValueOf("RoleIndex",
								result.wasNull() ? null : tempStr.trim()));

						outputXml.append("</AddedUser>\n");
					}
					result.close();
				}
				outputXml.append("</AddedUsers>\n");
				result = null;
		
				result = (ResultSet)cstmt.getObject(7); // users not added to group warning
				if (result != null)
				{
					outputXml.append("<FailedUsers>\n");
					while (result.next())
					{
						outputXml.append("<FailedUser>\n");

						tempStr = result.getString(1);
						outputXml.append(sXMLGen.writeValueOf("UserIndex",result.wasNull() ? null : tempStr.trim()));
						
						tempStr = result.getString(2);
						outputXml.append(sXMLGen.writeValueOf("RoleIndex",result.wasNull() ? null : tempStr.trim()));

						// The third column of the failed-users cursor carries the status code for
						// that user.
						tempStr = result.getString(3);
						outputXml.append(sXMLGen.writeValueOf("StatusCode",result.wasNull() ? null : tempStr.trim()));

						outputXml.append("</FailedUser>\n");
					}
					outputXml.append("</FailedUsers>\n");
					result.close();
				}
				result = null;
			}
			

			outputXml.append(sXMLGen
					.closeOutputFile("NGOAddMemberToGroup"));
		}
		catch (SQLException sqlex)
		{
			DatabaseTransactionServer.errorlog.debug("", sqlex);
			dbRetCode = -1003;
			// With error code 0, the message comes from JTSSQLError for the SQL state, with the
			// state appended.
			if (sqlex.getErrorCode() == 0)
			{
				JTSSQLError sError = new JTSSQLError(sqlex.getSQLState());
				sErrorMsg = sError.getMessage()+ "(SQL State : " + sqlex.getSQLState() + ")";
			}
			else
				sErrorMsg = sqlex.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			dbRetCode = -1012;
		}
		catch (NullPointerException nulex)
		{
			DatabaseTransactionServer.errorlog.debug("", nulex);
			dbRetCode = -1001;
		}
		catch (Exception allex)
		{
			DatabaseTransactionServer.errorlog.debug("", allex);
			dbRetCode = -1000;
			sErrorMsg = allex.toString();
		}
		catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			dbRetCode = -1000;
			sErrorMsg = e.toString();
		}
		finally
		{
			try
			{
				if (cstmt != null)
				{
					cstmt.close();
					cstmt = null;
				}
			}
			catch (Exception ce)
			{
				DatabaseTransactionServer.errorlog.debug("", ce);
			}
			// The lookup statements are closed again here so they are released when an exception
			// skips the earlier close.
			try
			{
				if (ps_UserName != null)
					ps_UserName.close();
				if (ps_RoleName != null)
					ps_RoleName.close();
			}
			catch (Exception pe)
			{
				DatabaseTransactionServer.errorlog.debug("", pe);
			}

			// Throwing here means the return below runs only on success, when outputXml has been
			// built.
			if (dbRetCode != 0)
			{
				throw new JTSException(dbRetCode, sErrorMsg);
			}
		}

		return outputXml.toString();
	}
}
