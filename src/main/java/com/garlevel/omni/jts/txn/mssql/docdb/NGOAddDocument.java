/*
 * Adds one document by binding the request's values to the 81 positional parameters of the stored
 * procedure PRTAddDocument, running it, and turning its result sets into an NGOAddDocument reply.
 * Index values of text type ('T' or 't') are not sent to the procedure. They are kept aside and
 * written afterwards with one UPDATE per field into the table DDT_<DataDefIndex>, using the
 * document index the procedure returned. Results are read in a fixed order: status row, document
 * row, user names row, data definition fields, then a final check row. A duplicate-key SQL error
 * is turned into a field-level error reply; every other failure becomes a JTSException thrown from
 * the finally block.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * Handles one add-document request on the caller's connection; the three-argument execute passes
 * 'Y' as acquireLock to the four-argument form, which does all the work.
 */
public class NGOAddDocument extends NGOServerInterface {
    @Override
    public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
        return execute(con, parser, generator, 'Y');
    }

    /**
     * In this function call the add document program.
     *
     * @param : Connection con, XMLParser parser, XMLGenerator generator
     */
    @Override
    public String execute(Connection con, XMLParser parser, XMLGenerator generator, char acquireLock) throws JTSException {
        CallableStatement cstmt = null;
        // Locals shared across the stages: startIndex and endIndex bound the XML section for the
        // parser's range lookups, and dataDefIndex stays -1 unless DataDefIndex is given, which is
        // then echoed in the DataDefinition output.
        int i = 0, errCode = 0, retStatus = 0, numFields = 0, startIndex = 0, endIndex = 0, len = 0,
                numKeys = 0, dataDefIndex = -1, userDBId = 0;
        String errMsg = null, cabName = null, result = null;
        String dataDefName = null;
        PreparedStatement pstmt1 = null;
        // Built either from the procedure's result sets or, for a duplicate-key error, inside the
        // SQLException handler.
        StringBuffer outputXml = null;

        try {
            // get all the parameters from the parser object
            cabName = parser.getValueOf("CabinetName");
            // UserDBId is required: an empty or non-numeric value raises NumberFormatException,
            // which is reported as error -1012.
            userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));

            String tpStr = parser.getValueOf("GroupIndex");
            // An empty GroupIndex becomes 0, and parameter 56 then gets NULL because only positive
            // group indexes are bound.
            int i_GroupIndex = tpStr.equals("") ? 0 : (Integer.parseInt(tpStr));

            int i_NameLength = 0;
            tpStr = parser.getValueOf("NameLength");
            // An empty or non-positive NameLength leads to NULL for parameter 73.
            i_NameLength = tpStr.equals("") ? 0 : (Integer.parseInt(tpStr));

            // VersionComment and Data are read with the extra true argument and bound later to
            // parameters 74 and 77.
            String c_VersionComment = parser.getValueOf("VersionComment", true);

            char c_DuplicateName = '\0';
            tpStr = parser.getValueOf("DuplicateName");
            // Only the first character of DuplicateName is kept; '\0' marks an absent value, so
            // parameter 75 gets NULL.
            c_DuplicateName = tpStr.equals("") ? '\0' : tpStr.charAt(0);

            char c_TextAlsoFlag = '\0';
            tpStr = parser.getValueOf("TextAlsoFlag");
            c_TextAlsoFlag = tpStr.equals("") ? '\0' : tpStr.charAt(0);
            String f_Data = parser.getValueOf("Data", true);

            // Eight groups of ten placeholders plus one give 81 parameters; every index from 1 to
            // 81 is bound below, with explicit NULLs where the request has no value.
            cstmt = con.prepareCall("exec PRTAddDocument ?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?," + "?");
            cstmt.setInt(1, userDBId);
            // Parameter 2 is the server's host name, not a value from the request.
            cstmt.setString(2, DatabaseTransactionServer.hostName);

            String tpCalDate = parser.getValueOf("CreationDateTime");
            // An empty CreationDateTime is sent as NULL, otherwise the trimmed text.
            if (tpCalDate.equals(""))
                cstmt.setNull(3, Types.CHAR);
            else
                cstmt.setString(3, tpCalDate.trim());

            // ParentFolderIndex is required; an empty or non-numeric value fails with
            // NumberFormatException (-1012).
            cstmt.setInt(4, Integer.parseInt(parser.getValueOf("ParentFolderIndex")));

            String tpDocName = parser.getValueOf("DocumentName");
            // A value of exactly one character gets a trailing space, so "A" is sent as "A ";
            // longer values are trimmed, so " x" (length 2) is sent as "x" with no padding.
            if (tpDocName.equals(""))
                cstmt.setNull(5, Types.CHAR);
            else if (tpDocName.length() != 1)
                cstmt.setString(5, tpDocName.trim());
            else
                cstmt.setString(5, tpDocName.trim() + " ");

            String tpVerFlag = parser.getValueOf("VersionFlag");
            if (!tpVerFlag.equals(""))
                cstmt.setString(6, tpVerFlag.trim());
            else
                cstmt.setNull(6, Types.CHAR);

            String tpAccessType = parser.getValueOf("AccessType");
            if (!tpAccessType.equals(""))
                cstmt.setString(7, tpAccessType.trim());
            else
                cstmt.setNull(7, Types.CHAR);

            String tpDocType = parser.getValueOf("DocumentType");
            if (!tpDocType.equals(""))
                cstmt.setString(8, tpDocType.trim());
            else
                cstmt.setNull(8, Types.CHAR);

            String tpCrtByApp = parser.getValueOf("CreatedByApp");
            // CreatedByApp must be numeric when present; an empty value sends NULL.
            if (!tpCrtByApp.equals(""))
                cstmt.setInt(9, Integer.parseInt(tpCrtByApp));
            else
                cstmt.setNull(9, Types.INTEGER);

            String tpCrtByAppName = parser.getValueOf("CreatedByAppName");
            // Same one-character padding as DocumentName, but the value is padded without
            // trimming.
            if (tpCrtByAppName.equals(""))
                cstmt.setNull(10, Types.CHAR);
            else if (tpCrtByAppName.length() != 1)
                cstmt.setString(10, tpCrtByAppName.trim());
            else
                cstmt.setString(10, tpCrtByAppName + " ");

            String tpISIndex = parser.getValueOf("ISIndex");
            // ISIndex has the form "<a>#<b>" with an optional trailing '#': "12#34#" and "12#34"
            // both bind 12 to parameter 11 and 34 to parameter 12. A value with no '#' makes
            // substring(0, -1) throw, and that is reported as -1000.
            if (!tpISIndex.equals("")) {
                int index = tpISIndex.indexOf('#');
                cstmt.setInt(11, Integer.parseInt(tpISIndex.substring(0, index)));
                String tpStr1 = tpISIndex.substring(index + 1);
                int nextIndex = tpStr1.indexOf('#');
                if (nextIndex != -1)
                    cstmt.setInt(12, Integer.parseInt(tpStr1.substring(0, nextIndex)));
                else
                    cstmt.setInt(12, Integer.parseInt(tpStr1));
            } else {
                cstmt.setNull(11, Types.INTEGER);
                cstmt.setNull(12, Types.INTEGER);
            }

            int noOfPages = 0;
            String tpNoOfPages = parser.getValueOf("NoOfPages");
            // Zero or a negative page count is sent as NULL, like an empty one.
            noOfPages = tpNoOfPages.equals("") ? 0 : Integer.parseInt(tpNoOfPages);
            if (noOfPages > 0)
                cstmt.setInt(13, noOfPages);
            else
                cstmt.setNull(13, Types.INTEGER);

            String tpDocSize = parser.getValueOf("DocumentSize");
            // A document size of 0 or less is sent as NULL.
            int docSize = tpDocSize.equals("") ? 0 : Integer.parseInt(tpDocSize);
            if (docSize > 0)
                cstmt.setInt(14, docSize);
            else
                cstmt.setNull(14, Types.INTEGER);

            String tpFTSDocIndex = parser.getValueOf("FTSDocumentIndex");
            if (!tpFTSDocIndex.equals(""))
                cstmt.setInt(15, Integer.parseInt(tpFTSDocIndex));
            else
                cstmt.setNull(15, Types.INTEGER);

            String tpTextISIndex = parser.getValueOf("TextISIndex");
            // TextISIndex uses the ISIndex format, but the first number goes to parameter 21 and
            // the second to 16. For "5#0#", parameter 16 gets NULL because only positive values
            // are bound, while parameter 21 still gets 5.
            if (!tpTextISIndex.equals("")) {
                int index = tpTextISIndex.indexOf('#');
                int seIndex = Integer.parseInt(tpTextISIndex.substring(0, index));
                String tpStr1 = tpTextISIndex.substring(index + 1);
                int nextIndex = tpStr1.indexOf('#');
                int textIsIndex = 0;
                if (nextIndex != -1)
                    textIsIndex = (Integer.parseInt(tpStr1.substring(0, nextIndex)));
                else
                    textIsIndex = (Integer.parseInt(tpStr1));

                if (textIsIndex > 0)
                    cstmt.setInt(16, textIsIndex);
                else
                    cstmt.setNull(16, Types.INTEGER);

                cstmt.setInt(21, seIndex);
            } else {
                cstmt.setNull(16, Types.INTEGER);
                cstmt.setNull(21, Types.INTEGER);
            }

            String tpODMADocIndex = parser.getValueOf("ODMADocumentIndex");
            // Same one-character padding rule as CreatedByAppName; no trim.
            if (tpODMADocIndex.equals(""))
                cstmt.setNull(17, Types.CHAR);
            else if (tpODMADocIndex.length() != 1)
                cstmt.setString(17, tpODMADocIndex.trim());
            else
                cstmt.setString(17, tpODMADocIndex + " ");

            String tpEnableLog = parser.getValueOf("EnableLog");
            if (!tpEnableLog.equals(""))
                cstmt.setString(18, tpEnableLog.trim());
            else
                cstmt.setNull(18, Types.CHAR);

            String tpComment = parser.getValueOf("Comment");
            if (tpComment.equals(""))
                cstmt.setNull(19, Types.CHAR);
            else if (tpComment.length() != 1)
                cstmt.setString(19, tpComment.trim());
            else
                cstmt.setString(19, tpComment + " ");

            String tpAuthor = parser.getValueOf("Author");
            if (tpAuthor.equals(""))
                cstmt.setNull(20, Types.CHAR);
            else if (tpAuthor.length() != 1)
                cstmt.setString(20, tpAuthor.trim());
            else
                cstmt.setString(20, tpAuthor + " ");

            String tpFTSFlag = parser.getValueOf("FTSFlag");
            // FTSFlag is passed as given, without trimming.
            if (tpFTSFlag.equals(""))
                cstmt.setNull(22, Types.CHAR);
            else
                cstmt.setString(22, tpFTSFlag);
            // Parameter 23 is always bound to NULL.
            cstmt.setNull(23, Types.CHAR);

            tpStr = parser.getValueOf("DataDefIndex");
            // The data definition index goes to parameter 24 and is kept for the DataDefinition
            // reply and the DDT_ table name.
            if (!tpStr.equals("")) {
                dataDefIndex = Integer.parseInt(tpStr);
                cstmt.setInt(24, dataDefIndex);
            } else
                cstmt.setNull(24, Types.INTEGER);

            int i_KeyIndex = 0;
            char c_KeyType;
            String c_KeyValue = null;

            // Locates the DataDefinition section so that the Field count below is limited to it.
            startIndex = parser.getStartIndex("DataDefinition", startIndex, endIndex);
            endIndex = parser.getEndIndex("DataDefinition", startIndex, endIndex);

            // get total number of fields to be sent as inputs
            numFields = parser.getNoOfFields("Field", startIndex, endIndex);

            int curStartIndex = 0;
            int curEndIndex = 0;
            StringBuffer sb_AllKeys = new StringBuffer(500);
            // text type index values, written to the data definition table after the document is added
            StringBuffer sb_AllKeys1 = new StringBuffer(500);
            char c_ValidateDocImage = 0;
            // Each Field is searched from the end of the previous one (curEndIndex starts at 0),
            // so fields are visited in document order. Fields with an empty IndexValue are
            // skipped. Each kept field is added as id, Char255, value, Char252, into sb_AllKeys1
            // for text type or sb_AllKeys otherwise.
            for (i = 0; i < numFields; i++) {
                curStartIndex = parser.getStartIndex("Field", curEndIndex, 0);
                curEndIndex = parser.getEndIndex("Field", curStartIndex, 0);

                i_KeyIndex = Integer.parseInt(parser.getValueOf("IndexId", curStartIndex, curEndIndex));
                // An empty IndexType makes charAt(0) throw, which is reported as -1000.
                c_KeyType = (parser.getValueOf("IndexType", curStartIndex, curEndIndex)).charAt(0);
                c_KeyValue = parser.getValueOf("IndexValue", curStartIndex, curEndIndex);

                if (c_KeyValue.equals(""))
                    continue;
                if (c_KeyType == 'T' || c_KeyType == 't') {
                    sb_AllKeys1.append(i_KeyIndex);
                    sb_AllKeys1.append(JTSConstant.Char255);
                    sb_AllKeys1.append(c_KeyValue);
                    sb_AllKeys1.append(JTSConstant.Char252);
                    continue;
                }
                sb_AllKeys.append(i_KeyIndex);
                sb_AllKeys.append(JTSConstant.Char255);
                sb_AllKeys.append(c_KeyValue);
                sb_AllKeys.append(JTSConstant.Char252);
            }// for
            // index values are passed in chunks of at most 255 characters
            int paramIndex = 25;
            // Parameters 25 to 54 give 30 slots of up to 255 characters. With 600 characters the
            // cuts are 0-255, 255-510 and 510-600, bound to 25, 26 and 27, and 28 to 54 then get
            // NULL. The cuts fall at fixed positions, so one field entry can span two parameters.
            int len1 = sb_AllKeys.length();
            int z = 0;
            if (len1 > 0) {
                int remaining = len1;
                int tpIndex;
                for (; z < len1; z = tpIndex) {
                    if (remaining > 255) {
                        tpIndex = z + 255;
                        remaining -= 255;
                    } else {
                        tpIndex = len1;
                        remaining = tpIndex;
                    }
                    char[] chunk = new char[tpIndex - z];
                    sb_AllKeys.getChars(z, tpIndex, chunk, 0);
                    cstmt.setString(paramIndex, new String(chunk));
                    // Stops after parameter 54, the last index slot; text past 30 chunks (7650
                    // characters) is not sent.
                    if (++paramIndex == 55)
                        break;
                }// for
            }// if index values exist
            // set null to indexes if the number of key values , passed is less
            // than maximum indexes
            if (paramIndex < 55) {
                // Unused index slots up to 54 get NULL, so parameter 55 is always the keyword
                // count.
                for (; paramIndex < 55; paramIndex++) {
                    cstmt.setNull(paramIndex, Types.CHAR);
                }// for
            }// if paramIndex < 55

            // The Keywords section is searched from the start of the request.
            startIndex = parser.getStartIndex("Keywords", 0, 0);
            endIndex = parser.getEndIndex("Keywords", startIndex, 0);

            numKeys = parser.getNoOfFields("Keyword", startIndex, endIndex);
            cstmt.setInt(55, numKeys);

            if (i_GroupIndex > 0)
                cstmt.setInt(56, i_GroupIndex);
            else
                cstmt.setNull(56, Types.INTEGER);

            int tmpSBLen = 0;
            StringBuffer tmpSB = new StringBuffer(255);

            // The first keyword is read with getFirstValueOf and later ones continue via
            // getNextValueOf, so these reads must stay in this order. Keywords are joined with
            // Char255 into packs bound to parameters 57 to 71.
            String tpKeyword = parser.getFirstValueOf("Keyword", startIndex).trim();
            int tpCount = 57;
            // total keywords string passed is limited to 255 characters,
            // keywords overflow into other indices
            tmpSB.append(tpKeyword);
            tmpSB.append(JTSConstant.Char255);

            // The running length counts the separator, so one keyword "abc" gives 4.
            tmpSBLen = tpKeyword.length() + 1;

            for (i = 1; i < numKeys; i++) {
                tpKeyword = parser.getNextValueOf("Keyword").trim();
                len = tpKeyword.length();
                // check if keyword fits in the current buffer, do not increment
                // the count
                if ((tmpSBLen + len + 1) < 255) {
                    tmpSB.append(tpKeyword);
                    tmpSB.append(JTSConstant.Char255);
                    tmpSBLen += len + 1;
                    continue;
                } else {
                    cstmt.setString(tpCount, tmpSB.toString());
                    tpCount++;
                    // Parameter 72 belongs to OwnerIndex, so after 15 packs the remaining
                    // keywords, including the one that triggered the flush, are not sent.
                    if (tpCount == 72)
                        break;
                    tmpSB = new StringBuffer(255);
                    tmpSB.append(tpKeyword);
                    tmpSB.append(JTSConstant.Char255);
                    tmpSBLen = len + 1;
                }// else create new buffer
            }// for

            // set the total keywords
            if (tpCount < 72) {
                // The last open pack is bound here; it always holds at least the first keyword's
                // separator. The slots left up to 71 then get NULL.
                if (tmpSB != null && tmpSB.length() > 0)
                    cstmt.setString(tpCount++, tmpSB.toString());
                // append nulls for remaining keyword sets
                for (; tpCount < 72; tpCount++)
                    cstmt.setNull(tpCount, Types.CHAR);
            }// if tpCount

            String tpOwnerIndex = parser.getValueOf("OwnerIndex");
            if (!tpOwnerIndex.equals(""))
                cstmt.setInt(72, Integer.parseInt(tpOwnerIndex));
            else
                cstmt.setNull(72, Types.INTEGER);

            if (i_NameLength <= 0)
                cstmt.setNull(73, Types.INTEGER);
            else
                cstmt.setInt(73, i_NameLength);

            if (c_VersionComment.equals(""))
                cstmt.setNull(74, Types.CHAR);
            else
                cstmt.setString(74, c_VersionComment + " ");

            if (c_DuplicateName == '\0')
                cstmt.setNull(75, Types.CHAR);
            else
                cstmt.setString(75, String.valueOf(c_DuplicateName));

            if (c_TextAlsoFlag == '\0')
                cstmt.setNull(76, Types.CHAR);
            else
                cstmt.setString(76, String.valueOf(c_TextAlsoFlag));
            if (f_Data.equals(""))
                cstmt.setNull(77, Types.VARCHAR);
            else {
                cstmt.setString(77, f_Data);
            }
            // byte array for the image data to be added
            String imageData = parser.getValueOf("ImageData", "Binary");
            // The bytes come from the server-wide charset, so the stream length is a byte count,
            // which can differ from the string length for multibyte charsets.
            byte[] b_DocImage = new byte[imageData.length()];
            b_DocImage = imageData.getBytes(DatabaseTransactionServer.charSet);

            // Empty image data is sent as a NULL LONGVARBINARY rather than a zero-length stream.
            if (b_DocImage.length > 0)
                cstmt.setBinaryStream(78, new ByteArrayInputStream(b_DocImage), b_DocImage.length);
            else
                cstmt.setNull(78, Types.LONGVARBINARY);
            char c_ThumbNailFlag = '\0';
            tpStr = parser.getValueOf("ThumbNailFlag");
            c_ThumbNailFlag = tpStr.equals("") ? '\0' : tpStr.charAt(0);
            if (c_ThumbNailFlag != '\0')
                cstmt.setString(79, String.valueOf(c_ThumbNailFlag));
            else
                cstmt.setNull(79, Types.CHAR);

            char transactionRequired = 'Y';
            tpStr = parser.getValueOf("TransactionRequired");
            // Only the first character of TransactionRequired is sent; an empty value sends NULL
            // for parameter 80.
            transactionRequired = tpStr.equals("") ? '\0' : tpStr.charAt(0);
            if (transactionRequired != '\0') {
                cstmt.setString(80, String.valueOf(transactionRequired));
            } else {
                cstmt.setNull(80, Types.CHAR);
            }

            // image data verification flag
            tpStr = parser.getValueOf("ValidateDocumentImage");
            // Parameter 81, the last placeholder, takes the first character of
            // ValidateDocumentImage or NULL.
            c_ValidateDocImage = tpStr.equals("") ? '\0' : tpStr.charAt(0);
            if (c_ValidateDocImage != '\0') {
                cstmt.setString(81, String.valueOf(c_ValidateDocImage));
            } else {
                cstmt.setNull(81, Types.CHAR);
            }

            // The query timeout is looked up per cabinet before execution.
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabName));
            cstmt.execute();

            // get the result from the first result set , errcode and return
            // status
            ResultSet rs = null;
            // Column 1 of the first row is the return status; which later columns are read depends
            // on that status.
            rs = cstmt.getResultSet();
            if ((rs != null) && (rs.next()))
                retStatus = rs.getInt(1); // return status

            outputXml = new StringBuffer(500);

            outputXml.append(generator.createOutputFile("NGOAddDocument"));
            outputXml.append(generator.writeValueOf("Status", String.valueOf(retStatus)));
            // Status -50137 reports the offending field name from column 2, or an empty string
            // when it is NULL.
            if (retStatus == -50137) // Ignore kept on
            {
                outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(retStatus, con, userDBId)));
                String tmpStr = rs.getString(2);
                outputXml.append(generator.writeValueOf("FieldName", rs.wasNull() ? "" : tmpStr.trim()));
            } else if (retStatus == -50021 || retStatus == -50026 || retStatus == -50147 || retStatus == -50190) {
                outputXml.append(generator.writeValueOf("LockByUser", String.valueOf(rs.getInt(2))));
                String tmpStr = rs.getString(3);
                errMsg = rs.wasNull() ? null : tmpStr.trim();
                outputXml.append(generator.writeValueOf("LockMessage", errMsg));
                if (errMsg == null)
                    outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(retStatus, con, userDBId)));
                else
                    outputXml.append(generator.writeValueOf("Error", errMsg.trim()));
            }

            else if (retStatus == 0) {

                // Only status 0 opens a Document element, which is closed just before the output
                // file is closed.
                outputXml.append("<Document>\n");
                String tmpStr = rs.getString(2);
                outputXml.append(generator.writeValueOf("LoginUserRights", rs.wasNull() ? null : tmpStr.trim())); // rights
            } else
                outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(retStatus, con, userDBId))); // RetReason

            int documentIndex = 0;
            // Second result set: the document row. Columns 5, 11, 16 and others are skipped.
            // documentIndex keeps column 3 of the last row and is the key for the text index
            // UPDATEs.
            if ((retStatus >= 0) && (cstmt.getMoreResults())) {
                rs = cstmt.getResultSet();

                while (rs.next()) {
                    outputXml.append(generator.writeValueOf("ParentFolderIndex", String.valueOf(rs.getInt(1)))); // PFI
                    outputXml.append(generator.writeValueOf("DocOrderNo", String.valueOf(rs.getInt(2)))); // DOrderNo
                    documentIndex = rs.getInt(3) ;
                    outputXml.append(generator.writeValueOf("DocumentIndex", String.valueOf(documentIndex))); // DI
                    outputXml.append(generator.writeValueOf("DocumentVersionNo", String.valueOf(rs.getFloat(4)))); // DV

                    // DocumentName
                    String tmpStr = rs.getString(6);
                    outputXml.append(generator.writeValueOf("DocumentName", rs.wasNull() ? null : tmpStr.trim()));

                    outputXml.append(generator.writeValueOf("OwnerIndex", String.valueOf(rs.getInt(7)))); // OI

                    // CreationDateTime
                    tmpStr = rs.getString(8);
                    outputXml.append(generator.writeValueOf("CreationDateTime", rs.wasNull() ? null : tmpStr.trim()));

                    // RevisedDateTime
                    tmpStr = rs.getString(9);
                    outputXml.append(generator.writeValueOf("RevisedDateTime", rs.wasNull() ? null : tmpStr.trim()));

                    // AccessDateTime
                    tmpStr = rs.getString(10);
                    outputXml.append(generator.writeValueOf("AccessDateTime", rs.wasNull() ? null : tmpStr.trim()));

                    // VersionFlag
                    tmpStr = rs.getString(12);
                    outputXml.append(generator.writeValueOf("VersionFlag", rs.wasNull() ? null : tmpStr.trim()));

                    // AccessType
                    tmpStr = rs.getString(13);
                    outputXml.append(generator.writeValueOf("AccessType", rs.wasNull() ? null : tmpStr.trim()));

                    // DocumentType
                    tmpStr = rs.getString(14);
                    outputXml.append(generator.writeValueOf("DocumentType", rs.wasNull() ? null : tmpStr.trim()));

                    // CreatedbyAppId
                    outputXml.append(generator.writeValueOf("CreatedByApp", String.valueOf(rs.getInt(15))));

                    // ISIndex is rebuilt as "<id>#<index>#". A NULL column appends the text "null"
                    // because StringBuffer.append of a null String does so, so a NULL id with
                    // index 7 gives "null#7#".
                    StringBuffer tmpSB2 = new StringBuffer(20);
                    // ISIndexId
                    tmpStr = rs.getString(17);
                    tmpSB2.append(rs.wasNull() ? null : tmpStr.trim());
                    tmpSB2.append("#");
                    // ISIndex
                    tmpStr = rs.getString(18);
                    tmpSB2.append(rs.wasNull() ? null : tmpStr.trim());
                    tmpSB2.append("#");
                    outputXml.append(generator.writeValueOf("ISIndex", tmpSB2.toString().trim()));

                    outputXml.append(generator.writeValueOf("NoOfPages", String.valueOf(rs.getInt(19)))); // NoOfPages
                    outputXml.append(generator.writeValueOf("DocumentSize", String.valueOf(rs.getInt(20)))); // DocSize
                    outputXml.append(generator.writeValueOf("FTSDocumentIndex", String.valueOf(rs.getInt(21)))); // FTSDocIndex

                    tmpStr = rs.getString(22);
                    outputXml.append(generator.writeValueOf("ODMADocumentIndex", rs.wasNull() ? null : tmpStr.trim())); // ODMADocIndex

                    tmpStr = rs.getString(23);
                    outputXml.append(generator.writeValueOf("EnableLog", rs.wasNull() ? null : tmpStr.trim())); // EnableLog

                    tmpStr = rs.getString(24);
                    outputXml.append(generator.writeValueOf("DocumentLock", rs.wasNull() ? null : tmpStr.trim())); // LockFlag

                    tmpStr = rs.getString(26);
                    outputXml.append(generator.writeValueOf("Comment", rs.wasNull() ? null : tmpStr.trim())); // Comment

                    tmpStr = rs.getString(27);
                    outputXml.append(generator.writeValueOf("Author", rs.wasNull() ? null : tmpStr.trim())); // Author

                    tmpSB2 = new StringBuffer(20);
                    // TEXT ISIndexId
                    tmpStr = rs.getString(28);
                    tmpSB2.append(rs.wasNull() ? null : tmpStr.trim());
                    tmpSB2.append("#");
                    // TEXT ISIndex
                    tmpStr = rs.getString(29);
                    tmpSB2.append(rs.wasNull() ? null : tmpStr.trim());
                    tmpSB2.append("#");
                    outputXml.append(generator.writeValueOf("TextISIndex", tmpSB2.toString().trim()));

                    // FTSFlag
                    tmpStr = rs.getString(30);

                    // FTSFlag is written as read, with no NULL check or trim, unlike the columns
                    // around it.
                    outputXml.append(generator.writeValueOf("FTSFlag", tmpStr));

                    // DocStatus
                    tmpStr = rs.getString(31);
                    outputXml.append(generator.writeValueOf("DocStatus", rs.wasNull() ? null : tmpStr.trim()));

                    // ExpiryDateTime
                    tmpStr = rs.getString(32);
                    outputXml.append(generator.writeValueOf("ExpiryDateTime", rs.wasNull() ? null : tmpStr.trim()));

                    // FinalizedFlag
                    tmpStr = rs.getString(33);
                    outputXml.append(generator.writeValueOf("FinalizedFlag", rs.wasNull() ? null : tmpStr.trim()));

                    // FinalizedDateTime
                    tmpStr = rs.getString(34);
                    outputXml.append(generator.writeValueOf("FinalizedDateTime", rs.wasNull() ? null : tmpStr.trim()));

                    // CheckoutStatus
                    tmpStr = rs.getString(36);
                    outputXml.append(generator.writeValueOf("CheckoutStatus", rs.wasNull() ? null : tmpStr.trim()));

                    // ACL
                    tmpStr = rs.getString(39);
                    outputXml.append(generator.writeValueOf("ACL", rs.wasNull() ? null : tmpStr.trim()));

                    // ACLMoreFlag
                    tmpStr = rs.getString(41);
                    outputXml.append(generator.writeValueOf("ACLMoreFlag", rs.wasNull() ? null : tmpStr.trim()));

                    // PullPrintFlag
                    tmpStr = rs.getString(43);
                    outputXml.append(generator.writeValueOf("PullPrintFlag", rs.wasNull() ? null : tmpStr.trim()));

                    // MainGroupIndex
                    outputXml.append(generator.writeValueOf("MainGroupIndex", String.valueOf(rs.getInt(44))));

                    // ThumbNailFlag
                    tmpStr = rs.getString(45);
                    outputXml.append(generator.writeValueOf("ThumbNailFlag", rs.wasNull() ? null : tmpStr.trim()));

                }// while there is data in document row
            }

            // if there is data in Owner, bCheckedOutByVal, bFinalizedByVal ,
            // bCreatedbyAppName
            if ((retStatus >= 0) && (cstmt.getMoreResults())) {
                rs = cstmt.getResultSet();
                while (rs.next()) {

                    String tmpStr = rs.getString(1);
                    outputXml.append(generator.writeValueOf("Owner", rs.wasNull() ? null : tmpStr.trim()));

                    tmpStr = rs.getString(2);
                    outputXml.append(generator.writeValueOf("LockByUser", rs.wasNull() ? null : tmpStr.trim()));

                    tmpStr = rs.getString(4);
                    outputXml.append(generator.writeValueOf("FinalizedBy", rs.wasNull() ? null : tmpStr.trim()));

                    tmpStr = rs.getString(5);
                    outputXml.append(generator.writeValueOf("CheckoutBy", rs.wasNull() ? null : tmpStr.trim()));

                    tmpStr = rs.getString(7);
                    outputXml.append(generator.writeValueOf("CreatedByAppName", rs.wasNull() ? null : tmpStr.trim()));

                    tmpStr = rs.getString(8);
                    dataDefName = rs.wasNull() ? null : tmpStr.trim();
                }
            }// if there is data

            // if there is data ,get all the key value pairs
            if ((retStatus >= 0) && (cstmt.getMoreResults())) {
                rs = cstmt.getResultSet();

                // keys are available append corresponding tags
                outputXml.append("<DataDefinition>\n");
                outputXml.append(generator.writeValueOf("DataDefIndex", String.valueOf(dataDefIndex))); // DataDefIndex
                outputXml.append(generator.writeValueOf("DataDefName", dataDefName)); // dataDefName
                outputXml.append("<Fields>\n");

                // run a loop for number of records to be returned
                while (rs.next()) {

                    outputXml.append("<Field>\n");
                    outputXml.append(generator.writeValueOf("IndexId", String.valueOf(rs.getInt(3)))); // FIELD_ID

                    String tmpStr = rs.getString(4);
                    outputXml.append(generator.writeValueOf("IndexName", rs.wasNull() ? "" : tmpStr.trim()));

                    // IndexType is trimmed without a wasNull check, unlike the other string
                    // columns here.
                    outputXml.append(generator.writeValueOf("IndexType", rs.getString(5).trim())); // IT
                    outputXml.append(generator.writeValueOf("IndexLength", String.valueOf(rs.getInt(6)))); // IL
                    outputXml.append(generator.writeValueOf("IndexAttribute", String.valueOf(rs.getInt(7)))); // IA

                    tmpStr = rs.getString(8);
                    outputXml.append(generator.writeValueOf("IndexValue", rs.wasNull() ? "" : tmpStr.trim()));

                    tmpStr = rs.getString(11);
                    outputXml.append(generator.writeValueOf("pickable", rs.wasNull() ? "" : tmpStr.trim()));

                    outputXml.append("</Field>\n");
                }// while fetching data from the table into the buffer
                outputXml.append("</Fields>\n");
                outputXml.append("</DataDefinition>\n");

            }// retstatus >= 0
            // Fifth result set: checkmore is true only if it has at least one row, and it gates
            // the text index UPDATEs.
            boolean checkmore = false;
            if ((retStatus >= 0) && (cstmt.getMoreResults())) {
                rs = cstmt.getResultSet();
                checkmore = rs.next();
            }
            if (retStatus == 0)
                outputXml.append("</Document>\n");
            // The reply is complete before the UPDATEs run; if one of them fails, the catch blocks
            // set errCode and the finally block throws instead of returning this reply.
            outputXml.append(generator.closeOutputFile("NGOAddDocument"));

            // update the text type index values of the added document
            if (!sb_AllKeys1.equals("") && retStatus == 0 && checkmore == true) {
                // Entries are split on Char252 and then on Char255 into field id and value. With
                // dataDefIndex 3, the entry "7"+Char255+"abc" updates FIELD_7 of DDT_3 to "abc"
                // for the row with foldDocFlag 'D' and the returned document index.
                StringTokenizer st = new StringTokenizer(sb_AllKeys1.toString(), JTSConstant.Char252);
                String tabName = "DDT_" + dataDefIndex;
                String colName = null, colVal = "";
                // get the preparedStatement now
                while (st.hasMoreTokens()) {
                    String tmpValues = st.nextToken();
                    StringTokenizer st1 = new StringTokenizer(tmpValues, JTSConstant.Char255);
                    if (st1.hasMoreTokens())
                        colName = "FIELD_" + Integer.parseInt(st1.nextToken());
                    if (st1.hasMoreTokens())
                        colVal = st1.nextToken();
                    pstmt1 = con.prepareStatement("UPDATE " + tabName + " SET " + colName + " = ? WHERE "
                            + "foldDocFlag = 'D'  AND foldDocIndex = ?");
                    if (!colVal.equals("")) {
                        byte abyte[] = new byte[colVal.length()];
                        abyte = colVal.getBytes();
                        ByteArrayInputStream bais = new ByteArrayInputStream(abyte);
                        // The value goes in as a character stream, so long text index values are
                        // not cut to a fixed width; an empty value sets a NULL CLOB.
                        pstmt1.setCharacterStream(1, new StringReader(colVal), colVal.length());
                    } else
                        pstmt1.setNull(1, Types.CLOB);
                    pstmt1.setInt(2, documentIndex);
                    pstmt1.executeUpdate();
                    // Each UPDATE is prepared and closed per entry; pstmt1 is cleared so the
                    // finally block does not close it again.
                    pstmt1.close();
                    pstmt1 = null;
                }
            }
        }// try
        catch (SQLException sqlEx) {
            // A driver error code of 0 gives a message built from the SQL state through
            // JTSSQLError; otherwise the driver's own message is kept.
            if (sqlEx.getErrorCode() == 0) {
                errMsg = new JTSSQLError(sqlEx.getSQLState()).getMessage() + "(SQL State : " + sqlEx.getSQLState() + ")";
            } else {
                errMsg = sqlEx.getMessage(); // "SQL Exception occurred."
            }

            // SQL Server error 2627 is a primary or unique key violation. In this branch errCode
            // stays 0 unless the lookup below fails, so the method returns the error reply built
            // here instead of throwing.
            if (sqlEx.getErrorCode() == 2627) {
                String colName = new String();
                String fldIndex = "";
                String tmpStr = errMsg;

                // from the error message get the constraint name then the table
                // name and further more the actual column name to be
                // returned as error back
                tmpStr = tmpStr.substring(tmpStr.indexOf("'") + 1); // constraint name starts here
                // The first quoted text in the message is the constraint name and the second is
                // the object name. For "... constraint 'PK_X' ... object 'dbo.DDT_3'", consName is
                // PK_X and tabName is DDT_3 once everything up to the last '.' is dropped.
                int k = tmpStr.indexOf("'");
                String consName = tmpStr.substring(0, k); // constraint name is extracted here
                tmpStr = tmpStr.substring(k + 1);

                // get the table name , relevant to the constraint
                tmpStr = tmpStr.substring(tmpStr.indexOf("'") + 1); // from here table name starts
                k = tmpStr.indexOf("'");
                String tabName = tmpStr.substring(0, k);
                tabName = tabName.substring(tabName.lastIndexOf('.') + 1);

                outputXml = new StringBuffer(500);

                outputXml.append(generator.createOutputFile("NGOAddDocument"));

                // form the query to get the constraint column name
                try {
                    // Finds the column covered by that constraint on that table through the
                    // standard INFORMATION_SCHEMA views.
                    StringBuffer buffer = new StringBuffer(
                            "SELECT COLUMN_NAME " + "FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS A, "
                                    + "INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE B WHERE\t");
                    buffer.append("B.TABLE_NAME = ?" + " AND\t" + "A.CONSTRAINT_NAME = "
                            + "B.CONSTRAINT_NAME " + "AND     A.CONSTRAINT_NAME = ?");
                    PreparedStatement pStmt = con.prepareStatement(buffer.toString());
                    pStmt.setString(1, tabName);
                    pStmt.setString(2, consName);
                    pStmt.execute();
                    ResultSet rsTmpBuff = pStmt.getResultSet();

                    if ((rsTmpBuff != null) && (rsTmpBuff.next()))
                        colName = rsTmpBuff.getString(1);

                    // A column other than the folder/document key columns is taken to be a data
                    // field column. substring(6) drops its six-character prefix, so FIELD_12 gives
                    // "12", which is looked up in PDBGLOBALINDEX to report the field's display
                    // name with -50137.
                    if (!colName.equalsIgnoreCase("FOLDOCINDEX") && !colName.equalsIgnoreCase("FOLDOCFLAG")) {

                        fldIndex = colName.substring(6);
                        String query = "SELECT RTRIM(DataFieldName) " + "FROM PDBGLOBALINDEX " + "WHERE "
                                + "DataFieldIndex = ?";

                        PreparedStatement fieldStmt = con.prepareStatement(query);
                        fieldStmt.setString(1, fldIndex);
                        fieldStmt.execute();
                        ResultSet fieldRs = fieldStmt.getResultSet();

                        if ((fieldRs != null) && (fieldRs.next()))
                            colName = fieldRs.getString(1);

                        outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(-50137, con, userDBId)));
                        outputXml.append(generator.writeValueOf("FieldName", colName));

                        outputXml.append(generator.closeOutputFile("NGOAddDocument"));

                        fieldStmt.close();
                        fieldRs.close();
                    } else {
                        // A violation on the folder/document key columns is reported as -50033
                        // with no field name.
                        outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(-50033, con, userDBId)));
                        outputXml.append(generator.closeOutputFile("NGOAddDocument"));
                    }
                    pStmt.close();
                    rsTmpBuff.close();
                } // try getting the real column name
                catch (SQLException sqlEx1) {
                    // If the lookup itself fails, errCode becomes -1003 and errMsg still holds the
                    // original 2627 message.
                    com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", sqlEx1);
                    errCode = -1003;
                }
            }// if errCode == 2627
            else {
                // Any other SQL error is reported as -1003 with the message chosen above.
                com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", sqlEx);
                errCode = -1003;
            }
        }// catch SQLException
        catch (NumberFormatException nfe) {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", nfe);
            // Bad numbers anywhere in the request map to -1012; a null value, for example a
            // missing element, maps to -1001.
            errCode = -1012;
        } catch (NullPointerException npe) {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", npe);
            errCode = -1001;
        } catch (java.lang.Exception e) {
            com.garlevel.omni.jts.srvr.DatabaseTransactionServer.errorlog.debug("", e);
            // Other exceptions and errors map to -1000 and carry their toString text as the
            // message.
            errCode = -1000;
            errMsg = e.toString();
        } catch (java.lang.Error ee) {
            errCode = -1000;
            errMsg = ee.toString();
        } finally {
            try {
                // The statements are closed before any JTSException is thrown; close failures are
                // ignored so they cannot hide the original error code.
                if (cstmt != null)
                    cstmt.close();
                if (pstmt1 != null)
                    pstmt1.close();
            } catch (Exception e) {
            }

            // Any non-zero errCode ends the call here, so the return below is reached only on
            // success or after a handled duplicate-key error.
            if (errCode != 0)
                throw (new JTSException(errCode, errMsg));
        }
        result = outputXml.toString();
        return result;

    }// query

}
