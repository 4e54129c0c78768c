/*
 * Fetches a user's pending alarms by calling the database function PRTGetAlarm, then reads the
 * alarm rows from the work table the function names and writes each row as an Alarm element in the
 * XML reply. The function returns one text value holding a status and, on success, that table
 * name. After the rows are read they are deleted from the table. The work is committed only when
 * the status is zero or more, and failures are turned into JTS error codes and thrown as
 * JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetAlarms extends NGOServerInterface
{
	@Override
    public String execute (Connection con, XMLParser sinput, XMLGenerator soutput) throws JTSException
	{
		int errCode = 0;
		String errDesc = null,tablename;
		StringBuffer szOutputXML = null;
		int status;
		String temp;
		PreparedStatement psmt = null;
		Statement alstmt = null;
		try
		{
			// UserDBId is required: a missing or non-numeric value makes parseInt throw
			// NumberFormatException, which ends the request with error -1012.
			int nUserDBId = Integer.parseInt(sinput.getValueOf("UserDBId"));
			String strUserIndex = sinput.getValueOf("UserIndex");
			int nUserIndex = 0;
			// An empty UserIndex leaves 0, which is later sent as SQL NULL; only the first
			// character of DocumentType and ObjectType is kept, and '\0' marks either one as
			// absent.
			if( strUserIndex.equals("") == false )
				nUserIndex = Integer.parseInt(strUserIndex);
			String strDocumentType = sinput.getValueOf("DocumentType");
			char chDocumentType = '\0';
			if( strDocumentType.equals("") == false )
				chDocumentType = strDocumentType.charAt(0);

			String strObjectType = sinput.getValueOf("ObjectType");
			char chObjectType = '\0';
			if( strObjectType.equals("") == false )
				chObjectType = strObjectType.charAt(0);
			// Auto-commit is off so the function call and the later DELETE on its work table
			// commit or roll back together.
			con.setAutoCommit(false);
			psmt = con.prepareStatement("Select PRTGetAlarm(?,?,?,?,?)");
			psmt.setInt(1, nUserDBId);
			psmt.setString(2, DatabaseTransactionServer.hostName);
			// Any index of 0 or less, including an omitted one, is passed as NULL.
			if( nUserIndex > 0 )
			{
				psmt.setInt(3, nUserIndex);
			}
			else
				psmt.setNull(3, Types.INTEGER);
			
			if(chDocumentType!= '\0')
			{
				// Sent as the character plus a space, e.g. D becomes "D ", the same form used for
				// the object type below.
				psmt.setString(4, chDocumentType+" ");
			}
			else
			{
				psmt.setNull(4, Types.CHAR);
			}
			if(chObjectType != '\0')
			{
				psmt.setString(5, chObjectType+" ");	// space padded to simulate char(1) datatype
			}
			else
			{
				psmt.setNull(5, Types.CHAR);
			}
			psmt.execute();

			szOutputXML = new StringBuffer(500) ;
			szOutputXML.append( soutput.createOutputFile("NGOGetAlarms") );
			// Status starts at -1, so a missing row or an empty result leads to a rollback instead
			// of a commit.
			status = -1;
			ResultSet rs = psmt.getResultSet();
			java.util.StringTokenizer st;
			if( rs != null )
			{
				if( rs.next() )
				{
					temp = rs.getString(1);
					if( !temp.equals("") )
					{
						// result holds the status, then the name of the table with the alarm rows
						st = new java.util.StringTokenizer(temp, JTSConstant.Char255);
						// The first token is the status and the second the table name; e.g. a
						// result of 0, the separator, then a table name gives status 0 and that
						// name.
						temp = st.nextToken();
						status = Integer.parseInt(temp.trim());
						szOutputXML.append( soutput.writeValueOf("Status", String.valueOf(status)) );
						// A negative status adds the message from JTSDBError and reads no table; a
						// non-negative status with no second token gives a Status element but no
						// Alarms block.
						if( status < 0 )
							szOutputXML.append( soutput.writeValueOf("Error", JTSDBError.getMessage(status)) );
						else if( st.hasMoreTokens() )
						{
							tablename = st.nextToken();
							alstmt = con.createStatement();
							rs = alstmt.executeQuery(" SELECT * FROM  " + tablename);
							szOutputXML.append( "<Alarms>\n" );
							while( rs.next() )
							{
								szOutputXML.append( "<Alarm>\n" );
								// Columns are read by position, so the work table's column order
								// must match these indexes; columns 6 and 9 are not written here.
								// For text columns, wasNull after getString writes a null value
								// instead of trimming a null string.
								szOutputXML.append( soutput.writeValueOf("AlarmIndex", rs.getString(1)) );
								temp = rs.getString(2);
								szOutputXML.append( soutput.writeValueOf("AlarmType", rs.wasNull()?null:temp.trim()) );
								temp = rs.getString(3);
								szOutputXML.append( soutput.writeValueOf("ObjectType", rs.wasNull()?null:temp.trim()) );
								szOutputXML.append( soutput.writeValueOf("ObjectId", rs.getString(4)) );
								temp = rs.getString(5);
								szOutputXML.append( soutput.writeValueOf("ObjectName", rs.wasNull()?null:temp.trim()) );
								szOutputXML.append( soutput.writeValueOf("ActionType", rs.getString(7)) );
								temp = rs.getString(8);
								szOutputXML.append( soutput.writeValueOf("AlarmGenerated", rs.wasNull()?null:temp.trim()) );
								temp = rs.getString(10);
								szOutputXML.append( soutput.writeValueOf("UserName", rs.wasNull()?null:temp.trim()) );
								szOutputXML.append( soutput.writeValueOf("SetByUser", rs.getString(11)) );
								temp = rs.getString(12);
								szOutputXML.append( soutput.writeValueOf("SetForUser", rs.wasNull()?null:temp.trim()) );
								temp = rs.getString(13);
								szOutputXML.append( soutput.writeValueOf("DocumentType", rs.wasNull()?null:temp.trim()) );
								temp = rs.getString(14);
								szOutputXML.append( soutput.writeValueOf("InformMode", rs.wasNull()?null:temp.trim()) );
								temp = rs.getString(15);
								szOutputXML.append( soutput.writeValueOf("Comment", rs.wasNull()?null:temp.trim()) );
								// The two integers are joined with trailing hashes, e.g. 12 and 3
								// become "12#3#"; a NULL in either column reads as 0.
								szOutputXML.append( soutput.writeValueOf("ISIndex", rs.getInt(16) + "#" + rs.getInt(17) + "#") );
								szOutputXML.append( soutput.writeValueOf("DocumentSize", rs.getString(18)) );
								szOutputXML.append( soutput.writeValueOf("NoOfPages", rs.getString(19)) );
								temp = rs.getString(20);
								szOutputXML.append( soutput.writeValueOf("CreatedByAppName", rs.wasNull()?null:temp.trim()) );
								szOutputXML.append( soutput.writeValueOf("VersionNo", rs.getString(21)) );
									byte[] tencbytes = rs.getBytes(22);
								String tbpwd=null;
								// The stored bytes are decoded with JTSSecurity.decode and read as
								// text in the server's character set; wasNull on the next line
								// refers to column 22, so a NULL password never reaches
								// tbpwd.trim().
								if(tencbytes!=null)tbpwd=new String(JTSSecurity.decode(tencbytes),DatabaseTransactionServer.charSet);
								szOutputXML.append( soutput.writeValueOf("Password", rs.wasNull()?null:tbpwd.trim()) );
								temp = rs.getString(23);
								szOutputXML.append( soutput.writeValueOf("MailId", rs.wasNull()?null:temp.trim()) );
								szOutputXML.append( "</Alarm>\n" );
							}
							szOutputXML.append( "</Alarms>\n" );
							rs.close();
							// Emptying the work table means these alarms are not returned again
							// once this transaction commits.
							alstmt.execute(" DELETE FROM  " + tablename);
							alstmt.close();
						}
					}
				}
			}
			szOutputXML.append( soutput.closeOutputFile("NGOGetAlarms") );
			// With a negative status the DELETE never ran, and the rollback discards the
			// function's changes.
			if( status >= 0 )
				con.commit();
			else
				con.rollback();
		}
		catch(SQLException sqe)
		{
			// Each handler logs the cause and sets a JTS code: -1003 with the driver message for
			// SQL errors, -1012 for bad numbers, -1001 for null references and -1000 for any other
			// exception or Error.
			DatabaseTransactionServer.errorlog.debug( "",sqe );
				errCode  = -1003;
			errDesc = sqe.getMessage();
		}
		catch(NumberFormatException npe)
		{
			DatabaseTransactionServer.errorlog.debug( "",npe );
				errCode  = -1012;
		}
		catch(NullPointerException ne)
		{
			DatabaseTransactionServer.errorlog.debug( "",ne );
				errCode  = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug( "",e );
				errCode =-1000;
			errDesc = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug( "",e );
				errCode =-1000;
			errDesc = e.toString();
		}
		finally
		{
			try
			{
				// The rollback runs on every path so no transaction stays open on the connection,
				// and after a commit it has nothing left to undo; a failure while closing also
				// becomes error -1000.
				con.rollback();
				if( alstmt != null )
					alstmt.close();
				if( psmt != null )
					psmt.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug( "",e );
					errCode =-1000;
				errDesc = e.toString();
			}
			// Because the return sits in finally, the XML is returned only when no error code was
			// set; otherwise the code and description are thrown as JTSException.
			if ( errCode != 0 )
				throw new JTSException(errCode, errDesc);
			return( szOutputXML.toString()) ;
		}
	}
}
