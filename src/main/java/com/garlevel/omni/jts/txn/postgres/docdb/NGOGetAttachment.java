/*
 * Calls the PRTGetAttachment database function with the user and host plus an optional attachment
 * name, version, document index and page number. It then reads the cursor the function names and
 * lists the matching attachments as XML. Column 1 of the first fetched row holds the status as
 * text. A negative status yields Status and Error; otherwise every row becomes an Attachment
 * element, and the row count is written as NoOfAttachments. A non-negative status commits and
 * anything else rolls back. Caught failures are mapped to JTSException codes after cleanup.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
* Retrieves the attachment(s) of a document/folder.
*/
public class NGOGetAttachment extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator gen)throws JTSException
	{
		StringBuffer outputBuffer=null;
		PreparedStatement p=null;
		ResultSet r=null,r1=null;
		Statement stmt=null;
		// Stays -1 when the cursor is empty or its status text is empty, so those replies end in a
		// rollback.
		int sVal=-1;
		int mainCode=0;
		String subError=null;
		int count = 0;
		try
		{
			con.setAutoCommit(false);
			p=con.prepareStatement("Select PRTGetAttachment(?,?,?,?,?,?)");
        	p.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
        	p.setString(2,DatabaseTransactionServer.hostName);
    		String attachmentName = parser.getValueOf("AttachmentName");
    		// An empty AttachmentName is sent as a CHAR NULL, and the empty numeric fields below
    		// are sent as NULL as well.
    		if(attachmentName.equals("")){
    			p.setNull(3,Types.CHAR);
    		}
    		else{
    			p.setString(3,attachmentName);
    		}
    		String versionNo = parser.getValueOf("VersionNo");
    		if(versionNo.equals("")){
    			p.setNull(4,Types.DECIMAL);
    		}
    		else{
    			// Keeps one digit after the point, so "1.25" becomes 1.2. Without a point, the
    			// whole value is kept, so "12" stays 12. A value ending in
    			// "." overruns the string and fails with -1000.
    			int dotPos = versionNo.indexOf('.');
    			p.setBigDecimal(4,new BigDecimal(dotPos < 0 ? versionNo : versionNo.substring(0,dotPos+2)));
    		}
    		String documentIndex = parser.getValueOf("DocumentIndex");
    		if(documentIndex.equals("")){
    			p.setNull(5,Types.INTEGER);
    		}
    		else{
    			p.setInt(5,Integer.parseInt(documentIndex));
    		}
    		String pageNo = parser.getValueOf("PageNo");
    		if(pageNo.equals("")){
    			p.setNull(6,Types.INTEGER);
    		}
    		else{
    			p.setInt(6,Integer.parseInt(pageNo));
    		}
			p.execute();
			
	    	outputBuffer=new StringBuffer(500);
	    	
	    	outputBuffer.append(gen.createOutputFile("NGOGetAttachment"));
			
	    	r = p.getResultSet();
			if(r !=null)
			{
				
				if (r.next()){
					// the procedure returns the name of a cursor holding the rows
					String cursorName = r.getString(1);
					stmt = con.createStatement();
					r1 = stmt.executeQuery("Fetch All In \""+cursorName+"\"");
					boolean boolRow = true;
					if(r1!=null && r1.next())
					{
						String temp=r1.getString(1);
						// An empty status text writes no Status and leaves sVal at -1.
						if(!temp.equals(""))
						{
							// The status text is trimmed before parsing, so " -50 " gives -50;
							// non-numeric text ends with code -1012.
							sVal = Integer.parseInt(temp.trim());
							outputBuffer.append(gen.writeValueOf("Status",String.valueOf(sVal)));
							
							if(sVal < 0)
							{
								outputBuffer.append(gen.writeValueOf("Error", JTSDBError.getMessage(sVal)));
							}
							else
							{
								outputBuffer.append("<Attachments>\n");
								while (boolRow){
									String QueryRes = "";
									outputBuffer.append("<Attachment>\n");
									outputBuffer.append(gen.writeValueOf("ObjectIndex",r1.getString(3)));

									QueryRes = r1.getString(4);
									outputBuffer.append(gen.writeValueOf("ObjectType",(r1.wasNull() ? null : QueryRes.trim())));
									
									outputBuffer.append(gen.writeValueOf("PageNo",r1.getString(5)));
									
									// Columns 6 and 7 are joined with '#' after each, so 12 and 3
									// give "12#3#". A SQL NULL in either reads as 0 through
									// getInt.
									outputBuffer.append(gen.writeValueOf("ISIndex",(r1.getInt(6) + "#" + r1.getInt(7) + "#")));
									
									QueryRes = r1.getString(8);
									outputBuffer.append(gen.writeValueOf("AttachmentName",(r1.wasNull() ? null : QueryRes.trim())));
									
									outputBuffer.append("</Attachment>\n");
									boolRow = r1.next();
									// Counts every row written, the first included, for
									// NoOfAttachments.
									count++;
								}
								outputBuffer.append("</Attachments>\n");
								outputBuffer.append(gen.writeValueOf("NoOfAttachments", String.valueOf(count)));
								r1.close();
								r1 = null;
							}
						}//if(!temp.equals(""))
					}//if(r1!=null && r1.next())
					else
					{
						// An empty cursor still reports Status 0 and zero attachments. sVal stays
						// -1, so the transaction is rolled back.
						outputBuffer.append(gen.writeValueOf("Status","0"));
						outputBuffer.append(gen.writeValueOf("NoOfAttachments",String.valueOf(count)));
					}
				}//if (r.next())
			}
    		outputBuffer.append(gen.closeOutputFile("NGOGetAttachment"));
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
				// Runs on every path, and after a commit it has nothing to undo. Closing stmt and
				// p also closes the result sets they produced.
				con.rollback();
				if(stmt!=null)
				{
					stmt.close();
					stmt = null;
				}
				if(p!=null)
				{
					p.close();
					p = null;
				}
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				mainCode = -1000;
				// A cleanup failure overrides any earlier code with -1000.
				subError = e.toString();
			}			
			if(mainCode!=0)
			{
				throw new JTSException(mainCode,subError);
			}
		}
		return outputBuffer.toString();
	}
}
