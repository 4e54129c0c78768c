/*
 * Lists the versions of one document through the PRTGetDocVersions database function, which
 * returns the name of a cursor; the rows are then read with FETCH ALL on that cursor inside the
 * same transaction. Column 1 of the first fetched row carries a '#'-separated header of status, a
 * second token and a checkout status, while that same row also holds the first version's data. Up
 * to NoOfRecordsToFetch rows are written as Version elements and every row is counted for
 * TotalNoOfRecords. Errors are mapped to numeric codes and rethrown as JTSException from finally.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetVersionList extends NGOServerInterface
{
	public String execute(Connection con, XMLParser inputParser, XMLGenerator outputGenerator) throws JTSException
	{
		int nError= 0;
		int nRetCode= -1;
		String sErrMsg= null;
		StringBuffer outputXML= null;
		PreparedStatement apstmt= null;
		Statement objScrollStmt= null;
		try { 
				// Auto-commit must be off: a cursor returned by a PostgreSQL function lives only
				// until its transaction ends, so the fetch below has to run first.
				con.setAutoCommit(false);
				apstmt= con.prepareStatement("Select PRTGetDocVersions(?,?,?,?,?)");
			    apstmt.setInt(1, Integer.parseInt(inputParser.getValueOf("UserDBId"))); //throws NumberFormatException
				apstmt.setString(2, DatabaseTransactionServer.hostName);
				// An empty DocumentIndex is sent as SQL NULL; any other value must parse as an
				// int.
				if(!inputParser.getValueOf("DocumentIndex").equals(""))
					apstmt.setInt(3, Integer.parseInt(inputParser.getValueOf("DocumentIndex"))); //throws NumberFormatException
				else
					apstmt.setNull(3, Types.INTEGER);
				String sStartVersion= inputParser.getValueOf("StartVersion");
				// StartVersion is cut to one digit after the first '.', e.g. "2.35" becomes 2.3;
				// without a '.' it is kept whole, so "12" stays 12.
				apstmt.setBigDecimal(4, new BigDecimal(sStartVersion.indexOf('.') < 0 ? sStartVersion : sStartVersion.substring(0,Math.min(sStartVersion.indexOf('.') + 2, sStartVersion.length()))));
				// Short.parseShort accepts only -32768 to 32767; anything outside that range ends
				// as code -1012.
				short i16NoOfRcdToFetch= Short.parseShort(inputParser.getValueOf("NoOfRecordsToFetch"));
				// The function gets the smaller of the request and
				// DatabaseTransactionServer.batchSize, e.g. a request of 50 with a batch size of
				// 20 passes 20, while the loop below still limits by the request.
				int nTmpBatchSize= (i16NoOfRcdToFetch < DatabaseTransactionServer.batchSize) ? i16NoOfRcdToFetch : DatabaseTransactionServer.batchSize;
				apstmt.setShort(5, new Integer(nTmpBatchSize).shortValue());
				apstmt.execute();
				String sFuncName= new String("NGOGetVersionList");
				outputXML= new StringBuffer();
				outputXML.append(outputGenerator.createOutputFile(sFuncName));
				ResultSet rs= null;
				String sstr= null;
				String sPrCse= null;
				String sCursorName= null;
				ResultSet rs2= apstmt.getResultSet();
				if(rs2!= null && rs2.next())
				{
					// the procedure returns the name of a cursor holding the version rows
					sPrCse= rs2.getString(1);
					objScrollStmt= con.createStatement();
					// The cursor name is quoted so PostgreSQL keeps its case when resolving it.
					rs= objScrollStmt.executeQuery("Fetch All In \"" + sPrCse + "\"");
					// No rows at all give Status 0 with both counts 0, while nRetCode stays -1 and
					// the transaction is rolled back.
					if (rs== null || !rs.next())
					{
						outputXML.append(outputGenerator.writeValueOf("Status", "0"));
						outputXML.append(outputGenerator.writeValueOf("NoOfRecordsFetched", "0"));
						outputXML.append(outputGenerator.writeValueOf("TotalNoOfRecords", "0"));
					}
					else
					{
						sstr= rs.getString(1);
						if(!sstr.equals(""))
						{
							boolean bCursorOpen= true;
							StringTokenizer st2= new StringTokenizer(sstr, "#");
							nRetCode= Integer.parseInt(st2.nextToken().trim()); //throws NumberFormatException
							outputXML.append(outputGenerator.writeValueOf("Status", String.valueOf(nRetCode)));

							if(nRetCode< 0)
								outputXML.append(outputGenerator.writeValueOf("Error", JTSDBError.getMessage(nRetCode)));
							if(nRetCode>=0)
							{
								// The third token's first character becomes CheckoutStatus; a
								// header with fewer than three tokens throws
								// NoSuchElementException, which ends as -1000.
								sCursorName= st2.nextToken().trim();			
								outputXML.append(outputGenerator.writeValueOf("CheckoutStatus", String.valueOf(st2.nextToken().trim().charAt(0))));			
								outputXML.append("<Versions>\n");
								short i16NoOfRecorsFeached= 0;  
								int nTotDcmVer= 0;
								// The loop starts on the row already fetched for the header,
								// writes rows while under the requested limit and past it only
								// counts them, e.g. 7 rows with a limit of 5 give
								// NoOfRecordsFetched 5 and TotalNoOfRecords 7.
								while(bCursorOpen)
								{
									if( i16NoOfRecorsFeached< i16NoOfRcdToFetch)
									{
										outputXML.append("<Version>\n"); 
										i16NoOfRecorsFeached++;
										nTotDcmVer++;
										//Order in which we have to extract
										outputXML.append(outputGenerator.writeValueOf("DocumentIndex", String.valueOf(rs.getInt(2))));
										outputXML.append(outputGenerator.writeValueOf("ParentFolderIndex", String.valueOf(rs.getInt(3))));
										// getBigDecimal with a scale is the older JDBC form; here
										// it returns the version number with one decimal place.
										outputXML.append(outputGenerator.writeValueOf("VersionNo", String.valueOf(rs.getBigDecimal(4,1))));
										sstr= rs.getString(5);
										outputXML.append(outputGenerator.writeValueOf("VersionComment", (rs.wasNull())?null:sstr.trim()));
										sstr= rs.getString(6);
										outputXML.append(outputGenerator.writeValueOf("CreationDateTime", (rs.wasNull())?null:sstr.trim()));	
										sstr= rs.getString(7);
										outputXML.append(outputGenerator.writeValueOf("Name", (rs.wasNull())?null:sstr.trim()));
										// ISIndex joins columns 10 and 11, each followed by '#',
										// e.g. 4 and 17 give "4#17#"; columns 8 and 9 are not
										// read.
										outputXML.append(outputGenerator.writeValueOf("ISIndex", (rs.getInt(10)+ "#" + rs.getInt(11) + "#")));	
										outputXML.append(outputGenerator.writeValueOf("NoOfPages", String.valueOf(rs.getInt(12))));
										sstr= rs.getString(13);
										// A NULL flag becomes the character with code 0; otherwise
										// the first character of the column is used untrimmed.
										outputXML.append(outputGenerator.writeValueOf("LockFlag", String.valueOf((rs.wasNull())? (char)0:sstr.charAt(0))));
										outputXML.append(outputGenerator.writeValueOf("LockByUser", String.valueOf(rs.getInt(14))));
										sstr= rs.getString(15);
										outputXML.append(outputGenerator.writeValueOf("CreatedByAppName", (rs.wasNull())?null:sstr.trim()));
										outputXML.append(outputGenerator.writeValueOf("DocumentSize", String.valueOf(rs.getInt(16))));
										sstr= rs.getString(17);
										outputXML.append(outputGenerator.writeValueOf("FTSFlag", (rs.wasNull())?null:sstr.trim()));
										sstr= rs.getString(18);
										outputXML.append(outputGenerator.writeValueOf("PullPrintFlag", String.valueOf((rs.wasNull())? (char)0:sstr.charAt(0))));
										sstr= rs.getString(19);
										outputXML.append(outputGenerator.writeValueOf("DocumentType", String.valueOf((rs.wasNull())? (char)0:sstr.charAt(0))));
										sstr= rs.getString(20);
										outputXML.append(outputGenerator.writeValueOf("Owner", (rs.wasNull())?null:sstr.trim()));
										sstr= rs.getString(21);
										outputXML.append(outputGenerator.writeValueOf("CreatedByUser", (rs.wasNull())?null:sstr.trim()));
										outputXML.append("<AnnotationGroups></AnnotationGroups>");
										outputXML.append("<Attachments></Attachments>");
										outputXML.append("</Version>\n");
									}
									else
									{
										nTotDcmVer++;
									}
									if(!rs.next())
									{	
										bCursorOpen= false;
									}
								}
								outputXML.append("</Versions>\n");
								outputXML.append(outputGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(i16NoOfRecorsFeached)));
								outputXML.append(outputGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(nTotDcmVer)));
							}
						}
					}
				}
				outputXML.append(outputGenerator.closeOutputFile("NGOGetVersionList"));
				if (nRetCode >= 0)
					con.commit();
				else
					con.rollback();
			}
			catch (SQLException se)
			{
				DatabaseTransactionServer.errorlog.debug("", se);
				nError= -1003;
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
					// Runs on every path: after the commit above it undoes nothing, and on error
					// paths it discards the function call's work.
					con.rollback();
					if (apstmt != null)
						apstmt.close();
					if (objScrollStmt != null)
						objScrollStmt.close();
				}
				catch (Exception e)
				{ 
					DatabaseTransactionServer.errorlog.debug("", e);
					nError= -1000;
					sErrMsg= e.toString();
				}
				if (nError != 0)
					throw new JTSException(nError,sErrMsg);
			}
			return outputXML.toString();
		}
	}
