/*
 * Changes a document's version number and comment through the PRTModifyDocumentVersion database
 * function and returns an XML status reply. The status is the first token of the function's text
 * result, which is split on JTSConstant.Char255. Some lock errors carry more tokens with the
 * locking user and a message. Failures are thrown as a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOModifyDocumentVersion extends NGOServerInterface {
	
	public String execute(Connection con, XMLParser parser,XMLGenerator generator ) throws JTSException
	{	
		StringBuffer outputXml=null;		
		PreparedStatement pstmt=null;
		ResultSet rs=null;
		int mainCode=0;
		String subCode=null;
		try
		{
			con.setAutoCommit(false);
			
			// Auto-commit is off, so the function's changes stay only if commit is reached.
			pstmt=con.prepareStatement("Select PRTModifyDocumentVersion(?,?,?,?,?)");
			pstmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			
			String temp=parser.getValueOf("DocumentIndex");
			
			// An empty DocumentIndex is sent as NULL.
			if(!temp.equals(""))
			{
				pstmt.setInt(3,Integer.parseInt(temp));
			}
			else
			{
				pstmt.setNull(3,Types.INTEGER);
			}
			// version number is cut to one digit after the decimal point
			temp= parser.getValueOf("VersionNo");			
			// For example, "2.37" becomes 2.3. A value without a decimal point is kept whole, so
			// "12" stays 12.
			int dot=temp.indexOf(".");
			// A VersionNo that is not a number makes BigDecimal throw NumberFormatException, which
			// is reported as code -1012.
			pstmt.setBigDecimal(4,new BigDecimal(dot<0 ? temp : temp.substring(0,Math.min(dot+2,temp.length()))));
				temp=parser.getValueOf("VersionComment");
	
			// An empty comment is sent as NULL.
			if(temp.equals(""))
			{
				pstmt.setNull(5,Types.CHAR);
			}
			else
			{
				pstmt.setString(5,temp);
			}
			
			pstmt.execute();
			// Starting at -1 means that no result row, or an empty result, counts as a failure and
			// is rolled back.
			int sRetVal=-1;
			rs=pstmt.getResultSet();
			String output="";
			
			outputXml=new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOModifyDocumentVersion"));
			
			if(rs!= null && rs.next())
			{
				output=rs.getString(1);
				
				StringTokenizer stringTokenizer;
				if(!output.equals(""))
				{
					stringTokenizer=new StringTokenizer(output,JTSConstant.Char255);
					sRetVal=Integer.parseInt(stringTokenizer.nextToken().trim());
					outputXml.append(generator.writeValueOf("Status",String.valueOf(sRetVal)));
					if(sRetVal<0)
					{
						// lock errors carry the locking user and a lock message
						if (sRetVal==-50021 || sRetVal==-50026  || sRetVal==-50147 || sRetVal==-50190) 
						{
							// The token after the status is the locking user and the one after
							// that is the lock message. When the message is empty, the standard
							// text for the code is used as the error instead.
							outputXml.append(generator.writeValueOf( "LockByUser", String.valueOf(stringTokenizer.nextToken())));											
							String str=stringTokenizer.nextToken().trim();								
							outputXml.append( generator.writeValueOf( "LockMessage", str.trim())); 
							if (str.equals(""))
								outputXml.append(generator.writeValueOf( "Error",  JTSDBError.getMessage(sRetVal) ) ) ;
							else
								outputXml.append(generator.writeValueOf( "Error", str.trim()) ) ;
						}
						else
						{
							// Other negative codes only get the standard message for that code.
							outputXml.append(generator.writeValueOf( "Error",  JTSDBError.getMessage(sRetVal) ) ) ;
						}
						
					}				
				}		
				
			}

			outputXml.append(generator.closeOutputFile("NGOModifyDocumentVersion"));			
			// A negative status undoes the function's work before the reply is returned.
			if(sRetVal <0)
				con.rollback();
			else
				con.commit();
		}
		catch(SQLException err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			mainCode = -1003;
			subCode = err.getMessage();
		}
		catch(NumberFormatException err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			// In the NumberFormatException and NullPointerException cases, subCode stays null.
			mainCode = -1012;
		}
		catch(NullPointerException err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			mainCode = -1001;
		}
		catch(Exception err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			mainCode = -1000;
			subCode = err.toString();
		}
		catch(Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			mainCode = -1000;
			subCode = err.toString();
		}
		finally
		{
			try
			{
				// A rollback is issued on every path. After a successful commit, there is no open
				// work left for it to undo.
				con.rollback();
				if(pstmt!=null)
				pstmt.close();
			}
			catch(Exception err)
			{
				DatabaseTransactionServer.errorlog.debug("",err);
				mainCode = -1000;
				subCode = err.toString();
			}
			// A nonzero code, including one set by a failure while cleaning up, is thrown in place
			// of the reply.
			if (mainCode != 0)
			{
				throw new JTSException(mainCode, subCode);
			}
			else {
				return outputXml.toString();
			}
		}
	}	

}
