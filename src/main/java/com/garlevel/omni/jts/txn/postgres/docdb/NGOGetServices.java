/*
 * Calls the stored function PRTGetServices with the caller's UserDBId and this server's host name,
 * and splits its single text result on JTSConstant.Char255 into a status code and, on success, the
 * name of a temp table holding the services. Each row of that table becomes a Service element
 * carrying Comment, ServiceIndex, ServiceType, HostName and DBName, followed by NoOfRecords. The
 * table is then dropped, and the work is committed only when the status is non-negative. Any
 * exception becomes a JTSException whose code depends on the exception's type.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.BufferedInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Lists the services returned by PRTGetServices.
 */
public class NGOGetServices extends NGOServerInterface {

	/* (non-Javadoc)
	 * @see com.garlevel.omni.jts.txn.NGOServerInterface#execute(java.sql.Connection, com.garlevel.omni.jts.cmgr.XMLParser, com.garlevel.omni.jts.cmgr.XMLGenerator)
	 */
	public String execute(Connection con, XMLParser objWFXMLParser,	XMLGenerator objWFXMLGenerator) throws JTSException {
		PreparedStatement objWFPreparedStatement = null;
		ResultSet objWFResultSet = null;
		int iErrType = 0;
		String sErrDesc = null;
		StringBuffer sbOutputXML = null;
		Statement objWfStatement = null;
		try {
			objWFPreparedStatement = con.prepareStatement(" select PRTGetServices(?,?)");
			// Autocommit is off before the function runs, so the call, the read of the temp table
			// and its DROP share one transaction, which the commit or rollback below ends.
			con.setAutoCommit(false);

			objWFPreparedStatement.setInt(1, Integer.parseInt(objWFXMLParser.getValueOf("UserDBId")));
			objWFPreparedStatement.setString(2, DatabaseTransactionServer.hostName);
			objWFPreparedStatement.execute();

			objWFResultSet = null;
			new String();
			// Starts at -1, so when the function returns no row or an empty string the transaction
			// is rolled back and the XML holds no Status element.
			int iReturnCode = -1;
			byte b[] = new byte[512];
			sbOutputXML = new StringBuffer(500);
			sbOutputXML.append(objWFXMLGenerator.createOutputFile(
					"NGOGetServices"));

			
			objWFResultSet = objWFPreparedStatement.getResultSet();
			if (objWFResultSet != null) {
				if (objWFResultSet.next()) {
					String sQueryString = objWFResultSet.getString(1);
					if (!sQueryString.equals("")) {
					
						// If the status is non-negative but no second token follows, nextToken
						// throws NoSuchElementException, which the generic Exception handler
						// reports as error -1000.
						StringTokenizer objStringTokenizer 	= new StringTokenizer(sQueryString,JTSConstant.Char255);

						
						// First token is status indicator of SP
						iReturnCode = Integer.parseInt(objStringTokenizer.nextToken().trim());

						sbOutputXML.append(objWFXMLGenerator.writeValueOf(
								"Status", String.valueOf(iReturnCode)));

						if (iReturnCode < 0) {
							
							sbOutputXML.append(objWFXMLGenerator.writeValueOf(
									"Error",JTSDBError.getMessage(iReturnCode)));
						} else {

							
							// Statement requires to be created from
							// Connection Object
							objWfStatement = con.createStatement();
							int iNoOfRecords = 0;
							// Next token is the temp table name into which
							// various parameters fetched from the table is
							// stored.
							String sTempTableName = objStringTokenizer.nextToken();

							// The table name returned by the function is used, unchanged, as the
							// identifier for both this SELECT and the DROP below.
							if (!sTempTableName.equals("")) {
								objWFResultSet = objWfStatement
										.executeQuery(" SELECT * FROM  " + sTempTableName);
								if (objWFResultSet != null) {
									sbOutputXML.append("<Services>\n");
									while (objWFResultSet.next()) {
										iNoOfRecords++;
										sbOutputXML.append("<Service>\n");
										String sCommentTemp = new String();
										StringBuffer sbComment = new StringBuffer();
										BufferedInputStream bufferedInputStream = null;

									
										// Column 1 is read as an ASCII stream in 512-byte chunks,
										// each decoded with the server charset; wasNull is checked
										// after getAsciiStream, so a NULL column yields an empty
										// Comment.
										bufferedInputStream = new BufferedInputStream(objWFResultSet.getAsciiStream(1));
										
										sCommentTemp = null;
										if (objWFResultSet.wasNull() != true) {
											while (1 == 1) {
												b = new byte[512];
												int iBytesRead = bufferedInputStream.read(b);
												if (iBytesRead == -1) {
													break;
												} else {
													// Only the bytes actually read are decoded.
													sCommentTemp = new String(b, 0, iBytesRead, DatabaseTransactionServer.charSet);
													sbComment.append(sCommentTemp);
													sCommentTemp = null;
												}
											}
										}

										if (bufferedInputStream != null)
											bufferedInputStream.close();
										String Temp = sbComment.toString();

										if (Temp.equals(""))
											Temp = "";
										Temp = Temp.trim();

										sbOutputXML.append(objWFXMLGenerator.writeValueOf("Comment",Temp.trim()));
										
										// Each getString is followed directly by wasNull, so a
										// NULL column passes null to writeValueOf instead of
										// calling trim on it.
										String sServiceIndex = objWFResultSet.getString(2);
										sbOutputXML.append(objWFXMLGenerator.writeValueOf("ServiceIndex",(objWFResultSet.wasNull() == true) ? null	: sServiceIndex.trim()));
										
										String sServiceType =	objWFResultSet.getString(3);
										sbOutputXML.append(objWFXMLGenerator.writeValueOf("ServiceType",(objWFResultSet.wasNull() == true) ? null	: sServiceType.trim()));
										
										String sHostName = objWFResultSet.getString(4);
										sbOutputXML.append(objWFXMLGenerator.writeValueOf("HostName",(objWFResultSet.wasNull() == true) ? null	: sHostName.trim()));
										
										String sDBName = objWFResultSet.getString(5);
										sbOutputXML.append(objWFXMLGenerator.writeValueOf("DBName",(objWFResultSet.wasNull() == true) ? null	: sDBName.trim()));

										sbOutputXML.append("</Service>\n");
									}
									sbOutputXML.append("</Services>\n");
									objWFResultSet.close();
								}
								// The temp table is dropped even when it held no rows, and
								// NoOfRecords then reports how many Service elements were written.
								objWfStatement.execute(" DROP TABLE  " + sTempTableName);
								objWfStatement.close();
								sbOutputXML.append(objWFXMLGenerator.writeValueOf("NoOfRecords", String.valueOf(iNoOfRecords)));
							}
						}
					}
				}
			}
			sbOutputXML.append(objWFXMLGenerator.closeOutputFile("NGOGetServices"));
			objWFResultSet = null;
			// A negative status rolls back whatever the function did, while a non-negative one
			// keeps the work, including the DROP.
			if (iReturnCode >= 0)
				con.commit();
			else {
				con.rollback();
			}
		} catch (SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			iErrType = -1003;
			sErrDesc = sqle.getMessage();
		} catch (NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			iErrType = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			DatabaseTransactionServer.errorlog.debug("", npe);
			iErrType = -1001;
		} catch (Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			iErrType = -1000;
			sErrDesc = exp.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			iErrType = -1000;
			sErrDesc = err.toString();
		} finally {
			try {
				// Rollback runs on every path: after a commit it has nothing left to undo, and
				// after an exception it discards the uncommitted work, including the temp table. A
				// failure here replaces any earlier error with -1000.
				con.rollback();
				if (objWFPreparedStatement != null)
					objWFPreparedStatement.close();
				if (objWfStatement != null)
					objWfStatement.close();
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				iErrType = -1000;
				sErrDesc = e.toString();
			}
			// A recorded error is thrown in place of the XML; the codes for NumberFormatException
			// and NullPointerException carry no message.
			if (iErrType != 0) {
				throw new JTSException(iErrType, sErrDesc);
			}
		}
		return sbOutputXML.toString();
	}
}
