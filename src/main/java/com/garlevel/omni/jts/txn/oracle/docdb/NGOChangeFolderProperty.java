/*
 * Applies a folder property change by reading request values from the XML parser, binding them to
 * the PRTChangeFolderProperty stored procedure, and building an XML response from its status and
 * returned cursors. Empty request values are sent as SQL NULL. Index-type fields are packed into
 * one delimited string for parameter 16. When the call returns status 0 and out parameter 22 is
 * non-null, text-type field values are written afterwards with separate UPDATE statements on the
 * data definition table. Every failure is logged and rethrown as a JTSException with a numeric
 * code, so a response string is returned only on success.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOChangeFolderProperty extends NGOServerInterface {
    @Override
    public String execute(Connection con, XMLParser parser, XMLGenerator generator)
        throws JTSException {
        // The three-argument entry point delegates to the four-argument form with 'Y' as the last
        // argument.
        return execute(con, parser, generator, 'Y');

    }

    /**
     * Binds inputs, runs the procedure, turns its out parameters and cursors into XML, and then
     * updates text fields. The catch blocks map failures to codes, and the finally block closes
     * statements and throws.
     */
    public String execute(Connection con, XMLParser parser, XMLGenerator generator, char p_OSE_CloseConnection)
        throws JTSException {

        StringBuffer sbOutputXML = null;
        CallableStatement cstmt = null;
        PreparedStatement pstmt = null;
        String strJTSError = null;
        int nErrorFlag = 0;
        ResultSet rs;
        int nStatus = 0;
        // Becomes true only when out parameter 22 comes back non-null after a non-negative status.
        // It is one of the conditions that allow the text field UPDATEs.
        boolean cFlag=false;
        String strLockMessage = null;
        try {
            int nFieldCount ;
            String strDataDefName;
            StringBuffer sbTempField;
            String strVersionFlag;
            String strComment;
            String strFinalizedFlag;

            String strCabinetName = parser.getValueOf("CabinetName");
            int nNoOfFields = 0;
            int nFieldIndex = 0;
            nErrorFlag = 0;
            // There are 32 placeholders. Parameters 1-19, 28, 31 and 32 are inputs. Parameters
            // 20-27, 29 and 30 are registered as outputs further down.
            cstmt = con.prepareCall("{call PRTChangeFolderProperty(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
            // UserDBId has no empty check, so a missing or non-numeric value throws
            // NumberFormatException and ends as error -1012. The value is also passed to every
            // JTSDBError message lookup.
            int nUserDBID = Integer.parseInt(parser.getValueOf("UserDBId"));
            cstmt.setInt(1, nUserDBID);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            String strAccessDateTime = parser.getValueOf("AccessDateTime");

            if (strAccessDateTime.equals(""))
            {
                cstmt.setNull(3,Types.CHAR );
            }else
            {
                cstmt.setString(3, strAccessDateTime);
            }

            // FolderIndex is parsed without an empty check. Zero or negative is sent as NULL. The
            // raw value is reused later as foldDocIndex in the text field UPDATEs.
            int lFolderIndex = Integer.parseInt(parser.getValueOf("FolderIndex"));

            if ((lFolderIndex) > 0)
            {
                cstmt.setInt(4, lFolderIndex);
            }
            else
            {
                cstmt.setNull(4, Types.INTEGER);
            }

            String strFolderName = parser.getValueOf("FolderName");

            if (strFolderName.equals(""))
            {
                cstmt.setNull(5, Types.CHAR);
            }
            else
            {
                cstmt.setString(5, strFolderName.toString());
            }

            String strOwner = parser.getValueOf("Owner");

            if (strOwner.equals(""))
            {
                cstmt.setNull(6, Types.CHAR);
            }
            else
            {
                cstmt.setString(6, strOwner.toString());
            }

            String strAccessType = parser.getValueOf("AccessType");

            if (!strAccessType.equals(""))
            {
                cstmt.setString(7, strAccessType.toString());
            }
            else
            {
                cstmt.setNull(7, Types.CHAR);
            }

            strVersionFlag = parser.getValueOf("VersionFlag");

            if (!strVersionFlag.equals(""))
            {
                cstmt.setString(8, strVersionFlag);
            }else
            {
                cstmt.setNull(8, Types.CHAR);
            }

            String strExpiryDataTime = parser.getValueOf("ExpiryDateTime");

            if (strExpiryDataTime.equals(""))
            {
                cstmt.setNull(9, Types.CHAR);
            }else
            {
                cstmt.setString(9, strExpiryDataTime);
            }

            strComment = parser.getValueOf("Comment");

            if (strComment.equals(""))
            {
                cstmt.setNull(10, Types.CHAR);
            }else
            {
                cstmt.setString(10, strComment);
            }

            strFinalizedFlag = parser.getValueOf("FinalizedFlag");

            if (!strFinalizedFlag.equals(""))
            {
                cstmt.setString(11, strFinalizedFlag.toString());
            }
            else
            {
                cstmt.setNull(11, Types.CHAR);
            }

            String strImageVolumeIndex = parser.getValueOf("ImageVolumeIndex");
            // An empty index is treated as 0, and any value of 0 or less is sent as NULL.
            int lImageVolumeIndex = strImageVolumeIndex.equals("") ? 0 : Integer.parseInt(strImageVolumeIndex);

            if (lImageVolumeIndex > 0)
            {
                cstmt.setInt(12, lImageVolumeIndex);
            }else
            {
                cstmt.setNull(12, Types.INTEGER);
            }

            strDataDefName = parser.getValueOf("DataDefName");

            if (strDataDefName.equals(""))
            {
                cstmt.setNull(13, Types.CHAR);
            }else
            {
                cstmt.setString(13, strDataDefName.toString());
            }

            String strDataDefIndex = parser.getValueOf("DataDefIndex");
           // Same rule as ImageVolumeIndex: empty becomes 0, and 0 or less is sent as NULL. This
           // variable is overwritten later by column 8 of the returned folder row.
           int nDataDefIndex = strDataDefIndex.equals("") ? 0 : Integer.parseInt(strDataDefIndex);

            if (nDataDefIndex > 0)
            {
                cstmt.setInt(14, nDataDefIndex);
            }
            else
            {
                cstmt.setNull(14, Types.INTEGER);
            }

            int nStartIndex = 0;
            int nEndIndex = 0;

            // The count of Field elements in the request drives both parameter 15 and the packing
            // loop below.
            nFieldCount = parser.getNoOfFields("Field");
            if (nFieldCount > 0)
            {
                cstmt.setInt(15, nFieldCount);
            }else
            {
                cstmt.setNull(15, Types.INTEGER);
            }

            sbTempField = null;
            StringBuffer sbFields = null;
            if (nFieldCount > 0)
            {
                sbTempField = new StringBuffer(500);
                sbFields = new StringBuffer(500);

                int nFieldDelimiterLength = 0;
                int nFieldId;

                // Each search starts at the previous field's end index, so Field elements are
                // consumed in document order, one per iteration.
                for (int nIndex = 0; nIndex < nFieldCount; nIndex++)
                {
                    nStartIndex = parser.getStartIndex("Field", nEndIndex, 0);
                    nEndIndex = parser.getEndIndex("Field", nStartIndex, 0);

                    nFieldId = Integer.parseInt(parser.getValueOf("IndexId", nStartIndex, nEndIndex));
                    // Only the first character of IndexType is examined. An empty IndexType makes
                    // charAt(0) throw StringIndexOutOfBoundsException, which the generic Exception
                    // handler reports as -1000.
                    char ch = parser.getValueOf("IndexType", nStartIndex, nEndIndex).charAt(0);
                    if (ch == 'T' || ch == 't')
                    {
                        // Text fields reach the procedure with a single space as their value.
                        // Their real value is kept in sbTempField for the later UPDATE. Example:
                        // id 5 with value "abc" adds "5", Char255, " ", Char252 here and "5",
                        // Char255, "abc", Char252 to sbTempField.
                        sbFields.append(nFieldId);
                        sbFields.append(JTSConstant.Char255);
                        sbFields.append(" ");
                        sbFields.append(JTSConstant.Char252);

                        sbTempField.append(nFieldId);
                        sbTempField.append(JTSConstant.Char255);
                        sbTempField.append(parser.getValueOf("IndexValue", nStartIndex, nEndIndex));
                        sbTempField.append(JTSConstant.Char252);
                    }
                    else
                    {
                        // Non-text fields carry their value inline as id, Char255, value, Char252.
                        // A value containing either separator would be split wrongly when
                        // tokenized later.
                        sbFields.append(nFieldId);
                        sbFields.append(JTSConstant.Char255);
                        sbFields.append(parser.getValueOf("IndexValue", nStartIndex, nEndIndex));
                        sbFields.append(JTSConstant.Char252);
                    }
                }
            }
            if (nFieldCount > 0)
            {
                cstmt.setInt(15, nFieldCount);
            }else
            {
                cstmt.setNull(15, Types.INTEGER);
            }

            String strTmpFields = null;

            if (sbFields != null && sbFields.length() > 0)
            {
                // StringTokenizer skips empty tokens, so each token is one id-and-value entry
                // without its Char252 terminator.
                StringTokenizer st = new StringTokenizer(sbFields.toString(), JTSConstant.Char252);

                StringBuffer sbTmp = new StringBuffer();
                StringBuffer sbFinal = new StringBuffer();

                while (st.hasMoreElements() == true)
                {
                    strTmpFields = st.nextToken();
                    // A token starting with "-1" (id -1, or also -12 or -150) appends Char22 plus
                    // a space and ends the loop, dropping every later entry. Every other token
                    // gets its Char252 terminator back. Example: entries "4..", "-1..", "9.."
                    // produce only the "4.." entry followed by the Char22 marker.
                    if (strTmpFields.startsWith("-1"))
                    {
                        sbFinal.append(JTSConstant.Char22 + " ");
                        break;
                    }
                    sbFinal.append(strTmpFields + JTSConstant.Char252);
                }
                cstmt.setString(16, sbFinal.toString());
            }
            else
            {
                // No Field elements at all means parameter 16 is NULL.
                cstmt.setNull(16, Types.LONGVARCHAR);
            }
            String strLogGeneration = parser.getValueOf("LogGeneration");
            // Trimming happens only after the empty check, so a whitespace-only value is sent as
            // an empty string rather than NULL.
            strLogGeneration = (strLogGeneration).equals("") ? null : strLogGeneration.trim();

            if (strLogGeneration != null)
            {
                cstmt.setString(17, strLogGeneration.trim());
            }
            else
            {
                cstmt.setNull(17, Types.CHAR);
            }

            String strNameLength = parser.getValueOf("NameLength");
            int lNameLength = (strNameLength).equals("") ? 0 : Integer.parseInt(strNameLength);

            if (lNameLength > 0)
            {
                cstmt.setInt(18, lNameLength);
            }
            else
            {
                cstmt.setNull(18, Types.INTEGER);
            }

            String strEnableFTSFlag = parser.getValueOf("EnableFTSFlag");

            if (!strEnableFTSFlag.equals(""))
            {
                cstmt.setString(19, strEnableFTSFlag.toString());
            }
            else
            {
                cstmt.setNull(19, Types.CHAR);
            }

            // Out 20 is the status. Out 21 is read only for status -50137, and out 22 only to set
            // cFlag. Cursors 23-27 are read only when the status is non-negative.
            cstmt.registerOutParameter(20, java.sql.Types.INTEGER);
            cstmt.registerOutParameter(21, java.sql.Types.CHAR);
            cstmt.registerOutParameter(22, java.sql.Types.CHAR);
            cstmt.registerOutParameter(23, oracle.jdbc.OracleTypes.CURSOR);
            cstmt.registerOutParameter(24, oracle.jdbc.OracleTypes.CURSOR);
            cstmt.registerOutParameter(25, oracle.jdbc.OracleTypes.CURSOR);
            cstmt.registerOutParameter(26, oracle.jdbc.OracleTypes.CURSOR);
            cstmt.registerOutParameter(27, oracle.jdbc.OracleTypes.CURSOR);
            String duplicateName = "";
            duplicateName = parser.getValueOf("DuplicateName");
            // Same rule as LogGeneration: whitespace-only input is not turned into NULL.
            duplicateName = duplicateName.equals("") ? null : duplicateName.trim();
            if (duplicateName != null)
            {
                cstmt.setString(28, duplicateName.trim());
            }
            else
            {
                cstmt.setNull(28, Types.CHAR);
            }
            cstmt.registerOutParameter(29, java.sql.Types.SMALLINT);
            cstmt.registerOutParameter(30, java.sql.Types.CHAR);
            String transactionRequired = parser.getValueOf("TransactionRequired");
            if(transactionRequired.equals(""))
                cstmt.setNull(31, Types.CHAR);
            else
                cstmt.setString(31, transactionRequired);
            String ownerInheritanceFlag = parser.getValueOf("OwnerInheritanceFlag");
            if (ownerInheritanceFlag.equals(""))
                cstmt.setNull(32, Types.CHAR);
            else
                cstmt.setString(32, ownerInheritanceFlag);

            // The timeout comes from server properties for the named cabinet, so different
            // cabinets can have different limits.
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(strCabinetName));
            cstmt.execute();

            sbOutputXML = new StringBuffer(500);
            sbOutputXML.append(generator.createOutputFile("NGOChangeFolderProperty"));
            // The status is written before any error or folder elements, so it always leads the
            // response body.
            nStatus = cstmt.getInt(20);
            sbOutputXML.append(generator.writeValueOf("Status", String.valueOf(nStatus)));

            if (nStatus < 0)
            {
                // For these four codes the response adds LockByUser from out 29 and LockMessage
                // from out 30. The Error text is the LockMessage when present and otherwise the
                // JTSDBError catalogue text.
                if ((nStatus == -50021) || (nStatus == -50026) ||
                    (nStatus == -50190) || (nStatus == -50147))
                {
                    sbOutputXML.append(generator.writeValueOf("LockByUser", String.valueOf(cstmt.getShort(29))));
                    strLockMessage = cstmt.getString(30);
                    sbOutputXML.append(generator.writeValueOf("LockMessage", strLockMessage));
                    if (strLockMessage == null)
                    {
                        sbOutputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(nStatus, con, nUserDBID)));
                    }
                    else
                    {
                        sbOutputXML.append(generator.writeValueOf("Error", strLockMessage));
                    }
                } else if (nStatus == -50137) {
                    sbOutputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(nStatus, con, nUserDBID)));
                    sbOutputXML.append(generator.writeValueOf("FieldName", cstmt.getString(21)));
                } else {
                    sbOutputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(nStatus, con, nUserDBID)));
                }
            }
            else if (nStatus >= 0)
            {
                strLockMessage = cstmt.getString(22);
                // wasNull refers to the getString just above. For example, a non-null value in out
                // 22 sets cFlag to true.
                cFlag = cstmt.wasNull() ? false : true;
            }


            if (nStatus >= 0)
            {
                // Only the first row of the folder cursor is used. All folder details sit inside a
                // Folder element that is closed after the optional DataDefinition block.
                rs = (ResultSet)cstmt.getObject(23);
                sbOutputXML.append("<Folder>\n");
                if (rs.next())
                {
                    sbOutputXML.append(generator.writeValueOf("FolderIndex", String.valueOf(rs.getInt(1))));
                    sbOutputXML.append(generator.writeValueOf("ParentFolderIndex", String.valueOf(rs.getInt(2))));

                    String str = rs.getString(3);
                    // wasNull is checked before trim so that a NULL column becomes a null value
                    // for writeValueOf instead of a NullPointerException. The same pattern repeats
                    // for each string column below.
                    sbOutputXML.append(generator.writeValueOf("FolderName", rs.wasNull() ? null : str.trim()));
                    sbOutputXML.append(generator.writeValueOf("OwnerIndex", String.valueOf(rs.getInt(4))));

                    str = rs.getString(5);
                    sbOutputXML.append(generator.writeValueOf("CreationDateTime", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(6);
                    sbOutputXML.append(generator.writeValueOf("RevisedDateTime", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(7);
                    sbOutputXML.append(generator.writeValueOf("AccessDateTime", rs.wasNull() ? null : str.trim()));

                    // This replaces the request's DataDefIndex with the folder's stored one. The
                    // DataDefinition block and the text field UPDATEs therefore follow the
                    // database value. If no row is returned, the request value stays.
                    nDataDefIndex = rs.getInt(8);

                    str = rs.getString(9);
                    sbOutputXML.append(generator.writeValueOf("AccessType", rs.wasNull() ? null : str.trim()));

                    sbOutputXML.append(generator.writeValueOf("ImageVolumeIndex", String.valueOf(rs.getInt(10))));

                    str = rs.getString(11);
                    sbOutputXML.append(generator.writeValueOf("FolderType", rs.wasNull() ? null : str.trim()));
                    str = rs.getString(12);
                    sbOutputXML.append(generator.writeValueOf("FolderLock", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(14);
                    sbOutputXML.append(generator.writeValueOf("Location", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(15);
                    sbOutputXML.append(generator.writeValueOf("DeletedDateTime", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(16);
                    sbOutputXML.append(generator.writeValueOf("VersionFlag", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(17);
                    sbOutputXML.append(generator.writeValueOf("ExpiryDateTime", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(18);
                    sbOutputXML.append(generator.writeValueOf("Comment", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(20);
                    sbOutputXML.append(generator.writeValueOf("ACL", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(21);
                    sbOutputXML.append(generator.writeValueOf("FinalizedFlag", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(22);
                    sbOutputXML.append(generator.writeValueOf("FinalizedDateTime", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(24);
                    sbOutputXML.append(generator.writeValueOf("ACLMoreFlag", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(25);
                    sbOutputXML.append(generator.writeValueOf("EnableFTSFlag", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(26);
                    sbOutputXML.append(generator.writeValueOf("LockMessage", rs.wasNull() ? null : str.trim()));

                    str = rs.getString(27);
                    sbOutputXML.append(generator.writeValueOf("OwnerInheritance", rs.wasNull() ? null : str.trim()));
                }
                rs.close();

                // The second cursor supplies Owner, LockByUser and FinalizedBy from its first row
                // only.
                rs = (ResultSet)cstmt.getObject(24);

                if (rs.next())
                {
                    String str = rs.getString(1);
                    sbOutputXML.append(generator.writeValueOf("Owner", rs.wasNull() ? null : str.trim()));
                    str = rs.getString(2);
                    sbOutputXML.append(generator.writeValueOf("LockByUser", rs.wasNull() ? null : str.trim()));
                    str = rs.getString(3);
                    sbOutputXML.append(generator.writeValueOf("FinalizedBy", rs.wasNull() ? null : str.trim()));
                }
                rs.close();

                rs = (ResultSet)cstmt.getObject(25);

                // Unlike the other cursors this one is looped, so several rows would emit repeated
                // count elements.
                while (rs.next())
                {
                    sbOutputXML.append(generator.writeValueOf("NoOfSubFolders", String.valueOf(rs.getInt(1))));
                    sbOutputXML.append(generator.writeValueOf("NoOfDocuments", String.valueOf(rs.getInt(2))));
                    sbOutputXML.append(generator.writeValueOf("NoOfReferencedDocuments", String.valueOf(rs.getInt(3))));
                }
                rs.close();

                // Cursor 26 is fetched only when the folder has a data definition. DataDefName is
                // echoed from the request, not read from the cursor.
                if (nDataDefIndex > 0)
                {
                    rs = (ResultSet)cstmt.getObject(26);
                    sbOutputXML.append("<DataDefinition>\n");
                    sbOutputXML.append(generator.writeValueOf("DataDefIndex", String.valueOf(nDataDefIndex)));
                    sbOutputXML.append(generator.writeValueOf("DataDefName", strDataDefName));
                    sbOutputXML.append("<Fields>\n");
                    while (rs.next())
                    {
                        sbOutputXML.append("<Field>\n");
                        String str;
                        sbOutputXML.append(generator.writeValueOf("IndexId", String.valueOf(rs.getInt(3))));

                        str = rs.getString(4);
                        sbOutputXML.append(generator.writeValueOf("IndexName", rs.wasNull() ? null : str.trim()));

                        str = rs.getString(5);
                        // IndexType is trimmed without a null check, so a NULL in column 5 raises
                        // NullPointerException and ends as error -1001.
                        sbOutputXML.append(generator.writeValueOf("IndexType", str.trim()));

                        sbOutputXML.append(generator.writeValueOf("IndexLength", String.valueOf(rs.getInt(6))));
                        sbOutputXML.append(generator.writeValueOf("IndexAttribute", String.valueOf(rs.getInt(7))));

                        str = rs.getString(8);
                        // A NULL IndexValue is written as an empty string, unlike the other
                        // columns, which pass null.
                        sbOutputXML.append(generator.writeValueOf("IndexValue", rs.wasNull() ? "" : str.trim()));

                        str = rs.getString(11);
                        sbOutputXML.append(generator.writeValueOf("Pickable", rs.wasNull() ? null : str.trim()));
                        sbOutputXML.append("</Field>\n");
                    }
                    rs.close();
                    sbOutputXML.append("</Fields>\n");
                    sbOutputXML.append("</DataDefinition>\n");
                }
                sbOutputXML.append("</Folder>\n");

                // LoginUserRights is written after the Folder element is closed, so it sits beside
                // the folder rather than inside it.
                rs = (ResultSet)cstmt.getObject(27);
                if (rs.next())
                {
                    sbOutputXML.append(generator.writeValueOf("LoginUserRights", rs.getString(1)));
                }
                rs.close();

            } //if status>=0
            // The statement is closed here and nulled so the finally block does not close it a
            // second time.
            cstmt.close();
            cstmt = null;

            int nStcLen = 0;

            if (sbTempField != null)
            {
                nStcLen = sbTempField.length();
            }

            // text fields are written to the data definition table separately
            if (nStcLen > 0 && nStatus == 0 && nDataDefIndex != 0 && cFlag)
            {

                // The UPDATEs run only after exactly status 0 (a positive status skips them) and
                // only with a non-zero data definition index, cFlag set, and at least one text
                // field collected.
                StringTokenizer st = new StringTokenizer(sbTempField.toString(), JTSConstant.Char252);
                StringTokenizer tmp ;

                // Example: data definition 12 and field id 5 give table DDT_12 and column FIELD_5.
                String strTableName = "DDT_" + nDataDefIndex;
                String stColName = null;
                String stColVal = "";
                String sbQry;
                String sbFinVal = null;
                String str2 = null;

                Object Object[] = null ;

                String Insertparams[][] = null ;

                while (st.hasMoreTokens())
                {
                    String strTmp = st.nextToken();
                    // An entry like "5", Char255 with an empty value yields only the id token, so
                    // stColVal stays "" and the column is set to NULL.
                    tmp = new StringTokenizer(strTmp, JTSConstant.Char255);

                    if (tmp.hasMoreTokens())
                    {
                        stColName = "FIELD_" + tmp.nextToken();
                    }
                    stColVal = "";
                    if (tmp.hasMoreTokens())
                    {
                        stColVal = tmp.nextToken();
                    }

                    // The table and column names are concatenated because identifiers cannot be
                    // bound. Only the value and the folder index are parameters.
                    sbQry = "UPDATE " + strTableName + " SET " + stColName + " = ? " + "WHERE " + "foldDocFlag = 'F' " + " AND " + "foldDocIndex = ?";
                    // The previous field's statement is closed before the next is prepared, so at
                    // most one stays open. The last one is closed in the finally block.
                    if (pstmt != null)
                    {
                        pstmt.close();
                    }
                    pstmt = con.prepareStatement(sbQry);

                        // An empty value or one equal to the Char22 marker clears the column to
                        // NULL.
                        if (stColVal.equals("") || stColVal.equals(JTSConstant.Char22))
                        {
                            sbFinVal = null;
                            pstmt.setNull(1, Types.LONGVARCHAR);
                        }
                        else
                        {
                            StringReader strReader = new StringReader(stColVal);
                            // The value is streamed with its string length, which lets large text
                            // go into a LONGVARCHAR column.
                            pstmt.setCharacterStream(1, strReader, stColVal.length());
                        }

                        // The row is matched by the FolderIndex from the request, not by the index
                        // in the returned folder row.
                        pstmt.setInt(2, lFolderIndex);
                        pstmt.executeUpdate();
                }
            }

            // The closing tag is added only when every step above succeeded.
            sbOutputXML.append(generator.closeOutputFile("NGOChangeFolderProperty"));
        }
        catch (SQLException e) 		{
            DatabaseTransactionServer.errorlog.debug("", e);
            nErrorFlag = -1003;
            // With driver error code 0, the message comes from JTSSQLError based on the SQL state,
            // with the state appended. Otherwise the driver's own message is used.
            if(e.getErrorCode()==0)
                strJTSError = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : "+e.getSQLState()+ ")";
            else
                strJTSError = e.getMessage();
        }
        catch (NumberFormatException e) 		{
            DatabaseTransactionServer.errorlog.debug("", e);
            // No message text is set here, so the thrown JTSException carries -1012 with a null
            // message.
            nErrorFlag = -1012;
        }
        catch (NullPointerException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            nErrorFlag = -1001;
        }
        catch (Exception e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            nErrorFlag = -1000;
            strJTSError = e.toString();
        }
        catch (Error e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            nErrorFlag = -1000;
            strJTSError = e.toString();
        }
        finally
        {
            // Close failures are swallowed so they cannot replace the error code already chosen.
            try
            {
                if (cstmt != null)
                {
                    cstmt.close();
                    cstmt = null;
                }
                if(pstmt != null)
                {
                    pstmt.close();
                    pstmt = null;
                }
            }
            catch (Exception e)
            {
            }

            if (nErrorFlag != 0)
            {
                // Throwing from finally means the return below is reached only when nErrorFlag is
                // still 0.
                throw new JTSException(nErrorFlag, strJTSError);
            }
        }

        return sbOutputXML.toString();
    }
}
