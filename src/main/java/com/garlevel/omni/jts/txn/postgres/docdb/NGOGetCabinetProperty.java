/*
 * Reads cabinet properties for a logged-in user through the PRTGetCabinetProperty database
 * function and returns them as an XML response. The function returns one delimited string whose
 * first token is a status code. A non-negative status is followed by login and feature fields and
 * the name of a table holding cabinet rows, which execute reads with a second statement and then
 * drops. Work is committed only for a non-negative status, and any failure becomes a JTSException
 * carrying a numeric code chosen by the catch blocks.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOGetCabinetProperty extends NGOServerInterface{
    /**
     * Returns the response XML or throws JTSException. The connection is left with auto-commit off
     * and is rolled back in the finally block, which after a commit has nothing left to undo.
     */
    public String execute(Connection con, XMLParser objXMLParser,
                          XMLGenerator objXMLGenerator) throws JTSException {
        PreparedStatement objPreparedStatement = null;
        StringBuffer objOutputXML = null;
        int iReturnCode = 0;
        String strErrorDescription = null;
        ResultSet resultSet = null;
        int iUserDBId = 0;
        int iMainCode = 0;
        String outputMessage = null;
        StringTokenizer tokenizer=null;
        String strCabinetName = null;
        String strCabinetType = null;
        String strCreationDate = null;
        String strVersionFlag = null;
        String strSecurityLevel = null;
        String strFTSDBPath = null;
        String strCabinetLockFlag = null;
        String strImageVolIndex = null;
        String strOwnerInheritance = null;
        Statement objStatement = null;
        String strTableName=null;
        try {
            // UserDBId must parse as an int; a non-numeric value raises NumberFormatException,
            // reported as code -1012.
            iUserDBId = Integer.parseInt(objXMLParser.getValueOf("UserDBId"));
            // Auto-commit is turned off so the procedure's work and the later DROP TABLE are
            // committed or rolled back together.
            con.setAutoCommit(false);
            String query = " select PRTGetCabinetProperty(?,?) ";
            objPreparedStatement = con.prepareStatement(query);
            objPreparedStatement.setInt(1,iUserDBId);
            objPreparedStatement.setString(2, DatabaseTransactionServer.hostName);
            outputMessage = "";
            objPreparedStatement.execute();
            resultSet = null;
            outputMessage = new String();
            // Starting at -1 means an empty procedure result counts as a failure: no Status
            // element is written and the transaction is rolled back.
            iMainCode = -1;

            objOutputXML = new StringBuffer(500);
            objOutputXML.append(objXMLGenerator.createOutputFile(
                    "NGOGetCabinetProperty"));
            resultSet = objPreparedStatement.getResultSet();
            if (resultSet != null && resultSet.next()) {
                outputMessage = resultSet.getString(1);
                strCabinetName = null;
                strCabinetType = null;
                strCreationDate = null;
                strVersionFlag = null;
                if (!outputMessage.equals("")) {
                    // StringTokenizer merges adjacent Char255 delimiters and never yields empty
                    // tokens, so every field must be non-empty or the later fields shift into the
                    // wrong elements.
                    tokenizer = new StringTokenizer(outputMessage,
                            JTSConstant.Char255);
                    // For example, a leading token of "0" writes Status 0 and goes on to the
                    // fields, while "-5" writes Status -5 plus the message JTSDBError gives for
                    // it, and nothing more.
                    iMainCode = Integer.parseInt(tokenizer.nextToken().trim());
                    objOutputXML.append(objXMLGenerator.writeValueOf(
                            "Status",
                            String.valueOf(iMainCode)));
                    if (iMainCode < 0) {
                        objOutputXML.append(objXMLGenerator.writeValueOf(
                                "Error",
                                JTSDBError.getMessage(iMainCode)));
                    } else {
                        objStatement = con.createStatement();
                        // The remaining tokens are consumed strictly in order: rights, user index,
                        // privileges, maker-checker flag, auto password, DDT FTS flag, then the
                        // table name. Too few tokens makes nextToken throw NoSuchElementException,
                        // reported as -1000.
                        objOutputXML.append(objXMLGenerator.writeValueOf(
                                "LoginUserRights",
                                tokenizer.nextToken()));
                        objOutputXML.append(objXMLGenerator.writeValueOf(
                                "LoginUserIndex",
                                tokenizer.nextToken()));
                        objOutputXML.append(objXMLGenerator.writeValueOf(
                                "Privileges",
                                tokenizer.nextToken()));
                        objOutputXML.append(objXMLGenerator.writeValueOf(
                                "IsMakerCheckerEnabled",
                                tokenizer.nextToken()));
                        String nextToken = tokenizer.nextToken();
                        // A token equal to Char252, ignoring case, marks an absent auto password,
                        // so the AutoPassword element is left out entirely rather than written
                        // empty.
                        if (nextToken.compareToIgnoreCase(JTSConstant.Char252) != 0) {
                            objOutputXML.append(objXMLGenerator.writeValueOf(
                                    "AutoPassword",
                                    nextToken));
                        }
                        objOutputXML.append(objXMLGenerator.writeValueOf(
                                "EnableDDTFTS",
                                tokenizer.nextToken()));
                        strTableName = tokenizer.nextToken();
                        if (!strTableName.equals(""))
                        {
                            // The table name is the last token of the procedure's output and is
                            // concatenated into the query; the first nine columns are then read by
                            // position in the order below.
                            resultSet=objStatement.executeQuery(" SELECT * FROM  " + strTableName);
                            if (resultSet != null) {
                                objOutputXML.append("<Cabinet>\n");
                                // Each row writes nine elements in sequence inside a single
                                // Cabinet element, so several rows produce repeated groups of the
                                // same element names rather than one element per row.
                                while (resultSet.next()) {
                                    strCabinetName = resultSet.getString(1);
                                    objOutputXML.append(objXMLGenerator.writeValueOf(
                                            "CabinetName",
                                            resultSet.wasNull() ? null : strCabinetName.trim()));
                                    strCabinetType = resultSet.getString(2);
                                    objOutputXML.append(objXMLGenerator.writeValueOf(
                                            "CabinetType",
                                            resultSet.wasNull() ? null : strCabinetType.trim()));
                                    strCreationDate = resultSet.getString(3);
                                    objOutputXML.append(objXMLGenerator.writeValueOf(
                                            "CreationDateTime",
                                            resultSet.wasNull() ? null : strCreationDate.trim()));
                                    strVersionFlag = resultSet.getString(4);
                                    objOutputXML.append(objXMLGenerator.writeValueOf(
                                            "VersionFlag",
                                            resultSet.wasNull() ? null : strVersionFlag.trim()));
                                    strSecurityLevel = resultSet.getString(5);
                                    objOutputXML.append(objXMLGenerator.writeValueOf(
                                            "SecurityLevel",
                                            resultSet.wasNull() ? null : strSecurityLevel.trim()));
                                    strFTSDBPath = resultSet.getString(6);
                                    objOutputXML.append(objXMLGenerator.writeValueOf(
                                            "FTSDatabasePath",
                                            resultSet.wasNull() ? null : strFTSDBPath.trim()));
                                    strCabinetLockFlag = resultSet.getString(7);
                                    objOutputXML.append(objXMLGenerator.writeValueOf(
                                            "CabinetLockFlag",
                                            resultSet.wasNull() ? null : strCabinetLockFlag.trim()));
                                    strImageVolIndex = resultSet.getString(8);
                                    objOutputXML.append(objXMLGenerator.writeValueOf(
                                            "ImageVolumeIndex",
                                            resultSet.wasNull() ? null : strImageVolIndex.trim()));
                                    strOwnerInheritance = resultSet.getString(9);
                                    objOutputXML.append(objXMLGenerator.writeValueOf(
                                            "OwnerInheritance",
                                            resultSet.wasNull() ? null : strOwnerInheritance.trim()));
                                }
                                objOutputXML.append("</Cabinet>\n");
                            }
                            // The procedure fills a temporary table that is dropped once read
                            try {
                                // Failures while closing or dropping are only logged, so a
                                // leftover table changes neither the status nor the response.
                                resultSet.close();
                                objStatement.execute(" DROP TABLE  " + strTableName);
                                objStatement.close();
                            }
                            catch(Exception e)
                            {
                                
                                DatabaseTransactionServer.errorlog.debug("", e);
                            }
                            objStatement.close();
                        }
                    }
                }
                objOutputXML.append(objXMLGenerator.closeOutputFile(
                        "NGOGetCabinetProperty"));
                outputMessage=null;
                // A non-negative status makes the procedure's changes and the drop permanent; a
                // negative status rolls them back.
                if (iMainCode >= 0) {
                    con.commit();
                } else {
                    con.rollback();
                }
            }
        } catch (SQLException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            iReturnCode = -1003;
            // An error code of 0 means the driver supplied no vendor code, so the SQLState is
            // translated by JTSSQLError and appended in parentheses.
            if (e.getErrorCode() == 0) {
                strErrorDescription = new JTSSQLError(e.getSQLState()).
                        getMessage() + "(SQL State : " +
                        e.getSQLState() + ")";
            } else {
                strErrorDescription = e.getMessage();
            }
        }catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			// NumberFormatException must be caught before the general Exception handler to keep
			// its own code; it carries no description.
			iReturnCode = -1012;
		} catch (NullPointerException e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            // A NullPointerException anywhere above is reported as -1001 without a description.
            iReturnCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            iReturnCode = -1000;
            strErrorDescription = e.toString();
        } catch (Error e) {
            // Catching Error as well means even linkage or out-of-memory failures become a
            // JTSException with code -1000 and the error's text.
            DatabaseTransactionServer.errorlog.debug("", e);
            iReturnCode = -1000;
            strErrorDescription = e.toString();
        } finally {
            try {
                try {
                    // The rollback runs on every path, and the inner finally still closes both
                    // statements if the rollback itself throws.
                    con.rollback();
                } finally {
                    if(objPreparedStatement != null)
                    {
                    	objPreparedStatement.close();
                    	objPreparedStatement = null;
                    }
                    if(objStatement != null)
                    {
                    	objStatement.close();
                    	objStatement = null;
                    }
                }
            } catch (Exception e) {
                DatabaseTransactionServer.errorlog.debug("", e);
                // A cleanup failure sets -1000 even after a successful commit, so that run then
                // ends in a JTSException.
                iReturnCode = -1000;
                strErrorDescription = e.toString();
            }
            if (iReturnCode != 0) {
                // Throwing from finally is how every caught failure reaches the caller; the return
                // below is reached only when the code stayed 0.
                throw new JTSException(iReturnCode, strErrorDescription);
            }
        }
        return objOutputXML.toString();
     }
}
