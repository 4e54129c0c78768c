/*
 * Calls the PRTChangeFormProperty stored procedure to update a form's name, type, comment,
 * creation time and buffer from the request XML, then turns its result sets into an XML reply. The
 * first row of the first result set carries the status and, for four specific codes, also a
 * LockByUser value and a lock message. When the status is not negative, a second result set
 * supplies one row per form, each written as a Form element with its fields. The form buffer is
 * encoded with the server charset when sent and decoded with the same charset when read back.
 * Failures are logged, the statement is closed, and a JTSException is thrown with a code chosen by
 * exception type.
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOChangeFormProperty extends NGOServerInterface {



    public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator)
            throws JTSException {
        CallableStatement callableStatement = null;
        int userDBId = 0;
        StringBuffer outputXMLBuff = null;
        // Byte count of the latest read while copying each form buffer stream; -1 ends the copy.
        int numRead;
        int errCode = 0;
        String errDesc = null;

        try {

            userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));

            // Zero stands for no DuplicateName value; otherwise only its first character is kept,
            // so "Yes" becomes 'Y' and is sent in parameter 9.
            char cDuplicateName = 0;
            String DuplicateName = xmlParser.getValueOf("DuplicateName");
            if (!DuplicateName.equals(""))
                cDuplicateName = DuplicateName.charAt(0);

            // NameLength is trimmed and parsed; both an empty value and "0" end up as 0 and are
            // sent as NULL in parameter 10.
            int iNameLength = 0;
            String NameLength = xmlParser.getValueOf("NameLength");
            if (NameLength.equals(""))
                iNameLength = 0;
            else
                iNameLength = Integer.parseInt(NameLength.trim());

            // The ten placeholders are user id, host, creation time, form index, name, type,
            // comment, form buffer, duplicate-name character and name length.
            callableStatement = connection
                    .prepareCall("exec PRTChangeFormProperty ?,?,?,?,?,?,?,?,?,?");

            // Set the input params ...
            callableStatement.setInt(1, userDBId);
            callableStatement.setString(2, DatabaseTransactionServer.hostName);

            String strCreationDateTime = new String();

            // An empty CreationDateTime is bound as a CHAR NULL; any other text is passed through
            // unchanged.
            strCreationDateTime = xmlParser.getValueOf("CreationDateTime");
            if (strCreationDateTime.equals(""))
                callableStatement.setNull(3, java.sql.Types.CHAR);
            else
                callableStatement.setString(3, strCreationDateTime);

            int intFormIndex = 0;
            // FormIndex is required: it is trimmed and parsed with no empty check, so an empty
            // value raises NumberFormatException and gives code -1012.
            intFormIndex = Integer.parseInt(xmlParser.getValueOf("FormIndex").trim());
            callableStatement.setInt(4, intFormIndex);

            String strFormName = xmlParser.getValueOf("FormName");
            if (strFormName.equals(""))
                callableStatement.setNull(5, java.sql.Types.CHAR);
            else
                callableStatement.setString(5, strFormName);

            String strFormType = xmlParser.getValueOf("FormType");
            if (strFormType.equals(""))
                callableStatement.setNull(6, java.sql.Types.CHAR);
            else
                callableStatement.setString(6, strFormType);

            String strComment = xmlParser.getValueOf("Comment");
            if (strComment.equals(""))
                callableStatement.setNull(7, java.sql.Types.CHAR);
            else
                callableStatement.setString(7, strComment);

            int intFormBufferLength = 0;
            // Retrieve the Form Buffer from the XML
            String FormBuffer = xmlParser.getValueOf("FormBuffer");
            // The emptiness test uses the character count, but the length bound below is the
            // encoded byte count, which can be larger in a multi-byte charset.
            intFormBufferLength = FormBuffer.length();
            if (intFormBufferLength > 0) {
                // Variables that store the raw and converted data.
                byte rawData[] = null;
                rawData = new byte[intFormBufferLength];
                byte convertedData[];
                // Convert the data using the server charset
                convertedData = FormBuffer.getBytes(DatabaseTransactionServer.charSet);

                // Get the input stream for the convert data.
                InputStream is = new ByteArrayInputStream(convertedData);


                callableStatement.setBinaryStream(8, is, convertedData.length);
            } else
                callableStatement.setNull(8, java.sql.Types.LONGVARBINARY);


            if (cDuplicateName != 0)
                callableStatement.setString(9, String.valueOf(cDuplicateName));
            else
                callableStatement.setNull(9, java.sql.Types.CHAR);

            if (iNameLength != 0)
                callableStatement.setInt(10, iNameLength);

            else
                callableStatement.setNull(10, java.sql.Types.INTEGER);


            // Query timeout configured for the cabinet
            callableStatement.setQueryTimeout(ServerProperty.getReference()
                    .getQueryTimeout(xmlParser.getValueOf("CabinetName")));

            callableStatement.execute();

            // Starts at -1 so that, with no result set or no row, no Status element is written and
            // the form listing below is skipped.
            int intStatus = -1;
            int intLockedBy = 0;

            String strVal = new String();
            // A single 512-byte read buffer is shared by every form row; for example, a 1300-byte
            // form buffer is copied in reads of 512, 512 and 276 bytes.
            byte inStrVal[] = new byte[512];
            // Construct the output XML
            outputXMLBuff = new StringBuffer(500);
            outputXMLBuff.append(xmlGenerator
                    .createOutputFile("NGOChangeFormProperty"));

            // Results are read in order: the status set first, then getMoreResults moves on to the
            // form rows.
            ResultSet rsetValues = callableStatement.getResultSet();

            // Only the first row carries the status
            if (rsetValues != null && rsetValues.next()) {
                intStatus = rsetValues.getInt(1);
                outputXMLBuff.append(xmlGenerator.writeValueOf(
                        "Status", String
                                .valueOf(intStatus)));

                if (intStatus < 0) {
                    // For these four codes the row also holds a value in column 2, written as
                    // LockByUser, and text in column 3, written as LockMessage.
                    if (intStatus == -50021 || intStatus == -50026 || intStatus == -50147
                            || intStatus == -50190) {
                        // retrieve the locked by
                        intLockedBy = rsetValues.getInt(2);
                        // get the locked by message
                        strVal = rsetValues.getString(3);
                        if (rsetValues.wasNull())
                            strVal = null;
                        else
                            strVal = strVal.trim();
                        outputXMLBuff.append(xmlGenerator.writeValueOf(
                                "LockByUser", String
                                        .valueOf(intLockedBy)));
                        outputXMLBuff.append(xmlGenerator.writeValueOf(
                                "LockMessage", strVal));

                        // The stored message is preferred as the Error text; only when that column
                        // is NULL does JTSDBError supply a message for the status.
                        if (strVal == null)
                            outputXMLBuff
                                    .append(xmlGenerator
                                            .writeValueOf(
                                                    "Error",
                                                    JTSDBError
                                                            .getMessage(
                                                                    intStatus,
                                                                    connection,
                                                                    userDBId)));
                        else
                            outputXMLBuff.append(xmlGenerator.writeValueOf(
                                    "Error", strVal));
                    } else
                        outputXMLBuff.append(xmlGenerator.writeValueOf(
                                "Error", JTSDBError
                                        .getMessage(intStatus, connection,
                                                userDBId)));
                }
            }
            // Form rows are read only when the status is zero or positive and the procedure
            // returned another result set.
            if (intStatus >= 0 && callableStatement.getMoreResults() == true) {
                rsetValues = callableStatement.getResultSet();

                while (rsetValues.next()) {
                    // Each row becomes one Form element; NULL name, date and comment columns
                    // become empty strings, while UserName and LockMessage pass null on to
                    // writeValueOf.
                    outputXMLBuff.append("<Form>\n");
                    outputXMLBuff.append(xmlGenerator.writeValueOf("FormIndex",
                            String.valueOf(rsetValues.getInt(1))));

                    // Set name
                    String strFormVal = rsetValues.getString(2);
                    if (rsetValues.wasNull())
                        strFormVal = "";
                    else
                        strFormVal = strFormVal.trim();

                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "FormName", strFormVal));

                    // Set the form type
                    char cFormType;
                    // Only the first character of a non-NULL type is kept.
                    strFormVal = rsetValues.getString(3);
                    // A NULL type is written as an empty value.
                    if (rsetValues.wasNull())
                        cFormType = 0;
                    else
                        cFormType = strFormVal.charAt(0);
                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "FormType", (cFormType == 0) ? "" : String
                                    .valueOf(cFormType)));

                    // Set the Owner string
                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "Owner", String
                                    .valueOf(rsetValues.getInt(4))));

                    // Set the Creation timestamp
                    strFormVal = rsetValues.getString(5);
                    if (rsetValues.wasNull())
                        strFormVal = "";
                    else
                        strFormVal = strFormVal.trim();

                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "CreationDateTime", strFormVal));

                    // Set the RevisedDate Timestamp
                    strFormVal = rsetValues.getString(6);
                    if (rsetValues.wasNull())
                        strFormVal = "";
                    else
                        strFormVal = strFormVal.trim();

                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "RevisedDateTime", strFormVal));

                    // Set AccessedDate Timestamp
                    strFormVal = rsetValues.getString(7);
                    if (rsetValues.wasNull())
                        strFormVal = "";
                    else
                        strFormVal = strFormVal.trim();
                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "AccessedDateTime", strFormVal));

                    // Set the Data definition index
                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "DataDefIndex", String
                                    .valueOf(rsetValues.getInt(8))));

                    // Set comment
                    strFormVal = rsetValues.getString(9);
                    if (rsetValues.wasNull())
                        strFormVal = "";
                    else
                        strFormVal = strFormVal.trim();

                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "Comment", strFormVal));

                    // Set the form buffer
                    StringBuffer strFormBuffer = new StringBuffer();
                    ByteArrayOutputStream formBytes = new ByteArrayOutputStream();
                    // The whole binary column is collected in memory before decoding, so a
                    // multi-byte character split across two 512-byte reads still decodes
                    // correctly.
                    InputStream inStr = rsetValues.getBinaryStream(10);
                    while ((numRead = inStr.read(inStrVal)) != -1) {
                        formBytes.write(inStrVal, 0, numRead);
                    }
                    strFormBuffer.append(new String(formBytes.toByteArray(), DatabaseTransactionServer.charSet));

                    // Unlike the other fields, FormBuffer is written with the extra "Binary"
                    // argument to writeValueOf.
                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "FormBuffer", strFormBuffer
                                    .toString()
                            , "Binary"));


                    // Set datadefname
                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "DataDefName", rsetValues.getString(
                                    11).trim()));

                    // Set the username
                    strFormVal = rsetValues.getString(12);
                    if (rsetValues.wasNull())
                        strFormVal = null;
                    else
                        strFormVal = strFormVal.trim();

                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "UserName", strFormVal));

                    // Set the locked flag
                    char cLocked;
                    strFormVal = rsetValues.getString(13);
                    // A NULL Locked column gives char 0, which String.valueOf turns into a
                    // one-character string rather than an empty value.
                    if (rsetValues.wasNull())
                        cLocked = 0;
                    else
                        cLocked = strFormVal.charAt(0);
                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "Locked", String
                                    .valueOf(cLocked)));

                    // Set the locked by int
                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "LockedBy", String
                                    .valueOf(rsetValues.getInt(14))));

                    // Set the lock message
                    strFormVal = rsetValues.getString(15);
                    if (rsetValues.wasNull())
                        strFormVal = null;
                    else
                        strFormVal = strFormVal.trim();
                    outputXMLBuff.append(xmlGenerator.writeValueOf(
                            "LockMessage", strFormVal));


                    // Close the form tag
                    outputXMLBuff.append("</Form>\n");
                }
            }

            outputXMLBuff.append(xmlGenerator
                    .closeOutputFile("NGOChangeFormProperty"));


            // Closing here and clearing the reference keeps the finally block from closing the
            // statement a second time.
            callableStatement.close();
            callableStatement = null;
        } catch (SQLException sqle) {
            DatabaseTransactionServer.errorlog.debug("", sqle);
            errCode = -1003;
            // With a zero vendor code, only SQL state 08S01 gets a description, built from
            // JTSSQLError plus the state; other zero-code states leave errDesc null, and a nonzero
            // code uses the driver's message.
            if (sqle.getErrorCode() == 0) {
                if (sqle.getSQLState().equalsIgnoreCase("08S01"))
                    errDesc = new JTSSQLError(sqle.getSQLState()).getMessage()
                            + "(SQL State : " + sqle.getSQLState() + ")";
            } else
                errDesc = sqle.getMessage();

        } catch (NumberFormatException nfe) {
            DatabaseTransactionServer.errorlog.debug("", nfe);
            errCode = -1012;
        } catch (NullPointerException npe) {
            DatabaseTransactionServer.errorlog.debug("", npe);
            // As with number parse failures, only the code is set and the description stays null.
            errCode = -1001;
        } catch (Exception e) {

            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1000;
            errDesc = e.toString();
        } catch (Error err) {

            // Errors are converted without logging, so callers receive a JTSException for them as
            // well.
            errCode = -1000;
            errDesc = err.toString();
        } finally {
            try {
                if (callableStatement != null)
                    callableStatement.close();
            } catch (Exception e) {
            }

            // Runs after the close on every path; a nonzero code from any catch block becomes the
            // thrown JTSException, so the return below runs only on success.
            if (errCode != 0)
                throw new JTSException(errCode, errDesc);

        }
        return outputXMLBuff.toString();
    }
}
