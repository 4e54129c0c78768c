/*
 * Lists the users of one group by calling the PRTGetUsersOfGroup database function and turning its
 * answer into an XML reply. The function returns one string whose first token is a status code;
 * later tokens, split on JTSConstant.Char255, name work tables, the first holding user rows and
 * the second role rows. Each table is read in full with SELECT *, written out as User or Role
 * elements, then dropped through the same statement. Auto-commit is off, so the call and the drops
 * commit together when the status is not negative and roll back otherwise. Any exception is mapped
 * to a numeric code and rethrown as JTSException from the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetUsersOfGroup extends NGOServerInterface
{
	/**
	 * Expects the input fields UserDBId and GroupIndex; a non-numeric value ends in
	 * NumberFormatException, reported as code -1012. Returns the finished XML string, or throws
	 * JTSException carrying the code chosen in the catch blocks.
	 */
	public String execute(Connection con, XMLParser inputParser, XMLGenerator outputGenerator)throws JTSException
	{
		int nError= 0;
		Statement stmt= null;
		String sErrMsg= null;
		StringBuffer outputXML= null;
		PreparedStatement apstmt= null;
		try
		{
			int nUserDBId= Integer.parseInt(inputParser.getValueOf("UserDBId")); //throws NumberFormatException
			int nGroupIndex= Integer.parseInt(inputParser.getValueOf("GroupIndex")); //throws NumberFormatException
			con.setAutoCommit(false);
			apstmt= con.prepareStatement("select PRTGetUsersOfGroup(?,?,?)");
			apstmt.setInt(1, nUserDBId);
			apstmt.setString(2, DatabaseTransactionServer.hostName);
			// A group index of zero or below is sent as SQL NULL rather than as the number, so
			// both 0 and -5 reach the function as NULL.
			if (nGroupIndex > 0)
				apstmt.setInt(3, nGroupIndex);
			else
				apstmt.setNull(3, Types.INTEGER);
			apstmt.execute();
			ResultSet rs= null;
			String sTableName= null;
			int nCount2= -1;
			int nCount= 0;
			int nRetCode= -1;
			outputXML= new StringBuffer(500);
			outputXML.append(outputGenerator.createOutputFile("NGOGetUsersOfGroup"));
			rs= apstmt.getResultSet();
			// Without a first row the reply holds only the opening and closing wrapper, and
			// nRetCode stays -1, so the transaction is rolled back below.
			if(rs != null && rs.next())
			{
				String sstr1= rs.getString(1);
				// An empty string writes no Status at all; a NULL value would throw
				// NullPointerException here and end as code -1001.
				if(!sstr1.equals(""))
				{
					StringTokenizer st2= new StringTokenizer(sstr1, JTSConstant.Char255);
					// The first token is the status; a negative one writes Status, an Error
					// element with its message, and reads no tables.
					nRetCode= Integer.parseInt(st2.nextToken().trim());
					outputXML.append(outputGenerator.writeValueOf("Status", String.valueOf(nRetCode))); 
					if(nRetCode< 0)
					{
						outputXML.append(outputGenerator.writeValueOf("Error", JTSDBError.getMessage(nRetCode)));
					}
					else
					{
						//fetch user info table
						if(st2.hasMoreTokens())
						{
							sTableName= st2.nextToken();
							stmt= con.createStatement();
							rs= stmt.executeQuery("SELECT * FROM  " + sTableName);
							String sstr= null;
							nCount2= 0;
						
							while(rs.next()) 
							{
								nCount++;
								// The first row opens both <Users> and <User>; every later row
								// first closes the previous <User>, so the last one is closed only
								// after the loop.
								outputXML.append(nCount > 1 ? "</User>\n<User>\n" : "<Users>\n<User>\n");
								//Order in which we have to extract
								sstr= rs.getString(1);
								// Each column is trimmed unless wasNull() reports SQL NULL, in
								// which case null goes to writeValueOf; wasNull only describes the
								// getString call just before it, so the pairs must stay together.
								outputXML.append(outputGenerator.writeValueOf("UserIndex", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(2);
								outputXML.append(outputGenerator.writeValueOf("Name", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(3);
								outputXML.append(outputGenerator.writeValueOf("PersonalName", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(4);
								outputXML.append(outputGenerator.writeValueOf("FamilyName", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(5);
								outputXML.append(outputGenerator.writeValueOf("CreationDateTime", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(6);
								outputXML.append(outputGenerator.writeValueOf("ExpiryDateTime", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(7);
								outputXML.append(outputGenerator.writeValueOf("Privileges", (rs.wasNull())?null:sstr.trim()));
								//column 8 is skipped
								sstr= rs.getString(9);
								outputXML.append(outputGenerator.writeValueOf("Account", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(10);
								outputXML.append(outputGenerator.writeValueOf("Comment", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(11);
								outputXML.append(outputGenerator.writeValueOf("DeletedDateTime", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(12);
								outputXML.append(outputGenerator.writeValueOf("UserAlive", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(13);
								outputXML.append(outputGenerator.writeValueOf("UserInbox", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(14);
								outputXML.append(outputGenerator.writeValueOf("UserSentItem", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(15);
								outputXML.append(outputGenerator.writeValueOf("UserTrash", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(16);
								outputXML.append(outputGenerator.writeValueOf("ParentGroupIndex", (rs.wasNull())?null:sstr.trim()));
								sstr= rs.getString(17);
								// A NULL in column 17 skips the superior fields for this row only;
								// its open <User> is still closed by the next row or after the
								// loop.
								if (rs.wasNull())
									continue;
								outputXML.append(outputGenerator.writeValueOf("SuperiorFlag", sstr.trim()));
								// Flag G, in any case, reads SuperiorIndex from column 18 and
								// GroupRoleIndex from column 19; any other flag takes
								// SuperiorIndex from column 19 and writes no GroupRoleIndex.
								if (sstr.trim().equalsIgnoreCase("G"))
								{
									sstr= rs.getString(18);
									outputXML.append(outputGenerator.writeValueOf("SuperiorIndex", (rs.wasNull())?null:sstr.trim()));
									sstr= rs.getString(19);
									outputXML.append(outputGenerator.writeValueOf("GroupRoleIndex", (rs.wasNull())?null:sstr.trim()));
								}
								else
								{
									sstr= rs.getString(19);
									outputXML.append(outputGenerator.writeValueOf("SuperiorIndex", (rs.wasNull())?null:sstr.trim()));
								}
							}
							rs.close();
							// The work table is dropped once read, inside the same transaction, so
							// the drop lasts only if the commit below runs.
							stmt.execute(" DROP TABLE " + sTableName);
							stmt.close();
							// With no rows nothing was opened yet, so <Users> is opened here to
							// pair with the closing tag, and NoOfUsers then reports 0.
							outputXML.append(nCount > 0 ? "</User>\n" : "<Users>\n");
							outputXML.append("</Users>\n");
							outputXML.append(outputGenerator.writeValueOf("NoOfUsers", String.valueOf(nCount)));
						}
						//fetch role info table
						if(st2.hasMoreTokens())
						{
							sTableName= st2.nextToken();
							stmt= con.createStatement();
							rs= stmt.executeQuery("SELECT * FROM  " + sTableName);
							nCount2= 0;
						
							// Role rows are written as Role elements inside one RoleInfo element,
							// which is still written, empty, when the table has no rows.
							if (rs != null)
							{
								outputXML.append("<RoleInfo>\n");
								String sstr= null;
								while(rs.next()) 
								{
									outputXML.append("<Role>\n");
									//Order in which we have to extract
									//Role: group index and name, user index and name
									sstr= rs.getString(1);
									outputXML.append(outputGenerator.writeValueOf("GroupIndex", (rs.wasNull())?null:sstr.trim()));
									sstr= rs.getString(2);
									outputXML.append(outputGenerator.writeValueOf("GroupName", (rs.wasNull())?null:sstr.trim()));
									sstr= rs.getString(3);
									outputXML.append(outputGenerator.writeValueOf("UserIndex", (rs.wasNull())?null:sstr.trim()));
									sstr= rs.getString(4);
									outputXML.append(outputGenerator.writeValueOf("UserName", (rs.wasNull())?null:sstr.trim()));
									sstr= rs.getString(5);
									outputXML.append(outputGenerator.writeValueOf("GroupRoleId", (rs.wasNull())?null:sstr.trim()));
									sstr= rs.getString(6);
									outputXML.append(outputGenerator.writeValueOf("RoleId", (rs.wasNull())?null:sstr.trim()));
									sstr= rs.getString(7);
									outputXML.append(outputGenerator.writeValueOf("RoleName", (rs.wasNull())?null:sstr.trim()));
									outputXML.append("</Role>\n");
								}
								rs.close();
								stmt.execute(" DROP TABLE " + sTableName);
								stmt.close();
								outputXML.append("</RoleInfo>\n");
							}
						}
						if (rs != null) 
						{
							rs.close();
							rs= null;
						}
					}
				}
			}
			outputXML.append(outputGenerator.closeOutputFile("NGOGetUsersOfGroup"));
			// Commits only for a non-negative status; a negative status or a missing result row
			// rolls back, and the XML is returned either way.
			if (nRetCode >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch (SQLException se)
		{
			DatabaseTransactionServer.errorlog.debug("", se);
			nError= -1003;
			// An error code of 0 means the driver gave no vendor code, so the message is looked up
			// from the SQLSTATE through JTSSQLError and the state is appended in brackets.
			if (se.getErrorCode() == 0)
			{
				sErrMsg = new JTSSQLError(se.getSQLState()).getMessage();
				sErrMsg = sErrMsg + "(SQL State : " + se.getSQLState() + ")";
			}
			else
				sErrMsg= se.getMessage();
		} 
		catch (NumberFormatException nfe)
		{ 
			DatabaseTransactionServer.errorlog.debug("", nfe);
			nError= -1012;
		} 
		catch (NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			nError= -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			nError= -1000;
			sErrMsg= e.toString();
		}
		catch (java.lang.Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			nError= -1000;
			sErrMsg= e.toString();
		}
		finally
		{ 
			try 
			{ 
				// If this rollback throws, the closes after it are skipped and the error is
				// replaced by -1000 with that exception's text.
				if (nError != 0)
					con.rollback();
				if (stmt != null)
					stmt.close();
				if (apstmt != null)
					apstmt.close();
			}
			catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				nError= -1000;
				sErrMsg= e.toString();
			}

			// Throwing from finally replaces the return, so on any error outputXML is never read.
			if (nError != 0)
				throw new JTSException(nError,sErrMsg);
		}
		return outputXML.toString();
	}
}
