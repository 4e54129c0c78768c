/*
 * Stores thumbnail image data for a document, and optionally a page, through PRTSetThumbnail, then
 * turns the procedure's result rows into the reply. Request fields are parsed first. Empty
 * CreationDateTime, PageNo and ProcessType values are sent as SQL NULL. The image text is encoded
 * with the server char set and streamed into parameter 6. Each result row adds a Status, and
 * lock-related statuses also add the lock owner and the lock message.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.ByteArrayInputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOSetThumbnail extends NGOServerInterface
{
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
		StringBuffer outputXML = null;
		CallableStatement cstmt = null;
		int mainCode = 0;
		String subCode = null;
		try
		{
			int userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			int	documentIndex = Integer.parseInt(parser.getValueOf("DocumentIndex"));
			// An empty PageNo becomes -1, which the check further down sends as NULL instead of a
			// page number.
			int pageNumber = (parser.getValueOf("PageNo")).equals("") ? -1 : Integer.parseInt(parser.getValueOf("PageNo"));
			String creationDateTime = parser.getValueOf("CreationDateTime");
			String tmpString = parser.getValueOf("ProcessType");
			// '\0' marks an absent ProcessType; for a non-empty value only its first character is
			// sent.
			char processType =  tmpString.equals("")?'\0' :tmpString.charAt( 0 );
			String thumbnailData = parser.getValueOf("ImageData","Binary");
			byte[] buffer = new byte[thumbnailData.length()];
			// The stream length given below is b.length, the encoded byte count, which can differ
			// from the string length under a multibyte char set.
			byte[] b = thumbnailData.getBytes(DatabaseTransactionServer.charSet);
			ByteArrayInputStream ip = new ByteArrayInputStream(b);

			cstmt = con.prepareCall("exec PRTSetThumbnail ?,?,?,?,?,?,?");
			cstmt.setInt(1,userDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);

			if(!creationDateTime.equals(""))
				cstmt.setString(3,creationDateTime);
			else
				cstmt.setNull(3,java.sql.Types.CHAR);

			cstmt.setInt(4,documentIndex);

			if(pageNumber == -1)
				cstmt.setNull(5,java.sql.Types.INTEGER);
			else
				cstmt.setInt(5,pageNumber);

			cstmt.setBinaryStream(6,ip,b.length);

			if(processType!='\0')
				cstmt.setString(7,String.valueOf(processType));
			else
				cstmt.setNull(7,java.sql.Types.CHAR);

			// The query timeout is looked up in the server properties for the cabinet named in the
			// request.
			int nTimeOut = ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName"));
			cstmt.setQueryTimeout( nTimeOut );
			cstmt.execute();

			/* Generate Output XML */
			outputXML = new StringBuffer(500);
			outputXML.append(generator.createOutputFile("NGOSetThumbnail"));
			String sLockMessage = "";
			int status = 0,nLockByUser = 0;

			// Reading data one-by-one...
			ResultSet rs = cstmt.getResultSet();
			// getResultSet returns null when the first result is an update count rather than rows;
			// the reply then has no Status element at all.
			if (rs != null)
			{
				// Each row appends its own Status, so a procedure that returns several rows yields
				// several Status elements.
				while( rs.next() )
				{
					status = rs.getInt(1);
					outputXML.append(generator.writeValueOf("Status", String.valueOf (status)));
					if( status < 0 )
					{
						// For these four statuses the row also carries the locking user in column
						// 2 and a lock message in column 3.
						if( status == -50021 || status == -50026 || status == -50147 || status == -50190 )
						{
							nLockByUser = rs.getInt(2);
							sLockMessage = rs.getString(3);
							// wasNull refers to column 3, just read. A SQL NULL message leaves
							// LockMessage null and falls through to the JTSDBError lookup below.
							if (rs.wasNull())
							{
								sLockMessage = null;
							}
							else
							{
								sLockMessage = sLockMessage.trim();
							}
							outputXML.append(generator.writeValueOf("LockByUser", String.valueOf (nLockByUser)));
							outputXML.append(generator.writeValueOf("LockMessage", sLockMessage));
							if( sLockMessage != null )
							{
								outputXML.append(generator.writeValueOf("Error", sLockMessage));
								// A non-null lock message becomes the Error text, and continue
								// skips the JTSDBError lookup for this row.
								continue;
							}
						}
						outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
					}
				}
			}

			outputXML.append(generator.closeOutputFile("NGOSetThumbnail"));
			
			/* Close Callable Statement and All Open Result Set */
			cstmt.close();
			// Setting cstmt to null keeps the finally block from closing it a second time.
			cstmt = null;
		}
		catch(SQLException sqlexception)
		{
			DatabaseTransactionServer.errorlog.debug("",sqlexception);
			
			mainCode = -1003;
			if(sqlexception.getErrorCode() == 0){
				// Only for SQL state 08S01 is the text taken from JTSSQLError with the state
				// appended; any other code-0 failure uses the driver message.
				if(sqlexception.getSQLState().equalsIgnoreCase("08S01")) {
					subCode = new JTSSQLError(sqlexception.getSQLState()).getMessage() + "(SQL State : "+sqlexception.getSQLState()+")";
				} else
					subCode = sqlexception.getMessage();
			}else
				subCode = sqlexception.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			mainCode = -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			mainCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subCode = e.toString();
		}
		catch(Error er)
		{
			mainCode = -1000;
			subCode = er.toString();
		}
		finally
		{
			try
			{
				if(cstmt!=null)
				{
				cstmt.close();
				cstmt = null;
				}
			}catch(Exception e){}

			if(mainCode != 0)
					throw new JTSException(mainCode, subCode);
		}
		return outputXML.toString();
	}
}
