/*
 * Lists locked volume blocks by calling the DBGetLockedVolBlockList database function, which
 * returns the name of a cursor. It then fetches all rows from that cursor and writes each one as a
 * LockedVolumeBlock element. Status is written as 0 before any rows are read, and NoOfVolumeBlocks
 * carries the number of rows written. The commit comes only after the fetch, inside the
 * transaction opened by turning off auto-commit. Errors roll back and surface as a JTSException
 * with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class NGOISGetLockedVolBlockList extends NGOServerInterface
{
	public String execute(Connection con,XMLParser reqDocument,XMLGenerator response)throws JTSException
	{
		int errorCode = 0;
		String errorDescription = null;
		String status=null;
		String cursorName=null;
		ResultSet cursor1 = null;
		StringBuffer outputXML = null;

		ResultSet rs = null;
		PreparedStatement sStmt =null;
		Statement fStmt = null;
	
		try{
			reqDocument.getValueOf("CabinetName");
			int totalLockedVol = 0;
			   	// Auto-commit must be off because a cursor returned by a PostgreSQL function is
			   	// closed when its transaction ends, which would make the FETCH below fail.
			   	con.setAutoCommit(false);
				sStmt = con.prepareStatement("Select DBGetLockedVolBlockList()");
					sStmt.execute();

					cursor1 = sStmt.getResultSet();			

			outputXML =new StringBuffer(500);
			outputXML.append(response.createOutputFile("NGOISGetLockedVolBlockList"));
			status="0";
			outputXML.append(response.writeValueOf("Status",status));
				
			outputXML.append("<LockedVolumeBlocksList>\n");
			// If there is no result row, the list element is written empty and the count stays 0.
			if(cursor1 != null && cursor1.next())
			{
				// the function returns the name of a cursor holding the locked blocks
				cursorName=cursor1.getString(1);
								fStmt = con.createStatement();
								// The cursor name is wrapped in double quotes so it is used
								// exactly as returned, keeping its case and any spaces.
								rs = fStmt.executeQuery("Fetch All In \""+cursorName+"\"");
					
				if(rs != null)
				{
					while(rs.next())
					{
					outputXML.append("<LockedVolumeBlock>\n");
					
					// Columns are read by position: site and volume as short, block id and locking
					// user as int, and process id as short.
					outputXML.append(response.writeValueOf("SiteId", String.valueOf(rs.getShort(1))));
					outputXML.append(response.writeValueOf("VolumeId", String.valueOf(rs.getShort(2))));
					outputXML.append(response.writeValueOf("VolBlockId", String.valueOf(rs.getInt(3))));
					outputXML.append(response.writeValueOf("LockByUser", String.valueOf(rs.getInt(4))));
					outputXML.append(response.writeValueOf("ForProcessId", String.valueOf(rs.getShort(5))));
					// Incremented once per row, so NoOfVolumeBlocks always equals the number of
					// LockedVolumeBlock elements written.
					totalLockedVol++;	
					outputXML.append("\n</LockedVolumeBlock>");	
					}
					rs.close();

				}

			}	
			 
			outputXML.append("\n</LockedVolumeBlocksList>\n");
			outputXML.append(response.writeValueOf("NoOfVolumeBlocks", String.valueOf(totalLockedVol)));
			// Committing ends the transaction and with it the cursor, so this must come after all
			// rows have been read.
			con.commit();
			outputXML.append(response.closeOutputFile("NGOISGetLockedVolBlockList"));
		}
		catch(SQLException e)
		{
			// SQL errors are logged and rolled back; if the rollback fails, -1003 becomes -1000
			// with the original exception's text.
			ErrorLogger.getError(e);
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
			ErrorLogger.getError(e);
			errorCode=-1001;
		}
		catch(Exception e)
		{
			ErrorLogger.getError(e);
			errorCode=-1000;
			errorDescription = e.toString();
		}
		catch(Error e)
		{
			ErrorLogger.getError(e);
			errorCode=-1000;
			errorDescription = e.toString();
		}
		finally
		{
			// The two statements are closed in separate try blocks, so a failure closing one still
			// lets the other close.
			try
			{
			
				if(sStmt != null)
				{
					sStmt.close();
					sStmt = null;
				}			
			}
			catch(SQLException e)
			{
			}
			try
			{
				if(fStmt != null)
				{
					fStmt.close();
					fStmt = null;
				}
			}
			catch(SQLException e)
			{
			}
			if(errorCode!=0)
				throw(new JTSException(errorCode,errorDescription));
		}
		return outputXML.toString();
	}
}
