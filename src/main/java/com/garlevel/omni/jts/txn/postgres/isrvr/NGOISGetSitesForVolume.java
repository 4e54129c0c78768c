/*
 * Lists the sites holding one volume, given its VolumeIndex from the request. DBGetSitesForVolume
 * returns one Char255-separated string holding a status, the number of sites and the name of a
 * table that lists the sites. When the status is 0 and the count is positive, that table is read
 * with a plain SELECT into ISSite elements, and then the table SitesList is dropped. The whole
 * exchange runs in one transaction that is committed only for status 0. Parsing or SQL failures
 * roll back and become a JTSException thrown from finally.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOISGetSitesForVolume extends NGOServerInterface {
	public String execute(Connection con, XMLParser p_objXMLParser, XMLGenerator p_objXMLGenerator) throws JTSException
	{
		int mainCode = 0;
		String subCode = null;
		StringBuffer sOutputXML = null;
		PreparedStatement stmt = null;
		PreparedStatement stmt1 = null;
		// status starts at -1 and is set to 0 only after the output document is opened.
		int status = -1;
		try
		{
			p_objXMLParser.getValueOf("CabinetName");
			short volId = Short.parseShort(p_objXMLParser.getValueOf("VolumeIndex"));
			con.setAutoCommit(false);
			String query = new String("Select DBGetSitesForVolume(?)");
			stmt = con.prepareStatement(query);
			stmt.setShort(1, volId);
			stmt.execute();
			ResultSet rs = stmt.getResultSet();
			String res = null;
			if (rs != null)
				if (rs.next())
					res = rs.getString(1);
			sOutputXML = new StringBuffer(500);
			sOutputXML.append(p_objXMLGenerator.createOutputFile("NGOISGetSitesForVolume"));
			status = 0;
			// res stays null if the function returns no row, so equals throws NullPointerException
			// and the request ends as -1001 after a rollback.
			if (!res.equals(""))
			{
				// result is a Char255-separated list: status, number of sites, temporary table name
				StringTokenizer stTokenizer = new StringTokenizer(res, JTSConstant.Char255);
				if (stTokenizer.hasMoreTokens())
				{
					status = Integer.parseInt(stTokenizer.nextToken().trim());
					sOutputXML.append(p_objXMLGenerator.writeValueOf("Status", String.valueOf(status)));
					if (status != 0)
					{
						sOutputXML.append(p_objXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
						// Rolling back here ends the transaction early, so the final rollback
						// below has nothing left to undo.
						con.rollback();
					} else
					{
						if (stTokenizer.hasMoreTokens())
						{
							String sNoOfSites = stTokenizer.nextToken().trim();
							int noOfSites = Integer.parseInt(sNoOfSites);
							sOutputXML.append(p_objXMLGenerator.writeValueOf("NoOfSites", sNoOfSites));
							// A count of 0 or less writes NoOfSites but reads no table.
							if (noOfSites > 0)
							{
								String tableName;
								tableName = stTokenizer.nextToken().trim();
								// The table name is the third token, taken from the function's
								// result as it stands.
								stmt1 = con.prepareStatement(" SELECT * FROM " + tableName);
								ResultSet rsSites = stmt1.executeQuery();
								if (rsSites != null)
								{
									while (rsSites.next())
									{
										sOutputXML.append("  <ISSite>\n");
										// The columns are site id, path, port and default volume
										// path; a NULL path makes trim throw and ends the request
										// as -1001.
										sOutputXML.append(p_objXMLGenerator.writeValueOf("Id", String.valueOf(rsSites.getShort(1))));
										sOutputXML.append(p_objXMLGenerator.writeValueOf("Path", rsSites.getString(2).trim()));
										sOutputXML.append(p_objXMLGenerator.writeValueOf("PortId", String.valueOf(rsSites.getShort(3))));
										sOutputXML.append(p_objXMLGenerator.writeValueOf("DefaultVolPath", rsSites.getString(4).trim()));
										sOutputXML.append("  </ISSite>\n");
									}
									Statement stmt2 = null;
									try
									{
										stmt2 = con.createStatement();
										// Any SQLException from the drop is swallowed after stmt2
										// is closed, so the listing continues regardless.
										stmt2.executeQuery("DROP TABLE SitesList");
										if (stmt2 != null)
										{
											stmt2.close();
											stmt2 = null;
										}
									} catch (SQLException unexp)
									{
										if (stmt2 != null)
										{
											try
											{
												stmt2.close();
											} catch (SQLException unexpected)
											{
											}
										}
									}
								}
								rsSites.close();
								if (stmt1 != null)
								{
									stmt1.close();
									stmt1 = null;
								}
							}
						}
					}
				}
			}
			sOutputXML.append(p_objXMLGenerator.closeOutputFile("NGOISGetSitesForVolume"));
			if (rs != null)
			{
				rs.close();
				rs = null;
			}
			if (stmt != null)
			{
				stmt.close();
				stmt = null;
			}
			// Status 0 commits the function's work and the drop together; any other status rolls
			// back, a second time if the status branch above already did.
			if (status == 0)
				con.commit();
			else
			    con.rollback();
			
		} catch (SQLException se)
		{
			ErrorLogger.getError(se);
			mainCode = -1003;
			subCode = se.getMessage();
			try
			{
				con.rollback();
			} catch (Exception e)
			{
				ErrorLogger.getError(e);
				mainCode = -1000;
				subCode = se.toString();
			}
		} catch (NumberFormatException se)
		{
			ErrorLogger.getError(se);
			mainCode = -1012;
			try
			{
				con.rollback();
			} catch (Exception e)
			{
				ErrorLogger.getError(e);
			}
		} catch (NullPointerException ne)
		{
			ErrorLogger.getError(ne);
			mainCode = -1001;
			try
			{
				con.rollback();
			} catch (Exception e)
			{
				ErrorLogger.getError(e);
			}
		} catch (Exception ex)
		{
			ErrorLogger.getError(ex);
			mainCode = -1000;
			subCode = ex.toString();
		} catch (Error er)
		{
			ErrorLogger.getError(er);
			mainCode = -1000;
			subCode = er.toString();
		} finally
		{
			if (stmt != null)
			{
				try
				{
					stmt.close();
				} catch (SQLException unexpected)
				{
				}
			}
			if (stmt1 != null)
			{
				try
				{
					stmt1.close();
				} catch (SQLException unexpected)
				{
				}
			}

			// Throwing from finally replaces the return, so a caller never receives a partial
			// document.
			if (mainCode != 0)
				throw new JTSException(mainCode, subCode);
		}

		return sOutputXML.toString();
	}
}
