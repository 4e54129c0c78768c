/*
 * Runs the SQLDeleteVolumeFromDB stored procedure for one VolumeIndex and turns its status into an
 * XML reply. execute takes the query timeout from the cabinet named in CabinetName and binds the
 * index as a short. It writes Status from the first result row and adds an Error element when that
 * status is non-zero. Every failure, including a Java Error, is logged, mapped to a code and
 * rethrown as JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;

public class NGOISDeleteVolumeFromDB extends NGOServerInterface 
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
    		StringBuffer ngoDeleteVolumeFromDB = null;
        
        try
        {
			valueInt = 0;
            
            // Get Engine Name
			engineName = aParser.getValueOf("CabinetName");
            
            // Now call stored procedure
			cStmt = jtsConnection.prepareCall("exec SQLDeleteVolumeFromDB ?");
			
            // VolumeId
			cStmt.setShort(1, Short.parseShort(aParser.getValueOf("VolumeIndex")));
           
           

			resultSet = null;
			// Now execute the query
            
            cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(engineName));
			// execute() is used and the first result set is fetched separately; if the first
			// result is an update count rather than rows, getResultSet returns null and the reply
			// carries no Status.
			cStmt.execute();
			resultSet = cStmt.getResultSet();

            
			// Make Output XML for IsrvrDeleteVolumeFromDB
			ngoDeleteVolumeFromDB = new StringBuffer(500);
			ngoDeleteVolumeFromDB.append(aGenerator.createOutputFile("NGOISDeleteVolumeFromDB"));
            // Only the first row is read; any further rows or result sets are left unread and are
            // released when the statement closes.
            if(resultSet != null && resultSet.next()){
             
				// Status
				valueInt = resultSet.getInt(1);
				ngoDeleteVolumeFromDB.append(aGenerator.writeValueOf("Status",String.valueOf(valueInt)));
		
			}
			// valueInt keeps its initial 0 unless a row was read, so this adds Error only beside a
			// non-zero Status, e.g. a status of 5 gives Status 5 plus the message JTSDBError holds
			// for 5.
			if (valueInt != 0)
			{
				ngoDeleteVolumeFromDB.append(aGenerator.writeValueOf("Error",com.garlevel.omni.jts.excp.JTSDBError.getMessage(valueInt)));
			}
       

			
			ngoDeleteVolumeFromDB.append(aGenerator.closeOutputFile("NGOISDeleteVolumeFromDB"));
            
        }
        catch (java.sql.SQLException sqlEx)
        {  
            ErrorLogger.getError(sqlEx);
            errorCode = -1003;
			errorString = sqlEx.getMessage();
        }
        catch (NumberFormatException numEx)
        {
        	ErrorLogger.getError(numEx);
            // Reached when VolumeIndex is missing, non-numeric or too large for a short; the
            // JTSException then has code -1012 and a null message.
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
			try { if (cStmt != null) { cStmt.close(); cStmt = null; } }
            catch(java.sql.SQLException sqlEx){}
            
			// Throwing here, after the close above, makes the return below reachable only when no
			// catch ran.
			if (errorCode != 0)
				throw (new com.garlevel.omni.jts.excp.JTSException(errorCode, errorString));

        }
        return(ngoDeleteVolumeFromDB.toString());
    }
}
