/*
 * Builds an XML folder report from one call to the database function PRTGetFolderReport, whose
 * single string result is split on JTSConstant.Char255. The first token is a status: a negative
 * value yields an Error element, otherwise the remaining tokens become either four
 * full-text-search counts (flag Y or y) or six folder counts. The status decides commit or
 * rollback, and caught exceptions become a JTSException code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetFolderReport extends NGOServerInterface
{
	public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGen )throws JTSException
	{
		PreparedStatement pstmt = null;
		int errCode = 0;
		String errMsg = null;
		StringBuffer outBuff=null;
		
		try
		{
			// Auto-commit is off so the commit or rollback chosen from the returned status decides
			// the outcome.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement(" select PRTGetFolderReport(?,?,?,?,?)");
			pstmt.setInt(1,Integer.parseInt(sXMLParser.getValueOf("UserDBId")));
			pstmt.setString(2,DatabaseTransactionServer.hostName);
			String fi = sXMLParser.getValueOf("FolderIndex");
			// An empty FolderIndex is bound as SQL NULL, but an empty GroupIndex below is bound as
			// 0.
			if(fi.equals(""))pstmt.setNull(3, Types.INTEGER);
			else pstmt.setInt(3,Integer.parseInt(fi));
			String gi = sXMLParser.getValueOf("GroupIndex");
			if(gi.equals(""))pstmt.setInt(4,0);
			else pstmt.setInt(4,Integer.parseInt(gi));
			String flag = sXMLParser.getValueOf("FTSInfoFlag");
			
			char ftsinfoflag = 'N';
			// Only the first character of FTSInfoFlag is used; an absent flag defaults to N, which
			// selects the six-count layout.
			if(!flag.equals("")) ftsinfoflag = flag.charAt(0);
			pstmt.setString(5,String.valueOf(ftsinfoflag));
			pstmt.execute();
			
			ResultSet rs = null;
			StringTokenizer strToken = null;
			String inBuffer = "";
			// Stays -1 when no row or an empty string comes back, so that case rolls back and
			// writes no Status element.
			int status = -1;
				
			outBuff = new StringBuffer(500);
			outBuff.append(sXMLGen.createOutputFile("NGOGetFolderReport"));
				
			rs = pstmt.getResultSet();
			if(rs != null)
			{
				if(rs.next())
				{
					inBuffer = rs.getString(1);
					if(!inBuffer.equals(""))
					{
						strToken = new StringTokenizer(inBuffer,JTSConstant.Char255);
						// Example: tokens 0, 5, 20, 3, 7, 4, 2 give Status 0, then NoOfFolders 5
						// through NoOfGroups 2, since elements follow token order.
						status = Integer.parseInt(strToken.nextToken().trim());
						
						outBuff.append(sXMLGen.writeValueOf("Status", String.valueOf(status)));
						if(status < 0)
							outBuff.append(sXMLGen.writeValueOf("Error", JTSDBError.getMessage(status)));
						else if(ftsinfoflag=='Y' || ftsinfoflag=='y') 
						{
								outBuff.append(sXMLGen.writeValueOf("NoOfFTSedDocuments", strToken.nextToken()));
								outBuff.append(sXMLGen.writeValueOf("TotalNoOfDocuments", strToken.nextToken()));
								outBuff.append(sXMLGen.writeValueOf("NoOfUnftsedDocuments", strToken.nextToken()));
								outBuff.append(sXMLGen.writeValueOf("FTSIndexingFlag", strToken.nextToken()));
						}
						else
						{   outBuff.append(sXMLGen.writeValueOf("NoOfFolders", strToken.nextToken()));
							outBuff.append(sXMLGen.writeValueOf("NoOfDocuments", strToken.nextToken()));
							outBuff.append(sXMLGen.writeValueOf("NoOfDataDefinitions", strToken.nextToken()));
							outBuff.append(sXMLGen.writeValueOf("NoOfAuthorizedKeywords", strToken.nextToken()));
							outBuff.append(sXMLGen.writeValueOf("NoOfUsers", strToken.nextToken()));
							outBuff.append(sXMLGen.writeValueOf("NoOfGroups", strToken.nextToken()));

						}
						
						
					}
				}
			}
			outBuff.append(sXMLGen.closeOutputFile("NGOGetFolderReport"));
			rs = null;
			
			if( status >= 0 )  
				con.commit();  
			else   
				con.rollback();
		}
		catch(SQLException ex)
		{
			// Codes: SQL errors -1003 with the driver message, unparsable numbers -1012, null
			// references -1001, anything else -1000 with its text.
			DatabaseTransactionServer.errorlog.debug("",ex);		
			errCode = -1003; errMsg = ex.getMessage();
		}
		catch(NumberFormatException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);		
			errCode = -1012;
		}
		catch(NullPointerException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);		
			errCode = -1001;
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);	
			errCode = -1000; errMsg = ex.toString();
		}
		catch(Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);	
			errCode = -1000; errMsg = err.toString();
		}
		finally
		{
			try
			{
				// Runs on every exit; after a commit there is nothing left to undo.
				con.rollback(); 
				if(pstmt != null)		pstmt.close();
			}
			catch(Exception ef)
			{
				DatabaseTransactionServer.errorlog.debug("",ef);
				errCode = -1000; errMsg = ef.toString();
			}
			// This throw and return sit in finally, so the caller sees the recorded code rather
			// than the original exception.
			if(errCode != 0) throw new JTSException( errCode, errMsg );
			return outBuff.toString();
		}	
	}
}
