/*
 * Changes the user type of the users listed in the request, within one transaction, as long as the
 * license limit for that type allows it, and returns an XML report of the users changed and the
 * users refused. execute first reads the license limits from PDBLicense and checks each against
 * its encrypted copy. It then checks the caller's session with PRTCheckUser and requires the
 * caller to be in PDBGroupMember group 2. Next it picks the limit for the requested type, counts
 * the users who already have that type, and updates the listed users one at a time until that
 * count reaches the limit; the remaining users go into a failure list. Error names are turned into
 * status codes by PRTRaiseError, and every thrown exception rolls the transaction back before the
 * finally block rethrows it with a code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.JTSEncryption;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Declares no fields, so all working state is local to execute.
 */
public class NGOProcessUserLicense extends NGOServerInterface {
    public NGOProcessUserLicense() {
    }

    /**
     * Reads UserDBId, UserType and UserList from the parser and builds the reply with
     * xmlGenerator. Auto-commit is switched off so that every UserSecurity update made in one call
     * is committed or rolled back together.
     */
    public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
        PreparedStatement statement = null;
        // currentLevel and msg1 record the error that was caught; a non-zero currentLevel makes
        // the finally block throw instead of returning.
        int currentLevel = 0;
        String msg1 = null;
        StringBuffer outputBuffer = null;
        int statusCode = 0;
        ResultSet resultSet = null;
        int loggedInUserIndex = 0;
        int userTypeCount = 0;
        // threshold is the license limit for the requested type. userTypeCount starts as the
        // number of users who already have that type and goes up by one for each user converted.
        int threshold = 0;
        int userIndex = 0;
        StringBuffer itemBuffer = null;
        // Stays 0 until the first user is refused; it then holds the PRTRaiseError code, which is
        // reused for every later refused user, so that lookup runs at most once per call.
        int failedStatusCode = 0;
        String userName = null;

        try {
            connection.setAutoCommit(false);
            int fixedLicenseCount = 0;
            int maxExternalPortalUsers = 0;
            int maxInternalPortalUsers = 0;
            int maxSMSUsers = 0;
            String fixedEncryptedLicenseStr = "";
            String externalEncryptedStr = "";
            String internalEncryptedStr = "";
            // Always 0 here; it is passed as the first argument of each compareLocaleString check.
            int editMode = 0;

            // Only the first row is read. If PDBLicense is empty, the counts stay 0, the encrypted
            // strings stay empty, and the result then depends only on what compareLocaleString
            // returns for them.
            statement = connection.prepareStatement("select MaxNoOfFixedUsers, EncrFixedUsers, MaxNoOfExternalPortalUsers, EncrExternalPortalUsers, MaxNoOfInternalPortalUsers, EncrInternalPortalUsers, MaxNoOfSUsers from PDBLicense");
            statement.execute();
            resultSet = statement.getResultSet();
            if(resultSet != null) {
                if(resultSet.next()) {
                    fixedLicenseCount = resultSet.getInt(1);
                    fixedEncryptedLicenseStr = resultSet.getString(2);
                    maxExternalPortalUsers = resultSet.getInt(3);
                    externalEncryptedStr = resultSet.getString(4);
                    maxInternalPortalUsers = resultSet.getInt(5);
                    internalEncryptedStr = resultSet.getString(6);
                    maxSMSUsers = resultSet.getInt(7);
                }
                resultSet.close();
                resultSet = null;
            }
            statement.close();
            statement = null;

            // Each stored license count must match its encrypted counterpart
            JTSEncryption jtsEncryptObj = new JTSEncryption();
            // If a column comes back null, trim raises NullPointerException, which the handler
            // below reports as -1001 with a fixed license message.
            int fixedUserVerification = jtsEncryptObj.compareLocaleString(editMode, fixedLicenseCount, fixedEncryptedLicenseStr.trim(), ServerProperty.getReference().getCharacterSet());
            int externalUserVerification = jtsEncryptObj.compareLocaleString(editMode, maxExternalPortalUsers, externalEncryptedStr.trim(), ServerProperty.getReference().getCharacterSet());
            int internalUserVerification = jtsEncryptObj.compareLocaleString(editMode, maxInternalPortalUsers, internalEncryptedStr.trim(), ServerProperty.getReference().getCharacterSet());
            // All three checks must return 1. maxSMSUsers has no encrypted copy and is not
            // checked. Any other result goes to the else branch, which fails with -50199.
            if(fixedUserVerification == 1 && externalUserVerification == 1 && internalUserVerification == 1) {
                // PRTCheckUser takes the user database id and this server's host name and returns
                // one string whose fields are split on JTSConstant.Char255: first a status, then
                // the logged-in user index.
                int refDbId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
                statement = connection.prepareStatement("select PRTCheckUser(?,?)");
                statement.setInt(1, refDbId);
                statement.setString(2, DatabaseTransactionServer.hostName);
                statement.execute();
                resultSet = statement.getResultSet();
                if(resultSet != null) {
                    if(resultSet.next()) {
                        String str = resultSet.getString(1).trim();
                        StringTokenizer rawTokenizer = new StringTokenizer(str, JTSConstant.Char255);
                        if(rawTokenizer.hasMoreTokens()) {
                            statusCode = Integer.parseInt(rawTokenizer.nextToken().trim());
                            // A negative first field is a session error; the open objects are
                            // closed and that code becomes the JTSException code.
                            if(statusCode < 0) {
                                if(resultSet != null) {
                                    resultSet.close();
                                    resultSet = null;
                                }
                                if(statement != null) {
                                    statement.close();
                                    statement = null;
                                }
                                throw new JTSException(statusCode, JTSDBError.getMessage(statusCode));
                            }
                            // If no second field follows a non-negative status, nextToken throws
                            // NoSuchElementException, which the generic handler reports as -1000.
                            loggedInUserIndex = Integer.parseInt(rawTokenizer.nextToken().trim());
                        }
                    }
                    if(resultSet != null) {
                        resultSet.close();
                        resultSet = null;
                    }
                }
                statement.close();
                statement = null;

                // The logged-in user must be a member of group 2 (administrators)
                statement = connection.prepareStatement("SELECT 1 FROM PDBGroupMember WHERE GroupIndex = ? AND UserIndex = ? ");
                statement.setInt(1, 2);
                statement.setInt(2, loggedInUserIndex);
                statement.execute();
                resultSet = statement.getResultSet();
                // No row means the caller is not in group 2. PRTRaiseError turns the error name
                // into a status code, with -50000 kept if it returns no row, and that code is
                // thrown; the later error branches use the same pattern.
                if(!resultSet.next()) {
                    if(statement != null) {
                        resultSet.close();
                        resultSet = null;
                    }
                    if(statement != null) {
                        statement.close();
                        statement = null;
                    }
                    statusCode = -50000;
                    statement = connection.prepareStatement("SELECT PRTRaiseError(?)");
                    statement.setString(1, "PRT_ERR_User_Not_Admin");
                    statement.execute();
                    resultSet = statement.getResultSet();
                    if(resultSet.next()) {
                        statusCode = resultSet.getInt(1);
                    }
                    if(resultSet != null) {
                        resultSet.close();

                        resultSet = null;
                    }
                    if(statement != null) {
                        statement.close();
                        statement = null;
                    }
                    throw new JTSException(statusCode, JTSDBError.getMessage(statusCode));
                }

                resultSet.close();
                resultSet = null;
                statement.close();
                statement = null;

                // An empty UserType falls back to code 85. Otherwise only the first character of
                // the upper-cased value counts, so any value with the same first character selects
                // the same case.
                String tempStr = xmlParser.getValueOf("UserType").trim();
                char tempNumber = tempStr.equals("") ? 85 : tempStr.toUpperCase(Locale.ENGLISH).charAt(0);
                // Code 69 selects the external portal limit, 70 the fixed user limit, 73 the
                // internal portal limit, 83 maxSMSUsers, and 85 the License column of PDBCabinet;
                // any other character raises PRT_ERR_Invalid_Parameter.
                switch(tempNumber) {
                case 69:
                    threshold = maxExternalPortalUsers;
                    break;
                case 70:
                    threshold = fixedLicenseCount;
                    break;
                case 73:
                    threshold = maxInternalPortalUsers;
                    break;
                case 83:
                    threshold = maxSMSUsers;
                    break;
                case 85:
                    // If PDBCabinet has no row, threshold stays 0. Since no count can be below 0,
                    // the check that follows then always fails with the max-user error.
                    statement = connection.prepareStatement("SELECT License FROM PDBCabinet");
                    statement.execute();
                    resultSet = statement.getResultSet();
                    if(resultSet != null) {
                        if(resultSet.next()) {
                            threshold = resultSet.getInt(1);
                        }
                        resultSet.close();
                        resultSet = null;
                    }
                    statement.close();
                    statement = null;
                    break;
                default:
                    statusCode = -50000;
                    statement = connection.prepareStatement("SELECT PRTRaiseError(?)");
                    statement.setString(1, "PRT_ERR_Invalid_Parameter");
                    statement.execute();
                    resultSet = statement.getResultSet();
                    if(resultSet.next()) {
                        statusCode = resultSet.getInt(1);
                    }
                    if(resultSet != null) {
                        resultSet.close();
                        resultSet = null;
                    }
                    if(statement != null) {
                        statement.close();
                        statement = null;
                    }
                    throw new JTSException(statusCode, JTSDBError.getMessage(statusCode));
                }

                // The type is bound as the one-character string of tempNumber, so this count and
                // the later UPDATE use the same stored value.
                statement = connection.prepareStatement("SELECT count(*) FROM UserSecurity Where UserType = ?");
                statement.setString(1, String.valueOf(tempNumber));
                statement.execute();
                resultSet = statement.getResultSet();
                if(resultSet != null) {
                    if(resultSet.next()) {
                        userTypeCount = resultSet.getInt(1);
                    }
                    resultSet.close();
                    resultSet = null;
                }
                statement.close();
                statement = null;

                // Rejects the whole request before any update when the limit is already used up;
                // for example, a threshold of 10 with 10 existing users of that type.
                if(userTypeCount >= threshold) {
                    statusCode = -50000;
                    statement = connection.prepareStatement("SELECT PRTRaiseError(?)");
                    statement.setString(1, "PRT_ERR_Max_User_Count_Reached");
                    statement.execute();
                    resultSet = statement.getResultSet();
                    if(resultSet.next()) {
                        statusCode = resultSet.getInt(1);
                    }
                    if(resultSet != null) {
                        resultSet.close();
                        resultSet = null;
                    }
                    if(statement != null) {
                        statement.close();
                        statement = null;
                    }
                    throw new JTSException(statusCode, JTSDBError.getMessage(statusCode));
                }

                // UserList holds user indexes separated by JTSConstant.Char22, and the substring
                // spans the whole trimmed string. An empty list makes no updates and leaves both
                // report sections empty.
                String userIndextr = xmlParser.getValueOf("UserList").trim();
                String userIndextrud = userIndextr.substring(0, userIndextr.length());
                StringBuffer modifiedUserBuffer;
                StringTokenizer rawTokenizer = new StringTokenizer(userIndextrud, JTSConstant.Char22);
                modifiedUserBuffer = new StringBuffer(200);
                itemBuffer = new StringBuffer(200);
                while(rawTokenizer.hasMoreTokens()) {
                    userIndex = Integer.parseInt(rawTokenizer.nextToken().trim());
                    // PRTCheckTargetUser is called with the target index and 0. A negative first
                    // field aborts the whole request, and the rollback also undoes updates already
                    // made for earlier users in the list.
                    statement = connection.prepareStatement("select PRTCheckTargetUser(?,?)");
                    statement.setInt(1, userIndex);
                    statement.setInt(2, 0);
                    statement.execute();
                    resultSet = statement.getResultSet();
                    if(resultSet != null) {
                        if(resultSet.next()) {
                            String str = resultSet.getString(1).trim();
                            StringTokenizer rawTokenizer2 = new StringTokenizer(str, JTSConstant.Char255);
                            if(rawTokenizer2.hasMoreTokens()) {
                                // statusCode is overwritten by each target check, so the reported
                                // status is the last user's check status unless the warning below
                                // replaces it.
                                statusCode = Integer.parseInt(rawTokenizer2.nextToken().trim());
                                if(statusCode < 0) {
                                    if(resultSet != null) {
                                        resultSet.close();
                                        resultSet = null;
                                    }
                                    if(statement != null) {
                                        statement.close();
                                        statement = null;
                                    }
                                    throw new JTSException(statusCode, JTSDBError.getMessage(statusCode));
                                }
                            }
                        }
                        if(resultSet != null) {
                            resultSet.close();
                            resultSet = null;
                        }
                    }
                    statement.close();
                    statement = null;

                    statement = connection.prepareStatement("SELECT UserName FROM PDBUser WHERE UserIndex = ?");
                    statement.setInt(1, userIndex);
                    statement.execute();
                    resultSet = statement.getResultSet();
                    if(resultSet != null) {
                        if(resultSet.next()) {
                            userName = resultSet.getString(1);
                        }
                        resultSet.close();
                        resultSet = null;
                    }
                    statement.close();
                    statement = null;

                    // Users are converted in list order while below the limit. For example, with
                    // threshold 10, count 8 and five users listed, the first two are updated (the
                    // count rises to 10) and the last three are added to FailedUsers.
                    if(userTypeCount < threshold) {
                        statement = connection.prepareStatement("UPDATE UserSecurity SET UserType = ? WHERE UserIndex = ? ");
                        statement.setString(1, String.valueOf(tempNumber));
                        statement.setInt(2, userIndex);
                        statement.execute();
                        statement.close();
                        statement = null;
                        modifiedUserBuffer.append(xmlGenerator.writeValueOf("UserIndex", String.valueOf(userIndex)));
                        modifiedUserBuffer.append(xmlGenerator.writeValueOf("UserName", userName));
                        modifiedUserBuffer.append(xmlGenerator.writeValueOf("UserType", String.valueOf(tempNumber)));
                        ++userTypeCount;
                        // Skips the failed-user recording for a converted user.
                        continue;
                    }
                    // License limit reached: remaining users are reported as failed
                    if(failedStatusCode == 0) {
                        failedStatusCode = -50000;
                        statement = connection.prepareStatement("SELECT PRTRaiseError(?)");
                        statement.setString(1, "PRT_ERR_Max_User_Count_Reached");
                        statement.execute();
                        resultSet = statement.getResultSet();
                        if(resultSet.next()) {
                            failedStatusCode = resultSet.getInt(1);
                        }
                        if(resultSet != null) {
                            resultSet.close();
                            resultSet = null;
                        }
                        if(statement != null) {
                            statement.close();
                            statement = null;
                        }
                    }
                    itemBuffer.append(xmlGenerator.writeValueOf("UserIndex", String.valueOf(userIndex)));
                    itemBuffer.append(xmlGenerator.writeValueOf("UserName", userName));
                    itemBuffer.append(xmlGenerator.writeValueOf("StatusCode", String.valueOf(failedStatusCode)));
                }

                // When any user was refused, the reply status becomes the
                // PRT_WARN_Not_All_Users_Added code, or -50000 if PRTRaiseError returns no row.
                if(failedStatusCode < 0) {
                    statusCode = -50000;
                    statement = connection.prepareStatement("SELECT PRTRaiseError(?)");
                    statement.setString(1, "PRT_WARN_Not_All_Users_Added");
                    statement.execute();
                    resultSet = statement.getResultSet();
                    if(resultSet.next()) {
                        statusCode = resultSet.getInt(1);
                    }
                    if(resultSet != null) {
                        resultSet.close();
                        resultSet = null;
                    }
                    if(statement != null) {
                        statement.close();
                        statement = null;
                    }
                }

                outputBuffer = new StringBuffer(500);
                outputBuffer.append(xmlGenerator.createOutputFile("NGOProcessUserLicense"));
                outputBuffer.append(xmlGenerator.writeValueOf("Status", String.valueOf(statusCode)));
                // Error text is added for any non-zero status, including a positive one.
                if(statusCode != 0) {
                    outputBuffer.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(statusCode)));
                }
                // Only a non-negative status commits the updates and includes both user sections;
                // a negative status rolls everything back and the reply carries only Status and
                // Error.
                if(statusCode >= 0) {
                    outputBuffer.append("<UsersModified>\n");
                    outputBuffer.append(modifiedUserBuffer.toString());
                    outputBuffer.append("</UsersModified>\n");
                    outputBuffer.append("<FailedUsers>\n");
                    outputBuffer.append(itemBuffer.toString());
                    outputBuffer.append("</FailedUsers>\n");
                    connection.commit();
                } else {
                    connection.rollback();
                }

                outputBuffer.append(xmlGenerator.closeOutputFile("NGOProcessUserLicense"));
            } else {
                // Reached when any of the three license counts fails its encrypted check.
                statusCode = -50199;
                throw new JTSException(statusCode, JTSDBError.getMessage(statusCode));
            }
        } catch(JTSException excep) {
            // A JTSException keeps its own code and message; the other handlers log the exception
            // and map it to a fixed code, and every handler rolls back.
            currentLevel = excep.getErrorCode();
            msg1 = excep.getMessage();
            connection.rollback();
        } catch(SQLException excep) {
            DatabaseTransactionServer.errorlog.debug("", excep);
            currentLevel = -1003;
            msg1 = excep.getMessage();
            connection.rollback();
        } catch(NumberFormatException excep) {
            DatabaseTransactionServer.errorlog.debug("", excep);
            currentLevel = -1012;
            msg1 = excep.getMessage();
            connection.rollback();
        } catch(NullPointerException excep) {
            DatabaseTransactionServer.errorlog.debug("", excep);
            currentLevel = -1001;
            // Here a NullPointerException, such as one from trimming a null license string, is
            // reported with a fixed message instead of the exception text.
            msg1 = "Invalid License Information";
            connection.rollback();
        } catch(Exception excep) {
            DatabaseTransactionServer.errorlog.debug("", excep);
            currentLevel = -1000;
            msg1 = excep.getMessage();
            connection.rollback();
        } catch(Error error) {
            DatabaseTransactionServer.errorlog.debug("", error);
            currentLevel = -1000;
            msg1 = error.getMessage();
            connection.rollback();
        } finally {
            // A failure while closing replaces any earlier error with -1001. Otherwise a recorded
            // error is rethrown, and the XML is returned only when no error was caught.
            try {
                if(resultSet != null) {
                    resultSet.close();
                    resultSet = null;
                }
            } catch(Exception excep) {
                currentLevel = -1001;
                msg1 = excep.getMessage();
                throw new JTSException(currentLevel, msg1);
            }
            try {
                if(statement != null) {
                    statement.close();
                    statement = null;
                }
            } catch(Exception excep) {
                currentLevel = -1001;
                msg1 = excep.getMessage();
                throw new JTSException(currentLevel, msg1);
            }
            if(currentLevel != 0) {
                throw new JTSException(currentLevel, msg1);
            }
            return outputBuffer.toString();
        }

    }
}
