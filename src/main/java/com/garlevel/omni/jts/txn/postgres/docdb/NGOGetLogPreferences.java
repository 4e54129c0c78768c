/*
 * Returns the audit action logging settings from PDBAuditAction after two database checks.
 * PRTCheckUser1 is called with the user's database id and host name and returns a status and a
 * user index split on JTSConstant.Char255. PRTCheckPriviledge is then called with that user index
 * and the value 12. Only when both statuses are non-negative is the action table read, limited to
 * the requested ActionId values if any are given, and each row becomes an ActionLog element. The
 * transaction is committed whatever either status was.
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
import java.util.StringTokenizer;

public class NGOGetLogPreferences extends NGOServerInterface
{

	/**
	 * Constructor
	 */
	public NGOGetLogPreferences()
	{}

	/*	
	 * @param con
	 * @param objParser
	 * @param objGenerator
	 * @return
	 */
	public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator) throws JTSException
	{		
		// Generated Document Response String		
		StringBuffer XMLBuffer = null; 

		PreparedStatement stmt = null;
		String str = null;
		int errFlag = 0;		 
		ResultSet rs = null;
		Statement statement = null;
		PreparedStatement stmt2 = null;

			
		try
		{
			con.setAutoCommit(false);
			// A missing or non-numeric UserDBId fails here, before any database call, and ends in
			// -1012.
			int userDbId = Integer.parseInt(objParser.getValueOf("UserDBId"));
			
			stmt = con.prepareStatement("SELECT PRTCheckUser1(?,?)");
			stmt.setInt(1, userDbId);
			stmt.setString(2, DatabaseTransactionServer.hostName);
			stmt.execute();
			
			rs = stmt.getResultSet();

			XMLBuffer = new StringBuffer(100);
			
			if (rs != null)
			{
				if (rs.next())
				{
					
					String Output = rs.getString(1);
					
					StringTokenizer objStringTokens = new StringTokenizer(Output, JTSConstant.Char255);	
					
					// Status defaults to 0, so output with no tokens counts as success. The
					// nextToken call for the user index then throws, and the run ends in -1000.
					int Status = 0;

					if (objStringTokens.hasMoreTokens())
						Status = Integer.parseInt(objStringTokens.nextToken().trim());
							
					// A negative user status writes the header, the status and an error text
					// looked up with the connection and user id, then goes straight to the closing
					// part.
					if (Status < 0)
					{
						XMLBuffer.append(objGenerator.createOutputFile("NGOGetLogPreferences"));
						XMLBuffer.append(objGenerator.writeValueOf("Status", String.valueOf(Status)));
						XMLBuffer.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(Status, con, userDbId)));
					}
					if (Status >= 0)
					{
						// The second token is the user index, which is passed as the first
						// argument of the privilege check.
						int UserIndex = Integer.parseInt(objStringTokens.nextToken().trim()); 
						
							statement = con.createStatement();
							// The plain statement made here is used later for the PDBAuditAction
							// query, which runs only after the privilege check passes.
							stmt2 = con.prepareStatement("SELECT PRTCheckPriviledge (?,?)");	
							
							stmt2.setInt(1, UserIndex );
							stmt2.setInt(2, 12);
							

							
							DatabaseTransactionServer.errorlog.debug("PRTCheckPriviledge + ngogetlogpreferences "+stmt2.toString());
							stmt2.execute();

							rs = stmt2.getResultSet();

							if (rs != null)
							{
								if (rs.next())
								{
									Output = rs.getString(1);
									
									// An empty privilege output leaves Status at the non-negative
									// user-check value, so the action list is still read.
									if (!Output.equals("")) 
									{
										StringTokenizer objStringTokensit = new StringTokenizer(Output, JTSConstant.Char255);			
										
										Status = Integer.parseInt(objStringTokensit.nextToken().trim());
												
									}

									// When the user check passes, the output header is written only
									// when the privilege check also returns a row. Otherwise the
									// buffer gets only the closing part.
									XMLBuffer.append(objGenerator.createOutputFile("NGOGetLogPreferences"));
									XMLBuffer.append(objGenerator.writeValueOf("Status", String.valueOf(Status))); 
									
									int fetchedCount = 0;
									if (Status < 0)
									{
										XMLBuffer.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(Status, con, userDbId)));
									}											
									if (Status >= 0) 
									{
										StringBuffer strQuery = new StringBuffer(100);
										strQuery.append(" SELECT ActionId, ActionName, Category, EnableLog, Comment FROM PDBAuditAction");
										

										// ActionIds are parsed as numbers so that no request text reaches the SQL
										int pNoOfActions = objParser.getNoOfFields("ActionId");
										if (pNoOfActions > 0)
										{
											strQuery.append(" WHERE ActionId IN ");
											strQuery.append("(");
											// With ActionIds 3 and 8, the query ends in WHERE
											// ActionId IN (3,8). With no ActionId fields, the
											// WHERE clause is left out and all rows of the table
											// are read.
											strQuery.append(Integer.parseInt(objParser.getFirstValueOf("ActionId", 0).trim()));
											while (pNoOfActions > 1)
											{
												strQuery.append(",");
												strQuery.append(Integer.parseInt(objParser.getNextValueOf("ActionId").trim()));
												pNoOfActions--;
											}
											strQuery.append(")");
										}

										
										
										rs = statement.executeQuery(strQuery.toString());

										if (rs != null)
										{
											XMLBuffer.append("<ActionLogs>\n");
											while (rs.next())
											{
												fetchedCount++; 

												String tempVal = null;
												XMLBuffer.append("<ActionLog>\n");
													XMLBuffer.append(objGenerator.writeValueOf("ActionId", rs.getString(1)));
													XMLBuffer.append(objGenerator.writeValueOf("ActionName", rs.getString(2)));
													XMLBuffer.append(objGenerator.writeValueOf("Category", rs.getString(3)));
													XMLBuffer.append(objGenerator.writeValueOf("EnableLog", rs.getString(4)));
													tempVal = rs.getString(5);
													// Only Comment is trimmed, and only when it is not
													// NULL. The other four columns are written as
													// getString returns them.
													XMLBuffer.append(objGenerator.writeValueOf("Comment", (rs.wasNull() ? null : tempVal.trim())));
												XMLBuffer.append("</ActionLog>\n");
													
											}
										
											XMLBuffer.append("</ActionLogs>\n");
										}
									// Both counts are given the same value, since every row that
									// matches the query is written out.
									XMLBuffer.append(objGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(fetchedCount))); 
									XMLBuffer.append(objGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(fetchedCount))); 	
									}
								}
							}
							
					}			
				}
				
			}

			XMLBuffer.append(objGenerator.closeOutputFile("NGOGetLogPreferences")); 		
			str = null;
			// Commit runs for any status, negative ones included. Resources are closed here and
			// again in the finally block.
			con.commit();	
			if (rs != null) rs.close();
			if (statement != null) statement.close();
			if (stmt != null) stmt.close();
			if (stmt2 != null) stmt2.close();
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag = -1003;
			// When the driver error code is 0, the message comes from JTSSQLError for the SQL
			// state, with that state appended in brackets.
			if (e.getErrorCode() == 0)
				str = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";			
			else
				str = e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag = -1012;			
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag = -1001;
			
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag = -1000;
			str = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errFlag = -1000;
			str = e.toString();
		}
		finally
		{
			try
			{
				// Rollback and the closes run on every path. Exceptions here are ignored, so they
				// never change errFlag.
				con.rollback();	
				if (stmt != null) stmt.close();
				if (rs != null) rs.close();
				if (statement != null) statement.close();
				if (stmt2 != null) stmt2.close();
			}
			catch(Exception e)
			{}
			if (errFlag != 0)
			{
				throw new JTSException(errFlag, str);					
			}
		}
		return XMLBuffer.toString();
	}
}
