/*
 * Runs SQLAddDocument with a volume index, document size and optional user index, and writes the
 * procedure's first result row as an XML reply. The cabinet name is read only to look up the query
 * timeout for the call. Column 1 is written as Status, with a JTSDBError message added when it is
 * nonzero. Columns 2 to 11 are then written as document, volume block, volume, replication, site
 * and port values. Failures are logged, mapped to negative codes and rethrown as JTSException once
 * the statement is closed.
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

public class NGOISAddDocument extends NGOServerInterface
{
    public NGOISAddDocument()
    {
    }

    /**
     * Returns the XML text collected in opStr; any caught failure is turned into JTSException by
     * the finally block instead.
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
            //Get the prepared callable statement object ready to work
            String szQueryString = "exec SQLAddDocument ?,?,?";
            statement = con.prepareCall(szQueryString);
            // Parsing failures in VolumeIndex or DocumentSize end as code -1012; values beyond the
            // short or int range count as failures too.
            statement.setShort(1, Short.parseShort(sinput.getValueOf("VolumeIndex")));
            statement.setInt(2, Integer.parseInt(sinput.getValueOf("DocumentSize")));
            String szUserIndex = sinput.getValueOf("UserIndex");
            // An empty UserIndex is bound as SQL NULL of type CHAR; a null value fails on equals
            // and is reported as -1001.
            if (szUserIndex.equals(""))
            {
                statement.setNull(3, Types.CHAR);
            }
            else
            {
                statement.setString(3, szUserIndex);
            }

            // Only the timeout lookup below uses the cabinet name, so it must be read before
            // setQueryTimeout is called.
            szCABINET_NAME = sinput.getValueOf("CabinetName");

            //Get the maximum time for execution
            statement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(szCABINET_NAME));
            // Executes with the cabinet's timeout in force; an overrun surfaces as SQLException,
            // code -1003.
            statement.execute();
            
            resultSet = statement.getResultSet();

            opStr = new StringBuffer(500);
            //Create XML documents section
            opStr.append(soutput.createOutputFile("NGOISAddDocument"));
            // Status stays 0 if no row is returned, in which case no Status value is written.
            status = 0;

            //Construct data section
            if ((resultSet != null) && (resultSet.next()))
            {
                status = resultSet.getInt(1);
                opStr.append(soutput.writeValueOf("Status", String.valueOf(status)));
            }

            if (status != 0)
            {
                // The error text is looked up from the status code through JTSDBError.
                opStr.append(soutput.writeValueOf("Error", JTSDBError.getMessage(status)));
            }
            
            // Columns 2 to 11 are read by position from the row selected above, so their order
            // must match the procedure's select list; numeric columns that are NULL read as 0.
            opStr.append(soutput.writeValueOf("DocumentIndex", String.valueOf(resultSet.getInt(2))));
            opStr.append(soutput.writeValueOf("VolBlockIndex", String.valueOf(resultSet.getInt(3))));
            String tempField = resultSet.getString(4);
            // wasNull must directly follow the getString it checks; a NULL path becomes an empty
            // string, otherwise padding spaces are trimmed.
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
            
            opStr.append(soutput.closeOutputFile("NGOISAddDocument"));
        }
        catch (SQLException sqlex)
        {
            ErrorLogger.getError(sqlex);
            iErrorCode = -1003;
            // The driver's message becomes the JTSException description for every database
            // failure.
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
                // Closing the statement also closes its ResultSet; errors on close are ignored so
                // they cannot mask the recorded code.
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
                // Throwing from finally means the return below runs only when no exception was
                // caught.
                throw new JTSException(iErrorCode, szErrorDesc);
            }
        }
        return opStr.toString();
    }
}
