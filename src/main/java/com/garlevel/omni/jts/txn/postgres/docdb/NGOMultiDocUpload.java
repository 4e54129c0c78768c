/*
 * Reads the Folder elements inside the Folders input, wraps each one in JTSConstant.Char252 and
 * Char255 markers, and packs them into batches of at most maxInputLen × maxInputVars characters.
 * Each batch goes to PRTMultiDocUpload through executeProcedure, and each call appends its
 * document rows to one shared <Documents> element. Status and, when negative, Error follow. A
 * failed batch stops the loop, and all batches share one transaction.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOMultiDocUpload extends NGOServerInterface{

	/**
	 * Limits read by executeProcedure: a batch is cut into at most maxInputVars pieces of
	 * maxInputLen characters each, one per function parameter. execute resets them at the start of
	 * every call.
	 */
	int maxInputLen  ;
	int maxInputVars ;
	boolean firstCall;
//Method Execute
	public String execute(Connection con, XMLParser jtsPIn,XMLGenerator jtsPOut) throws JTSException 
	{
		
		maxInputLen  = 3500;
		maxInputVars = 15;
		firstCall = true;
		
		boolean prevAutoCommit = false;
		StringBuffer sout = null;
		int errCode = 0;
		String errStr = null;
		int result 	  = 0;
		
		try 
		{
			// The caller's auto-commit setting is remembered so it can be restored in finally.
			prevAutoCommit = con.getAutoCommit();
			if (prevAutoCommit == true)
			{
				con.setAutoCommit(false);	
			}
			
			// The room left in the current batch, which is 3500 × 15 = 52500 characters when the
			// batch is empty.
			int currDataLen = maxInputLen * maxInputVars;
			StringBuffer folderTagsTemp = new StringBuffer(5000);
			sout = new StringBuffer(5000);
			sout.append(jtsPOut.createOutputFile("NGOMultiDocUpload"));
			
			sout.append("<Documents>");
			int iUserDbId=Integer.parseInt(jtsPIn.getValueOf("UserDBId"));
		
			XMLParser xmlParser = new XMLParser(jtsPIn.getFirstValueOf("Folders"));
			String tagXML = "";
			int tagCount= xmlParser.getNoOfFields("Folder");
			if(tagCount>0)
			{
				tagXML = (JTSConstant.Char252 + xmlParser.getFirstValueOf("Folder") + JTSConstant.Char255);
            	if (tagXML.length() >= currDataLen)
				{
					// This fails only when the first folder alone fills the whole budget.
					// currDataLen then stays at its full value, so the final flush below is also
					// skipped.
					result = -50074;  // folder data exceeds the total input buffer length
				}					
				else
				{
					folderTagsTemp.append(tagXML);
					currDataLen = currDataLen-tagXML.length();
				}
				if (result != -50074)
				{											
					for(int i = 1; i < tagCount; i++)
					{					
						tagXML = (JTSConstant.Char252 + xmlParser.getNextValueOf("Folder") + JTSConstant.Char255);
						if (tagXML.length() >= maxInputLen*maxInputVars)
						{
							result = -50074;  // folder data exceeds the total input buffer length
							break;
						}
						else if (tagXML.length() >= currDataLen)
						{
							// The next folder does not fit, so the current batch is sent first.
							// For example, 30000- and 25000-character folders: the first leaves
							// 22500 of room, so it is sent alone, and the second starts a new
							// batch with 27500 left.
							result = executeProcedure(con, iUserDbId, folderTagsTemp, sout);
							if (result != 0)
								break;
							folderTagsTemp = new StringBuffer(5000);
							folderTagsTemp.append(tagXML);
							currDataLen = maxInputLen * maxInputVars - tagXML.length();
						}
						else
						{
							folderTagsTemp.append(tagXML);
                        	currDataLen = currDataLen - tagXML.length();
						}
					}
				}
				// Sends the last batch only if every earlier call returned 0 and the batch holds
				// data, meaning its room is below the full budget.
				if ((result == 0) && (currDataLen != maxInputLen * maxInputVars))
				{
					result = executeProcedure(con, iUserDbId, folderTagsTemp, sout);
				}
			}
			
			sout.append("</Documents>");	
			sout.append(jtsPOut.writeValueOf("Status", String.valueOf(result)));
			// The message lookup for a negative status also uses the connection and the user id.
			if (result < 0) 
				sout.append(jtsPOut.writeValueOf("Error", JTSDBError.getMessage(result, con,iUserDbId)));   

			sout.append(jtsPOut.closeOutputFile("NGOMultiDocUpload"));
		}
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1003;
			// When the driver gives vendor code 0, the message is built from the SQL state through
			// JTSSQLError, with the state itself appended.
			if(e.getErrorCode() == 0)
			{
				errStr = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + (e.getSQLState()) +")";
			}
			else
			{				
				errStr = e.getMessage();
			}
		} 
		catch(java.lang.NumberFormatException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1012;
		} 
		catch (NullPointerException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1001;
		} 
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errStr = e.toString();
		}
		catch (Error e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errStr = e.toString();
		}
		finally 
		{
			try 
			{
				// Commits only if every batch returned 0 and no exception occurred, so all batches
				// succeed or fail together. Auto-commit is restored after the commit or rollback.
				if(result== 0 && errCode == 0)
				{
					try
					{
						con.commit();
					}
					catch(SQLException e)
					{
						DatabaseTransactionServer.errorlog.debug("",e);
						errCode = -1003;
						errStr = e.getMessage();
						con.rollback();
					}
				}else
				{
					con.rollback();
				}
				// Auto-commit is switched back on only when it was on at entry.
				if(prevAutoCommit == true)
					con.setAutoCommit(true);
			}
			catch(SQLException e)
			{
				
			}
			if (errCode != 0) 
			{
				throw new JTSException(errCode,errStr);
            }
		}
		return sout.toString();
	}
	/**
	 * Sends one batch to PRTMultiDocUpload and returns the status from the function's reply, which
	 * is 0 on success. On success it appends one <Document> per returned row to sout.
	 */
	private int executeProcedure(Connection con, int UserDBId, StringBuffer folderTags, StringBuffer sout)throws Exception
	{
		PreparedStatement pstmt = null;
        ResultSet rs  = null;
		int result=0;
		Statement stmt=null;
		try
		{
			pstmt = con.prepareCall("SELECT PRTMultiDocUpload(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			pstmt.setInt(1, UserDBId);
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			String inputData = folderTags.toString();
			int dataLen = inputData.length();
			// Splits the batch into chunks of maxInputLen characters. An 8000-character batch
			// gives 3 chunks: parameter 3 gets characters 0–3499, parameter 4 gets 3500–6999, and
			// parameter 5 gets the last 1000.
			int varCount = (int)Math.ceil((double) dataLen/maxInputLen);
			int i = 0;
			for (i = 1; i < varCount; i++)
			{
				pstmt.setString(2+i, inputData.substring((i-1)*maxInputLen, i*maxInputLen));
			}
			pstmt.setString(2+i, inputData.substring((i-1)*maxInputLen));
			// The parameters left after the last chunk, up to parameter 17, are bound as NULL
			// VARCHAR.
			for (i =i + 1; i <= maxInputVars; i++)
			{
				pstmt.setNull(2+i, Types.VARCHAR);
			}
			i = 2 + maxInputVars + 1;
			int j = i + 1;
			pstmt.execute();
			rs = pstmt.getResultSet();
			if( rs != null && rs.next()) 
			{
				stmt = con.createStatement();
				// The function returns a cursor name. FETCH works only while the transaction is
				// open, which holds because execute turned auto-commit off.
				String cursorName = rs.getString(1);
				if(rs!=null)
				{
					rs.close();
					rs = null;
				}
				rs  = stmt.executeQuery("Fetch All In \"" + cursorName+"\"");
				if(rs!=null && rs.next())
				{
					// The first row holds the status in column 1. When the status is 0, column 2
					// holds the name of a second cursor, which carries the document rows.
					result= rs.getInt(1);
					if (result == 0)
					{
						cursorName = rs.getString(2);
			    		if(null != rs)
						{
				    		rs.close();
				    		rs = null;
			    		}
						rs  = stmt.executeQuery("Fetch All In \"" + cursorName+"\"");
						if(rs!=null)
						{
							XMLGenerator xmlGenerator = new XMLGenerator();
							while(rs.next())
							{
								sout.append("<Document>");
								// Columns 2 to 5 are written for each row. Column 1 is not used.
								sout.append(xmlGenerator.writeValueOf("DocumentIndex",String.valueOf(rs.getInt(2))));
								sout.append(xmlGenerator.writeValueOf("DocumentName",rs.getString(3)));
								sout.append(xmlGenerator.writeValueOf("ParentFolderIndex",String.valueOf(rs.getInt(4))));
								sout.append(xmlGenerator.writeValueOf("ParentFolderName",rs.getString(5)));
								sout.append("</Document>\n");
							}
						}
					}
				}
			} 
		}
		finally
		{
			// Closes the result set, statement and prepared statement whether the call returned
			// normally or threw.
			if (rs!=null)
			{
				rs.close();
				rs = null;
			}
			if(stmt!=null)
			{
				stmt.close();
				stmt=null;
			}
			if(pstmt!=null)
			{
				pstmt.close();
				pstmt = null;
			}
		}
		return result;
	}
}
