/*
 * Fetches thumbnail images of a document through PRTGetThumbnail, which returns the name of a
 * cursor. The function receives the user DB id, the host, an optional current date-time, the
 * document index, an optional page number and an optional version number. The cursor is read with
 * FETCH ALL, and the first row's first column is the status. With a non-negative status, every row
 * including the first contributes its blob, decoded with the server charset, and its page number
 * as a ThumbNail element. The commit happens only after all thumbnails are written. Every other
 * path rolls back, and caught exceptions become JTSException codes in the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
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

public class NGOGetThumbnail extends NGOServerInterface {

    public String execute(Connection con, XMLParser objXMLParser, XMLGenerator objXMLGen) throws com.garlevel.omni.jts.excp.JTSException {
        int iMainCode = 0, resultCode = 0;
        String sMainMessage = null, buff = null;
        StringBuffer outputXml = null;
        PreparedStatement stmt1 = null;
        ResultSet rs1 = null;
        Statement stmt2 = null;
        ResultSet rs = null;
        try {
            objXMLParser.getValueOf("CabinetName");
            // Auto-commit must be off because the cursor returned by the function stays open only
            // until the transaction ends, and it is fetched in a later statement.
            con.setAutoCommit(false);
            stmt1 = con.prepareStatement("Select PRTGetThumbnail(?,?,?,?,?,?)");
            // UserDBId and DocumentIndex are parsed without trimming. A blank or non-numeric value
            // aborts with -1012.
            stmt1.setInt(1, Integer.parseInt(objXMLParser.getValueOf("UserDBId")));
            stmt1.setString(2, DatabaseTransactionServer.hostName);
            buff = objXMLParser.getValueOf("CurrentDateTime");

            // An empty CurrentDateTime is bound as SQL NULL of type CHAR, and otherwise the text
            // is passed unchanged.
            if (buff.equals("")) {
                stmt1.setNull(3, java.sql.Types.CHAR);
            } else {
                stmt1.setString(3, buff);
            }
            stmt1.setInt(4, Integer.parseInt(objXMLParser.getValueOf("DocumentIndex")));
            buff = objXMLParser.getValueOf("PageNo");

            // An empty PageNo is bound as a NULL INTEGER. Otherwise it is trimmed and parsed.
            if (buff.equals("")) {
                stmt1.setNull(5, java.sql.Types.INTEGER);
            } else {
                stmt1.setInt(5, Integer.parseInt(buff.trim()));
            }
            buff = objXMLParser.getValueOf("VersionNo");
            // The version is truncated, not rounded. "2.75" has the point at index 1 and becomes
            // substring(0, 3) = "2.7". "3." is cut at min(3, 2) and stays "3.". A value without a
            // point is used as is.
            if (!buff.equals("")) {
                // keep one digit after the decimal point
                stmt1.setBigDecimal(6, new BigDecimal(buff.indexOf('.') < 0 ? buff : buff.substring(0, Math.min(buff.indexOf('.') + 2, buff.length()))));
            } else {
                stmt1.setNull(6, java.sql.Types.DECIMAL);
            }
            stmt1.execute();
            outputXml = new StringBuffer(500);
            outputXml.append(objXMLGen.createOutputFile("NGOGetThumbnail"));
            Blob blob;

            String sPageNo;
            int iLength, k = 1;
            StringBuffer tmpImage = null;
            int define = 0;
            rs1 = stmt1.getResultSet();
            if (rs1 != null) {
                if (rs1.next()) {
                    // the function returns the name of a cursor holding the thumbnails
                    stmt2 = con.createStatement();
                    // The cursor name is placed in double quotes so that it is used as a quoted
                    // identifier.
                    rs = stmt2.executeQuery("Fetch All In \"" + rs1.getString(1) + "\"");
                    // The first row is consumed here, and the do-while below processes it before
                    // calling next, so no row is skipped.
                    if (rs != null && rs.next()) {
                        buff = rs.getString(1);
                        // An empty status text rolls back without writing Status.
                        if (!buff.equals("")) {
                            resultCode = Integer.parseInt(buff.trim());
                            outputXml.append(objXMLGen.writeValueOf("Status", String.valueOf(resultCode)));
                            if (resultCode < 0) {
                                outputXml.append(objXMLGen.writeValueOf("Error", JTSDBError.getMessage(resultCode)));
                                // A negative status writes Status and Error and rolls back without
                                // reading any blobs.
                                con.rollback();
                            } else {
                                outputXml.append("<ThumbNails>");
                                do {
                                    outputXml.append("<ThumbNail>");
                                    blob = rs.getBlob(2);
                                    iLength = (int) blob.length();
                                    k = 1;
                                    if (iLength > 0) {
                                        tmpImage = new StringBuffer(100);
                                        // The blob is read in 256-byte chunks starting at position
                                        // 1, since Blob positions are 1-based. A 600-byte image is
                                        // read at positions 1, 257 and 513, and iLength goes 600,
                                        // 344, 88, -168. The last getBytes returns only the
                                        // remaining 88 bytes.
                                        while (iLength > 0) {
                                            tmpImage.append(new String(blob.getBytes(k, 256), DatabaseTransactionServer.charSet));
                                            k = k + 256;
                                            iLength -= 256;
                                        }
                                        // ImageData is written only for a blob with a positive
                                        // length, so an empty image gives a ThumbNail with just
                                        // PageNo.
                                        outputXml.append(objXMLGen.writeValueOf("ImageData", tmpImage.toString()));
                                        tmpImage = null;
                                        blob = null;
                                    }
                                    sPageNo = rs.getString(3);
                                    // A SQL NULL page number is written as null.
                                    outputXml.append(objXMLGen.writeValueOf("PageNo", (rs.wasNull() ? null : sPageNo)));
                                    outputXml.append("</ThumbNail>");
                                } while (rs.next());
                                rs.close();
                                outputXml.append("</ThumbNails>");
                                con.commit();
                            }
                        } else {
                            con.rollback();
                        }
                    } else {
                        // An empty cursor still reports Status 0 with no thumbnails, but the
                        // transaction is rolled back.
                        outputXml.append(objXMLGen.writeValueOf("Status", "0"));
                        con.rollback();
                    }
                } else {
                    // When the function returns no row, the output holds only the header and the
                    // closing tag.
                    con.rollback();
                }
            }
            outputXml.append(objXMLGen.closeOutputFile("NGOGetThumbnail"));
        } catch (SQLException ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            iMainCode = -1003;
            sMainMessage = ex.getMessage();
        } catch (NumberFormatException nfe) {
            DatabaseTransactionServer.errorlog.debug("", nfe);
            iMainCode = -1012;
        } catch (NullPointerException nex) {
            DatabaseTransactionServer.errorlog.debug("", nex);
            iMainCode = -1001;
        } catch (Exception exception) {
            DatabaseTransactionServer.errorlog.debug("", exception);
            iMainCode = -1000;
            sMainMessage = exception.toString();
        } catch (java.lang.Error error) {
            DatabaseTransactionServer.errorlog.debug("", error);
            iMainCode = -1000;
            sMainMessage = error.toString();
        } finally {
            try {
                // Rollback is needed here only after an error, because every normal path has
                // already committed or rolled back.
                if (iMainCode != 0) {
                    con.rollback();
                }
                if (stmt2 != null) {
                    stmt2.close();
                }
                if (stmt1 != null) {
                    stmt1.close();
                }
            } catch (Exception e) {
                // A close failure sets -1001 only when no earlier error was recorded, so the first
                // error's code and message are kept.
                if (iMainCode == 0) {
                    iMainCode = -1001;
                    sMainMessage = e.getMessage();
                }
            }
            if (iMainCode != 0) {
                throw (new JTSException(iMainCode, sMainMessage));
            }
            stmt2 = null;
            rs = null;
            stmt1 = null;
        }
        return outputXml.toString();
    }
}
