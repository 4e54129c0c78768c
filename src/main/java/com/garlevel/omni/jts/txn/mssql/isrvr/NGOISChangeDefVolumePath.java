/*
 * Calls SQLChangeDefVolumePath with a volume index, site index, current volume block number and a
 * new default volume path, and reports the returned status as XML. The output buffer and opening
 * section are created right after execution, before the result set is fetched. A returned row
 * yields Status, plus a JTSDBError message when the status is nonzero. With no row, only the empty
 * wrapper is returned. Failures are logged, mapped to negative codes and rethrown as JTSException
 * once the statement is closed.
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

public class NGOISChangeDefVolumePath extends NGOServerInterface
{
    public NGOISChangeDefVolumePath()
    {
    }

    /**
     * Returns the XML reply, or throws JTSException from the finally block when a failure was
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
            int status;
            String szCABINET_NAME = null;
            //Get the prepared callable statement object ready to work
            String szQueryString = "exec SQLChangeDefVolumePath ?,?,?,?";
            statement = con.prepareCall(szQueryString);
            statement.setShort(1, Short.parseShort(sinput.getValueOf("VolumeIndex")));
            statement.setShort(2, Short.parseShort(sinput.getValueOf("SiteIndex")));
            // CurrentVolumeBlock is parsed as an int, so it allows larger values than the two
            // short parameters before it; bad text ends as code -1012.
            statement.setInt(3, Integer.parseInt(sinput.getValueOf("CurrentVolumeBlock")));
            String szNewDefVolumePath = sinput.getValueOf("NewDefVolumePath");
            // The path is bound as a string in either case, never as SQL NULL, so an empty path is
            // sent as an empty string; a null value throws on length() and becomes code -1001.
            if (szNewDefVolumePath.length() != 1)
            {
                statement.setString(4, szNewDefVolumePath);
            }
            else
            {
                statement.setString(4, szNewDefVolumePath);
            }
            
            // The cabinet name is needed only for the timeout lookup and must be read before
            // setQueryTimeout.
            szCABINET_NAME = sinput.getValueOf("CabinetName");
            //Get the maximum time for execution
            statement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(szCABINET_NAME));
            // An overrun of the cabinet's timeout surfaces here as SQLException, reported as
            // -1003.
            statement.execute();

            opStr = new StringBuffer(500);
            opStr.append(soutput.createOutputFile("NGOISChangeDefVolumePath"));

            resultSet = statement.getResultSet();

            //Construct data section
            if ((resultSet != null) && (resultSet.next()))
            {
                // Column 1 of the first row is the status; any further rows are not read.
                status = resultSet.getInt(1);
                opStr.append(soutput.writeValueOf("Status", String.valueOf(status)));

                if (status != 0)
                {
                    opStr.append(soutput.writeValueOf("Error", JTSDBError.getMessage(status)));
                }
            }
            
            //Close XML documents section
            opStr.append(soutput.closeOutputFile("NGOISChangeDefVolumePath"));
        }
        catch (SQLException sqlex)
        {
            ErrorLogger.getError(sqlex);
            iErrorCode = -1003;
            // The driver's message is used as the description of a database failure.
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
                    // Closing the statement releases its ResultSet too; an SQLException during
                    // close is swallowed so the earlier error code is kept.
                    statement.close();
                    statement = null;
                }
            }
            catch (SQLException e)
            {
            }
            if (iErrorCode != 0)
            {
                // The thrown JTSException replaces the return below, so no partial reply escapes.
                throw new JTSException(iErrorCode, szErrorDesc);
            }
        }
        return opStr.toString();
    }
}
