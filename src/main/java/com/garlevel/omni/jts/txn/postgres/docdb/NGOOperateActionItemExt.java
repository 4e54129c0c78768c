/*
 * Carries out an action on a work item through the stored function PRTOperateActionItemExt and
 * reports the result as XML, all on one connection with auto-commit off. execute first binds the
 * function's 36 parameters from the input XML. It then splits the function's returned string on
 * Char255 into a status and, on success, the item index, data definition index and two reminder
 * indexes. Those indexes drive follow-up queries whose rows become the DataDefinition, Untouched
 * and Completed sections of the reply. On a non-negative status it writes text fields into the
 * DDT_ table and, when DeleteAllReferences is Y, restores access types and rights from the stored
 * SystemRights data; the transaction commits only in that case, and any exception rolls back and
 * becomes a JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

//**************************************************************************************************
//							CLASS DECLARATION
//**************************************************************************************************
public class NGOOperateActionItemExt extends NGOServerInterface 
{
	/**
	 * Nothing to set up: all working state lives in local variables of execute, so one instance
	 * holds no data between calls.
	 */
	public NGOOperateActionItemExt()
	{
	}

	/**
	 * execute() is called in order to execute given action.
	 * This Action retrives the corresponding data definition structure for particular action.also
	 * retrives if any, the remainder details of untouch and completed stages.
	 * @param con    Database connection reference
	 * @param inputParser XML Parser reference having input XML
	 * @param outputGenerator XML Generator reference
	 * @return Returns String
	 * @exception JTSException on any failure
	 */
	public String execute(Connection con, XMLParser inputParser, XMLGenerator outputGenerator) throws JTSException
	{
		// Stays 0 on success; each catch block sets a negative code that the finally block turns
		// into a JTSException.
		int errorCode = 0;
		String errorMessage = null;
		// actionStatus doubles as the commit flag: it decides both whether the post-processing
		// runs and whether the transaction commits.
		int noOfFields = 0, fromUser = 0, actionStatus = 0, reminderIndexUT = 0, reminderIndexCP = 0;
		int dataDefIndex = 0, endIndex = 0, startIndex = 0;
		int attachmentFlag = 0, accessTypeNoOfFields = 0;
		int subIndex=0;
		int objectIndex = 0;
		String serverTime = null, remDateTime = null;
		StringBuffer outputBuffer = null; 
		StringBuffer accessTypeBuffer = null;
		PreparedStatement preparedStatement = null;
		StringBuffer accessBuffer = null;
		// Kept apart from preparedStatement because it is reused for each follow-up query while
		// the function's statement may still be needed; both are closed again in the finally
		// block.
		PreparedStatement PreparedStatement = null;
		ResultSet preDefAttributesResultSet = null;
		// GB is rebuilt for each list sent to the function (CC users, attachments, data fields),
		// so this first buffer only sets a starting size.
		StringBuffer GB=new StringBuffer (100);
		// ids and values of text type fields, each followed by Char255
		StringBuffer textFieldBuffer = new StringBuffer(100);
		try
		{
			// Auto-commit is turned off so the function call and every later update commit or roll
			// back together at the end.
			con.setAutoCommit(false);
			preparedStatement = con.prepareStatement("select PRTOperateActionItemExt(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// A missing or non-numeric UserDBId makes parseInt throw NumberFormatException, which
			// is reported as -1012.
			preparedStatement.setInt(1,Integer.parseInt(inputParser.getValueOf("UserDBId")));
			preparedStatement.setString(2,DatabaseTransactionServer.hostName);
			serverTime = inputParser.getValueOf("CurrentDateTime");

			// Each optional input follows the same rule: an empty string from the parser is bound
			// as SQL NULL rather than as an empty value.
			if (serverTime.equals(""))
				preparedStatement.setNull(3, java.sql.Types.CHAR);
			else
				preparedStatement.setString(3, serverTime);

			String WorkItem = inputParser.getValueOf("DocumentName");

			if (WorkItem.equals(""))
				preparedStatement.setNull(4, java.sql.Types.CHAR); 
			else
				preparedStatement.setString(4, WorkItem);// save workitem name

			String workIndex = inputParser.getValueOf("DocumentIndex");
			int workItemId=(workIndex.equals("")) ? 0 : Integer.parseInt(workIndex);
			
			if (workIndex.equals(""))
				preparedStatement.setNull(5, java.sql.Types.INTEGER);
			else
				preparedStatement.setInt(5, Integer.parseInt(workIndex));//save work item index 

			String documentType = inputParser.getValueOf("DocumentType");

			if (documentType.equals(""))
				preparedStatement.setNull(6, java.sql.Types.CHAR);
			else
				preparedStatement.setString(6, documentType);// save document type

			String u = inputParser.getValueOf("FromUser");
			// An empty FromUser maps to 0, and 0 is then sent as NULL, so a user index of 0 can
			// never reach the function; ToUser below follows the same rule.
			fromUser = (u.equals("")) ? 0 : Integer.parseInt(u);

			if (fromUser != 0)
				preparedStatement.setInt(7, fromUser);// save from user index
			else
				preparedStatement.setNull(7, java.sql.Types.INTEGER);

			String ToUser = inputParser.getValueOf("ToUser");
			int iToUser=(ToUser.equals("")) ? 0 : Integer.parseInt(ToUser);

			if (iToUser!=0)
				preparedStatement.setInt(8, Integer.parseInt(ToUser));// save to	 user index i.e., backward user
			else
				preparedStatement.setNull(8, java.sql.Types.INTEGER);

			String operatedBy = inputParser.getValueOf("RightFlag");

			if (operatedBy.equals(""))
				preparedStatement.setNull(9,java.sql.Types.CHAR);
			else
				preparedStatement.setString(9,operatedBy);// save operate by

			// CC values are joined with a trailing comma, so CC users 3 and 9 are sent as "3,9,".
			noOfFields = inputParser.getNoOfFields("CC");
			if (noOfFields > 0)
			{
				GB=new StringBuffer(100); 
				while (noOfFields-- > 0)
				{
					GB.append(inputParser.getNextValueOf("CC"));
					GB.append(",");
				}
				preparedStatement.setString(10, GB.toString());// save CC users list if any.
			}
			else
				preparedStatement.setNull(10, java.sql.Types.CHAR);
			
			// Cleared so the attachment list does not start with the CC users.
			GB=new StringBuffer(100);
			
			{
				startIndex = inputParser.getStartIndex("Attachments", 0, 0);
				endIndex = inputParser.getEndIndex("Attachments", 0, 0);
				// Attachment elements are counted only between the Attachments start and end
				// positions found above.
				noOfFields = inputParser.getNoOfFields("Attachment", startIndex, endIndex);

							
				if (noOfFields > 0) 
				{
					// attachmentFlag later decides whether the function's output carries an extra
					// access token that must be consumed.
					attachmentFlag = 1;
					while (noOfFields-- > 0)
					{
						// Each Attachment is written as ObjectType#ObjectIndex plus a comma, so
						// (A, 5) and (B, 7) give "A#5,B#7,"; moving startIndex to the end of the
						// current element makes the next search find the following one.
						subIndex = inputParser.getStartIndex("Attachment", startIndex, endIndex);
						int subEndIndex = inputParser.getEndIndex("Attachment", subIndex, endIndex);
						GB.append(inputParser.getValueOf("ObjectType", subIndex, subEndIndex));
						GB.append("#");
						GB.append(inputParser.getValueOf("ObjectIndex", subIndex, subEndIndex));
						GB.append(",");
						startIndex = subEndIndex;
					}
					preparedStatement.setString(11, GB.toString());// GB contains list of object type and object index pairs separated by comma ','
				}
				else
					preparedStatement.setNull(11, java.sql.Types.CHAR);
			}

			// DataDefIndex is required: an empty value fails parseInt and the call reports -1012.
			// The same index also names the DDT_ table updated after the function call.
			dataDefIndex = Integer.parseInt(inputParser.getValueOf("DataDefIndex"));
			preparedStatement.setInt(12, dataDefIndex);// save data definition of Action

			startIndex = inputParser.getStartIndex("DataDefinition", 0, 0);
			endIndex = inputParser.getEndIndex("DataDefinition", 0, 0);
			noOfFields = inputParser.getNoOfFields("Field", startIndex, endIndex);

			if (noOfFields > 0)
			{
				// The count sent is every Field element in the section, including any that come
				// after a field with IndexId -1.
				preparedStatement.setInt(13, noOfFields);
				subIndex = 0;

				GB=new StringBuffer(100); 
				boolean deleteFlag = false;

				// Each field is sent as id Char255 value Char252. A text field ("T") sends a
				// single space as its value, and its real value goes to textFieldBuffer instead.
				// For example, field 4 = "abc" (text) and field 7 = "12" give GB "4"+Char255+"
				// "+Char252+"7"+Char255+"12"+Char252 and textFieldBuffer
				// "4"+Char255+"abc"+Char255.
				while (noOfFields-- > 0)
				{
					subIndex = inputParser.getStartIndex("Field", startIndex, endIndex);
					// startIndex is moved to the end of this Field so that the next iteration
					// searches from there.
					startIndex = inputParser.getEndIndex("Field", subIndex, endIndex);

					String strIndexId=inputParser.getValueOf("IndexId", subIndex, startIndex);
					// An IndexId of -1 replaces the whole field list with Char22 and stops reading
					// fields; text fields read before it stay in textFieldBuffer and are still
					// written to the DDT_ table later.
					if (!strIndexId.equals("-1"))
					{
					GB.append(strIndexId);
					GB.append(JTSConstant.Char255);

					if(inputParser.getValueOf("IndexType", subIndex, startIndex).equalsIgnoreCase("T"))
					{
						GB.append(" ");
						GB.append(JTSConstant.Char252);
						textFieldBuffer.append(strIndexId);
						textFieldBuffer.append(JTSConstant.Char255);
						textFieldBuffer.append(inputParser.getValueOf("IndexValue", subIndex, startIndex));
						textFieldBuffer.append(JTSConstant.Char255);
						
					}
					else
					{
						GB.append(inputParser.getValueOf("IndexValue", subIndex, startIndex));
						GB.append(JTSConstant.Char252);
					}
					}
					else
					{
						preparedStatement.setString(14, JTSConstant.Char22);	
						deleteFlag = true;
						break;

					}
				}
										
				// Without this check the Char22 sent for a -1 field would be overwritten by the
				// partial list.
				if (!deleteFlag)
					preparedStatement.setString(14, GB.toString());
			}
			else
			{
				preparedStatement.setNull(13, java.sql.Types.INTEGER);
				preparedStatement.setNull(14, java.sql.Types.CHAR);
			}
			String sFolderIndex = inputParser.getValueOf("FolderIndex");
			if (sFolderIndex.equals(""))
				preparedStatement.setNull(15, java.sql.Types.INTEGER);
			else
				preparedStatement.setInt(15, Integer.parseInt(sFolderIndex));
				
			String DeleteAllReferences= inputParser.getValueOf("DeleteAllReferences");
			if (DeleteAllReferences.equals(""))
				preparedStatement.setNull(16, java.sql.Types.CHAR);
			else
				preparedStatement.setString(16, DeleteAllReferences);

			// Untouched and Completed use the same tag names but bind to different positions:
			// 17-20, 29-31 and 35 for Untouched, and 21-24, 32-34 and 36 for Completed.
			startIndex = inputParser.getStartIndex("Untouched", 0, 0);
			endIndex = inputParser.getEndIndex("Untouched", 0, 0);

			// When the section is absent, the else branch binds NULL to all eight of its
			// parameters so that none is left unset before execute.
			if (startIndex < endIndex)
			{
				String reminderIndex = inputParser.getValueOf("ReminderIndex", startIndex, endIndex);

				if (reminderIndex.equals(""))
					preparedStatement.setNull(17, java.sql.Types.INTEGER);
				else
					preparedStatement.setInt(17, Integer.parseInt(reminderIndex));// reminder index in untouch state

				String usertobeReminded = inputParser.getValueOf("UserToBeReminded", startIndex, endIndex);

				if (usertobeReminded.equals(""))
					preparedStatement.setNull(18, java.sql.Types.INTEGER);
				else
					preparedStatement.setInt(18, Integer.parseInt(usertobeReminded));//user to be reminded in untouch state

				remDateTime = inputParser.getValueOf("ReminderDateTime", startIndex, endIndex);

				if (remDateTime.equals(""))
					preparedStatement.setNull(19, java.sql.Types.CHAR);
				else
					preparedStatement.setString(19, remDateTime);// set reminder date for untouch state

				String s = inputParser.getValueOf("Message", startIndex, endIndex);

				if (s.equals(""))
					preparedStatement.setNull(20, java.sql.Types.CHAR);
				else
					preparedStatement.setString(20, s);// set message for untouch reminders.

				String str= inputParser.getValueOf("MailFlag", startIndex, endIndex);
				if (str == null || str.equals(""))
					preparedStatement.setNull(29,java.sql.Types.CHAR);
				else	
					preparedStatement.setString(29, str);// save mail flag status.

				 str = inputParser.getValueOf("FaxFlag", startIndex, endIndex);
				if (str.equals(""))
					preparedStatement.setNull(30,java.sql.Types.CHAR);
				else
					preparedStatement.setString(30, str);// save fax flag status.

				str = inputParser.getValueOf("ReminderType", startIndex, endIndex);
				if (str.equals(""))
					preparedStatement.setNull(31,java.sql.Types.CHAR);
				else
					preparedStatement.setString(31, str);// save reminder type

				str = inputParser.getValueOf("InformMode", startIndex, endIndex);
				if (str.equals(""))
					preparedStatement.setNull(35,java.sql.Types.CHAR);
				else
					preparedStatement.setString(35, str);// save inform mode status
				
			}
			else
			{
				preparedStatement.setNull(17, java.sql.Types.INTEGER);
				preparedStatement.setNull(18, java.sql.Types.INTEGER);
				preparedStatement.setNull(19, java.sql.Types.CHAR);
				preparedStatement.setNull(20, java.sql.Types.CHAR);
				preparedStatement.setNull(29,java.sql.Types.CHAR);
				preparedStatement.setNull(30,java.sql.Types.CHAR);
				preparedStatement.setNull(31,java.sql.Types.CHAR);						
				preparedStatement.setNull(35,java.sql.Types.CHAR);						
				
			}
				
			startIndex = inputParser.getStartIndex("Completed", 0, 0);
			endIndex = inputParser.getEndIndex("Completed", 0, 0);

			// Same layout as Untouched, shifted to the Completed parameter positions; the else
			// branch again nulls all eight.
			if (startIndex < endIndex)
			{
				String reminderIndex = inputParser.getValueOf("ReminderIndex", startIndex, endIndex);

				if (reminderIndex.equals(""))
					preparedStatement.setNull(21, java.sql.Types.INTEGER);
				else
					preparedStatement.setInt(21, Integer.parseInt(reminderIndex));// reminder index in completed state

				String usertobeReminded = inputParser.getValueOf("UserToBeReminded", startIndex, endIndex);
				if (usertobeReminded.equals(""))
					preparedStatement.setNull(22, java.sql.Types.INTEGER);
				else
					preparedStatement.setInt(22, Integer.parseInt(usertobeReminded));// new reminded user

				remDateTime = inputParser.getValueOf("ReminderDateTime", startIndex, endIndex);
				if (remDateTime.equals(""))
					preparedStatement.setNull(23, java.sql.Types.CHAR);
				else
					preparedStatement.setString(23, remDateTime);// set reminder date 

				String s = inputParser.getValueOf("Message", startIndex, endIndex);
				if (s.equals(""))
					preparedStatement.setNull(24, java.sql.Types.CHAR);
				else
					preparedStatement.setString(24, s);// set reminder message

				String str=inputParser.getValueOf("MailFlag", startIndex, endIndex);
				if (str.equals(""))
					preparedStatement.setNull(32,java.sql.Types.CHAR);
				else
					preparedStatement.setString(32, str);// save mail flag status.

				str=inputParser.getValueOf("FaxFlag", startIndex, endIndex);
				if (str.equals(""))
					preparedStatement.setNull(33,java.sql.Types.CHAR);
				else
					preparedStatement.setString(33, str);// save fax flag status.

				 str=inputParser.getValueOf("ReminderType", startIndex, endIndex);
				if (str.equals(""))
					preparedStatement.setNull(34,java.sql.Types.CHAR);
				else
					preparedStatement.setString(34, str);// save reminder type

				str=inputParser.getValueOf("InformMode", startIndex, endIndex);
				if (str.equals(""))
					preparedStatement.setNull(36,java.sql.Types.CHAR);
				else
					preparedStatement.setString(36, str);// save inform mode status
				
				
			}
			else
			{
				preparedStatement.setNull(21, java.sql.Types.INTEGER);
				preparedStatement.setNull(22, java.sql.Types.INTEGER);
				preparedStatement.setNull(23, java.sql.Types.CHAR);
				preparedStatement.setNull(24, java.sql.Types.CHAR);
				preparedStatement.setNull(32,java.sql.Types.CHAR);
				preparedStatement.setNull(33,java.sql.Types.CHAR);
				preparedStatement.setNull(34,java.sql.Types.CHAR);
				preparedStatement.setNull(36,java.sql.Types.CHAR);
			}
			
			// Parameters 25 to 28 are read from the top level of the input, outside any reminder
			// section.
			String actionGroupIndex = inputParser.getValueOf("ActionGroupId");

			if (actionGroupIndex.equals(""))
				preparedStatement.setNull(25, java.sql.Types.INTEGER);
			else
				preparedStatement.setInt(25, Integer.parseInt(actionGroupIndex));

			String ActionType = inputParser.getValueOf("ActionType");
			if (ActionType.equals(""))
				preparedStatement.setNull(26,java.sql.Types.CHAR);
			else
				preparedStatement.setString(26,ActionType);
				
			String TrackNumber = inputParser.getValueOf("TrackNumber");
			if (TrackNumber.equals(""))
				preparedStatement.setNull(27,java.sql.Types.CHAR);
			else
				preparedStatement.setString(27,TrackNumber);
			
			String Coordinator = inputParser.getValueOf("Coordinator");
			if (Coordinator.equals(""))
				preparedStatement.setNull(28,java.sql.Types.CHAR);
			else
				preparedStatement.setString(28,Coordinator);
			
			// By this point every one of the 36 parameters has been bound on each branch above,
			// which execute requires.
			preparedStatement.execute();
			// Starts negative so that a missing row or an empty output string leaves the call
			// uncommitted and skips all post-processing.
			actionStatus = -1;
			boolean operateByPerformer = false;
			ResultSet resultSet = null;

			// Only a RightFlag of Y (any case) counts as operate by performer, which later decides
			// whether the access token is read.
			if (operatedBy.equalsIgnoreCase("Y"))
			{
				operateByPerformer = true;	// if operate by performer is true.
			}
			else
			{
				operateByPerformer = false;
			}

			outputBuffer = new StringBuffer(500);
			outputBuffer.append(outputGenerator.createOutputFile("NGOOperateActionItemExt"));

			// The select returns one row whose first column is the Char255-separated output string
			// of the function.
			resultSet = preparedStatement.getResultSet();

			if (resultSet != null && resultSet.next())
			{
				StringTokenizer outputString;
				String output = resultSet.getString(1);
				if (!output .equals(""))
				{
					outputString = new StringTokenizer(output, JTSConstant.Char255);
					// The first token is the status; for example the tokens 5, 120, 7, 0, 3 give
					// status 5, item index 120, data definition 7, no untouched reminder and
					// completed reminder 3.
					actionStatus = Integer.parseInt(outputString.nextToken().trim() );
					
					outputBuffer.append(outputGenerator.writeValueOf("Status" , String.valueOf(actionStatus)));

					if (actionStatus < 0)
					{
						// A negative status is reported with its message from JTSDBError and no
						// further tokens are read.
						outputBuffer.append(outputGenerator.writeValueOf("Error" ,(JTSDBError.getMessage(actionStatus))));
					}
					else
					{

						objectIndex = Integer.parseInt(outputString.nextToken());// stores returned	 work item index
						outputBuffer.append(outputGenerator. writeValueOf("DocumentIndex" , objectIndex + ""));
						//****************************************************************************
						outputBuffer.append("<DataDefinition>\n");
						// The data definition index here comes from the function's output, while
						// the DDT_ update further down uses the DataDefIndex from the input.
						String dataDefinationIndex = outputString .nextToken();
						outputBuffer.append(outputGenerator.writeValueOf	("DataDefIndex", dataDefinationIndex));
						outputBuffer.append("<Fields>\n");
						// gets data fields of corresponding data definition index.
	
						{
							StringBuffer SQLString = new StringBuffer(50);
							
						SQLString.append(" SELECT a.DataDefName, a.DataDefComment, c.DataFieldIndex, ");
						SQLString.append("c.DataFieldName, c.DataFieldType, c.DataFieldlength, b.FieldAttribute,");
							SQLString.append("b.UserUpdatable, C.Pickable ");
							SQLString.append("FROM PDBDataDefinition a, PDBDataFieldsTable b, PDBglobalindex c");
							SQLString.append(" WHERE a.DataDefIndex = b.DataDefIndex AND b.DatafieldIndex = c.DatafieldIndex");
							SQLString.append(" AND a.DataDefIndex  = ?::bigint");
							PreparedStatement = con.prepareStatement(SQLString.toString());
							PreparedStatement.setInt(1, Integer.parseInt(dataDefinationIndex.trim()));
							PreparedStatement.execute();
							preDefAttributesResultSet = PreparedStatement.getResultSet();
							// One Field element is written per field row of the data definition;
							// columns that are SQL NULL are passed to writeValueOf as null instead
							// of being trimmed.
							while (preDefAttributesResultSet.next())
							{
								outputBuffer.append("<Field>\n");
								outputBuffer.append(outputGenerator.writeValueOf("IndexId", String.valueOf(preDefAttributesResultSet.getInt(3))));
								String s = preDefAttributesResultSet.getString(4);
								// wasNull reports on the column read just before it, so it must
								// directly follow the matching getString.
								outputBuffer.append(outputGenerator.writeValueOf( "Indexname", (preDefAttributesResultSet.wasNull()) ? null : s.trim()));
								s = preDefAttributesResultSet.getString(5);
								outputBuffer.append(outputGenerator.writeValueOf ("IndexType",(preDefAttributesResultSet.wasNull()) ? null : s.trim()));
									outputBuffer.append(outputGenerator.writeValueOf("IndexLength", String.valueOf(preDefAttributesResultSet.getInt(6))));
								outputBuffer.append(outputGenerator.writeValueOf("IndexAttribute", String.valueOf(preDefAttributesResultSet.getInt(7))));
								s = preDefAttributesResultSet.getString(8);
								outputBuffer.append(outputGenerator.writeValueOf("UserUpdatable", (preDefAttributesResultSet.wasNull()) ? null : s .trim()));
								s = preDefAttributesResultSet.getString(9);
								outputBuffer.append(outputGenerator.writeValueOf( "Pickable", (preDefAttributesResultSet.wasNull()) ? null : s.trim()));
								outputBuffer.append("</Field>\n");
							}

						}

						outputBuffer.append("</Fields>\n");
						outputBuffer.append("</DataDefinition>\n");
						preDefAttributesResultSet.close();
						PreparedStatement.close();
						
						//Retrieve untouch reminder details and write into xml.
						reminderIndexUT = Integer.parseInt(outputString .nextToken().trim());
						// A reminder index of 0 means no reminder; an empty Untouched element is
						// still written so the reply always contains the section.
						if (reminderIndexUT == 0)
						{
							outputBuffer.append("<Untouched>\n");
							outputBuffer.append("</Untouched>\n");
						}
						else
						{
							
							StringBuffer SQLString = new StringBuffer(50);
							SQLString.append("SELECT RemIndex, UserIndex, RemDateTime, Comment, ReminderType, MailFlag, FaxFlag FROM PDBReminder");
							SQLString.append(" WHERE RemIndex = ?::bigint");
							PreparedStatement = con.prepareStatement(SQLString .toString());
							PreparedStatement.setInt(1,reminderIndexUT);
							PreparedStatement.execute();
							resultSet = PreparedStatement.getResultSet();
							outputBuffer.append("<Untouched>\n");
							// Only the index, user, date-time and message columns of each reminder
							// row go into the reply.
							while (resultSet.next())
							{
								outputBuffer.append(outputGenerator.writeValueOf("ReminderIndex", String.valueOf(resultSet.getInt(1))));
								outputBuffer.append(outputGenerator.writeValueOf("UsertoBeReminded", String.valueOf(resultSet.getInt(2))));
								String s = resultSet.getString(3);
								outputBuffer.append(outputGenerator.writeValueOf("ReminderDateTime", (resultSet.wasNull()) ? null : s.trim()));
								s = resultSet.getString(4);
								outputBuffer.append(outputGenerator.writeValueOf( "Message", (resultSet .wasNull()) ? null : s.trim()));
							}

							outputBuffer.append("</Untouched>\n");
							resultSet.close();
							PreparedStatement.close();
						}

						// The completed reminder index is the next token, so the untouched token
						// must already have been read.
						reminderIndexCP = Integer.parseInt(outputString .nextToken().trim());
						if (reminderIndexCP == 0)
						{
							outputBuffer.append("<Completed>\n");
							outputBuffer.append("</Completed>\n");
						}
						else
						{
							
							StringBuffer query = new StringBuffer(50);
							query.append("SELECT RemIndex, UserIndex, RemDateTime, Comment, ReminderType, MailFlag, FaxFlag FROM PDBReminder");
							query.append(" WHERE RemIndex = ?::bigint");
							PreparedStatement = con.prepareStatement(query .toString());
							PreparedStatement.setInt(1, reminderIndexCP);
							PreparedStatement.execute();
							resultSet = PreparedStatement.getResultSet();

							outputBuffer.append("<Completed>\n");
							while (resultSet.next())
							{
								outputBuffer.append(outputGenerator.writeValueOf ("ReminderIndex",String.valueOf(resultSet.getInt(1))));
								outputBuffer.append(outputGenerator.writeValueOf("UsertoBeReminded", String.valueOf(resultSet.getInt(2))));
								String s = resultSet.getString(3);
								outputBuffer.append(outputGenerator.writeValueOf("ReminderDateTime", (resultSet.wasNull()) ? null : s.trim()));
								s = resultSet.getString(4);
								outputBuffer.append(outputGenerator.writeValueOf( "Message", (resultSet .wasNull()) ? null : s.trim()));
							}
							outputBuffer.append("</Completed>\n");
							resultSet.close();
							PreparedStatement.close();
						}

						// Created before the optional token is appended so the text field update
						// below can use its length as a fixed prefix.
						accessTypeBuffer = new StringBuffer(500);

						// The access token is present only when the action was operated by
						// performer, DeleteAllReferences is not Y and attachments were sent;
						// reading it in any other case would take a token that is not there.
						if ( operateByPerformer)
						{
							if (!inputParser.getValueOf("DeleteAllReferences").equalsIgnoreCase("Y"))
							{
								if (attachmentFlag == 1)
								{
									accessTypeBuffer.append(outputString .nextToken());
								}
							}
						}
					}//end if-else
				}//if output is not ""

				// The function's statement is done here; preparedStatement is reassigned later
				// only for the PRTSetACL calls.
				preparedStatement.close();
				// Post-processing runs only after the function reported success.
				if (actionStatus >= 0)
				{
					PreparedStatement preparedStatement5 =null;
					ResultSet resultSet6 =null;
					PreparedStatement Pstmt10 = null;

					try
					{
					if (!textFieldBuffer.equals(""))
					{
						StringTokenizer indexStringTokens = new StringTokenizer	(textFieldBuffer.toString(), JTSConstant.Char255);
						StringBuffer SQLString = new StringBuffer(50);
						StringBuffer SQLString2 = new StringBuffer(50);
						accessBuffer = new StringBuffer(200);

						// The update and select share a fixed prefix; recording the prefix lengths
						// lets each loop pass cut the buffers back with setLength instead of
						// rebuilding them.
						SQLString.append("Update DDT_");
						SQLString2.append("Select Field_");

						SQLString.append(dataDefIndex);
						SQLString.append(" Set Field_");
						int SQLLength = SQLString.length();
						int SQL2Length = SQLString2.length();
						// accessLength keeps the optional access token at the front of every value
						// written to a text field.
						int accessLength = (accessTypeBuffer == null) ? 0 : accessTypeBuffer.length();

						// textFieldBuffer holds id/value pairs. The id is taken here and its value
						// by the nextToken() further down, so tokens are always used two at a
						// time.
						while (indexStringTokens.hasMoreTokens())	// construct SQL string for data fields present in string tokens and execute
						{
							SQLString.setLength(SQLLength);
							SQLString2.setLength(SQL2Length);
							accessTypeBuffer.setLength(accessLength);
							String strGetField = indexStringTokens.nextToken();
							// the field id becomes part of a column name, so only numeric ids are let through
							strGetField = String.valueOf(Integer.parseInt(strGetField.trim()));
							SQLString.append(strGetField);
							SQLString2.append(strGetField);
							SQLString2.append(" From DDT_");
							SQLString2.append(dataDefIndex);
							// Both statements address the row of the item returned by the
							// function: FoldDocFlag 'D' and FoldDocIndex equal to objectIndex.
							SQLString.append(" = ? Where FoldDocFlag = 'D' and FoldDocIndex = ");
							SQLString2.append(" Where FoldDocFlag = 'D' and FoldDocIndex = ");
							SQLString.append("?::bigint");
							SQLString2.append("?::bigint");

							// The current column value is read first so that its SystemRights
							// section can be carried over into the new value.
							preparedStatement5 = con.prepareStatement(SQLString2.toString());
							preparedStatement5.setInt(1, objectIndex);
							preparedStatement5.execute();
							
							resultSet6 = preparedStatement5.getResultSet();
							
							String StrRight = null;
							// If no row exists, StrRight stays null and the new value is only the
							// prefix plus the text.
							if (resultSet6 != null && resultSet6.next())
							{
								StrRight = resultSet6.getString(1);// get the data fields values
							}
							
							resultSet6.close();
							preparedStatement5.close();

							if (StrRight != null)
							{
								startIndex = StrRight.indexOf("<SystemRights>");

								if (startIndex >= 0)
								{
									// With DeleteAllReferences Y the section, from the opening tag
									// up to but not including the closing tag, is kept in
									// accessBuffer for the restore step instead of being written
									// back; a later field with the section replaces an earlier
									// one.
									if (inputParser.getValueOf("DeleteAllReferences").equalsIgnoreCase("Y"))
									{
										accessBuffer = new StringBuffer(StrRight.substring( startIndex, StrRight.indexOf( "</SystemRights>")));
									}
									else
									{
										// Otherwise the inner text is rewrapped in SystemRights
										// tags ahead of the new value: prefix "P", stored
										// "x<SystemRights>r</SystemRights>y" and new text "abc"
										// give "P<SystemRights>r</SystemRights>abc".
										accessTypeBuffer.append("<SystemRights>");
										accessTypeBuffer.append(StrRight.substring(startIndex + "<SystemRights>".length(), StrRight.indexOf("</SystemRights>")));
										accessTypeBuffer.append("</SystemRights>");
									}
								}
							}
							// This token is the text value paired with the id read at the top of
							// the loop.
							accessTypeBuffer.append(indexStringTokens.nextToken());
							
							Pstmt10=  con.prepareStatement(SQLString.toString());
							Pstmt10.setString(1, accessTypeBuffer.toString());
							Pstmt10.setInt(2, objectIndex);
							Pstmt10.execute();
							Pstmt10.close();
						}
					}
					}
					finally
					{
						// Closes whatever is still open if a query inside the loop throws before
						// its own close calls run.
						if (resultSet6 != null)
							resultSet6.close();
						if (preparedStatement5 != null)
							preparedStatement5.close();
						if (Pstmt10 != null)
							Pstmt10.close();
					}

					// Restore step: accessBuffer is loaded as the parser's input, so after this
					// point inputParser no longer sees the request XML.
					if ( inputParser.getValueOf("DeleteAllReferences").equalsIgnoreCase("Y"))
					{
						inputParser.setInputXML(accessBuffer.toString());
						accessTypeNoOfFields = inputParser.getNoOfFields("AccessType");
						subIndex = 0;
						while (accessTypeNoOfFields-- > 0)
						{
							// subIndex carries the end of the previous AccessType, so each search
							// starts after the element just handled.
							startIndex = inputParser.getStartIndex("AccessType", subIndex, 0);
							subIndex = inputParser.getEndIndex("AccessType", startIndex,0);
							String strObjectType = inputParser.getValueOf("ObjectType", startIndex, subIndex);
							
							// An ObjectType of R updates Pdbdocument and any other value updates
							// Pdbfolder, writing OldAccessType back for the given ObjectIndex.
							if (strObjectType.equalsIgnoreCase("R"))
								PreparedStatement = con.prepareStatement("Update Pdbdocument Set Accesstype = ? Where Documentindex = ?::int8 ");
							else
								PreparedStatement = con.prepareStatement("Update Pdbfolder Set Accesstype = ? Where Folderindex = ?::int8 ");
							PreparedStatement.setString(1,inputParser.getValueOf("OldAccessType", startIndex, subIndex));
							PreparedStatement.setString(2,inputParser.getValueOf("ObjectIndex", startIndex, subIndex));
							PreparedStatement.execute();
							PreparedStatement.close();
						}

						accessTypeNoOfFields = inputParser.getNoOfFields("Right");
						subIndex = 0;
						if (accessTypeNoOfFields > 0)
						{
							// Right elements are grouped by "ObjectType#ObjectIndex" so each
							// object gets one PRTSetACL call; two Rights on R#10 for users 5 and 6
							// with old rights a and b give "U",5,"a","U",6,"b" joined by Char255.
							Hashtable docRightsHash = new Hashtable(accessTypeNoOfFields);

							while (accessTypeNoOfFields-- > 0)
							{
								startIndex = inputParser.getStartIndex("Right", subIndex, 0);
								subIndex = inputParser.getEndIndex("Right", startIndex, 0);
								String ObjectID = inputParser.getValueOf("ObjectType", startIndex, subIndex)+"#"+inputParser.getValueOf("ObjectIndex", startIndex, subIndex) ;
								StringBuffer SBValue = (StringBuffer) docRightsHash.get(ObjectID);

								if (SBValue == null)
									SBValue = new StringBuffer("U"+JTSConstant.Char255);
								else
									SBValue.append(JTSConstant.Char255+"U"+JTSConstant.Char255);

								SBValue.append(inputParser.getValueOf("UserIndex", startIndex, subIndex));
								SBValue.append(JTSConstant.Char255);
								SBValue.append(inputParser.getValueOf("OldRights", startIndex, subIndex));
								docRightsHash.put(ObjectID, SBValue);
							}
							if(preparedStatement!= null)
								preparedStatement.close();
							// One statement is prepared and reused for every object; only its
							// parameters change between calls.
							preparedStatement=con.prepareStatement("select PRTSetACL(?,?,?,?,?,?,?)");
							Enumeration RightHashEnum = docRightsHash.keys();
							while (RightHashEnum.hasMoreElements())
							{
								String strKey = (String) RightHashEnum.nextElement();
								// The key is split back on # into the object type and its numeric
								// index.
								StringTokenizer stResult = new StringTokenizer(strKey, "#");
								preparedStatement.setInt(1,1);
								preparedStatement.setInt(2, 0);
								String setACLType=stResult.nextToken();
								preparedStatement.setString(3,setACLType);
								preparedStatement.setInt(4, Integer.parseInt(stResult.nextToken()));
								String Rights = docRightsHash.get(strKey).toString();
								// The rights string is passed as a character stream whose length
								// is the string's own length.
								preparedStatement.setCharacterStream(5, new StringReader(Rights), Rights.length());
								preparedStatement.setString(6,"N");
								preparedStatement.setString(7,"D");
								preparedStatement.execute();
							}
						}
					}
				}
			}
			// The closing tag is appended on both outcomes, so a failed status still yields a
			// complete reply.
			outputBuffer.append(outputGenerator .closeOutputFile	("NGOOperateActionItemExt"));

			// A negative status rolls back but still returns the reply with Status and Error,
			// without throwing.
			if (actionStatus >= 0)
			{
				con.commit();
			}
			else
				con.rollback();
		}//try
		catch (SQLException se)
		{
			// SQL failures are logged, rolled back and reported as -1003 with the driver's
			// message.
			DatabaseTransactionServer.errorlog.debug("", se);
			try
			{
				con.rollback();
			}
			catch (Exception ignored)
			{

			}
			errorCode = -1003;
			errorMessage = se.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			try
			{
				con.rollback();
			}
			catch (Exception ignored)
			{
			}
			// A NumberFormatException from any parseInt, on input values or on the function's
			// tokens, is reported as -1012 without a message.
			errorCode = -1012;
		}
		catch (NullPointerException n)
		{
			DatabaseTransactionServer.errorlog.debug("", n);
			try
			{
				con.rollback();
			}
			catch (Exception ignored)
			{
			}
			// A NullPointerException anywhere in the call is reported as -1001 without a message.
			errorCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			try
			{
				con.rollback();
			}
			catch (Exception ignored)
			{
			}
			// Any other exception is reported as -1000 with its text.
			errorCode = -1000;
			errorMessage = e.toString();
		}
		catch (Error e)
		{
			// Errors are caught as well, so even these roll back and leave as -1000.
			DatabaseTransactionServer.errorlog.debug("", e);
			try
			{
				con.rollback();
			}
			catch (Exception ignored)
			{
			}
			errorCode = -1000;
			errorMessage = e.toString();
		}
		finally
		{
			try
			{
				// The catch blocks already rolled back; this repeats it before the statements are
				// closed.
				if (errorCode != 0)
				{
					con.rollback();
				}
				if (preparedStatement != null)
					preparedStatement.close();
				if (PreparedStatement != null)
					PreparedStatement.close();
			}
			catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				// A failure while closing also becomes -1000, even after a successful commit, and
				// the built reply is then not returned.
				errorCode = -1000;
				errorMessage = e.toString();
			}
			// Every failure leaves as a JTSException, so the return below is reached only when
			// errorCode is still 0.
			if (errorCode != 0)
				throw new JTSException(errorCode, errorMessage);
		}
		return outputBuffer.toString();
	}
}
