/*
 * Calls the PRTGetAnnotationGroupProperty database function for one user and host, then reads the
 * cursor it names and turns its rows into an XML reply with one AnnotationGroup element per row.
 * The first fetched row carries the status in column 1. A negative status writes only Status and
 * Error; otherwise every row, the first included, becomes a group. The transaction commits for a
 * non-negative status and rolls back otherwise. Any caught exception or error becomes a
 * JTSException, coded by its type and thrown from finally after cleanup.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
* Fetches annotation group properties from the database.
*/
public class NGOGetAnnotationGroupProperty extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator gen)throws JTSException
	{
		StringBuffer outputBuffer=null;
		PreparedStatement p=null;
		ResultSet r=null;
		Statement s=null;
		// Starts negative, so a reply with no cursor or no rows ends in a rollback rather than a
		// commit.
		int sVal=-1;
		int mainCode=0;
		String subError=null;
	
		try
		{
			// Auto-commit is off so the cursor returned by the function is still open at the Fetch
			// below, because a PostgreSQL cursor lives only as long as its transaction.
			con.setAutoCommit(false);
				
			p=con.prepareStatement("Select PRTGetAnnotationGroupProperty(?,?,?,?,?)");
			p.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
        	p.setString(2,DatabaseTransactionServer.hostName);
    		String documentIndex = parser.getValueOf("DocumentIndex");
    		// An empty DocumentIndex, PageNo or AnnotationIndex is sent as SQL NULL. Any other
    		// text must parse as an int, or the call ends with code -1012.
    		if(documentIndex.equals("")){
    			p.setNull(3,Types.INTEGER);
    		}
    		else{
    			p.setInt(3,Integer.parseInt(documentIndex));
    		}
    		String pageNo = parser.getValueOf("PageNo");
    		if(pageNo.equals("")){
    			p.setNull(4,Types.INTEGER);
    		}
    		else{
    			p.setInt(4,Integer.parseInt(pageNo));
    		}
    		String annotationIndex = parser.getValueOf("AnnotationIndex");
    		if(annotationIndex.equals("")){
    			p.setNull(5,Types.INTEGER);
    		}
    		else{
    			p.setInt(5,Integer.parseInt(annotationIndex));
    		}
			p.execute();
				
			// Reused as the chunk buffer for every row's annotation text.
			byte[] arr = new byte[512];
			
			outputBuffer=new StringBuffer(500);
			outputBuffer.append(gen.createOutputFile("NGOGetAnnotationGroupProperty"));
			
			r = p.getResultSet();
			if(r !=null)
			{
				if (r.next()){
					// the procedure returns the name of a cursor holding the rows
					String cursorName = r.getString(1);
					r.close();
					r = null;
					s = con.createStatement();
					// Quoting the cursor name keeps its case when PostgreSQL resolves it.
					r = s.executeQuery("Fetch All In \""+cursorName+"\"");
					
					if(r!=null && r.next())
					{
						boolean boolRow = true;
						sVal = r.getInt(1);
						outputBuffer.append(gen.writeValueOf("Status",String.valueOf(sVal)));
						if(sVal < 0)
						{
							outputBuffer.append(gen.writeValueOf("Error", JTSDBError.getMessage(sVal)));
						}
						else
						{
							while (boolRow){
							
								outputBuffer.append("<AnnotationGroup>\n");
								
								String QueryRes = "";
								int retVal = 0;
							    InputStream isObject;
							    
							    // Column 2 is read as an ASCII stream in chunks of up to 512
							    // bytes, and each chunk is decoded with the server's configured
							    // charset.
							    isObject = r.getAsciiStream(2);
							    
							    StringBuffer context = new StringBuffer(512);
							    if(isObject !=null)
								{
							    	while ((retVal = isObject.read(arr)) != -1)
									{
										context.append(new String(arr,0,retVal,DatabaseTransactionServer.charSet));
									}
							    	isObject.close();
							    	isObject = null;
								}
							    // wasNull refers to column 2, the last column read, so a SQL NULL
							    // buffer is written as null rather than as an empty string.
							    if(r.wasNull())
							    	QueryRes = null;
							    else
							    	QueryRes = context.toString();
							    outputBuffer.append(gen.writeValueOf("AnnotationBuffer", QueryRes));

							    QueryRes = r.getString(4);
								outputBuffer.append(gen.writeValueOf("PageNo",QueryRes));
								
								QueryRes = r.getString(5);
								outputBuffer.append(gen.writeValueOf("AnnotGroupIndex",QueryRes));
								
								QueryRes = r.getString(6);
								outputBuffer.append(gen.writeValueOf("AnnotGroupName",QueryRes));
								
								QueryRes = r.getString(7);
								outputBuffer.append(gen.writeValueOf("AccessType",QueryRes));
								
								QueryRes = r.getString(11);
								// Columns 11 to 17 are trimmed unless they are SQL NULL, so " R "
								// becomes "R" and NULL stays null. Columns 4 to 7 go out exactly
								// as read.
								outputBuffer.append(gen.writeValueOf("AnnotationType",(r.wasNull() ? null : QueryRes.trim())));
								
								QueryRes = r.getString(12);
								outputBuffer.append(gen.writeValueOf("CreationDateTime",(r.wasNull() ? null : QueryRes.trim())));
								
								QueryRes = r.getString(13);
								outputBuffer.append(gen.writeValueOf("LoginUserRights",(r.wasNull() ? null : QueryRes.trim())));
								
								QueryRes = r.getString(14);
								outputBuffer.append(gen.writeValueOf("RevisedDateTime",(r.wasNull() ? null : QueryRes.trim())));
								
								QueryRes = r.getString(15);
								outputBuffer.append(gen.writeValueOf("FinalizedFlag",(r.wasNull() ? null : QueryRes.trim())));
								
								QueryRes = r.getString(16);
								outputBuffer.append(gen.writeValueOf("FinalizedDateTime",(r.wasNull() ? null : QueryRes.trim())));
								
								QueryRes = r.getString(17);
								outputBuffer.append(gen.writeValueOf("FinalizedBy",(r.wasNull() ? null : QueryRes.trim())));
								
								outputBuffer.append("</AnnotationGroup>\n");
								boolRow = r.next();

							}//while 
							r.close();
							s.close();
						}
					}//if(r!=null && r.next())
				}//if (r.next())
			}//if(r!=null)
			
	    		
			// The closing tag is added only when nothing was thrown; on an exception the partial
			// buffer is discarded.
			outputBuffer.append(gen.closeOutputFile("NGOGetAnnotationGroupProperty"));
			if(sVal>=0)
			{
				con.commit();
			}
			else
			{
				con.rollback();
			}
			} //try block ends
			catch(SQLException e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				// Codes by exception type: SQL errors give -1003 with the driver message, bad
				// numbers -1012, null references -1001, and anything else -1000 with its text.
				mainCode = -1003;
				subError = e.getMessage();
			}
			catch(NumberFormatException e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mainCode = -1012;
			}
			catch(NullPointerException e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mainCode = -1001;
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mainCode = -1000;
				subError = e.toString();
			}
			catch(Error e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mainCode = -1000;
				subError = e.toString();
			}
			finally
			{
				try
				{
					if(r!=null)
					{
						r.close();
						r = null;
					}
					if(s!=null)
					{
						s.close();
						s = null;
					}
					// After a commit this rollback has nothing left to undo; on the failure paths
					// it discards the open transaction.
					con.rollback();
					if(p!=null)
					{
						p.close();
						p = null;
					}
				}
				catch(Exception e)
				{
					DatabaseTransactionServer.errorlog.debug("",e);
					// A failure during cleanup replaces any earlier code with -1000.
					mainCode = -1000;
					subError = e.toString();
				}			
				if(mainCode!=0)
				{
					// Thrown from finally, so the return below is reached only when every step
					// succeeded.
					throw new JTSException(mainCode,subError);
				}
			}
			return outputBuffer.toString();
		}
}
