/*
 * Updates a document's version number and version comment through the PRTModifyDocumentVersion
 * stored procedure. The procedure's status is returned as XML, with an error message added when
 * the status is negative. Parse, SQL and other failures are logged and rethrown as JTSException
 * codes after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class  NGOModifyDocumentVersion extends NGOServerInterface {

    /**
     * Returns the response document on success; every failure surfaces as JTSException instead.
     */
    public String execute(Connection con, XMLParser parser, XMLGenerator generator)throws JTSException {
        StringBuffer outputXML = null;
        CallableStatement cstmt = null;
        ResultSet rs = null;
        int mainCode = 0 ;
        String subCode = null;
        try
        {
            // UserDBId and DocumentIndex are required integers, and a non-numeric value gives code
            // -1012.
            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            int docIndex = Integer.parseInt(parser.getValueOf("DocumentIndex"));
            String temps = parser.getValueOf("VersionNo");
            // VersionNo is required and keeps one digit after the first '.', so "1.25" becomes
            // 1.2; without a '.' it is kept whole, so "12" stays 12. An empty value is no number
            // and the call fails with -1012.
            int dot = temps.indexOf(".");
            BigDecimal versionNo = new BigDecimal(dot < 0 ? temps : temps.substring(0, Math.min(dot + 2, temps.length())));
            String versionComment = parser.getValueOf("VersionComment", true);
            // The five placeholders take the user id, this server's host name, the document index,
            // the version and the comment, in that order.
            cstmt = con.prepareCall("exec PRTModifyDocumentVersion ?,?,?,?,?");
            cstmt.setInt(1, userDBId);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            cstmt.setInt(3, docIndex);
            cstmt.setBigDecimal(4, versionNo);
            temps = versionComment;
            // An empty comment is sent as NULL, and a one-character comment gets a trailing space,
            // so "x" is sent as "x ".
            if (temps.equals(""))
                cstmt.setNull(5, java.sql.Types.CHAR);
            else if (temps.length() != 1)
                cstmt.setString(5, temps);
            else
                cstmt.setString(5, temps + ' ');
            // The timeout comes from the per-cabinet setting named in the request.
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
            cstmt.execute();
            rs = cstmt.getResultSet();
            int rows = 0;
            // rows ends as column 1 of the last row, and stays 0 when the procedure returns no
            // rows.
            if (rs != null)
            {
                while (rs.next())
                    rows = rs.getInt(1);
            }
            outputXML = new StringBuffer();
            outputXML.append(generator.createOutputFile("NGOModifyDocumentVersion"));
            outputXML.append(generator.writeValueOf("Status", String.valueOf(rows)));
            // A negative status adds the message looked up for that code; a status of zero or more
            // adds nothing beyond Status.
            if (rows < 0)
            {
                outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(rows, con, userDBId)));
            }
            outputXML.append(generator.closeOutputFile("NGOModifyDocumentVersion"));
        }
        catch (SQLException sqlca)
        {
            DatabaseTransactionServer.errorlog.debug("", sqlca);
            // Any SQLException gives -1003; its detail comes from the SQLState when the vendor
            // code is 0, and from the driver message otherwise.
            mainCode = -1003;
            if (sqlca.getErrorCode() == 0)
            {
                JTSSQLError _jtsSQLError = new JTSSQLError(sqlca.getSQLState());
                subCode = _jtsSQLError.getMessage() + "(SQL State : " + sqlca.getSQLState() + ")";
            }
            else
                subCode = sqlca.getMessage();
        }
        catch (NumberFormatException numberformatex)
        {
            DatabaseTransactionServer.errorlog.debug("", numberformatex);
            // Reached for a non-numeric id or version, including an empty VersionNo.
            mainCode = -1012;
        }
        catch (NullPointerException NullPointer)
        {
            DatabaseTransactionServer.errorlog.debug("", NullPointer);
            mainCode = -1001;
        }
        catch (Exception ex)
        {
            DatabaseTransactionServer.errorlog.debug("", ex);
            // Other exceptions and Errors both become -1000 carrying their text.
            mainCode = -1000;
            subCode = ex.toString();
        }
        catch (Error err)
        {
            DatabaseTransactionServer.errorlog.debug("", err);
            mainCode = -1000;
            subCode = err.toString();
        }
        finally
        {
            try
            {
                // Closing is attempted whether or not the call succeeded, and its own failure is
                // ignored.
                if (cstmt != null)
                    cstmt.close();
                cstmt = null;
            }
            catch (Exception e)
            {
            }
            if (mainCode != 0)
            {
                // Thrown only after cleanup, so callers never get a partial document.
                throw new JTSException(mainCode, subCode);
            }
        }
        return outputXML.toString();
    }
}
