/*
 * Modifies a batch of reminders through the PRTModifyReminder database function and returns the
 * reminder rows it reports as XML. execute packs all Reminder elements into one delimited string
 * and runs the function. It then reads the results through two PostgreSQL cursors: the first gives
 * a status and the name of the second, which lists the reminders. Auto-commit is disabled
 * beforehand because cursors opened by the function can only be fetched within the same
 * transaction. The work is committed when the status is not negative, and exceptions become a
 * JTSException.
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

public class NGOModifyReminder extends NGOServerInterface
{
	/**
	 * Exceptions map to -1003 (SQL), -1012 (bad number), -1001 (null) and -1000 (anything else),
	 * and are thrown as JTSException once both statements are closed.
	 */
	public String execute(Connection con,XMLParser p_XMLParser,XMLGenerator xmlGen) throws JTSException 
	{ 
		StringBuffer strBuff=null;
		int userDbId=0;
		PreparedStatement pstmt= null;
		Statement stat = null;
		String errorMessage = null;
		int errorCode = 0;

		try 
		{
			userDbId=Integer.parseInt((p_XMLParser.getValueOf("UserDBId")));
			int noOfReminders=p_XMLParser.getNoOfFields("Reminder");
			
			con.setAutoCommit(false);
			pstmt = con.prepareCall("SELECT PRTModifyReminder(?,?,?)");
					 
			pstmt.setInt(1,userDbId);
			pstmt.setString(2,DatabaseTransactionServer.hostName);
		
			String strL = null ;

			if(noOfReminders > 0)
			{
				int indexStart=0;
				int indexEnd=0;
				strBuff = new StringBuffer(255);
				for(int k=0; k < noOfReminders; k++)
				{
					// Each search starts at the previous element's end, so the loop walks the
					// Reminder elements in order.
					indexStart = p_XMLParser.getStartIndex("Reminder", indexEnd, 0);
					indexEnd = p_XMLParser.getEndIndex("Reminder", indexStart, 0);
					
					// A record has six Char255-separated parts ending in Char252: reminder index,
					// user index, object index, object type, comment and date-time.
					strBuff.append(p_XMLParser.getValueOf("ReminderIndex", indexStart, indexEnd));
					strBuff.append(JTSConstant.Char255);
					strBuff.append(p_XMLParser.getValueOf("UserIndex", indexStart, indexEnd));
                    strBuff.append(JTSConstant.Char255);
					
					String docindex= p_XMLParser.getValueOf("DocumentIndex", indexStart, indexEnd);
					// Without a DocumentIndex, the given object index and type are used; with one,
					// the type is forced to D. For example, DocumentIndex 12 yields 12 and D as
					// the third and fourth parts.
					if (docindex.equals("")){
						strBuff.append(p_XMLParser.getValueOf("ObjectIndex", indexStart, indexEnd));
                        strBuff.append(JTSConstant.Char255);
						strBuff.append(p_XMLParser.getValueOf("ObjectType", indexStart, indexEnd));
                        strBuff.append(JTSConstant.Char255);
					}
					else
					{
						strBuff.append(docindex);
						strBuff.append(JTSConstant.Char255);
						strBuff.append("D");
						strBuff.append(JTSConstant.Char255);
					}
					strBuff.append(p_XMLParser.getValueOf("Comment", indexStart, indexEnd));
					strBuff.append(JTSConstant.Char255);
					strBuff.append(p_XMLParser.getValueOf("ReminderDateTime", indexStart, indexEnd));
                 
					strBuff.append(JTSConstant.Char252);
				}
				
				pstmt.setString(3,strBuff.toString());
			}
			else
			{ 
				// With no Reminder elements, the packed parameter is NULL.
				pstmt.setNull(3,Types.VARCHAR);
			}

			pstmt.execute();
			
			ResultSet rs = null;
            strBuff = new StringBuffer(500);
			strBuff.append(xmlGen.createOutputFile("NGOModifyReminder"));
			rs = pstmt.getResultSet();
			if(rs != null && rs.next()) {
				int outStatus = 0;
				stat = con.createStatement();
				// Column 1 is the name of a cursor opened by the function. FETCH ALL reads it, and
				// the double quotes keep the name as an exact identifier.
				String token = rs.getString(1);
				rs.close();
				rs = stat.executeQuery("Fetch All In \""+token+"\"");

				if (rs!= null) {
	                if(rs.next()){
						// The first cursor's row holds the status in column 1 and, when the status
						// is not negative, the reminder cursor's name in column 2.
						outStatus=rs.getInt(1);
						strBuff.append(xmlGen.writeValueOf("Status",String.valueOf(outStatus)));
						if(outStatus<0){
							// A negative status is turned into a message by JTSDBError, using the
							// connection and user id.
							strBuff.append(xmlGen.writeValueOf("Error", 
								JTSDBError.getMessage(outStatus,con, userDbId)));
						}
						else{
							token=rs.getString(2);
							rs.close();
					        rs = stat.executeQuery("Fetch All In \""+token+"\"");
           				
							if (rs != null) {
								while(rs.next()){
									strBuff.append("<Reminder>\n");
									
									// Reminder rows have 13 columns. A SQL NULL is passed on as
									// null, and any other value is trimmed.
									strL = rs.getString(1);
									if (rs.wasNull())
										strL= null ;
									else
										strL= strL.trim() ;
									strBuff.append(xmlGen.writeValueOf("ReminderIndex",strL));	
									
									strL = rs.getString(2);
									if (rs.wasNull())
										strL= null ;
									else
										strL= strL.trim() ;
									strBuff.append(xmlGen.writeValueOf("UserIndex",strL));	

									// Column 13 holds the object type and decides whether columns
									// 3 and 4 are written as document or folder tags. An empty
									// type becomes char 0 and writes neither, and a null value
									// throws NullPointerException, ending as error -1001.
									strL = rs.getString(13);
									char objectType = (strL.equals(""))?(char)0:strL.charAt(0) ;
									
									if (objectType=='D' || objectType=='d'){
										strL = rs.getString(3);
										if (rs.wasNull())
											strL= null ;
										else
											strL = strL.trim() ;
										strBuff.append(xmlGen.writeValueOf("DocumentIndex",strL));	
										
										strL = rs.getString(4);
										if (rs.wasNull())
											strL= null ;
										else
											strL = strL.trim() ;
										strBuff.append(xmlGen.writeValueOf("DocumentName",strL));	
									}
									else if (objectType=='F' || objectType=='f'){
										strL = rs.getString(3);
										if (rs.wasNull())
											strL= null ;
										else
											strL= strL.trim() ;
										strBuff.append(xmlGen.writeValueOf("FolderIndex",strL));	
										
										strL = rs.getString(4);
										if (rs.wasNull())
											strL= null ;
										else
											strL = strL.trim() ;
										strBuff.append(xmlGen.writeValueOf("FolderName",strL));	
									}
									
									// Columns 5 to 12 map in order to date-time, comment, setter,
									// inform mode, reminder type, mail flag, fax flag and user
									// name.
									strL = rs.getString(5);
									if (rs.wasNull())
										strL= null ;
									else
										strL= strL.trim() ;
									strBuff.append(xmlGen.writeValueOf("ReminderDateTime",strL));

									strL = rs.getString(6);
									if (rs.wasNull())
										strL= null ;
									else
										strL= strL.trim() ;
									strBuff.append(xmlGen.writeValueOf("Comment",strL));

									strL = rs.getString(7);
									if (rs.wasNull())
										strL= null ;
									else
										strL = strL.trim() ;
									strBuff.append(xmlGen.writeValueOf("SetByUser",strL));
									
									strL = rs.getString(8);
									if (rs.wasNull())
										strL= null ;
									else
										strL= strL.trim() ;
									strBuff.append(xmlGen.writeValueOf("InformMode",strL));	

									strL = rs.getString(9);
									if (rs.wasNull())
										strL= null ;
									else
										strL = strL.trim() ;
									strBuff.append(xmlGen.writeValueOf("ReminderType",strL));

									strL = rs.getString(10);
									if (rs.wasNull())
										strL= null ;
									else
										strL= strL.trim() ;
									strBuff.append(xmlGen.writeValueOf("MailFlag",strL));	
									
									strL = rs.getString(11);
									if (rs.wasNull())
										strL= null ;
									else
										strL = strL.trim() ;
									strBuff.append(xmlGen.writeValueOf("FaxFlag",strL));		

									strL = rs.getString(12);
									if (rs.wasNull())
										strL= null ;
									else
										strL = strL.trim() ;
									strBuff.append(xmlGen.writeValueOf("UserName",strL));	

									rs.getString(13);
									
									strBuff.append("</Reminder>\n");
								}
							}
						}
					}
				}
				if(rs!=null){
					rs.close();
					rs = null;
				}
				
                strBuff.append(xmlGen.closeOutputFile("NGOModifyReminder"));
                // outStatus stays 0 when the first cursor returns no row, so that case commits as
                // well.
                if(outStatus >= 0)
                    con.commit();
			}
		}
		catch(SQLException e) 
		{	
			errorCode=-1003;
			// An SQLException with vendor code 0 gets a message looked up from its SQL state, with
			// the state appended in parentheses; otherwise the driver's message is used.
			if (e.getErrorCode() == 0)
				errorMessage = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			else
				errorMessage = e.getMessage();
		}
		catch(NumberFormatException i)
		{
			errorCode=-1012;
		}
		catch(NullPointerException np)
		{
			errorCode=-1001;
		}
		catch(Exception e){
			errorCode=-1000;
			errorMessage= e.toString();			
        }
		catch(Error e) 
		{
			errorCode=-1000;
			errorMessage= e.toString();			
        }
		finally 
        {
			try
			{
				// Close failures are swallowed so they never replace the result or the earlier
				// error.
				if(stat!=null)
				{
					stat.close();
					stat = null;
				}
				if(pstmt!=null)
				{
					pstmt.close();
					pstmt = null;
				}
			}catch(Exception e){}
			
			if(errorCode != 0)
				throw new JTSException(errorCode, errorMessage);
		}
		return strBuff.toString(); 
	}
}
