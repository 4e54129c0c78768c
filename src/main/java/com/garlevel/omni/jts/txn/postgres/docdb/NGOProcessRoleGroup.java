/*
 * Applies a list of group-to-role links in one database transaction by calling the
 * PRTProcessRoleGroup database function, then turns its packed text reply into an XML response.
 * GroupRole entries from the request are packed into one delimited string. The function's single
 * result column is split back into a status, an optional maker-checker action id, the changed
 * pairs and the failed pairs, and each part is written as XML. A non-negative status commits and a
 * negative status rolls back. Any thrown failure rolls back and is rethrown as JTSException.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOProcessRoleGroup extends NGOServerInterface
{
	public NGOProcessRoleGroup(){}

	/**
	 * Auto-commit is switched off first so the function call and the maker-checker update commit
	 * or roll back together; a caller gets either the full response or a JTSException, never
	 * partial XML.
	 */
	public String execute( Connection dbConnection,XMLParser objParser,XMLGenerator xmlGen )throws JTSException
	{
		String xmlOut=null;

		PreparedStatement prepStmt=null;

		String errorMsg=null;
		String sParam=null;

		ResultSet resultSet=null;

		int sqlError=0;

		int colNumber=1;
		int status=0;

		String processRoleGroup=null;
		String groupRoles=null;
		String operationType=null;

		StringBuffer sb=null;
		StringTokenizer st=null;

		StringReader sReader=null;
		int actionId=0;

		final String PROCESS_ROLE_GROUP="SELECT PRTProcessRoleGroup (?,?,?,?)";
		try
		{
			dbConnection.setAutoCommit(false);
			colNumber=1;
			sParam=objParser.getValueOf("UserDBId");

			colNumber++;
			// Defaults to N so a PDBLicense table with no row means maker-checker is off; later
			// only a value equal to Y ignoring case turns it on.
			String checkerLicense="N";
			prepStmt=dbConnection.prepareStatement("SELECT IsMakerCheckerEnabled FROM PDBLicense");

			resultSet=prepStmt.executeQuery();
			if(resultSet.next())
				checkerLicense=resultSet.getString(1).trim();
			resultSet.close();
			resultSet=null;
			prepStmt.close();
			prepStmt=null;

		//process role group
			prepStmt=dbConnection.prepareStatement(PROCESS_ROLE_GROUP);
			colNumber=1;
			// A non-numeric UserDBId throws NumberFormatException here, and the call ends as error
			// -1012.
			prepStmt.setInt(colNumber,Integer.parseInt(sParam));

			colNumber++;
			prepStmt.setString(colNumber,DatabaseTransactionServer.hostName);

			int start=0;
			int end=0;

			// Finds the GroupRoles section and counts the GroupRole entries in it; each loop pass
			// reads the entry starting at subStart, then moves subStart to that entry's end.
			int subStart=objParser.getStartIndex("GroupRoles",start,end);
			end=objParser.getEndIndex("GroupRoles",subStart,end);
			int groupRoleCount=objParser.getNoOfFields("GroupRole",subStart,end);
			if(groupRoleCount>0)
			{
				colNumber++;
				int resultSize=250;
				sb=new StringBuffer(resultSize);
				while(groupRoleCount>0)
				{
					start=objParser.getStartIndex("GroupRole",subStart,end);
					int subEnd=objParser.getEndIndex("GroupRole",start,end);
					String groupIndexParam=objParser.getValueOf("GroupIndex",start,subEnd);
					String RoleIndexParam=objParser.getValueOf("RoleIndex",start,subEnd);
					// Each pair is packed as GroupIndex, Char255, RoleIndex, Char252, so
					// GroupIndex 5 and RoleIndex 7 become 5, Char255, 7, Char252, with further
					// pairs following end to end.
					sb.append(groupIndexParam);
					sb.append(JTSConstant.Char255);
					sb.append(RoleIndexParam);
					sb.append(JTSConstant.Char252);
					subStart=subEnd;
					groupRoleCount--;
				}
				sReader=new StringReader(sb.toString());
				prepStmt.setCharacterStream(colNumber,sReader,sb.toString().length());
			}
			else
				prepStmt.setNull(++colNumber,Types.VARCHAR);

			colNumber++;
			
			// A blank OperationType is bound as SQL NULL; later only A labels reply pairs as
			// added, and any other value labels them deleted.
			operationType=objParser.getValueOf("OperationType").trim().toUpperCase();
			if(operationType.equals(""))
				prepStmt.setNull(colNumber,Types.CHAR);
			else
				prepStmt.setString(colNumber,operationType);

			prepStmt.execute();

		//create output file

			sb=new StringBuffer(500);
			sb.append(xmlGen.createOutputFile("NGOProcessRoleGroup"));

			resultSet=prepStmt.getResultSet();
			if(resultSet!=null)
			{
				if(resultSet.next())
				{
					processRoleGroup=resultSet.getString(1);
					// Reply tokens come in this order: status, then the action id only when
					// maker-checker is on, then the changed list, then the failed list; reading
					// the action id conditionally keeps the later tokens aligned.
					st=new StringTokenizer(processRoleGroup,JTSConstant.Char255);
					status=Integer.parseInt(st.nextToken().trim());
					sb.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
					// Any nonzero status gets an Error text, but only a negative one skips the
					// lists and rolls back, so a positive status commits.
					if(status!=0)
						sb.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status)));
					if(status>=0)
					{
						if(checkerLicense.equalsIgnoreCase("Y"))
							actionId=Integer.parseInt(st.nextToken().trim());

						String operationXML=null;

						//for added or deleted role groups
						groupRoles=st.nextToken().trim();
						if(groupRoles.length()>0)
						{
							// Each comma-separated entry gets its own wrapper, and its
							// hash-separated fields are taken two at a time; for example 5#7,6#8
							// yields two wrappers with one pair each.
							StringTokenizer roleTokens=new StringTokenizer(groupRoles,",");
							while(roleTokens.hasMoreTokens())
							{
								operationXML=roleTokens.nextToken();
								StringTokenizer fieldTokens=new StringTokenizer(operationXML,"#");

								if(operationType.equalsIgnoreCase("A"))
								{
									sb.append("\n<AddedGroupRoles>\n");
									while(fieldTokens.hasMoreTokens())
									{
										sb.append("<AddedGroupRole>");
										sb.append(xmlGen.writeValueOf("GroupIndex",fieldTokens.nextToken().trim()));
										sb.append(xmlGen.writeValueOf("RoleIndex",fieldTokens.nextToken().trim()));
										sb.append("</AddedGroupRole>\n");
									}
									sb.append("</AddedGroupRoles>\n");
								}
								else
								{
									sb.append("\n<DeletedGroupRoles>\n");
									while(fieldTokens.hasMoreTokens())
									{
										sb.append("<DeletedGroupRole>");
										sb.append(xmlGen.writeValueOf("GroupIndex",fieldTokens.nextToken().trim()));
										sb.append(xmlGen.writeValueOf("RoleIndex",fieldTokens.nextToken().trim()));
										sb.append("</DeletedGroupRole>\n");
									}
									sb.append("</DeletedGroupRoles>\n");
								}
							}
						}//end for added or deleted role groups

					//for failed role groups
						groupRoles=st.nextToken().trim();
						if(groupRoles.length()>0)
						{
							StringTokenizer roleTokens=new StringTokenizer(groupRoles,",");
							while(roleTokens.hasMoreTokens())
							{
								operationXML=roleTokens.nextToken();
								StringTokenizer fieldTokens=new StringTokenizer(operationXML,"#");
								// Failed entries take fields in threes, for example 5#7#-3 gives
								// GroupIndex 5, RoleIndex 7, StatusCode -3.
								sb.append("<FailedGroupRoles>\n");
								while(fieldTokens.hasMoreTokens())
								{
									sb.append("<FailedGroupRole>");
									sb.append(xmlGen.writeValueOf("GroupIndex",fieldTokens.nextToken().trim()));
									sb.append(xmlGen.writeValueOf("RoleIndex",fieldTokens.nextToken().trim()));
									sb.append(xmlGen.writeValueOf("StatusCode",fieldTokens.nextToken().trim()));
									sb.append("</FailedGroupRole>\n");
								}
								sb.append("</FailedGroupRoles>\n");
							}
						}//end for failed role groups
					}
				}
				resultSet.close();
				resultSet=null;
			}
			prepStmt.close();
			prepStmt=null;
			
			// Saves the request text from its first <NGO onward under the returned action id; if
			// the text holds no <NGO, substring throws and the call ends as -1000 with a rollback.
			if(checkerLicense.equalsIgnoreCase("Y") && status>=0)
			{
				sb.append(xmlGen.writeValueOf("ActionId",String.valueOf(actionId)));
				sParam=objParser.toString();
				prepStmt=dbConnection.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
				
				prepStmt.setString(1,sParam.substring(sParam.indexOf("<NGO")));
				prepStmt.setInt(2,actionId);
				prepStmt.executeUpdate();
				prepStmt.close();
				prepStmt=null;
			}

			sb.append(xmlGen.closeOutputFile("NGOProcessRoleGroup"));
			xmlOut=sb.toString();
			if(status>=0)
				dbConnection.commit();//committing the transcation's outcome
			else
				dbConnection.rollback();
		}
		catch(SQLException e)
		{
			// Codes are -1003 for SQL errors, -1012 for number parsing, -1001 for a null value and
			// -1000 for anything else; a failed rollback is ignored so this code is the one
			// thrown.
			DatabaseTransactionServer.errorlog.debug("",e);
			sqlError=-1003;
			errorMsg=e.getMessage();
			try
			{
				dbConnection.rollback();
			}catch(Exception ee){}
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			sqlError=-1012;
			errorMsg=e.getMessage();
			try
			{
				dbConnection.rollback();
			}catch(Exception ee){}
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			sqlError=-1001;
			errorMsg=e.getMessage();
			try
			{
				dbConnection.rollback();
			}catch(Exception ee){}
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			sqlError=-1000;
			errorMsg=e.getMessage();
			try
			{
				dbConnection.rollback();
			}catch(Exception ee){}
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			sqlError=-1000;
			errorMsg=e.getMessage();
			try
			{
				dbConnection.rollback();
			}catch(Exception ee){}
		}
		finally
		{
			try
			{
				if(resultSet!=null)
					resultSet.close();
				if(prepStmt!=null)
					prepStmt.close();
			}
			catch(Exception ee){}

			if(sqlError!=0)
				throw new JTSException(sqlError,errorMsg);
		}
		return xmlOut;
	}
}
