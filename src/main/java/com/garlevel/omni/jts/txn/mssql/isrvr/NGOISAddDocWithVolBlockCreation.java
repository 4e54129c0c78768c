/*
 * Calls SQLAddDocWithVolBlockCreation with a volume index, document size, optional user index and
 * a volume block id, and builds an XML reply from the first returned row. Column 1 is a status:
 * nonzero adds a JTSDBError message, while zero with a row adds ten data columns covering the
 * document index, volume block, volume, replication type, site and port. The flag bHasRow keeps
 * the data columns from being read when the procedure returns no row. Failures are logged, mapped
 * to negative codes and rethrown as JTSException once the statement is closed.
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
import java.sql.Types;

public class NGOISAddDocWithVolBlockCreation extends NGOServerInterface
{
    public NGOISAddDocWithVolBlockCreation()
    {
    }

    /**
     * Returns the XML reply built in opStr, or throws JTSException from the finally block when any
     * failure was caught.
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
            String szQueryString = "exec SQLAddDocWithVolBlockCreation ?,?,?,?";
            statement = con.prepareCall(szQueryString);
            // Non-numeric or out-of-range VolumeIndex and DocumentSize values raise
            // NumberFormatException, reported as code -1012 with no description.
            statement.setShort(1, Short.parseShort(sinput.getValueOf("VolumeIndex")));
            statement.setInt(2, Integer.parseInt(sinput.getValueOf("DocumentSize")));
            String szUserIndex = sinput.getValueOf("UserIndex");
            // An empty UserIndex is bound as SQL NULL of type CHAR; any other value is passed
            // through unchanged.
            if (szUserIndex.equals(""))
            {
                statement.setNull(3, Types.CHAR);
            }
            else
            {
                statement.setString(3, szUserIndex);
            }
            // VolBlockId is bound as parameter 4 after the optional user index and goes through
            // the same -1012 path when it is not a whole number.
            statement.setInt(4, Integer.parseInt(sinput.getValueOf("VolBlockId")));
            
            //Get the maximum time for execution
            statement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(szCABINET_NAME));
            // The cabinet's timeout is set before execution, so an overrun fails as SQLException
            // and is reported as code -1003.
            statement.execute();

            resultSet = statement.getResultSet();

            opStr = new StringBuffer(500);
            //Create XML documents section
            opStr.append(soutput.createOutputFile("NGOISAddDocWithVolBlockCreation"));
            status = 0;

            //Construct data section
            boolean bHasRow = (resultSet != null) && (resultSet.next());
            // next() moves the cursor once, so its result is stored in bHasRow; calling next()
            // again here would skip the row being reported.
            if (bHasRow)
            {
                status = resultSet.getInt(1);
                opStr.append(soutput.writeValueOf("Status", String.valueOf(status)));
            }

            // Status takes priority: a nonzero value writes only the error text, and a zero status
            // with no row writes nothing between the opening and closing sections.
            if (status != 0)
            {
                opStr.append(soutput.writeValueOf("Error", JTSDBError.getMessage(status)));
            }
            else if (bHasRow)
            {
            
            // Columns 2 to 11 are read by position and must match the procedure's select list;
            // numeric columns that are NULL in the database come out as 0.
            opStr.append(soutput.writeValueOf("DocumentIndex", String.valueOf(resultSet.getInt(2))));
            opStr.append(soutput.writeValueOf("VolBlockIndex", String.valueOf(resultSet.getInt(3))));
            String tempField = resultSet.getString(4);
            // wasNull applies to the getString call just before it; a NULL string becomes empty
            // and a present one is trimmed.
            opStr.append(soutput.writeValueOf("VolBlockPath", ((resultSet.wasNull()) ? "" : tempField.trim())));
            opStr.append(soutput.writeValueOf("DocumentOffset", String.valueOf(resultSet.getInt(5))));
            tempField = resultSet.getString(6);

            opStr.append(soutput.writeValueOf("VolumeName", ((resultSet.wasNull()) ? "" : tempField.trim())));

            // Columns 7, 9 and 11 are read as short values.
            opStr.append(soutput.writeValueOf("VolBlockSize", String.valueOf(resultSet.getShort(7))));
            tempField = resultSet.getString(8);
            opStr.append(soutput.writeValueOf("ReplicateType", ((resultSet.wasNull()) ? "" : tempField.trim())));
            opStr.append(soutput.writeValueOf("SiteId", String.valueOf(resultSet.getShort(9))));
            tempField = resultSet.getString(10);
            opStr.append(soutput.writeValueOf("SiteAddress", ((resultSet.wasNull()) ? "" : tempField.trim())));
            opStr.append(soutput.writeValueOf("PortId", String.valueOf(resultSet.getShort(11))));
            }
            
            opStr.append(soutput.closeOutputFile("NGOISAddDocWithVolBlockCreation"));
        }
        catch (SQLException sqlex)
        {
            ErrorLogger.getError(sqlex);
            iErrorCode = -1003;
            // Any SQLException, including a timeout, is reported with the driver's own message as
            // the description.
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
                // Closing the statement releases its ResultSet as well; an SQLException on close
                // is swallowed so the earlier error code survives.
                if (statement != null)
                {
                    statement.close();
                    statement = null;
                }
            }
            catch (SQLException e)
            {
            }
            if (iErrorCode != 0)
            {
                // Throwing here replaces the return below, so the partial opStr is never handed
                // back.
                throw new JTSException(iErrorCode, szErrorDesc);
            }
        }
        return opStr.toString();
    }
}
