/*
 * Runs a cabinet login over one JDBC transaction. It first checks license and evaluation values
 * from PDBEvaluationInfo, PDBCabinet and PDBLicense against their stored encrypted copies, then
 * encodes the user's password with that user's salt and calls the PRTConnectCabinet database
 * function. The function returns one string, which is split on JTSConstant.Char255 into a status
 * and the fields after it. Those fields go out as XML through the XMLGenerator, along with
 * cabinet, root folder, optional user folder and service rows. A clash on the generated UserDBId
 * is retried, and failures caught at the outer level set a nonzero code, roll back and are
 * rethrown as a JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.security.EncodeImage;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.JTSEncryption;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Login transaction handler; all of its work is in execute, which takes an open connection, the
 * parsed request and the XML writer for the reply.
 */
public class NGOConnectCabinet extends NGOServerInterface {
    public NGOConnectCabinet() {
    }

    /**
     * Reads Locale, UserName, UserPassword, CurrentDateTime, UserExist, MainGroupIndex, UserType,
     * ApplicationInfo, ApplicationName and ListSysFolder from the request and returns the complete
     * NGOConnectCabinet XML reply. Failures are thrown as JTSException: -1003 for SQL errors,
     * -1012 for number parsing, -1001 for null dereferences and -1000 for anything else, while a
     * JTSException raised inside keeps its own code.
     */
    public String execute(Connection con, XMLParser objXML, XMLGenerator objXG) throws JTSException {
        StringBuffer outputbuffer = null;
        // Counts PK_RANDOMNUMBER failures across loop passes; it is never reset, so it bounds the
        // total number of retries.
        int retry = 0;
        // Zero means success; the finally block uses a nonzero value as its signal to roll back
        // and throw.
        int errCode = 0;
        String errMsg = null;
        PreparedStatement pstmt = null;
        // Filled from the PasswordAlgorithm column of PDBLicense and passed as the algorithm
        // argument when the password is encoded; it stays null if that query fails or returns no
        // row.
        String PATEncrAlgoSaltKey = null;
        String locale = null;
        try {
            // With auto-commit off, the procedure call and the license update below take effect
            // only through the explicit commits in this method.
            con.setAutoCommit(false);

            // A normal pass ends at the break after the reply is built; only a PK_RANDOMNUMBER
            // SQLException reaches the continue that starts another pass.
            while (true) {
                try {
                    // Prepared again on every pass, because the retry path closes it before
                    // continuing.
                    pstmt = con.prepareStatement("select PRTConnectCabinet(?,?,?,?,?,?,?,?,?,?,?)");
                    locale = objXML.getValueOf("Locale");
                    Statement licenseStmt = con.createStatement();
                    locale = objXML.getValueOf("Locale");
                    // Passed as the first argument of every compareLocaleString check below.
                    int max = 50000;
                    int maxLoginUsers = 0;
                    int maxSUsers = 0;
                    int maxExtPortalUsers = 0;
                    int maxIntPortalUsers = 0;
                    int defaultSystemUsers = 0;
                    int maxLoginSUsers = 0;
                    int maxLoginExtPortalUsers = 0;
                    int maxLoginIntPortalUsers = 0;
                    // Empty defaults let trim() run on these values when their table has no row.
                    String encrSUsers = "";
                    String encrExtPortalUsers = "";
                    String encrIntPortalUsers = "";
                    String encrDefaultSystemUsers = "";
                    String encrLoginSUsers = "";
                    String encrLoginExtPortalUsers = "";
                    String encrLoginIntPortalUsers = "";
                    String encrLogin = "";
                    JTSEncryption objJTSEncr = new JTSEncryption();
                    String licenseType = "";
                    String encrLicenseType = "";
                    String trialDays = "";
                    String encrTrialDays = "";
                    String creationDate = "";
                    String encrCreationDate = "";
                    JTSSecurity objSecurity = new JTSSecurity();
                    // Only the first row is read; with no row the plain values stay "" and are
                    // compared in their encoded form against stored copies that are also "".
                    ResultSet rs = licenseStmt.executeQuery("SELECT LicenseType,EncrLicenseType,NoOfTrailDays,EncrNoOfTrailDays,CabinetCreationDate,EncrCabinetCreationDate FROM PDBEvaluationInfo");
                    if (rs.next()) {
                        licenseType = rs.getString(1);
                        encrLicenseType = rs.getString(2);
                        trialDays = rs.getString(3);
                        encrTrialDays = rs.getString(4);
                        creationDate = rs.getString(5);
                        encrCreationDate = rs.getString(6);
                        rs.close();
                    }
                    // Each plain value is encoded with objSecurity.encode, using "PC1", no salt,
                    // "N" and UTF-8, then wrapped by EncodeImage.encodeImageData. The resulting
                    // string must equal the stored Encr column for the license check to pass.
                    String encodedLicenseType = EncodeImage.encodeImageData(objSecurity.encode(licenseType.trim(),
                            "PC1", null, "N", "UTF-8")).toString();
                    String encodedTrialDays = EncodeImage.encodeImageData(objSecurity.encode(trialDays.trim(),
                            "PC1", null, "N", "UTF-8")).toString();
                    String encodedCreationDate = EncodeImage.encodeImageData(objSecurity.encode(creationDate.trim(),
                            "PC1", null, "N", "UTF-8")).toString();
                    // Reads the login user limit and its encrypted copy from the first PDBCabinet
                    // row; with no row the limit stays 0 and the copy "".
                    rs = licenseStmt.executeQuery("select MaxNoOfLoginUsers , EncrLogin from PDBCabinet");
                    if (rs.next()) {
                        maxLoginUsers = rs.getInt(1);
                        encrLogin = rs.getString(2);
                        rs.close();
                    }
                    // Case sensitivity flag handed to the password encoder; it stays "Y" when
                    // PDBLicense yields nothing.
                    String pwdSensitivity = "Y";
                    // Any exception from this query or from reading its columns is ignored. Fields
                    // assigned before the exception keep their values, and the rest keep their
                    // defaults: counts 0, strings "" and PATEncrAlgoSaltKey null.
                    try {
                        rs = licenseStmt.executeQuery("select PwdSensitivity, MaxNoOfSUsers, EncrSUsers,PasswordAlgorithm, MaxNoOfExternalPortalUsers,EncrExternalPortalUsers,MaxNoOfInternalPortalUsers,EncrInternalPortalUsers,DefaultSystemUsers,EncrDefaultSystemUsers, MaxLoginSUsers, EncrLoginSUsers, MaxLoginExternalPortalUsers, EncrLoginExtPortalUsers, MaxLoginInternalPortalUsers, EncrLoginIntPortalUsers from PDBLicense");
                        if (rs.next()) {
                            pwdSensitivity = rs.getString(1).trim();
                            maxSUsers = rs.getInt(2);
                            encrSUsers = rs.getString(3);
                            PATEncrAlgoSaltKey = rs.getString(4).trim();
                            maxExtPortalUsers = rs.getInt(5);
                            encrExtPortalUsers = rs.getString(6);
                            maxIntPortalUsers = rs.getInt(7);
                            encrIntPortalUsers = rs.getString(8);
                            defaultSystemUsers = rs.getInt(9);
                            encrDefaultSystemUsers = rs.getString(10);
                            maxLoginSUsers = rs.getInt(11);
                            encrLoginSUsers = rs.getString(12);
                            maxLoginExtPortalUsers = rs.getInt(13);
                            encrLoginExtPortalUsers = rs.getString(14);
                            maxLoginIntPortalUsers = rs.getInt(15);
                            encrLoginIntPortalUsers = rs.getString(16);
                            rs.close();
                        }
                    } catch (Exception e) {
                    }
                    // The statement is closed here before any result set from it is used again;
                    // the later queries run on new statements.
                    licenseStmt.close();
                    // Each limit is checked against its encrypted copy with the server character
                    // set; only a return value of 1 counts as valid in the combined check below.
                    int loginUsersValid = objJTSEncr.compareLocaleString(max, maxLoginUsers,
                            encrLogin.trim(), ServerProperty.getReference().getCharacterSet());
                    int sUsersValid = objJTSEncr.compareLocaleString(max, maxSUsers,
                            encrSUsers.trim(), ServerProperty.getReference().getCharacterSet());
                    int defaultSystemUsersValid = objJTSEncr.compareLocaleString(max, defaultSystemUsers,
                            encrDefaultSystemUsers.trim(), ServerProperty.getReference().getCharacterSet());
                    int extPortalUsersValid = objJTSEncr.compareLocaleString(max, maxExtPortalUsers,
                            encrExtPortalUsers.trim(), ServerProperty.getReference().getCharacterSet());
                    int intPortalUsersValid = objJTSEncr.compareLocaleString(max, maxIntPortalUsers,
                            encrIntPortalUsers.trim(), ServerProperty.getReference().getCharacterSet());
                    int loginSUsersValid = objJTSEncr.compareLocaleString(max, maxLoginSUsers,
                            encrLoginSUsers.trim(), ServerProperty.getReference().getCharacterSet());
                    int loginExtPortalUsersValid = objJTSEncr.compareLocaleString(max, maxLoginExtPortalUsers,
                            encrLoginExtPortalUsers.trim(), ServerProperty.getReference().getCharacterSet());
                    int loginIntPortalUsersValid = objJTSEncr.compareLocaleString(max, maxLoginIntPortalUsers,
                            encrLoginIntPortalUsers.trim(), ServerProperty.getReference().getCharacterSet());
                    // Rebuilt on every pass, so partial output from a pass that ends in a retry is
                    // discarded.
                    outputbuffer = new StringBuffer(500);
                    // license counts and evaluation data must match their encrypted copies
                    if (loginUsersValid == 1 && sUsersValid == 1
                            && defaultSystemUsersValid == 1 && extPortalUsersValid == 1
                            && intPortalUsersValid == 1 && loginSUsersValid == 1
                            && loginExtPortalUsersValid == 1 && loginIntPortalUsersValid == 1
                            && encodedLicenseType.equals(encrLicenseType) && encodedTrialDays.equals(encrTrialDays)
                            && encodedCreationDate.equals(encrCreationDate)) {
                        // The user name goes into the first parameter unchanged, while the salt
                        // lookup below trims it and upper-cases it.
                        String userName = objXML.getValueOf("UserName");
                        pstmt.setString(1, userName);
                        String password = objXML.getValueOf("UserPassword");
                        // Upper-casing both sides makes the lookup case-insensitive;
                        // Locale.ENGLISH keeps the upper-casing independent of the server's
                        // default locale.
                        PreparedStatement saltStmt = con.prepareStatement("SELECT PasswordSaltOrKey FROM PDBUser WHERE UPPER(UserName) = ?");
                        saltStmt.setString(1, userName.trim().toUpperCase(Locale.ENGLISH));
                        ResultSet saltRs = saltStmt.executeQuery();
                        // An unknown user ends the request with -50003 before the procedure runs;
                        // the outer catch rolls back and rethrows that code and message.
                        if (!saltRs.next()) {
                            saltStmt.close();
                            throw new JTSException(-50003, JTSDBError.getMessage(-50003, locale));
                        }
                        String salt = saltRs.getString(1);
                        saltRs.close();
                        saltStmt.close();
                        // The encoding is computed even for an empty password. The emptiness test
                        // uses the untrimmed text, so a password of only spaces is not treated as
                        // empty and the encoding of the trimmed empty string is sent.
                        byte[] encodedPassword = objSecurity.encode(password.trim(), PATEncrAlgoSaltKey, salt, pwdSensitivity,
                                ServerProperty.getReference().getCharacterSet());
                        if (password.equals("")) {
                            pstmt.setNull(2, Types.VARBINARY);
                        } else {
                            pstmt.setBytes(2, encodedPassword);
                        }
                        // Parameters 3 to 11 follow one pattern: an empty request value becomes
                        // SQL NULL, except MainGroupIndex, which becomes 0, and UserType, which
                        // becomes "U".
                        String currentDateTime = objXML.getValueOf("CurrentDateTime");
                        if (currentDateTime.equals("")) {
                            pstmt.setNull(3, Types.CHAR);
                        } else {
                            pstmt.setString(3, currentDateTime);
                        }
                        String userExist = objXML.getValueOf("UserExist");
                        if (!userExist.equals("")) {
                            pstmt.setString(4, userExist.trim());
                        } else {
                            pstmt.setNull(4, Types.CHAR);
                        }
                        // A fresh random int, which may be negative, is drawn on each pass, so a
                        // retry after a PK_RANDOMNUMBER clash sends a different value.
                        int userDBId = new SecureRandom().nextInt();
                        pstmt.setInt(5, userDBId);
                        pstmt.setString(6, DatabaseTransactionServer.hostName);
                        // A non-numeric value such as "abc" throws NumberFormatException, which
                        // the outer catch turns into -1012.
                        String mainGroupIndex = objXML.getValueOf("MainGroupIndex");
                        if (mainGroupIndex.equals("")) {
                            pstmt.setInt(7, 0);
                        } else {
                            pstmt.setInt(7, Integer.parseInt(mainGroupIndex));
                        }
                        String userType = objXML.getValueOf("UserType");
                        if (!userType.equals("")) {
                            pstmt.setString(8, userType.trim());
                        } else {
                            pstmt.setString(8, "U");
                        }
                        String applicationInfo = objXML.getValueOf("ApplicationInfo");
                        if (applicationInfo.equals("")) {
                            pstmt.setNull(9, Types.CHAR);
                        } else {
                            pstmt.setString(9, applicationInfo);
                        }
                        String applicationname = objXML.getValueOf("ApplicationName");
                        if (applicationname.equals("")) {
                            pstmt.setNull(10, Types.CHAR);
                        } else {
                            pstmt.setString(10, applicationname);
                        }
                        if (locale.equals("")) {
                            pstmt.setNull(11, Types.CHAR);
                        } else {
                            pstmt.setString(11, locale);
                        }
                        // The function is called through a SELECT, so its value is read back as
                        // the single column of a result set.
                        pstmt.execute();
                        rs = pstmt.getResultSet();
                        // These two values are read from the token stream in the cabinet section
                        // and written later in the root folder section; they stay "" when
                        // PDBCabinet has no row.
                        String sVar = "";
                        String noOfSubFolders = "";
                        // The reply header is written before the result is examined. If no row
                        // comes back, the reply holds only the header and the closer, with no
                        // Status.
                        outputbuffer.append(objXG.createOutputFile("NGOConnectCabinet"));
                        if (rs != null && rs.next()) {
                            String result = rs.getString(1);
                            if (!result.equals("")) {
                                // The first token is the status and the next is the number of left
                                // login attempts, except for -50003. With | standing for the
                                // separator, "0|3|12|U|..." gives status 0, LeftLoginAttempts 3,
                                // login user index 12 and user type U.
                                StringTokenizer veriftoken = new StringTokenizer(result, JTSConstant.Char255);
                                int status = Integer.parseInt(veriftoken.nextToken().trim());
                                // A -50003 result carries no attempts token, so none is read for
                                // it.
                                if (status != -50003) {
                                    outputbuffer.append(objXG.writeValueOf("LeftLoginAttempts",
                                            String.valueOf(veriftoken.nextToken().trim())));
                                }
                                // The function reports an id clash as -50141. It is raised as an
                                // SQLException carrying PK_RANDOMNUMBER, so the inner catch treats
                                // it like a key violation and retries.
                                if (status == -50141) {
                                    throw new SQLException("PK_RANDOMNUMBER");
                                }
                                outputbuffer.append(objXG.writeValueOf("Status", String.valueOf(status)));
                                if (status < 0) {
                                    // status 0 or above is success, a negative value is an error code
                                    outputbuffer.append(objXG.writeValueOf("Error", JTSDBError.getMessage(status)));
                                    // For -50167 the next token holds application info, which is
                                    // passed back to the caller.
                                    if (status == -50167) {
                                        outputbuffer.append(objXG.writeValueOf("ApplicationInfo",
                                                String.valueOf(veriftoken.nextToken().trim())));
                                    }
                                    // For -50254 the license type becomes 'F'. Its encrypted copy
                                    // is made with the same encoding the license check uses, so
                                    // later logins still pass that check; the commit below keeps
                                    // the change.
                                    if (status == -50254) {
                                        Statement updateStmt = con.createStatement();
                                        updateStmt.executeUpdate("Update PDBEvaluationInfo SET LicenseType = 'F',EncrLicenseType = '"
                                                + EncodeImage.encodeImageData(objSecurity.encode("F",
                                                "PC1", null, "N", "UTF-8")).toString() + "'");
                                        updateStmt.close();
                                    }
                                    // For these statuses the transaction is committed even though
                                    // the login failed. Other negative statuses are neither
                                    // committed nor rolled back here.
                                    if (status == -50208 || status == -50006
                                            || status == -50231 || status == -50127
                                            || status == -50010 || status == -50110
                                            || status == -50125 || status == -50223
                                            || status == -50254) {
                                        con.commit();
                                    }
                                } else {
                                    // On success the random id that was sent to the function is
                                    // echoed back so the caller can refer to this session.
                                    outputbuffer.append(objXG.writeValueOf("UserDBId", String.valueOf(userDBId)));
                                    // Token order on success: login user index and user type here,
                                    // then privileges, lock-by-user, password expiry, expiry days,
                                    // root rights, subfolder count, login times, failure count and
                                    // five flags, which are read in the cabinet block. Those
                                    // tokens are consumed only when PDBCabinet has a row.
                                    int loginUserIndex = Integer.parseInt(veriftoken.nextToken().trim());
                                    outputbuffer.append(objXG.writeValueOf("UserType", veriftoken.nextToken().trim()));
                                    Statement statement = con.createStatement();
                                    rs = statement.executeQuery(
                                            "SELECT CabinetName, CabinetType, CreatedDateTime, VersioningFlag, SecurityLevel, FtsDatabasePath, CabinetLock, LockByUser, ImageVolumeIndex FROM PDBCabinet");
                                    if (rs != null && rs.next()) {
                                        outputbuffer.append("<Cabinet>\n");
                                        outputbuffer.append(objXG.writeValueOf("CabinetName", rs.getString(1)));
                                        outputbuffer.append(objXG.writeValueOf("CabinetType", rs.getString(2)));
                                        outputbuffer.append(objXG.writeValueOf("CreationDateTime", rs.getString(3)));
                                        outputbuffer.append(objXG.writeValueOf("VersionFlag", rs.getString(4)));
                                        outputbuffer.append(objXG.writeValueOf("SecurityLevel", rs.getString(5)));
                                        outputbuffer.append(objXG.writeValueOf("FTSDatabasePath", rs.getString(6)));
                                        outputbuffer.append(objXG.writeValueOf("CabinetLockFlag", rs.getString(7)));
                                        // Column 8 of this query is not written; the LockByUser
                                        // value in the reply comes from the token stream instead.
                                        outputbuffer.append(objXG.writeValueOf("ImageVolumeIndex", String.valueOf(rs.getInt(9))));
                                        outputbuffer.append(objXG.writeValueOf("LoginUserIndex", String.valueOf(loginUserIndex)));
                                        outputbuffer.append(objXG.writeValueOf("Privileges", veriftoken.nextToken()));
                                        outputbuffer.append(objXG.writeValueOf("LockByUser", veriftoken.nextToken()));
                                        outputbuffer.append(objXG.writeValueOf("UserPasswordExpire", veriftoken.nextToken()));
                                        String sExpireInDays = veriftoken.nextToken();
                                        sExpireInDays = sExpireInDays.trim();
                                        // A value of "0" days left is passed as null rather than
                                        // as "0".
                                        outputbuffer.append(objXG.writeValueOf("PasswordExpiryDaysLeft", sExpireInDays.equals("0") ? null : sExpireInDays.trim()));
                                        // Kept for the root folder's LoginUserRights element.
                                        sVar = veriftoken.nextToken().trim();
                                        noOfSubFolders = veriftoken.nextToken().trim();
                                        outputbuffer.append(objXG.writeValueOf("LastLoginTime", veriftoken.nextToken().trim()));
                                        outputbuffer.append(objXG.writeValueOf("LastLoginFailureTime", veriftoken.nextToken().trim()));
                                        outputbuffer.append(objXG.writeValueOf("FailureAttemptCount", veriftoken.nextToken().trim()));
                                        outputbuffer.append(objXG.writeValueOf("IsMakerCheckerEnabled", veriftoken.nextToken().trim()));
                                        outputbuffer.append(objXG.writeValueOf("IsAdmin", veriftoken.nextToken().trim()));
                                        outputbuffer.append(objXG.writeValueOf("EnableDDTFTS", veriftoken.nextToken().trim()));
                                        outputbuffer.append(objXG.writeValueOf("AutoPassword", veriftoken.nextToken().trim()));
                                        // An empty token is passed as null.
                                        String sEvalDaysLeft = veriftoken.nextToken().trim();
                                        outputbuffer.append(objXG.writeValueOf("EvaluationDaysLeft", (sEvalDaysLeft.equals("") ? null : sEvalDaysLeft)));
                                        outputbuffer.append("</Cabinet>\n");
                                    }
                                    rs.close();
                                    // Selects the root folder, the one whose parent index is '-1'.
                                    // Columns 25 and 26 are constants, written as Owner
                                    // "Supervisor" and NoOfDocuments 0, and columns 13, 19 and 23
                                    // are not written.
                                    rs = statement
                                            .executeQuery("SELECT FolderIndex, ParentFolderIndex, Name, Owner, CreatedDatetime, RevisedDateTime, AccessedDateTime, DataDefinitionIndex, AccessType, ImageVolumeIndex, FolderType, FolderLock, LockByUser, Location, DeletedDateTime, EnableVersion, ExpiryDateTime, Comment, UseFulData, ACL, FinalizedFlag, FinalizedDateTime, FinalizedBy, ACLMoreFlag, 'Supervisor', 0 FROM PDBFolder WHERE ParentFolderIndex = '-1'");
                                    if (rs != null && rs.next()) {
                                        // The Folders element is opened only when a root row
                                        // exists. Its closing tag is appended by one of the
                                        // ListSysFolder branches below.
                                        outputbuffer.append("<Folders>\n");
                                        outputbuffer.append("<Folder>\n");
                                        outputbuffer.append(objXG.writeValueOf("FolderIndex", rs.getString(1)));
                                        outputbuffer.append(objXG.writeValueOf("ParentFolderIndex", rs.getString(2)));
                                        outputbuffer.append(objXG.writeValueOf("FolderName", rs.getString(3)));
                                        outputbuffer.append(objXG.writeValueOf("OwnerIndex", rs.getString(4)));
                                        outputbuffer.append(objXG.writeValueOf("CreationDateTime", rs.getString(5)));
                                        outputbuffer.append(objXG.writeValueOf("RevisedDateTime", rs.getString(6)));
                                        outputbuffer.append(objXG.writeValueOf("AccessDateTime", rs.getString(7)));
                                        outputbuffer.append(objXG.writeValueOf("DataDefIndex", rs.getString(8)));
                                        outputbuffer.append(objXG.writeValueOf("AccessType", rs.getString(9)));
                                        outputbuffer.append(objXG.writeValueOf("ImageVolumeIndex", String.valueOf(rs.getInt(10))));
                                        outputbuffer.append(objXG.writeValueOf("FolderType", rs.getString(11)));
                                        outputbuffer.append(objXG.writeValueOf("FolderLock", rs.getString(12)));
                                        outputbuffer.append(objXG.writeValueOf("Location", rs.getString(14)));
                                        outputbuffer.append(objXG.writeValueOf("DeletedDateTime", rs.getString(15)));
                                        outputbuffer.append(objXG.writeValueOf("VersionFlag", rs.getString(16)));
                                        outputbuffer.append(objXG.writeValueOf("ExpiryDateTime", rs.getString(17)));
                                        outputbuffer.append(objXG.writeValueOf("Comment", rs.getString(18)));
                                        outputbuffer.append(objXG.writeValueOf("ACL", rs.getString(20)));
                                        outputbuffer.append(objXG.writeValueOf("FinalizedFlag", rs.getString(21)));
                                        outputbuffer.append(objXG.writeValueOf("FinalizedDateTime", rs.getString(22)));
                                        outputbuffer.append(objXG.writeValueOf("ACLMoreFlag", rs.getString(24)));
                                        outputbuffer.append(objXG.writeValueOf("LoginUserRights", sVar));
                                        outputbuffer.append(objXG.writeValueOf("Owner", rs.getString(25)));
                                        outputbuffer.append(objXG.writeValueOf("NoOfDocuments", rs.getString(26)));
                                        outputbuffer.append(objXG.writeValueOf("NoOfSubFolders", noOfSubFolders));
                                        outputbuffer.append("</Folder>\n");
                                    }
                                    rs.close();
                                    // Any value other than N, in any case, means Y. For example
                                    // "n" becomes "N" and skips the user folders, while "" becomes
                                    // "Y" and lists them.
                                    String ListSysFolder = null;
                                    ListSysFolder = objXML.getValueOf("ListSysFolder");
                                    ListSysFolder = ListSysFolder.toUpperCase(Locale.ENGLISH);
                                    if (!ListSysFolder.equals("N")) {
                                        ListSysFolder = "Y";
                                    }
                                    if (ListSysFolder.equalsIgnoreCase("Y")) {
                                        // Fetches the inbox, sent items and trash folder indexes
                                        // of the logging-in user, matched case-insensitively as in
                                        // the salt lookup.
                                        PreparedStatement userStmt = con.prepareStatement(
                                                "SELECT InboxFolderIndex, SentItemFolderIndex, TrashFolderIndex FROM PDBUser WHERE\tUPPER(UserName) = ?");
                                        userStmt.setString(1, userName.trim().toUpperCase(Locale.ENGLISH));
                                        rs = userStmt.executeQuery();
                                        if (rs != null && rs.next()) {
                                            // getInt returns 0 for SQL NULL, so a missing index
                                            // becomes 0 in the IN list below.
                                            String InboxIndex = String.valueOf(rs.getInt(1));
                                            String SentItemsIndex = String.valueOf(rs.getInt(2));
                                            String TrashindexIndex = String.valueOf(rs.getInt(3));
                                            // The three integer indexes are joined into the IN
                                            // list. The LockByUser expression keeps the text
                                            // before the first '#' as a number, and rights are the
                                            // fixed text '1111111'.
                                            rs = statement.executeQuery("SELECT \tFolderIndex, ParentFolderIndex, Name, Owner, CreatedDatetime, RevisedDateTime, AccessedDateTime, DataDefinitionIndex, AccessType, ImageVolumeIndex,"
                                                    + " FolderType, FolderLock, TO_NUMBER(RTRIM(SUBSTR(LockByUser, 1, STRPOS (LockByUser, '#') - 1)), '9999999999'), Location, DeletedDateTime, EnableVersion, ExpiryDateTime, Comment, UseFulData, ACL, FinalizedFlag, FinalizedDateTime, FinalizedBy, ACLMoreFlag, '1111111' as rights FROM PDBFolder WHERE FolderIndex IN ( "
                                                            + InboxIndex + "," + SentItemsIndex + "," + TrashindexIndex + ")");
                                            while (rs.next()) {
                                                outputbuffer.append("<Folder>\n");
                                                outputbuffer.append(objXG.writeValueOf("FolderIndex", rs.getString(1)));
                                                outputbuffer.append(objXG.writeValueOf("ParentFolderIndex", rs.getString(2)));
                                                outputbuffer.append(objXG.writeValueOf("FolderName", rs.getString(3)));
                                                outputbuffer.append(objXG.writeValueOf("OwnerIndex", rs.getString(4)));
                                                outputbuffer.append(objXG.writeValueOf("CreationDateTime", rs.getString(5)));
                                                outputbuffer.append(objXG.writeValueOf("RevisedDateTime", rs.getString(6)));
                                                outputbuffer.append(objXG.writeValueOf("AccessDateTime", rs.getString(7)));
                                                outputbuffer.append(objXG.writeValueOf("DataDefIndex", rs.getString(8)));
                                                outputbuffer.append(objXG.writeValueOf("AccessType", rs.getString(9)));
                                                outputbuffer.append(objXG.writeValueOf("ImageVolumeIndex", String.valueOf(rs.getInt(10))));
                                                outputbuffer.append(objXG.writeValueOf("FolderType", rs.getString(11)));
                                                outputbuffer.append(objXG.writeValueOf("FolderLock", rs.getString(12)));
                                                outputbuffer.append(objXG.writeValueOf("Location", rs.getString(14)));
                                                outputbuffer.append(objXG.writeValueOf("DeletedDateTime", rs.getString(15)));
                                                outputbuffer.append(objXG.writeValueOf("VersionFlag", rs.getString(16)));
                                                outputbuffer.append(objXG.writeValueOf("ExpiryDateTime", rs.getString(17)));
                                                outputbuffer.append(objXG.writeValueOf("Comment", rs.getString(18)));
                                                outputbuffer.append(objXG.writeValueOf("ACL", rs.getString(20)));
                                                outputbuffer.append(objXG.writeValueOf("FinalizedFlag", rs.getString(21)));
                                                outputbuffer.append(objXG.writeValueOf("FinalizedDateTime", rs.getString(22)));
                                                outputbuffer.append(objXG.writeValueOf("ACLMoreFlag", rs.getString(24)));
                                                outputbuffer.append(objXG.writeValueOf("LoginUserRights", rs.getString(25)));
                                                // Owner is the user name from the request, not a
                                                // column value.
                                                outputbuffer.append(objXG.writeValueOf("Owner", userName));
                                                outputbuffer.append("</Folder>\n");
                                            }
                                            // Closes the Folders element, but only on this path,
                                            // where the user row was found.
                                            outputbuffer.append("</Folders>\n");
                                            rs.close();
                                        }
                                        userStmt.close();
                                    } else {
                                        outputbuffer.append("</Folders>\n");
                                    }
                                    // Every PDBService row is listed, with no filter.
                                    rs = statement.executeQuery("SELECT Comment,"
                                            + "ServiceType, HostName, DataBaseName, ServiceIndex FROM PDBService");
                                    outputbuffer.append("<Services>\n");
                                    while (rs.next()) {
                                        outputbuffer.append("<Service>\n");
                                        outputbuffer.append(objXG.writeValueOf("Comment", rs.getString(1)));
                                        outputbuffer.append(objXG.writeValueOf("ServiceType", rs.getString(2)));
                                        outputbuffer.append(objXG.writeValueOf("HostName", rs.getString(3)));
                                        outputbuffer.append(objXG.writeValueOf("DBName", rs.getString(4)));
                                        outputbuffer.append(objXG.writeValueOf("ServiceIndex", rs.getString(5)));
                                        outputbuffer.append("</Service>\n");
                                    }
                                    outputbuffer.append("</Services>");
                                    rs.close();
                                    statement.close();
                                    // Makes the login's database changes permanent; this is the
                                    // success commit.
                                    con.commit();
                                }// end of status ifs
                            } else {
                                // procedure returned an empty result
                                con.rollback();
                            }
                        } else {
                            // procedure returned no row
                            con.rollback();
                        }
                    } else {
                        // License check failed: the reply carries status -50199 and the procedure
                        // is never called.
                        outputbuffer.append(objXG.createOutputFile("NGOConnectCabinet"));
                        outputbuffer.append(objXG.writeValueOf("Status", "-50199"));
                        outputbuffer.append(objXG.writeValueOf("Error", JTSDBError.getMessage(-50199, locale)));
                    }
                    // Reached by every branch that did not throw, so the reply is always closed
                    // here.
                    outputbuffer.append(objXG.closeOutputFile("NGOConnectCabinet"));
                    if (pstmt != null) {
                        pstmt.close();
                    }
                    // Leaves the retry loop after a completed pass.
                    break;
                } catch (SQLException e) {
                    DatabaseTransactionServer.errorlog.debug("", e);
                    // Matched case-insensitively anywhere in the message. This covers both a
                    // database key violation that names the constraint and the exception built for
                    // status -50141.
                    if (e.getMessage() != null && e.getMessage().toUpperCase(Locale.ENGLISH).indexOf("PK_RANDOMNUMBER") > -1) {
                        // the generated UserDBId is already in use, retry with a new one
                        con.rollback();
                        // Passes that fail with retry at 1 through 5 start again, and the sixth
                        // failure gives up, so the call is made at most six times.
                        if (++retry <= 5) {
                            if (pstmt != null) {
                                pstmt.close();
                            }
                            continue;
                        }
                        // After the retries run out, the reply is rebuilt from scratch as a -50141
                        // error and returned normally rather than thrown.
                        outputbuffer = new StringBuffer(500);
                        outputbuffer.append(objXG.createOutputFile("NGOConnectCabinet"));
                        outputbuffer.append(objXG.writeValueOf("Status", String.valueOf(-50141)));
                        outputbuffer.append(objXG.writeValueOf("Error", JTSDBError.getMessage(-50141, locale)));
                        outputbuffer.append(objXG.closeOutputFile("NGOConnectCabinet"));
                        if (pstmt != null) {
                            pstmt.close();
                        }
                        break;
                    } else {
                        // Any other SQL error goes to the outer catch, which maps it to -1003.
                        throw e;
                    }
                }
            }
        } catch (JTSException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = e.getErrorCode();
            errMsg = e.getMessage();
        } catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            errCode = -1003;
            errMsg = e.getMessage();
        } catch (NumberFormatException e) {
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
            // Only a nonzero code triggers the rollback and rethrow. Cleanup failures are ignored
            // so that the original code is the one reported.
            if (errCode != 0) {
                try {
                    con.rollback();
                } catch (Exception e) {
                }
                try {
                    if (pstmt != null) {
                        pstmt.close();
                        pstmt = null;
                    }
                } catch (Exception e) {
                }
                // Thrown from the finally block, so the caller sees this exception in place of the
                // one originally caught.
                throw new JTSException(errCode, errMsg);
            }
        }
        // The XML built in the last pass, whether success, a status error, the license error or
        // the retry-limit error.
        return outputbuffer.toString();
    }
}
