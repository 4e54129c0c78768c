/*
 * Updates the index-field data of a folder or document through the PRTModifyFolDocData stored
 * procedure. Each Field element's IndexId and IndexValue are joined with separator characters and
 * packed into up to thirty string parameters; unused positions are sent as NULL. The status comes
 * from output parameter 37, and for code -50137 the offending field name comes from output
 * parameter 36. Failures are logged and rethrown as JTSException codes after the statement is
 * closed.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOModifyFoldDocData extends NGOServerInterface {

    public String execute(Connection con, XMLParser parser, XMLGenerator generator)throws JTSException{
        StringBuffer outputXML = null;
        CallableStatement cstmt = null;
        ResultSet rs = null;
        int mainCode = 0 ;
        String subCode = null;
        try
        {
            int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
            // Only the first character of ObjectType is used; an empty value throws
            // StringIndexOutOfBoundsException and gives code -1000.
            char objectType = new String(parser.getValueOf("ObjectType")).charAt(0);
            int objectIndex = Integer.parseInt(parser.getValueOf("ObjectIndex"));
            // The number of Field elements drives the packing loop below.
            int noOfFields = parser.getNoOfFields("Field");

            // Thirty-seven placeholders: five inputs, thirty packed field-data strings (6 to 35)
            // and two outputs (36 and 37).
            cstmt = con.prepareCall("exec PRTModifyFolDocData ?,?,?,?," +
                                                             "?,?,?,?,?,?,?,?,?,?," +
                                                             "?,?,?,?,?,?,?,?,?,?," +
                                                             "?,?,?,?,?,?,?,?,?,?" + 
                                                             ",?,?,?");

            cstmt.setInt(1, userDBId);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            // The type character is sent followed by a space, so "F" is sent as "F ".
            cstmt.setString(3, String.valueOf(objectType) + ' ');

            cstmt.setInt(4, objectIndex);

            cstmt.setInt(5, noOfFields);

            StringBuffer data = new StringBuffer(255);
            StringBuffer field = new StringBuffer(255);
            // i is the next field-data parameter to bind, starting at 6, and noOfCharms is the
            // char count already held in data.
            int i = 6, noOfCharms = 0;
            int index = -1;
            int fieldLen = 0;
            int startIndex = 0;
            int endIndex = 0;
            if (noOfFields > 0)
            {
                // pack "IndexId<255>IndexValue<252>" entries into parameters 6..35, at most 255 chars each
                for (index = 0; index < noOfFields; index++)
                {
                    // Each search starts at the previous field's end index, so the Field elements
                    // are read in document order.
                    startIndex = parser.getStartIndex("Field",endIndex,0);
                    endIndex = parser.getEndIndex("Field",startIndex,0);
                    field.append(parser.getValueOf("IndexId",startIndex, endIndex));
                    field.append(JTSConstant.Char255);
                    field.append(parser.getValueOf("IndexValue",startIndex, endIndex));
                    field.append(JTSConstant.Char252);
                    fieldLen = field.length();
                    // A field joins the current buffer while the total stays within 255 chars. For
                    // example, with 200 chars held, a 60-char field makes 260, so the buffer is
                    // bound to parameter i and the field starts a new buffer.
                    if (noOfCharms + fieldLen <= 255)
                    {
                        data.append(field);
                        noOfCharms = noOfCharms + fieldLen;
                    }
                    else
                    {
                        // When a flush is needed and i is already 35, the loop stops; the buffer
                        // held so far is still bound to parameter 35 below.
                        if (i == 35)
                            break;
                        cstmt.setString(i, data.toString());
                        i++;
                        data = new StringBuffer(255);
                        noOfCharms = 0;
                        data.append(field);
                        noOfCharms = noOfCharms + fieldLen;
                    }
                    // field is cleared after each use, so it only ever holds the current entry.
                    field.setLength(0);

                }
                // The last, partly filled buffer is bound here, because the loop flushes only on
                // overflow.
                cstmt.setString(i, data.toString());
                i++;
            }
            // Every position up to 35 still unbound is set to NULL; with no fields, parameters 6
            // through 35 are all NULL.
            if (i < 36)
            {
                for (; i < 36; i++)
                    cstmt.setNull(i, java.sql.Types.CHAR);
            }

            // Both output parameters must be registered before execute(), or their values cannot
            // be read afterwards.
            cstmt.registerOutParameter(36 , java.sql.Types.CHAR );
            cstmt.registerOutParameter(37 , java.sql.Types.INTEGER );
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
            cstmt.execute();
            int rows = 0;
            int totecount = 0;
            int remrecs = 0;
            // name of the offending index field, returned by the procedure
            String errorField = null;
            rs = cstmt.getResultSet();
            int mode = 0;
            // The status is taken from output parameter 37, not from a result set.
            rows = cstmt.getInt(37);
            outputXML = new StringBuffer(500);
            outputXML.append(generator.createOutputFile("NGOModifyFoldDocData"));
            outputXML.append(generator.writeValueOf("Status", String.valueOf(rows)));
            if (rows < 0)
            {
                outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(rows, con, userDBId)));
                // For code -50137, the procedure names the offending field in output parameter 36,
                // and it is trimmed because the CHAR value is padded.
                if (rows == -50137)
                {
                    errorField = cstmt.getString(36);
                    outputXML.append(generator.writeValueOf("FieldName",cstmt.wasNull()?null:errorField.trim()));
                }
            }
           
            outputXML.append(generator.closeOutputFile("NGOModifyFoldDocData"));
            rs = null;
            data = field = null;
        }
        
        catch (SQLException sqlca)
        {
            DatabaseTransactionServer.errorlog.debug("", sqlca);
            // A SQL failure gives -1003, with the SQLState-based detail when the vendor code is 0
            // and the driver's message otherwise.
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
            // A non-numeric UserDBId or ObjectIndex lands here and gives -1012 with no detail.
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
                // The statement is closed on every path, and a failure while closing is ignored.
                if (cstmt != null)
                    cstmt.close();
                cstmt = null;
            }
            catch (Exception e)
            {
            }
            if (mainCode != 0)
            {
                // Raising the code here, after cleanup, means the return below only runs with a
                // built document.
                throw new JTSException(mainCode, subCode);
            }
        }
        return outputXML.toString();
    }
}
