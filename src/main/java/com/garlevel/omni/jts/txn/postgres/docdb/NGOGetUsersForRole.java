/*
 * Calls the stored function PRTGetUsersForRole and builds an XML list of users with their groups.
 * The function returns one string holding a status and, after a Char255 separator, the name of a
 * table with the result rows. That table is read, dropped, and the transaction is committed or
 * rolled back by status. Any non-zero final status ends in a JTSException.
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

public class NGOGetUsersForRole extends NGOServerInterface
{
	public NGOGetUsersForRole(){}
	
	/*
	 * Lists the users holding a role together with their groups.
	 * @param connection A valid connection.
	 * @param xmlParser A Parser Interface.
	 * @param xmlGen A generator Interface.
	 * @return A String On Successfully Execution.
	 * @throws JTSException
	 */
	public String execute(Connection connection, XMLParser xmlParser,XMLGenerator xmlGen) throws JTSException
	{
			StringBuffer strBuffOP =null;
			PreparedStatement stmt = null;
			Statement stmtTemp = null;

			int status = 0;
			String error = null;

			try
			{
				// Auto-commit is off so that the function call, the table read and the DROP TABLE
				// are committed or rolled back together.
				connection.setAutoCommit(false);
				stmt = connection.prepareStatement("select PRTGetUsersForRole(?,?,?,?)");

				// UserDBId and UserIndex are both required; a missing or non-numeric value becomes
				// error code -1012.
				int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
				int userIdx = Integer.parseInt(xmlParser.getValueOf("UserIndex"));
				stmt.setInt(1, userDBId);
				stmt.setString(2, DatabaseTransactionServer.hostName);
				
				// A UserIndex of 0 or less is sent as SQL NULL.
				if(userIdx > 0)
					stmt.setInt(3,userIdx);
				else
					stmt.setNull(3,Types.INTEGER);

				String sRoleIndex = xmlParser.getValueOf("RoleIndex").trim();

				if (!sRoleIndex.equals(""))
					stmt.setInt(4, Integer.parseInt(sRoleIndex));
				else
					stmt.setNull(4, Types.INTEGER);
				stmt.execute();
				
				ResultSet rs = null;
				
				// The -1 default stays in place when no row or an empty string comes back. That
				// leads to a rollback and to a JTSException in finally.
				status = -1;
				strBuffOP = new StringBuffer(500);
				strBuffOP.append(xmlGen.createOutputFile("NGOGetUsersForRole"));

				rs = stmt.getResultSet();

				if ((rs != null) && (rs.next()))
				{
					// For example, the output "0" followed by Char255 and a table name gives
					// status 0, and the table is then read.
					String output = rs.getString(1);

					if(!output.equals(""))
					{
						// status and temporary table name separated by Char255
						StringTokenizer toks = new StringTokenizer(output, JTSConstant.Char255);
						status = Integer.parseInt(toks.nextToken().trim());
						strBuffOP.append(xmlGen.writeValueOf("Status" , String.valueOf(status)));

						// A negative status is written into the XML. Because the status is
						// non-zero, finally still rolls back and throws instead of returning that
						// XML.
						if (status < 0)
							strBuffOP.append(xmlGen.writeValueOf("Error" ,	JTSDBError.getMessage(status)));
						else
						{
							if (toks.hasMoreTokens())
							{
								String data = toks.nextToken();
								stmtTemp = connection.createStatement();
								// The table's columns are read by position: user index, user name,
								// group index and group name.
								rs = stmtTemp.executeQuery("SELECT * FROM  " + data);

								String userIndex = null;
								String userName = null;
								String groupIndex = null;
								String groupName = null;
								int i = 0;

								strBuffOP.append("<Users>\n");
								while(rs.next())
								{
								    strBuffOP.append("<User>\n");
								    
								    userIndex = rs.getString(1);
	                                strBuffOP.append(xmlGen.writeValueOf("UserIndex" ,rs.wasNull() ? null : userIndex.trim()));
	
	                                userName = rs.getString(2);
	                                strBuffOP.append(xmlGen.writeValueOf("UserName" ,rs.wasNull() ? null : userName.trim()));
	
		                            groupIndex = rs.getString(3);
		                            strBuffOP.append(xmlGen.writeValueOf("GroupIndex" ,rs.wasNull() ? null : groupIndex.trim()));
		
		                            groupName = rs.getString(4);
		                            strBuffOP.append(xmlGen.writeValueOf("GroupName" ,rs.wasNull() ? null : groupName.trim()));
		                            
		                            strBuffOP.append("</User>\n");
								}
								// The table is dropped inside the same transaction, so a later
								// rollback also undoes the drop.
								rs.close();

	                            // DROP TABLE CONTAINING DATA
	                            stmtTemp.execute(" DROP TABLE  " + data);
	                            stmtTemp.close();
	                            
	                            strBuffOP.append("</Users>\n");
							}
						}
					}
				}
				// rs is whichever result set was assigned last: the function's own result or the
				// table query's.
				rs.close();
				strBuffOP.append(xmlGen.closeOutputFile("NGOGetUsersForRole"));
				rs = null;
				if (status >= 0)
					connection.commit();
				else
					connection.rollback();
			}

			catch (SQLException e)
			{
				status = -1003;
				
				// The driver message is kept only when the vendor error code is non-zero. For code
				// 0, only SQLState 08S01 gets a mapped message; other states leave error null.
				if (e.getErrorCode() == 0)
				{
				    if (e.getSQLState().equalsIgnoreCase("08S01")) // LINK FAILURE
				        error = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
				}
				else
				    error = e.getMessage();				    
			}

			catch (NumberFormatException e)
			{
				status = -1012;
			}

			catch (NullPointerException e)
			{
				status = -1001;
			}

			catch (Exception e)
			{
				status = -1000;
				error = e.toString();
			}

			catch (Error e)
			{
				status = -1000;
				error = e.toString();
			}
			
			finally{
				try
				{
					// A positive status from the function is non-zero too, so only a status of
					// exactly 0 reaches the return.
					if (status != 0){
						connection.rollback();
					}
					if (stmt != null)
						stmt.close();
					if (stmtTemp != null)
						stmtTemp.close();
				}
				catch (Exception ex)
				{
					DatabaseTransactionServer.errorlog.debug("", ex);
					status = -1000;
					error = ex.toString();
				}
				if (status != 0)
					throw new JTSException(status, error);

				return (strBuffOP.toString());
			}

	}

}
