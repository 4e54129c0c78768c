/*
 * Carries out one pending maker-checker request on a user, group or role. The stored operation XML
 * for the action id is read and combined with values from the live request. The result is bound,
 * position by position, to the stored procedure PRTProcessUserGroupRequest. Before the call,
 * creating or modifying a user is checked against a license count chosen by user type. Repeated
 * elements such as group roles, users and data-definition fields are each packed into one string,
 * split by JTSConstant.Char255 and Char252. After the call, the status from out parameter 4 is
 * written as XML, together with the rows of cursors 45 to 49 when OperationStatus is A; every
 * failure becomes an error code that the finally block rethrows as a JTSException once the
 * statements are closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.security.EncodeImage;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.JTSEncryption;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Subclass of NGOServerInterface with no fields of its own. All working state lives in locals of
 * execute, so separate calls share nothing through an instance of this class.
 */
public class NGOProcessUserGroupRequest extends NGOServerInterface
{
    /**
     * Reads UserDBId, ActionId, OperationStatus, OperationType, CheckerComments, RunAsJob and
     * CabinetName from the request parser, and nearly every other input from the stored operation
     * XML. It calls the procedure once and returns the response XML built through generator. On
     * any failure it returns nothing and throws a JTSException instead, with the code chosen by
     * the catch blocks at the end.
     */
    public String execute(Connection connection, XMLParser parser,
                          XMLGenerator generator) throws JTSException {
        // Response buffer. Nothing is written to it until the procedure has run, so a failure
        // before the call leaves no partial XML. The create-user path later inserts text into the
        // middle of it, not only at its end.
        StringBuffer outputXML = new StringBuffer();

        // Declared outside the try block so the finally block can close the call whichever step
        // fails.
        CallableStatement sproc = null;
        String errorMessage = null;

        // Only the most recently assigned result set is closed by the finally block, so each
        // branch closes the sets it is done with before reusing this variable.
        ResultSet result = null;

        Statement statement = null;

        // Stays 0 on success. Each catch block sets it to a nonzero code, and the finally block
        // throws only in that case, using errorMessage as the text. For a number-format failure
        // that text is null.
        int errorCode = 0;
        // Loop counter and element end offset, reused by the group-role, user and data-definition
        // parsing below.
        int i = 0;
        int j = 0;

        // License limit found by the user license check. It stays 0 when that check is skipped,
        // and it is reused as the default LimitCount for operation types 1 and 2.
        int intLicense = 0;
        // Counts the rows of the folder cursor in the create-user path. It selects which folder
        // tag is inserted and is written out as FolderCount.
        int folderCount = 0;
        // Offset in outputXML, just after the UserAlive value, where the create-user path inserts
        // the user's folder tags once the folder cursor is read.
        int inboxIndex = 0;

        // Number of repeated elements found for the operation's group or role list. For operation
        // type 1 it also decides after the call whether the added-groups cursor is read; for types
        // with no list it stays 0.
        int noOfFields = 0;
        // Parsed ParentGroupIndex. Zero stands for both an empty value and an explicit 0, and both
        // are sent as NULL.
        int parentGroupIndex = 0;

        try
        {
            // Both ids must be decimal integers. Any other text raises NumberFormatException,
            // which is reported as error -1012 before any query runs.
            int userDbId = Integer.parseInt(
                    parser.getValueOf("UserDBId"));
            int actionId = Integer.parseInt(
                    parser.getValueOf("ActionId"));

            // One plain statement serves all three lookups: the pending operation, the password
            // sensitivity and the license limits. It is closed in the finally block.
            statement = connection.createStatement();
            // Only a row whose status is P is read. A request for an action in any other state
            // finds no row and goes on with an empty operation.
            result = statement.executeQuery(" SELECT OperationXML FROM PDBMakerCheckerInfo WHERE ActionId = " +
                    actionId + " AND Status = 'P'");

            // Stays empty when no pending row exists. In that case every value taken from the
            // operation below is parsed from an empty string.
            String operationXML = "";

            if (result.next())
            {
                operationXML = result.getString(1);
                // Closed here only when a row was found. Otherwise JDBC closes it when the same
                // statement runs its next query, because re-executing a statement closes its open
                // result set.
                result.close();
            }

            // Parser over the stored operation. From here on most procedure inputs come from it,
            // while status, type, comments, job flag and cabinet name still come from the live
            // request.
            XMLParser xmlParserOp = new XMLParser(operationXML);
            // Parameters are bound by position, so each number below must match the procedure's
            // parameter order. The out parameters are 4, 27, 45 to 49, 52 and 53; all others are
            // inputs.
            sproc = connection.prepareCall(
                    "{call PRTProcessUserGroupRequest(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");

            // The transaction server's host name is passed beside the calling user's id and the
            // action id.
            sproc.setInt(1, userDbId);
            sproc.setString(2, DatabaseTransactionServer.hostName);
            sproc.setInt(3, actionId);
            // Out parameter 4 returns the procedure's status. A negative value is handled as
            // failure, and zero or a positive value as success.
            sproc.registerOutParameter(4, Types.INTEGER);

            // The checker's decision; an empty value is sent as SQL NULL. After the call, only a
            // value equal to A, ignoring case, makes the success path read any cursor.
            String strOpretionStatus = parser.getValueOf("OperationStatus");

            if (strOpretionStatus.equals(""))
            {
                sproc.setNull(5, Types.CHAR);
            }
            else
            {
                sproc.setString(5, strOpretionStatus);
            }

            // The operation type decides the owner type, which list is packed into parameter 28,
            // whether the license check runs and which cursors are read afterwards. It is sent as
            // a SMALLINT, so it must parse as a short; 70000, for example, fails with error -1012.
            String strOperationType = parser.getValueOf("OperationType");

            if (strOperationType.equals(""))
            {
                sproc.setNull(6, Types.SMALLINT);
            }
            else
            {
                sproc.setShort(6, Short.parseShort(strOperationType));
            }

            // Trimmed before the empty test, so comments made only of spaces are sent as NULL.
            String strCheckerComments = parser.getValueOf("CheckerComments").trim();

            if (strCheckerComments.equals(""))
            {
                sproc.setNull(7, Types.CHAR);
            }
            else
            {
                sproc.setString(7, strCheckerComments);
            }

            // operation types 1, 2, 3, 5 and 6 act on a user, all others on a group
            String ownerType =
                (!strOperationType.equals("1") &&
                 !strOperationType.equals("2") &&
                 !strOperationType.equals("3") &&
                 !strOperationType.equals("5") &&
                 !strOperationType.equals("6"))
                ? "G" : "U";

            // The owner type also chooses between Name and GroupName for parameter 13, and between
            // UserIndex and GroupIndex for parameter 30.
            sproc.setString(8, ownerType);

            // Date values are passed on as text exactly as stored. No parsing or format check
            // happens here; the procedure receives whatever the operation held.
            String expiryDateTime = xmlParserOp.getValueOf("ExpiryDateTime");

            // Most optional inputs follow the same rule: an empty string is bound as SQL NULL of
            // the column's type, and any other value is bound as it is.
            if (expiryDateTime.equals(""))
            {
                sproc.setNull(9, Types.CHAR);
            }
            else
            {
                sproc.setString(9, expiryDateTime);
            }

            String creationDateTime = xmlParserOp.getValueOf("CreationDateTime");

            if (creationDateTime.equals(""))
            {
                sproc.setNull(10, Types.CHAR);
            }
            else
            {
                sproc.setString(10, creationDateTime);
            }

            String passwordExpiryTime = xmlParserOp.getValueOf("PasswordExpiryTime");

            if (passwordExpiryTime.equals(""))
            {
                sproc.setNull(11, Types.CHAR);
            }
            else
            {
                sproc.setString(11, passwordExpiryTime);
            }

            String strPrivileges = xmlParserOp.getValueOf("Privileges");
            if (strPrivileges.equals(""))
            {
                sproc.setNull(12, Types.CHAR);
            }
            else
            {
                sproc.setString(12, strPrivileges);
            }

            String name = null;
            // For a user the name comes from the Name element, for a group from GroupName, so the
            // operation XML must use the element that matches its type.
            if (ownerType.equalsIgnoreCase("U"))
            {
                name = xmlParserOp.getValueOf("Name");
            }
            else
            {
                name = xmlParserOp.getValueOf("GroupName");
            }

            if (name.equals(""))
            {
                sproc.setNull(13, Types.CHAR);
            }
            else
            {
                sproc.setString(13, name);
            }

            // Numeric inputs such as Account go through Integer.parseInt. A non-numeric value
            // aborts the request with error -1012 before the procedure runs.
            String account = xmlParserOp.getValueOf("Account");
            if (account.equals(""))
            {
                sproc.setNull(14, Types.INTEGER);
            }
            else
            {
                sproc.setInt(14, Integer.parseInt(account));
            }

            String comment = xmlParserOp.getValueOf("Comment");
            if (comment.equals(""))
            {
                sproc.setNull(15, Types.CHAR);
            }
            else
            {
                sproc.setString(15, comment);
            }

            String superiorFlag = xmlParserOp.getValueOf("SuperiorFlag");

            if (superiorFlag.equals(""))
            {
                sproc.setNull(16, Types.CHAR);
            }
            else
            {
                sproc.setString(16, superiorFlag);
            }

            String superiorIndex = xmlParserOp.getValueOf("SuperiorIndex");

            if (superiorIndex.equals(""))
            {
                sproc.setNull(17, Types.INTEGER);
            }
            else
            {
                sproc.setInt(17, Integer.parseInt(superiorIndex));
            }

            String personalName = xmlParserOp.getValueOf("PersonalName");

            if (personalName.equals(""))
            {
                sproc.setNull(18, Types.CHAR);
            }
            else
            {
                sproc.setString(18, personalName);
            }

            String familyName = xmlParserOp.getValueOf("FamilyName");

            if (familyName.equals(""))
            {
                sproc.setNull(19, Types.CHAR);
            }
            else
            {
                sproc.setString(19, familyName);
            }

            // The password arrives as encoded text. EncodeImage.decodeImageData turns it into raw
            // bytes before it is bound to the VARBINARY parameter 20.
            String password = xmlParserOp.getValueOf("Password");
            String pwdSensitivity = "Y";

            // Reads the cabinet's password sensitivity from PDBLicense and keeps Y when no row
            // exists. A failure in this lookup is only logged at debug level, and the request goes
            // on.
            try
            {
                result = statement.executeQuery("select PwdSensitivity from PDBLicense");
                if (result.next())
                {
                    pwdSensitivity = result.getString(1).trim();
                    result.close();
                }
            }
            catch (Exception e)
            {
                DatabaseTransactionServer.errorlog.debug("", e);
                result.close();
            }

            // Read here but bound only at the end, as parameter 55, with the same empty-to-NULL
            // rule.
            String passwordSaltOrKey = xmlParserOp.getValueOf("PasswordSaltOrKey");
            byte[] arrPass = null;

            // Decoding runs only for a non-empty password; an empty one leaves arrPass null and is
            // sent as NULL below.
            if (!password.equals(""))
                arrPass = EncodeImage.decodeImageData(password);

            if (password.equals(""))
            {
                sproc.setNull(20, Types.VARBINARY);
            }
            else
            {
                sproc.setBytes(20, arrPass);
            }
            String mailId = xmlParserOp.getValueOf("MailId");

            if (mailId.equals(""))
            {
                sproc.setNull(21, Types.CHAR);
            }
            else
            {
                sproc.setString(21, mailId);
            }

            String fax = xmlParserOp.getValueOf("Fax");

            if (fax.equals(""))
            {
                sproc.setNull(22, Types.CHAR);
            }
            else
            {
                sproc.setString(22, fax);
            }

            String noteColor = xmlParserOp.getValueOf("NoteColor");

            if (noteColor.equals(""))
            {
                sproc.setNull(23, Types.INTEGER);
            }
            else
            {
                sproc.setInt(23, Integer.parseInt(noteColor));
            }

            // An empty value and any value of zero or less both send NULL. For example -1 sends
            // NULL and 7 sends 7.
            String tempParentGrpindex = xmlParserOp.getValueOf("ParentGroupIndex");
            parentGroupIndex = (tempParentGrpindex.equals("")) ? 0 : Integer.parseInt(tempParentGrpindex);

            if (parentGroupIndex > 0)
                sproc.setInt(24, parentGroupIndex);
            else
                sproc.setNull(24, Types.INTEGER);

            String passwordNeverExpire = xmlParserOp.getValueOf("PasswordNeverExpire");
            if (passwordNeverExpire.equals(""))
            {
                sproc.setNull(25, Types.CHAR);
            }
            else
            {
                sproc.setString(25, passwordNeverExpire);
            }
            // Parsed as an int when present, so a non-numeric folder id ends the request with
            // -1012.
            String companyFolderId = xmlParserOp.getValueOf("CompanyFolderId");

            if (companyFolderId.equals("")) {
                sproc.setNull(26, Types.INTEGER);
            } else {
                sproc.setInt(26, Integer.parseInt(companyFolderId));
            }
            // Out parameter 27 is read only in the create-user path, where it is written as
            // ImageVolumeIndex.
            sproc.registerOutParameter(27, Types.INTEGER);

            // Packed list for parameter 28. It stays empty, and so is sent as NULL, for operation
            // types other than 1, 5, 11, 12 and 13, or when their list has no elements.
            String groupRole = "";

            if (strOperationType.equalsIgnoreCase("1"))
            {   // group and role pairs of the user
                // Each GroupRole element becomes GroupIndex, Char255, RoleIndex, Char252. With two
                // elements (10, 2) and (11, 3) the string is 10 Char255 2 Char252 11 Char255 3
                // Char252. The first element is read with getFirstValueOf and each later one with
                // getNextValueOf.
                noOfFields = xmlParserOp.getNoOfFields("GroupRole");

                if (noOfFields > 0)
                {
                    StringBuffer tempGroupRole = new StringBuffer();

                    XMLParser roleParser = new XMLParser(xmlParserOp.getFirstValueOf("GroupRole"));

                    tempGroupRole.append(roleParser.getValueOf("GroupIndex"));
                    tempGroupRole.append(JTSConstant.Char255);
                    tempGroupRole.append(roleParser.getValueOf("RoleIndex"));
                    tempGroupRole.append(JTSConstant.Char252);

                    // Starts at 1 because the first element was already appended above, so exactly
                    // noOfFields elements end up in the string.
                    for (i = 1; i < noOfFields; i++)
                    {
                        roleParser = new XMLParser(xmlParserOp.getNextValueOf("GroupRole"));

                        tempGroupRole.append(roleParser.getValueOf("GroupIndex"));
                        tempGroupRole.append(JTSConstant.Char255);
                        tempGroupRole.append(roleParser.getValueOf("RoleIndex"));
                        tempGroupRole.append(JTSConstant.Char252);
                    }

                    groupRole = tempGroupRole.toString();
                }
            }
            else if (strOperationType.equalsIgnoreCase("5"))
            {   // for add user in groups
                // Same packing as operation type 1, but over Group elements; each one still yields
                // a group index and a role index.
                noOfFields = xmlParserOp.getNoOfFields("Group");

                if (noOfFields > 0)
                {
                    StringBuffer tempGroupRole = new StringBuffer();

                    XMLParser roleParser = new XMLParser(
                            xmlParserOp.getFirstValueOf("Group"));

                    tempGroupRole.append(roleParser.getFirstValueOf("GroupIndex"));
                    tempGroupRole.append(JTSConstant.Char255);
                    tempGroupRole.append(roleParser.getValueOf("RoleIndex"));
                    tempGroupRole.append(JTSConstant.Char252);

                    for (i = 1; i < noOfFields; i++)
                    {
                        roleParser = new XMLParser(xmlParserOp.getNextValueOf("Group"));

                        tempGroupRole.append(roleParser.getValueOf("GroupIndex"));
                        tempGroupRole.append(JTSConstant.Char255);
                        tempGroupRole.append(roleParser.getValueOf("RoleIndex"));
                        tempGroupRole.append(JTSConstant.Char252);
                    }

                    groupRole = tempGroupRole.toString();
                }
            }
            else if (strOperationType.equalsIgnoreCase("11"))
            {   // group, user and role of the roles to delete
                // Each Role element yields three values: GroupIndex, UserIndex and RoleIndex. They
                // are split by Char255 and closed by Char252, so the procedure receives triples
                // rather than pairs, for example 4 Char255 9 Char255 2 Char252.
                noOfFields = xmlParserOp.getNoOfFields("Role");

                if (noOfFields > 0)
                {
                    StringBuffer tempGroupRole = new StringBuffer();
                    XMLParser roleParser = new XMLParser(
                            xmlParserOp.getFirstValueOf("Role"));

                    tempGroupRole.append(roleParser.getValueOf("GroupIndex"));
                    tempGroupRole.append(JTSConstant.Char255);
                    tempGroupRole.append(roleParser.getValueOf("UserIndex"));
                    tempGroupRole.append(JTSConstant.Char255);
                    tempGroupRole.append(roleParser.getValueOf("RoleIndex"));
                    tempGroupRole.append(JTSConstant.Char252);

                    for (i = 1; i < noOfFields; i++)
                    {
                        roleParser = new XMLParser(xmlParserOp.getNextValueOf("Role"));
                        tempGroupRole.append(roleParser.getValueOf("GroupIndex"));
                        tempGroupRole.append(JTSConstant.Char255);
                        tempGroupRole.append(roleParser.getValueOf("UserIndex"));
                        tempGroupRole.append(JTSConstant.Char255);
                        tempGroupRole.append(roleParser.getValueOf("RoleIndex"));
                        tempGroupRole.append(JTSConstant.Char252);
                    }

                    groupRole = tempGroupRole.toString();
                }
            }
            else if (strOperationType.equalsIgnoreCase("12"))
            {   // group and user pairs to add

                // Group elements here carry a user index in place of a role index, giving group
                // and user pairs.
                noOfFields = xmlParserOp.getNoOfFields("Group");

                if (noOfFields > 0)
                {
                    StringBuffer tempGroupRole = new StringBuffer();

                    XMLParser roleParser = new XMLParser(
                            xmlParserOp.getFirstValueOf("Group"));

                    tempGroupRole.append(roleParser.getFirstValueOf("GroupIndex"));
                    tempGroupRole.append(JTSConstant.Char255);
                    tempGroupRole.append(roleParser.getValueOf("UserIndex"));
                    tempGroupRole.append(JTSConstant.Char252);

                    for (i = 1; i < noOfFields; i++)
                    {
                        roleParser = new XMLParser(xmlParserOp.getNextValueOf("Group"));

                        tempGroupRole.append(roleParser.getValueOf("GroupIndex"));
                        tempGroupRole.append(JTSConstant.Char255);
                        tempGroupRole.append(roleParser.getValueOf("UserIndex"));
                        tempGroupRole.append(JTSConstant.Char252);
                    }

                    groupRole = tempGroupRole.toString();
                }
            }
            else if (strOperationType.equals("13"))
            {   // group roles to add or delete
                // Instead of first and next calls, this branch walks the elements by offset.
                // startIndex and endIndex first bound the GroupRoles block, then startIndex moves
                // past each GroupRole as it is read.
                int startIndex = 0;
                int endIndex = 0;
                StringBuffer tempGroupRole = new StringBuffer();

                startIndex = xmlParserOp.getStartIndex("GroupRoles", startIndex, endIndex);
                endIndex = xmlParserOp.getEndIndex("GroupRoles", startIndex, endIndex);
                // Counts GroupRole elements only inside the GroupRoles block, so elements of the
                // same name elsewhere in the operation are neither counted nor read.
                noOfFields = xmlParserOp.getNoOfFields("GroupRole", startIndex, endIndex);

                if (noOfFields > 0)
                {
                    while (noOfFields > 0)
                    {
                        // Finds the next GroupRole at or after startIndex. Its end offset j bounds
                        // the reads of GroupIndex and RoleIndex, so values from a neighbouring
                        // element cannot be picked up.
                        i = xmlParserOp.getStartIndex("GroupRole", startIndex, endIndex);
                        j = xmlParserOp.getEndIndex("GroupRole", i, endIndex);

                        String tempStr1 = xmlParserOp.getValueOf("GroupIndex", i, j);
                        String tempStr2 = xmlParserOp.getValueOf("RoleIndex", i, j);

                        tempGroupRole.append(tempStr1);
                        tempGroupRole.append(JTSConstant.Char255);
                        tempGroupRole.append(tempStr2);
                        tempGroupRole.append(JTSConstant.Char252);

                        // Moving the start to the end of the element just read makes the next
                        // search find the following GroupRole. Without this step the same element
                        // would be packed noOfFields times.
                        startIndex = j;
                        noOfFields--;
                    }
                    groupRole = tempGroupRole.toString();
                }
            }
            // An empty list, including one whose branch found no elements, is sent as NULL; any
            // packed list is sent as one VARCHAR.
            if (groupRole.equals(""))
            {
                sproc.setNull(28, Types.VARCHAR);
            }
            else
            {
                sproc.setString(28, groupRole);
            }

            // Defaults to U. With no UserType, operation type 2 uses the NUL character instead,
            // which skips the license check and sends NULL as parameter 56.
            char userType = 'U';
            String strUserType = xmlParserOp.getValueOf("UserType");
            if (strUserType.equals(""))
            {
                if (strOperationType.equalsIgnoreCase("1"))   // op type 1
                {
                    userType = 'U';
                }
                else if (strOperationType.equalsIgnoreCase("2"))   // op type 2
                {
                    userType = '\0';
                }
            }
            else
            {
                // Only the first letter counts, upper-cased after trimming, so external becomes E.
                // A UserType made only of spaces trims to an empty string, charAt then fails, and
                // the request ends with error -1000.
                userType = strUserType.trim().toUpperCase()
                                      .charAt(0);
            }

            // check license for user creation and modification
            if (strOperationType.equalsIgnoreCase("1") ||
                    (strOperationType.equalsIgnoreCase("2") && userType != '\0'))
            {
                switch (userType) // check acc to user type
                {
                    case 'E':
                        result = statement.executeQuery(
                                "select MaxNoOfExternalPortalUsers , EncrExternalPortalUsers  from PDBLicense");

                        break;

                    case 'F':
                        result = statement.executeQuery(
                                "select MaxNoOfFixedUsers , EncrFixedUsers  from PDBLicense");

                        break;

                    case 'I':
                        result = statement.executeQuery(
                                "select MaxNoOfInternalPortalUsers , EncrInternalPortalUsers  from PDBLicense");

                        break;

                    case 'S':
                        result = statement.executeQuery(
                                "select MaxNoOfSUsers , EncrSUsers  from PDBLicense");
                        break;

                    case 'U':

                    default:
                        userType = 'U';

                        result = statement.executeQuery(
                                "select License , Encr  from PDBCabinet");

                        break;
                }

                // recdByte is always 0 here and is passed as the first argument of the comparison.
                int recdByte = 0;
                intLicense = 0;
                String strEncr = "";
                JTSEncryption usrGrpEncrypt = new JTSEncryption();

                // With no row, the limit stays 0 and the encoded value stays empty, and those are
                // the values that get compared.
                if (result.next())
                {
                    intLicense = result.getInt(1);
                    strEncr = result.getString(2);
                    result.close();
                }

                int compareResult = 0;

                // -1 stands for an unlimited license
                if (intLicense == -1)
                {
                    // 32767 is Short.MAX_VALUE, so this value survives the later cast to short
                    // when it becomes the default LimitCount.
                    intLicense = 32767;
                    compareResult = 1;
                }
                else
                {
                    // The comparison must return exactly 1 for the request to continue. Any other
                    // value, 0 or -1 for instance, ends it with error -50177. The character set
                    // comes from the server's configured properties.
                    compareResult = usrGrpEncrypt.compareLocaleString(recdByte,
                            intLicense, strEncr.trim(),
                            ServerProperty.getReference().getCharacterSet());
                }

                if (compareResult != 1)
                {
                    // Thrown inside the try block, this is caught by the JTSException handler.
                    // That handler keeps its code and message, and the finally block rethrows
                    // them.
                    throw new JTSException(-50177,
                        JTSDBError.getMessage(-50177, connection, userDbId));
                }
            }

            // LimitCount goes to parameter 29. When it is empty, operation types 1 and 2 send the
            // license limit found above: 32767 for an unlimited license, or 0 when the check was
            // skipped. Other types send NULL.
            String tempLimitCount = xmlParserOp.getValueOf("LimitCount");

            // Parsed as a short here, so a value outside that range, such as 40000, fails with
            // error -1012 before the remaining inputs are bound.
            short limitCount = (tempLimitCount.equals("")) ? 0
                                                : Short.parseShort(
                    tempLimitCount);

            if (tempLimitCount.equals("")) {
                if ((strOperationType.equalsIgnoreCase("1") ||
                        strOperationType.equalsIgnoreCase("2"))) {
                    sproc.setShort(29, (short) intLicense);
                } else {
                    sproc.setNull(29, Types.SMALLINT);
                }
            } else {
                sproc.setShort(29, Short.parseShort(tempLimitCount));
            }

            String strIndex = "";

            // The owner type chosen earlier decides which index is sent. For groups, this same
            // GroupIndex is also sent again as parameter 40.
            if (ownerType.equalsIgnoreCase("U"))
            {
                strIndex = xmlParserOp.getValueOf("UserIndex");
            }
            else
            {
                strIndex = xmlParserOp.getValueOf("GroupIndex");
            }

            if (strIndex.equals(""))
            {
                sproc.setNull(30, Types.INTEGER);
            }
            else
            {
                sproc.setInt(30, Integer.parseInt(strIndex));
            }

            byte[] arrOldPass = null;

            // An empty OldPassword sends NULL. A value equal to JTSConstant.Char22 skips decoding
            // and leaves arrOldPass null, and that null array is what setBytes then receives.
            String oldPassword = xmlParserOp.getValueOf("OldPassword");

            if (!(oldPassword.equals(JTSConstant.Char22) || oldPassword.equals(""))) {
                arrOldPass = EncodeImage.decodeImageData(oldPassword);
            }

            if (oldPassword.equals(""))
            {
                sproc.setNull(31, Types.VARBINARY);
            }
            else
            {
                sproc.setBytes(31, arrOldPass);
            }

            // These flags are trimmed before binding, while UserLock and TransferSysDocuments
            // further down are bound untrimmed.
            String userAlive = xmlParserOp.getValueOf("UserAlive");

            if (userAlive.equals(""))
            {
                sproc.setNull(32, Types.CHAR);
            }
            else
            {
                sproc.setString(32, userAlive.trim());
            }

            String strDelPrevMem = xmlParserOp.getValueOf("DeletePrevMembership");

            if (strDelPrevMem.equals(""))
            {
                sproc.setNull(33, Types.CHAR);
            }
            else
            {
                sproc.setString(33, strDelPrevMem.trim());
            }

            String userLock = xmlParserOp.getValueOf("UserLock");

            if (userLock.equals(""))
            {
                sproc.setNull(34, Types.CHAR);
            }
            else
            {
                sproc.setString(34, userLock);
            }

            String ownerIndex = xmlParserOp.getValueOf("OwnerIndex");

            // Owner index must be numeric when given; it is sent as an INTEGER or as NULL when
            // empty.
            if (ownerIndex.equals(""))
            {
                sproc.setNull(35, Types.INTEGER);
            }
            else
            {
                sproc.setInt(35, Integer.parseInt(ownerIndex));
            }

            String strTransSysDocs = xmlParserOp.getValueOf(
                    "TransferSysDocuments");

            if (strTransSysDocs.equals(""))
            {
                sproc.setNull(36, Types.CHAR);
            }
            else
            {
                sproc.setString(36, strTransSysDocs);
            }

            // A missing, zero or negative NameLength sends NULL; a value of 32 sends 32.
            String userNameLength = xmlParserOp.getValueOf("NameLength");
            int nameLength = (userNameLength.equals("")) ? 0
                                                         : Integer.parseInt(
                    userNameLength);

            if (nameLength <= 0)
            {
                sproc.setNull(37, Types.INTEGER);
            }
            else
            {
                sproc.setInt(37, nameLength);
            }

            // User elements are packed like group roles, as UserIndex Char255 RoleIndex Char252
            // per element. The result is sent as a character stream whose length is the string's
            // char count.
            int intUsers = xmlParserOp.getNoOfFields("User");
            String strUser = "";

            if (intUsers > 0)
            {
                StringBuffer userAndRole = new StringBuffer();

                XMLParser xmlParserOpUser = new XMLParser(
                        xmlParserOp.getFirstValueOf("User"));

                userAndRole.append(xmlParserOpUser.getValueOf("UserIndex"));
                userAndRole.append(JTSConstant.Char255);
                userAndRole.append(xmlParserOpUser.getValueOf("RoleIndex"));
                userAndRole.append(JTSConstant.Char252);

                for (i = 1; i < intUsers; i++)
                {
                    xmlParserOpUser = new XMLParser(xmlParserOp.getNextValueOf("User"));
                    userAndRole.append(xmlParserOpUser.getValueOf("UserIndex"));
                    userAndRole.append(JTSConstant.Char255);
                    userAndRole.append(xmlParserOpUser.getValueOf("RoleIndex"));
                    userAndRole.append(JTSConstant.Char252);
                }

                strUser = userAndRole.toString();
            }

            // An empty user list is sent as NULL instead of as an empty stream.
            if (!strUser.equals(""))
            {
                sproc.setCharacterStream(38, new StringReader(strUser),
                    strUser.length());
            }
            else
            {
                sproc.setNull(38, Types.VARCHAR);
            }

            // Parameter 39 is set to 1 only for operation types 5 and 13, and is NULL for all
            // others.
            if (strOperationType.equalsIgnoreCase("5") ||
                    strOperationType.equals("13"))
            {
                sproc.setInt(39, 1);
            }
            else
            {
                sproc.setNull(39, Types.INTEGER);
            }

            // GroupIndex is read again here, independent of the owner type, for parameter 40.
            String groupIndex = xmlParserOp.getValueOf("GroupIndex");

            if (!groupIndex.equalsIgnoreCase(""))
            {
                sproc.setInt(40, Integer.parseInt(groupIndex));
            }
            else
            {
                sproc.setNull(40, Types.INTEGER);
            }

            String strGroupType = xmlParserOp.getValueOf("GroupType");

            if (strGroupType.equals(""))
            {
                sproc.setNull(41, Types.CHAR);
            }
            else
            {
                sproc.setString(41, strGroupType);
            }

            // A negative MainGroupIndex is sent as 0, and so is an empty one; for example -3 sends
            // 0 and 4 sends 4. A value outside the short range fails with -1012.
            String strMainGroupIndex = xmlParserOp.getValueOf("MainGroupIndex");
            short mainGroupIndex = (strMainGroupIndex.equals("")) ? 0
                                                                  : Short.parseShort(
                    strMainGroupIndex);

            if (mainGroupIndex >= 0)
            {
                sproc.setShort(42, mainGroupIndex);
            }
            else
            {
                sproc.setShort(42, (short) 0);
            }

            // Packs the RoleInfo block into four slots: RoleId, RoleName, ManyUserFlag and
            // RoleDescription. The first three are each followed by Char255 and the last ends with
            // Char252. Unlike most inputs, parameter 43 is never NULL.
            String strRole = xmlParserOp.getValueOf("RoleInfo");
            StringBuffer tempRole = new StringBuffer(255);

            XMLParser roleInfoParser = new XMLParser(strRole);

            String strRoleId = roleInfoParser.getValueOf("RoleId");

            if (strRoleId.equals(""))
            {
                // A missing RoleId is sent as 0, so the first slot is never empty.
                tempRole.append("0");
            }
            else
            {
                tempRole.append(strRoleId);
            }

            tempRole.append(JTSConstant.Char255);

            String strRoleName = roleInfoParser.getValueOf("RoleName");
            if (!strRoleName.equals(""))
            {
                tempRole.append(strRoleName);
            }

            tempRole.append(JTSConstant.Char255);

            String strManyUserFlag = roleInfoParser.getValueOf("ManyUserFlag");

            if (strManyUserFlag.equals(""))
            {
                // Appending a null String to a StringBuffer adds the four characters null, so a
                // missing ManyUserFlag fills its slot with that text rather than leaving it empty.
                tempRole.append((String) null);
            }
            else
            {
                tempRole.append(strManyUserFlag);
            }

            tempRole.append(JTSConstant.Char255);

            String strRoleDesc = roleInfoParser.getValueOf("RoleDescription");

            if (strRoleDesc.equals(""))
            {
                // A missing description is handled the same way as a missing ManyUserFlag, putting
                // the text null in the last slot.
                tempRole.append((String) null);
            }
            else
            {
                tempRole.append(strRoleDesc);
            }

            tempRole.append(JTSConstant.Char252);

            sproc.setString(43, tempRole.toString());

            String processType;

            // For operation type 13 the process type is taken from the OperationType element of
            // the stored operation instead of ProcessType. Either value is trimmed and
            // upper-cased, and later decides between added and deleted group roles.
            if (strOperationType.equalsIgnoreCase("13"))
            {
                processType = xmlParserOp.getValueOf("OperationType").trim().toUpperCase();
            }
            else
            {
                processType = xmlParserOp.getValueOf("ProcessType").trim().toUpperCase();
            }
            // Kept as a local because the success path reads it again: for operation type 10, a
            // process type of D skips reading the role cursor.
            if (processType.equals(""))
            {
                sproc.setNull(44, Types.CHAR);
            }
            else
            {
                sproc.setString(44, processType);
            }

            // result cursors
            sproc.registerOutParameter(45, oracle.jdbc.OracleTypes.CURSOR);
            // As cursors, getObject on 45 to
            // 49 returns a ResultSet. Which cursors each operation type reads is fixed by the
            // branches below.
            sproc.registerOutParameter(46, oracle.jdbc.OracleTypes.CURSOR);
            sproc.registerOutParameter(47, oracle.jdbc.OracleTypes.CURSOR);
            sproc.registerOutParameter(48, oracle.jdbc.OracleTypes.CURSOR);
            sproc.registerOutParameter(49, oracle.jdbc.OracleTypes.CURSOR);

            // The field search is confined to the DataDefinition block. ddtStart then advances
            // field by field as each one is read.
            int ddtStart = xmlParserOp.getStartIndex("DataDefinition", 0, 0);
            int ddtEnd = xmlParserOp.getEndIndex("DataDefinition", 0, 0);
            int noOfFieldsInDDT = xmlParserOp.getNoOfFields("Field", ddtStart, ddtEnd);

            // The real values of the type "T" fields, as IndexId, Char255, IndexValue, Char255. They are
            // written to the user's row of the data definition table after the call when out parameter 53
            // comes back "Y".
            StringBuffer textValues = new StringBuffer(100);
            // Parameter 50 receives the number of Field elements counted inside the block.
            if (noOfFieldsInDDT > 0)
            {
                sproc.setInt(50, noOfFieldsInDDT);
                StringBuffer fieldValues = new StringBuffer(100);

                // The post-decrement runs the body exactly noOfFieldsInDDT times, unless an
                // IndexId of -1 breaks out first.
                while (noOfFieldsInDDT-- > 0)
                {
                    // Each search starts at ddtStart, which is moved to the end of the field just
                    // read, so fields are visited in document order and none is read twice.
                    int fieldStart = xmlParserOp.getStartIndex("Field", ddtStart, ddtEnd);
                    int fieldEnd = xmlParserOp.getEndIndex("Field", fieldStart, ddtEnd);
                    String indexId = xmlParserOp.getValueOf("IndexId", fieldStart, fieldEnd);

                    // an index id of -1 ends the field list
                    if (indexId.equals("-1"))
                    {
                        // Char22 marks the early end of the list for the procedure. Fields after
                        // that point are never read and add nothing to either buffer.
                        fieldValues.append(JTSConstant.Char22);
                        break;
                    }

                    fieldValues.append(indexId);
                    fieldValues.append(JTSConstant.Char255);

                    // Text fields send a single space as their value, and their real text is kept
                    // in textValues. Example: fields (5, T, hello) and (6, I, 42) give fieldValues
                    // 5 Char255 space Char252 6 Char255 42 Char252, and textValues 5 Char255 hello
                    // Char255.
                    if (xmlParserOp.getValueOf("IndexType", fieldStart, fieldEnd).equalsIgnoreCase("T"))
                    {
                        textValues.append(indexId);
                        textValues.append(JTSConstant.Char255);
                        textValues.append(xmlParserOp.getValueOf("IndexValue", fieldStart, fieldEnd));
                        textValues.append(JTSConstant.Char255);
                        fieldValues.append(" ");
                        fieldValues.append(JTSConstant.Char252);
                    }
                    else
                    {
                        fieldValues.append(xmlParserOp.getValueOf("IndexValue", fieldStart, fieldEnd));
                        fieldValues.append(JTSConstant.Char252);
                    }

                    ddtStart = fieldEnd;
                }

                // The packed field list is passed as a character stream with its full char count
                // as the length.
                sproc.setCharacterStream(51, new StringReader(fieldValues.toString()),
                    fieldValues.toString().length());
            }
            else
            {
                // Without fields both data-definition inputs are NULL and textValues stays empty,
                // so no text-field write can happen after the call.
                sproc.setNull(50, Types.INTEGER);
                sproc.setNull(51, Types.CHAR);
            }

            // Out parameter 52 is read only for status -50137 on operation type 2, where it is
            // written as FieldName. Out parameter 53 is the flag that allows the text-field write.
            sproc.registerOutParameter(52, Types.VARCHAR);
            sproc.registerOutParameter(53, Types.CHAR);

            // RunAsJob comes from the live request, not from the stored operation.
            String runAsJob = parser.getValueOf("RunAsJob");

            if (runAsJob.equals(""))
            {
                sproc.setNull(54, Types.CHAR);
            }
            else
            {
                sproc.setString(54, runAsJob.trim());
            }
            if (passwordSaltOrKey.equals(""))
            {
                sproc.setNull(55, Types.CHAR);
            }
            else
            {
                sproc.setString(55, passwordSaltOrKey);
            }

            // userType is NUL only for operation type 2 without a UserType, which sends NULL here;
            // every other case sends one upper-case letter.
            if (userType != '\0')
                sproc.setString(56, String.valueOf(userType));
            else
                sproc.setNull(56, Types.CHAR);

            // The timeout is looked up through ServerProperty for the cabinet named in the
            // request.
            sproc.setQueryTimeout(ServerProperty.getReference().
                                   getQueryTimeout(parser.getValueOf("CabinetName")));
            // The single procedure call. Every input must be bound and every out parameter
            // registered before this point.
            sproc.execute();

            // The status is read before any cursor. The output header and the Status tag are
            // written for every call that completes, whether it succeeded or failed.
            int intStatus = sproc.getInt(4);
            outputXML.append(generator.createOutputFile("NGOProcessUserGroupRequest"));
            outputXML.append(generator.writeValueOf("Status",
                    String.valueOf(intStatus)));
            if (intStatus < 0)
            {
                String strErrorDescription = JTSDBError.getMessage(intStatus,
                        connection, userDbId);
                outputXML.append(generator.writeValueOf("Error", strErrorDescription));
                // For a modify-user failure with status -50137, the name returned in out parameter
                // 52 is added as FieldName.
                if (intStatus == -50137 && strOperationType.equalsIgnoreCase("2"))
                {
                    outputXML.append(generator.writeValueOf("FieldName", sproc.getString(52)));
                }
                // Except for statuses -50226, -50227 and -50228, the failure is recorded by
                // setting the action's row to F with the error text. The update matches only a row
                // whose status is A, so it changes nothing when no such row exists.
                if (intStatus != -50226 && intStatus != -50227 && intStatus != -50228)
                {
                    PreparedStatement update = connection.prepareStatement(
                            "Update PDBMakerCheckerInfo SET Status = 'F', Comments = ? WHERE ActionId = ? AND Status = 'A'");
                    update.setString(1, strErrorDescription.toString());
                    update.setInt(2, actionId);
                    update.executeUpdate();
                    update.close();
                }
            }
            else
            {
                // Cursors are read only when the checker status is A, ignoring case; for any other
                // status the response holds only Status. An operation type without a branch below
                // likewise adds nothing more.
                if (strOpretionStatus.equalsIgnoreCase("A"))
                {
                    if (strOperationType.equalsIgnoreCase("1"))
                    { // create user
                        // Create user writes, in this order, the new user from cursor 45, its
                        // groups from cursors 46 and 47, its folders from cursor 48 and its data
                        // definition from cursor 49.
                        if (intStatus >= 0)
                        {
                            // Out parameter 27 is written as ImageVolumeIndex ahead of the User
                            // element.
                            outputXML.append(generator.writeValueOf(
                                    "ImageVolumeIndex",
                                    String.valueOf(sproc.getInt(27))));
                            // Only the first row of cursor 45 is read. Columns 8, 13 to 15 and 19
                            // are not written in this path, and columns 9 and 18 are written
                            // without a null check or trim.
                            result = (ResultSet) sproc.getObject(45);
                            String userIndex = null;

                            // userIndex stays null when the cursor has no row, and that null is
                            // what reaches the text-field write at the end of this path.
                            if (result.next())
                            {
                                userIndex = result.getString(1);
                                outputXML.append("<User>\n");
                                outputXML.append(generator.writeValueOf(
                                        "UserIndex",
                                        userIndex));

                                // Each getString is followed by wasNull, so a SQL NULL goes to
                                // writeValueOf as null instead of being trimmed, since trimming
                                // null would throw.
                                String prevField1 = result.getString(2);
                                outputXML.append(generator.writeValueOf(
                                        "Name",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(3);
                                outputXML.append(generator.writeValueOf(
                                        "PersonalName",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(4);
                                outputXML.append(generator.writeValueOf(
                                        "FamilyName",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(5);
                                outputXML.append(generator.writeValueOf(
                                        "CreationDateTime",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(6);
                                outputXML.append(generator.writeValueOf(
                                        "ExpiryDateTime",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(7);
                                outputXML.append(generator.writeValueOf(
                                        "Privileges",
                                        result.wasNull() ? null : prevField1.trim()));
                                outputXML.append(generator.writeValueOf(
                                        "Account",
                                        result.getString(9)));
                                prevField1 = result.getString(10);
                                outputXML.append(generator.writeValueOf(
                                        "Comment",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(11);
                                outputXML.append(generator.writeValueOf(
                                        "DeletedDateTime",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(12);
                                outputXML.append(generator.writeValueOf(
                                        "UserAlive",
                                        result.wasNull() ? null : prevField1.trim()));
                                // the user's folder indexes are inserted here later
                                inboxIndex = outputXML.length();
                                prevField1 = result.getString(16);
                                outputXML.append(generator.writeValueOf(
                                        "MailId",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(17);
                                outputXML.append(generator.writeValueOf(
                                        "Fax",
                                        result.wasNull() ? null : prevField1.trim()));
                                outputXML.append(generator.writeValueOf(
                                        "NoteColor",
                                        result.getString(18)));
                                prevField1 = result.getString(20);
                                outputXML.append(generator.writeValueOf("ParentGroupIndex",
                                        result.wasNull() ? null : prevField1.trim()));
                                // Column positions after SuperiorFlag depend on its value. A flag
                                // of G adds GroupRoleIndex at column 23 and moves the password and
                                // lock values to columns 24 to 26; any other flag, or NULL, reads
                                // them from 23 to 25.
                                String userSuperiorFlag = result.getString(21);
                                if (!result.wasNull()) {
                                    outputXML.append(generator.writeValueOf("SuperiorFlag", userSuperiorFlag));
                                    if (userSuperiorFlag.trim().equalsIgnoreCase("G")) {
                                        prevField1 = result.getString(22);
                                        outputXML.append(generator.writeValueOf("SuperiorIndex",
                                                result.wasNull() ? null : prevField1.trim()));
                                        prevField1 = result.getString(23);
                                        outputXML.append(generator.writeValueOf("GroupRoleIndex",
                                                result.wasNull() ? null : prevField1.trim()));
                                        outputXML.append(generator.writeValueOf("PasswordNeverExpire", result.getString(24)));
                                        outputXML.append(generator.writeValueOf("PasswordExpiryTime", result.getString(25)));
                                        outputXML.append(generator.writeValueOf("UserLocked", result.getString(26)));

                                    } else {
                                        prevField1 = result.getString(22);
                                        outputXML.append(generator.writeValueOf("SuperiorIndex",
                                                result.wasNull() ? null : prevField1.trim()));
                                        outputXML.append(generator.writeValueOf("PasswordNeverExpire", result.getString(23)));
                                        outputXML.append(generator.writeValueOf("PasswordExpiryTime", result.getString(24)));

                                        outputXML.append(generator.writeValueOf("UserLocked", result.getString(25)));

                                    }
                                } else {
                                    outputXML.append(generator.writeValueOf("PasswordNeverExpire", result.getString(23)));
                                    outputXML.append(generator.writeValueOf("PasswordExpiryTime", result.getString(24)));
                                    outputXML.append(generator.writeValueOf("UserLocked", result.getString(25)));

                                }
                                outputXML.append("</User>\n");
                            }

                            result.close();

                            // The added-groups cursor 46 is read only when GroupRole elements were
                            // sent, as counted into noOfFields before the call.
                            if (noOfFields > 0)
                            {
                                result = (ResultSet) sproc.getObject(46);
                                outputXML.append("<AddedGroups>\n");

                                while (result.next())
                                {
                                    outputXML.append(generator.writeValueOf(
                                            "GroupIndex",
                                            result.getString(1)));
                                    outputXML.append(generator.writeValueOf(
                                            "RoleIndex",
                                            result.getString(2)));
                                }

                                result.close();
                                outputXML.append("</AddedGroups>\n");

                                // Cursor 47, the failed groups, is read only for a status above
                                // zero; a status of exactly 0 skips it.
                                if (intStatus > 0)
                                {
                                    result = (ResultSet) sproc.getObject(47);
                                    outputXML.append("<FailedGroups>\n");

                                    while (result.next())
                                    {
                                        outputXML.append(
                                            "<FailedGroup>\n");
                                        outputXML.append(generator.writeValueOf(
                                                "GroupIndex",
                                                result.getString(1)));
                                        outputXML.append(generator.writeValueOf(
                                                "RoleIndex",
                                                result.getString(2)));
                                        outputXML.append(generator.writeValueOf(
                                            "StatusCode",
                                            result.getString(3)));
                                        outputXML.append(
                                            "</FailedGroup>\n");
                                    }

                                    result.close();
                                    outputXML.append("</FailedGroups>\n");
                                }
                            }

                            // Cursor 48 lists the new user's folders. Each row is written as one
                            // Folder and counted; columns 13, 19 and 23 are not written.
                            result = (ResultSet) sproc.getObject(48);
                            outputXML.append("<Folders>\n");
                            folderCount = 0;

                            while (result.next())
                            {
                                outputXML.append("<Folder>\n");

                                String inboxIndexString;
                                inboxIndexString = result.getString(1);

                                // Rows 1 to 4, counted from zero, insert UserInbox, UserSentItem,
                                // UserTrash and UserAttachment at inboxIndex, while row 0 and rows
                                // after 4 insert nothing. Every insert uses the same offset, so
                                // each lands before the previous one. With five rows, the user
                                // section reads UserAttachment, UserTrash, UserSentItem, UserInbox
                                // just before MailId.
                                switch (folderCount)
                                {
                                    case 1: //1st Case For Inbox

                                        outputXML.insert(inboxIndex,
                                            generator.writeValueOf(
                                                "UserInbox",
                                                inboxIndexString));

                                        break;

                                    case 2: //2nd Case For SentItem

                                        outputXML.insert(inboxIndex,
                                                generator.writeValueOf("UserSentItem", inboxIndexString));

                                        break;

                                    case 3: //3rd Case For Trash
                                        outputXML.insert(inboxIndex,
                                            generator.writeValueOf("UserTrash", inboxIndexString));

                                        break;
                                    case 4: //4th Case For Attachment
                                        outputXML.insert(inboxIndex,
                                                generator.writeValueOf("UserAttachment", inboxIndexString));
                                        break;
                                }

                                // Incremented after the switch, so the first row is seen as 0.
                                // After the loop it equals the number of folder rows.
                                folderCount++;
                                outputXML.append(generator.writeValueOf(
                                        "FolderIndex",
                                        inboxIndexString));
                                outputXML.append(generator.writeValueOf(
                                        "ParentFolderIndex",
                                        result.getString(2)));

                                //folder def
                                String prevField1 = result.getString(3);
                                outputXML.append(generator.writeValueOf(
                                        "FolderName",
                                        result.wasNull() ? null : prevField1.trim()));
                                outputXML.append(generator.writeValueOf(
                                        "OwnerIndex",
                                        result.getString(4)));
                                prevField1 = result.getString(5);
                                outputXML.append(generator.writeValueOf(
                                        "CreationDateTime",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(6);
                                outputXML.append(generator.writeValueOf(
                                        "RevisedDateTime",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(7);
                                outputXML.append(generator.writeValueOf(
                                        "AccessDateTime",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(8);
                                outputXML.append(generator.writeValueOf(
                                        "DataDefIndex",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(9);
                                outputXML.append(generator.writeValueOf(
                                        "AccessType",
                                        result.wasNull() ? null : prevField1.trim()));
                                outputXML.append(generator.writeValueOf(
                                        "ImageVolumeIndex",
                                        result.getString(10)));

                                prevField1 = result.getString(11);
                                outputXML.append(generator.writeValueOf(
                                        "FolderType",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(12);
                                outputXML.append(generator.writeValueOf(
                                        "FolderLock",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(14);
                                outputXML.append(generator.writeValueOf(
                                        "Location",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(15);
                                outputXML.append(generator.writeValueOf(
                                        "DeletedDateTime",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(16);
                                outputXML.append(generator.writeValueOf(
                                        "VersionFlag",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(17);
                                outputXML.append(generator.writeValueOf(
                                        "ExpiryDateTime",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(18);
                                outputXML.append(generator.writeValueOf(
                                        "Comment",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(20);
                                outputXML.append(generator.writeValueOf(
                                        "ACL",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(21);
                                outputXML.append(generator.writeValueOf("FinalizedFlag",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(22);
                                outputXML.append(generator.writeValueOf("FinalizedDateTime",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(24);
                                outputXML.append(generator.writeValueOf("ACLMoreFlag",
                                result.wasNull() ? null : prevField1.trim()));

                                outputXML.append("</Folder>\n");
                            }

                            result.close();
                            outputXML.append("</Folders>\n");
                            // FolderCount is the total number of folder rows, including the first
                            // row, which inserted no user tag.
                            outputXML.append(generator.writeValueOf(
                                    "FolderCount",
                                    String.valueOf(folderCount)));

                            // Cursor 49 holds the user's data definition. The dataDefIndex taken
                            // from its first row later selects where the text fields are written.
                            result = (ResultSet) sproc.getObject(49);
                            outputXML.append("<DataDefinition>\n");


                            int count1 = 0;
                            int dataDefIndex = 0;

                            // The first row alone supplies DataDefName and DataDefIndex. Every
                            // row, the first included, then adds one Field. With no rows, only the
                            // DataDefinition tags are written.
                            while (result.next())
                            {
                                String prevField1;
                                if (count1 == 0)
                                {
                                    prevField1 = result.getString(1);
                                    outputXML.append(generator.writeValueOf("DataDefName",
                                            result.wasNull() ? null : prevField1.trim()));

                                    dataDefIndex = result.getInt(2);
                                    outputXML.append(generator.writeValueOf(
                                            "DataDefIndex",
                                            String.valueOf(dataDefIndex)));
                                    outputXML.append("\n<Fields>\n");
                                    count1 = 1;
                                }

                                outputXML.append("<Field>\n");
                                outputXML.append(generator.writeValueOf(
                                        "IndexId",
                                        String.valueOf(result.getInt(3))));
                                prevField1 = result.getString(4);
                                outputXML.append(generator.writeValueOf(
                                        "IndexName",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(5);
                                outputXML.append(generator.writeValueOf(
                                        "IndexType",
                                        result.wasNull() ? null : prevField1.trim()));
                                outputXML.append(generator.writeValueOf(
                                        "IndexLength",
                                        String.valueOf(result.getInt(6))));
                                outputXML.append(generator.writeValueOf(
                                        "IndexAttribute",
                                        String.valueOf(result.getInt(7))));

                                prevField1 = result.getString(8);
                                outputXML.append(generator.writeValueOf(
                                        "IndexValue",
                                        result.wasNull() ? null : prevField1.trim()));
                                outputXML.append("</Field>\n");
                            }

                            // The closing Fields tag is written only if a row opened it, so an
                            // empty cursor yields an empty DataDefinition element.
                            result.close();
                            if (count1 != 0)
                                outputXML.append("</Fields>\n");
                            outputXML.append("</DataDefinition>\n");

                            // A NULL flag becomes empty. Only a returned Y, ignoring case and
                            // spaces, together with collected text fields and a nonzero
                            // data-definition index, triggers writeTextFields with the new user's
                            // index.
                            String keptFlag = sproc.getString(53);
                            keptFlag = sproc.wasNull() ? "" : keptFlag.trim();
                            if (textValues.length() > 0 && dataDefIndex != 0 && keptFlag.equalsIgnoreCase("Y"))
                                NGOChangeUserProperty.writeTextFields(connection, dataDefIndex, userIndex, textValues.toString());
                        }

                    }
                    else if (strOperationType.equalsIgnoreCase("2"))
                    { // modify user
                        // Modify user reads cursor 45 and, inside the User element, cursor 49;
                        // cursors 46 to 48 are not read in this path.
                        if (intStatus >= 0)
                        {
                            // The column layout differs from the create-user cursor. Here columns
                            // 13 to 15 carry the inbox, sent-item and trash indexes, and
                            // ParentGroupIndex is column 19, so positions from the two paths
                            // cannot be swapped.
                            result = (ResultSet) sproc.getObject(45);
                            String userIndex = null;

                            if (result.next())
                            {
                                userIndex = result.getString(1);
                                outputXML.append("<User>\n");
                                outputXML.append(generator.writeValueOf(
                                        "UserIndex",
                                        userIndex));

                                String prevField1 = result.getString(2);
                                outputXML.append(generator.writeValueOf(
                                        "Name",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(3);
                                outputXML.append(generator.writeValueOf(
                                        "PersonalName",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(4);
                                outputXML.append(generator.writeValueOf(
                                        "FamilyName",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(5);
                                outputXML.append(generator.writeValueOf(
                                        "CreationDateTime",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(6);
                                outputXML.append(generator.writeValueOf(
                                        "ExpiryDateTime",
                                        result.wasNull() ? null : prevField1.trim()));

                                prevField1 = result.getString(7);
                                outputXML.append(generator.writeValueOf(
                                        "Privileges",
                                        result.wasNull() ? null : prevField1.trim()));
                                outputXML.append(generator.writeValueOf(
                                        "Account",
                                        result.getString(9)));
                                prevField1 = result.getString(10);
                                outputXML.append(generator.writeValueOf(
                                        "Comment",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(11);
                                outputXML.append(generator.writeValueOf(
                                        "DeletedDateTime",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(12);
                                outputXML.append(generator.writeValueOf(
                                        "UserAlive",
                                        result.wasNull() ? null : prevField1.trim()));
                                // These three folder indexes are written straight from the row,
                                // without a null check or trim.
                                outputXML.append(generator.writeValueOf(
                                        "UserInbox",
                                        result.getString(13)));
                                outputXML.append(generator.writeValueOf(
                                        "UserSentItem",
                                        result.getString(14)));
                                outputXML.append(generator.writeValueOf(
                                        "UserTrash",
                                        result.getString(15)));
                                prevField1 = result.getString(16);
                                // Written as MailID, whose case differs from the MailId tag in the
                                // create-user response.
                                outputXML.append(generator.writeValueOf("MailID",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(17);
                                outputXML.append(generator.writeValueOf(
                                        "Fax",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(18);
                                outputXML.append(generator.writeValueOf(
                                        "NoteColor",
                                        result.wasNull() ? null : prevField1.trim()));
                                prevField1 = result.getString(19);
                                outputXML.append(generator.writeValueOf(
                                        "ParentGroupIndex",
                                        result.wasNull() ? null : prevField1.trim()));

                                // Same flag rule as create user, shifted down one column. G reads
                                // GroupRoleIndex from column 22 and the password and lock values
                                // from 23 to 25; otherwise they come from 22 to 24. The lock tag
                                // here is UserLock, not UserLocked.
                                String userSuperiorFlag = result.getString(20);
                                if (!result.wasNull())
                                {
                                    outputXML.append(generator.writeValueOf(
                                            "SuperiorFlag",
                                            userSuperiorFlag));

                                    if (userSuperiorFlag.trim().equalsIgnoreCase("G"))
                                    {
                                        prevField1 = result.getString(21);
                                        outputXML.append(generator.writeValueOf(
                                                "SuperiorIndex",
                                                result.wasNull() ? null : prevField1.trim()));
                                        prevField1 = result.getString(22);
                                        outputXML.append(generator.writeValueOf(
                                                "GroupRoleIndex",
                                                result.wasNull() ? null : prevField1.trim()));
                                        prevField1 = result.getString(23);
                                        outputXML.append(generator.writeValueOf(
                                            "PasswordNeverExpire",
                                            result.wasNull() ? null : prevField1.trim()));
                                        prevField1 = result.getString(24);
                                        outputXML.append(generator.writeValueOf(
                                                "PasswordExpiryTime",
                                                result.wasNull() ? null : prevField1.trim()));

                                        prevField1 = result.getString(25);
                                        outputXML.append(generator.writeValueOf(
                                                "UserLock",
                                                result.wasNull() ? null : prevField1.trim()));
                                    }
                                    else
                                    {
                                        prevField1 = result.getString(21);
                                        outputXML.append(generator.writeValueOf(
                                                "SuperiorIndex",
                                                result.wasNull() ? null : prevField1.trim()));

                                        prevField1 = result.getString(22);
                                        outputXML.append(generator.writeValueOf(
                                            "PasswordNeverExpire",
                                            result.wasNull() ? null : prevField1.trim()));
                                        prevField1 = result.getString(23);
                                        outputXML.append(generator.writeValueOf(
                                                "PasswordExpiryTime",
                                                result.wasNull() ? null : prevField1.trim()));
                                        prevField1 = result.getString(24);
                                        outputXML.append(generator.writeValueOf(
                                                "UserLock",
                                                result.wasNull() ? null : prevField1.trim()));
                                    }
                                }
                                else
                                {
                                    prevField1 = result.getString(22);
                                    outputXML.append(generator.writeValueOf(
                                        "PasswordNeverExpire",
                                        result.wasNull() ? null : prevField1.trim()));
                                    prevField1 = result.getString(23);
                                    outputXML.append(generator.writeValueOf(
                                            "PasswordExpiryTime",
                                            result.wasNull() ? null : prevField1.trim()));
                                    prevField1 = result.getString(24);
                                    outputXML.append(generator.writeValueOf(
                                            "UserLock",
                                            result.wasNull() ? null : prevField1.trim()));
                                }

                                // The user set is closed before result is reused for the
                                // data-definition cursor.
                                result.close();
                                // Here the data definition is written inside the User element,
                                // before its closing tag, while create user writes it after the
                                // folders.
                                result = (ResultSet) sproc.getObject(49);
                                outputXML.append("<DataDefinition>\n");


                                int count = 0;
                                int dataDefIndex = 0;

                                while (result.next())
                                {
                                    if (count == 0)
                                    {
                                        prevField1 = result.getString(1);
                                        outputXML.append(generator.writeValueOf("DataDefName",
                                                result.wasNull() ? null : prevField1.trim()));

                                        dataDefIndex = result.getInt(2);
                                        outputXML.append(generator.writeValueOf(
                                                "DataDefIndex",
                                                String.valueOf(dataDefIndex)));
                                        outputXML.append("\n<Fields>\n");
                                        count = 1;
                                    }

                                    outputXML.append("<Field>\n");
                                    outputXML.append(generator.writeValueOf(
                                            "IndexId",
                                            String.valueOf(result.getInt(3))));
                                    prevField1 = result.getString(4);
                                    outputXML.append(generator.writeValueOf(
                                            "IndexName",
                                            result.wasNull() ? null : prevField1.trim()));
                                    prevField1 = result.getString(5);
                                    outputXML.append(generator.writeValueOf(
                                            "IndexType",
                                            result.wasNull() ? null : prevField1.trim()));
                                    outputXML.append(generator.writeValueOf(
                                            "IndexLength",
                                            String.valueOf(result.getInt(6))));
                                    outputXML.append(generator.writeValueOf(
                                            "IndexAttribute",
                                            String.valueOf(result.getInt(7))));

                                    prevField1 = result.getString(8);
                                    outputXML.append(generator.writeValueOf(
                                            "IndexValue",
                                            result.wasNull() ? null : prevField1.trim()));
                                    outputXML.append("</Field>\n");
                                }

                                result.close();
                                if (count != 0)
                                    outputXML.append("</Fields>\n");
                                outputXML.append("</DataDefinition>\n");
                                // Same rule as create user: the text fields are written only for a
                                // Y flag, a nonzero data-definition index and at least one
                                // collected text field.
                                String keptFlag = sproc.getString(53);
                                keptFlag = sproc.wasNull() ? "" : keptFlag.trim();
                                if (textValues.length() > 0 && dataDefIndex != 0 && keptFlag.equalsIgnoreCase("Y"))
                                    NGOChangeUserProperty.writeTextFields(connection, dataDefIndex, userIndex, textValues.toString());
                                outputXML.append("</User>\n");
                            }


                            // result still holds the last set read, which may already be closed at
                            // this point.
                            if (result != null)
                            {
                                result.close();
                                result = null;
                            }
                        }
                    }
                    else if (strOperationType.equalsIgnoreCase("3"))
                    {
                    }
                    else if (strOperationType.equalsIgnoreCase("4"))
                    { // add user
                        // Add users: cursor 45 lists the added users with their roles, and cursor
                        // 46 lists the failed ones with a status code.
                        if (intStatus >= 0)
                        {
                            result = (ResultSet) sproc.getObject(45);
                            outputXML.append("<AddedUsers>\n");
                            // The null check lets the procedure return no set for this cursor
                            // without failing the request.
                            if (result != null) {
                                while (result.next()) {
                                    outputXML.append("<AddedUser>\n");
                                    String prevField1 = result.getString(1);
                                    outputXML.append(generator.writeValueOf(
                                        "UserIndex",
                                        result.wasNull() ? null : prevField1.trim()));
                                    prevField1 = result.getString(2);
                                    outputXML.append(generator.writeValueOf(
                                        "RoleIndex",
                                        result.wasNull() ? null : prevField1.trim()));
                                    outputXML.append("</AddedUser>\n");
                                }
                                outputXML.append("</AddedUsers>\n");
                                result.close();
                            }
                            // The failed users are written only when the cursor returned a set.
                            result = (ResultSet) sproc.getObject(46);

                            if (result != null)
                            {
                                outputXML.append("<FailedUsers>\n");
                                while (result.next())
                                {
                                    outputXML.append("<FailedUser>\n");
                                    String prevField1 = result.getString(1);
                                    outputXML.append(generator.writeValueOf(
                                        "UserIndex",
                                        result.wasNull() ? null : prevField1.trim()));
                                    prevField1 = result.getString(2);
                                    outputXML.append(generator.writeValueOf(
                                        "RoleIndex",
                                        result.wasNull() ? null : prevField1.trim()));
                                    prevField1 = result.getString(3);
                                    outputXML.append(generator.writeValueOf(
                                        "StatusCode",
                                        result.wasNull() ? null : prevField1.trim()));
                                    outputXML.append("</FailedUser>\n");
                                }
                                outputXML.append("</FailedUsers>\n");
                                result.close();
                            }
                        }
                    }
                    else if (strOperationType.equalsIgnoreCase("5"))
                    { // add user in groups
                        // Add user in groups: cursor 45 holds added group and role pairs, and
                        // cursor 46 the failed pairs with a status code.
                        if (intStatus >= 0)
                        {
                            result = (ResultSet) sproc.getObject(45);

                            if (result != null)
                            {
                                outputXML.append("<AddedGroups>\n");

                                while (result.next())
                                {
                                    outputXML.append("<AddedGroup>\n");

                                    String prevField = result.getString(1);
                                    outputXML.append(generator.writeValueOf(
                                        "GroupIndex",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(2);
                                    outputXML.append(generator.writeValueOf(
                                        "RoleIndex",
                                        result.wasNull() ? null : prevField.trim()));
                                    outputXML.append("</AddedGroup>\n");
                                }
                                outputXML.append("</AddedGroups>\n");
                                result.close();
                            }

                            // The failure list is written only when the procedure returned a set
                            // for cursor 46.
                            result = (ResultSet) sproc.getObject(46);

                            if (result != null)
                            {
                                outputXML.append("<FailedGroups>\n");

                                while (result.next())
                                {
                                    outputXML.append("<FailedGroup>\n");

                                    String prevField = result.getString(1);
                                    outputXML.append(generator.writeValueOf(
                                            "GroupIndex",
                                            result.wasNull() ? null : prevField.trim()));

                                    prevField = result.getString(2);
                                    outputXML.append(generator.writeValueOf(
                                            "RoleIndex",
                                            result.wasNull() ? null : prevField.trim()));

                                    prevField = result.getString(3);
                                    outputXML.append(generator.writeValueOf(
                                        "StatusCode",
                                        result.wasNull() ? null : prevField.trim()));

                                    outputXML.append("</FailedGroup>\n");
                                }

                                outputXML.append("</FailedGroups>\n");
                                result.close();
                            }
                        }
                    }
                    else if (strOperationType.equalsIgnoreCase("6"))
                    {
                    }
                    else if (strOperationType.equalsIgnoreCase("7"))
                    { // create group
                        // Create group: every row of cursor 45 is written as flat tags with no
                        // wrapping element, so more than one row would repeat the same tags one
                        // after another.
                        if (intStatus >= 0)
                        {
                            result = (ResultSet) sproc.getObject(45);

                            if (result != null)
                            {
                                while (result.next())
                                {
                                    String prevField = result.getString(1);
                                    outputXML.append(generator.writeValueOf(
                                        "GroupIndex",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(2);
                                    outputXML.append(generator.writeValueOf(
                                        "MainGroupIndex",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(3);
                                    outputXML.append(generator.writeValueOf(
                                        "GroupName",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(4);
                                    outputXML.append(generator.writeValueOf(
                                        "CreationDateTime",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(5);
                                    outputXML.append(generator.writeValueOf(
                                        "ExpiryDateTime",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(6);
                                    outputXML.append(generator.writeValueOf(
                                        "Privileges",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(7);
                                    outputXML.append(generator.writeValueOf(
                                        "OwnerIndex",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(8);
                                    outputXML.append(generator.writeValueOf(
                                        "Comment",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(9);
                                    outputXML.append(generator.writeValueOf(
                                            "GroupType",
                                            result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(10);
                                    outputXML.append(generator.writeValueOf(
                                        "OwnerName",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(11);
                                    outputXML.append(generator.writeValueOf("ParentGroupIndex",
                                            result.wasNull() ? null : prevField.trim()));
                                }
                                result.close();
                            }
                        }
                    }
                    else if (strOperationType.equalsIgnoreCase("8"))
                    { // modify group
                        if (intStatus >= 0)
                        {
                            // Modify group reads only the first row, wrapped in a Group element.
                            // GroupIndex, MainGroupIndex and OwnerIndex are read as numbers, which
                            // JDBC returns as 0 for SQL NULL.
                            result = (ResultSet) sproc.getObject(45);

                            if (result.next())
                            {
                                outputXML.append("<Group>\n");
                                outputXML.append(generator.writeValueOf(
                                        "GroupIndex", String.valueOf(result.getInt(1))));


                                outputXML.append(generator.writeValueOf(
                                        "MainGroupIndex",
                                        String.valueOf(result.getShort(2))));

                                String prevField = result.getString(3);
                                outputXML.append(generator.writeValueOf(
                                        "GroupName",
                                        result.wasNull() ? null : prevField.trim()));

                                prevField = result.getString(4);
                                outputXML.append(generator.writeValueOf(
                                        "CreationDateTime",
                                        result.wasNull() ? null : prevField.trim()));

                                prevField = result.getString(5);
                                outputXML.append(generator.writeValueOf(
                                        "ExpiryDateTime",
                                        result.wasNull() ? null : prevField.trim()));

                                prevField = result.getString(6);
                                outputXML.append(generator.writeValueOf(
                                        "Privileges",
                                        result.wasNull() ? null : prevField.trim()));

                                outputXML.append(generator.writeValueOf(
                                        "OwnerIndex",
                                        String.valueOf(result.getInt(7))));

                                // GroupType keeps only its first character; a NULL column is
                                // written as the NUL character.
                                String groupType = result.getString(8);
                                outputXML.append(generator.writeValueOf(
                                        "GroupType",
                                        String.valueOf(result.wasNull() ?
                                                '\0' : groupType.charAt(0))));

                                prevField = result.getString(9);
                                outputXML.append(generator.writeValueOf(
                                        "Comment",
                                        result.wasNull() ? null : prevField.trim()));

                                prevField = result.getString(10);
                                outputXML.append(generator.writeValueOf(
                                        "OwnerName",
                                        result.wasNull() ? null : prevField.trim()));

                                prevField = result.getString(11);
                                outputXML.append(generator.writeValueOf("ParentGroupIndex",
                                        result.wasNull() ? null : prevField.trim()));

                                outputXML.append("</Group>\n");
                            }

                            result.close();
                        }
                    }
                    else if (strOperationType.equalsIgnoreCase("9"))
                    {
                    }
                    else if (strOperationType.equalsIgnoreCase("10"))
                    { // role info
                        // Role info is read unless the process type is D. The null check allows a
                        // cursor that came back without a result set.
                        if (!processType.trim().equalsIgnoreCase("D")) {
                            result = (ResultSet) sproc.getObject(45);

                            if (result != null && result.next()) {
                                outputXML.append("<RoleInfo>\n");
                                String prevField = result.getString(1);
                                outputXML.append(generator.writeValueOf("RoleId", result.wasNull() ? null : prevField.trim()));

                                prevField = result.getString(2);
                                outputXML.append(generator.writeValueOf("RoleName", result.wasNull() ? null : prevField.trim()));

                                prevField = result.getString(3);
                                outputXML.append(generator.writeValueOf("RoleDescription", result.wasNull() ? null : prevField.trim()));

                                prevField = result.getString(4);
                                outputXML.append(generator.writeValueOf("ManyUserFlag", result.wasNull() ? null : prevField.trim()));
                                outputXML.append("</RoleInfo>\n");
                            }

                            if (result != null) {
                                result.close();
                                result = null;
                            }
                        }
                    }
                    else if (strOperationType.equalsIgnoreCase("11"))
                    { // delete roles
                        // Delete roles: cursor 45 lists the deleted group, user and role triples
                        // and cursor 46 the failed ones with a status code. Both lists use the
                        // element name Role.
                        result = (ResultSet) sproc.getObject(45);
                        outputXML.append("<DeletedRoles>\n");
                        while (result.next())
                        {
                            outputXML.append("<Role>\n");
                            outputXML.append(generator.writeValueOf("GroupIndex", result.getString(1)));
                            outputXML.append(generator.writeValueOf("UserIndex", result.getString(2)));
                            outputXML.append(generator.writeValueOf("RoleIndex", result.getString(3)));
                            outputXML.append("</Role>\n");
                        }

                        outputXML.append("</DeletedRoles>\n");

                        if (result != null) {
                            result.close();
                            result = null;
                        }

                        // The failed-role rows carry a fourth column, the status code.
                        result = (ResultSet) sproc.getObject(46);
                        outputXML.append("<FailedRoles>\n");
                        while (result.next())
                        {
                            outputXML.append("<Role>\n");
                            outputXML.append(generator.writeValueOf("GroupIndex", result.getString(1)));
                            outputXML.append(generator.writeValueOf("UserIndex", result.getString(2)));
                            outputXML.append(generator.writeValueOf("RoleIndex", result.getString(3)));
                            outputXML.append(generator.writeValueOf("StatusCode", result.getString(4)));
                            outputXML.append("</Role>\n");
                        }

                        outputXML.append("</FailedRoles>\n");
                        if (result != null)
                        {
                            result.close();
                            result = null;
                        }
                    }
                    else if (strOperationType.equalsIgnoreCase("12"))
                    { // add users to groups
                        // Add users to groups: cursor 45 holds the added user and group pairs, and
                        // cursor 46 the failed pairs with a status code. Each set is written only
                        // when it is returned.
                        result = (ResultSet) sproc.getObject(45);
                        if (result != null)
                        {
                            outputXML.append("<AddedUsers>\n");

                            while (result.next())
                            {
                                outputXML.append("<User>\n");
                                String prevField = result.getString(1);
                                outputXML.append(generator.writeValueOf("UserIndex", result.wasNull() ? null : prevField.trim()));

                                prevField = result.getString(2);
                                outputXML.append(generator.writeValueOf("GroupIndex", result.wasNull() ? null : prevField.trim()));
                                outputXML.append("</User>\n");
                            }

                            outputXML.append("</AddedUsers>\n");
                            if (result != null)
                            {
                                result.close();
                                result = null;
                            }

                        }
                        result = (ResultSet) sproc.getObject(46);

                        if (result != null)
                        {
                            outputXML.append("<FailedUsers>\n");
                            while (result.next())
                            {
                                outputXML.append("<User>\n");
                                String prevField = result.getString(1);
                                outputXML.append(generator.writeValueOf("UserIndex", result.wasNull() ? null : prevField.trim()));

                                prevField = result.getString(2);
                                outputXML.append(generator.writeValueOf("GroupIndex", result.wasNull() ? null : prevField.trim()));

                                prevField = result.getString(3);
                                outputXML.append(generator.writeValueOf("StatusCode", result.wasNull() ? null : prevField.trim()));

                                outputXML.append("</User>\n");
                            }

                            outputXML.append("</FailedUsers>\n");
                            if (result != null)
                            {
                                result.close();
                                result = null;
                            }
                        }
                    }
                    else if (strOperationType.equalsIgnoreCase("13"))
                    { // add or delete group roles
                        // A processType of A writes the rows as AddedGroupRoles. Any other value,
                        // such as D, writes the same two columns as DeletedGroupRoles.
                        result = (ResultSet) sproc.getObject(45);
                        if (result != null)
                        {
                            if (processType.equalsIgnoreCase("A"))
                            {
                                outputXML.append("\n<AddedGroupRoles>\n");
                                while (result.next())
                                {
                                    outputXML.append("<AddedGroupRole>");
                                    String prevField = result.getString(1);
                                    outputXML.append(generator.writeValueOf(
                                        "GroupIndex",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(2);
                                    outputXML.append(generator.writeValueOf(
                                        "RoleIndex",
                                        result.wasNull() ? null : prevField.trim()));
                                    outputXML.append("</AddedGroupRole>\n");
                                }
                                outputXML.append("</AddedGroupRoles>\n");
                            }
                            else
                            {
                                outputXML.append("<DeletedGroupRoles>\n");
                                while (result.next())
                                {
                                    outputXML.append("<DeletedGroupRole>");
                                    String prevField = result.getString(1);
                                    outputXML.append(generator.writeValueOf(
                                        "GroupIndex",
                                        result.wasNull() ? null : prevField.trim()));
                                    prevField = result.getString(2);
                                    outputXML.append(generator.writeValueOf(
                                        "RoleIndex",
                                        result.wasNull() ? null : prevField.trim()));
                                    outputXML.append("</DeletedGroupRole>\n");
                                }
                                outputXML.append("</DeletedGroupRoles>\n");
                            }
                            result.close();
                        }
                        // Failed group roles come from cursor 46 whatever the process type, each
                        // with its status code.
                        result = (ResultSet) sproc.getObject(46);
                        if (result != null)
                        {

                            outputXML.append("<FailedGroupRoles>\n");

                            while (result.next())
                            {
                                outputXML.append("<FailedGroupRole>");

                                String prevField = result.getString(1);
                                outputXML.append(generator.writeValueOf(
                                    "GroupIndex",
                                    result.wasNull() ? null : prevField.trim()));
                                prevField = result.getString(2);
                                outputXML.append(generator.writeValueOf(
                                    "RoleIndex",
                                    result.wasNull() ? null : prevField.trim()));
                                prevField = result.getString(3);
                                outputXML.append(generator.writeValueOf(
                                    "StatusCode",
                                    result.wasNull() ? null : prevField.trim()));
                                outputXML.append("</FailedGroupRole>\n");
                            }
                            outputXML.append("</FailedGroupRoles>\n");
                            result.close();
                        }
                    }
                }
            }

            // The closing tag is added only when no exception occurred. On failure the buffer is
            // discarded, because the finally block throws instead of returning.
            outputXML.append(generator.closeOutputFile("NGOProcessUserGroupRequest"));
        }
        catch (JTSException ex)
        {
            // A JTSException, such as the license error -50177, keeps its own code and message.
            errorCode = ex.getErrorCode();
            errorMessage = ex.getMessage();
        }
        catch (SQLException sqlca)
        {
            // Any SQL failure is reported as -1003. When the driver gives no vendor error code,
            // the message is looked up by SQL state through JTSSQLError and the state is appended
            // in parentheses; otherwise the driver's own message is used.
            DatabaseTransactionServer.errorlog.debug("", sqlca);
            errorCode = -1003;

            if (sqlca.getErrorCode() == 0)
            {
                errorMessage = new JTSSQLError(sqlca.getSQLState()).getMessage() +
                    "(SQL State : " + sqlca.getSQLState() + ")";
            }
            else
            {
                errorMessage = sqlca.getMessage();
            }
        }
        catch (NumberFormatException ex)
        {
            DatabaseTransactionServer.errorlog.debug("", ex);
            // Number-format failures from any parseInt or parseShort on input become -1012 with no
            // message.
            errorCode = -1012;
        }
        catch (NullPointerException ex)
        {
            // A NullPointerException from anywhere in the method is reported as -1001 with the
            // license message, whatever its actual source.
            DatabaseTransactionServer.errorlog.debug("", ex);
            errorCode = -1001;
            errorMessage = "Invalid license information";
        }
        catch (Exception exception)
        {
            // Any other exception becomes -1000, with the exception's text as the message.
            DatabaseTransactionServer.errorlog.debug("", exception);
            errorCode = -1000;
            errorMessage = exception.toString();
        }
        catch (Error e)
        {
            // Errors are caught as well and reported the same way, so even they leave through a
            // JTSException.
            DatabaseTransactionServer.errorlog.debug("", e);
            errorCode = -1000;
            errorMessage = e.toString();
        }
        finally
        {
            // Closes the last result set, the plain statement and the procedure call. A failure
            // while closing is ignored, so it cannot replace the original error.
            try
            {
                if (result != null)
                {
                    result.close();
                }

                if (statement != null)
                {
                    statement.close();
                }

                if (sproc != null)
                {
                    sproc.close();
                }
            }
            catch (Exception ex)
            {
                ;
            }

            // Throwing from finally means the return below is reached only when errorCode is still
            // 0.
            if (errorCode != 0)
            {
                throw new JTSException(errorCode, errorMessage);
            }
        }
        // On success, returns the response from the output header through the closing tag.
        return outputXML.toString();
    }
}
