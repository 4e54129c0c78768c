/*
 * Processes one role record by calling the PRTProcessRoles database function with a packed record
 * built from the nested RoleInfo XML, then writes the outcome as XML. With maker-checker off, a
 * successful call whose ProcessType is not D reads the role back from PDBRoles and echoes it. With
 * maker-checker on, the returned action id is reported and the request text is saved against it. A
 * status below zero rolls back; otherwise the work commits.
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

public class NGOProcessRoles extends NGOServerInterface
{
	public NGOProcessRoles(){}

	public String execute(Connection dbConnection,XMLParser objParser,XMLGenerator xmlGen)throws JTSException
	{
		StringBuffer sb=null;
		PreparedStatement prepStmt=null;

		int sqlError=0;
		String errorMsg=null,sParam=null;
		String processRoles=null;
		String sql=null;
		StringTokenizer st=null;

		int status=0;
		ResultSet resultSet=null, ret=null;
		PreparedStatement stmt=null;

		try
		{
			// UserDBId is parsed before auto-commit is switched off, so a bad value fails as -1012
			// before any transaction work.
			int userDBId=Integer.parseInt(objParser.getValueOf("UserDBId"));

			dbConnection.setAutoCommit(false);

			// Only a flag of N (any case) or a missing PDBLicense row selects the read-back
			// branch; any other flag value selects the action-id branch.
			String checkerLicense="N";
			Statement prepStmt1=dbConnection.createStatement();
			resultSet=prepStmt1.executeQuery("select IsMakerCheckerEnabled from PDBLicense");
			if(resultSet.next())
				checkerLicense=resultSet.getString(1).trim();
			resultSet.close();
			resultSet=null;
			prepStmt1.close();

			prepStmt=dbConnection.prepareStatement("select PRTProcessRoles(?,?,?,?)");
			prepStmt.setInt(1,userDBId);
			prepStmt.setString(2,DatabaseTransactionServer.hostName);

			sParam=objParser.getValueOf("RoleInfo");
			sb=new StringBuffer(255);
			XMLParser roleInfoParser = new XMLParser(sParam);
			sParam=roleInfoParser.getValueOf("RoleId");

			// Packed record: RoleId (empty becomes 0), RoleName (empty becomes an empty field),
			// ManyUserFlag, RoleDescription, separated by Char255 and closed by Char252; an empty
			// flag or description is written as the text null by StringBuffer.append.
			sb.append(((sParam.equals("")) ? "0" : sParam));
			sb.append(JTSConstant.Char255);
			sParam=roleInfoParser.getValueOf("RoleName");
			if(!sParam.equals(""))
				sb.append(sParam);
			sb.append(JTSConstant.Char255);
			sParam=roleInfoParser.getValueOf("ManyUserFlag");
			sb.append(((sParam.equals("")) ? null : sParam));
			sb.append(JTSConstant.Char255);
			sParam = roleInfoParser.getValueOf("RoleDescription");
			sb.append(((sParam.equals("")) ? null : sParam));
			sb.append(JTSConstant.Char252);
			prepStmt.setString(3,sb.toString());

			String processType=objParser.getValueOf("ProcessType").trim().toUpperCase();
			if(processType.equals(""))
				prepStmt.setNull(4,Types.CHAR);
			else
				prepStmt.setString(4,processType);
			prepStmt.execute();
			int actionId=-1;
			sb=new StringBuffer(500);
			sb.append(xmlGen.createOutputFile("NGOProcessRoles"));
			resultSet=prepStmt.getResultSet();
			if(resultSet!=null&&resultSet.next())
			{
				processRoles=resultSet.getString(1);
				// An empty reply writes no Status, leaves status at 0, and so commits.
				if(!processRoles.equals(""))
				{
					st=new StringTokenizer(processRoles,JTSConstant.Char255);
					status=Integer.parseInt(st.nextToken().trim());
					sb.append(xmlGen.writeValueOf("Status",String.valueOf(status)));
					if(status<0)
					{
						sb.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status)));
					}
					else
					{
						if(checkerLicense.equalsIgnoreCase("N"))
						{
							// Read-back needs a further token holding the role index; for
							// ProcessType D, or when no token follows, only Status is written.
							if(!processType.trim().equalsIgnoreCase("D") && st.hasMoreTokens())
							{
								processRoles=st.nextToken();
								sql=" SELECT RoleIndex, RoleName, Description, ManyUserFlag ";
								sql+=" FROM PDBRoles WHERE RoleIndex = ?::int8";
								stmt=dbConnection.prepareStatement(sql);
								stmt.setInt(1,Integer.parseInt(processRoles.trim()));
								stmt.execute();
								ret=stmt.getResultSet();

								while(ret.next())
								{
									sb.append("<RoleInfo>\n");
									sParam=ret.getString(1);
									// wasNull is checked after each getString so that a NULL
									// column is written as null and trim is never called on it.
									sb.append(xmlGen.writeValueOf("RoleId",ret.wasNull()?null:sParam.trim()));
									sParam=ret.getString(2);
									sb.append(xmlGen.writeValueOf("RoleName",ret.wasNull()?null:sParam.trim()));
									sParam=ret.getString(3);
									sb.append(xmlGen.writeValueOf("RoleDescription",ret.wasNull()?null:sParam.trim()));
									sParam=ret.getString(4);
									sb.append(xmlGen.writeValueOf("ManyUserFlag",ret.wasNull()?null:sParam.trim()));
									sb.append("</RoleInfo>\n");
								}
								ret.close();
								ret=null;
								stmt.close();
								stmt=null;
							}
						}
						else
						{
							// This branch expects a second reply token; without one, nextToken
							// throws and the call ends as -1000.
							actionId=Integer.parseInt(st.nextToken().trim());
							sb.append(xmlGen.writeValueOf("ActionId",String.valueOf(actionId)));
							prepStmt=dbConnection.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
							sParam=objParser.toString();
							prepStmt.setString(1,sParam.substring(sParam.indexOf("<NGO")));
							prepStmt.setInt(2,actionId);
							prepStmt.executeUpdate();
							prepStmt.close();
							prepStmt=null;
						}
					}
				}
			}
			sb.append(xmlGen.closeOutputFile("NGOProcessRoles"));
			if(status>=0)
				dbConnection.commit();	
			else
				dbConnection.rollback();
		}
		catch(SQLException e)
		{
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
				// Rollback runs first here and covers the catch blocks that did not roll back; an
				// exception while closing is itself turned into -1000 and thrown, even after a
				// completed commit.
				if(sqlError!=0)
					dbConnection.rollback();
				if(resultSet!=null)
					resultSet.close();
				if(ret!=null)
					ret.close();
				if(prepStmt!=null)
					prepStmt.close();
				if(stmt!=null)
					stmt.close();
			}catch(Exception ex){DatabaseTransactionServer.errorlog.debug("",ex);sqlError=-1000;errorMsg=ex.toString();}
			if(sqlError!=0)
				throw new JTSException(sqlError,errorMsg);
		}
		// Reached only when no error code was set; otherwise finally has already thrown.
		return sb.toString();
	}
}
