/*
 * Runs SQLChangeCommitType with a volume index, a client site, a remote site and a commit type,
 * and reports both of the procedure's result sets as XML. The first result set supplies a status,
 * written as Status, with a JTSDBError message when it is nonzero. getMoreResults then moves to a
 * second result set; its first row, if present, gives a volume block index and path, the previous
 * commit type and a site path. Failures are logged, mapped to negative codes and rethrown as
 * JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISChangeCommitType extends NGOServerInterface
{
    public NGOISChangeCommitType()
    {
    }

    /**
     * Returns the XML reply, or throws JTSException from the finally block once a failure was
     * caught.
     */
    public String execute(Connection con, XMLParser sinput, XMLGenerator soutput)
    throws JTSException
    {
        CallableStatement statement = null;
        int iErrorCode = 0;
        String szErrorDesc = null;
        StringBuffer opStr = null;

        try
        {
            ResultSet resultSet = null;
            String szCABINET_NAME = null;
            int status;
            szCABINET_NAME = sinput.getValueOf("CabinetName");
            //Get the prepared callable statement object ready to work
            String szQueryString = "exec SQLChangeCommitType ?,?,?,?";
            statement = con.prepareCall(szQueryString);
            // The three site and volume numbers must each parse as a short; otherwise the call
            // stops with code -1012 before execution.
            statement.setShort(1, Short.parseShort(sinput.getValueOf("VolumeIndex")));
            statement.setShort(2, Short.parseShort(sinput.getValueOf("ClientSite")));
            statement.setShort(3, Short.parseShort(sinput.getValueOf("RemoteSite")));

            String szCommitType = sinput.getValueOf("CommitType");
            // The commit type is trimmed before binding, so surrounding spaces in the request
            // never reach the procedure; a null value fails on trim and becomes code -1001.
            statement.setString(4, szCommitType.trim());

            //Get the maximum time for execution
            statement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(szCABINET_NAME));
            statement.execute();
            // The first result holds the status; it is null when the procedure's first result is
            // an update count.
            resultSet = statement.getResultSet();

            // Status stays 0 when no status row arrives, so no Error value is written in that
            // case.
            status = 0;
            opStr = new StringBuffer(500);
            //Create XML documents section
            opStr.append(soutput.createOutputFile("NGOISChangeCommitType"));
            //Construct data section
            if ((resultSet != null) && (resultSet.next()))
            {
                status = resultSet.getInt(1);

                opStr.append(soutput.writeValueOf("Status", String.valueOf(status)));

            }

            if (status != 0)
            {

                opStr.append(soutput.writeValueOf("Error", JTSDBError.getMessage(status)));
            }

            // getMoreResults closes the first ResultSet and advances; it returns false when the
            // next result is an update count or none remains, and the block details are then left
            // out.
            boolean moreResultFlag = statement.getMoreResults();

            if (moreResultFlag)
            {
                ResultSet blockResultSet = statement.getResultSet();

                // Only the first row of the second result set is reported.
                if (blockResultSet.next())
                {
                    opStr.append(soutput.writeValueOf("VolBlockIndex", String.valueOf(blockResultSet.getInt(1))));
                    // These string columns are written as read, without wasNull checks or
                    // trimming, so any padding reaches the reply unchanged.
                    opStr.append(soutput.writeValueOf("VolBlockPath", blockResultSet.getString(2)));
                    opStr.append(soutput.writeValueOf("OldCommitType", blockResultSet.getString(3)));
                    opStr.append(soutput.writeValueOf("SitePath", blockResultSet.getString(4)));
                }
            }

            //Close XML documents section
            opStr.append(soutput.closeOutputFile("NGOISChangeCommitType"));
        }

        catch (SQLException sqlex)
        {
            ErrorLogger.getError(sqlex);
            iErrorCode = -1003;
            // Database failures, including a timeout, keep the driver message as their
            // description.
            szErrorDesc = sqlex.getMessage();
        }
        catch (NumberFormatException nfex)
        {
            ErrorLogger.getError(nfex);
            iErrorCode = -1012;
        }
        catch (NullPointerException npex)
        {
            ErrorLogger.getError(npex);
            iErrorCode = -1001;
        }
        catch (Exception ex)
        {
            ErrorLogger.getError(ex);
            iErrorCode = -1000;
            szErrorDesc = ex.toString();
        }
        catch (Error err)
        {
            ErrorLogger.getError(err);
            iErrorCode = -1000;
            szErrorDesc = err.toString();
        }
        finally
        {
            try
            {
                if (statement != null)
                {
                    // Closing the statement also closes whichever ResultSet is current; close
                    // failures are ignored.
                    statement.close();
                    statement = null;
                }
            }
            catch (SQLException e)
            {
            }
            if (iErrorCode != 0)
            {
                // Throwing here means the caller never receives the partly built reply.
                throw new JTSException(iErrorCode, szErrorDesc);
            }
        }
        return opStr.toString();
    }
}
