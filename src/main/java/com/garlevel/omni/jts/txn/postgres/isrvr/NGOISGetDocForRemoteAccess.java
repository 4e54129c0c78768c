/*
 * Finds where a document can be read from a remote site by calling DBGetDocForRemoteAccess with a
 * volume, a document index and an optional user, then writes the answer as XML. The single string
 * result is split on JTSConstant.Char255 into a status and, on success, eight fields: remote site
 * id, address, port, volume block id and path, document offset and size, and site name. A zero
 * status commits the transaction; a non-zero one adds an Error message and rolls back. Failures
 * become a JTSException with a numeric code.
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

public class NGOISGetDocForRemoteAccess extends NGOServerInterface
{

	public String execute(Connection con,XMLParser reqDocument,XMLGenerator response)throws JTSException
	{
		int errorCode=0;
		String errorDescription = null;	
		short sVolumeId;
		int nDocIndex;
		StringBuffer outputXML = null;
		String sStatus =null;
	
		String returnData = null;
		ResultSet rs=null;
		int nStatus =0;
		String sUserId=null;
			PreparedStatement sStmt = null;
			
		try
		{
			reqDocument.getValueOf("CabinetName");
			sVolumeId = Short.parseShort(reqDocument.getValueOf("VolumeIndex"));
			// DocumentIndex is parsed as an int while VolumeIndex must fit in a short; either
			// failing to parse gives -1012.
			nDocIndex = Integer.parseInt(reqDocument.getValueOf("DocumentIndex"));
			sUserId= reqDocument.getValueOf("UserIndex");
		con.setAutoCommit(false);
				sStmt = con.prepareStatement("Select DBGetDocForRemoteAccess(?,?,?)");
			sStmt.setShort(1,sVolumeId);
			sStmt.setInt(2,nDocIndex);
        		// An empty user index, or the text "null" in any letter case, is bound as SQL NULL
        		// of type CHAR instead of as a string.
        		if(sUserId.equals("") || (sUserId.equalsIgnoreCase("null")) )
        		{
        			sStmt.setNull(3,Types.CHAR);
        		}
	  		else
	   		{ 
	      				sStmt.setString(3,sUserId);
	   		}
           sStmt.execute();
			rs=sStmt.getResultSet();
		// Only the first column of the first row is read; if there is no row, returnData stays
		// null and the equals check throws NullPointerException, which is reported as -1001.
		if(rs!=null)
					{
				   		if(rs.next())
				   		{   returnData=rs.getString(1);
			   			}	
                	}  
				outputXML = new StringBuffer(500);
				outputXML.append(response.createOutputFile("NGOISGetDocForRemoteAccess"));		
				nStatus =0;
				// An empty result writes only the envelope, and this path neither commits nor
				// rolls back.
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
							String g=null;
							// After a success status, all eight fields must appear in this order;
							// a short result makes nextToken throw NoSuchElementException, which
							// is caught as -1000.
							if(st1.hasMoreTokens())
							{
								outputXML.append(response.writeValueOf("RemoteSiteId", st1.nextToken().trim()));
								outputXML.append(response.writeValueOf("RemoteSiteAddress", (g=st1.nextToken().trim())==null?"":g.trim()));
								outputXML.append(response.writeValueOf("RemotePortId", st1.nextToken().trim()));
								outputXML.append(response.writeValueOf("RemoteVolBlockId", (g=st1.nextToken().trim())==null?"":g.trim()));
								outputXML.append(response.writeValueOf("RemoteVolBlockPath", (g=st1.nextToken().trim())==null?"":g.trim()));
								outputXML.append(response.writeValueOf("DocumentOffset", st1.nextToken().trim()));
								outputXML.append(response.writeValueOf("DocumentSize", st1.nextToken().trim()));
								outputXML.append(response.writeValueOf("RemoteSiteName", st1.nextToken().trim()));
							
							}
							// Commits after a zero status even when no fields follow it.
							con.commit();
						}	
					} 
					else
						{
							// Reached when the result holds only separators, so it is rolled back
							// without writing a Status element.
							con.rollback();
						}
				}
				outputXML.append(response.closeOutputFile("NGOISGetDocForRemoteAccess"));	
	
			}
		catch(SQLException e)
		{
			// SQL failures give -1003 with the driver message and a rollback; if the rollback
			// fails, the code becomes -1000 with the original exception's text.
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
			// The statement is closed on every path, and close errors are dropped so that the
			// earlier error code is the one thrown.
			try
			{
				if(sStmt != null)
					sStmt.close();					
			}
			catch(SQLException e)
			{}
			
			if(errorCode!=0)
				throw(new JTSException(errorCode,errorDescription));
		}
	
		return outputXML.toString();	
		}
}
