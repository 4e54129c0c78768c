/*
 * Looks up an object's index by its name. Request values feed the PRTGetIDFromName database
 * function, whose single string result is split on JTSConstant.Char255 into a status and an
 * ObjectIndex and written as XML. A non-negative status commits and a negative one rolls back. A
 * caught exception becomes a JTSException carrying a negative code, and the finally block always
 * rolls back and closes the statement.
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
import java.util.StringTokenizer;

public class NGOGetIDFromName extends NGOServerInterface {

    public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGen) throws JTSException {

        int errCode = 0;
        String errMsg = null;
        ResultSet result = null;
        String outStr;
        String sRes = null;
        StringBuffer sXML = null;
        PreparedStatement ps = null;
        
        try {
            // With auto-commit off, the commit or rollback after the status is read decides
            // whether the function's work is kept.
            con.setAutoCommit(false);

            //Variables for input
            String sObjType;
            String sCreatedByAppName;

            //Parsing of input
            ps = con.prepareStatement("Select PRTGetIDFromName(?,?,?,?,?,?,?,?)");
            // UserDBId has no default: an empty or non-numeric value makes parseInt throw
            // NumberFormatException, reported as -1012.
            ps.setInt(1, Integer.parseInt(sXMLParser.getValueOf("UserDBId")));
            ps.setString(2, DatabaseTransactionServer.hostName);
            sObjType = sXMLParser.getValueOf("ObjectType");
            // ObjectType is passed as given, without trimming or case change; only an empty value
            // becomes NULL.
            if (!sObjType.equals("")) {
                ps.setString(3, sObjType);
            } else {
                ps.setNull(3, java.sql.Types.CHAR);
            }

            // ObjectName is always sent trimmed, so an empty name is sent as "" and not as NULL.
            ps.setString(4, sXMLParser.getValueOf("ObjectName").trim());

            outStr = sXMLParser.getValueOf("Index");
            // Index, PageNo and MainGroupIndex follow one rule: empty becomes NULL, otherwise the
            // text is parsed as an int.
            if (!outStr.equals("")) {
                ps.setInt(5, Integer.parseInt(outStr));
            } else {
                ps.setNull(5, java.sql.Types.INTEGER);
            }

            sCreatedByAppName = sXMLParser.getValueOf("CreatedByAppName");
            if (!sCreatedByAppName.equals("")) {
                ps.setString(6, sCreatedByAppName.trim());
            } else {
                ps.setNull(6, java.sql.Types.CHAR);
            }

            outStr = sXMLParser.getValueOf("PageNo");
            if (!outStr.equals("")) {
                ps.setInt(7, Integer.parseInt(outStr));
            } else {
                ps.setNull(7, java.sql.Types.INTEGER);
            }

            outStr = sXMLParser.getValueOf("MainGroupIndex");
            if (!outStr.equals("")) {
                ps.setInt(8, Integer.parseInt(outStr));
            } else {
                ps.setNull(8, java.sql.Types.INTEGER);
            }

            ps.execute();

            //get the Output
            int iStatus = -1;
            result = ps.getResultSet();
            StringTokenizer st;
            sXML = new StringBuffer(500);
            sXML.append(sXMLGen.createOutputFile("NGOGetIDFromName"));
            if (result != null) {
                if (result.next()) {
                    sRes = result.getString(1);
                }
            }
            // An empty result writes only the opening and closing tags, with no Status element.
            if (!sRes.equals("")) {
                // The first token is the status and the second the index. For example, "0", the
                // separator and "42" give Status 0 and ObjectIndex 42, while "-5" alone gives
                // Status -5 and an Error.
                st = new StringTokenizer(sRes, JTSConstant.Char255);
                if (st.hasMoreTokens()) {
                    iStatus = Integer.parseInt(st.nextToken().trim());
                    sXML.append(sXMLGen.writeValueOf("Status", String.valueOf(iStatus)));
                }
                if (iStatus < 0) {
                    sXML.append(sXMLGen.writeValueOf("Error", JTSDBError.getMessage(iStatus)));
                } else {
                    //append ObjectIndex
                    if (st.hasMoreTokens()) {
                        sXML.append(sXMLGen.writeValueOf("ObjectIndex", st.nextToken().trim()));
                    }
                }
            }
            sXML.append(sXMLGen.closeOutputFile("NGOGetIDFromName"));
            if (iStatus >= 0) {
                con.commit();
            } else {
                con.rollback();
            }

        } catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1003;
            errMsg = e.getMessage();
        } catch (NumberFormatException e) {
            // NumberFormatException and NullPointerException leave errMsg null, so the
            // JTSException carries only the code.
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1012;
        } catch (NullPointerException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errMsg = e.toString();
        } catch (Error e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errMsg = e.toString();
        } finally {
            try {
                // Rollback runs even after a commit. Any failure here or in closing the statement
                // replaces the code with -1000 and the message with that exception's text.
                con.rollback();
                if (ps != null) {
                    ps.close();
                }
            } catch (Exception ignored) {
                DatabaseTransactionServer.errorlog.debug("", ignored);
                errCode = -1000;
                errMsg = ignored.toString();
            }
            // Throwing from finally means the return below runs only when errCode is still 0.
            if (errCode != 0) {
                throw new JTSException(errCode, errMsg);
            }
        }
        return sXML.toString();
    }

}
