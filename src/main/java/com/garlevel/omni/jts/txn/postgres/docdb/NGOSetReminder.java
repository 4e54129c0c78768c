/*
 * Adds reminders through the PRTAddReminder database function and returns the index and date-time
 * of each reminder it created. Each Reminder element of the request is flattened into a delimited
 * record, and all records go to the function as one text argument, along with the user id, host
 * name and a rights flag. The function's result gives a status and, on success, the name of a
 * table from which the created rows are read and then deleted. The work commits only for a
 * non-negative status. The finally block then rolls back, closes the statement and rethrows any
 * caught exception as JTSException with a code.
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
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOSetReminder extends NGOServerInterface 
{
	/**
	* Adds the reminders given in the input through PRTAddReminder and returns the created reminders.
	*/
	public String execute(Connection Connec, XMLParser XMLParser, XMLGenerator XMLGenerator)
		throws  JTSException
	{
		PreparedStatement statement				= null;
		int	indexTermP2						    = 0;
		int sqlCode								= 0;
		String termP2							= null;
		StringBuffer InputBuffer				= null;
		try
		{  
			// Auto-commit is off so that the rows added by the function and the later delete are
			// committed or undone together.
			Connec.setAutoCommit(false);
			statement = Connec.prepareStatement("Select PRTAddReminder(?,?,?,?)");
			///Input Value
			statement.setInt (1,Integer.parseInt(XMLParser.getValueOf("UserDBId")));
			statement.setString (2, DatabaseTransactionServer.hostName);
 
			// Each reminder is stored as one record in the buffer, fields separated by Char255, records by Char252.
			StringBuffer ReminderBuf = new StringBuffer ();
			// getStartIndex and getEndIndex bound the current Reminder element, and each field is
			// read only within that range; the next pair is found by searching from the previous
			// end.
			int noOfRepeate = XMLParser.getNoOfFields("Reminder");

			if (noOfRepeate > 0)
			{
				int indexS1   = XMLParser.getStartIndex("Reminder",0,0);
				int indexE1   = XMLParser.getEndIndex("Reminder",indexS1,0);

				for (int j=0;j<noOfRepeate; j++)
				{
					// Each record holds ten fields in fixed order: user index, object index,
					// object type, date-time, inform mode, comment, reminder type, set-by user,
					// mail flag and fax flag. Empty values still get their separator, so the
					// positions never shift.
					if(!XMLParser.getValueOf("UserIndex", indexS1, indexE1).equals(""))
						ReminderBuf.append(XMLParser.getValueOf("UserIndex", indexS1, indexE1));
					else
						ReminderBuf.append("");
					ReminderBuf.append(JTSConstant.Char255);

					// DocumentIndex takes precedence over ObjectIndex and forces type D, and with
					// neither present the fields become 0 and D. Example: DocumentIndex 42 gives
					// 42 and D even when ObjectIndex and ObjectType are also set.
					if(!XMLParser.getValueOf("DocumentIndex", indexS1, indexE1).equals(""))
					{
						ReminderBuf.append(XMLParser.getValueOf("DocumentIndex", indexS1, indexE1));
						ReminderBuf.append(JTSConstant.Char255);
						ReminderBuf.append("D");
					}
					else
						if(!XMLParser.getValueOf("ObjectIndex", indexS1, indexE1).equals(""))
						{
							ReminderBuf.append(XMLParser.getValueOf("ObjectIndex", indexS1, indexE1));
							ReminderBuf.append(JTSConstant.Char255);
							ReminderBuf.append(XMLParser.getValueOf("ObjectType", indexS1, indexE1));
						}
						else
						{
							ReminderBuf.append("0");
							ReminderBuf.append(JTSConstant.Char255);
							ReminderBuf.append("D");
						}
					ReminderBuf.append(JTSConstant.Char255);

					if(!XMLParser.getValueOf("ReminderDateTime", indexS1, indexE1).equals(""))
						ReminderBuf.append(XMLParser.getValueOf("ReminderDateTime", indexS1, indexE1));
					else
						ReminderBuf.append("");
					ReminderBuf.append(JTSConstant.Char255);

					if(!XMLParser.getValueOf("InformMode", indexS1, indexE1).equals(""))
						ReminderBuf.append(XMLParser.getValueOf("InformMode", indexS1, indexE1));
					else
						ReminderBuf.append("");
					ReminderBuf.append(JTSConstant.Char255);

					if(!XMLParser.getValueOf("Comment", indexS1, indexE1).equals(""))
						ReminderBuf.append(XMLParser.getValueOf("Comment", indexS1, indexE1));
					else
						ReminderBuf.append("");
					ReminderBuf.append(JTSConstant.Char255);

					if(!XMLParser.getValueOf("ReminderType", indexS1, indexE1).equals(""))
						ReminderBuf.append(XMLParser.getValueOf("ReminderType", indexS1, indexE1));
					else
						ReminderBuf.append("");
					ReminderBuf.append(JTSConstant.Char255);

					if(!XMLParser.getValueOf("SetByUser", indexS1, indexE1).equals(""))
						ReminderBuf.append(XMLParser.getValueOf("SetByUser", indexS1, indexE1));
					else
						ReminderBuf.append("");
					ReminderBuf.append(JTSConstant.Char255);

					if(!XMLParser.getValueOf("MailFlag", indexS1, indexE1).equals(""))
						ReminderBuf.append(XMLParser.getValueOf("MailFlag", indexS1, indexE1));
					else
						ReminderBuf.append("");
					ReminderBuf.append(JTSConstant.Char255);

					if(!XMLParser.getValueOf("FaxFlag", indexS1, indexE1).equals(""))
						ReminderBuf.append(XMLParser.getValueOf("FaxFlag", indexS1, indexE1));
					else
						ReminderBuf.append("");

					// JTSConstant.Char252 ends every record, the last one included, so a single
					// reminder still produces a terminated record.
					ReminderBuf.append(JTSConstant.Char252);

					indexS1   = XMLParser.getStartIndex("Reminder",indexE1,0);
					indexE1   = XMLParser.getEndIndex("Reminder",indexS1,0);
				}
			}

			// Every record adds separators, so the buffer is empty only when there are no Reminder
			// elements; the argument is then sent as SQL NULL.
			if (ReminderBuf.toString().equals("") == true)
				statement.setNull(3,java.sql.Types.CHAR);
			else
				statement.setString (3, ReminderBuf.toString());



			// Only the first character of RightsFlag is sent; a missing or empty value defaults to
			// N.
			String Temp=XMLParser.getValueOf("RightsFlag");
			char RightsFlag='N';
			if(!(Temp.equals("")))
				RightsFlag=Temp.charAt(0);

			statement.setString (4, String.valueOf(RightsFlag));

			statement.execute();

			termP2          = "";
			// Starting at -1 means that an empty result or no row counts as failure: no Status is
			// written and the work is rolled back.
			indexTermP2     = -1; 
			String  ParentOutputFileName   = new String ("NGOSetReminder");
			InputBuffer=new StringBuffer();
			InputBuffer.append(XMLGenerator.createOutputFile(ParentOutputFileName));
			
			ResultSet  rs = statement.getResultSet();

			if (rs!= null)
			{
				if (rs.next())
				{
					termP2 = rs.getString (1);
					if (!termP2.equals(""))
					{
						StringTokenizer termP2Tokens = new StringTokenizer (termP2, 
																			JTSConstant.Char255);
						// The first Char255-separated token is the status and is always echoed as
						// Status; a negative one also adds the matching Error text.
						indexTermP2 = Integer.parseInt (termP2Tokens.nextToken().trim());
						InputBuffer.append(XMLGenerator.writeValueOf("Status", String.valueOf(indexTermP2)));
						if (indexTermP2<0)
						{
							InputBuffer.append(XMLGenerator.writeValueOf("Error", JTSDBError.getMessage(indexTermP2)));
						}
						else
						{
							Statement stmt = Connec.createStatement ();
							try
							{
							// The procedure returns the name of a temporary table holding the added reminders
							String tempTableName=termP2Tokens.nextToken();
							if(!tempTableName.equals(""))
							{
								
								// Column 1 of each row is reported as ReminderIndex and column 2
								// as ReminderDateTime, in the order the query returns them.
								rs = stmt.executeQuery(" SELECT * FROM  " + tempTableName );
								if(rs!=null)
								{
									InputBuffer.append("<Reminders>\n");

							while(rs.next())
									{
										InputBuffer.append("<Reminder>\n");

										InputBuffer.append(XMLGenerator.writeValueOf("ReminderIndex", rs.getString (1)));
										InputBuffer.append(XMLGenerator.writeValueOf("ReminderDateTime", rs.getString (2)));

										InputBuffer.append("</Reminder>\n");
									}

									rs.close();
									// The rows are deleted after being read, inside the same
									// transaction, so they are removed only if the commit below
									// happens.
									stmt.execute(" Delete from  " + tempTableName );

									if (stmt != null)
									{
										stmt.close();
										// Setting stmt to null keeps the enclosing finally from
										// closing it twice; that finally still closes it if the
										// read or the delete throws.
										stmt = null;
									}
								}
								InputBuffer.append("</Reminders>\n");
							}
							}
							finally
							{
								if (stmt != null)
									stmt.close();
							}

						}
					}
				}
			}
			InputBuffer.append(XMLGenerator.closeOutputFile("NGOSetReminder"));
			
			if (indexTermP2<0)
			{
				Connec.rollback();
			}
			else
			{
				Connec.commit();
			}								
		}
		catch(SQLException sqlExcp)
        {
			DatabaseTransactionServer.errorlog.debug("",sqlExcp);
			
			// SQL errors map to -1003 with the driver message, bad numbers to -1012, null
			// references to -1001 and everything else to -1000.
			sqlCode   = -1003; 
			termP2 = sqlExcp.getMessage();            
        }
        catch(NumberFormatException nfe)
        {
			DatabaseTransactionServer.errorlog.debug("",nfe);
			
			sqlCode   = -1012; 							
        }
        catch(NullPointerException npe)
		{ 
			DatabaseTransactionServer.errorlog.debug("",npe);
			
			sqlCode = -1001; 
		}
        catch(Exception e)
		{ 	
			DatabaseTransactionServer.errorlog.debug("",e);
			
			sqlCode		= -1000; 
            termP2		= e.toString();
		}
		catch(Error e)
		{ 
			DatabaseTransactionServer.errorlog.debug("",e);
			
			sqlCode		= -1000; 
            termP2		= e.toString();
		}
		finally
		{
			try
			{
				// This rollback runs on every exit. After a commit nothing is pending, and after
				// an exception it undoes the partial work.
				Connec.rollback();
				if (statement != null)
				{
					statement.close();
					statement = null;
				}
			}
			catch(Exception e)
			{ 
				DatabaseTransactionServer.errorlog.debug("",e);
				
				sqlCode	= -1000; 
				termP2	= e.toString();
			}
			if(sqlCode!=0)
			{
				throw new JTSException(sqlCode, termP2);
			}
		}
		return InputBuffer.toString();

	}
}
