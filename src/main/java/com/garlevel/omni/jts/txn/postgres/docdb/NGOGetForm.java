/*
 * Fetches form data by calling the database function PRTGetForm with the user id, host name, an
 * optional current date-time and a form index. Its string result is split on JTSConstant.Char255:
 * a negative first token produces an Error element, otherwise the second token names a table. Each
 * row of that table becomes a Form element, with its blob decoded as FormBuffer and fourteen
 * trimmed text columns. The table is then dropped. The status decides commit or rollback, and
 * caught exceptions become a JTSException code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetForm extends NGOServerInterface
{
	public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGen )throws JTSException
	{
		PreparedStatement pstmt = null;
		int errCode = 0;
		String errMsg = null;
		StringBuffer outBuff=null;
		Statement stmt1 = null;
		
		try
		{
			pstmt = con.prepareStatement(" select PRTGetForm(?,?,?,?)");
			
			// Auto-commit is off, so the commit below also covers the table drop.
			con.setAutoCommit(false);

			pstmt.setInt(1,Integer.parseInt(sXMLParser.getValueOf("UserDBId")));
			pstmt.setString(2,DatabaseTransactionServer.hostName);
						String currdate = sXMLParser.getValueOf("CurrentDateTime");
			// An empty CurrentDateTime is bound as SQL NULL of type CHAR.
			if(currdate.equals("")) pstmt.setNull(3,Types.CHAR);
			else pstmt.setString(3,currdate);
			// FormIndex is trimmed before parsing, so surrounding spaces are accepted, but an
			// empty value raises NumberFormatException and code -1012.
			pstmt.setInt(4,Integer.parseInt(sXMLParser.getValueOf("FormIndex").trim()));
			pstmt.execute();
			
			ResultSet rs = null;
			StringTokenizer strToken = null;	
			String inBuffer = "";
			int status = -1;

			outBuff = new StringBuffer(500);
			outBuff.append(sXMLGen.createOutputFile("NGOGetForm"));
			
			rs = pstmt.getResultSet();
			if (rs != null)
			{
				if(rs.next())
				{
					inBuffer = rs.getString(1);
					if(!inBuffer.equals(""))
					{
						strToken = new StringTokenizer(inBuffer,JTSConstant.Char255);
						status = Integer.parseInt(strToken.nextToken().trim());
					
						outBuff.append(sXMLGen.writeValueOf("Status", String.valueOf(status)));
						if(status <0) outBuff.append(sXMLGen.writeValueOf("Error", JTSDBError.getMessage(status)));
						else
						{
							stmt1 = con.createStatement();
							String tableName = strToken.nextToken();
							// rs is reassigned to the rows of the named table, so the result set
							// from the function call is no longer referenced.
							rs = stmt1.executeQuery(" SELECT * FROM  " + tableName);								
							if (rs != null)
							{
								Blob blob = null;
								int len = 0;
								
								StringBuffer buff = null;
								while(rs.next())
								{
									outBuff.append("<Form>\n");
									blob = rs.getBlob(1);
									// The whole blob is read in one piece starting at position 1,
									// as JDBC blob positions start at 1; an empty blob writes no
									// FormBuffer element.
									len = (int) blob.length();
									if(len >0)
									{
										buff = new StringBuffer(100);
										// Bytes are decoded with the server's configured charSet.
										buff.append(new String(blob.getBytes(1, len), DatabaseTransactionServer.charSet));
										outBuff.append(sXMLGen.writeValueOf("FormBuffer", buff.toString() ));
										buff = null;
									}
									
									String formindex = rs.getString(2);
									// wasNull is checked right after each getString, so a NULL
									// column is written as null instead of being trimmed; columns
									// 2 to 15 are read by position, so the table's column order
									// must match these elements.
									outBuff.append(sXMLGen.writeValueOf("FormIndex", rs.wasNull() ? null: formindex.trim() ));
									String formname = rs.getString(3);
									outBuff.append(sXMLGen.writeValueOf("FormName", rs.wasNull() ? null: formname.trim() ));
									String formtype = rs.getString(4);
									outBuff.append(sXMLGen.writeValueOf("FormType", rs.wasNull() ? null: formtype.trim() ));
									String owner = rs.getString(5);
									outBuff.append(sXMLGen.writeValueOf("Owner", rs.wasNull() ? null: owner.trim() ));
									String creatdt = rs.getString(6);
									outBuff.append(sXMLGen.writeValueOf("CreationDateTime",  rs.wasNull() ? null: creatdt.trim() ));
									String revisedt = rs.getString(7);
									outBuff.append(sXMLGen.writeValueOf("RevisedDateTime",  rs.wasNull() ? null: revisedt.trim() ));
									String accdt = rs.getString(8);
									outBuff.append(sXMLGen.writeValueOf("AccessedDateTime",  rs.wasNull() ? null: accdt.trim() ));
									String datdefindex = rs.getString(9);
									outBuff.append(sXMLGen.writeValueOf("DataDefIndex",  rs.wasNull() ? null: datdefindex.trim() ));
									String comment = rs.getString(10);
									outBuff.append(sXMLGen.writeValueOf("Comment",  rs.wasNull() ? null: comment.trim() ));
									String datadefname = rs.getString(11);
									outBuff.append(sXMLGen.writeValueOf("DataDefName",  rs.wasNull() ? null: datadefname.trim() ));
									String lockedby = rs.getString(12);
									outBuff.append(sXMLGen.writeValueOf("LockedBy",  rs.wasNull() ? null: lockedby.trim() ));
									String lockedbyuser = rs.getString(13);
									outBuff.append(sXMLGen.writeValueOf("LockByUser",  rs.wasNull() ? null: lockedbyuser.trim() ));
									String lockedmessage = rs.getString(14);
									outBuff.append(sXMLGen.writeValueOf("LockMessage",  rs.wasNull() ? null: lockedmessage.trim() ));
									String locked = rs.getString(15);
									outBuff.append(sXMLGen.writeValueOf("Locked",  rs.wasNull() ? null: locked.trim() ));
									outBuff.append("</Form>\n" );
								}
								if (rs != null)
								rs.close();
								// The table is dropped only after its rows are read and the result
								// set is closed, inside the transaction committed below.
								stmt1.execute(" DROP TABLE  " + tableName);
								stmt1.close();
							}
						}
						
					}
				}
			}
			// Closes whatever result set rs still refers to, whether the function call's or the
			// table's.
			if(rs != null)
			{
				rs.close();
				rs = null;
			}
			outBuff.append(sXMLGen.closeOutputFile("NGOGetForm"));
			strToken = null;
			pstmt.close();
			pstmt = null;
			inBuffer = null;

			// A non-negative status commits the read and the drop; otherwise everything is rolled
			// back.
			if( status >= 0 )   
				con.commit();
			else
				con.rollback();
		}
		catch(SQLException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);		
			errCode = -1003 ; errMsg = ex.getMessage();
		}
		catch(NumberFormatException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);		
			// No message is recorded for this code, so the JTSException carries a null message.
			errCode = -1012;
		}
		catch(NullPointerException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);		
			DatabaseTransactionServer.errorlog.debug("",ex);		
			errCode = -1001;
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);	
			errCode = -1000 ; errMsg = ex.toString();
		}
		catch(Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);	
			errCode = -1000 ; errMsg = err.toString();
		}
		finally
		{
			try
			{
				try
				{
					// Rollback sits in an inner try whose finally still closes both statements if
					// it fails; any failure in this block replaces the recorded code with -1000.
					con.rollback();
				}
				finally
				{
					if(pstmt != null)	pstmt.close();
					if(stmt1 != null)	stmt1.close();
				}
			}
			catch(Exception ef)
			{
				DatabaseTransactionServer.errorlog.debug("",ef);
				errCode = -1000 ; errMsg = ef.toString();
			}
			// This throw and return sit in finally, so the caller sees the recorded code rather
			// than the original exception.
			if(errCode != 0)throw new JTSException( errCode, errMsg );		
			return outBuff.toString();
		}
	}
}
