/*
 * Runs a folder search for one XML request and returns the XML reply. Search criteria are read
 * through the parser and bound to the 27 parameters of the PRTSearchFolder database function.
 * Column 1 of its result is a Char255-delimited string holding a status, a user index, a hit
 * count, a rights flag and a SQL query. That query is paged with LIMIT/OFFSET, each row may be
 * filtered by rights checks, and the surviving rows become Folder elements or, when ReportFlag is
 * Y, tab or comma separated lines of a file under SystemReports. Name and owner patterns become
 * SQL predicate text through processSearchString and replaceString, and any failure becomes a
 * JTSException carrying a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Handles the folder search transaction. The class keeps no fields, so every call works only on
 * its own locals and the connection it is given.
 */
public class NGOSearchFolder extends NGOServerInterface {

    /**
     * Returns the complete NGOSearchFolder XML reply. Failures are caught below, logged, and
     * rethrown from the finally block as a JTSException with a code, so the caller gets either the
     * XML or that exception.
     */
    public String execute(Connection con, XMLParser sParser, XMLGenerator sGenerator) throws JTSException {

        StringBuffer sOutputXML = null;
        StringBuffer sBuffer = null;
        PreparedStatement pstmt = null;
        Statement stmt1 = null;
        // Prepared statement counting the sub folders of a folder for reports
        PreparedStatement pstmt2 = null;

        int sCode = 0;
        String sErrMsg = null;

        // Holds the character 'N' or 'Y' as an int. It becomes 'Y' once a Name filter is given,
        // which drops the LIMIT from the paged query and ends paging after the first pass.
        int iNameFilter = 'N';
        // Becomes 'Y' when one IndexId appears twice in DataDefCriteria, and the OrderBy code is
        // then forced to 1.
        int iDuplicate = 'N';
        // Set to 1 when any GlobalIndexCriteria is sent, so the TEMPSEARCHGLI table is dropped
        // once the reply has been built.
        int iGlobalIndexExists = 0;

        // First DataDefIndex inside DataDefinitions. Report mode uses it to add data class field
        // names as extra header columns.
        int dataDefIndex = 0;

        // Report file writer. It is flushed and closed at the end of report mode and closed again
        // in finally in case an exception left it open.
        BufferedWriter br = null;
        String Filename = null;
        // Buffer size in characters for the report BufferedWriter.
        int readBuff = 100000;

        // Collects every report data row, so the file gets them in one write after the paging loop
        // ends.
        StringBuffer sFReadBuff = null;
        // Sub folder count for the current report row, taken from pstmt2.
        int iSubFolderCount = 0;

        try {
            ResultSet rs = null;
            ResultSet rs1 = null;
            // The positions 1 to 27 below must follow the order of the function's arguments. Each
            // position is bound either to a request value or to a NULL of the matching SQL type.
            pstmt = con.prepareStatement("Select PRTSearchFolder(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            // User Database ID
            int iUserDBId = Integer.parseInt(sParser.getValueOf("UserDBId"));
            // A missing or non-numeric UserDBId throws NumberFormatException here, which the
            // caller sees as code -1012.
            pstmt.setInt(1, iUserDBId);

            // Host Name
            pstmt.setString(2, DatabaseTransactionServer.hostName);

            int iFldValCount = 0;
            // LookInFolder
            iFldValCount = sParser.getNoOfFields("LookInFolder");
            // A value of "0" marks the end of the folder list, so an empty first LookInFolder
            // behaves the same as "0".
            String sLastFolder = "0";
            if (iFldValCount > 0) {
                sBuffer = new StringBuffer(255);
                String sFolderIndex = sParser.getFirstValueOf("LookInFolder");
                // An empty or 0 folder index ends the list
                sLastFolder = (sFolderIndex.equals("") ? "0" : sFolderIndex);
                if (!sLastFolder.equals("0")) {
                    // Each folder index is parsed as a long and cast to int8 in the text. For
                    // example, values 12 and 34 build "12::int8,34::int8". A non-numeric value
                    // throws NumberFormatException.
                    sBuffer.append(Long.parseLong(sLastFolder.trim()) + "::int8");

                    // Reads the remaining count minus one values. The loop stops early at the
                    // first empty or "0" value, so everything after it is ignored.
                    while (iFldValCount > 1) {

                        sFolderIndex = sParser.getNextValueOf("LookInFolder");
                        sLastFolder = (sFolderIndex.equals("") ? "0" : sFolderIndex);
                        if (sLastFolder.equals("0")) {
                            break;
                        }
                        sBuffer.append(",");
                        sBuffer.append(Long.parseLong(sLastFolder.trim()) + "::int8");

                        --iFldValCount;
                    }
                }

                // The buffer stays empty when the first value was "0", and the procedure then gets
                // NULL instead of an empty list.
                if (sBuffer.length() == 0) {
                    pstmt.setNull(3, Types.CHAR);
                } else {
                    pstmt.setString(3, sBuffer.toString());
                }
            } else {
                pstmt.setNull(3, Types.CHAR);
            }

            // IncludeSubFolder
            String sIncludeSubF = sParser.getValueOf("IncludeSubFolder");

            // IncludeSubFolder is passed through unchanged. Only an absent or empty value becomes
            // NULL.
            if (sIncludeSubF.equals(""))
                pstmt.setNull(4, Types.CHAR);
            else
                pstmt.setString(4, String.valueOf(sIncludeSubF));

            // Name
            String sName = sParser.getValueOf("Name");
            if (sName.equals(""))
                pstmt.setNull(5, Types.CHAR);
            else {
                iNameFilter = 'Y';
                // The name is upper-cased and turned into a condition on Upper(Name). For example,
                // "ab*" becomes a range from 'AB' to below 'AC' combined with LIKE 'AB%'.
                pstmt.setString(5, processSearchString(con, sName.toUpperCase(), "Upper(Name)"));
            }

            // Owner
            String sOwner = sParser.getValueOf("Owner");
            if (!sOwner.equals("")) {

                sBuffer = new StringBuffer(500);

                // Turns the owner text into an operator suffix such as " = 'SMITH'" or " LIKE
                // 'SM%' ESCAPE '/'", which is appended after Upper(UserName) in the query below.
                sOwner = processSearchString(sOwner, 64);

                Statement stmt = con.createStatement();
                rs = stmt.executeQuery(" SELECT UserIndex FROM PDBUser WHERE Upper(UserName) " + sOwner);
                // When no user matches, the search cannot find anything. The reply is returned at
                // once with status 0 and all counts 0, and PRTSearchFolder never runs; pstmt is
                // still closed in finally.
                if (rs == null || !rs.next()) {
                    sBuffer.append(sGenerator.createOutputFile("NGOSearchFolder"));
                    sBuffer.append(sGenerator.writeValueOf("Status", "0"));
                    sBuffer.append(sGenerator.writeValueOf("NoOfRecordsFetched", "0"));
                    sBuffer.append(sGenerator.writeValueOf("TotalNoOfRecords", "0"));
                    sBuffer.append(sGenerator.writeValueOf("MaximumHitCount", "0"));
                    sBuffer.append(sGenerator.closeOutputFile("NGOSearchFolder"));

                    stmt.close();
                    return sBuffer.toString();
                }

                // Owner indexes of all matching users
                sBuffer.append(" And Owner IN (");
                // Builds a predicate fragment, not a bare list. For example, users 5 and 9 give "
                // And Owner IN ('5','9')".
                sBuffer.append("'" + rs.getString(1) + "'");
                while (rs.next()) {
                    sBuffer.append(",'" + rs.getString(1) + "'");
                }
                sBuffer.append(")");

                rs.close();
                stmt.close();

                // Parameter 6 receives the whole fragment built above, including its leading And.
                pstmt.setString(6, sBuffer.toString());
            } else
                pstmt.setNull(6, Types.CHAR);
            // Creation Date Range
            String sCreationDateRange = sParser.getValueOf("CreationDateRange");
            // The creation, expiry, access and revised date ranges are passed to the procedure as
            // raw text with no parsing here. Only empty values become NULL.
            if (sCreationDateRange.equals(""))
                pstmt.setNull(7, Types.CHAR);
            else
                pstmt.setString(7, sCreationDateRange);

            // Expiry Date Range
            String sExpiryDateRange = sParser.getValueOf("ExpiryDateRange");
            if (sExpiryDateRange.equals(""))
                pstmt.setNull(8, Types.CHAR);
            else
                pstmt.setString(8, sExpiryDateRange);

            // Access Date Range
            String sAccessDateRange = sParser.getValueOf("AccessDateRange");
            if (sAccessDateRange.equals(""))
                pstmt.setNull(9, Types.CHAR);
            else
                pstmt.setString(9, sAccessDateRange);

            // Revised Date Range
            String sRevisedDateRange = sParser.getValueOf("RevisedDateRange");
            if (sRevisedDateRange.equals(""))
                pstmt.setNull(10, Types.CHAR);
            else
                pstmt.setString(10, sRevisedDateRange);

            int iDataDefIndexCount = 0;
            // The DataDefinitions bounds limit the DataDefIndex count and the single value read
            // below to that section of the request.
            int iDataDefCriteriaStartInd = sParser.getStartIndex("DataDefinitions", 0, 0);
            int iDataDefCriteriaEndInd = sParser.getEndIndex("DataDefinitions", 0, 0);

            // DataDefIndex
            iFldValCount = sParser.getNoOfFields("DataDefIndex", iDataDefCriteriaStartInd, iDataDefCriteriaEndInd);
            // Joins the DataDefIndex values with commas. For example, 3 and 7 give "3,7" for
            // parameter 11.
            if (iFldValCount > 0) {
                sBuffer = new StringBuffer(255);

                sBuffer.append(sParser.getFirstValueOf("DataDefIndex"));

                while (iFldValCount > 1) {
                    sBuffer.append(",");
                    sBuffer.append(sParser.getNextValueOf("DataDefIndex"));
                    --iFldValCount;
                }
                pstmt.setString(11, sBuffer.toString());
            } else
                pstmt.setNull(11, Types.CHAR);

            // The first DataDefIndex in the section goes to parameter 12 as an integer. It is also
            // kept in dataDefIndex for the report header.
            sName = sParser.getValueOf("DataDefIndex", iDataDefCriteriaStartInd, iDataDefCriteriaEndInd);
            if (sName.equals(""))
                pstmt.setNull(12, Types.INTEGER);
            else {
                dataDefIndex = Integer.parseInt(sName);
                pstmt.setInt(12, Integer.parseInt(sName.trim()));
            }

            // DataDefCriteria
            iDataDefIndexCount = sParser.getNoOfFields("DataDefIndex", sParser.getStartIndex("DataDefCriteria", 0, 0),
                    sParser.getEndIndex("DataDefCriterion", 0, 0));

            String sVal = "";

            // The list starts and ends with a comma, so each id can be found as ",id,". For ids 4,
            // 6, 4 the list reads ",4,6," when the second 4 arrives, and that match sets
            // iDuplicate.
            String sIndexIdList = ",";

            // Each criterion is encoded as DataDefIndex, IndexId, Operator, IndexValue and
            // JoinCondition separated by Char255, and each one ends with Char252.
            if (iDataDefIndexCount > 0) {
                sBuffer = new StringBuffer(255);
                sBuffer.append(sParser.getFirstValueOf("DataDefIndex"));

                sBuffer.append(JTSConstant.Char255);
                sName = sParser.getFirstValueOf("IndexId");

                // A repeated IndexId forces ordering by FolderIndex
                if (iDuplicate == 'N') {
                    if (sIndexIdList.indexOf("," + sName + ",") > -1) {
                        iDuplicate = 'Y';
                    }
                    // The id is recorded only while no duplicate has been found. After the first
                    // repeat the check is no longer needed.
                    sIndexIdList = sIndexIdList + sName + ",";
                }
                sBuffer.append(sName);
                sBuffer.append(JTSConstant.Char255);
                sBuffer.append(sParser.getFirstValueOf("Operator"));
                sBuffer.append(JTSConstant.Char255);
                sBuffer.append(sParser.getFirstValueOf("IndexValue"));
                sBuffer.append(JTSConstant.Char255);
                sBuffer.append(sParser.getFirstValueOf("JoinCondition"));
                sBuffer.append(JTSConstant.Char252);

                // Encodes each remaining criterion the same way, reading the next value of every
                // tag in the same order as the first criterion.
                while (iDataDefIndexCount > 1) {

                    sBuffer.append(sParser.getNextValueOf("DataDefIndex"));
                    sBuffer.append(JTSConstant.Char255);
                    sName = sParser.getNextValueOf("IndexId");

                    if (iDuplicate == 'N') {
                        if (sIndexIdList.indexOf("," + sName + ",") > -1) {
                            iDuplicate = 'Y';
                        }
                        sIndexIdList = sIndexIdList + sName + ",";
                    }
                    sBuffer.append(sName);
                    sBuffer.append(JTSConstant.Char255);
                    sBuffer.append(sParser.getNextValueOf("Operator"));
                    sBuffer.append(JTSConstant.Char255);
                    sBuffer.append(sParser.getNextValueOf("IndexValue"));
                    sBuffer.append(JTSConstant.Char255);
                    sBuffer.append(sParser.getNextValueOf("JoinCondition"));
                    sBuffer.append(JTSConstant.Char252);

                    --iDataDefIndexCount;
                }

                pstmt.setString(13, sBuffer.toString());
            }
            else
                pstmt.setNull(13, Types.CHAR);

            // Search Scope
            sName = sParser.getValueOf("SearchScope");
            if (!sName.equals("")) {
                // A non-numeric SearchScope throws NumberFormatException, reported as -1012.
                pstmt.setInt(14, Integer.parseInt(sName));
            } else
                pstmt.setNull(14, Types.INTEGER);

            // Previous Folder List
            sName = sParser.getValueOf("PrevFolderList");
            // The previous folder list arrives separated by '#' and is converted to commas. For
            // example, "5#8" becomes "5,8".
            if (sName.equals(""))
                pstmt.setNull(15, Types.CHAR);
            else
                pstmt.setString(15, sName.replace('#', ','));

            // Order by
            if (iDuplicate == 'Y') {
                // Code 1 maps to FolderIndex in the switch below. This overrides any OrderBy the
                // request sent.
                sName = "1";
            } else {
                sName = sParser.getValueOf("OrderBy");
            }

            if (!sName.equals("")) {
                String sColOrder = "FolderIndex";

                // Maps the OrderBy code to a column name. Any number outside 1 to 11 keeps the
                // FolderIndex default, and non-numeric text throws NumberFormatException.
                switch (Integer.parseInt(sName.trim())) {
                    case 1:
                        sColOrder = "FolderIndex";
                        break;
                    case 2:
                        sColOrder = "Name";
                        break;
                    case 3:
                        sColOrder = "Owner";
                        break;
                    case 4:
                        sColOrder = "CreatedDatetime";
                        break;
                    case 5:
                        sColOrder = "RevisedDateTime";
                        break;
                    case 6:
                        sColOrder = "AccessedDateTime";
                        break;
                    case 7:
                        sColOrder = "DataDefinitionIndex";
                        break;
                    case 8:
                        sColOrder = "FolderType";
                        break;
                    case 9:
                        sColOrder = "FolderLock";
                        break;
                    case 10:
                        sColOrder = "ExpiryDateTime";
                        break;
                    case 11:
                        sColOrder = "FinalizedFlag";
                        break;
                }

                // Parameter 16 receives the column name itself, never the numeric code.
                pstmt.setString(16, sColOrder);
            } else {
                pstmt.setNull(16, Types.CHAR);
            }

            // Sort Order
            sName = sParser.getValueOf("SortOrder");
            // SortOrder is trimmed but otherwise passed as sent.
            if (!sName.equals(""))
                pstmt.setString(17, sName.trim());
            else
                pstmt.setNull(17, Types.CHAR);

            // Reference Flag
            sName = sParser.getValueOf("ReferenceFlag");
            char cReferenceFlag = '\0';

            if (!sName.equals("")) {
                pstmt.setString(18, sName.trim());
                // Only the first character is kept locally. It is echoed back as ReferenceFlag in
                // every Folder element, and it stays '\0' when the flag is absent.
                cReferenceFlag = sName.charAt(0);
            } else
                pstmt.setNull(18, Types.CHAR);

            // Start From
            int iStartFrom = Integer.parseInt(sParser.getValueOf("StartFrom"));

            // A missing StartFrom throws NumberFormatException. Zero or a negative value is sent
            // as NULL, and the local value also drives the skipping of leading rows during paging.
            if (iStartFrom > 0)
                pstmt.setInt(19, iStartFrom);
            else
                pstmt.setNull(19, Types.INTEGER);

            // No Of Records
            int iNoOfRecords = Integer.parseInt(sParser.getValueOf("NoOfRecordsToFetch"));
            // Caps the page at the server batch size. For example, a request for 500 with
            // batchSize 100 fetches 100.
            iNoOfRecords = (iNoOfRecords < DatabaseTransactionServer.batchSize) ? iNoOfRecords : DatabaseTransactionServer.batchSize;
            if (iNoOfRecords > 0)
                pstmt.setInt(20, iNoOfRecords);
            else
                pstmt.setNull(20, Types.INTEGER);

            // Maximum Hit Count Flag
            sName = sParser.getValueOf("MaximumHitCountFlag");
            // Only the first character of the flag is used, and '\0' stands for "not sent".
            char cMaxHitFlag = sName.equals("") ? '\0' : sName.charAt(0);

            // Report Flag
            sName = sParser.getValueOf("ReportFlag");
            sName = sName.equals("") ? "N" : sName.trim().toUpperCase(Locale.ENGLISH);
            // ReportFlag defaults to "N" and is upper-cased, so "y" and "Y" both select report
            // mode.
            char cReportFlag = sName.charAt(0);

            int iReportBatchSize = ServerProperty.getReference().getReportBatchSize();
            // Report mode starts at record 1, uses the report batch size as its page and turns the
            // hit count off. These values are assigned after parameters 19 and 20 were bound, so
            // they change the local paging and parameter 21, not parameters 19 and 20.
            if (cReportFlag == 'Y') {
                iStartFrom = 1;
                iNoOfRecords = iReportBatchSize;
                cMaxHitFlag = 'N';
            }

            // MaximumHitCount
            if (cMaxHitFlag != '\0')
                pstmt.setString(21, String.valueOf(cMaxHitFlag));
            else
                pstmt.setNull(21, Types.CHAR);

            // FolderType
            sName = sParser.getValueOf("FolderType");
            // FolderType is reduced to its first character before binding.
            char cFolderType = sName.equals("") ? '\0' : sName.charAt(0);
            if (cFolderType != '\0')
                pstmt.setString(22, String.valueOf(cFolderType));
            else
                pstmt.setNull(22, Types.CHAR);

            // Global Index Criteria
            int globalCriStartIndex = 0;
            int globalCriEndIndex = 0;

            iFldValCount = sParser.getNoOfFields("GlobalIndexCriteria");
            // Each GlobalIndexCriteria block is found by start and end index, and each search
            // begins after the previous block's end. A block is encoded as IndexType=IndexId,
            // Char255, Operator, Char255, IndexValue, Char248, JoinCondition, Char252.
            if (iFldValCount > 0) {

                iGlobalIndexExists = 1;
                sBuffer = new StringBuffer(255);

                while (iFldValCount > 0) {
                    globalCriStartIndex = sParser.getStartIndex("GlobalIndexCriteria", globalCriEndIndex, 0);
                    globalCriEndIndex = sParser.getEndIndex("GlobalIndexCriteria", globalCriStartIndex, 0);

                    sBuffer.append(sParser.getValueOf("IndexType", globalCriStartIndex, globalCriEndIndex));
                    sBuffer.append("=");
                    sBuffer.append(sParser.getValueOf("IndexId", globalCriStartIndex, globalCriEndIndex));

                    sBuffer.append(JTSConstant.Char255);
                    sBuffer.append(sParser.getValueOf("Operator", globalCriStartIndex, globalCriEndIndex));

                    sBuffer.append(JTSConstant.Char255);
                    sBuffer.append(sParser.getValueOf("IndexValue", globalCriStartIndex, globalCriEndIndex));
                    sBuffer.append(JTSConstant.Char248);

                    // An empty JoinCondition becomes "OR", so every encoded block carries a join
                    // word.
                    sVal = sParser.getValueOf("JoinCondition", globalCriStartIndex, globalCriEndIndex);
                    if (sVal.equals(""))
                        sBuffer.append("OR");
                    else
                        sBuffer.append(sVal);

                    sBuffer.append(JTSConstant.Char252);
                    iFldValCount--;
                }

                // One string carries every global criterion. A request with none sends NULL and
                // skips the table drop at the end.
                pstmt.setString(23, sBuffer.toString());
            } else {
                pstmt.setNull(23, Types.CHAR);
            }

            // Count Flag
            sName = sParser.getValueOf("CountFlag");
            // 'Y' by default
            char cCountFlag = sName.equals("") ? 'Y' : sName.charAt(0);

            // The SortDDTfield value is passed verbatim.
            sName = sParser.getValueOf("SortDDTfield");

            if (sName.equals(""))
                pstmt.setNull(24, Types.CHAR);
            else
                pstmt.setString(24, sName);
            // ShowPath defaults to 'N'. In report mode it is forced to 'Y' because the report
            // always has a FOLDER PATH column.
            char cShowPath = 'N';

            // Reports always include the folder path
            if (cReportFlag == 'Y')
                cShowPath = 'Y';
            else {
                sName = sParser.getValueOf("ShowPath");
                cShowPath = sName.equals("") ? 'N' : sName.trim().toUpperCase(Locale.ENGLISH).charAt(0);
            }

            // Parameter 25 is always bound to a single letter and never to NULL.
            pstmt.setString(25, String.valueOf(cShowPath));

            // SearchLockedFolders Flag
            sName = sParser.getValueOf("SearchLockedFolder");
            if (sName.equals(""))
                pstmt.setNull(26, Types.CHAR);
            else
                pstmt.setString(26, String.valueOf(sName));

            sName = sParser.getValueOf("IncludeTrashFlag");
            // An absent IncludeTrashFlag is sent as "Y".
            sName = sName.equals("") ? "Y" : sName;

            if (sName.equals(""))
                pstmt.setNull(27, Types.CHAR);
            else
                pstmt.setString(27, sName.trim());

            // Total Count Flag
            sName = sParser.getValueOf("TotalCountFlag");

            // With 'Y' the folders are only counted and reported as FolderCount, and no Folder
            // elements are written.
            char cTotalCountFlag = sName.equals("") ? 'N' : sName.charAt(0);

            // Runs the function with all 27 parameters bound. Its one result row is read below.
            pstmt.execute();

            sOutputXML = new StringBuffer(500);

            sOutputXML.append(sGenerator.createOutputFile("NGOSearchFolder"));

            rs1 = pstmt.getResultSet();
            // When no row comes back, or column 1 is empty, the reply holds only the root element.
            if (rs1 != null && rs1.next()) {
                sName = rs1.getString(1);
                // If there is no data then no need to process
                if (!sName.equals("")) {
                    StringTokenizer sTokens = new StringTokenizer(sName, JTSConstant.Char255);

                    // Token 1 is the status. Zero or more goes on to the query, and a negative
                    // value produces an Error element.
                    int iRetValue = Integer.parseInt(sTokens.nextToken().trim());
                    sOutputXML.append(sGenerator.writeValueOf("Status", String.valueOf(iRetValue)));

                    if (iRetValue >= 0) {
                        // Token 2 is the user index, which the rights functions need for every
                        // folder.
                        String sUserIndex = sTokens.nextToken();

                        // Token 3 is the hit count. It is consumed but not written in report mode,
                        // so the token order stays the same in both modes.
                        if (cReportFlag != 'N' && cReportFlag != 'n')
                            sTokens.nextToken();
                        else
                            sOutputXML.append(sGenerator.writeValueOf("MaximumHitCount", sTokens.nextToken()));

                        // "N" means the rights of every folder have to be fetched
                        String getRights = sTokens.nextToken();
                        // Query returning the matching folders
                        String sQuery = sTokens.nextToken();

                        // One-based position among folders that passed the rights checks. It is
                        // used to skip rows before StartFrom.
                        int iSeqNo = 1;

                        int recCount = 0;
                        int FolderCount = 0;
                        int offset = 0;
                        int done = 0;
                        // Each query pass reads twice the page size, because rights checks may
                        // drop rows. For example, a page of 20 uses LIMIT 40 with offsets 0, 40,
                        // 80 and so on.
                        int fetchRecNo = 2 * iNoOfRecords;
                        int fetchCount = 0;
                        Statement stmt2 = null;

                        // Report fields are separated by tabs by default. Column titles from the
                        // data class always use defaultDelim, while csv reports switch fieldDelim
                        // to a comma.
                        String fieldDelim = String.valueOf('\t');

                        String defaultDelim = String.valueOf('\t');
                        // A double quote that encloses each report field value.
                        String commaValue = "\"";

                        // XML mode opens the Folders list here. Report mode instead prepares the
                        // file, writes its header and prepares the sub folder count statement.
                        if (cReportFlag != 'Y' && cReportFlag != 'y') {
                            sOutputXML.append("<Folders>\n");
                        } else {

                            String sReportType = sParser.getValueOf("ReportType");
                            sReportType = sReportType.trim();
                            sReportType = sReportType.toLowerCase();
                            // An empty ReportType means "xls". The value also becomes the file
                            // extension.
                            sReportType = sReportType.equals("") ? "xls" : sReportType;

                            // Reports go to SystemReports under the working directory, which is
                            // created when missing.
                            String sPath = System.getProperty("user.dir");
                            File f = new File(sPath, "SystemReports");
                            if (!f.exists()) {
                                f.mkdir();
                            }
                            sPath = sPath + File.separatorChar + "SystemReports" + File.separatorChar;

                            GregorianCalendar gcal = new GregorianCalendar();

                            // Builds the file name from the current year, month, day, hour,
                            // minute, second and millisecond. One is added to the month because
                            // Calendar months start at 0.
                            String filename = "" + gcal.get(Calendar.YEAR) + "-" + (gcal.get(Calendar.MONTH) + 1) + "-"
                                    + gcal.get(Calendar.DAY_OF_MONTH) + "-" + gcal.get(Calendar.HOUR_OF_DAY) + "-"
                                    + gcal.get(Calendar.MINUTE) + "-" + gcal.get(Calendar.SECOND) + "-"
                                    + gcal.get(Calendar.MILLISECOND);
                            Filename = sPath + "Omni_SearchReport_" + filename + "_" + iUserDBId + "." + sReportType;
                            // Compares canonical paths so the report file must lie directly or
                            // deeper inside SystemReports. A ReportType such as "/../x" fails this
                            // check and throws IllegalArgumentException, reported as -1000.
                            if (!new File(Filename).getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator))
                                throw new IllegalArgumentException("Invalid ReportType: " + sReportType);
                            // The report is written in the server's configured character set.
                            br = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Filename), DatabaseTransactionServer.charSet), readBuff);

                            sFReadBuff = new StringBuffer();

                            StringBuffer appendBuff = new StringBuffer();

                            // Only "csv" changes the separator. Every other type, including the
                            // default xls, stays tab separated.
                            if (sReportType.equalsIgnoreCase("csv")) {
                                fieldDelim = ",";
                            }

                            // Eight quoted column titles form the fixed part of the header. Each
                            // data row later fills these columns in the same order.
                            String colOrder = "\"FOLDER NAME\"" + fieldDelim + "\"FOLDER PATH\"" + fieldDelim + "\"OWNER\"" + fieldDelim + "\"CREATED DATE\"" + fieldDelim + "\"MODIFIED DATE\"" + fieldDelim + "\"ACCESSED DATE\"" + fieldDelim + "\"NO OF SUB FOLDERS\"" + fieldDelim + "\"DATA CLASS\"";

                            // Column names of the data class fields
                            if (sParser.getValueOf("DataAlsoFlag").equals("Y") && dataDefIndex > 0) {
                                // Lists the data class field names in DatafieldIndex order, the
                                // same order used later when each row's values are written, so
                                // values line up under their titles.
                                stmt2 = con.createStatement();
                                ResultSet rs3 = stmt2.executeQuery("Select DataFieldName FROM  PDBGlobalindex A, " +
                                        "PDBDataFieldsTable B  WHERE A.DataFieldIndex = B.DataFieldIndex And B.DataDefIndex = " + dataDefIndex + "::bigint" + " ORDER BY B.DatafieldIndex");

                                if (rs3 != null) {
                                    while (rs3.next()) {
                                        String sFieldName = rs3.getString(1);
                                        appendBuff.append(rs3.wasNull() ? "" : (defaultDelim + commaValue + sFieldName.trim() + commaValue));
                                    }
                                }
                                rs3.close();
                                stmt2.close();
                            }

                            // Each field title was appended with its own leading separator, so the
                            // header needs no extra separators here.
                            colOrder = colOrder + appendBuff.toString();

                            // The header is followed by two line breaks, and each data row later
                            // begins with its own newline.
                            br.write(colOrder, 0, colOrder.length());
                            br.newLine();
                            br.newLine();
                            br.flush();

                            // Prepared once and reused for each report row to count the folder's
                            // direct children in PDBFOLDER.
                            pstmt2 = con.prepareStatement("SELECT Count(FolderIndex) FROM PDBFOLDER WHERE ParentFolderIndex = ? ");
                        }

                        // Each pass reruns the returned query at the current offset. Passes
                        // continue until the page is full, the data runs out or counting ends.
                        while (done == 0) {

                            int recordFlag = 0;
                            fetchCount = 0;

                            // The statement from the previous pass, or from the header query, is
                            // closed before a new one is created for this pass.
                            if (stmt2 != null) {
                                stmt2.close();
                            }
                            stmt2 = con.createStatement();
                            // LIMIT is used only without a Name filter and without total counting.
                            // Otherwise one pass reads every remaining row from the offset.
                            if (iNameFilter == 'N' && cTotalCountFlag == 'N') {
                                rs = stmt2.executeQuery(sQuery + " LIMIT " + fetchRecNo + " OFFSET " + offset);
                            } else {
                                rs = stmt2.executeQuery(sQuery + " OFFSET " + offset);
                            }
                            System.out.println(sQuery + " LIMIT " + fetchRecNo + " OFFSET " + offset);
                            System.out.println(sQuery + " OFFSET " + offset);

                            System.out.println(" nameFilter = " + (char) iNameFilter + " : countFlag = " + cTotalCountFlag);

                            if (rs != null) {

                                PreparedStatement pstmtChild = null;

                                // The rights function is prepared once per pass, and only while
                                // the procedure asked for per-folder rights with "N".
                                if (getRights.equals("N")) {
                                    pstmtChild = con.prepareStatement("SELECT PRTGetRights2(?,?,?,?,?,?,?)");
                                }
                                // Rows skipped by rights checks or StartFrom use continue. They
                                // count in fetchCount but never in recCount.
                                while (rs.next()) {
                                    recordFlag = 1;
                                    fetchCount++;
                                    int iFolderIndex = rs.getInt(1);
                                    int iParentFolderIndex = rs.getInt(2);
                                    int iOwnerIndex = rs.getInt(3);
                                    int iDDIndex = rs.getInt(4);
                                    sVal = rs.getString(5);
                                    // Columns 1 to 7 carry folder index, parent, owner, data
                                    // class, access type, ACL and the ACL-more flag. An empty or
                                    // NULL access type or ACL-more value fails on charAt, which is
                                    // reported as -1001 or -1000.
                                    char cAccessType = sVal.charAt(0);
                                    String sAcl = rs.getString(6);
                                    if (rs.wasNull())
                                        sAcl = null;

                                    sName = rs.getString(7);
                                    char cAclMore = sName.charAt(0);

                                    String sLoginRight = null;
                                    // Calls PRTGetRights2 with the user index and the folder's
                                    // owner, access type and ACL. Its Char255 result holds a
                                    // status, a new rights flag and the login rights string.
                                    if (getRights.equals("N")) {
                                        pstmtChild.setInt(1, Integer.parseInt(sUserIndex));
                                        pstmtChild.setString(2, "F");
                                        pstmtChild.setInt(3, iFolderIndex);
                                        pstmtChild.setInt(4, iOwnerIndex);
                                        pstmtChild.setString(5, String.valueOf(cAccessType));
                                        pstmtChild.setString(6, String.valueOf(cAclMore));
                                        if (sAcl != null) {
                                            pstmtChild.setString(7, sAcl);
                                        } else
                                            pstmtChild.setNull(7, Types.CHAR);

                                        pstmtChild.execute();
                                        ResultSet rsRights = pstmtChild.getResultSet();

                                        // When the call returns no row, or a negative status,
                                        // sLoginRight stays null and the folder is still written.
                                        if (rsRights != null && rsRights.next()) {
                                            sVal = rsRights.getString(1);
                                            StringTokenizer st = new StringTokenizer(sVal, JTSConstant.Char255);
                                            if (st.hasMoreTokens()) {
                                                int iRetVal = Integer.parseInt(st.nextToken().trim());

                                                if (iRetVal >= 0) {
                                                    // The rights flag returned for this folder replaces
                                                    // getRights. If it is no longer "N", later folders
                                                    // skip the call and get full rights.
                                                    getRights = st.nextToken().trim();
                                                    // Character 2 of this string is the view right
                                                    // checked below. For example, "1011111" has '0'
                                                    // there and the folder is skipped.
                                                    sLoginRight = st.nextToken().trim();
                                                    // Skip folders without view right
                                                    if (!(sLoginRight.substring(1, 2).equals("1"))) {
                                                        continue;
                                                    }
                                                    // A folder with a data class also needs right 2 on
                                                    // that class, checked with PRTCheckRights2 on type
                                                    // "T". Its third token must be "1", or the folder is
                                                    // skipped.
                                                    if (iDDIndex * 1 > 0) {
                                                        PreparedStatement pstmtChild2 = con.prepareStatement("SELECT PRTCheckRights2(?,?,?,?,?,?,?,?)");
                                                        pstmtChild2.setInt(1, Integer.parseInt(sUserIndex));
                                                        pstmtChild2.setString(2, "T");
                                                        pstmtChild2.setInt(3, iDDIndex);
                                                        pstmtChild2.setInt(4, 2);
                                                        pstmtChild2.setNull(5, Types.INTEGER);
                                                        pstmtChild2.setNull(6, Types.VARCHAR);
                                                        pstmtChild2.setNull(7, Types.VARCHAR);
                                                        pstmtChild2.setNull(8, Types.VARCHAR);
                                                        pstmtChild2.execute();

                                                        ResultSet rs2 = pstmtChild2.getResultSet();

                                                        if (rs2 != null && rs2.next()) {
                                                            sVal = rs2.getString(1);
                                                            st = new StringTokenizer(sVal, JTSConstant.Char255);
                                                            st.nextToken();
                                                            st.nextToken();
                                                            sName = st.nextToken();

                                                            if (!sName.equals("1")) {
                                                                pstmtChild2.close();
                                                                continue;
                                                            }
                                                        }
                                                        if (pstmtChild2 != null) {
                                                            pstmtChild2.close();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Without per-folder checks every folder gets the full
                                        // rights string "1111111".
                                        sLoginRight = "1111111";
                                    }

                                    // In count mode visible folders are tallied and nothing else
                                    // happens. Because recCount never grows, the page limit never
                                    // stops this loop.
                                    if (cTotalCountFlag == 'Y') {
                                        FolderCount++;
                                        continue;

                                    } else if (iSeqNo < iStartFrom) {
                                        // Skips visible folders before StartFrom. For example,
                                        // StartFrom 3 skips the first two visible folders and
                                        // outputs from the third.
                                        ++iSeqNo;
                                        continue;
                                    }

                                    // XML mode writes every column as a named value. A NULL string
                                    // column is passed to writeValueOf as null.
                                    if (cReportFlag != 'Y' && cReportFlag != 'y') {
                                        sOutputXML.append("<Folder>\n");

                                        sOutputXML.append(sGenerator.writeValueOf("FolderIndex", String.valueOf(iFolderIndex)));
                                        sOutputXML.append(sGenerator.writeValueOf("ParentFolderIndex", String.valueOf(iParentFolderIndex)));
                                        // Columns 9 to 27 carry name, dates, volume, type, lock,
                                        // location, version, comment, finalize data and path.
                                        sName = rs.getString(9);
                                        sOutputXML.append(sGenerator.writeValueOf("FolderName", (rs.wasNull() ? null : sName.trim())));
                                        sOutputXML.append(sGenerator.writeValueOf("OwnerIndex", String.valueOf(iOwnerIndex)));
                                        sName = rs.getString(10);
                                        sOutputXML.append(sGenerator.writeValueOf("CreationDateTime", (rs.wasNull() ? null : sName.trim())));
                                        sName = rs.getString(11);
                                        sOutputXML.append(sGenerator.writeValueOf("RevisedDateTime", (rs.wasNull() ? null : sName.trim())));
                                        sName = rs.getString(12);
                                        sOutputXML.append(sGenerator.writeValueOf("AccessDateTime", (rs.wasNull() ? null : sName.trim())));
                                        sOutputXML.append(sGenerator.writeValueOf("AccessType", String.valueOf(cAccessType)));

                                        sOutputXML.append(sGenerator.writeValueOf("ImageVolumeIndex", rs.getString(13)));
                                        sVal = rs.getString(14);
                                        sOutputXML.append(sGenerator.writeValueOf("FolderType", (rs.wasNull() ? null : sVal.trim())));
                                        sVal = rs.getString(15);
                                        sOutputXML.append(sGenerator.writeValueOf("FolderLock", (rs.wasNull() ? null : sVal.trim())));
                                        // The lock user index is used below to add LockByUser, but
                                        // only when it is greater than zero.
                                        int iLockUser = rs.getInt(16);

                                        sVal = rs.getString(17);
                                        sOutputXML.append(sGenerator.writeValueOf("Location", (rs.wasNull() ? null : sVal.trim())));
                                        sVal = rs.getString(18);
                                        sOutputXML.append(sGenerator.writeValueOf("DeletedDateTime", (rs.wasNull() ? null : sVal.trim())));
                                        sVal = rs.getString(19);
                                        sOutputXML.append(sGenerator.writeValueOf("VersionFlag", (rs.wasNull() ? null : sVal.trim())));
                                        sVal = rs.getString(20);
                                        sOutputXML.append(sGenerator.writeValueOf("ExpiryDateTime", (rs.wasNull() ? null : sVal.trim())));
                                        sVal = rs.getString(21);
                                        sOutputXML.append(sGenerator.writeValueOf("Comment", (rs.wasNull() ? null : sVal.trim())));

                                        // The ACL comes from column 6, read earlier for the rights
                                        // call, rather than being read again here.
                                        sOutputXML.append(sGenerator.writeValueOf("ACL", (sAcl == null ? null : sAcl)));

                                        sVal = rs.getString(23);
                                        sOutputXML.append(sGenerator.writeValueOf("FinalizedFlag", (rs.wasNull() ? null : sVal.trim())));
                                        sVal = rs.getString(24);
                                        sOutputXML.append(sGenerator.writeValueOf("FinalizedDateTime", (rs.wasNull() ? null : sVal.trim())));
                                        int iFinalizedUser = rs.getInt(25);
                                        sOutputXML.append(sGenerator.writeValueOf("ACLMoreFlag", "" + cAclMore));
                                        sOutputXML.append(sGenerator.writeValueOf("LoginUserRights", sLoginRight));
                                        sVal = rs.getString(27);
                                        sOutputXML.append(sGenerator.writeValueOf("FolderPath", (rs.wasNull() ? null : sVal.trim())));

                                        // Column 28 must be present; the requested reference flag is reported
                                        rs.getString(28).charAt(0);

                                        // The reply repeats the ReferenceFlag from the request.
                                        sOutputXML.append(sGenerator.writeValueOf("ReferenceFlag", String.valueOf(cReferenceFlag)));

                                        // Owner Name
                                        Statement stmtOwner = con.createStatement();

                                        // Each folder needs its own query to turn the owner index
                                        // into a user name. Nothing is written when no user
                                        // matches.
                                        rs1 = stmtOwner.executeQuery(" SELECT UserName FROM PDBUser WHERE UserIndex = " + iOwnerIndex);

                                        if (rs1.next())
                                            sOutputXML.append(sGenerator.writeValueOf("Owner", rs1.getString(1)));

                                        rs1.close();
                                        stmtOwner.close();

                                        // Lock and finalize user names are looked up only for
                                        // positive indexes, so zero or NULL columns add no
                                        // element.
                                        if (iLockUser > 0) {
                                            Statement stmtUser = con.createStatement();

                                            rs1 = stmtUser.executeQuery(" SELECT UserName FROM PDBUser WHERE UserIndex = '" + iLockUser + "'");

                                            if (rs1.next())
                                                sOutputXML.append(sGenerator.writeValueOf("LockByUser", rs1.getString(1)));

                                            rs1.close();
                                            stmtUser.close();
                                        }
                                        if (iFinalizedUser > 0) {
                                            Statement stmtUser = con.createStatement();

                                            rs1 = stmtUser.executeQuery(" SELECT UserName FROM PDBUser WHERE UserIndex = '" + iFinalizedUser + "'");

                                            if (rs1.next())
                                                sOutputXML.append(sGenerator.writeValueOf("FinalizedBy", rs1.getString(1)));

                                            rs1.close();
                                            stmtUser.close();
                                        }

                                        // <DataDefinition>
                                        sOutputXML.append("<DataDefinition>");
                                        // The DataDefinition element opened above stays open until
                                        // the end of the row, so the data class name and any
                                        // Fields sit inside it.
                                        sOutputXML.append(sGenerator.writeValueOf("DataDefIndex", String.valueOf(iDDIndex)));

                                        // A data class index of zero means the folder has none, so
                                        // there is no name to look up.
                                        if (iDDIndex * 1 > 0) {
                                            Statement stmtDDT = con.createStatement();

                                            rs1 = stmtDDT.executeQuery("SELECT DataDefName FROM PDBDataDefinition WHERE DataDefIndex = '" + iDDIndex + "'");
                                            if (rs1 != null && rs1.next()) {
                                                sOutputXML.append(sGenerator.writeValueOf("DataDefName", rs1.getString(1)));
                                            }
                                            rs1.close();
                                            stmtDDT.close();
                                        }

                                    } else {

                                        // To write Name And Path Of Folder
                                        SimpleDateFormat sCreatedDate = new SimpleDateFormat("MMM dd yyyy hh:mma");

                                        // Each row starts with a newline, which places it after
                                        // the header and the blank line.
                                        sFReadBuff.append("\n");

                                        sName = rs.getString(9);
                                        // The name and path are quoted, and a NULL value leaves an
                                        // empty field followed by its separator.
                                        sFReadBuff.append(rs.wasNull() ? "" : (commaValue + sName.trim() + commaValue));
                                        sFReadBuff.append(fieldDelim);

                                        sVal = rs.getString(27);
                                        sFReadBuff.append(rs.wasNull() ? "" : (commaValue + sVal.trim() + commaValue));
                                        sFReadBuff.append(fieldDelim);

                                        // To write Secondary Info
                                        Statement stmtOwner = con.createStatement();

                                        // An owner with no matching user leaves an empty field,
                                        // but the separator is still written so later columns keep
                                        // their place.
                                        rs1 = stmtOwner.executeQuery("SELECT UserName FROM PDBUser WHERE UserIndex = '" + iOwnerIndex + "'");

                                        if (rs1 != null && rs1.next()) {
                                            sName = rs1.getString(1);

                                            sFReadBuff.append(rs1.wasNull()
                                                    ? "" : (commaValue + sName.trim() + commaValue));
                                        }
                                        sFReadBuff.append(fieldDelim);
                                        rs1.close();
                                        stmtOwner.close();

                                        // Columns 10 to 12 are dates; a NULL one is written empty
                                        for (int col = 10; col <= 12; col++) {
                                            // Creation, revision and access times are formatted as
                                            // "MMM dd yyyy hh:mma", and a NULL date leaves the
                                            // field empty.
                                            Date sTmpDate = rs.getTimestamp(col);
                                            sFReadBuff.append(sTmpDate == null ? "" : (commaValue + sCreatedDate.format(sTmpDate).trim() + commaValue));
                                            sFReadBuff.append(fieldDelim);
                                        }

                                        // Get and write No Of Sub-Folders to buffer
                                        pstmt2.setInt(1, iFolderIndex);
                                        // Counts the folder's direct children using the statement
                                        // prepared with the header.
                                        pstmt2.execute();
                                        rs1 = pstmt2.getResultSet();

                                        if (rs1 != null) {
                                            if (rs1.next()) {
                                                iSubFolderCount = rs1.getInt(1);
                                                rs1.close();
                                            }
                                        } else {
                                            iSubFolderCount = 0;
                                        }

                                        // The sub folder count is always written as a quoted
                                        // number.
                                        String s = String.valueOf(iSubFolderCount);
                                        sFReadBuff.append(commaValue + s.trim() + commaValue);

                                        sFReadBuff.append(fieldDelim);

                                        // The data class name and its separator are added only
                                        // when the folder has a data class and the name lookup
                                        // returns a row.
                                        if (iDDIndex * 1 > 0) {
                                            Statement stmtDDT = con.createStatement();

                                            rs1 = stmtDDT.executeQuery("SELECT DataDefName FROM PDBDataDefinition WHERE DataDefIndex = '" + iDDIndex + "'");

                                            if (rs1 != null && rs1.next()) {
                                                sName = rs1.getString(1);

                                                sFReadBuff.append(rs1.wasNull() ? "" : (commaValue + sName.trim() + commaValue));
                                                sFReadBuff.append(fieldDelim);
                                            }

                                            rs1.close();
                                            stmtDDT.close();
                                        }

                                    }

                                    // Data class field values
                                    if ((iDDIndex * 1 > 0) && sParser.getValueOf("DataAlsoFlag").equals("Y")) {

                                        // Data values are stored in a per-class table named DDT_
                                        // plus the class index. For example, class 7 reads DDT_7
                                        // for this folder with FOLDDOCFLAG 'F'.
                                        PreparedStatement pstmtDataFields = con.prepareStatement(
                                                "SELECT * From DDT_" + iDDIndex + " WHERE FOLDDOCINDEX = " + iFolderIndex + "::bigint AND FOLDDOCFLAG = 'F'");
                                        pstmtDataFields.execute();
                                        ResultSet rsDataFields = pstmtDataFields.getResultSet();

                                        // Field metadata is read in DatafieldIndex order, matching
                                        // the report header columns, and column Field_ plus the
                                        // IndexId holds each value.
                                        String sGetfields =
                                                "Select B.DatafieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag, FieldAttribute, UseFulInfoFlag, UseFulInfoSize FROM  PDBGlobalindex A, " +
                                                "PDBDataFieldsTable B  WHERE A.DataFieldIndex = B.DataFieldIndex And B.DataDefIndex = " +
                                                iDDIndex + "::bigint" + " ORDER BY B.DatafieldIndex";

                                        Statement stmtFields = con.createStatement();

                                        rs1 = stmtFields.executeQuery(sGetfields);
                                        char indexType;
                                        String sIndexId;
                                        boolean dataOnRecord = true;

                                        if (cReportFlag != 'Y' && cReportFlag != 'y') {
                                            sOutputXML.append("<Fields>");
                                            if (rs1 != null) {

                                                // Only the first data row of the folder is used.
                                                // Without one, every field value is written as null,
                                                // or as an empty report field.
                                                if (rsDataFields.next()) {
                                                    dataOnRecord = true;
                                                } else {
                                                    dataOnRecord = false;
                                                }

                                                while (rs1.next()) {
                                                    sOutputXML.append("<Field>");
                                                    sIndexId = rs1.getString(1).trim();
                                                    sOutputXML.append(sGenerator.writeValueOf("IndexId", sIndexId));
                                                    sOutputXML.append(sGenerator.writeValueOf("IndexName", rs1.getString(2)));
                                                    indexType = rs1.getString(3).charAt(0);
                                                    sOutputXML.append(sGenerator.writeValueOf("IndexType", String.valueOf(indexType)));
                                                    sOutputXML.append(sGenerator.writeValueOf("IndexLength", rs1.getString(4)));
                                                    sOutputXML.append(sGenerator.writeValueOf("IndexFlag", rs1.getString(5)));
                                                    sOutputXML.append(sGenerator.writeValueOf("IndexAttribute", rs1.getString(6)));
                                                    sOutputXML.append(sGenerator.writeValueOf("UsefulInfoFlag", rs1.getString(7)));
                                                    sOutputXML.append(sGenerator.writeValueOf("UsefulInfoSize", rs1.getString(8)));

                                                    // Date fields get " 00:00:00.0" appended to the
                                                    // stored text, so they are reported with a zero time
                                                    // part.
                                                    if (indexType == 'D' || indexType == 'd') {
                                                        if (dataOnRecord == true) {
                                                            sVal = rsDataFields.getString("Field_" + sIndexId);
                                                            sOutputXML.append(sGenerator.writeValueOf("IndexValue", (rsDataFields.wasNull() ? null : sVal.trim() + " 00:00:00.0")));
                                                        } else
                                                            sOutputXML.append(sGenerator.writeValueOf("IndexValue", null));
                                                    } else {

                                                        if (dataOnRecord == true) {
                                                            sVal = rsDataFields.getString("Field_" + sIndexId);
                                                            sOutputXML.append(sGenerator.writeValueOf("IndexValue", (rsDataFields.wasNull() ? null : sVal.trim())));
                                                        }
                                                        else
                                                            sOutputXML.append(sGenerator.writeValueOf("IndexValue", null));
                                                    }

                                                    sOutputXML.append("</Field>");
                                                }

                                            }
                                            sOutputXML.append("</Fields>");

                                        } else {
                                            String writeBuffer;

                                            // Report dates are formatted as "MMM dd yyyy", and the
                                            // zero time text is then appended literally.
                                            SimpleDateFormat sCreatedDate = new SimpleDateFormat("MMM dd yyyy");

                                            if (rs1 != null) {

                                                if (rsDataFields.next()) {
                                                    dataOnRecord = true;
                                                } else {
                                                    dataOnRecord = false;
                                                }

                                                while (rs1.next()) {

                                                    sIndexId = rs1.getString(1).trim();
                                                    indexType = rs1.getString(3).charAt(0);

                                                    if (indexType == 'D' || indexType == 'd') {
                                                        if (dataOnRecord == true) {
                                                            java.sql.Date dVal = rsDataFields.getDate("Field_" + sIndexId);
                                                            // A NULL date leaves an empty field, but the
                                                            // separator is still appended so the columns stay
                                                            // aligned.
                                                            writeBuffer = rsDataFields.wasNull() ? "" : (commaValue + sCreatedDate.format(dVal) + " 00:00:00.0" + commaValue);
                                                        } else {
                                                            writeBuffer = "";
                                                        }
                                                    } else {
                                                        if (dataOnRecord == true) {
                                                            sVal = rsDataFields.getString("Field_" + sIndexId);
                                                            writeBuffer = rsDataFields.wasNull() ? "" : (commaValue + sVal.trim() + commaValue);
                                                        } else {
                                                            writeBuffer = "";
                                                        }
                                                    }
                                                    // Every data class field adds one field and one
                                                    // separator to the row, whether it has a value or
                                                    // not.
                                                    sFReadBuff.append(writeBuffer);
                                                    sFReadBuff.append(fieldDelim);
                                                }
                                            }
                                        }
                                        if (pstmtDataFields != null)
                                            pstmtDataFields.close();
                                        stmtFields.close();
                                        rsDataFields.close();
                                        rs1.close();
                                    }

                                    // Only XML mode closes DataDefinition and Folder here. Report
                                    // rows have no closing part.
                                    if (cReportFlag == 'N' || cReportFlag == 'n') {
                                        sOutputXML.append("</DataDefinition>");
                                        int iNoOfSubFolder = 0;

                                        int iFolderCount = 0;

                                        // CountFlag defaults to 'Y'. NoOfSubFolders adds the child
                                        // rows from PDBFolder and PDBFolderContent, for example 2
                                        // and 3 give 5.
                                        if (cCountFlag == 'Y') {

                                            Statement stmtChild = con.createStatement();
                                            rs1 = stmtChild.executeQuery(" SELECT COUNT(*) FROM PDBDocumentContent WHERE ParentFolderIndex = '" + iFolderIndex + "'");
                                            if (rs1.next())
                                                sOutputXML.append(sGenerator.writeValueOf("NoOfDocuments", rs1.getString(1)));

                                            rs1.close();
                                            stmtChild.close();

                                            // No Of folders
                                            stmtChild = con.createStatement();
                                            rs1 = stmtChild.executeQuery(" SELECT COUNT(*) FROM PDBFolder WHERE ParentFolderIndex = '" + iFolderIndex + "'");

                                            if (rs1.next())
                                                iNoOfSubFolder = rs1.getInt(1);

                                            rs1.close();
                                            stmtChild.close();

                                            // No of Folders Content
                                            stmtChild = con.createStatement();
                                            rs1 = stmtChild.executeQuery(" SELECT COUNT(*) FROM PDBFolderContent WHERE ParentFolderIndex = '" + iFolderIndex + "'");

                                            if (rs1.next())
                                                iFolderCount = rs1.getInt(1);

                                            rs1.close();
                                            stmtChild.close();

                                            // Only the combined child count is written. The two
                                            // table counts are not reported separately.
                                            sOutputXML.append(sGenerator.writeValueOf("NoOfSubFolders", String.valueOf(iNoOfSubFolder + iFolderCount)));
                                        }

                                        sOutputXML.append("</Folder>\n");
                                    }

                                    // Counts every folder that was output, in XML or in the
                                    // report. This count feeds the page limit and the final
                                    // counts.
                                    recCount++;

                                    // Stops once the page is full. For example, iNoOfRecords 10
                                    // breaks right after the tenth output.
                                    if ((recCount) > (iNoOfRecords - 1)) {
                                        break;
                                    }
                                }

                                if (pstmtChild != null) {
                                    pstmtChild.close();
                                }

                                // After a pass, count mode writes FolderCount and stops. A page
                                // that is not yet full moves the offset by one window and
                                // continues, unless this pass had fewer rows than the window or
                                // read without a LIMIT. A full page stops the loop.
                                if (recordFlag == 1) {
                                    recordFlag = 0;
                                    if (cTotalCountFlag == 'Y') {
                                        sOutputXML.append(sGenerator.writeValueOf("FolderCount", String.valueOf(FolderCount)));
                                        break;
                                    } else if (recCount < iNoOfRecords) {
                                        offset += fetchRecNo;
                                        // A short pass means the query has no more rows. An
                                        // unlimited pass has already read all of them.
                                        if (fetchCount < fetchRecNo || iNameFilter != 'N' || cTotalCountFlag != 'N') {
                                            done = 1;
                                        }
                                    } else {
                                        // A full batch was fetched, so more records may follow
                                        if (fetchCount == fetchRecNo) {
                                            // -2000 marks that the page filled just as the window
                                            // was fully read, so the count below must run the
                                            // query again to learn whether more rows exist.
                                            fetchCount = -2000;
                                        }
                                        break;
                                    }
                                } else {
                                    // A pass with no rows at all ends the loop.
                                    done = 1;
                                }
                            } else {
                                done = 1;
                            }
                        }

                        // In XML mode the Folders list is closed and the fetched and total counts
                        // are added, unless total counting is on.
                        if (cReportFlag != 'Y' && cReportFlag != 'y') {
                            sOutputXML.append("</Folders>\n");

                            if (cTotalCountFlag == 'N') {
                                sOutputXML.append(sGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(recCount)));

                                // rs still points at the row after the last one output. A further
                                // row with a nonzero first column reports a total of recCount plus
                                // one, which tells the client that more records follow.
                                if (rs.next() && rs.getInt(1) != 0) {
                                    sOutputXML.append(sGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(recCount + 1)));
                                } else if (fetchCount == -2000) {
                                    // Runs the query again past the current window to check
                                    // whether any row remains beyond it.
                                    int iNextOffset = offset + fetchRecNo;
                                    stmt2.close();
                                    stmt2 = con.createStatement();
                                    rs = stmt2.executeQuery(sQuery + " LIMIT 1" + fetchRecNo + " OFFSET " + iNextOffset);
                                    if (rs.next() && rs.getInt(1) != 0) {
                                        sOutputXML.append(sGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(recCount + 1)));
                                    } else {
                                        sOutputXML.append(sGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(recCount)));
                                    }
                                } else {
                                    sOutputXML.append(sGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(recCount)));
                                }
                            }
                            rs.close();
                            stmt2.close();
                        } else {
                            // Writes every buffered row at once, then closes the file. The reply
                            // names the file, and both counts are the number of rows written.
                            br.write(sFReadBuff.toString());
                            br.newLine();
                            br.flush();
                            br.close();
                            stmt2.close();
                            // ReportFileName holds the full path built in the working directory.
                            sOutputXML.append(sGenerator.writeValueOf("ReportFileName", Filename));
                            sOutputXML.append(sGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(recCount)));
                            sOutputXML.append(sGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(recCount)));
                        }

                    }
                    else
                    {
                        // A negative status is turned into its error message text. No Folders,
                        // counts or report file are produced.
                        sOutputXML.append(sGenerator.writeValueOf("Error", JTSDBError.getMessage(iRetValue)));
                    }

                }
            }
            // Closes the root element whatever branch ran above.
            sOutputXML.append(sGenerator.closeOutputFile("NGOSearchFolder"));

            // The procedure builds this table for global index criteria
            if (iGlobalIndexExists != 0) {
                // The temporary table exists only when global index criteria were sent, so the
                // drop runs only in that case.
                Statement stmtDrop = con.createStatement();
                stmtDrop.execute("DROP TABLE TEMPSEARCHGLI");
                stmtDrop.close();
            }

        }
        catch (SQLException e) {
            // Each exception type maps to a code: SQL errors -1003, bad numbers -1012, null values
            // -1001, and anything else or an Error -1000. The code is thrown from finally.
            DatabaseTransactionServer.errorlog.debug("", e);
            sCode = -1003;
            sErrMsg = e.getMessage();
        } catch (NumberFormatException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            sCode = -1012;
            sErrMsg = e.getMessage();
        } catch (NullPointerException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            sCode = -1001;
            sErrMsg = e.getMessage();
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            sCode = -1000;
            sErrMsg = e.getMessage();
        } catch (Error e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            sCode = -1000;
            sErrMsg = e.getMessage();
        } finally {
            // A failure to close pstmt also sets code -1000, replacing any earlier code and
            // message.
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (Exception e) {
                DatabaseTransactionServer.errorlog.debug("", e);
                sCode = -1000;
                sErrMsg = e.toString();
            }

            try {
                if (stmt1 != null)
                    stmt1.close();
            } catch (Exception e) {}
            try {
                if (pstmt2 != null)
                    pstmt2.close();
            } catch (Exception e) {}
            try {
                if (br != null)
                    br.close();
            } catch (Exception e) {}

            // The exception is thrown only after every statement and the writer have been closed.
            // A nonzero code means the return below is never reached.
            if (sCode != 0)
                throw new JTSException(sCode, sErrMsg);
        }

        // Reached only on success. In the early owner-not-found case the method has already
        // returned its own reply.
        return sOutputXML.toString();
    }

    // Search using the LIKE operator
    public String processSearchString(Connection con, String sVal, String sAttr) {
        // Builds the complete SQL condition for sAttr from a pattern in which * matches any text
        // and ? matches one character. The positions of the first * and the first ? decide the
        // form of the condition.
        int iSearchChar = sVal.indexOf("*");
        int iQuesChar = sVal.indexOf("?");

        if (iSearchChar > -1 || iQuesChar > -1) {

            // Picks the earlier wildcard. For example, "AB?C*" has ? at 2 and * at 4, so 2 is
            // used.
            if (iSearchChar == -1 || iSearchChar == iQuesChar) {
                // this is the value when only ? operator is used
                iSearchChar = iQuesChar;
            }
            else if (iQuesChar > -1 && iQuesChar < iSearchChar) {
                // ? occurs before *
                iSearchChar = iQuesChar;
            }
            // Text before the wildcard allows a range condition on top of LIKE. The range narrows
            // the rows before LIKE filters them.
            if (iSearchChar > 0) {

                // Range bounds built from the text before the first wildcard
                String sStartName = sVal.substring(0, iSearchChar);
                // The last character before the wildcard is incremented to form the upper bound.
                // For example, "ABC*" gives the start "ABC" and the end "ABD".
                char cVal = sStartName.charAt(sStartName.length() - 1);

                cVal++;

                // The end is the prefix without its last character plus the incremented character.
                String sEndName = sVal.substring(0, iSearchChar - 1) + cVal;

                // Order matters here. Quotes are doubled and any literal % or _ is escaped with
                // '/' before ? and * become _ and %, so the new wildcards are not escaped.
                sVal = replaceString(sVal, "'", "''");
                sVal = replaceString(sVal, "%", "/%");
                sVal = replaceString(sVal, "_", "/_");
                sVal = replaceString(sVal, "?", "_");
                sVal = replaceString(sVal, "*", "%");

                sStartName = replaceString(sStartName, "'", "''");
                sEndName = replaceString(sEndName, "'", "''");

                // For example, "ABC*" on Upper(Name) yields Upper(Name) >= 'ABC' AND Upper(Name) <
                // 'ABD' AND Upper(Name) LIKE 'ABC%' ESCAPE '/'.
                return sAttr + " >= '" + sStartName + "' AND " + sAttr
                        + " < '" + sEndName + "' AND " + sAttr + " LIKE '" +
                        sVal.toUpperCase().trim() + "' ESCAPE '/'";
            }
            else
            {
                // A wildcard at position 0 leaves no prefix for a range. A lone "*" matches
                // everything as (1 = 1), and other patterns get a LIKE suffix from the other
                // overload.
                return sVal.equals("*") ? " (1 = 1) " : sAttr + processSearchString(sVal, 0);
            }
        } else {
            sVal = replaceString(sVal, "'", "''");

            // Without wildcards the condition is an exact match on the upper-cased value, with any
            // quotes doubled.
            return sAttr + " = '" + sVal.toUpperCase() + "'";
        }
    }

    // Search using the LIKE operator
    public String processSearchString(String sVal, int charQuotEnclosed) {
        // Returns only the operator and the quoted value, and the caller puts the column before
        // it. For example, "jo?n" gives " LIKE 'JO_N' ESCAPE '/'" and "jon" gives " = 'JON'".
        int iSearchChar = sVal.indexOf("*");
        int iQuesChar = sVal.indexOf("?");

        if (iSearchChar > -1 || iQuesChar > -1) {
            // Applies the same escape order as the other overload: quotes first, then the literal
            // % and _, and last the two wildcards.
            sVal = replaceString(sVal, "'", "''");
            sVal = replaceString(sVal, "%", "/%");
            sVal = replaceString(sVal, "_", "/_");
            sVal = replaceString(sVal, "?", "_");
            sVal = replaceString(sVal, "*", "%");

            // The LIKE text is upper-cased and trimmed, while the exact-match text below is only
            // upper-cased.
            return " LIKE '" + sVal.toUpperCase().trim() + "' ESCAPE '/'";
        } else
        {
            sVal = replaceString(sVal, "'", "''");
            // Doubling quotes keeps a value such as O'Neil inside the string literal.
            return " = '" + sVal.toUpperCase() + "'";
        }
    }

    // Replaces every occurrence of a one-character search string
    public String replaceString(String strTarget, String strSearch,
                                String strSubstitute) {
        // Rebuilds the string for each match. The result is the target with every match replaced.
        StringBuffer from = null;

        try {
            // Finds the first match. Each replacement below removes exactly one character, so
            // strSearch should be a single character.
            int I = strTarget.indexOf(strSearch);

            while (I != -1) {
                // Joins the text before the match, the substitute, and the text after the one
                // replaced character.
                from = new StringBuffer(strTarget.substring(0, I));
                from.append(strSubstitute);
                from.append(strTarget.substring(I + 1));
                strTarget = from.toString();
                // The search restarts just past the inserted substitute, so a substitute that
                // contains the search character is not replaced again. For example, "a'b" becomes
                // "a''b" and then stops.
                I = strTarget.indexOf(strSearch, (I + strSubstitute.length()));
            }
        } catch (Exception e) {}

        // When the target is null, the exception is swallowed and null is returned.
        return strTarget;
    }

}
