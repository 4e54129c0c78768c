/*
 * Runs the SQLFinaliseDoc stored procedure for one document and returns its status and lock
 * details as XML. execute binds seven parameters taken from the request: VolumeIndex, ClientSite,
 * CheckLock and ProcessId as shorts, DocumentIndex and UserId as ints, and DocumentFlag as trimmed
 * text. It runs the call under the cabinet's query timeout and writes Status, an Error when the
 * status is non-zero, LockByUser and ProcessId. Failures are logged and rethrown as JTSException
 * with a type-specific code once the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;

public class NGOISFinaliseDoc extends NGOServerInterface 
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
    		StringBuffer ngoFinaliseDoc = null;
       
        try
        {
			valueInt = 0;
            
            // Get Engine Name
			engineName = aParser.getValueOf("CabinetName");
            
            // Now call stored procedure
			cStmt = jtsConnection.prepareCall("exec SQLFinaliseDoc ?,?,?,?,?,?,?");
			
            // VolumeId
			cStmt.setShort(1, Short.parseShort(aParser.getValueOf("VolumeIndex")));
           
           // SiteId
          	cStmt.setShort(2, Short.parseShort(aParser.getValueOf("ClientSite")));
           
           // DocumentIndex          
			cStmt.setInt(3, Integer.parseInt(aParser.getValueOf("DocumentIndex")));
           
			  //DocumentFlag
            cStmt.setString(4, aParser.getValueOf("DocumentFlag").trim());
			
          //CheckLock
			cStmt.setShort(5, Short.parseShort(aParser.getValueOf("CheckLock")));
			
			 //UserId
			cStmt.setInt(6, Integer.parseInt(aParser.getValueOf("UserId")));
			
			//ProcessId  
			cStmt.setShort(7, Short.parseShort(aParser.getValueOf("ProcessId")));
			
			resultSet = null;
			// Now execute the query
            
            cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(engineName));
			cStmt.execute();
			resultSet = cStmt.getResultSet();

            
			// Make Output XML for IsrvrFinaliseDoc
			ngoFinaliseDoc = new StringBuffer(500);
			// The reply's open and close tags are built from the name NGOISFinalizeDoc as given
			// here and at the closing call below.
			ngoFinaliseDoc.append(aGenerator.createOutputFile("NGOISFinalizeDoc"));
            // Only the first row is read; column 1 is the status, and the same row supplies the
            // lock details below.
            if(resultSet != null && resultSet.next()){
                
				// Status
				valueInt = resultSet.getInt(1);
				ngoFinaliseDoc.append(aGenerator.writeValueOf("Status",String.valueOf(valueInt)));
		
			}
			if (valueInt != 0)
			{
				ngoFinaliseDoc.append(aGenerator.writeValueOf("Error",com.garlevel.omni.jts.excp.JTSDBError.getMessage(valueInt)));
			}
            // Columns 2 and 3 of the row that supplied Status hold the locking user and the
            // process id; getInt and getShort give 0 for SQL NULL, so a NULL shows as "0".
            ngoFinaliseDoc.append(aGenerator.writeValueOf("LockByUser",String.valueOf(resultSet.getInt(2))));
            
			ngoFinaliseDoc.append(aGenerator.writeValueOf("ProcessId",String.valueOf(resultSet.getShort(3))));
           
			
			ngoFinaliseDoc.append(aGenerator.closeOutputFile("NGOISFinalizeDoc"));
            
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
            // Any of the six numeric fields that is missing, non-numeric or out of range ends here
            // with -1012, e.g. CheckLock "40000" exceeds short.
            errorCode = -1012;
            
        }
        catch (NullPointerException npEx)
        {
            ErrorLogger.getError(npEx);
            // If getValueOf returns null for DocumentFlag, trim() throws NullPointerException
            // before the call runs, giving -1001 with no message.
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
            
			// Thrown after the close above, so the statement is released whether the call
			// succeeded or failed, and the return below runs only on success.
			if (errorCode != 0)
				throw (new com.garlevel.omni.jts.excp.JTSException(errorCode, errorString));

        }
        return(ngoFinaliseDoc.toString());
    }
}
