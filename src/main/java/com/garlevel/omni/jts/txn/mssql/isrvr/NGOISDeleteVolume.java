/*
 * Runs the SQLDeleteVolume stored procedure with the request's VolumeIndex and returns the
 * procedure's status as an XML reply. execute reads CabinetName to pick the query timeout, binds
 * the one short parameter and executes. It then writes Status from the first result row plus an
 * Error element when that status is non-zero. Any exception or Error is logged, mapped to a
 * negative code and rethrown as JTSException once the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;

public class NGOISDeleteVolume extends NGOServerInterface 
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
    		StringBuffer ngoDeleteVolume = null;
        
        try
        {
			// Reset so that, when no row comes back, the Error check below sees 0 and writes
			// nothing.
			valueInt = 0;
            
            // Get Engine Name
			engineName = aParser.getValueOf("CabinetName");
            
            // Now call stored procedure
			cStmt = jtsConnection.prepareCall("exec SQLDeleteVolume ?");
			
            // VolumeId
			cStmt.setShort(1, Short.parseShort(aParser.getValueOf("VolumeIndex")));
           
           

			resultSet = null;
			// Now execute the query
            
            cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(engineName));
			cStmt.execute();
			resultSet = cStmt.getResultSet();

            
			// Make Output XML for IsrvrDeleteVolume
			ngoDeleteVolume = new StringBuffer(500);
			ngoDeleteVolume.append(aGenerator.createOutputFile("NGOISDeleteVolume"));
            if(resultSet != null && resultSet.next()){
               
				// Status
				valueInt = resultSet.getInt(1);
				ngoDeleteVolume.append(aGenerator.writeValueOf("Status",String.valueOf(valueInt)));
		
			}
			// Checked outside the row test, but valueInt only changes inside it, so an Error
			// element appears only together with a non-zero Status.
			if (valueInt != 0)
			{
				ngoDeleteVolume.append(aGenerator.writeValueOf("Error",com.garlevel.omni.jts.excp.JTSDBError.getMessage(valueInt)));
			}
        

			
			ngoDeleteVolume.append(aGenerator.closeOutputFile("NGOISDeleteVolume"));
            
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
            // A VolumeIndex that is missing, non-numeric or outside -32768..32767 ends here with
            // code -1012 and no message.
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
			// Closing the statement first, and ignoring a failure to close, means the JTSException
			// below always carries the code of the original failure.
			try { if (cStmt != null) { cStmt.close(); cStmt = null; } }
            catch(java.sql.SQLException sqlEx){}
            
			if (errorCode != 0)
				throw (new com.garlevel.omni.jts.excp.JTSException(errorCode, errorString));

        }
        return(ngoDeleteVolume.toString());
    }
}
