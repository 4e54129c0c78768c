/*
 * Adds an annotation group to a document by calling the PRTAddAnnotation database function with
 * twelve parameters read from the request XML, then builds the NGOAddAnnotation response XML. The
 * function returns a cursor name, and the code fetches every row of that cursor. Column 1 of the
 * first row holds a '#'-separated record that starts with a status code. A lock status adds lock
 * details, any other negative status adds an error message, and a non-negative status writes one
 * AnnotationGroup per row; the work is committed only when the status is non-negative.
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
import java.util.StringTokenizer;

public class NGOAddAnnotation extends NGOServerInterface
{
	public NGOAddAnnotation()
	{
	}
 
	public String execute(Connection con, XMLParser inputXMLParser, XMLGenerator generator) throws JTSException 
	{
		PreparedStatement pstmt=null;
		ResultSet rsIn=null;
		ResultSet rsOut=null;
		Statement stmtOut=null;
		int returnCode=0;
		String errMsg=null;
		String value=null;
		int cabId;
		String hostName=null;
		StringBuffer opXml=null;
		try
		{
			String query = "Select PRTAddAnnotation(?,?,?,?,?,?,?,?,?,?,?,?)";
			int status = -1;
			
			pstmt = con.prepareStatement(query);
			// Autocommit is turned off so the function call and the later cursor fetch run in one
			// transaction; a PostgreSQL refcursor can only be read inside the transaction that
			// opened it.
			con.setAutoCommit(false);

			// A missing or non-numeric UserDBId fails here with NumberFormatException, which is
			// reported as code -1012.
			cabId = Integer.parseInt(inputXMLParser.getValueOf("UserDBId"));
			pstmt.setInt(1, cabId);

			hostName = DatabaseTransactionServer.hostName;
			pstmt.setString(2, hostName);

			// Optional parameters follow one rule: an empty request value becomes SQL NULL.
			// Numeric values are trimmed before parsing, so " 12 " binds as 12.
			value = inputXMLParser.getValueOf("DocumentIndex");
			if(!value.equals(""))
				pstmt.setInt(3, Integer.parseInt(value.trim()));
			else
				pstmt.setNull(3, Types.INTEGER);

			value = inputXMLParser.getValueOf("PageNo");
			if (!value.equals("")) 
				pstmt.setInt(4, Integer.parseInt(value.trim()));
			else 
				pstmt.setNull(4, Types.INTEGER);
											 
			// When no group name is sent, one is generated as AnnotName_<host>_<current millis>,
			// so repeated calls get distinct names.
			value = inputXMLParser.getValueOf("AnnotGroupName");
			if (value.equals("")) 
				pstmt.setString(5, "AnnotName_" + hostName + "_" + System.currentTimeMillis());
			else 
				pstmt.setString(5, value);
										 
			value = inputXMLParser.getValueOf("AccessType");
			if (!value.equals("")) 
				pstmt.setString(6, value.trim());
			else 
				pstmt.setNull(6, Types.CHAR);
																
			value = inputXMLParser.getValueOf("AnnotationBuffer");
			if (!value.equals(""))
				pstmt.setString(7, value);
			else 
				pstmt.setNull(7, Types.CHAR);
																		
			value = inputXMLParser.getValueOf("AnnotationData");
			if (!value.equals("")) 
				pstmt.setString(8, value);
			else 
				pstmt.setNull(8, Types.CHAR);
																					
			value = inputXMLParser.getValueOf("AnnotationType");
			if (!value.equals("")) 
				pstmt.setString(9, value.trim());
			else 
				pstmt.setNull(9, Types.CHAR);

			value = inputXMLParser.getValueOf("CreationDateTime");
			if (!value.equals("")) 
				pstmt.setString(10, value);
			else 
				pstmt.setNull(10, Types.CHAR);
																							
			value = inputXMLParser.getValueOf("OwnerIndex");
			if (!value.equals("")) 
				pstmt.setInt(11, Integer.parseInt(value.trim()));
			else 
				pstmt.setNull(11, Types.INTEGER);
																										
			value = inputXMLParser.getValueOf("MajorVersion");
			if (value.equals("")) 
				pstmt.setNull(12, Types.CHAR);
			else 
				pstmt.setString(12, value);

			pstmt.execute();

			opXml = new StringBuffer(500);
			opXml.append(generator.createOutputFile("NGOAddAnnotation"));

			int bytesRead = -1;
			// This buffer receives each row's annotation text in chunks of up to 512 bytes.
			byte buf[] = new byte[512];			
										   						
			// the procedure returns a cursor name; fetch its rows
			rsIn = pstmt.getResultSet();
			if (rsIn != null && rsIn.next()) 
			{
					// The cursor name is wrapped in double quotes so PostgreSQL keeps its exact
					// case when fetching.
					String temp = "Fetch All In \""+rsIn.getString(1)+"\"";
					stmtOut = con.createStatement();
					rsOut = stmtOut.executeQuery(temp);

					boolean groupFlag = true;

					if (rsOut != null && rsOut.next()) 
					{
						String committedRecords = rsOut.getString(1);
						if (!committedRecords.equals("")) 
						{
							// The record's first token is the status. On success the second token
							// is the owner; the other fields come from the row's columns.
							StringTokenizer st = new StringTokenizer(committedRecords, "#");
							status = Integer.parseInt((st.nextToken()).trim());

							opXml.append(generator.writeValueOf("Status", String.valueOf(status)));
							
							// For these four statuses, columns 2 and 3 of the same row carry the
							// locking user and a lock message. A non-null lock message replaces
							// the stock error text.
							if ( status == -50021 || status == -50026 || status == -50147 || status == -50190) 
							{

								opXml.append(generator.writeValueOf("LockByUser", String.valueOf(rsOut.getInt(2))));

								String lockMsg = rsOut.getString(3);
								opXml.append(generator.writeValueOf("LockMessage", rsOut.wasNull() ? null : lockMsg.trim()));
								
								if (lockMsg == null)
									opXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
								else
									opXml.append(generator.writeValueOf("Error", lockMsg.trim()));
							} 
							else if (status < 0) 
								opXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
							else 
							{
								opXml.append("<AnnotationGroup>\n");
								opXml.append(generator.writeValueOf("Owner", (st.nextToken()).trim()));

								// The first row is already current, so the loop writes it before
								// advancing. groupFlag becomes false when rsOut.next() finds no
								// further row.
								while (groupFlag) {
									// Column 2 is read as an ASCII stream in 512-byte pieces, and
									// each piece is decoded with the server charset. For example,
									// 1100 bytes arrive as reads of 512, 512 and 76, followed by
									// -1.
									InputStream is = rsOut.getAsciiStream(2);
									StringBuffer textData = new StringBuffer(512);			

									while (is != null) 
									{
										bytesRead = is.read(buf);

										if (bytesRead == -1) 
											break;
										textData.append(new String(buf, 0, bytesRead, DatabaseTransactionServer.charSet));
									}

									if (is != null) 
										is.close();

									opXml.append(generator.writeValueOf("AnnotationBuffer", textData.toString()));
									textData = null;
								
									opXml.append(generator.writeValueOf("PageNo", rsOut.getString(4)));
									opXml.append(generator.writeValueOf("AnnotGroupIndex", rsOut.getString(5)));
									opXml.append(generator.writeValueOf("AnnotGroupName", rsOut.getString(6)));
									opXml.append(generator.writeValueOf("AccessType", rsOut.getString(7)));
									opXml.append(generator.writeValueOf("AnnotationType", rsOut.getString(11)));
									opXml.append(generator.writeValueOf("CreationDateTime", rsOut.getString(12)));
									
									opXml.append("</AnnotationGroup>\n");
									groupFlag = rsOut.next();
								}
							
								rsOut.close();
								rsOut = null;
							}
						}
					}
			}

			opXml.append(generator.closeOutputFile("NGOAddAnnotation"));
			
			// status is still -1 when the cursor yields no row or an empty record, so that call is
			// rolled back.
			if (status >= 0) 
				con.commit();
			else 
				con.rollback();
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			// Each exception type maps to its own code: -1003 for SQL errors, -1012 for bad
			// numbers, -1001 for null access and -1000 for anything else.
			returnCode = -1003;
			errMsg = e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1000;
			errMsg = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			returnCode = -1000;
			errMsg = e.toString();
		}
		finally
		{
			try
			{
				// This rollback runs on every path. After a commit it finds nothing pending; after
				// an exception it discards the partial work before the statements are closed.
				con.rollback();
				if(pstmt!=null)
					pstmt.close();
				if(stmtOut!=null)
					stmtOut.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				returnCode = -1000;
				errMsg = e.toString();
			}
		}
		// The response XML is returned only when no exception was caught. Otherwise the code and
		// message are rethrown together.
		if(returnCode!=0)
			throw new JTSException(returnCode, errMsg);
		else
			return(opXml.toString());
    }
}
