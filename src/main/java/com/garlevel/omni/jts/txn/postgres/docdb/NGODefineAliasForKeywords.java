/*
 * Defines aliases for a keyword by calling PRTCreateAlias with the user database id, host name,
 * keyword, alias count, group index and the aliases packed into one string. The first
 * Char255-separated token of the function's single result value is taken as the status and written
 * into the XML response. The transaction is committed for a status of zero or more and rolled back
 * otherwise. Failures become a JTSException with a negative code once the finally block has rolled
 * back and closed the statement.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGODefineAliasForKeywords extends NGOServerInterface {
    public NGODefineAliasForKeywords() {
    }

    /**
     * Returns the XML response text. The statement is prepared first, and then auto-commit is
     * switched off before any parameter is bound.
     */
    public String execute(Connection connection, XMLParser parser, XMLGenerator generator) throws JTSException {
        int errorCode = 0;
        String errorMessage = null;
        StringBuffer outputBuffer = null;
        PreparedStatement statement = null;

        try {
            statement = connection.prepareStatement(" select PRTCreateAlias(?,?,?,?,?,?)");
            connection.setAutoCommit(false);
            statement.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
            statement.setString(2, DatabaseTransactionServer.hostName);
            statement.setString(3, parser.getValueOf("Keyword"));
            int aliasCount = parser.getNoOfFields("Alias");
            statement.setInt(4, aliasCount);
            String value = parser.getValueOf("GroupIndex");
            // A blank GroupIndex is sent as 0, while any other non-numeric value ends with code
            // -1012.
            statement.setInt(5, Integer.parseInt(value.equals("") ? "0" : value));
            String aliasList;
            if (aliasCount > 0) {
                // getFirstValueOf must be called before getNextValueOf walks the remaining Alias
                // elements in order. For example, aliases A, B and C pack as A, B, C, each
                // followed by Char255.
                value = parser.getFirstValueOf("Alias");

                // Aliases are joined with Char255 as separator and terminator.
                int aliasIndex = 1;
                for(aliasList = value + JTSConstant.Char255; aliasIndex < aliasCount; ++aliasIndex) {
                    value = parser.getNextValueOf("Alias");
                    aliasList += value;
                    aliasList += JTSConstant.Char255;
                }

                statement.setString(6, aliasList);
            } else {
                // With no aliases, the sixth parameter is SQL NULL of type CHAR.
                statement.setNull(6, Types.CHAR);
            }

            statement.execute();
            // The status remains -1 when no row or a blank value comes back, which leads to
            // rollback without a Status element.
            int dbStatus = -1;
            outputBuffer = new StringBuffer(500);
            outputBuffer.append(generator.createOutputFile("NGODefineAliasForKeywords"));
            ResultSet resultSet = statement.getResultSet();
            if (resultSet != null && resultSet.next()) {
                String result = resultSet.getString(1);
                if (!result.equals("")) {
                    // Only the first token counts. For example, a result of 4, then Char255, then
                    // further text yields status 4.
                    dbStatus = Integer.parseInt((new StringTokenizer(result, JTSConstant.Char255)).nextToken().trim());
                    outputBuffer.append(generator.writeValueOf("Status", String.valueOf(dbStatus)));
                    if (dbStatus < 0) {
                        outputBuffer.append(generator.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
                    }
                }
            }

            // The closing tag is written before the commit decision, so a negative status still
            // yields a complete response.
            outputBuffer.append(generator.closeOutputFile("NGODefineAliasForKeywords"));
            if (resultSet != null) {
                resultSet.close();
            }

            resultSet = null;
            if (dbStatus >= 0) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } catch (SQLException sqlException) {
            DatabaseTransactionServer.errorlog.debug("", sqlException);
            errorCode = -1003;
            errorMessage = sqlException.getMessage();
        } catch (NumberFormatException numberFormatException) {
            DatabaseTransactionServer.errorlog.debug("", numberFormatException);
            errorCode = -1012;
        } catch (NullPointerException nullPointerException) {
            DatabaseTransactionServer.errorlog.debug("", nullPointerException);
            DatabaseTransactionServer.errorlog.debug("", nullPointerException);
            errorCode = -1001;
        } catch (Exception exception) {
            DatabaseTransactionServer.errorlog.debug("", exception);
            errorCode = -1000;
            errorMessage = exception.toString();
        } catch (Error error) {
            DatabaseTransactionServer.errorlog.debug("", error);
            errorCode = -1000;
            errorMessage = error.toString();
        } finally {
            try {
                // Rollback runs on every path, including after a successful commit or a
                // negative-status rollback above.
                connection.rollback();
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception cleanupException) {
                DatabaseTransactionServer.errorlog.debug("", cleanupException);
                errorCode = -1000;
                errorMessage = cleanupException.toString();
            }

            // Any recorded error is thrown instead of returning, so a caller gets either an
            // exception or the full response.
            if (errorCode != 0) {
                throw new JTSException(errorCode, errorMessage);
            }

            // This return is reached only when no error was recorded, and by then outputBuffer has
            // been built and closed.
            return outputBuffer.toString();
        }
    }
}
