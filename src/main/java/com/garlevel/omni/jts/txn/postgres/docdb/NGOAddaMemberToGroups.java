/*
 * Adds one user, given by UserIndex, to several groups, each paired with a role. It packs the
 * request's Group entries into a delimited string for the database function PRTAddaMemberToGroups,
 * which is always called with add flag 1 inside one transaction. The maker-checker flag is read
 * from PDBLicense first. The function's reply supplies a status, an added list and a failed list,
 * which become XML. When the flag is 'Y' and the status is non-negative, a fourth reply token
 * names the PDBMakerCheckerInfo row whose OperationXML is replaced with the request XML. Commit
 * happens only on a non-negative status; exceptions become a JTSException after rollback.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOAddaMemberToGroups extends NGOServerInterface {
	
	public String execute(Connection con, XMLParser ngoParser, XMLGenerator xmlBuilder) throws JTSException
	{
		int error = 0;
		String errorDescription = null;
		StringBuffer outputBuff = null;
		PreparedStatement cStmt = null;
		// Holds only the first non-blank character of the license flag, and is compared with 'Y'
		// case-sensitively.
		char makerCheckerEnabled = 'N';
		PreparedStatement makerCheckerStmt = null;
		int addFlag;
		ResultSet rs = null;
		try
		{
			//Maker Checker
			con.setAutoCommit(false);
			cStmt = con.prepareStatement("SELECT IsMakerCheckerEnabled from PDBLicense");
			rs = cStmt.executeQuery();
			if (rs != null)
			{
				if (rs.next())
				{
					String dummyData = rs.getString(1);
					/* Drivers report a NULL column differently, so wasNull is checked as well */
					if(rs.wasNull() || dummyData == null || dummyData.trim().length() == 0)
						makerCheckerEnabled='N';
					else
						makerCheckerEnabled = dummyData.trim().charAt(0);
				}
				rs.close();
			}
			cStmt.close();
			cStmt = null;
			
			
			addFlag = 1;
			String data = "";
			
			
			int noofgrpfields = ngoParser.getNoOfFields("Group");
			
			if(noofgrpfields>0)
			{
				XMLParser subparser = new XMLParser(ngoParser.getFirstValueOf("Group"));
				// Each entry is packed as GroupIndex, Char255, RoleIndex, Char252, with both
				// values trimmed; for example, group 5 with role 2 gives "5" Char255 "2" Char252.
				data = data + subparser.getValueOf("GroupIndex").trim();
				data = data + JTSConstant.Char255;
				data = data + subparser.getValueOf("RoleIndex").trim();
				data = data + JTSConstant.Char252;
				
				for(int i=1; i<noofgrpfields;i++)
				{
					XMLParser row = new XMLParser(ngoParser.getNextValueOf("Group"));
					data = data + row.getValueOf("GroupIndex").trim();
					data = data + JTSConstant.Char255;
					data = data + row.getValueOf("RoleIndex").trim();
					data = data + JTSConstant.Char252;
				}
			}
			// Parameters are the user DB id, this server's host name, the packed groups (NULL when
			// none were sent), the user index (NULL when empty) and the add flag.
			cStmt = con.prepareStatement("select PRTAddaMemberToGroups(?,?,?,?,?)");
			cStmt.setInt(1, Integer.parseInt(ngoParser.getValueOf("UserDBId")));
			cStmt.setString(2, DatabaseTransactionServer.hostName);
			if (data.equals(""))
			{
				cStmt.setNull(3, Types.VARCHAR);
			}
			else
			{
				cStmt.setString(3, data);
			}
			String UserIndexStr = ngoParser.getValueOf("UserIndex");
			// An empty UserIndex maps to -1 and is sent as NULL; a non-numeric one throws
			// NumberFormatException, reported as -1012.
			int userIdx = UserIndexStr.equals("") ? -1 : Integer.parseInt(UserIndexStr);
			if (userIdx != -1)
				cStmt.setInt(4, userIdx);
			else
				cStmt.setNull(4, Types.INTEGER);
			cStmt.setInt(5, addFlag);

			cStmt.execute();

			// Preset to -1 so that an empty reply or a missing status leads to rollback.
			int errorCode = -1;
			rs = null;
			rs = cStmt.getResultSet();
			outputBuff = new StringBuffer(500);
			outputBuff.append(xmlBuilder.createOutputFile("NGOAddaMemberToGroups"));
			if (rs != null)
			{
				if (rs.next())
				{
					String dummyData = rs.getString(1);
					if (!dummyData.equals(""))
					{
						StringTokenizer st = new StringTokenizer(dummyData, JTSConstant.Char255);
						if (st.hasMoreTokens())
						{
							errorCode = Integer.parseInt(st.nextToken().trim());
							outputBuff.append(xmlBuilder.writeValueOf("Status", String.valueOf(errorCode)));
						}
						if (errorCode != 0)
							outputBuff.append(xmlBuilder.writeValueOf("Error", JTSDBError.getMessage(errorCode)));
						
						if (errorCode >= 0)
						{
							String dataRows = null;
							StringTokenizer st2;
							String args;
							// The second token holds comma-separated entries of "group#role"; each
							// entry gets its own AddedGroups wrapper. For example, "5#2,6#3" gives
							// two wrappers, each with one AddedGroup.
							dataRows = st.nextToken().trim();
							if (dataRows.length() > 0)
							{
								StringTokenizer st1_1 = new StringTokenizer(dataRows, ",");
								while (st1_1.hasMoreTokens())
								{
									st2 = new StringTokenizer(st1_1.nextToken(), "#");
									outputBuff.append("<AddedGroups>\n");
									while (st2.hasMoreTokens())
									{
										outputBuff.append("<AddedGroup>");
										outputBuff.append(xmlBuilder.writeValueOf("GroupIndex", st2.nextToken().trim()));
										outputBuff.append(xmlBuilder.writeValueOf("RoleIndex", st2.nextToken().trim()));
										outputBuff.append("</AddedGroup>\n");
									}
									outputBuff.append("</AddedGroups>\n");
								}
							}
							// The third token lists failed entries as "group#role#status", each
							// written with a StatusCode element.
							dataRows = st.nextToken().trim();
							if (dataRows.length() > 0)
							{
								StringTokenizer st1_1 = new StringTokenizer(dataRows, ",");
								while (st1_1.hasMoreTokens())
								{
									st2 = new StringTokenizer(st1_1.nextToken(), "#");
									outputBuff.append("<FailedGroups>\n");
									while (st2.hasMoreTokens())
									{
										outputBuff.append("<FailedGroup>");
										outputBuff.append(xmlBuilder.writeValueOf("GroupIndex", st2.nextToken().trim()));
										outputBuff.append(xmlBuilder.writeValueOf("RoleIndex", st2.nextToken().trim()));
										outputBuff.append(xmlBuilder.writeValueOf("StatusCode", st2.nextToken().trim()));
										outputBuff.append("</FailedGroup>\n");
									}
									outputBuff.append("</FailedGroups>\n");
								}
							}

							if(makerCheckerEnabled=='Y')
							{
								String updateStr = "UPDATE PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?";
								makerCheckerStmt = con.prepareStatement(updateStr);
								
								args = ngoParser.toString();
								int ePos = args.indexOf("<NGO");
								makerCheckerStmt.setString(1, (args.substring(ePos)));
								// The fourth reply token is the action id of the row to update.
								makerCheckerStmt.setInt(2, Integer.parseInt(st.nextToken().trim()));
								
								makerCheckerStmt.executeUpdate();
								
								makerCheckerStmt.close();
							}
						}	
					}
				}
				rs.close();
				rs = null;
			}
			cStmt.close();
			cStmt = null;
			
			outputBuff.append(xmlBuilder.closeOutputFile("NGOAddaMemberToGroups"));
			
			// A negative status returns the response but rolls back every change, including the
			// flag read's transaction.
			if (errorCode >= 0)
				con.commit();
			else
				con.rollback();
			rs = null;
			cStmt = null;
		}
		catch (SQLException sqlErr)
		{
			DatabaseTransactionServer.errorlog.debug("", sqlErr);
			error = -1003;
			errorDescription = sqlErr.getMessage();
		}
		catch (NumberFormatException nullErr)
		{
			DatabaseTransactionServer.errorlog.debug("", nullErr);
			error = -1012;
			errorDescription = nullErr.getMessage();
		}
		catch (NullPointerException nullErr)
		{
			DatabaseTransactionServer.errorlog.debug("", nullErr);
			error = -1001;
			errorDescription = nullErr.getMessage();
		}
		catch (Exception err)
		{
			DatabaseTransactionServer.errorlog.debug("", err);
			error = -1000;
			errorDescription = err.getMessage();
		}
		catch (Error err)
		{
			DatabaseTransactionServer.errorlog.debug("", err);
			error = -1000;
			errorDescription = err.getMessage();
		}
		finally
		{
			try
			{
				if(rs != null)
				{
					rs.close();
					rs = null;
				}
			}
			catch(Exception exc)
			{
				DatabaseTransactionServer.errorlog.debug("", exc);
			}
			try
			{
				if (cStmt != null)
				{
					cStmt.close();
					cStmt = null;
				}
			}
			catch (Exception ex)
			{
				DatabaseTransactionServer.errorlog.debug("", ex);
			}
			try
			{
				if (makerCheckerStmt != null)
				{
					makerCheckerStmt.close();
					makerCheckerStmt = null;
				}
			}
			catch (Exception ex)
			{
				DatabaseTransactionServer.errorlog.debug("", ex);
			}
			// On any caught error the transaction is rolled back before the JTSException replaces
			// the return value.
			if (error != 0)
			{
				try
				{
					con.rollback();
				}
				catch(Exception ex)
				{
					DatabaseTransactionServer.errorlog.debug("", ex);
				}
				throw new JTSException(error, errorDescription);
			}
		}
		return outputBuff.toString();
	}
}
