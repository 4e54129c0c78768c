/*
 * Runs a document check-in or check-out through the PostgreSQL function PRTCheckInCheckOutExt and
 * renders the outcome as XML. execute reads scalar request values, packs each Document element
 * into one delimited string and binds all seven arguments. It then splits the single text value
 * the function returns into a status, a list of succeeded document indexes and a list of failed
 * index/status pairs. For a non-negative status it queries PDBDocument joined with
 * PDBDocumentContent for the succeeded indexes, writes Documents and FailedDocuments, and commits.
 * Every other outcome rolls back, and caught exceptions become a JTSException carrying a negative
 * code.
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
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * Declares no fields, so one instance keeps no state between calls and everything lives in
 * execute's locals.
 */
public class NGOCheckinCheckoutExt extends NGOServerInterface {
    @Override
    public String execute(Connection con, XMLParser ipXMLParser, XMLGenerator opXMLGenerator)
            throws JTSException {
        // Passed to both createOutputFile and closeOutputFile so the opening and closing wrapper
        // of the reply match.
        final String callName = "NGOCheckinCheckoutExt";
        PreparedStatement pstmt = null;
        // Stays 0 on success; each catch block sets a nonzero code, and the finally block uses it
        // to choose between rollback-and-throw and a plain close.
        int failRetCode = 0;
        String failErrString = null;
        StringBuffer outputXMLBuf = null;
        try {
            // Auto-commit is off so the function's writes stay pending until the status and the
            // follow-up query are done; every exit then ends in an explicit commit or rollback.
            con.setAutoCommit(false);
            // Arguments in order: user id, host name, date-time, flag, packed document list, limit
            // count, annotation version. A non-numeric UserDBId throws NumberFormatException here,
            // reported as -1012.
            pstmt = con.prepareStatement("select PRTCheckInCheckOutExt(?,?,?,?,?,?,?)");
            // UserDBid
            pstmt.setInt(1, Integer.parseInt(ipXMLParser.getValueOf("UserDBId")));
            // ClientHostName
            pstmt.setString(2, DatabaseTransactionServer.hostName);
            // CurrentDateTime
            String currDateTimeStr = ipXMLParser.getValueOf("CurrentDateTime");
            // An empty value is bound as SQL NULL of type CHAR rather than as an empty string.
            if (currDateTimeStr.equals("")) {
                pstmt.setNull(3, Types.CHAR);
            } else {
                pstmt.setString(3, currDateTimeStr);
            }
            // CheckInOutFlag
            String checkInOutFlagStr = ipXMLParser.getValueOf("CheckInOutFlag");
            if (checkInOutFlagStr.equals("")) {
                pstmt.setNull(4, Types.CHAR);
            } else {
                // Trimming happens only after the empty check, so a whitespace-only flag is sent
                // as an empty string, not NULL.
                pstmt.setString(4, checkInOutFlagStr.trim());
            }
            // DocumentProperties
            int noOfDocuments = ipXMLParser.getNoOfFields("Document");
            // A request with a bare DocumentIndex and no Document element is handled as a single
            // document.
            if (noOfDocuments == 0 && ipXMLParser.getNoOfFields("DocumentIndex") > 0)
                noOfDocuments = 1;
            if (noOfDocuments > 0) {
                int startIndex = 0;
                int endIndex = 0;
                StringBuffer documentBuf = new StringBuffer(50);
                for (int i = 0; i < noOfDocuments; i++) {
                    // With one document the bounds stay 0 and 0 for every lookup; with several,
                    // each Document's bounds are found by searching from the previous end, so
                    // documents are read in request order.
                    if (noOfDocuments > 1) {
                        startIndex = ipXMLParser.getStartIndex("Document", endIndex, 0);
                        endIndex = ipXMLParser.getEndIndex("Document", startIndex, 0);
                    }
                    String tempVal = ipXMLParser.getValueOf("DocumentIndex", startIndex, endIndex);
                    // Each record has nine fields split by Char255 and ends with Char252; a
                    // missing DocumentIndex becomes "0".
                    documentBuf.append(tempVal.equals("") ? "0" : tempVal.trim());
                    documentBuf.append(JTSConstant.Char255);
                    tempVal = ipXMLParser.getValueOf("ISIndex", startIndex, endIndex);
                    if (tempVal.equals(""))
                        documentBuf.append(JTSConstant.Char255 + JTSConstant.Char255);
                    else {
                        // ISIndex is split on '#' into two fields, e.g. "12#3" gives "12" and "3",
                        // and "12" alone gives "12" and an empty field; an empty ISIndex gives two
                        // empty fields, so the record keeps its field count either way.
                        StringTokenizer stk = new StringTokenizer(tempVal, "#");
                        documentBuf.append((stk.hasMoreTokens() ? stk.nextToken() : ""));
                        documentBuf.append(JTSConstant.Char255);
                        tempVal = "";
                        documentBuf.append((stk.hasMoreTokens() ? stk.nextToken() : ""));
                        documentBuf.append(JTSConstant.Char255);
                        stk = null;
                    }
                    // Major Version
                    tempVal = "";
                    // MajorVersion, VersionComment, DocumentType and CreatedByAppName go in
                    // untrimmed and with no default, unlike the numeric fields that default to
                    // "0".
                    documentBuf.append(ipXMLParser.getValueOf("MajorVersion", startIndex, endIndex));
                    documentBuf.append(JTSConstant.Char255);
                    // Version Comment
                    documentBuf.append(ipXMLParser.getValueOf("VersionComment", startIndex, endIndex));
                    documentBuf.append(JTSConstant.Char255);
                    // DocType
                    documentBuf.append(ipXMLParser.getValueOf("DocumentType", startIndex, endIndex));
                    documentBuf.append(JTSConstant.Char255);
                    // NoOfPages
                    tempVal = ipXMLParser.getValueOf("NoOfPages", startIndex, endIndex);
                    documentBuf.append(tempVal.equals("") ? "0" : tempVal.trim());
                    documentBuf.append(JTSConstant.Char255);
                    // DocSize
                    tempVal = ipXMLParser.getValueOf("DocumentSize", startIndex, endIndex);
                    documentBuf.append(tempVal.equals("") ? "0" : tempVal.trim());
                    documentBuf.append(JTSConstant.Char255);
                    // created By App name
                    documentBuf.append(ipXMLParser.getValueOf("CreatedByAppName", startIndex, endIndex));
                    // Char252 ends the record, so two documents yield record1 Char252 record2
                    // Char252.
                    documentBuf.append(JTSConstant.Char252);
                }
                pstmt.setString(5, documentBuf.toString());
                documentBuf = null;
            } else
                pstmt.setNull(5, Types.CHAR);
            // LimitCount
            String limitCountStr = ipXMLParser.getValueOf("LimitCount");
            // A non-numeric LimitCount throws NumberFormatException, reported as -1012.
            if (limitCountStr.equals(""))
                pstmt.setNull(6, Types.INTEGER);
            else
                pstmt.setInt(6, Integer.parseInt(limitCountStr));
            // SupAnnotVersion
            String supAnnotVersionStr = ipXMLParser.getValueOf("SupAnnotVersion");
            if (supAnnotVersionStr.equals(""))
                pstmt.setNull(7, Types.CHAR);
            else
                pstmt.setString(7, supAnnotVersionStr.trim());
            // Executing SP PRTCheckInCheckOutExt
            pstmt.execute();
            limitCountStr = null;
            // Output XMLString generated
            int overAllRetCode = -1;
            outputXMLBuf = new StringBuffer(500);
            outputXMLBuf.append(opXMLGenerator.createOutputFile(callName));
            // Only the first row's first column is read; with no row the transaction rolls back
            // and the reply holds only the wrapper, with no Status.
            ResultSet rs = pstmt.getResultSet();
            if (rs != null && rs.next()) {
                String tempStr = rs.getString(1);
                // An empty result string is treated like a missing row: rollback and no Status
                // element.
                if (tempStr.equals("")) {
                    con.rollback();
                } else {
                    // Limit -1 keeps trailing empty fields. Field 0 is the status, field 1 the
                    // succeeded indexes and field 2 the failed pairs, e.g. "0" Char255 "10,11,"
                    // Char255 "12,-50,".
                    String[] fields = tempStr.split(Pattern.quote(JTSConstant.Char255), -1);
                    overAllRetCode = Integer.parseInt(fields[0]);
                    outputXMLBuf.append(opXMLGenerator.writeValueOf("Status", String.valueOf(overAllRetCode)));
                    // A positive status adds an Error message but still runs the document query
                    // and commits; only a negative status rolls back and skips it; zero adds no
                    // Error.
                    if (overAllRetCode > 0)
                        outputXMLBuf.append(opXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(overAllRetCode)));
                    if (overAllRetCode < 0) {
                        con.rollback();
                        // Error message if overall status is negative
                        outputXMLBuf.append(opXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(overAllRetCode)));
                    } else {
                        // Document properties
                        tempStr = fields[1];
                        // An empty list is replaced by a single literal so the IN clause is never
                        // empty; otherwise the last character is dropped, e.g. "10,11," becomes
                        // "10,11".
                        if (tempStr == null || tempStr.trim().equals(""))
                            tempStr = "-5::int8";
                        else
                            tempStr = tempStr.substring(0, tempStr.length() - 1);

                        // The statement is closed in the inner finally even if the query or the
                        // rendering throws, and closing it also closes documentRs.
                        Statement stmt = con.createStatement();
                        try {
                        // The index list is placed directly into the IN clause. The inner join
                        // means only documents that have a PDBDocumentContent row are listed.
                        // Column 24 takes the numeric part of LockByUser before '#'.
                        ResultSet documentRs = stmt.executeQuery("SELECT "
                                + "\tB.ParentFolderIndex, A.DocumentIndex, A.VersionNumber,"
                                + "A.VersionComment, A.Name, A.Owner, A.CreatedDateTime,"
                                + "A.RevisedDateTime, A.AccessedDateTime, A.DataDefinitionIndex,"
                                + "A.Versioning, A.AccessType, A.DocumentType,"
                                + "A.CreatedbyApplication, A.CreatedbyUser, A.ImageIndex,"
                                + "A.VolumeId, A.NoOfPages, A.DocumentSize, A.FTSDocumentIndex,"
                                + "A.ODMADocumentIndex, A.HistoryEnableFlag, A.DocumentLock, "
                                + "TO_NUMBER(TRIM(SUBSTR(A.LockByUser, 1, STRPOS(a.LockByUser, '#') - 1)), '9999999999'),"
                                + "A.Comment, A.Author, A.TextImageIndex, A.TextVolumeId, A.FTSFlag, A.DocStatus, A.ExpiryDateTime, A.FinalizedFlag, A.FinalizedDateTime, A.FinalizedBy, A.CheckOutstatus, A.CheckOutbyUser, A.UseFulData,"
                                + "A.ACL, A.PhysicalLocation, A.ACLMoreFlag, A.AppName,A.ThumbNailFlag" + " FROM PDBDocument A, PDBDocumentContent B "
                                + "WHERE A.DocumentIndex IN (" + tempStr + ") AND A.DocumentIndex = B.DocumentIndex"
                        );
                        tempStr = null;
                        // The Documents element is written in this branch even when the query
                        // returns no rows.
                        outputXMLBuf.append("<Documents>\n");
                        while (documentRs.next()) {
                            outputXMLBuf.append("<Document>\n");
                            // Document Properties for each Document
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("ParentFolderIndex", documentRs.getString(1)));// ParentFolderIndex
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("DocumentIndex", documentRs.getString(2)));// DocumentIndex
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("VersionNumber", documentRs.getString(3)));// VersionNumber
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("VersionComment", documentRs.getString(4)));// VersionComment
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("Name", documentRs.getString(5)));// Name
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("OwnerIndex", documentRs.getString(6)));// Owner
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("CreationDateTime", documentRs.getString(7)));// CreatedDateTime
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("RevisedDateTime", documentRs.getString(8)));// RevisedDateTime
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("AccessDateTime", documentRs.getString(9)));// AccessedDateTime
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("DataDefinitionIndex", documentRs.getString(10)));// DataDefinitionIndex
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("Versioning", documentRs.getString(11)));// Versioning
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("AccessType", documentRs.getString(12)));// AccessType
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("DocumentType", documentRs.getString(13)));// DocumentType
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("CreatedbyApplication", documentRs.getString(14)));// CreatedbyApplication
                            // ISIndex is rebuilt as "image#volume" from columns 16 and 17; getInt
                            // returns 0 for SQL NULL, so a missing value shows as 0.
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("ISIndex", documentRs.getInt(16) + "#" + documentRs.getInt(17)));// ImageIndex#VolumeId
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("NoOfPages", documentRs.getString(18)));// NoOfPages
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("DocumentSize", documentRs.getString(19)));// DocumentSize
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("FTSDocumentIndex", documentRs.getString(20)));// FTSDocumentIndex
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("ODMADocumentIndex", documentRs.getString(21)));// ODMADocumentIndex
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("HistoryEnableFlag", documentRs.getString(22)));// HistoryEnableFlag
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("DocumentLock", documentRs.getString(23)));// DocumentLock
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("Comment", documentRs.getString(25)));// Comment
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("FTSFlag", documentRs.getString(29)));/*FTSFlag*/
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("DocStatus", documentRs.getString(30)));/*Doc.Status*/
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("ExpiryDateTime", documentRs.getString(31)));// ExpiryDateTime
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("FinalizedFlag", documentRs.getString(32)));// FinalizedFlag
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("FinalizedDateTime", documentRs.getString(33)));// FinalizedDateTime
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("CheckoutStatus", documentRs.getString(35)));// CheckoutStatus
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("ACL", documentRs.getString(38)));// ACL
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("ACLMoreFlag", documentRs.getString(40)));/*ACLMoreFlag*/
                            outputXMLBuf.append(opXMLGenerator.writeValueOf("CreatedByAppName", documentRs.getString(41)));/*CreatedByAppName*/
                            outputXMLBuf.append("</Document>\n");
                        }
                        outputXMLBuf.append("</Documents>\n");
                        tempStr = "";
                        // Failed Documents
                        if (fields.length > 2 && fields[2].length() > 0) {
                            outputXMLBuf.append("<FailedDocuments>\n");
                            tempStr = fields[2];
                            tempStr = tempStr.substring(0, tempStr.length() - 1);
                            StringTokenizer failedTkn = new StringTokenizer(tempStr, ",");
                            while (failedTkn.hasMoreTokens()) {
                                outputXMLBuf.append("<FailedDocument>\n");
                                outputXMLBuf.append(opXMLGenerator.writeValueOf("DocumentIndex", failedTkn.nextToken()));
                                outputXMLBuf.append(opXMLGenerator.writeValueOf("Status", failedTkn.nextToken()));
                                outputXMLBuf.append("</FailedDocument>\n");
                            }
                            outputXMLBuf.append("</FailedDocuments>\n");
                            documentRs = null;
                        }
                        } finally {
                            stmt.close();
                        }
                        stmt = null;
                        // The commit follows the statement close and is reached only for a
                        // non-negative status.
                        con.commit();
                    }
                    fields = null;
                }
                tempStr = null;
            } else {
                con.rollback();
            }
            // The closing wrapper is appended on every path that reaches here, including the
            // rollback paths.
            outputXMLBuf.append(opXMLGenerator.closeOutputFile(callName));
            rs = null;
        } catch (SQLException errObj) {
            // SQLException maps to -1003 and keeps the driver message; the later catches map to
            // -1012, -1001 or -1000. The final catch also takes JVM Errors, so those are reported
            // as -1000 too.
            DatabaseTransactionServer.errorlog.debug("", errObj);
            failRetCode = -1003;
            failErrString = errObj.getMessage();
        } catch (NumberFormatException e) {
            // No message is kept for a number format failure, so the thrown JTSException carries
            // only the code.
            DatabaseTransactionServer.errorlog.debug("", e);
            failRetCode = -1012;
        } catch (NullPointerException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            failRetCode = -1001;
        } catch (Exception ex) {
            DatabaseTransactionServer.errorlog.debug("", ex);
            failRetCode = -1000;
            failErrString = ex.toString();
        } catch (Error er) {
            DatabaseTransactionServer.errorlog.debug("", er);
            failRetCode = -1000;
            failErrString = er.toString();
        } finally {
            try {
                // On any failure the transaction is rolled back and a JTSException is thrown, so
                // the return below is reached only on success; pstmt is closed on both paths.
                if (failRetCode != 0) {
                    // A failure while closing is only logged, so the rollback still runs and the
                    // original code is still thrown.
                    if (pstmt != null) {
                        try {
                            pstmt.close();
                        } catch (SQLException closeExp) {
                            DatabaseTransactionServer.errorlog.debug("", closeExp);
                        }
                    }
                    con.rollback();
                    throw new JTSException(failRetCode, failErrString);
                } else {
                    if (pstmt != null)
                        pstmt.close();
                }
            } catch (JTSException jtsExp) {
                // Rethrown unchanged so the code set above is not replaced by the generic -1001
                // below, which covers a failing close or rollback during cleanup.
                throw jtsExp;
            } catch (Exception exp) {
                throw new JTSException(-1001, exp.toString());
            }
        }
        // Reached only when no exception was caught, so outputXMLBuf has been built by then.
        return outputXMLBuf.toString();
    }
}
