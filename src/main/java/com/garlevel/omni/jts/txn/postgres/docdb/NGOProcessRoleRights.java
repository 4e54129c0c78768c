/*
 * Applies a list of access rights to one role by calling the PRTProcessRoleRights database
 * function, then turns the function's single text reply into XML. The request's RoleACL entries
 * are packed into one delimited string. The reply is split into a status, the added rights and the
 * failed rights. A non-negative status commits and a negative one rolls back. Any thrown failure
 * is logged, rolled back in finally and rethrown as JTSException.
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

public class NGOProcessRoleRights extends NGOServerInterface
{
	public NGOProcessRoleRights(){}

	public String execute(Connection dbConnection,XMLParser objParser,XMLGenerator xmlGen) throws JTSException
	{
		String xmlOut=null;
		
		PreparedStatement prepStmt=null;
		String errorMsg=null;

		String sParam=null;

		ResultSet resultSet=null;

		int sqlError=0;

		int colNumber=1;
		int status=0;

		String processRoleRights=null;
		String aclRights=null;

		StringBuffer sb=null;
		StringTokenizer st=null;

		final String PROCESS_ROLE_RIGHTS="SELECT PRTProcessRoleRights (?,?,?,?)";
		try
		{
			dbConnection.setAutoCommit(false);

		//process role rights
			colNumber=1;
			sParam=objParser.getValueOf("UserDBId");

			prepStmt=dbConnection.prepareStatement(PROCESS_ROLE_RIGHTS);
			prepStmt.setInt(colNumber,Integer.parseInt(sParam));

			colNumber++;
			prepStmt.setString(colNumber,DatabaseTransactionServer.hostName);

			colNumber++;
			sParam=objParser.getValueOf("RoleIndex");
			// RoleIndex must be numeric; an empty or non-numeric value throws
			// NumberFormatException before the function runs and ends as error -1012.
			prepStmt.setInt(colNumber,Integer.parseInt(sParam));

			int start=0;
			int end=0;
			int subStart=objParser.getStartIndex("RoleACLs",start,end);
			end=objParser.getEndIndex("RoleACLs",subStart,end);
			int aclCount=objParser.getNoOfFields("RoleACL",subStart,end);
			if(aclCount>0)
			{
				colNumber++;
				int resultSize=250;
				sb=new StringBuffer(resultSize);
				while(aclCount>0)
				{
					start=objParser.getStartIndex("RoleACL",subStart,end);
					int subEnd=objParser.getEndIndex("RoleACL",start,end);
					// Only ObjectType is trimmed and uppercased; the other four fields are packed
					// as given.
					String aclObjectType=objParser.getValueOf("ObjectType",start,subEnd).trim().toUpperCase();
					String aclObjectIndex=objParser.getValueOf("ObjectIndex",start,subEnd);
					String aclRight=objParser.getValueOf("Rights",start,subEnd);
					String aclFromDateTime=objParser.getValueOf("FromDateTime",start,subEnd);
					String aclToDateTime=objParser.getValueOf("ToDateTime",start,subEnd);
					// Each ACL is packed as five Char255-separated fields, ObjectType,
					// ObjectIndex, Rights, FromDateTime and ToDateTime, closed by Char252; an
					// empty date stays an empty field between separators.
					sb.append(aclObjectType);
					sb.append(JTSConstant.Char255);
					sb.append(aclObjectIndex);
					sb.append(JTSConstant.Char255);
					sb.append(aclRight);
					sb.append(JTSConstant.Char255);
					sb.append(aclFromDateTime);
					sb.append(JTSConstant.Char255);
					sb.append(aclToDateTime);
					sb.append(JTSConstant.Char252);
					subStart=subEnd;
					aclCount--;
				}
				// Parameter 4 receives the packed list as a character stream, or SQL NULL of type
				// LONGVARCHAR when the request has no RoleACL entry.
				prepStmt.setCharacterStream(colNumber,new StringReader(sb.toString()),sb.toString().length());
			}
			else
				prepStmt.setNull(++colNumber,Types.LONGVARCHAR);

			prepStmt.execute();

		//create output file

			sb=new StringBuffer(500);
			sb.append(xmlGen.createOutputFile("NGOProcessRoleRights"));
			resultSet=prepStmt.getResultSet();
			if(resultSet!=null)
			{
				if(resultSet.next())
				{
					processRoleRights=resultSet.getString(1);
					// Reply tokens in order: status, added-rights list, failed-rights list; unlike
					// the group call, this reply has no action-id token.
					st=new StringTokenizer(processRoleRights,JTSConstant.Char255);
					status=Integer.parseInt(st.nextToken().trim());

					sb.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
					// Any nonzero status gets an Error text, yet a positive status still reads the
					// lists and commits.
					if(status!=0)
					{
						sb.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status)));
					}

					if(status>=0)
					{
						String operationXML=null;

						//for added Rights
						aclRights=st.nextToken().trim();
						if(aclRights.length()>0)
						{
							// Each comma-separated entry becomes its own AddedRoleRights wrapper;
							// its hash-separated fields are taken in pairs, so 12#3 gives
							// ObjectIndex 12 and RoleIndex 3.
							StringTokenizer rightTokens=new StringTokenizer(aclRights,",");
							while(rightTokens.hasMoreTokens())
							{
								operationXML=rightTokens.nextToken();
								StringTokenizer fieldTokens=new StringTokenizer(operationXML,"#");
								sb.append("\n<AddedRoleRights>\n");
								while(fieldTokens.hasMoreTokens())
								{
									sb.append("<AddedRoleRight>");
									sb.append(xmlGen.writeValueOf("ObjectIndex",fieldTokens.nextToken().trim()));
									sb.append(xmlGen.writeValueOf("RoleIndex",fieldTokens.nextToken().trim()));
									sb.append("</AddedRoleRight>\n");
								}
								sb.append("</AddedRoleRights>\n");
							}
						}//end for added rights

						aclRights=st.nextToken().trim();
						if(aclRights.length()>0)
						{
							// Failed entries take fields in threes, ObjectIndex, RoleIndex and
							// StatusCode, e.g. 12#3#-5.
							StringTokenizer rightTokens=new StringTokenizer(aclRights,",");
							while(rightTokens.hasMoreTokens())
							{
								operationXML=rightTokens.nextToken();
								StringTokenizer fieldTokens=new StringTokenizer(operationXML,"#");
								sb.append("<FailedRoleRights>\n");
								while(fieldTokens.hasMoreTokens())
								{
									sb.append("<FailedRoleRight>");
									sb.append(xmlGen.writeValueOf("ObjectIndex",fieldTokens.nextToken().trim()));
									sb.append(xmlGen.writeValueOf("RoleIndex",fieldTokens.nextToken().trim()));
									sb.append(xmlGen.writeValueOf("StatusCode",fieldTokens.nextToken().trim()));
									sb.append("</FailedRoleRight>\n");
								}
								sb.append("</FailedRoleRights>\n");
							}
						}//end for failed rights
					}
				}
				resultSet.close();
				resultSet=null;
			}
			prepStmt.close();
			prepStmt=null;
			sb.append(xmlGen.closeOutputFile("NGOProcessRoleRights"));
			xmlOut=sb.toString();
			if(status>=0)
				dbConnection.commit();//committing the transcation's outcome
			else
				dbConnection.rollback();
		}
		catch(SQLException e)
		{
			// These catch blocks only record the code and message; the rollback happens in
			// finally, after the statements are closed, and only when a code was recorded.
			DatabaseTransactionServer.errorlog.debug("",e);
			sqlError=-1003;
			errorMsg=e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			sqlError=-1012;
			errorMsg=e.getMessage();
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			sqlError=-1001;
			errorMsg=e.getMessage();
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			sqlError=-1000;
			errorMsg=e.getMessage();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			sqlError=-1000;
			errorMsg=e.getMessage();
		}
		finally
		{
			try
			{
				if(resultSet!=null)
					resultSet.close();
				if(prepStmt!=null)
					prepStmt.close();
				if(sqlError!=0)
					dbConnection.rollback();
			}
			catch(Exception ee){}

			if(sqlError!=0)
				throw new JTSException(sqlError,errorMsg);
		}
		return xmlOut;
	}
}
