/*
 * Calls the PostgreSQL function PRTGetUserAlarmsList with thirteen parameters taken from request
 * fields, and builds the NGOGetAllAlarms XML response from its result. The function returns one
 * string, which is split on JTSConstant.Char255. The first token is a status. In count-only mode
 * the next token is an alarm count. Otherwise the tokens give the fetched count, the total count
 * and, optionally, a refcursor name. That cursor is fetched in the same transaction, and each row
 * becomes an Alarm element. The transaction is committed on non-negative status and rolled back
 * otherwise. Exceptions become error codes thrown as JTSException after the statement is closed.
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

public class NGOGetAllAlarms extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator generator) throws JTSException
	{
		int errorCode=0;
		ResultSet rs=null;
		String error=null;
		StringBuffer outputBuffer=null;
		String tempStr=null;
		int status=0;
		StringTokenizer tokenizer=null;
		PreparedStatement pStmt=null;
		try
		{
			// Auto-commit is turned off so the refcursor named in the result stays open for the
			// FETCH below.
			con.setAutoCommit(false);

			//Querying from stored procedure the list of alarms
			String stmtStr ="Select PRTGetUserAlarmsList(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			pStmt=con.prepareStatement(stmtStr);

			pStmt.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
			pStmt.setString(2,DatabaseTransactionServer.hostName);

			// Optional text fields follow one rule: empty sends a CHAR NULL, otherwise the value
			// is sent trimmed; AlarmGenerated and SortOrder are sent untrimmed.
			tempStr=parser.getValueOf("GetAllForUser");
			if(!tempStr.equals(""))
				pStmt.setString(3,tempStr.trim());
			else pStmt.setNull(3,Types.CHAR);

			tempStr=parser.getValueOf("DocumentType");
			if(!tempStr.equals(""))
				pStmt.setString(4,tempStr.trim());
			else pStmt.setNull(4,Types.CHAR);

			// A non-numeric ObjectIndex raises NumberFormatException, reported as -1012.
			tempStr=parser.getValueOf("ObjectIndex");
			if(tempStr.equals(""))
				pStmt.setNull(5,Types.INTEGER);
			else pStmt.setInt(5,Integer.parseInt(tempStr));

			tempStr=parser.getValueOf("InformMode");
			if(!tempStr.equals(""))
				pStmt.setString(6,tempStr.trim());
			else pStmt.setNull(6,Types.CHAR);

			tempStr=parser.getValueOf("ObjectType");
			if(!tempStr.equals(""))
				pStmt.setString(7,tempStr.trim());
			else pStmt.setNull(7,Types.CHAR);

			char countOnly;
            tempStr=parser.getValueOf("AlarmCountOnly");
			// Only the first character of AlarmCountOnly is used, and it defaults to 'N'; for
			// example "Yes" sends 'Y'.
			if(tempStr.equals("")) countOnly='N'; else countOnly=tempStr.charAt(0);
			pStmt.setString(8,String.valueOf(countOnly));

			tempStr=parser.getValueOf("AlarmGenerated");
			if(!tempStr.equals(""))
				pStmt.setString(9,tempStr);
			else pStmt.setNull(9,Types.CHAR);

			// The count is capped at the batch size: with batchSize 100, a request of 500 sends
			// 100 and a request of 20 sends 20; any value below batchSize passes unchanged.
			int maxNoOfRecords=0;
			tempStr=parser.getValueOf("NoOfRecordsToFetch");
			if (tempStr.equals(""))
			{
				maxNoOfRecords=DatabaseTransactionServer.batchSize;
			}
			else
			{
				maxNoOfRecords=Integer.parseInt(parser.getValueOf("NoOfRecordsToFetch"));
				maxNoOfRecords=maxNoOfRecords<DatabaseTransactionServer.batchSize?maxNoOfRecords:DatabaseTransactionServer.batchSize;
			}
            pStmt.setInt(10,maxNoOfRecords);

			int stValue;
			tempStr=parser.getValueOf("TargetUserIndex");
			// Empty TargetUserIndex and LastAlarmIndex are sent as 0 rather than NULL.
			stValue=Integer.parseInt((tempStr.equals(""))?"0":tempStr);
			pStmt.setInt(11,stValue);

			tempStr=parser.getValueOf("LastAlarmIndex");
			stValue=Integer.parseInt((tempStr.equals(""))?"0":tempStr);
			pStmt.setInt(12,stValue);

			tempStr=parser.getValueOf("SortOrder");
			if(!tempStr.equals(""))
				pStmt.setString(13,tempStr);
			else pStmt.setNull(13,Types.CHAR);

			pStmt.execute();

			outputBuffer=new StringBuffer(500);
			outputBuffer.append(generator.createOutputFile("NGOGetAllAlarms"));

			// status starts at -1, so an empty or missing result leads to rollback and no Status
			// element.
			status=-1;
			rs=pStmt.getResultSet();

			if(rs!=null && rs.next())
			{
				String cursorName=null;
				tempStr=rs.getString(1);
				if(!tempStr.equals(""))
				{
					// For example, a result of 0, 5, 42 and cur separated by Char255 gives status
					// 0, NoOfRecordsFetched 5, TotalNoOfRecords 42 and cursor cur.
					tokenizer=new StringTokenizer(tempStr,JTSConstant.Char255);
					status=Integer.parseInt((tokenizer.nextToken()).trim());
					outputBuffer.append(generator.writeValueOf("Status",String.valueOf(status)));
					// A negative status writes the matching error message. Count-only mode ('Y' or
					// 'y') writes the next token as AlarmCount and reads no cursor.
					if(status<0)
					{
						outputBuffer.append(generator.writeValueOf("Error",JTSDBError.getMessage(status)));
					}
					else if((countOnly=='Y')||(countOnly=='y'))
						outputBuffer.append(generator.writeValueOf("AlarmCount",tokenizer.nextToken()));
					else
					{
						//write no. of records fetched & total # of records
						if(tokenizer.hasMoreTokens())
						{
							outputBuffer.append(generator.writeValueOf("NoOfRecordsFetched",tokenizer.nextToken()));
							outputBuffer.append(generator.writeValueOf("TotalNoOfRecords",tokenizer.nextToken()));
							// Without a cursor token, the response carries the counts but no
							// Alarms element.
							if(tokenizer.hasMoreTokens())
							{
								cursorName=tokenizer.nextToken();
								// The inner finally closes st2 even if a row fails to render
								// partway through.
								Statement st2=con.createStatement();
								try
								{
								ResultSet arrayRs1 = st2.executeQuery(" FETCH ALL IN \""+cursorName+"\"");

								outputBuffer.append("<Alarms>\n");
								while (arrayRs1!=null && arrayRs1.next())
								{
									// Each row maps columns 1 to 21 and 24 to elements in order;
									// nullable text columns are checked with wasNull before trim.
									// ISIndex joins the ints in columns 16 and 17 with '#', so 12
									// and 3 give "12#3#".
									outputBuffer.append("<Alarm>\n");
									/*1*/outputBuffer.append(generator.writeValueOf("AlarmIndex",arrayRs1.getString(1)));
									/*2*/tempStr=arrayRs1.getString(2);outputBuffer.append(generator.writeValueOf("AlarmType",arrayRs1.wasNull()?null:tempStr.trim()));
									/*3*/tempStr=arrayRs1.getString(3);outputBuffer.append(generator.writeValueOf("ObjectType",arrayRs1.wasNull()?null:tempStr.trim()));
									/*4*/outputBuffer.append(generator.writeValueOf("ObjectId",arrayRs1.getString(4)));
									/*5*/tempStr=arrayRs1.getString(5);outputBuffer.append(generator.writeValueOf("ObjectName",arrayRs1.wasNull()?null:tempStr.trim()));
									/*6*/outputBuffer.append(generator.writeValueOf("UserIndex",arrayRs1.getString(6)));
									/*7*/outputBuffer.append(generator.writeValueOf("ActionType",arrayRs1.getString(7)));
									/*8*/tempStr=arrayRs1.getString(8);outputBuffer.append(generator.writeValueOf("AlarmGenerated",arrayRs1.wasNull()?null:tempStr.trim()));
									/*9*/outputBuffer.append(generator.writeValueOf("AlarmDateTime",arrayRs1.getString(9)));
									/*10*/tempStr=arrayRs1.getString(10);outputBuffer.append(generator.writeValueOf("UserName",arrayRs1.wasNull()?null:tempStr.trim()));
									/*11*/outputBuffer.append(generator.writeValueOf("SetByUser",arrayRs1.getString(11)));
									/*12*/tempStr=arrayRs1.getString(12);outputBuffer.append(generator.writeValueOf("SetForUser",arrayRs1.wasNull()?null:tempStr.trim()));
									/*13*/tempStr=arrayRs1.getString(13);outputBuffer.append(generator.writeValueOf("DocumentType",arrayRs1.wasNull()?null:tempStr.trim()));
									/*14*/tempStr=arrayRs1.getString(14);outputBuffer.append(generator.writeValueOf("InformMode",arrayRs1.wasNull()?null:tempStr.trim()));
									/*15*/tempStr=arrayRs1.getString(15);outputBuffer.append(generator.writeValueOf("Comment",arrayRs1.wasNull()?null:tempStr.trim()));

									/*16,17*/outputBuffer.append(generator.writeValueOf("ISIndex",arrayRs1.getInt(16)+"#"+arrayRs1.getInt(17)+"#"));
									/*18*/tempStr=arrayRs1.getString(18);outputBuffer.append(generator.writeValueOf("DocumentSize",tempStr));
									/*19*/tempStr=arrayRs1.getString(19);outputBuffer.append(generator.writeValueOf("NoOfPages",tempStr));
									/*20*/tempStr=arrayRs1.getString(20);outputBuffer.append(generator.writeValueOf("CreatedByAppName",arrayRs1.wasNull()?null:tempStr.trim()));
									/*21*/tempStr=arrayRs1.getString(21);outputBuffer.append(generator.writeValueOf("VersionNo",tempStr));

									/*23*/
									byte[] origPwd = arrayRs1.getBytes(23);
									String password=null;
									if (origPwd != null)
									{
										// Column 23 holds bytes that are passed through
										// JTSSecurity.decode and turned into a string using
										// DatabaseTransactionServer.charSet.
										password = new String(JTSSecurity.decode(origPwd),DatabaseTransactionServer.charSet);
									}
									// When column 23 is NULL, wasNull is true, so trim is never
									// called on the null password.
									outputBuffer.append(generator.writeValueOf("Password",arrayRs1.wasNull()?null:password.trim()));
									/*24*/tempStr=arrayRs1.getString(24);outputBuffer.append(generator.writeValueOf("MailId",arrayRs1.wasNull()?null:tempStr.trim()));

									outputBuffer.append("</Alarm>\n");
								}
								outputBuffer.append("</Alarms>\n");
								arrayRs1.close();
								}
								finally
								{
									st2.close();
								}
							}
						}
					}
				}
			}
			// The closing tag is written on every path that reaches here, including the
			// error-status ones.
			outputBuffer.append(generator.closeOutputFile("NGOGetAllAlarms"));

			// Commit or rollback depends only on the status token; the response text is returned
			// either way.
			if(status>=0)
			{ con.commit(); }
			else
			{ con.rollback(); }
		}
		catch(SQLException e)
		{
			// Exceptions map to codes: SQL errors -1003 with their message, bad numbers -1012,
			// null pointers -1001, anything else -1000.
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=-1003;
			error=e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=-1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=-1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=-1000;
			error=e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode=-1000;
			error=e.toString();
		}
		finally
		{
			try
			{
				// Rollback runs on every path; after a commit there is nothing left for it to
				// undo, and after an error it discards the work.
				con.rollback();
				if(pStmt!=null)
					pStmt.close();
			}
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				errorCode=-1000;
				error=e.toString();
			}
		}
		// Thrown only after the finally block, so the prepared statement is closed first.
		if(errorCode!=0)
			throw new JTSException(errorCode,error);

		return outputBuffer.toString();
	}
}
