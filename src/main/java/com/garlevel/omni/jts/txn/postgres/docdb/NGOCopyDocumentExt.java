/*
 * Copies documents into a destination folder by calling the database function PRTCopyDocumentExt
 * with values read from the request XML, and then builds an XML response. Request flags and
 * document and parent-folder pairs are packed into nine parameters, and blank or out-of-range
 * values are sent as SQL NULL. The function's single returned string is split into a status,
 * optional lock details, a comma list pairing each new document index with its source index, and
 * trailing failed-document pairs. When the status is not negative, a second query loads the
 * properties of the copied documents and the response lists them along with the failures. The
 * transaction is committed only for a non-negative status, and each caught exception becomes a
 * JTSException with a numeric code.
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
import java.util.Hashtable;
import java.util.StringTokenizer;

public class NGOCopyDocumentExt extends NGOServerInterface {
    /**
     * Runs the whole copy on the caller's connection and returns the response XML built in sb; a
     * failure anywhere is reported by throwing instead of returning.
     */
    public String execute(Connection connection,
                          XMLParser parser, XMLGenerator generator)
            throws JTSException {
        PreparedStatement preparedStatement = null;
        String temp = null, queryString1 = "";
        String userDBId = "", currentTime = "";
        char duplicateName = 0, versionsAlso = 0;
        char dataAlsoFlag = 0;
        int destFolderIndex = 0;
        String hostName = null;
        StringBuffer sb = null;
        StringTokenizer token = null;
        int status = 0;
        int errCode = 0;
        String errDescription = null;
        String docIndexOrig = "";
        int length = 0;
        Statement stmtDesc = null;
        StringBuffer docIndexes = new StringBuffer();
        Hashtable ht = new Hashtable();
        ResultSet rs = null;
        String sql = "";
        try {
            // Auto-commit is turned off so the function call and the follow-up read form one
            // transaction, which is ended by the commit or rollback after the response is closed.
            connection.setAutoCommit(false);
            preparedStatement = connection
                    .prepareStatement("Select PRTCopyDocumentExt(?,?,?,?,?,?,?,?,?)");

            userDBId = parser.getValueOf("UserDBId");
            // An empty or non-numeric UserDBId throws NumberFormatException here, which is
            // reported as error -1012.
            int iUserDBId = Integer.parseInt(userDBId);
            preparedStatement.setInt(1, iUserDBId);

            // The server's own host name, not a request value, is passed as the second parameter.
            hostName = DatabaseTransactionServer.hostName;
            preparedStatement.setString(2, hostName);


            currentTime = parser.getValueOf("CurrentDateTime");
            if (!currentTime.equals(""))
                preparedStatement.setString(3, currentTime);
            else
                preparedStatement.setNull(3, Types.CHAR);

            // A non-numeric DestFolderIndex also throws; a negative value such as -1 is sent as
            // NULL, while 0 and above are passed as given.
            destFolderIndex = Integer
                    .parseInt(parser.getValueOf("DestFolderIndex"));
            if (destFolderIndex < 0) {
                preparedStatement.setNull(4, Types.INTEGER);
            } else {
                preparedStatement.setInt(4, destFolderIndex);
            }

            temp = parser.getValueOf("DataAlsoFlag");
            // An empty flag is sent as SQL NULL, as parameters 8 and 9 are.
            dataAlsoFlag = temp.equals("") ? 0 : temp.charAt(0);
            // Only the first character of the flag is sent, so "Yes" becomes "Y".
            if (dataAlsoFlag != 0)
                preparedStatement.setString(5, String.valueOf(dataAlsoFlag));
            else
                preparedStatement.setNull(5, Types.CHAR);

            temp = parser.getValueOf("NameLength");
            // An empty, zero or negative NameLength is sent as NULL; a non-numeric one throws.
            length = temp.equals("") ? 0 : Integer.parseInt(temp);
            if (length <= 0)
                preparedStatement.setNull(6, Types.INTEGER);
            else
                preparedStatement.setInt(6, length);

            // Builds one string of all requested documents, each as DocumentIndex, Char255,
            // ParentFolderIndex, Char252. The first pair is read with getFirstValueOf and the
            // other n-1 with getNextValueOf, so two documents 10 and 11 in folder 5 give "10"
            // Char255 "5" Char252 "11" Char255 "5" Char252.
            int n = parser.getNoOfFields("Document");
            if (n > 0) {
                StringBuffer s;
                s = new StringBuffer();
                s.append(parser.getFirstValueOf("DocumentIndex"));
                s.append(JTSConstant.Char255);
                s.append(parser.getFirstValueOf("ParentFolderIndex"));
                s.append(JTSConstant.Char252);

                for (int i = 1; i < n; i++) {
                    s.append(parser.getNextValueOf("DocumentIndex"));
                    s.append(JTSConstant.Char255);
                    s.append(parser.getNextValueOf("ParentFolderIndex"));
                    s.append(JTSConstant.Char252);
                }
                queryString1 = s.toString();
                s = null;
            } else
                queryString1 = "";
            // With no Document entries the list is sent as NULL.
            if (queryString1.equals(""))
                preparedStatement.setNull(7, Types.VARCHAR);
            else
                preparedStatement.setString(7, queryString1);

            // DuplicateName and VersionsAlso are reduced to their first character, and each is
            // sent as NULL when empty.
            temp = parser.getValueOf("DuplicateName");
            duplicateName = temp.equals("") ? 0 : temp.charAt(0);
            temp = parser.getValueOf("VersionsAlso");
            versionsAlso = temp.equals("") ? 0 : temp.charAt(0);

            if (duplicateName != 0)
                preparedStatement.setString(8, String.valueOf(duplicateName));
            else
                preparedStatement.setNull(8, Types.CHAR);

            if (versionsAlso != 0)
                preparedStatement.setString(9, String.valueOf(versionsAlso));
            else
                preparedStatement.setNull(9, Types.CHAR);


            preparedStatement.execute();
            queryString1 = "";
            // The status starts at -1, so an empty or missing result writes no Status element and
            // leads to a rollback.
            status = -1;
            rs = preparedStatement.getResultSet();
            sb = new StringBuffer(500);
            // The response is opened before the result is read, and every non-throwing path
            // appends to it and then closes it.
            sb.append(generator.createOutputFile("NGOCopyDocumentExt"));
            // Only the first column of the first row is used; it holds the whole Char255-separated
            // reply.
            if (rs != null)
                if (rs.next())
                    queryString1 = rs.getString(1);

            if (!queryString1.equals("")) {
                // The first token is the numeric status, trimmed before parsing.
                token = new StringTokenizer(queryString1, JTSConstant.Char255);
                if (token.hasMoreTokens()) {
                    status = Integer.parseInt(token.nextToken().trim());
                    sb.append(generator.writeValueOf("Status",
                            String.valueOf(status)));
                }

                // Any non-zero status adds an Error element with the message JTSDBError gives for
                // that code.
                if (status != 0) {

                    sb.append(generator.writeValueOf("Error",
                            JTSDBError.getMessage(status)));

                    if (status == -50021 || status == -50026 || status == -50147
                            || status == -50192) {

                        /*
                         * For these errors the lock owner and lock message
                         * may follow the status as further tokens.
                         */
                        if (token.hasMoreTokens()) {
                            sb.append(generator.writeValueOf("LockByUser",
                                    token.nextToken()));
                        }

                        if (token.hasMoreTokens()) {
                            sb.append(generator.writeValueOf("LockMessage",
                                    token.nextToken()));
                        }

                    }

                }

                // A positive status therefore gets both an Error element and the document listing,
                // while only negative ones skip it.
                if (status >= 0) {
                    String orgDocIndexes = "";

                    StringTokenizer st1;

                    // The next token is the comma list of copied documents; when it is missing the
                    // list stays empty and the loop below adds nothing.
                    if (token.hasMoreTokens())
                        orgDocIndexes = token.nextToken();
                    st1 = new StringTokenizer(orgDocIndexes, ",");

                    // Pairs of new document index and original document index
                    while (true) {
                        // Each pass takes two tokens: the new index, which goes into the IN list
                        // and becomes the map key, and the source index, which becomes the value.
                        // For "101,11,102,12", docIndexes becomes "101,102," and ht maps 101 to 11
                        // and 102 to 12.
                        if (st1.hasMoreTokens() && orgDocIndexes != null
                                && !orgDocIndexes.trim().equals("")) {
                            orgDocIndexes = st1.nextToken();
                            docIndexes.append(orgDocIndexes);
                            docIndexes.append(",");
                            docIndexOrig = st1.nextToken();
                            ht.put(orgDocIndexes.trim(), docIndexOrig);
                        } else {
                            break;
                        }
                    }
                    // The closing value makes the trailing comma valid and keeps the IN list from
                    // being empty, giving for example "101,102,-1::bigint".
                    docIndexes.append("-1::bigint");

                    stmtDesc = connection.createStatement();

                    // The select list has 44 columns that are read below by position, so any
                    // change in its order must be matched in the getString indexes. Column 25
                    // turns the part of LockByUser before the first '#' into a number.
                    sql = " Select B.ParentFolderIndex, B.DocumentOrderNo, A.DocumentIndex, A.VersionNumber, A.VersionComment,"
                            + "A.Name, A.Owner, A.CreatedDateTime, A.RevisedDateTime, A.AccessedDateTime,"
                            + "A.DataDefinitionIndex, A.Versioning, A.AccessType, A.DocumentType, A.CreatedbyApplication, A.CreatedbyUser, A.ImageIndex, A.VolumeId, "
                            + "A.NoOfPages, A.DocumentSize,	A.FTSDocumentIndex,A.ODMADocumentIndex, A.HistoryEnableFlag,A.DocumentLock,"
                            + "TO_NUMBER(TRIM(SUBSTR(A.LockByUser, 1, strpos(A.LockByUser, '#') - 1)),'999999') , A.Comment, A.Author,"
                            + "A.TextImageIndex, A.TextVolumeId, A.FTSFlag, B.DocStatus, A.ExpiryDateTime, A.FinalizedFlag,"
                            + "A.FinalizedDateTime, A.FinalizedBy, A.CheckOutstatus, A.CheckOutbyUser,	A.UseFulData,"
                            + "A.ACL, A.PhysicalLocation, A.ACLMoreFlag, A.AppName, A.PullPrintFlag, A.ThumbNailFlag"
                            + " From PDBDocument A, PDBDocumentContent B "
                            + " Where A.DocumentIndex = B.DocumentIndex And A.DocumentIndex In ("
                            + docIndexes.toString() + ")";
                    docIndexes = null;
                    rs = null;
                    rs = stmtDesc.executeQuery(sql);
                    if (rs != null) {
                        sb.append("<Documents>\n");
                        sql = "";
                        // One Document element is written for each row the join returns.
                        while (rs.next()) {
                            sb.append("<Document>\n");
                            sb.append(generator.writeValueOf("ParentFolderIndex",
                                    rs.getString(1)));

                            sb.append(generator.writeValueOf("DocOrderNo", rs.getString(2)));

                            // docIndexOrig now holds the new document index, which is used as the
                            // lookup key for OriginalDocumentIndex.
                            docIndexOrig = rs.getString(3);

                            sb.append(generator.writeValueOf("DocumentIndex",
                                    docIndexOrig));
                            sb.append(generator.writeValueOf("DocumentVersionNo",
                                    rs.getString(4)));
                            // Text columns are trimmed, and a null value is passed through as
                            // null.
                            sb.append(generator.writeValueOf("DocumentName",
                                    ((temp = rs.getString(6)) == null) ? null : temp
                                            .trim()));
                            sb.append(generator.writeValueOf("CreationDateTime",
                                    ((temp = rs.getString(8)) == null) ? null : temp
                                            .trim()));
                            sb.append(generator.writeValueOf("RevisedDateTime",
                                    ((temp = rs.getString(9)) == null) ? null : temp
                                            .trim()));
                            sb.append(generator.writeValueOf("AccessDateTime",
                                    ((temp = rs.getString(10)) == null) ? null : temp
                                            .trim()));
                            // One-character flags use the first character of the column, or '0'
                            // when it is null.
                            sb
                                    .append(generator.writeValueOf(
                                            "VersionFlag",
                                            (String.valueOf((temp = rs
                                                    .getString(12)) == null ? '0'
                                                    : temp.charAt(0)))));
                            sb.append(generator.writeValueOf("AccessType",
                                    (String.valueOf((temp = rs.getString(13)) == null ? '0'
                                            : temp.charAt(0)))));
                            sb.append(generator.writeValueOf("DocumentType",
                                    (String.valueOf((temp = rs.getString(14)) == null ? '0'
                                            : temp.charAt(0)))));
                            sb.append(generator.writeValueOf("CreatedByApp",
                                    rs.getString(15)));
                            StringBuffer isIndex = new StringBuffer();

                            // ISIndex is image index, '#', volume id, '#'. wasNull is checked
                            // right after each getString, and a null is appended by StringBuffer
                            // as the text "null", so 500 and 3 give "500#3#" and a null image
                            // gives "null#3#".
                            temp = rs.getString(17);
                            isIndex.append(rs.wasNull() ? null : temp.trim());
                            isIndex.append("#");

                            temp = rs.getString(18);
                            isIndex.append(rs.wasNull() ? null : temp.trim());
                            isIndex.append("#");
                            sb
                                    .append(generator.writeValueOf("ISIndex",
                                            isIndex.toString()));
                            isIndex = null;
                            sb.append(generator.writeValueOf("NoOfPages", rs.getString(19)));
                            sb.append(generator.writeValueOf("DocumentSize",rs.getString(20)));

                            sb.append(generator.writeValueOf("FTSDocumentIndex",
                                            rs.getString(21)));
                            sb.append(generator.writeValueOf("ODMADocumentIndex",
                                            ((temp = rs.getString(22)) == null) ? null : temp.trim()));
                            sb.append(generator.writeValueOf("EnableLog",
                                            (String.valueOf((temp = rs.getString(23)) == null ? '0' : temp.charAt(0)))));
                            sb.append(generator.writeValueOf("DocumentLock",
                                    (String.valueOf((temp = rs.getString(24)) == null ? '0' : temp.charAt(0)))));
                            sb.append(generator.writeValueOf("Comment",
                                    ((temp = rs.getString(26)) == null) ? null : temp.trim()));

                            sb.append(generator.writeValueOf("Author",
                                    ((temp = rs.getString(27)) == null) ? null : temp.trim()));

                            StringBuffer isIndexText = new StringBuffer();

                            // TextISIndex follows the same pattern using the text image index and
                            // text volume id.
                            temp = rs.getString(28);
                            isIndexText.append(rs.wasNull() ? null : temp.trim());
                            isIndexText.append("#");
                            temp = rs.getString(29);
                            isIndexText.append(rs.wasNull() ? null : temp.trim());
                            isIndexText.append("#");
                            sb.append(generator.writeValueOf("TextISIndex",
                                            isIndexText.toString()));
                            isIndexText = null;
                            sb.append(generator.writeValueOf("FTSFlag", rs.getString(30)));
                            sb.append(generator.writeValueOf("DocStatus",
                                            (String.valueOf((temp = rs.getString(31)) == null ? '0' : temp.charAt(0)))));
                            sb.append(generator.writeValueOf("ExpiryDateTime",	((temp = rs.getString(32)) == null) ? null : temp.trim()));
                            sb.append(generator.writeValueOf("FinalizedFlag",
                                            (String.valueOf((temp = rs.getString(33)) == null ? '0' : temp.charAt(0)))));
                            sb.append(generator.writeValueOf("FinalizedDateTime",
                                            ((temp = rs.getString(34)) == null) ? null : temp.trim()));
                            sb.append(generator.writeValueOf("CheckoutStatus",
									(String.valueOf((temp = rs.getString(36)) == null ? '0' : temp.charAt(0)))));
                            sb.append(generator.writeValueOf("ACL",
                                    ((temp = rs.getString(39)) == null) ? null : temp.trim()));
                            sb.append(generator.writeValueOf("ACLMoreFlag",
									(String.valueOf((temp = rs.getString(41)) == null ? '0' : temp.charAt(0)))));
                            sb.append(generator.writeValueOf("CreatedByAppName",	((temp = rs.getString(42)) == null) ? null : temp.trim()));
                            sb.append(generator.writeValueOf("PullPrintFlag",(String.valueOf((temp = rs.getString(43)) == null ? '0' : temp.charAt(0)))));
                            sb.append(generator.writeValueOf("ThumbNailFlag", rs.getString(44)));
                            // Looks up the source index recorded for this new index, and passes
                            // null when it is not in the map.
                            sb.append(generator.writeValueOf("OriginalDocumentIndex",(String) ht.get(docIndexOrig)));
                            sb.append("</Document>\n");
                        }

                        sb.append("</Documents>\n");
                        rs.close();
                    }

                    // The tokens left after the comma list are read two at a time, as a document
                    // index and its status, so "15" Char255 "-3" adds one FailedDocument with
                    // DocumentIndex 15 and Status -3.
                    sb.append("<FailedDocuments>\n");
                    while (token.hasMoreTokens()) {
                        sb.append("<FailedDocument>\n");
                        sb.append(generator.writeValueOf("DocumentIndex", token
                                .nextToken()));
                        sb
                                .append(generator.writeValueOf("Status", token
                                        .nextToken()));
                        sb.append("</FailedDocument>\n");
                    }
                    sb.append("</FailedDocuments>\n");
                    stmtDesc.close();
                }
            }


            sb.append(generator.closeOutputFile("NGOCopyDocumentExt"));

            // Only a non-negative status keeps the function's changes.
            if (status >= 0)
                connection.commit();
            else
                connection.rollback();
        } catch (SQLException Se) {
            // SQL failures map to -1003 and carry the driver's message.
            DatabaseTransactionServer.errorlog.debug("", Se);
            errCode = -1003;
            errDescription = Se.getMessage();
        } catch (NumberFormatException Nfe) {
            // Unparsable request numbers, and a status that is not numeric, map to -1012 with no
            // description.
            DatabaseTransactionServer.errorlog.debug("", Nfe);
            errCode = -1012;
        } catch (NullPointerException Npe) {
            // A null value that is dereferenced, for example a missing result string, maps to
            // -1001.
            DatabaseTransactionServer.errorlog.debug("", Npe);
            errCode = -1001;
        } catch (Exception e) {
            // Any other exception maps to -1000 with its text.
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errDescription = e.toString();
        } catch (Error er) {
            // Errors are caught too, so the rollback and cleanup below run before the failure is
            // reported.
            DatabaseTransactionServer.errorlog.debug("", er);
            errCode = -1000;
            errDescription = er.toString();
        } finally {
            try {
                // The rollback always runs: after a commit there is nothing left to undo, and on
                // the exception paths it discards the function's work.
                connection.rollback();
                if (preparedStatement != null)
                    preparedStatement.close();
                if (stmtDesc != null)
                    stmtDesc.close();
            } catch (Exception e) {
                // A failure while cleaning up replaces any earlier error code and description.
                DatabaseTransactionServer.errorlog.debug("", e);
                errCode = -1000;
                errDescription = e.toString();
            }
            // The exception is thrown only after cleanup, so a failed call never returns partial
            // XML.
            if (errCode != 0)
                throw new JTSException(errCode, errDescription);
        }
        // The XML contains the Status and, when the status is not negative, the Documents and
        // FailedDocuments lists.
        return sb.toString();
    }
}
