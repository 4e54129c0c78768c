/*
 * Calls the database function PRTPurgeLog in one transaction to purge log entries chosen by the
 * request's filters, and returns an XML reply carrying the function's status. execute reads each
 * filter from the parser, turns repeated numeric fields into parenthesised comma lists and absent
 * fields into SQL NULLs, runs the call, then decodes the first column of the single result row. A
 * non-negative status commits and anything else rolls back. Any exception becomes a numeric code,
 * which is thrown as a JTSException only after the finally block has rolled back and closed the
 * statement.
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

public class NGOPurgeLog extends NGOServerInterface {

    @Override
    public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException 
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        char OBJECTTYPE = 0;        
        // code stays 0 on success; each catch sets it, and a nonzero value after the finally block
        // is what makes execute throw instead of return.
        int code = 0;
        String msg = null;
        StringBuffer outputXML = null;
        try {

            // Auto-commit is turned off so the purge only becomes permanent through the explicit
            // commit below, when the status is non-negative.
            con.setAutoCommit(false);

                pstmt = con.prepareStatement("Select PRTPurgeLog(?,?,?,?,?,?,?,?,?,?)");


                pstmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
                pstmt.setString(2, DatabaseTransactionServer.hostName);


                // Each occurrence is trimmed and parsed as a long, so a non-numeric value aborts
                // the call with -1012; the values are joined by commas, e.g. ActionId 5 and 12
                // become "5,12".
                int actionIDCounter = parser.getNoOfFields("ActionId");
                int i;
                StringBuilder sbActionID = new StringBuilder();
                String actionIDStr = "";
                if (actionIDCounter > 0) {
                        // The first occurrence comes from getFirstValueOf, and the loop then reads
                        // the remaining count minus one with getNextValueOf.
                        sbActionID.append(Long.parseLong(parser.getFirstValueOf("ActionId").trim()));
                        for (i = 1; i < actionIDCounter; i++) {
                                sbActionID.append(",");
                                sbActionID.append(Long.parseLong(parser.getNextValueOf("ActionId").trim()));
                        }
                        actionIDStr = sbActionID.toString();
                }
                // The list is sent wrapped in parentheses, e.g. "(5,12)"; with no ActionId
                // elements the parameter is NULL.
                if (actionIDStr.equals(""))
                	pstmt.setNull(3, Types.LONGVARCHAR);
                else
                	pstmt.setString(3, "(" + actionIDStr + ")");



                // GroupUserIndex, ActionLogId and ObjectIndex below follow the same pattern as
                // ActionId and fill parameters 4, 6 and 7, e.g. "(3)" for a single value, or NULL.
                int uIdCounter = parser.getNoOfFields("GroupUserIndex");
                StringBuilder sbuID = new StringBuilder();
                String uIDStr = "";
                if (uIdCounter > 0) {
                        sbuID.append(Long.parseLong(parser.getFirstValueOf("GroupUserIndex").trim()));
                        for (i = 1; i < uIdCounter; i++) {
                                sbuID.append(",");
                                sbuID.append(Long.parseLong(parser.getNextValueOf("GroupUserIndex").trim()));
                        }
                        uIDStr = sbuID.toString();
                }
                if (uIDStr.equals(""))
                	pstmt.setNull(4, Types.CHAR);
                else
                	pstmt.setString(4, "(" + uIDStr + ")");


                String strGUFLAG = parser.getValueOf("GroupUserFlag");
                // Only the first character of GroupUserFlag is passed; an empty value maps to char
                // 0, which sends NULL.
                char GUFLAG = strGUFLAG.equals("")?0:strGUFLAG.charAt(0);
                if ( GUFLAG == 0 )
                	pstmt.setNull(5, Types.CHAR);
                else
                	pstmt.setString(5, String.valueOf(GUFLAG));
                

                int alIdCounter = parser.getNoOfFields("ActionLogId");
                StringBuilder sbalID = new StringBuilder();
                String alIDStr = "";
                if (alIdCounter > 0) {
                        sbalID.append(Long.parseLong(parser.getFirstValueOf("ActionLogId").trim()));
                        for (i = 1; i < alIdCounter; i++) {
                                sbalID.append(",");
                                sbalID.append(Long.parseLong(parser.getNextValueOf("ActionLogId").trim()));
                        }
                        alIDStr = sbalID.toString();
                }
                if (alIDStr.equals(""))
                	pstmt.setNull(6, Types.LONGVARCHAR);
                else
                	pstmt.setString(6, "(" + alIDStr + ")");


                int objIdCounter = parser.getNoOfFields("ObjectIndex");
                StringBuilder objID = new StringBuilder();
                String objIDStr = "";
                if (objIdCounter > 0) {
                        objID.append(Long.parseLong(parser.getFirstValueOf("ObjectIndex").trim()));
                        for (i = 1; i < objIdCounter; i++) {
                                objID.append(",");
                                objID.append(Long.parseLong(parser.getNextValueOf("ObjectIndex").trim()));
                        }
                        objIDStr = objID.toString();
                }
                if (objIDStr.equals(""))
                	pstmt.setNull(7, Types.CHAR);
                else
                	pstmt.setString(7, "(" + objIDStr + ")");


                String strOT = parser.getValueOf("ObjectType");
                // ObjectType is reduced to its first character in the same way as GroupUserFlag,
                // with NULL when absent.
                OBJECTTYPE = strOT.equals("")?0:strOT.charAt(0);
                if ( OBJECTTYPE == 0 )
                	pstmt.setNull(8, Types.CHAR);
                else
                	pstmt.setString(8, String.valueOf(OBJECTTYPE));


                // Dates are passed through as text without parsing; an empty field sends NULL.
                String DateFrom=parser.getValueOf("DateFrom");
                if( DateFrom.equals("") )
                		pstmt.setNull(9, Types.CHAR);
                else
                		pstmt.setString(9, DateFrom);
                String DateTo=parser.getValueOf("DateTo");
                if( DateTo.equals("") )
            		pstmt.setNull(10, Types.CHAR);
                else
            		pstmt.setString(10, DateTo);


                pstmt.execute();

                String strProc = new String("NGOPurgeLog");
                outputXML = new StringBuffer();
                outputXML.append(gen.createOutputFile(strProc));

                String Error = null;
                StringTokenizer  st;
                // errorCode starts at -1, so a missing row or an empty result string writes no
                // Status element and leads to a rollback.
                int errorCode=-1;
                String strtring="";
                rs = pstmt.getResultSet();

                if (rs != null && rs.next())
                {
                        strtring = rs.getString(1);
                        if (!strtring.equals(""))
                        {
                                // The result is a single string whose tokens are separated by
                                // JTSConstant.Char255; only the first token, the status, is used
                                // here.
                                st = new StringTokenizer(strtring, JTSConstant.Char255);
                                errorCode = Integer.parseInt(st.nextToken().trim());
                                outputXML.append(gen.writeValueOf("Status", String.valueOf(errorCode)));
                                if (errorCode < 0)
                                {
                                        // A negative status is translated to its message through
                                        // JTSDBError and written as an Error element next to
                                        // Status.
                                        Error = JTSDBError.getMessage(errorCode);
                                        outputXML.append(gen.writeValueOf("Error", Error));
                                }
                        }
                }
                outputXML.append(gen.closeOutputFile("NGOPurgeLog"));
                if ((errorCode >= 0))
                {
                        con.commit();
                }
                else
                {
                        con.rollback();
                }
        }
        catch (SQLException e)
        {
                DatabaseTransactionServer.errorlog.debug("", e);
                // SQL failures report -1003 with the driver's message; the other catches use -1012
                // for bad numbers, -1001 for a null value such as a null result string, and -1000
                // for anything else.
                code = -1003;
                msg = e.getMessage();
        }
        catch (NumberFormatException e)
        {
                DatabaseTransactionServer.errorlog.debug("", e);
                code = -1012;
        }
        catch (NullPointerException e)
        {
                DatabaseTransactionServer.errorlog.debug("", e);
                code = -1001;
        }
        catch (Exception e)
        {
                DatabaseTransactionServer.errorlog.debug("", e);
                code = -1000;
                msg = e.toString();
        }
        catch (Error e)
        {
                DatabaseTransactionServer.errorlog.debug("", e);
                code = -1000;
                msg = e.toString();
        }
        finally
        {
                try
                {
                        // The rollback runs on every path: it undoes the work when an exception
                        // skipped the commit, and after a commit there is nothing left for it to
                        // undo.
                        con.rollback();

                        if (pstmt != null)
                        {
                                pstmt.close();
                        }
                }
                catch (Exception e)
                {
                        // A failure here overwrites code with -1000, so even a committed purge is
                        // reported to the caller as an exception.
                        DatabaseTransactionServer.errorlog.debug("", e);
                        code = -1000;
                        msg = e.toString();
                }
        }
        // outputXML is only read when code is 0, which means the try block reached its end and
        // built the reply.
        if (code != 0)
        {
                throw new JTSException(code, msg);
        }
        return outputXML.toString();
    }
}
