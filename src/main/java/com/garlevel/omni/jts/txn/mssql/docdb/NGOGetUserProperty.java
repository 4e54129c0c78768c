/*
 * Builds the XML response describing one user's properties. It reads UserDBId, UserIndex and
 * DataAlsoFlag from the input XML and calls the stored procedure PRTGetUserProperty. It then
 * consumes that procedure's result sets strictly in sequence with getMoreResults: status, user
 * rows, mailbox folders, and, when DataAlsoFlag is Y, roles, data-definition fields and a probe
 * for stored data. When the probe finds data, a second query reads the user's values from the DDT_
 * table and merges them into per-field records before the DataDefinition block is written. Caught
 * failures are mapped to numeric codes and rethrown as JTSException after the callable statement
 * is closed.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Transaction handler with no fields; the single execute method builds the whole response, so
 * nothing carries over between calls.
 */
public class NGOGetUserProperty extends NGOServerInterface {

    @Override
    public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGen) throws JTSException {
        CallableStatement cs = null;
        // The initial capacity of 500 is only a sizing hint; the buffer grows as elements are
        // appended.
        StringBuffer outXML = new StringBuffer(500);
        int errCode = 0;
        String errMsg = new String();
        //To identify if the status is success.
        int status;
        //Resultset for selecting column.	
        ResultSet rs;
        String s;
        String dataAlsoFlag;
        String userInbox;
        String userSentItem;
        String userTrash;
        // Stays 0 and the table name stays empty when no field rows come back, and those values
        // are still written into the short DataDefinition block.
        int dataDefTableIndex = 0;
        String dataDefTableName = "";
        int userDBId;
        int userIndex;
        //User index read back from the user result set, used for the data definition query
        int resultUserIndex = 0;
        // Holds the DDT_ query result; only its first row is ever read.
        ResultSet rsFieldData = null;
        char fieldFieldType;
        String userName;
        try {
            //Creating a Output XML for OutPut Values.
            outXML.append(sXMLGen.createOutputFile("NGOGetUserProperty"));

            //To get parameters passed in input XML
            userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
            // A missing or non-numeric UserDBId or UserIndex makes parseInt throw
            // NumberFormatException, which the catch below maps to -1012.
            userIndex = Integer.parseInt(sXMLParser.getValueOf("UserIndex"));
            status = 0;

            // Four parameters, in order: user database id, this server's host name, the requested
            // user index, and the data flag.
            cs = con.prepareCall("exec PRTGetUserProperty ?,?,?,?");
            cs.setInt(1, userDBId);
            cs.setString(2, DatabaseTransactionServer.hostName);

            // A zero or negative UserIndex is sent as SQL NULL rather than as a number.
            if (userIndex > 0) {
                cs.setInt(3, userIndex);
            } else {
                cs.setNull(3, Types.INTEGER);
            }

            dataAlsoFlag = sXMLParser.getValueOf("DataAlsoFlag");
            // Normalises the flag, so " y " becomes "Y" and a blank value becomes "N"; if
            // getValueOf returns null, toUpperCase throws NullPointerException, which maps to
            // -1001.
            if ((dataAlsoFlag = dataAlsoFlag.toUpperCase().trim()).equals("")) {
                dataAlsoFlag = "N";
            }
            cs.setString(4, dataAlsoFlag);

            dataDefTableIndex = 0;
            dataDefTableName = null;
            rs = null;
            // The first result set produced is the status set; every later set is reached only
            // through getMoreResults in the exact order read below.
            cs.execute();

            dataDefTableName = "";
            rs = cs.getResultSet();
            if (rs != null) {
                // Writes one Status element for each row, but status ends up holding the last
                // row's value, and that value alone gates the rest of the method.
                while (rs.next()) {
                    status = rs.getInt(1);
                    outXML.append(sXMLGen.writeValueOf("Status", String.valueOf(status)));
                    if (status < 0) {
                        outXML.append(sXMLGen.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
                    }
                }
            }

            // A negative status skips every remaining result set, so the response holds only
            // Status and Error before the output is closed.
            if (status < 0) {
            } else {
                // Second result set: the user rows. Each row opens a User element, but the
                // matching close tag is appended only after the mailbox set, so the folder values
                // land inside it.
                if (cs.getMoreResults()) {
                    rs = cs.getResultSet();
                    while (rs.next()) {
                        outXML.append("  <User>\n");
                        // Kept beyond the loop because the DDT_ query filters on it; with several
                        // rows, the last row's index is used.
                        resultUserIndex = rs.getInt(1);
                        outXML.append(sXMLGen.writeValueOf("UserIndex", String.valueOf(resultUserIndex)));
                        userName = rs.getString(2);
                        // Repeated pattern: wasNull is checked right after getString, so a SQL
                        // NULL is written as null, and any other value is trimmed first.
                        outXML.append(sXMLGen.writeValueOf("Name", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(3);
                        outXML.append(sXMLGen.writeValueOf("PersonalName", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(4);
                        outXML.append(sXMLGen.writeValueOf("FamilyName", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(5);
                        outXML.append(sXMLGen.writeValueOf("CreationDateTime", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(6);
                        outXML.append(sXMLGen.writeValueOf("ExpiryDateTime", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(7);
                        outXML.append(sXMLGen.writeValueOf("Privileges", rs.wasNull() ? null : userName.trim()));
                        // Account (column 9) and NoteColor (column 16) are written as returned,
                        // untrimmed and without a null check; columns 8 and 13 are never read.
                        outXML.append(sXMLGen.writeValueOf("Account", rs.getString(9)));
                        userName = rs.getString(10);
                        outXML.append(sXMLGen.writeValueOf("Comment", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(11);
                        outXML.append(sXMLGen.writeValueOf("DeletedDateTime", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(12);
                        outXML.append(sXMLGen.writeValueOf("UserAlive", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(14);
                        outXML.append(sXMLGen.writeValueOf("MailId", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(15);
                        outXML.append(sXMLGen.writeValueOf("Fax", rs.wasNull() ? null : userName.trim()));
                        outXML.append(sXMLGen.writeValueOf("NoteColor", rs.getString(16)));
                        userName = rs.getString(17);
                        outXML.append(sXMLGen.writeValueOf("ParentGroupIndex", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(18);
                        // Column 18 decides the layout of the columns that follow. With "G" (any
                        // case), columns 19 to 24 carry SuperiorIndex, GroupRoleIndex and four
                        // password/lock/type values. Any other flag shifts those four down to
                        // columns 20 to 23 and omits GroupRoleIndex. A NULL flag omits
                        // SuperiorFlag and SuperiorIndex and reads only columns 20 to 23.
                        if (!rs.wasNull()) {
                            outXML.append(sXMLGen.writeValueOf("SuperiorFlag", userName.trim()));
                            if ((userName.trim()).equalsIgnoreCase("G")) {
                                userName = rs.getString(19);
                                outXML.append(sXMLGen.writeValueOf("SuperiorIndex", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(20);
                                outXML.append(sXMLGen.writeValueOf("GroupRoleIndex", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(21);
                                outXML.append(sXMLGen.writeValueOf("PasswordNeverExpire", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(22);
                                outXML.append(sXMLGen.writeValueOf("PasswordExpiryTime", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(23);
                                outXML.append(sXMLGen.writeValueOf("UserLock", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(24);
                                outXML.append(sXMLGen.writeValueOf("UserType", rs.wasNull() ? null : userName.trim()));
                            } else {//superior flag other than G
                                userName = rs.getString(19);
                                outXML.append(sXMLGen.writeValueOf("SuperiorIndex", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(20);
                                outXML.append(sXMLGen.writeValueOf("PasswordNeverExpire", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(21);
                                outXML.append(sXMLGen.writeValueOf("PasswordExpiryTime", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(22);
                                outXML.append(sXMLGen.writeValueOf("UserLock", rs.wasNull() ? null : userName.trim()));
                                userName = rs.getString(23);
                                outXML.append(sXMLGen.writeValueOf("UserType", rs.wasNull() ? null : userName.trim()));
                            }
                        } else {
                            userName = rs.getString(20);
                            outXML.append(sXMLGen.writeValueOf("PasswordNeverExpire", rs.wasNull() ? null : userName.trim()));
                            userName = rs.getString(21);
                            outXML.append(sXMLGen.writeValueOf("PasswordExpiryTime", rs.wasNull() ? null : userName.trim()));
                            userName = rs.getString(22);
                            outXML.append(sXMLGen.writeValueOf("UserLock", rs.wasNull() ? null : userName.trim()));
                            userName = rs.getString(23);
                            outXML.append(sXMLGen.writeValueOf("UserType", rs.wasNull() ? null : userName.trim()));
                        }
                    }
                }

                // Third result set: up to three single-column rows taken positionally as inbox,
                // sent items and trash; if fewer rows exist, the later elements are simply left
                // out.
                if (cs.getMoreResults()) {
                    rs = cs.getResultSet();
                    if (rs.next()) {
                        userInbox = rs.getString(1);
                        outXML.append(sXMLGen.writeValueOf("UserInbox", userInbox));
                    }
                    if (rs.next()) {
                        userSentItem = rs.getString(1);
                        outXML.append(sXMLGen.writeValueOf("UserSentItem", userSentItem));
                    }

                    if (rs.next()) {
                        userTrash = rs.getString(1);
                        outXML.append(sXMLGen.writeValueOf("UserTrash", userTrash));
                    } 
                }
                outXML.append("  </User>\n");

                // getMoreResults runs before the flag test, so the role set is always stepped
                // past. When the flag is not Y, no roles, fields or DataDefinition are written at
                // all.
                if (cs.getMoreResults() && dataAlsoFlag.equalsIgnoreCase("Y")) {
                    rs = cs.getResultSet();
                    
                    outXML.append("  <RoleInfo>\n");
                    while (rs.next()) {
                        outXML.append("  <Role>\n");
                        userName = rs.getString(1);
                        outXML.append(sXMLGen.writeValueOf("GroupIndex", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(2);
                        outXML.append(sXMLGen.writeValueOf("GroupName", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(3);
                        outXML.append(sXMLGen.writeValueOf("UserIndex", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(4);
                        outXML.append(sXMLGen.writeValueOf("UserName", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(5);
                        outXML.append(sXMLGen.writeValueOf("GroupRoleId", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(6);
                        outXML.append(sXMLGen.writeValueOf("RoleId", rs.wasNull() ? null : userName.trim()));
                        userName = rs.getString(7);
                        outXML.append(sXMLGen.writeValueOf("RoleName", rs.wasNull() ? null : userName.trim()));
                        outXML.append("  </Role>\n");
                    }
                    outXML.append("  </RoleInfo>\n");
                   
                    String fieldNames;
                    List fieldRecords;
                    StringBuffer fieldRecord;
                    // Ensures the data-definition index is taken from the first field row only.
                    boolean flag = false;
                    boolean hasMoreData = true;
                    int indexId;
                    String indexName;
                    char indexType;
                    char indexFlag;
                    int indexLength;
                    int indexAttribute;
                    char usefulinfoflag;
                    fieldNames = "";
                    fieldRecords = new ArrayList();
                    if (status >= 0) {
                        if (cs.getMoreResults()) {                                
                            rs = cs.getResultSet();
                            // Each row describes one field. fieldNames gains ",Field_<id>", and a
                            // record of seven values is built, each followed by the Char255
                            // separator. For example, id 3, name Amount, type F, length 10,
                            // attribute 0, flag N, useful-info Y gives a record of those seven
                            // values with a trailing separator.
                            while (rs.next()) {
                                if (!flag) {
                                    dataDefTableIndex = rs.getInt(1);
                                    flag = true;
                                }
                                s = rs.getString(2);
                                // Overwritten on every row, so the name from the last field row is
                                // the one reported.
                                dataDefTableName = rs.wasNull() ? "" : s.trim();
                                indexId = rs.getInt(4);
                                fieldNames += "," + "Field_" + indexId;
                                s = rs.getString(5);
                                indexName = rs.wasNull() ? "" : s.trim();
                                // Columns 6, 10 and 11 are assumed non-empty. A NULL there raises
                                // NullPointerException (-1001), and an empty string raises
                                // StringIndexOutOfBoundsException (-1000).
                                indexType = rs.getString(6).charAt(0);
                                indexLength = rs.getInt(7);
                                indexAttribute = rs.getInt(8);
                                indexFlag = rs.getString(10).charAt(0);
                                usefulinfoflag = rs.getString(11).charAt(0);
                                fieldRecord = new StringBuffer();
                                fieldRecord.append(indexId);
                                fieldRecord.append(JTSConstant.Char255);
                                fieldRecord.append(indexName);
                                fieldRecord.append(JTSConstant.Char255);
                                fieldRecord.append(indexType);
                                fieldRecord.append(JTSConstant.Char255);
                                fieldRecord.append(indexLength);
                                fieldRecord.append(JTSConstant.Char255);
                                fieldRecord.append(indexAttribute);
                                fieldRecord.append(JTSConstant.Char255);
                                fieldRecord.append(indexFlag);
                                fieldRecord.append(JTSConstant.Char255);
                                fieldRecord.append(usefulinfoflag);
                                fieldRecord.append(JTSConstant.Char255);

                                fieldRecords.add(fieldRecord.toString());
                            }
                        }

                    }

                    // The next result set is only probed for at least one row; its contents are
                    // never read, and an empty or absent set leaves hasMoreData false.
                    hasMoreData = false;
                    if (status >= 0) {
                        if (cs.getMoreResults() && cs.getResultSet().next()) {                          	
                            hasMoreData = true;
                        }
                    }
                    // The procedure's results are finished here, so the callable statement is
                    // closed before a second statement is opened on the same connection.
                    cs.close();
                    cs = null;
                    rsFieldData = null;

                    if (status >= 0 && hasMoreData) {
                        Statement st = con.createStatement();
                        try {
                        // substring(1) drops the leading comma. For example, fields 3 and 7, table
                        // index 12 and user 5 give SELECT Field_3,Field_7 FROM DDT_12 WHERE
                        // FOLDDOCINDEX = 5 AND FOLDDOCFLAG = 'U'. If no field rows were read,
                        // fieldNames is empty and substring(1) throws, which maps to -1000.
                        String sql = "SELECT " + fieldNames.substring(1).trim() + " FROM DDT_" + dataDefTableIndex + " WHERE FOLDDOCINDEX = " + resultUserIndex + " AND FOLDDOCFLAG = 'U'";
                        rsFieldData = st.executeQuery(sql);
                        
                        // Only the first matching row is used; with no row, every record keeps
                        // just its seven metadata values.
                        if ((rsFieldData != null) && rsFieldData.next()) {
                            for (int l = 0; l < fieldRecords.size(); l++) {
                                fieldFieldType = '\0';
                                String fieldIndex = "";
                                
                                fieldRecord = new StringBuffer();
                                fieldRecord.append((String) fieldRecords.get(l));
                                
                                // Splitting with limit -1 keeps the empty token after the trailing
                                // separator. Token 0 is the field id used to build the column
                                // name, and token 2 is the type code.
                                String[] tokens = fieldRecord.toString().split(Pattern.quote(JTSConstant.Char255), -1);
                                if (tokens.length > 0) {
                                    fieldIndex = tokens[0];
                                }
                                if (tokens.length > 2 && tokens[2].length() > 0) {
                                    fieldFieldType = tokens[2].charAt(0);
                                }
								
                                String indexValue = "";
                                
                                // Text fields (type T) are read as a character stream in 512-char
                                // chunks until read returns -1; a NULL column leaves the value
                                // empty.
                                if (fieldFieldType == 'T' || fieldFieldType == 't') {
                                    Reader in = rsFieldData.getCharacterStream("FIELD_" + fieldIndex);
                                    StringBuffer data = null;
                                    data = new StringBuffer();
                                    if (!rsFieldData.wasNull()) {
                                        int numRead;
                                        char[] c1;
                                        do {
                                            c1 = new char[512];
                                            numRead = in.read(c1);
                                            if (numRead == -1) {
                                                break;
                                            }
                                            data.append(new String(c1, 0, numRead));
                                        } while (true);
                                    }
                                    indexValue = data.toString();
                                } else if (fieldFieldType == 'F' || fieldFieldType == 'f') {
                                    // Float fields (type F) go through the generator's
                                    // getfloatValue for formatting; every other type is returned
                                    // trimmed, and NULL becomes an empty string.
                                    String fieldValue = rsFieldData.getString("Field_" + fieldIndex);
                                    indexValue = rsFieldData.wasNull() ? "" : sXMLGen.getfloatValue(fieldValue);
                                } else {
                                    String fieldValue = rsFieldData.getString("FIELD_" + fieldIndex);
                                    indexValue = rsFieldData.wasNull() ? "" : fieldValue.trim();
                                }
                                // The value is appended after the record's trailing separator,
                                // making it the eighth token when the record is split again below.
                                fieldRecords.set(l, (String) fieldRecords.get(l) + indexValue);
                            }
                        }
                        } finally {
                            // Closing in finally releases the statement even when the query or the
                            // stream reads throw; the exception still propagates to the outer
                            // catches.
                            st.close();
                            st = null;
                        }

                    }

                    // With data present, the full block with Fields is written. Otherwise only the
                    // index and name are written.
                    if (status >= 0 && hasMoreData) {

                        outXML.append("<DataDefinition>\n");
                        outXML.append(sXMLGen.writeValueOf("DataDefIndex", String.valueOf(dataDefTableIndex)));
                        outXML.append(sXMLGen.writeValueOf("DataDefName", dataDefTableName));

                        outXML.append("<Fields>\n");
                        for (int l = 0; l < fieldRecords.size(); l++) {
                            outXML.append("<Field>\n");
                            fieldRecord = new StringBuffer();
                            fieldRecord.append((String) fieldRecords.get(l));
                            
                            String[] tokens = fieldRecord.toString().split(Pattern.quote(JTSConstant.Char255), -1);
                            // Tokens 0 to 6 are always present because every record was built with
                            // seven separated values.
                            outXML.append(sXMLGen.writeValueOf("IndexId", tokens[0]));
                            outXML.append(sXMLGen.writeValueOf("IndexName", tokens[1]));
                            outXML.append(sXMLGen.writeValueOf("IndexType", tokens[2]));
                            outXML.append(sXMLGen.writeValueOf("IndexLength", tokens[3]));
                            outXML.append(sXMLGen.writeValueOf("IndexAttribute", tokens[4]));
                            outXML.append(sXMLGen.writeValueOf("IndexFlag", tokens[5]));
                            outXML.append(sXMLGen.writeValueOf("UsefulInfoFlag", tokens[6]));
							
                            // Token 7 is the value appended from the DDT_ row; it is empty when
                            // the column was NULL or no data row was found.
                            if (tokens.length > 7) {
                                outXML.append(sXMLGen.writeValueOf("IndexValue", tokens[7]));
                            } else {
                                outXML.append(sXMLGen.writeValueOf("IndexValue", ""));
                            }
                            outXML.append("</Field>\n");
                        }
                        outXML.append("</Fields>\n");
                        outXML.append("</DataDefinition>\n");

                    } else {
                        outXML.append("<DataDefinition>\n");
                        outXML.append(sXMLGen.writeValueOf("DataDefIndex", String.valueOf(dataDefTableIndex)));
                        outXML.append(sXMLGen.writeValueOf("DataDefName", dataDefTableName));
                        outXML.append("</DataDefinition>\n");

                    }
                    rs = null;

                }
            }            
            // Closing the output root is reached on every non-exceptional path, including the
            // negative-status and non-Y flag paths.
            outXML.append(sXMLGen.closeOutputFile("NGOGetUserProperty"));
        } catch(java.sql.SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            // SQL failures map to -1003. A vendor error code of 0 takes its text from JTSSQLError
            // for the SQLState, with the state appended; otherwise the driver's own message is
            // used.
            errCode = -1003;
            if(e.getErrorCode() == 0) {
                errMsg = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
            } else {
                errMsg = e.getMessage();
            }            
        } catch (NumberFormatException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            // Number parse failures keep an empty message, and only the code reports the cause.
            errCode = -1012;
        } catch (NullPointerException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            // Catches NullPointerException from null input values or null text columns, among
            // other sources, and maps it to -1001.
            errCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            // Any other exception maps to -1000, and its toString text becomes the message.
            errCode = -1000;
            errMsg = e.toString();
        } catch (Error e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            // Errors are caught too, so they also become a JTSException with code -1000 rather
            // than propagating as is.
            errCode = -1000;
            errMsg = e.toString();
        } finally {
            try {
                // cs can already be null here, because it is nulled after the probe, or never
                // assigned if input parsing failed. The resulting exception, like any close
                // failure, is swallowed so the error code below is still thrown.
                cs.close();
            } catch (Exception ex) {
            }
            // Any catch sets a nonzero code, so throwing from finally here ends the method before
            // the return is reached.
            if(errCode != 0) throw(new JTSException(errCode, errMsg));
        }
        // Reached only when no exception was caught.
        return(outXML.toString());
    }
}
