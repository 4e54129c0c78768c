/*
 * Reads an annotation-modify request from the parsed XML input, binds its values to the
 * PRTModifyAnnotation stored procedure and turns the procedure's result sets into an XML response.
 * The first column of the first result set's first row becomes Status. Four lock-related codes add
 * lock details, other negative codes add an error message looked up for the code, and any other
 * status reads a second result set, one annotation per row. Any exception is logged and turned
 * into a JTSException whose main code depends on the exception type, after the statement is
 * closed.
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

public class NGOModifyAnnotation extends NGOServerInterface{
	
	/**
	 * Returns the finished response document, or throws JTSException; it never returns a partial
	 * document.
	 */
	public String execute(Connection con, XMLParser parser, XMLGenerator generator)throws JTSException
    {
        StringBuffer outputXML = null;
        CallableStatement cstmt = null;
        ResultSet rs = null;
        // mainCode stays 0 on success; each catch sets it to a nonzero code, and the finally block
        // turns it and subCode into the thrown JTSException.
        int mainCode = 0;
        String subCode = null;
        try
        {
            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            int docIndex = Integer.parseInt(parser.getValueOf("DocumentIndex"));
            String temps = parser.getValueOf("VersionNo");
            // An empty VersionNo becomes "0.0". Otherwise the value keeps at most one digit after
            // its first '.', so "2.37" becomes "2.3" and "7" stays "7". A non-numeric value makes
            // the BigDecimal constructor throw NumberFormatException, which gives code -1012.
            String tmpstr = (temps.equals("")) ? "0.0" : (temps.indexOf('.') < 0 ? temps : temps.substring(0, Math.min(temps.indexOf('.') + 2, temps.length())));   
            BigDecimal versionNo = new BigDecimal(tmpstr);
            String tstr = parser.getValueOf("OwnerIndex");
            // OwnerIndex and LimitCount default to 0 when the tag is empty.
            int ownerIndex = tstr.equals("") ? 0 : Integer.parseInt(tstr);
            tstr = parser.getValueOf("LimitCount");
            int limitCount = tstr.equals("") ? 0 : Integer.parseInt(tstr);
            // The thirteen placeholders are bound in order below, and each optional value is sent
            // as SQL NULL when it is absent.
            cstmt = con.prepareCall("exec PRTModifyAnnotation ?,?,?,?,?,?,?,?,?,?,?,?,?");
            cstmt.setInt(1, userDBId);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            cstmt.setInt(3, docIndex);
            cstmt.setInt(4, Integer.parseInt(parser.getValueOf("AnnotGroupIndex")));
            temps = parser.getValueOf("AnnotGroupName");
            if (temps.equals(""))
                cstmt.setNull(5, java.sql.Types.CHAR);
            else
            {
                // A one-character group name gets a trailing space, so "A" is sent as "A "; longer
                // names are sent unchanged.
                if (temps.length() != 1)
                    cstmt.setString(5, temps);
                else
                    cstmt.setString(5, temps + ' ');
            }
            temps = parser.getValueOf("AccessType");
            // AccessType is sent as NULL only when it is the single NUL character; an empty value
            // is sent as an empty string.
            if (temps.equals("\0"))
                cstmt.setNull(6, java.sql.Types.CHAR);
            else
                cstmt.setString(6, String.valueOf(temps));
            // The annotation text is streamed as characters with its char length; an empty text is
            // sent as LONGVARCHAR NULL.
            temps = parser.getValueOf("AnnotationBuffer");
            if (!temps.equals(""))
                cstmt.setCharacterStream(7, new java.io.StringReader(temps), temps.length());
            else
                cstmt.setNull(7,java.sql.Types.LONGVARCHAR);
            temps = parser.getValueOf("AnnotationData");
            if (temps.length() > 0)
                cstmt.setBinaryStream(8, new java.io.ByteArrayInputStream(temps.getBytes()), temps.getBytes().length);
            else
                cstmt.setNull(8,java.sql.Types.LONGVARBINARY);
            cstmt.setBigDecimal(9, versionNo);
            cstmt.setInt(10, ownerIndex);
            // A limit of zero or less, including an empty LimitCount tag, is sent as NULL.
            if (limitCount <= 0)
                cstmt.setNull(11,java.sql.Types.INTEGER);
            else
                cstmt.setInt(11, limitCount);
            temps = parser.getValueOf("FinalizedFlag");
            if (temps.equals(""))
                cstmt.setNull(12, java.sql.Types.CHAR);
            else
                cstmt.setString(12, String.valueOf(temps));
            temps = parser.getValueOf("MajorVersion");
            if (temps.equals(""))
                cstmt.setNull(13, java.sql.Types.CHAR);
            else
                cstmt.setString(13, temps);
            // The query timeout is looked up per cabinet through the server's property singleton.
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
            cstmt.execute();
            int totalrecscount = 0;
            int remrecscount = 0;
            char[] temparr = new char[512];
            int readBytes = 0;
            rs = cstmt.getResultSet();
            int rows = 0;
            outputXML = new StringBuffer(500);
            outputXML.append(generator.createOutputFile("NGOModifyAnnotation"));
            // Only the first row of the first result set is read.
            if (rs.next())
            {
                // Column 1 holds the status code; rows stays 0 when the first result set has no
                // row.
                rows=rs.getInt(1);
                outputXML.append(generator.writeValueOf("Status", String.valueOf(rows)));
                // For a non-negative status, column 2 is the owner and column 4 the user's rights;
                // column 3 is not read on this path.
                if (rows >= 0)
                {
                    temps = rs.getString(2);
                    outputXML.append(generator.writeValueOf("Owner", rs.wasNull() ? null : temps.trim()));
                    temps = rs.getString(4);
                    outputXML.append(generator.writeValueOf("LoginUserRights", rs.wasNull() ? null : temps.trim()));
                }
            }
            // lock-related failures carry the locking user and a lock message
            if (rows == -50021
                  || rows == -50026
                  || rows == -50147
                  || rows == -50190) 
            {
                // On these lock codes, column 2 is read as the locking user's id and column 3 as
                // the lock message.
                outputXML.append(generator.writeValueOf("LockByUser", String.valueOf(rs.getInt(2))));
                temps=rs.getString(3);
                temps=(rs.wasNull())?null:temps.trim();
                outputXML.append(generator.writeValueOf("LockMessage",temps));
                // The Error text is the lock message when the procedure returned one, and
                // otherwise the message looked up for the code.
                if(temps==null)
                    outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(rows, con, userDBId)));
                else
                    outputXML.append(generator.writeValueOf("Error",temps));
            }
            else if (rows < 0)
                outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(rows, con, userDBId)));
            else if (cstmt.getMoreResults())
            {
                // Each row of the second result set describes one annotation, and its values are
                // appended in sequence without a wrapping element.
                rs = cstmt.getResultSet();
                while (rs.next())
                {
                    outputXML.append(generator.writeValueOf("PageNo", String.valueOf(rs.getInt(2))));
                    outputXML.append(generator.writeValueOf("AnnotGroupIndex", String.valueOf(rs.getInt(3))));
                    temps = rs.getString(4);
                    outputXML.append(generator.writeValueOf("AnnotGroupName", rs.wasNull() ? null : temps.trim()));
                    temps = rs.getString(5);
                    outputXML.append(generator.writeValueOf("AccessType", rs.wasNull() ? null : temps.trim()));
                    // Column 8 is read through a character stream in 512-char chunks; a null
                    // stream leaves sb empty.
                    java.io.Reader characterStream = rs.getCharacterStream(8);
                    StringBuffer sb = new StringBuffer();
                    while (characterStream != null && (readBytes = characterStream.read(temparr)) != -1)
                    {
                        sb.append(new String(temparr, 0, readBytes));
                    }
                    // wasNull() reports on column 8, the last column read, so a NULL buffer is
                    // written as null rather than as an empty string.
                    outputXML.append(generator.writeValueOf("AnnotationBuffer", rs.wasNull() ? null : sb.toString()));

                    temps = rs.getString(10);
                    outputXML.append(generator.writeValueOf("AnnotationType", rs.wasNull() ? null : temps.trim()));
                    temps = rs.getString(11);
                    outputXML.append(generator.writeValueOf("CreationDateTime", rs.wasNull() ? null : temps.trim()));
                    temps = rs.getString(12);
                    outputXML.append(generator.writeValueOf("RevisedDateTime", rs.wasNull() ? null : temps.trim()));
                    temps = rs.getString(13);
                    outputXML.append(generator.writeValueOf("FinalizedFlag", rs.wasNull() ? null : temps.trim()));
                    temps = rs.getString(14);
                    outputXML.append(generator.writeValueOf("FinalizedDateTime", rs.wasNull() ? null : temps.trim()));
                    // getInt returns 0 for SQL NULL, so a missing FinalizedBy is written as "0".
                    outputXML.append(generator.writeValueOf("FinalizedBy", String.valueOf(rs.getInt(15))));
                }
            }
            // The closing tag is added only on the success path; a failure throws instead of
            // returning a document.
            outputXML.append(generator.closeOutputFile("NGOModifyAnnotation"));
            rs = null;
        }
        catch (SQLException sqlca)
        {
            DatabaseTransactionServer.errorlog.debug("", sqlca);
            mainCode = -1003;
            // Vendor error code 0 means the driver supplied only a SQLState, so the detail is the
            // JTSSQLError text for that state followed by the state itself; otherwise the detail
            // is the driver's message.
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
            // Any failed integer or BigDecimal parse of a request value ends up here, with no
            // subCode.
            mainCode = -1012;
        }
        catch (NullPointerException NullPointer)
        {
            DatabaseTransactionServer.errorlog.debug("", NullPointer);
            // A NullPointerException is reported as -1001 with no subCode.
            mainCode = -1001;
        }
        catch (Exception ex)
        {
            DatabaseTransactionServer.errorlog.debug("", ex);
            // Any other exception gives -1000, with the exception's text as the detail.
            mainCode = -1000;
            subCode = ex.toString();
        }
        catch (Error err)
        {
            DatabaseTransactionServer.errorlog.debug("", err);
            // Errors such as OutOfMemoryError are also caught and reported as -1000 instead of
            // propagating.
            mainCode = -1000;
            subCode = err.toString();
        }
        finally
        {
            try
            {
                // Close failures are ignored, so they cannot replace the result or the
                // JTSException thrown below.
                if (cstmt != null)
                    cstmt.close();
                cstmt = null;
            }
            catch (Exception e)
            {
            }
            if (mainCode != 0)
            {
                throw new JTSException(mainCode, subCode);
            }
        }
        // This line is reached only when mainCode is 0, so outputXML has been built by then.
        return outputXML.toString();
    }

}
