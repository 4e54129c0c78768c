/*
 * Runs the SQLDeleteVolumeReplicaFromDB stored procedure for a volume and a remote site and
 * returns its status as XML. execute binds VolumeIndex and RemoteSite as shorts, applies the
 * cabinet's query timeout and executes the call. The first row's status becomes the Status
 * element, and a non-zero status also adds an Error element with the matching database message.
 * Any exception or Error is logged, converted to a code and rethrown as JTSException after the
 * statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;

public class NGOISDeleteVolumeReplicaFromDB extends NGOServerInterface 
{
    public String execute(Connection jtsConnection, XMLParser aParser, XMLGenerator aGenerator) 
	throws com.garlevel.omni.jts.excp.JTSException
    {
        // Initialise variables
        String errorString = null;
        
        java.sql.CallableStatement cStmt = null;
        java.sql.ResultSet resultSet = null;
		int valueInt = 0;
        
        int errorCode = 0;
		String engineName =	null;
   	   StringBuffer ngoDeleteVolumeReplicaFromDB = null;
        
        try
        {
			// Reset so that an empty result leaves the status at 0 and no Error element is
			// written.
			valueInt = 0;
            
            // Get Engine Name
			engineName = aParser.getValueOf("CabinetName");
            
            // Now call stored procedure
			cStmt = jtsConnection.prepareCall("exec SQLDeleteVolumeReplicaFromDB ?,?");
			
            // VolumeId
			cStmt.setShort(1, Short.parseShort(aParser.getValueOf("VolumeIndex")));
           
           // RemoteSite

			cStmt.setShort(2, Short.parseShort(aParser.getValueOf("RemoteSite")));

			resultSet = null;
			// Now execute the query
            
            cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(engineName));
			// Run with execute() so the procedure may return rows; the first result set is then
			// fetched explicitly, and is null if the first result is not rows.
			cStmt.execute();
			resultSet = cStmt.getResultSet();
            
			// Make Output XML for IsrvrDeleteVolumeReplicaFromDB
			ngoDeleteVolumeReplicaFromDB = new StringBuffer(500);
			ngoDeleteVolumeReplicaFromDB.append(aGenerator.createOutputFile("NGOISDeleteVolumeReplicaFromDB"));
            if(resultSet != null && resultSet.next()){
                
				// Status
				valueInt = resultSet.getInt(1);
				ngoDeleteVolumeReplicaFromDB.append(aGenerator.writeValueOf("Status",String.valueOf(valueInt)));
		
			}
			// Uses the status read above, or 0 when no row came back; only a non-zero value adds
			// the Error element.
			if (valueInt != 0)
			{
				ngoDeleteVolumeReplicaFromDB.append(aGenerator.writeValueOf("Error",com.garlevel.omni.jts.excp.JTSDBError.getMessage(valueInt)));
			}
            
			ngoDeleteVolumeReplicaFromDB.append(aGenerator.closeOutputFile("NGOISDeleteVolumeReplicaFromDB"));
            
        }
        catch (java.sql.SQLException sqlEx)
        {
            ErrorLogger.getError(sqlEx);
            // Database failures, including a call that exceeds the query timeout, keep the
            // driver's message in the JTSException.
            errorCode = -1003;
			errorString = sqlEx.getMessage();
        }
        catch (NumberFormatException numEx)
        {
        	ErrorLogger.getError(numEx);
            errorCode = -1012;
            
        }
        catch (NullPointerException npEx)
        {
        	ErrorLogger.getError(npEx);
            errorCode = -1001;
            
        }
        catch (Exception except)
        {
        	ErrorLogger.getError(except);
            errorCode = -1000;
            errorString = except.toString();
        }
		catch (Error e)
		{
			ErrorLogger.getError(e);
			errorCode = -1000;
			errorString = e.toString();			
		}
        finally
        {
			// Closing the statement also closes its result set under JDBC; an error while closing
			// is ignored so the code set by the catches is the one thrown.
			try { if (cStmt != null) { cStmt.close(); cStmt = null; } }
            catch(java.sql.SQLException sqlEx){}
            
			if (errorCode != 0)
				throw (new com.garlevel.omni.jts.excp.JTSException(errorCode, errorString));

        }
        // Reached only when errorCode is 0, and by then the buffer has been built and closed with
        // the end tag.
        return(ngoDeleteVolumeReplicaFromDB.toString());
    }
}
