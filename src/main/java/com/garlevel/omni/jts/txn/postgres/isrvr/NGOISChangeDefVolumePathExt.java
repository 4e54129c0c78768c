/*
 * Changes the default volume block path for a volume and site through the DBChangeDefVolumePathExt
 * database function and returns the new block details as XML. It binds three inputs on a
 * CallableStatement, reads a single text row and splits it on the JTSConstant.Char255 delimiter,
 * taking the first token as the status. Status 0 commits, and any other status writes an Error and
 * rolls back; in either case any remaining tokens are written as eight block fields. Exceptions
 * are logged, mapped to negative codes and thrown as JTSException from the finally block.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class NGOISChangeDefVolumePathExt extends NGOServerInterface {

    @Override
    public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {
        CallableStatement callableStatement = null;
        int statusCode = 0;
        String failureMessage = null;
        StringBuffer output = null;
        try {
            xmlParser.getValueOf("CabinetName");

            // Auto-commit is switched off before the call is prepared so the later commit or
            // rollback governs it.
            connection.setAutoCommit(false);
            callableStatement = connection.prepareCall("Select DBChangeDefVolumePathExt(?,?,?)");

            short volumeIndex = Short.parseShort(xmlParser.getValueOf("VolumeIndex"));
            callableStatement.setShort(1, volumeIndex);
            // The site index comes from the SiteId element and must fit in a short; otherwise the
            // code is -1012.
            short siteIndex = Short.parseShort(xmlParser.getValueOf("SiteId"));
            callableStatement.setShort(2, siteIndex);
            String newVolumePath = xmlParser.getValueOf("NewBlockPath");
            // Empty text, or the word null in any letter case, is bound as SQL NULL.
            if (!(newVolumePath.equals("")) && !(newVolumePath.equalsIgnoreCase("null")))
                callableStatement.setString(3, newVolumePath);
            else
                callableStatement.setNull(3, java.sql.Types.CHAR);

            ResultSet resultSet = null;

            callableStatement.execute();
            resultSet = callableStatement.getResultSet();
            output = new StringBuffer(500);
            output.append(xmlGenerator.createOutputFile("NGOISChangeDefVolumePathExt"));
            int dbStatus = 0;
            String row = null;
            StringTokenizer strTokens = null;
            // dbStatus stays 0 when no row is returned or the row is null, so those cases commit
            // and write no Status element.
            if (resultSet != null && resultSet.next()) {
                row = resultSet.getString(1);
                if (row != null) {
                    strTokens = new StringTokenizer(row, JTSConstant.Char255);
                    // The status token is parsed without trimming, so surrounding spaces make it
                    // fail with -1012.
                    dbStatus = Integer.parseInt(strTokens.nextToken());
                    output.append(xmlGenerator.writeValueOf("Status", String.valueOf(dbStatus)));
                } else {
                    System.err.println("Received Null From Stored Procedure.");
                }
            }

            // The transaction is settled before the remaining fields are written, so the block
            // details below are still emitted after a rollback.
            if (dbStatus != 0) {
                output.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
                connection.rollback();
            } else {
                connection.commit();
            }

            // Eight tokens are expected after the status; a shorter result throws
            // NoSuchElementException, which the generic handler reports as -1000.
            if (strTokens != null && strTokens.hasMoreTokens()) {
                String sTemp = strTokens.nextToken();
                // wasNull refers to the last column read, getString(1), which was non-null to
                // reach this branch, so each of these ternaries yields the trimmed token.
                output.append(xmlGenerator.writeValueOf("VolBlockPath", resultSet.wasNull() ? "" : sTemp.trim()));
                sTemp = strTokens.nextToken();
                output.append(xmlGenerator.writeValueOf("VolumeName", resultSet.wasNull() ? "" : sTemp.trim()));
                sTemp = strTokens.nextToken();
                // Numeric fields are parsed and printed again without trimming; for example '512'
                // becomes 512, while ' 512' raises NumberFormatException and code -1012.
                output.append(xmlGenerator.writeValueOf("VolBlockSize", String.valueOf(Short.parseShort(sTemp))));
                sTemp = strTokens.nextToken();
                output.append(xmlGenerator.writeValueOf("ReplicateType", resultSet.wasNull() ? "" : sTemp.trim()));
                sTemp = strTokens.nextToken();
                output.append(xmlGenerator.writeValueOf("NewBlockId", String.valueOf(Integer.parseInt(sTemp))));
                sTemp = strTokens.nextToken();
                output.append(xmlGenerator.writeValueOf("SiteAdd", resultSet.wasNull() ? "" : sTemp.trim()));
                sTemp = strTokens.nextToken();
                output.append(xmlGenerator.writeValueOf("PortId", String.valueOf(Short.parseShort(sTemp))));
                sTemp = strTokens.nextToken();
                output.append(xmlGenerator.writeValueOf("HomeSite", String.valueOf(Short.parseShort(sTemp))));
            }
            output.append(xmlGenerator.closeOutputFile("NGOISChangeDefVolumePathExt"));
        } catch (SQLException sqle) {
            ErrorLogger.getError(sqle);
            statusCode = -1003;
            failureMessage = sqle.getMessage();
            try {
                connection.rollback();
            } catch (Exception rollexception) {
                ErrorLogger.getError(rollexception);
                statusCode = -1000;
                failureMessage = sqle.toString();
            }
        } catch (NumberFormatException nfe) {
            // Every handler in this method logs the exception before setting its code.
            ErrorLogger.getError(nfe);
            statusCode = -1012;
        } catch (NullPointerException npe) {
            ErrorLogger.getError(npe);
            statusCode = -1001;
        } catch (Exception exception) {
            ErrorLogger.getError(exception);
            statusCode = -1000;
            failureMessage = exception.toString();
        } catch (java.lang.Error err) {
            ErrorLogger.getError(err);
            statusCode = -1000;
            failureMessage = err.toString();
        } finally {
            // The call is closed first, with close errors ignored, and only then is a non-zero
            // code thrown.
            try {
                if (callableStatement != null) {
                    callableStatement.close();
                }
                callableStatement = null;
            } catch (SQLException sq) {
                // ignore......
            }
            if (statusCode != 0) {
                throw new JTSException(statusCode, failureMessage);
            }
        }
        // output is null only when an exception occurred, and in that case the finally block has
        // already thrown.
        return output.toString();
    }
}
