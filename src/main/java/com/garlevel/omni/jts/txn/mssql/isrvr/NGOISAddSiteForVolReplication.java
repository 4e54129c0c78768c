/*
 * Calls SQLAddSiteForVolReplication with a volume index, a remote site number and an optional
 * replicate path, and reports only the returned status as XML. The reply sections are named
 * NGOISAddSiteForVolumeReplication, with the word spelled out in full. When a row comes back, its
 * first column is written as Status, and a nonzero value adds the JTSDBError text. With no row,
 * the reply has only the opening and closing sections. Failures are logged, mapped to negative
 * codes and rethrown as JTSException after the statement is closed.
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

public class NGOISAddSiteForVolReplication extends NGOServerInterface
{
    public NGOISAddSiteForVolReplication()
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
            String szCABINET_NAME = null;
            int status;

            szCABINET_NAME = sinput.getValueOf("CabinetName");
            //Get the prepared callable statement object ready to work
            String szQueryString = "exec SQLAddSiteForVolReplication ?,?,?";
            statement = con.prepareCall(szQueryString);
            statement.setShort(1, Short.parseShort(sinput.getValueOf("VolumeIndex")));
            // RemoteSite must fit in a short, e.g. 32767 is accepted and 32768 raises
            // NumberFormatException, reported as -1012.
            statement.setShort(2, Short.parseShort(sinput.getValueOf("RemoteSite")));
            String szReplicatePath = sinput.getValueOf("ReplicatePath");
            // An empty ReplicatePath is sent as SQL NULL of type CHAR; a null value fails on
            // equals and becomes code -1001.
            if (szReplicatePath.equals(""))
            {
                statement.setNull(3, Types.CHAR);
            }
            else
            {
                statement.setString(3, szReplicatePath);
            }
            
            //Get the maximum time for execution
            statement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(szCABINET_NAME));
            // The query timeout for the cabinet is applied before execution, so an overrun raises
            // SQLException, code -1003.
            statement.execute();
            
            resultSet = statement.getResultSet();
                
            opStr = new StringBuffer(500);
            //Create XML documents section
            opStr.append(soutput.createOutputFile("NGOISAddSiteForVolumeReplication"));
            
            //Construct data section
            if ((resultSet != null) && (resultSet.next()))
            {
                // status is assigned only inside this block and used only there, so it needs no
                // default value.
                status = resultSet.getInt(1);
                opStr.append(soutput.writeValueOf("Status", String.valueOf(status)));
            
                // Zero writes just the Status value; any other code also gets its JTSDBError
                // message.
                if (status != 0)
                {
                    opStr.append(soutput.writeValueOf("Error", JTSDBError.getMessage(status)));
                }
            }
            
            //Close XML documents section
            opStr.append(soutput.closeOutputFile("NGOISAddSiteForVolumeReplication"));
        }
        catch (SQLException sqlex)
        {
            ErrorLogger.getError(sqlex);
            iErrorCode = -1003;
            // The driver message is kept as the description of a database failure.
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
                    // Closing the statement also releases its ResultSet; an SQLException during
                    // close is discarded so the earlier error stands.
                    statement.close();
                    statement = null;
                }
            }
            catch (SQLException e)
            {
            }
            if (iErrorCode != 0)
            {
                // The exception thrown here takes the place of the return below.
                throw new JTSException(iErrorCode, szErrorDesc);
            }
        }
        return opStr.toString();
    }
}
