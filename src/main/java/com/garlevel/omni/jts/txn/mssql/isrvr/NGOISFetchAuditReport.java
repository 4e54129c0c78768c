/*
 * Reads audit figures for one volume and client site over an optional date range from the
 * SQLFetchAuditReport stored procedure and formats them as XML. execute binds VolumeIndex and
 * ClientSite as shorts and StartDate and EndDate as strings or SQL NULL, then runs the call. It
 * writes Status, and Error when the status is non-zero, from the first result set, then walks a
 * second result set into Fragment blocks and ends with their count. Exceptions are logged, mapped
 * to codes and rethrown as JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;

public class NGOISFetchAuditReport extends NGOServerInterface 
{
    public String execute(Connection jtsConnection, XMLParser aParser, XMLGenerator aGenerator) 
	throws com.garlevel.omni.jts.excp.JTSException
    {
        // Initialise variables
		String tempString = null;
        String errorString = null;
        
        java.sql.CallableStatement cStmt = null;
        java.sql.ResultSet resultSet = null;
		int valueInt = 0;
        // Counts the Fragment blocks written; its final value becomes the countFragment element.
        int i = 0;   
        
        int errorCode = 0;
		String engineName =	null;
    		StringBuffer ngoFetchAuditReport = null;
        
        try
        {
			valueInt = 0;
         	            
            // Get Engine Name
			engineName = aParser.getValueOf("CabinetName");
            
            // Now call stored procedure
			cStmt = jtsConnection.prepareCall("exec SQLFetchAuditReport ?,?,?,?");
			
            // VolumeId
			cStmt.setShort(1, Short.parseShort(aParser.getValueOf("VolumeIndex")));
           
           // SiteId
           	cStmt.setShort(2, Short.parseShort(aParser.getValueOf("ClientSite")));
           // StartDate
           	tempString = aParser.getValueOf("StartDate");
           	// An empty StartDate is sent as SQL NULL of type CHAR rather than as an empty string;
           	// if getValueOf returns null, equals throws NullPointerException and the call fails
           	// with -1001.
           	if(tempString.equals(""))
                cStmt.setNull(3, java.sql.Types.CHAR);
            else
           		cStmt.setString(3, tempString);

           // EndDate
         	tempString = aParser.getValueOf("EndDate");
           	// EndDate follows the same rule, so either end of the range can be left open on its
           	// own.
           	if(tempString.equals(""))
                cStmt.setNull(4, java.sql.Types.CHAR);
            else
           		cStmt.setString(4, tempString);
			

			resultSet = null;
			// Now execute the query
            
            cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(engineName));
			cStmt.execute();
			resultSet = cStmt.getResultSet();
			
			// Make Output XML for IsrvrFetchAuditReport
			ngoFetchAuditReport = new StringBuffer(500);
			ngoFetchAuditReport.append(aGenerator.createOutputFile("NGOISFetchAuditReport"));
            if(resultSet != null && resultSet.next()){
            
				// Status
				valueInt = resultSet.getInt(1);
				ngoFetchAuditReport.append(aGenerator.writeValueOf("Status",String.valueOf(valueInt)));
			}
			if (valueInt != 0)
			{
				ngoFetchAuditReport.append(aGenerator.writeValueOf("Error",com.garlevel.omni.jts.excp.JTSDBError.getMessage(valueInt)));
			}
            i = 0;
            // getMoreResults closes the first result set and returns true only when the next
            // result is also rows; for an update count or no further result, no fragments are
            // written and countFragment is 0.
            if (cStmt.getMoreResults())
			{
				resultSet = cStmt.getResultSet();
				// Puts the fragment blocks on their own lines after the Status and Error elements.
				ngoFetchAuditReport.append("\n");
				while(resultSet.next())
				{

	                // Each row becomes one Fragment holding six values in column order; FreeSpace
	                // and FreedSpace are passed through as the driver's string form of columns 4
	                // and 6.
	                ngoFetchAuditReport.append("<Fragment>\n");					

					ngoFetchAuditReport.append(aGenerator.writeValueOf("VolumeId",String.valueOf(resultSet.getShort(1))));
	

					ngoFetchAuditReport.append(aGenerator.writeValueOf("SiteId",String.valueOf(resultSet.getShort(2))));
	
					ngoFetchAuditReport.append(aGenerator.writeValueOf("AvBlocks",String.valueOf(resultSet.getInt(3))));
	
					ngoFetchAuditReport.append(aGenerator.writeValueOf("FreeSpace",resultSet.getString(4)));
			
					ngoFetchAuditReport.append(aGenerator.writeValueOf("CompBlocks",String.valueOf(resultSet.getInt(5))));
					
					ngoFetchAuditReport.append(aGenerator.writeValueOf("FreedSpace",resultSet.getString(6)));
					
					ngoFetchAuditReport.append("</Fragment>\n");
						i++;
				}
            }
			// Written even when there was no second result set, after all fragments, e.g. 0 rows
			// give countFragment 0 and 3 rows give 3.
			ngoFetchAuditReport.append(aGenerator.writeValueOf("countFragment",String.valueOf(i)));
			ngoFetchAuditReport.append(aGenerator.closeOutputFile("NGOISFetchAuditReport"));
			
    			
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
            // A VolumeIndex or ClientSite that is missing, non-numeric or outside the short range
            // ends here with code -1012; the dates are not parsed, so they cannot cause this.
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
            
			if (errorCode != 0)
				throw (new com.garlevel.omni.jts.excp.JTSException(errorCode, errorString));

        }
        return(ngoFetchAuditReport.toString());
    }
}
