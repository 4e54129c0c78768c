/*
 * Runs the SQLDeleteVolBlock stored procedure for one block of a volume at a site and reports the
 * outcome as XML. execute binds VolumeIndex and SiteId as shorts and VolBlockIndex as an int, then
 * runs the call under the cabinet's query timeout. It turns the first result row into Status, an
 * Error when the status is non-zero, Version, DiskId and OldVolumeId elements. Failures are logged
 * and rethrown as JTSException with a code chosen by the exception type, after the statement is
 * closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;

public class NGOISDeleteVolBlock extends NGOServerInterface 
{
    public String execute(Connection jtsConnection, XMLParser aParser, XMLGenerator aGenerator) 
	throws com.garlevel.omni.jts.excp.JTSException
    {
        // Initialise variables
		String dbString = null;
        String errorString = null;
        
        java.sql.CallableStatement cStmt = null;
        java.sql.ResultSet resultSet = null;
		int valueInt = 0;
        
        int errorCode = 0;
    		String engineName =	null;
    		StringBuffer ngoDeleteVolBlock = null;
        
        try
        {
			valueInt = 0;
            
            // Get Engine Name
			engineName = aParser.getValueOf("CabinetName");
            
            // Now call stored procedure
			cStmt = jtsConnection.prepareCall("exec SQLDeleteVolBlock ?,?,?");
			
            // VolumeId
			cStmt.setShort(1, Short.parseShort(aParser.getValueOf("VolumeIndex")));
           
           // SiteId
           cStmt.setShort(2, Short.parseShort(aParser.getValueOf("SiteId")));
           
           // VolBlockIndex          
           cStmt.setInt(3, Integer.parseInt(aParser.getValueOf("VolBlockIndex")));
           
			resultSet = null;
			// Now execute the query
            
            cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(engineName));
			cStmt.execute();
			resultSet = cStmt.getResultSet();

            
			// Make Output XML for IsrvrDeleteVolBlock
			ngoDeleteVolBlock = new StringBuffer(500);
			ngoDeleteVolBlock.append(aGenerator.createOutputFile("NGOISDeleteVolBlock"));
            // The first row carries four columns in this order: status, version text, disk id and
            // previous volume id.
            if(resultSet != null && resultSet.next()){
                
				// Status
				valueInt = resultSet.getInt(1);
				ngoDeleteVolBlock.append(aGenerator.writeValueOf("Status",String.valueOf(valueInt)));
		
			// Error, Version, DiskId and OldVolumeId are written only when a row came back, as
			// Status is; with no row the reply holds no elements.
			if (valueInt != 0)
			{
				ngoDeleteVolBlock.append(aGenerator.writeValueOf("Error",com.garlevel.omni.jts.excp.JTSDBError.getMessage(valueInt)));
			}
            // wasNull must come right after this getString, since it reports on the last column
            // read; a NULL version is written as an empty Version element rather than being left
            // out, so a reply with a row always has the same elements.
            dbString = resultSet.getString(2);
	        if(!resultSet.wasNull())
	        {
	            ngoDeleteVolBlock.append(aGenerator.writeValueOf("Version",dbString.trim()));
	            
	        }
	        else
	        {

	           ngoDeleteVolBlock.append(aGenerator.writeValueOf("Version",""));              
	        }  
	        // getShort returns 0 for SQL NULL, so a NULL disk id or old volume id is reported as
	        // "0" just like a real zero.
	        ngoDeleteVolBlock.append(aGenerator.writeValueOf("DiskId",String.valueOf(resultSet.getShort(3))));  
            
			ngoDeleteVolBlock.append(aGenerator.writeValueOf("OldVolumeId",String.valueOf(resultSet.getShort(4))));           
			}
	        
			
			ngoDeleteVolBlock.append(aGenerator.closeOutputFile("NGOISDeleteVolBlock"));
            
        }
        catch (java.sql.SQLException sqlEx)
        {
            ErrorLogger.getError(sqlEx);
            // Database errors keep the driver's message; the Exception and Error catches below
            // keep toString(), and the numeric and null catches keep no message.
            errorCode = -1003;
			errorString = sqlEx.getMessage();
        }
        catch (NumberFormatException numEx)
        {
        	ErrorLogger.getError(numEx);
            // Non-numeric or out-of-range input lands here, e.g. VolBlockIndex "3000000000"
            // exceeds int and SiteId "70000" exceeds short.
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
            
			// Thrown from finally, this takes the place of the return below, so the reply buffer
			// is never handed back for a failed call.
			if (errorCode != 0)
				throw (new com.garlevel.omni.jts.excp.JTSException(errorCode, errorString));

        }
        return(ngoDeleteVolBlock.toString());
    }
}
