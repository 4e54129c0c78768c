/*
 * Runs the SQLDeleteSiteForVolReplication stored procedure for one volume and remote site and
 * returns the procedure's status as an XML reply. execute reads CabinetName, VolumeIndex and
 * RemoteSite from the request parser and binds the two indexes as shorts. It applies the cabinet's
 * query timeout, runs the call and wraps the first result row's status in the generator's output
 * envelope. Any failure is logged, mapped to a numeric code and rethrown as JTSException from the
 * finally block after the statement is closed, so the caller gets either the full reply or an
 * exception.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;

public class NGOISDeleteSiteForVolReplication extends NGOServerInterface 
{
    public String execute(Connection jtsConnection, XMLParser aParser, XMLGenerator aGenerator) 
	throws com.garlevel.omni.jts.excp.JTSException
    {
        // Initialise variables
        String errorString = null;
        
        java.sql.CallableStatement cStmt = null;
        java.sql.ResultSet resultSet = null;
		int valueInt = 0;
        
        // Stays 0 on success; each catch below sets a negative code, and a non-zero value makes
        // the finally block throw instead of letting the method return.
        int errorCode = 0;
		String engineName =	null;
    		
    		StringBuffer ngoDeleteSiteForVolReplication = null;
       
        try
        {
			valueInt = 0;
            
            // Get Engine Name
			engineName = aParser.getValueOf("CabinetName");
            
			// Now call stored procedure
			cStmt = jtsConnection.prepareCall("exec SQLDeleteSiteForVolReplication ?,?");
			
            // VolumeIndex
			cStmt.setShort(1, Short.parseShort(aParser.getValueOf("VolumeIndex")));
            
            // RemoteSite
			cStmt.setShort(2, Short.parseShort(aParser.getValueOf("RemoteSite")));
            

			resultSet = null;
			// Now execute the query
            
            cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(engineName));
			cStmt.execute();
			resultSet = cStmt.getResultSet();

            
			// Make Output XML for IsrvrDeleteSiteForVolReplication
			ngoDeleteSiteForVolReplication = new StringBuffer(500);
			ngoDeleteSiteForVolReplication.append(aGenerator.createOutputFile("NGOISDeleteSiteForVolReplication"));
            // Only the first row of the first result set is read, and its first column is the
            // procedure's status; with no result set or no row, no Status element is written and
            // the reply holds only the open and close tags.
            if(resultSet != null && resultSet.next()){
                
				// Status
				valueInt = resultSet.getInt(1);
				ngoDeleteSiteForVolReplication.append(aGenerator.writeValueOf("Status",String.valueOf(valueInt)));
				// Status 0 is success; any other value also gets an Error element whose text
				// JTSDBError looks up by that code.
				if (valueInt != 0)
				{
					ngoDeleteSiteForVolReplication.append(aGenerator.writeValueOf("Error",com.garlevel.omni.jts.excp.JTSDBError.getMessage(valueInt)));
				}
                            
                
			}
			ngoDeleteSiteForVolReplication.append(aGenerator.closeOutputFile("NGOISDeleteSiteForVolReplication"));
            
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
            // A VolumeIndex or RemoteSite outside the short range, e.g. "40000", or a null value
            // (parseShort(null) also throws NumberFormatException) lands here, and errorString
            // stays null.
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
			// The statement is closed before any exception is thrown, and under JDBC closing it
			// also closes its result set; a failure while closing is ignored so it cannot replace
			// the original error code.
			try { if (cStmt != null) { cStmt.close(); cStmt = null; } }
            catch(java.sql.SQLException sqlEx){}
            
			if (errorCode != 0)
				throw (new com.garlevel.omni.jts.excp.JTSException(errorCode, errorString));

        }
        return(ngoDeleteSiteForVolReplication.toString());
    }
}
