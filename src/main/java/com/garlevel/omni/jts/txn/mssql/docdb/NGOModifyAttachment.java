/*
 * Reads an attachment-modify request from the parsed XML input, binds it to the
 * PRTModifyAttachment stored procedure and builds an XML response. Status comes from the first
 * column of the last row of the first result set. A negative status adds an error message, and
 * otherwise each row of a second result set becomes one Attachment element. Failures are logged
 * and mapped to a JTSException code after the statement is closed.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOModifyAttachment extends NGOServerInterface {

    /**
     * Returns the response document, or throws JTSException carrying a main code and an optional
     * detail.
     */
    public String execute(Connection con, XMLParser parser, XMLGenerator generator)throws JTSException{
        StringBuffer outputXML = null;
        CallableStatement cstmt = null;
        ResultSet rs = null;
        int mainCode = 0  ;
        String subCode = null;
        try
        {
            int objectIndex = 0;
            String objectType = null;
            int pageNo = 0;
            String isIndex = null;
            String attachmentName = null;
            String newName = null;
            int locUserDBId = 0;
            cstmt = con.prepareCall("exec PRTModifyAttachment ?,?,?,?,?,?,?,?,?");
            // Each required integer is parsed right before it is bound; a non-numeric value throws
            // NumberFormatException and gives code -1012.
            locUserDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            cstmt.setInt(1, locUserDBId);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            objectIndex = Integer.parseInt(parser.getValueOf("ObjectIndex"));
            cstmt.setInt(3, objectIndex);
            pageNo = Integer.parseInt(parser.getValueOf("PageNo"));
            cstmt.setInt(4, pageNo);

            attachmentName = parser.getValueOf("AttachmentName");
            if (attachmentName.equals(""))
                cstmt.setNull(5, java.sql.Types.CHAR);
            else
            {
                // A one-character name gets a trailing space, so "a" is sent as "a "; an empty
                // name is sent as NULL.
                if (attachmentName.length() != 1)
                    cstmt.setString(5, attachmentName);
                else
                    cstmt.setString(5, attachmentName + ' ');
            }
            objectType = parser.getValueOf("ObjectType");
            // ObjectType is sent as NULL only when the parser returns null; an empty string is
            // sent as an empty string.
            if (objectType == null)
                cstmt.setNull(6, java.sql.Types.CHAR);
            else
                cstmt.setString(6, objectType);
            // ISIndex has the form "<siteId>#<volumeId>"
            isIndex = parser.getValueOf("ISIndex");
            // The value is split at its first '#', so "3#7" gives siteId "3" and volId "7".
            // Without a '#', substring(0, -1) throws StringIndexOutOfBoundsException, which is
            // reported as -1000.
            int index = isIndex.indexOf("#");
            String siteId = isIndex.substring(0,index);
            String volId = isIndex.substring(index+1,isIndex.length());
           // A site or volume id of zero or less is sent as NULL, so "0#0" sends NULL for both
           // parameters.
           if (Integer.parseInt(siteId) > 0)
                cstmt.setInt(7, Integer.parseInt(siteId));
            else
                cstmt.setNull(7, java.sql.Types.INTEGER);  
            if (Integer.parseInt(volId) > 0)
                cstmt.setInt(8, Integer.parseInt(volId));
            else
                cstmt.setNull(8, java.sql.Types.INTEGER);
            newName = parser.getValueOf("NewObjectName");
            // An empty new name is sent as NULL, which the procedure receives instead of a rename.
            if (!newName.equals(""))
                cstmt.setString(9, newName);
            else
                cstmt.setNull(9, java.sql.Types.CHAR);

            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
            cstmt.execute();
            int rows = 0;
            rs = cstmt.getResultSet();
            // rows keeps column 1 of the last row; when there is no result set or no row, it stays
            // 0.
            if (rs != null)
            {
                while (rs.next())
                    rows = rs.getInt(1);
            }
            outputXML = new StringBuffer(500);
            outputXML.append(generator.createOutputFile("NGOModifyAttachment"));
            outputXML.append(generator.writeValueOf("Status", String.valueOf(rows)));
            // The error text is looked up from the status code with the connection and the user's
            // database id.
            if (rows < 0)
                outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(rows, con, locUserDBId)));
            else 
            {

                String tempindex;
                String tmps;
                // Each row of the second result set is written inside a literal Attachment
                // element.
                if (cstmt.getMoreResults())
                {
                    rs = cstmt.getResultSet();
                    while (rs.next())
                    {
                        outputXML.append("<Attachment>\n");
                        tempindex=rs.getString(2);
                        outputXML.append(generator.writeValueOf("ObjectIndex",rs.wasNull()?null:tempindex.trim()));
                        tmps=rs.getString(3);
                        outputXML.append(generator.writeValueOf("ObjectType",rs.wasNull()?null:tmps.trim()));
                        tempindex=rs.getString(4);
                        outputXML.append(generator.writeValueOf("PageNo",rs.wasNull()?null:tempindex.trim()));
                        tmps=rs.getString(5);
                        // ISIndex is rebuilt as "<column 5>#<column 6>", so 3 and 7 give "3#7",
                        // and a NULL column 5 gives "null#7".
                        tmps = (tmps==null)?"null#":tmps+"#";
                        tmps=tmps+rs.getString(6);
                        // wasNull() here reflects column 6, the last column read, so ISIndex is
                        // written as null only when the volume column is NULL.
                        outputXML.append(generator.writeValueOf("ISIndex",rs.wasNull()?null:tmps.trim()));
                        tmps = rs.getString(7);
                        outputXML.append(generator.writeValueOf("AttachmentName",rs.wasNull()?null:tmps.trim()));
                        outputXML.append("</Attachment>\n");
                    }
                }
            } 
            // rs is the last result set fetched, which is the second one when it was read.
            rs.close();
            rs = null;
            outputXML.append(generator.closeOutputFile("NGOModifyAttachment"));
            rs = null;
        }
         catch (SQLException sqlca)
        {
            DatabaseTransactionServer.errorlog.debug("", sqlca);
            // The SQL error detail follows the same rule in every handler: code 0 maps the
            // SQLState through JTSSQLError, and any other code uses the driver's message.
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
            // -1012 marks a non-numeric request value, including a non-numeric part of ISIndex.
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
                // Close failures are swallowed so they cannot replace the outcome decided above.
                if (cstmt != null)
                    cstmt.close();
                cstmt = null;
            }
            catch (Exception e)
            {
            }
            if (mainCode != 0)
            {
                // The exception is thrown from finally, after the statement is closed, so the
                // return below runs only on success.
                throw new JTSException(mainCode, subCode);
            }
        }
        return outputXML.toString();
    }
}
