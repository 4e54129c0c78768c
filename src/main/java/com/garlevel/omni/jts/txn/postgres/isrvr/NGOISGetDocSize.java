/*
 * Fetches a document's size for a volume and document index through the DBGetDocSize database
 * function and writes it as XML. The single string result is split on JTSConstant.Char255 into a
 * status and, on success, the size; a non-zero status adds an Error message from JTSDBError. No
 * commit or rollback is issued here, so the connection's existing auto-commit setting applies.
 * Failures surface as a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class NGOISGetDocSize extends NGOServerInterface
{

	public String execute(	Connection con,XMLParser reqDocument,XMLGenerator response)throws JTSException
	{
		
		int errorCode=0;
		String errorDescription = null;	
		PreparedStatement callableSatement = null;
		short sVolumeId;
		int nDocIndex,nStatus;
		StringBuffer outputXML = null;
		String sStatus =null;
   	
		String returnData = null;
		ResultSet rs=null;

		try
		{
			reqDocument.getValueOf("CabinetName");
			sVolumeId = Short.parseShort(reqDocument.getValueOf("VolumeIndex"));
			nDocIndex = Integer.parseInt(reqDocument.getValueOf("DocumentIndex"));		  
			// The volume is bound as a short and the document index as an int, so a VolumeIndex
			// above 32767 already fails during parsing with -1012.
			callableSatement = con.prepareStatement(" Select DBGetDocSize(?, ?)");
			callableSatement.setShort(1,sVolumeId);
			callableSatement.setInt(2,nDocIndex);
			callableSatement.execute();
		   rs=callableSatement.getResultSet();
		if(rs!=null)
		 {
		   // If there is no row, returnData stays null and the equals check throws
		   // NullPointerException, giving -1001.
		   if(rs.next())
		   {   returnData=rs.getString(1);
	       }	
        }
			outputXML = new StringBuffer(500);
			outputXML.append(response.createOutputFile("NGOISGetDocSize"));	
			nStatus =0;
			if(!returnData.equals(""))
			{ 
				StringTokenizer st1 = new StringTokenizer(returnData,JTSConstant.Char255);	
				if(st1.hasMoreTokens())
				{
					nStatus =  Integer.parseInt(st1.nextToken().trim());
					sStatus = String.valueOf(nStatus);
					outputXML.append(response.writeValueOf("Status",sStatus));
	
					if(nStatus != 0)
						outputXML.append(response.writeValueOf("Error",JTSDBError.getMessage(nStatus)));
					else
					{
						// The size is written only when a second token follows a zero status; for
						// example, "0" and "2048" joined by Char255 give Status 0 and DocumentSize
						// 2048.
						if(st1.hasMoreTokens())
						{
							outputXML.append(response.writeValueOf("DocumentSize", st1.nextToken().trim()));
						}
					}	
				}
			}
			outputXML.append(response.closeOutputFile("NGOISGetDocSize"));	
		}
		catch(SQLException e)
		{
			errorCode = -1003;
			errorDescription = e.getMessage();
		}
		catch(NumberFormatException e)
		{
			ErrorLogger.getError(e);
			errorCode = -1012;
		}
		catch(NullPointerException e)
		{
			errorCode=-1001;
		}
		catch(Exception e)
		{
			errorCode=-1000;
			errorDescription = e.toString();
		}
		catch(Error e)
		{
			errorCode=-1000;
			errorDescription = e.toString();
		}
		finally
		{
		
			try
			{
				// Close errors are ignored so that the thrown code reflects the original failure.
				if(callableSatement != null)
					callableSatement.close();
									
			}
			catch(SQLException e)
			{}
			if(errorCode!=0)
				throw(new JTSException(errorCode,errorDescription));
		}
		return outputXML.toString();	
	}
}
