/*
 * Reports, per site and volume, the total and free space in megabytes and writes each as a counted
 * XML list. A stored procedure returns the two cursors. The execute method sets a per-cabinet
 * timeout, runs the call and writes Status 0. It then walks the total-size cursor and the
 * free-size cursor in turn, counting the rows in each. Failures are logged and turned into a
 * JTSException with a numeric code once the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISGetPreCompactionInfo extends NGOServerInterface
{

	public String execute(Connection connection, XMLParser xmlparser, XMLGenerator xmlgenerator) throws JTSException
	{
		
		CallableStatement callablestatement = null;
		int errorCode = 0;
		String errorMessage = null;
		StringBuffer stringbuffer = null;
		
		try
		{
			int freeCount = 0;
			
			String cabinetName = xmlparser.getValueOf("CabinetName");
			System.out.println(cabinetName);
			callablestatement = connection.prepareCall("{call ISOraReportPkg.DBGetPreCompactionInfo(?,?)}");
			// Both out parameters are registered as cursors and read back below as ResultSet
			// objects.
			callablestatement.registerOutParameter(1, oracle.jdbc.OracleTypes.CURSOR);
		    callablestatement.registerOutParameter(2, oracle.jdbc.OracleTypes.CURSOR);
	    	callablestatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
	        callablestatement.execute();
	    	stringbuffer = new StringBuffer(500); 
			stringbuffer.append(xmlgenerator.createOutputFile("NGOISGetPreCompactionInfo"));
			// Status is written as 0 before any cursor is read, because this procedure has no
			// status output. If a later step fails, this text is dropped, since the method then
			// throws.
			stringbuffer.append(xmlgenerator.writeValueOf("Status", String.valueOf(0)));
			
			
			// The driver returns each cursor output as a ResultSet. There is no null check, so a
			// null cursor raises NullPointerException and the call fails with -1001.
			ResultSet resultsettotalsize=(ResultSet)callablestatement.getObject(1);
			
			int totalCount = 0;
			stringbuffer.append("<VolsTotalSizeInfo>\n");
		    while(resultsettotalsize.next()) 
		    {	
		    	stringbuffer.append("<VolTotalSizeInfo>\n");
				stringbuffer.append(xmlgenerator.writeValueOf("SiteId", String.valueOf(resultsettotalsize.getShort(1))));		    	
				stringbuffer.append(xmlgenerator.writeValueOf("VolumeId", String.valueOf(resultsettotalsize.getShort(2))));		    	
				// Column 3 is parsed as a whole number of bytes. A null size becomes "" and throws
				// NumberFormatException, reported as -1012. The divisions are done on double values,
				// so the megabyte figure is rounded up: 3,145,728 bytes gives 3, and 1,572,864
				// gives 2.
				String stemp = resultsettotalsize.getString(3);
				// size in bytes reported in megabytes
				stringbuffer.append(xmlgenerator.writeValueOf("TotalSize", String.valueOf((int)Math.ceil((Long.parseLong(resultsettotalsize.wasNull() ? "" : stemp.trim())/(double)1024)/(double)1024))));
				stringbuffer.append("</VolTotalSizeInfo>\n");
				totalCount++;
		    }
			stringbuffer.append("</VolsTotalSizeInfo>\n");
			// The count is written after the closing list tag and equals the number of rows
			// walked. An empty cursor gives an empty list and a count of 0.
			stringbuffer.append(xmlgenerator.writeValueOf("NoOfRecordsforTotalSize", String.valueOf(totalCount)));
			ResultSet resultsetfreesize=(ResultSet)callablestatement.getObject(2);
			freeCount=0;
			stringbuffer.append("<VolsFreeSizeInfo>\n");
		    while(resultsetfreesize.next()) 
		    {	
		    	stringbuffer.append("<VolFreeSizeInfo>\n");
				stringbuffer.append(xmlgenerator.writeValueOf("SiteId", String.valueOf(resultsetfreesize.getShort(1))));		    	
				stringbuffer.append(xmlgenerator.writeValueOf("VolumeId", String.valueOf(resultsetfreesize.getShort(2))));		    	
				String stemp = resultsetfreesize.getString(3);
				// Free space is converted the same way as total space, rounding up to whole
				// megabytes: 0 bytes gives 0 and a single byte gives 1.
				stringbuffer.append(xmlgenerator.writeValueOf("FreeSize", String.valueOf((int)Math.ceil((Long.parseLong(resultsetfreesize.wasNull() ? "" : stemp.trim())/(double)1024)/(double)1024))));
				stringbuffer.append("</VolFreeSizeInfo>\n");
				freeCount++;
		    }
			stringbuffer.append("</VolsFreeSizeInfo>\n");
			stringbuffer.append(xmlgenerator.writeValueOf("NoOfRecordsforFreeSize", String.valueOf(freeCount)));
			stringbuffer.append(xmlgenerator.closeOutputFile("NGOISGetPreCompactionInfo"));
		    
		}
		catch(SQLException sqlexception)
		{
			// SQL errors give -1003 with the driver message. Bad numbers, including a null size,
			// give -1012, and null references give -1001, both with no message. Anything else
			// gives -1000 with the exception text.
			ErrorLogger.getError(sqlexception);
			errorCode = -1003;
			errorMessage = sqlexception.getMessage();
		}
		catch(NumberFormatException numberformatexception)
		{
			ErrorLogger.getError(numberformatexception);
			errorCode = -1012;
		}
		catch(NullPointerException nullpointerexception)
		{
			ErrorLogger.getError(nullpointerexception);
			errorCode = -1001;
		}
		catch(Exception exception)
		{
			ErrorLogger.getError(exception);
			errorCode = -1000;
			errorMessage = exception.toString();
		}
		catch(Error error)
		{
			ErrorLogger.getError(error);
			errorCode = -1000;
			errorMessage = error.toString();
		}
		finally
		{
			try
			{
				if(callablestatement != null)
				{
					callablestatement.close();
				}
			}
			catch(SQLException sqlexception1) { }
			// This is thrown only after the statement is closed, so the return below runs only
			// when every row was written.
			if(errorCode != 0)
				throw new JTSException(errorCode, errorMessage);
		}
		return stringbuffer.toString();
	}

}
