/*
 * Resolves where a document's content is stored by calling DBGetDocument with a volume, a client
 * site, a document index and an optional user, and writes the details as XML. The single string
 * result is split on JTSConstant.Char255 into a status and, on success, fifteen fields. These
 * cover the volume block, document offset and size, the site and remote site, version, headers,
 * disk, old volume id and application name. The transaction commits on a zero status and rolls
 * back otherwise. Failures are rethrown from the finally block as a JTSException.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOISGetDocument extends NGOServerInterface
{

	public String execute(	Connection con,XMLParser reqDocument,XMLGenerator response)throws JTSException
	{
	

		int errorCode=0;
		String errorDescription = null;	
		PreparedStatement sStmt =null;
		short sVolumeId,sClientSite;
		int nDocIndex=0;
		StringBuffer outputXML = null;
		String sStatus =null;
		String sUserId=null;
		int nStatus=0;
	
		String returnData = null;
		ResultSet rs=null;
		

		try
		{
			reqDocument.getValueOf("CabinetName");
			sVolumeId = Short.parseShort(reqDocument.getValueOf("VolumeIndex"));
			// ClientSite must also parse as a short; if any of the three numbers fails to parse,
			// the request fails with -1012.
			sClientSite = Short.parseShort(reqDocument.getValueOf("ClientSite"));	
			nDocIndex = Integer.parseInt(reqDocument.getValueOf("DocumentIndex"));
			sUserId=reqDocument.getValueOf("UserIndex");	
		
				con.setAutoCommit(false);
				sStmt = con.prepareStatement("Select DBGetDocument(?,?,?,?)");
				sStmt.setShort(1,sVolumeId);
				sStmt.setShort(2,sClientSite);
				sStmt.setInt(3,nDocIndex);
    	        // A blank user index, or the text "null" in any letter case, is bound as SQL NULL
    	        // of type CHAR.
    	        if(sUserId.equals("") || (sUserId.equalsIgnoreCase("null")) )
        		{
        			sStmt.setNull(4,Types.CHAR);
        		}
		  		else
		   		{ 
		      				sStmt.setString(4,sUserId);
		   		}
				sStmt.execute();
				rs=sStmt.getResultSet();
		if(rs!=null)
				{
				   if(rs.next())
				   {   returnData=rs.getString(1);
				   }	
                } 
			outputXML = new StringBuffer(800);
			outputXML.append(response.createOutputFile("NGOISGetDocument"));
			nStatus =0;
			// An empty result writes only the envelope and leaves the transaction open here; if
			// there is no row at all, returnData is null, so equals throws and -1001 is reported.
			if(!returnData.equals(""))
			{ 
				StringTokenizer st1 = new StringTokenizer(returnData,JTSConstant.Char255);	
				if(st1.hasMoreTokens())
				{
					nStatus =  Integer.parseInt(st1.nextToken().trim());
					sStatus = String.valueOf(nStatus);
					outputXML.append(response.writeValueOf("Status",sStatus));
					if(nStatus != 0)
					{
						outputXML.append(response.writeValueOf("Error",JTSDBError.getMessage(nStatus)));
						con.rollback();
					}
					else
					{			
						// Once a second token exists, all fifteen fields are read in this fixed
						// order; a short result makes nextToken throw NoSuchElementException, and
						// the request fails with -1000.
						if(st1.hasMoreTokens())
						{						
							outputXML.append(response.writeValueOf("DocOnRemoteSite", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("VolBlockId", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("VolBlockPath", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("DocumentOffset", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("DocumentSize", st1.nextToken().trim()));
						    outputXML.append(response.writeValueOf("SiteName", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("RemoteSiteId", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("RemoteSiteAddress", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("RemotePortId", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("Version", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("DocHeader", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("VolBlockHeader", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("DiskId", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("OldVolumeId", st1.nextToken().trim()));
							outputXML.append(response.writeValueOf("AppName", st1.nextToken().trim()));
						}
							
						// Commits after a zero status whether or not the fields were present.
						con.commit();
					}

				}
				else
				{
					// Reached when the result contains only separators, so no Status element is
					// written.
					con.rollback();
				}	
			}
			outputXML.append(response.closeOutputFile("NGOISGetDocument"));	
		}
		catch(SQLException e)
		{
			// SQL errors give -1003 and a rollback; if the rollback fails, the code changes to
			// -1000 with the first exception's text.
			errorCode = -1003;
			errorDescription = e.getMessage();
			try
			{
				con.rollback();
			}
			catch(Exception e1)
			{
				ErrorLogger.getError(e1);
				errorCode = -1000;
				errorDescription = e.toString();
			}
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
				if(sStmt != null)
					sStmt.close();					
			}
			catch(SQLException e)
			{}
			// Throwing here overrides the return below, so outputXML is returned only when every
			// step succeeded.
			if(errorCode!=0)
				throw(new JTSException(errorCode,errorDescription));
		}
		return outputXML.toString();
	}
}
