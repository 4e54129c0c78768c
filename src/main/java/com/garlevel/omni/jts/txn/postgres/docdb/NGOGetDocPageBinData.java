/*
 * Fetches the stored binary data of one document page and returns it as AnnotationData elements.
 * The stored function PRTGetDocPageBinData gets the user database id, host name, version number,
 * document index and page number. It returns a delimited string holding a status and the name of a
 * table with the data. Each row's blob is decoded to text with the server's character set, then
 * the table is dropped, and the transaction commits when the status is zero or more.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOGetDocPageBinData extends NGOServerInterface {
	public String execute(Connection con, XMLParser parser, XMLGenerator gen)
			throws JTSException {
		int status = 0;
		String errorMessage = null;
		StringBuffer output = null;
		PreparedStatement stmt = null;
		Statement stmt1 = null;

		try {

			stmt = con.prepareStatement(" select PRTGetDocPageBinData(?,?,?,?,?)");
			con.setAutoCommit(false);
			stmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
			stmt.setString(2, DatabaseTransactionServer.hostName);
			String temp = parser.getValueOf("VersionNo");

			// Keep one digit after the decimal point
			if (!temp.equals(""))
				temp = temp.indexOf('.') < 0 ? temp : temp.substring(0, Math.min(temp.length(), temp.indexOf('.') + 2));
			else
				temp = "0.0";

			// For example, "2.345" becomes "2.3", "2." stays "2.", "7" is kept whole and an empty
			// value becomes "0.0". Text that BigDecimal cannot parse throws NumberFormatException,
			// which is reported as -1012.
			stmt.setBigDecimal(3, new BigDecimal(temp));
			stmt.setInt(4, Integer.parseInt(parser.getValueOf("DocumentIndex")));
			stmt.setInt(5, Integer.parseInt(parser.getValueOf("PageNo")));
			stmt.execute();

			int procStatus = -1;
			output = new StringBuffer(500);
			output.append(gen.createOutputFile("NGOGetDocPageBinData"));
			ResultSet rs = stmt.getResultSet();
			if (rs != null) {
				if (rs.next()) {
					String outputStr = rs.getString(1);
					if (!outputStr.equals("")) {
						StringTokenizer st1 = new StringTokenizer(outputStr,
								JTSConstant.Char255);
						procStatus = Integer.parseInt(st1.nextToken().trim());
						output.append(gen.writeValueOf("Status",
								String.valueOf(procStatus)));
						// Only a negative status is an error here; zero and positive statuses both
						// go on to read the table named by the next token.
						if (procStatus < 0) {
							output.append(gen.writeValueOf("Error",
									JTSDBError.getMessage(procStatus)));
						} else {
							int iIndex = 0;
							stmt1 = con.createStatement();
							String strTableName = st1.nextToken();

							ResultSet resultset1 = stmt1
									.executeQuery(" SELECT * FROM  "
											+ strTableName);
							if (resultset1 != null) {
								Blob b = null;
								StringBuffer strBuffer = null;

								// Column 1 of each row is a blob, and its length is cast to int. A
								// row with an empty blob writes nothing. A SQL NULL blob comes
								// back as null, so b.length() throws and the request ends in code
								// -1001.
								while (resultset1.next()) {
									b = resultset1.getBlob(1);
									int iLength = (int) b.length();
									if (iLength > 0) {
										strBuffer = new StringBuffer(100);
										// The whole blob is read and then decoded at once
										temp = new String(b.getBytes(1, iLength),DatabaseTransactionServer.charSet);
										strBuffer.append(temp);
										if (strBuffer == null || strBuffer.length() == 0) {
											output.append(gen.writeValueOf("AnnotationData",""));
										} else {
											output.append(gen.writeValueOf("AnnotationData",
															strBuffer.toString()));
										}
										strBuffer = null;
										temp = null;
									}
								}
								resultset1.close();
								// The table is dropped, not just emptied, once its rows are read,
								// before the commit or rollback below.
								stmt1.execute(" DROP TABLE  " + strTableName);
								stmt1.close();
							}
						}
					}
				}
			}

			output.append(gen.closeOutputFile("NGOGetDocPageBinData"));


			if (procStatus >= 0)
				con.commit();
			else
				con.rollback();
		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1003;
			errorMessage = e.getMessage();
		} catch (java.lang.NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1012;
		} catch (java.lang.NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1001;
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1000;
			errorMessage = e.toString();
		} catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1000;
			errorMessage = e.toString();
		} finally {
			// Runs on every path, so this rollback also follows a commit. Both statements are
			// closed even if the rollback throws, and a failure here becomes -1000.
			try {
				try {
					con.rollback();
				} finally {
					if (stmt != null) {
						stmt.close();
						stmt = null;
					}
					if (stmt1 != null) {
						stmt1.close();
						stmt1 = null;
					}
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				status = -1000;
				errorMessage = e.toString();
			}

			// A nonzero status is thrown here, so the return runs only on success.
			if (status != 0) {
				throw new JTSException(status, errorMessage);
			}
		}
		return output.toString();

	}
}
