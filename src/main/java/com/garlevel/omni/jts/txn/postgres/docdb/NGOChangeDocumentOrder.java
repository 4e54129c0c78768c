/*
 * Reorders documents inside a folder by calling the database function PRTChangeDocumentOrder and
 * returns an XML reply. It passes the folder index and a packed list of DocumentIndex/DocOrderNo
 * pairs. The function answers with a status and, on success, the name of a temporary table holding
 * the folder's documents. Those rows become Document elements, and the table is then dropped. All
 * work runs with autocommit off and is committed only for a non-negative status; every other
 * outcome rolls back, and caught exceptions are rethrown as JTSException after the statement is
 * closed.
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
import java.util.StringTokenizer;

public class NGOChangeDocumentOrder extends NGOServerInterface {

        public NGOChangeDocumentOrder() {
        }

        /**
         * Reads UserDBId, FolderIndex and the repeated DocumentIndex/DocOrderNo fields, and
         * returns the reply XML. On failure it throws JTSException with -1003 for SQL errors,
         * -1012 for unparsable numbers, -1001 for a null value and -1000 for anything else.
         */
        public String execute(Connection con, XMLParser parser, XMLGenerator outputXML) throws JTSException {
        // Variable Initialization
        int errCode = 0, len = 0;
        String errDesc = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        StringBuffer strBuff = null;

        int userDBId;
        try {
            // Autocommit is switched off first, so the procedure's changes and the later drop of
            // the temporary table are committed or rolled back together below.
            con.setAutoCommit(false);
            String callProcedure = "select PRTChangeDocumentOrder(?,?,?,?,?)";
            pstmt = con.prepareStatement(callProcedure);
            userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            pstmt.setInt(1, userDBId);
            pstmt.setString(2, DatabaseTransactionServer.hostName);
            pstmt.setInt(3, Integer.parseInt(parser.getValueOf("FolderIndex")));

            // len counts the DocumentIndex fields, and DocOrderNo values are read in step with
            // them, so the two lists are paired by position.
            len = parser.getNoOfFields("DocumentIndex");
            if(len > 0)
            {
                // Parameter 4 tells the procedure how many pairs the string in parameter 5 holds.
                pstmt.setInt(4, len);

                // Builds "DocumentIndex#DocOrderNo," pairs for the procedure
                StringBuffer buffer = new StringBuffer(50);
                // For documents 10 with order 2 and 11 with order 1, the string becomes
                // "10#2,11#1,", with a comma after every pair, including the last.
                buffer.append(parser.getFirstValueOf("DocumentIndex"));
                buffer.append("#");
                buffer.append(parser.getFirstValueOf("DocOrderNo"));
                buffer.append(",");
                // Getting from XML document
                for (int i = 1; i < len; i++) {
                    // getFirstValueOf above set the parser at the first occurrence, so each
                    // getNextValueOf yields the following one; the loop starts at 1 because the
                    // first pair is already appended.
                    buffer.append(parser.getNextValueOf("DocumentIndex"));
                    buffer.append("#");
                    buffer.append(parser.getNextValueOf("DocOrderNo"));
                    buffer.append(",");
                }
                pstmt.setString(5, buffer.toString());
            }
            else
            {
                // With no DocumentIndex fields, both list parameters are sent as SQL NULL.
                pstmt.setNull(4, java.sql.Types.INTEGER);
                pstmt.setNull(5, java.sql.Types.LONGVARCHAR);
            }

            pstmt.execute();
            //Filling Output XML
            strBuff = new StringBuffer(500);
            strBuff.append(outputXML.createOutputFile("NGOChangeDocumentOrder"));
            // -1 remains the code when no row or an empty string comes back, which leads to a
            // rollback with no Status element written.
            int returnCode =-1;
            rs = pstmt.getResultSet();
            if (rs != null && rs.next()) {
                String ret = rs.getString(1);
                if (!ret.equals("")) {

                    // Result is "returnCode<Char255>tempTableName"
                    StringTokenizer st1 = new StringTokenizer(ret, JTSConstant.Char255);
                    // The first token is the status. A non-numeric token throws
                    // NumberFormatException, which is reported as -1012.
                    returnCode = Integer.parseInt(st1.nextToken());
                    strBuff.append(outputXML.writeValueOf("Status", String.valueOf(returnCode)));
                    if(returnCode<0){
                        strBuff.append(outputXML.writeValueOf("Error",JTSDBError.getMessage(returnCode)));
                    }else{
                        // Only a non-negative status is followed by the token naming the temporary
                        // table.
                        String tableName = st1.nextToken();
                        // The table name from the procedure's result is concatenated directly into
                        // the SQL text.
                        String sql = " SELECT * FROM  " + tableName;
                        Statement stmt1 = con.createStatement();
                        try {
                        rs = stmt1.executeQuery(sql);

                        // Columns are read by position, so this mapping depends on the temporary
                        // table's column order; columns 3, 14, 23, 26, 27, 33, 35, 36 and 38 are
                        // not written.
                        strBuff.append("<Documents>\n");
                        while (rs.next()) {
                            strBuff.append("<Document>\n");
                            strBuff.append(outputXML.writeValueOf("DocumentIndex", rs.getString(1)));
                            strBuff.append(outputXML.writeValueOf("DocumentVersionNo", rs.getString(2)));

                            strBuff.append(outputXML.writeValueOf("DocumentName", rs.getString(4)));
                            strBuff.append(outputXML.writeValueOf("OwnerIndex", rs.getString(5)));
                            strBuff.append(outputXML.writeValueOf("CreationDateTime", rs.getString(6)));
                            strBuff.append(outputXML.writeValueOf("RevisedDateTime", rs.getString(7)));

                            strBuff.append(outputXML.writeValueOf("AccessDateTime", rs.getString(8)));
                            strBuff.append("<DataDefinition>\n");
                            strBuff.append(outputXML.writeValueOf("DataDefIndex", rs.getString(9)));
                            strBuff.append("</DataDefinition>\n");
                            strBuff.append(outputXML.writeValueOf("VersionFlag", rs.getString(10)));
                            strBuff.append(outputXML.writeValueOf("AccessType", rs.getString(11)));
                            strBuff.append(outputXML.writeValueOf("DocumentType", rs.getString(12)));
                            strBuff.append(outputXML.writeValueOf("CreatedByApp", rs.getString(13)));

                            // ISIndex joins columns 15 and 16 as "a#b#". getInt turns SQL NULL
                            // into 0, so a missing value shows as 0.
                            strBuff.append(outputXML.writeValueOf("ISIndex",rs.getInt(15)+"#"+rs.getInt(16)+"#"));
                            strBuff.append(outputXML.writeValueOf("NoOfPages", rs.getString(17)));
                            strBuff.append(outputXML.writeValueOf("DocumentSize", rs.getString(18)));
                            strBuff.append(outputXML.writeValueOf("FTSDocumentIndex", rs.getString(19)));
                            strBuff.append(outputXML.writeValueOf("ODMADocumentIndex", rs.getString(20)));
                            strBuff.append(outputXML.writeValueOf("EnableLog", rs.getString(21)));
                            strBuff.append(outputXML.writeValueOf("DocumentLock", rs.getString(22)));

                            strBuff.append(outputXML.writeValueOf("Comment", rs.getString(24)));
                            strBuff.append(outputXML.writeValueOf("Author", rs.getString(25)));
                            strBuff.append(outputXML.writeValueOf("Author", rs.getString(28)));
                            strBuff.append(outputXML.writeValueOf("DocStatus", rs.getString(29)));
                            strBuff.append(outputXML.writeValueOf("ExpiryDateTime", rs.getString(30)));
                            strBuff.append(outputXML.writeValueOf("FinalizedFlag", rs.getString(31)));
                            strBuff.append(outputXML.writeValueOf("FinalizedDateTime", rs.getString(32)));
                            strBuff.append(outputXML.writeValueOf("CheckoutStatus", rs.getString(34)));

                            strBuff.append(outputXML.writeValueOf("UsefulInfo", rs.getString(37)));
                            strBuff.append(outputXML.writeValueOf("ACLMoreFlag", rs.getString(39)));
                            strBuff.append(outputXML.writeValueOf("ParentFolderIndex", rs.getString(40)));
                            strBuff.append(outputXML.writeValueOf("DocOrderNo", rs.getString(41)));

                            strBuff.append("</Document>\n");
                        }//end of while loop(rs)
                        strBuff.append("</Documents>\n");

                        // With autocommit off, the drop belongs to the same transaction that is
                        // committed or rolled back below.
                        sql = " DROP TABLE  " + tableName;
                        stmt1.execute(sql);
                        } finally {
                            // stmt1 is closed in its own finally block, so it is released even if
                            // reading or dropping fails.
                            stmt1.close();
                        }
                    }
                }//end of if ret not empty
            }
            strBuff.append(outputXML.closeOutputFile("NGOChangeDocumentOrder"));

            // A negative status, or a missing result that left the code at -1, rolls back whatever
            // the procedure changed.
            if(returnCode >= 0) {
                con.commit();
            } else 
            {
                con.rollback();
            }
        } catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1003;
            errDesc = e.getMessage();
        } catch (NumberFormatException ne) {
            DatabaseTransactionServer.errorlog.debug("",ne);
            errCode = -1012;
        } catch (NullPointerException ne) {
            DatabaseTransactionServer.errorlog.debug("",ne);
            errCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("",e);
            errCode = -1000;
            errDesc = e.toString();
        } catch (Error err) {
            DatabaseTransactionServer.errorlog.debug("",err);
            errCode = -1000;
            errDesc = err.toString();
        } finally {
            try {
                // After any caught exception, the transaction is rolled back before the statement
                // is closed.
                if (errCode != 0) {
                    con.rollback();
                }
                if(pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                // A failure while rolling back or closing is thrown as -1001 and takes the place
                // of any earlier error code.
                throw new JTSException(-1001, e.toString());
            }
            if (errCode != 0) {
                throw new JTSException(errCode, errDesc);
            }
        }
        // This line is reached only when no exception was caught, so strBuff has been built.
        return strBuff.toString();
    }
    
}
