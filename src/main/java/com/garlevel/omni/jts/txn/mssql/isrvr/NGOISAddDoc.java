/*
 * Runs the SQLAddDoc stored procedure for one request and turns its first result row into an XML
 * reply. execute reads the volume index, document size and optional user index from the parsed
 * input, binds them as the three call parameters, applies the cabinet's query timeout and
 * executes. Column 1 of the row is a status. Zero leads to eleven more columns (document index,
 * volume block details, volume, replication, site and port) being written as named values, while
 * any other value writes an error message from JTSDBError. Failures are logged, mapped to a
 * negative code and rethrown as JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISAddDoc extends NGOServerInterface
{
    public NGOISAddDoc()
    {
    }

    /**
     * Returns the reply text collected in opStr; the caller only gets it when no exception was
     * caught, because the finally block throws instead whenever iErrorCode was set.
     */
    public String execute(Connection con, XMLParser sinput, XMLGenerator soutput)
    throws JTSException
    {
        CallableStatement statement = null;
        // Zero means success; each catch block sets a negative code here, and the finally block
        // turns any nonzero value into the thrown JTSException.
        int iErrorCode = 0;
        // Stays null for number-format and null-pointer failures, so those exceptions carry only
        // their code.
        String szErrorDesc = null;
        StringBuffer opStr = null;

        try
        {
            ResultSet resultSet = null;
            String szCABINET_NAME = null;
            int status;

            szCABINET_NAME = sinput.getValueOf("CabinetName");
            //Get the prepared callable statement object ready to work
            String szQueryString = "exec SQLAddDoc ?,?,?";
            statement = con.prepareCall(szQueryString);
            // Short.parseShort and Integer.parseInt throw NumberFormatException on text that is
            // not a number or is out of range, e.g. a VolumeIndex of 40000 exceeds the short
            // maximum of 32767 and ends as code -1012.
            statement.setShort(1, Short.parseShort(sinput.getValueOf("VolumeIndex")));
            statement.setInt(2, Integer.parseInt(sinput.getValueOf("DocumentSize")));
            
            String szUserIndex = sinput.getValueOf("UserIndex");
            // An empty UserIndex is sent as SQL NULL of type CHAR rather than as an empty string;
            // if getValueOf returns null, equals throws NullPointerException, reported as code
            // -1001.
            if (szUserIndex.equals(""))
            {
                statement.setNull(3, Types.CHAR);
            }
            else
            {
                if (szUserIndex.length() != 1)
                {
                    statement.setString(3, szUserIndex);
                }
                else
                {
                    statement.setString(3, szUserIndex);
                }
            }
            //Get the maximum time for execution
            statement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(szCABINET_NAME));
            // The per-cabinet timeout is set before this call, so a procedure that runs longer is
            // cancelled by the driver and surfaces as SQLException with code -1003.
            statement.execute();

            // getResultSet returns null when the first result is an update count rather than rows,
            // which the check below guards against.
            resultSet = statement.getResultSet();

            opStr = new StringBuffer(500);
            //Create XML documents section
            opStr.append(soutput.createOutputFile("NGOISAddDoc"));
            // Status stays 0 when no row comes back, and the Status value is then left out of the
            // reply.
            status = 0;

            //Construct data section
            if ((resultSet != null) && (resultSet.next()))
            {
                // Column 1 of the first row carries the procedure's status code; only this first
                // row is read.
                status = resultSet.getInt(1);
                opStr.append(soutput.writeValueOf("Status", String.valueOf(status)));
            }

            if (status != 0)
            {
                // A nonzero status writes only the JTSDBError text for that code and none of the
                // data columns.
                opStr.append(soutput.writeValueOf("Error", JTSDBError.getMessage(status)));
            }
            else
            {
                // Columns 2 to 12 are read by position, so their order must match the procedure's
                // select list; numeric columns read as 0 when the database value is NULL.
                opStr.append(soutput.writeValueOf("DocumentIndex", String.valueOf(resultSet.getInt(2))));

                opStr.append(soutput.writeValueOf("VolBlockCreated", String.valueOf(resultSet.getInt(3))));
                opStr.append(soutput.writeValueOf("VolBlockIndex", String.valueOf(resultSet.getInt(4))));
                
                String tempField = resultSet.getString(5);
                // wasNull reports on the column read last, so it must follow getString(5)
                // directly; a NULL path becomes an empty string and a present one is trimmed of
                // padding spaces.
                opStr.append(soutput.writeValueOf("VolBlockPath", ((resultSet.wasNull()) ? "" : tempField.trim())));
                
                opStr.append(soutput.writeValueOf("DocumentOffset", String.valueOf(resultSet.getInt(6))));
                tempField = resultSet.getString(7);
                opStr.append(soutput.writeValueOf("VolumeName", ((resultSet.wasNull()) ? "" : tempField.trim())));

                // Columns 8, 10 and 12 are read as short values, matching the narrower columns the
                // procedure returns.
                opStr.append(soutput.writeValueOf("VolBlockSize", String.valueOf(resultSet.getShort(8))));
                tempField = resultSet.getString(9);
                opStr.append(soutput.writeValueOf("ReplicateType", ((resultSet.wasNull()) ? "" : tempField.trim())));
                opStr.append(soutput.writeValueOf("SiteId", String.valueOf(resultSet.getShort(10))));
                tempField = resultSet.getString(11);
                opStr.append(soutput.writeValueOf("SiteAddress", ((resultSet.wasNull()) ? "" : tempField.trim())));
                opStr.append(soutput.writeValueOf("PortId", String.valueOf(resultSet.getShort(12))));
            }
            
            //Close XML documents section
            opStr.append(soutput.closeOutputFile("NGOISAddDoc"));
            

        }
        catch (SQLException sqlex)
        {
            ErrorLogger.getError(sqlex);
            iErrorCode = -1003;
            // With vendor code 0 and SQLState 08S01, the description is the JTSSQLError text plus
            // the state, e.g. ending in "(SQL State : 08S01)"; other states with code 0 leave
            // szErrorDesc null, and a nonzero vendor code uses the driver message.
            if(sqlex.getErrorCode()==0){
            	if(sqlex.getSQLState().equalsIgnoreCase("08S01")){ //In case of connection broken between JTS and Database this is the SQLState        		
            		szErrorDesc=new JTSSQLError(sqlex.getSQLState()).getMessage() + "(SQL State : "+sqlex.getSQLState()+")";
            	}
            }else{
            	szErrorDesc = sqlex.getMessage();
            }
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
            // Errors are also logged and converted to a JTSException with code -1000 instead of
            // propagating unchanged.
            ErrorLogger.getError(err);
            iErrorCode = -1000;
            szErrorDesc = err.toString();
        }
        finally
        {
            try
            {
                // Closing the statement also closes its current ResultSet under JDBC; a failure
                // while closing is ignored so it cannot replace the original error.
                if (statement != null)
                {
                    statement.close();
                    statement = null;
                }
            }
            catch (Exception e)
            {
            }
            // Throwing from finally skips the return below, so the caller gets either the complete
            // XML or a JTSException, never a partial reply.
            if (iErrorCode != 0)
            {
                throw new JTSException(iErrorCode, szErrorDesc);
            }
        }
        return opStr.toString();
    }
}
