/*
 * Updates one service record through the PostgreSQL function PRTModifyServices and reports the
 * outcome as XML. execute binds the user, the server host name, the service index and four
 * optional text fields, and reads a status from the first token of the function's string result.
 * It commits when that status is zero or more and rolls back otherwise. Each catch breaks to the
 * label for its exception kind, where the code rolls back, closes the statement and throws a
 * JTSException with the recorded code; the normal path breaks to the outermost label and returns
 * the XML.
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

public class NGOModifyServices extends NGOServerInterface {
	@Override
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
		PreparedStatement cstmt = null;
		int errCode = 0;
		String errDesc = null;
		StringBuffer outputXML = null;
		errorExit: {
			exceptionExit: {
				nullExit: {
					numberFormatExit: {
						sqlExit: {
							try {
								cstmt = null;
								ResultSet rs = null;
								cstmt = con.prepareStatement(" select PRTModifyServices(?,?,?,?,?,?,?)");
								con.setAutoCommit(false);
								// UserDBId and ServiceIndex must parse as integers; otherwise the
								// NumberFormatException handler reports code -1012.
								cstmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
								cstmt.setString(2, DatabaseTransactionServer.hostName);
								cstmt.setInt(3, Integer.parseInt(parser.getValueOf("ServiceIndex")));

								String tmp = parser.getValueOf("ServiceType");
								// An empty request value is sent as SQL NULL, and the same rule is
								// repeated for HostName, DBName and Comment.
								if (tmp.equals("")) {
									cstmt.setNull(4, Types.CHAR);
								} else {
									cstmt.setString(4, tmp);
								}

								tmp = parser.getValueOf("HostName");
								if (tmp.equals("")) {
									cstmt.setNull(5, Types.CHAR);
								} else {
									cstmt.setString(5, tmp);
								}
								tmp = parser.getValueOf("DBName");
								if (tmp.equals("")) {
									cstmt.setNull(6, Types.CHAR);
								} else {
									cstmt.setString(6, tmp);
								}

								tmp = parser.getValueOf("Comment");
								if (tmp.equals("")) {
									cstmt.setNull(7, Types.LONGVARCHAR);
								} else {
									cstmt.setString(7, tmp);
								}
								cstmt.execute();
								rs = null;
								// status starts at -1, so if the function returns no row or an
								// empty string, the transaction is rolled back and no Status
								// element is written.
								int status = -1;
								outputXML = new StringBuffer();
								outputXML.append(generator.createOutputFile("NGOModifyServices"));
								rs = cstmt.getResultSet();
								tmp = null;
								if (rs != null) {
									if (rs.next()) {
										tmp = rs.getString(1);
										if (!tmp.equals("")) {
											// Only the first Char255-separated token is read; for
											// example, a result of "5" followed by Char255 and
											// other fields gives status 5, which commits.
											status = Integer.parseInt(
													new StringTokenizer(tmp, JTSConstant.Char255).nextToken().trim());
											outputXML.append(generator.writeValueOf("Status", String.valueOf(status)));
											if (status < 0) {
												outputXML.append(
														generator.writeValueOf("Error", JTSDBError.getMessage(status)));
											}
											// The closing tag is added only when a non-empty
											// status string arrived.
											outputXML.append(generator.closeOutputFile("NGOModifyServices"));
										}
									}
								}
								if (rs != null) {
									rs.close();
								}
								rs = null;
								if (status >= 0) {
									con.commit();
								} else {
									con.rollback();
								}
							} catch (SQLException sqle) {
								DatabaseTransactionServer.errorlog.debug("", sqle);
								errCode = -1003;
								errDesc = sqle.getMessage();
								// Each break skips the labeled blocks nested inside its target and
								// continues just after that label's closing brace; here that is
								// the SQL cleanup block.
								break sqlExit;
							} catch (NumberFormatException nfe) {
								DatabaseTransactionServer.errorlog.debug("", nfe);
								errCode = -1012;
								break numberFormatExit;
							} catch (NullPointerException npe) {
								DatabaseTransactionServer.errorlog.debug("", npe);
								errCode = -1001;
								DatabaseTransactionServer.errorlog.debug("", npe);
								break nullExit;
							} catch (Exception exp) {
								DatabaseTransactionServer.errorlog.debug("", exp);
								errCode = -1000;
								errDesc = exp.toString();
								break exceptionExit;
							} catch (Error err) {
								DatabaseTransactionServer.errorlog.debug("", err);
								errCode = -1000;
								errDesc = err.toString();
								break errorExit;
							}
							// The normal path jumps to the outermost cleanup. The commit or
							// rollback above has already ended the transaction, so errCode stays 0
							// and the XML is returned.
							break errorExit;
						}
						// In this block the close sits in a finally, so the statement is closed
						// even when rollback throws; that failure replaces the code with -1000.
						try {
							try {
								con.rollback();
							} finally {
								if (cstmt != null) {
									cstmt.close();
									cstmt = null;
								}
							}
						} catch (Exception exp) {
							DatabaseTransactionServer.errorlog.debug("", exp);
							errCode = -1000;
							errDesc = exp.toString();
						}
						if (errCode != 0) {
							throw new JTSException(errCode, errDesc);
						}
						return outputXML.toString();
					}
					// This cleanup is reached from NumberFormatException, and the two blocks after
					// it from NullPointerException and other Exceptions. Each one rolls back and
					// closes, and it always throws, because its catch set a non-zero code.
					try {
						con.rollback();
						if (cstmt != null) {
							cstmt.close();
							cstmt = null;
						}
					} catch (Exception exp) {
						DatabaseTransactionServer.errorlog.debug("", exp);
						errCode = -1000;
						errDesc = exp.toString();
					}
					if (errCode != 0) {
						throw new JTSException(errCode, errDesc);
					}
					return outputXML.toString();
				}
				try {
					con.rollback();
					if (cstmt != null) {
						cstmt.close();
						cstmt = null;
					}
				} catch (Exception exp) {
					DatabaseTransactionServer.errorlog.debug("", exp);
					errCode = -1000;
					errDesc = exp.toString();
				}
				if (errCode != 0) {
					throw new JTSException(errCode, errDesc);
				}
				return outputXML.toString();
			}
			try {
				con.rollback();
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} catch (Exception exp) {
				DatabaseTransactionServer.errorlog.debug("", exp);
				errCode = -1000;
				errDesc = exp.toString();
			}
			if (errCode != 0) {
				throw new JTSException(errCode, errDesc);
			}
			return outputXML.toString();
		}
		// Both the normal path and a caught Error end here; only the Error case throws, with code
		// -1000.
		try {
			con.rollback();
			if (cstmt != null) {
				cstmt.close();
				cstmt = null;
			}
		} catch (Exception exp) {
			DatabaseTransactionServer.errorlog.debug("", exp);
			errCode = -1000;
			errDesc = exp.toString();
		}
		if (errCode != 0) {
			throw new JTSException(errCode, errDesc);
		}
		return outputXML.toString();
	}
}
