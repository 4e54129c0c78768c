/*
 * Stores a batch of alarms through the stored function PRTSetAlarmList and returns an XML reply
 * describing the result. execute packs each Alarm element into a delimited record string, calls
 * the function, and splits its single reply string on Char255 into a status, a list of alarm
 * indexes and a table name. When the status is not negative, it selects the listed alarms from
 * PDBAlarm joined with PDBUser into SuccessAlarms. It then reads every row of the named table into
 * Alarms and drops that table. The transaction is committed only for a status of zero or more, and
 * failures become JTSException codes thrown from finally.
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
import java.sql.Types;
import java.util.regex.Pattern;

public class NGOSetAlarms extends NGOServerInterface
{
    
    public NGOSetAlarms()
    {
    }
    
    public String execute (Connection p_objConnection, XMLParser p_objXmlParser, XMLGenerator p_objXmlGenerator) throws JTSException
    {
        PreparedStatement l_objPreparedStatement = null;
        // This plain Statement is shared by the follow-up queries and the table drop, and it is
        // closed again in finally.
        Statement statement = null;
        int l_iErrorCode = 0;
        String l_oErrorMessage = null;
        StringBuffer l_objOutputXml = null;
        
        {
            try
            {
		p_objXmlParser.getNoOfFields("Alarm");
		
		// Auto-commit is off so the alarm changes and the later table drop stay in one transaction
		// that the status decides.
		p_objConnection.setAutoCommit(false);
		String q = "Select PRTSetAlarmList(?,?,?)";
		l_objPreparedStatement = p_objConnection.prepareStatement(q);
		// UserDBId must parse as an integer; otherwise NumberFormatException makes the request
		// fail with -1012.
		l_objPreparedStatement.setInt(1, Integer.parseInt(p_objXmlParser.getValueOf("UserDBId")));
		l_objPreparedStatement.setString(2, DatabaseTransactionServer.hostName);
		
		StringBuffer buffAlarm = new StringBuffer(50);		
		int l_iNoofFields = p_objXmlParser.getNoOfFields("Alarm");
		// Each Alarm element becomes eight Char255-separated fields in the order Alarmtype,
		// ObjectType, ObjectId, UserIndex, ActionType, InformMode, Comment, GenerateAlarm, closed
		// by Char252, and all records are concatenated in document order.
		if(l_iNoofFields > 0) {
		    int iCurrPos = 0;
		    // Start and end offsets confine the field lookups to one Alarm element, and each next
		    // search begins at the previous end.
		    int iStartPos = p_objXmlParser.getStartIndex("Alarm", iCurrPos, 0);
		    int iEndPos = p_objXmlParser.getEndIndex("Alarm", iStartPos, 0);
		    for(int i=0; i< l_iNoofFields; i++) {
			buffAlarm.append(p_objXmlParser.getValueOf("Alarmtype", iStartPos, iEndPos));
			buffAlarm.append(JTSConstant.Char255);
			buffAlarm.append(p_objXmlParser.getValueOf("ObjectType", iStartPos, iEndPos));
			buffAlarm.append(JTSConstant.Char255);
			buffAlarm.append(p_objXmlParser.getValueOf("ObjectId", iStartPos, iEndPos));
			buffAlarm.append(JTSConstant.Char255);
			buffAlarm.append(p_objXmlParser.getValueOf("UserIndex", iStartPos, iEndPos));
			buffAlarm.append(JTSConstant.Char255);
			buffAlarm.append(p_objXmlParser.getValueOf("ActionType", iStartPos, iEndPos));
			buffAlarm.append(JTSConstant.Char255);
			buffAlarm.append(p_objXmlParser.getValueOf("InformMode", iStartPos, iEndPos));
			buffAlarm.append(JTSConstant.Char255);
			buffAlarm.append(p_objXmlParser.getValueOf("Comment", iStartPos, iEndPos));
			buffAlarm.append(JTSConstant.Char255);
			buffAlarm.append(p_objXmlParser.getValueOf("GenerateAlarm", iStartPos, iEndPos));
			buffAlarm.append(JTSConstant.Char252);
			iCurrPos = iEndPos;
			iStartPos = p_objXmlParser.getStartIndex("Alarm", iCurrPos, 0);
			iEndPos = p_objXmlParser.getEndIndex("Alarm", iStartPos, 0);
		    }
		}
		// With no Alarm elements the buffer is empty, and parameter 3 is bound as NULL.
		if(buffAlarm.length() <= 0){
		    l_objPreparedStatement.setNull(3, Types.LONGVARCHAR);
		} else {
		    l_objPreparedStatement.setString(3, buffAlarm.toString());
		}				
                l_objPreparedStatement.execute();

                String l_oMainCode = new String("NGOSetAlarms");
                l_objOutputXml = new StringBuffer();
                
                l_objOutputXml.append(p_objXmlGenerator.createOutputFile(l_oMainCode));
                
                ResultSet l_objResultSet = null;
                String l_oTempId = "";
                
                String l_strTemp = new String();
                String[] l_strFields;
                // Status stays -1 if the function yields no row or an empty string, which leads to
                // rollback and a reply with no Status element.
                int l_iStatus = -1; 
                l_objResultSet = l_objPreparedStatement.getResultSet();
                
                if(l_objResultSet != null)
                {
                    if (l_objResultSet.next())
                    {
                        l_strTemp = l_objResultSet.getString(1);
                        if(!l_strTemp.equals(""))
                        {
                            // Pattern.quote makes the separator a literal for the regex split, and
                            // the limit -1 keeps trailing empty fields, so a reply of status,
                            // separator, "1,2", separator splits into "0"-style status, "1,2" and
                            // "" instead of a shorter array.
                            l_strFields = l_strTemp.split(Pattern.quote(JTSConstant.Char255), -1);
                                          
                            l_strTemp = l_strFields[0];
                            l_iStatus = Integer.parseInt(l_strTemp.trim());
			    
			    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("Status", String.valueOf(l_iStatus)));
		
			    if(l_iStatus < 0)
			    {
				l_objOutputXml.append(p_objXmlGenerator.writeValueOf("Error", JTSDBError.getMessage(l_iStatus)));
			    } 
			    else
			    {
				// next tokens: the indexes of the alarms set, then the name of a table to read and drop
				statement = p_objConnection.createStatement();
				// The second token is placed inside IN (...), so it must be a list the database
				// accepts there. A reply without it throws ArrayIndexOutOfBoundsException, reported
				// as -1000.
				String p_iAlarms = l_strFields[1].trim();
				// An empty index list skips the join query and the SuccessAlarms section entirely.
				if(!p_iAlarms.equals("")){
				    // Columns are read back by position, so the XML element written for each
				    // position depends on this select-list order; reordering the list changes
				    // which value each element receives.
				    p_iAlarms = " SELECT\tA.AlarmIndex, A.AlarmType, A.ObjectType, A.ObjectId, A.ObjectName,"
					        + " A.UserIndex, A.ActionType, A.AlarmGenerated, A.AlarmDateTime, A.UserGenerated,"
					        + " A.SetByUser, A.DocumentType, A.InformMode, A.Comment, B.UserName"
					        + " FROM PDBAlarm A, PDBUser B WHERE\tA.AlarmIndex IN (" + p_iAlarms + ")"
					        + " AND A.UserIndex = B.UserIndex";
				    ResultSet resultSet = statement.executeQuery(p_iAlarms);
				    if(resultSet != null){
					l_objOutputXml.append("<SuccessAlarms>\n");
					while(resultSet.next())
					{
					    l_objOutputXml.append("<Alarm>\n");
					    l_strTemp = resultSet.getString(1);
					    // wasNull refers to the column just read, so a NULL column is passed to
					    // writeValueOf as null, and any other value is trimmed.
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("AlarmIndex", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(2);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("AlarmType", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(3);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("ObjectType", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(4);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("ObjectId", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(5);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("ObjectName", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(6);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("UserIndex", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(7);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("ActionType", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(8);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("AlarmGenerated", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(9);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("AlarmDateTime", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(10);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("UserName", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(11);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("SetByUser", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(12);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("DocumentType", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(13);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("InformMode", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(14);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("Comment", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(15);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("SetForUser", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_objOutputXml.append("</Alarm>\n");
					}
					l_objOutputXml.append("</SuccessAlarms>\n");
					resultSet.close();
				    }
				}
				// The third token is kept untrimmed; an empty value skips the Alarms section and
				// the drop.
				p_iAlarms = l_strFields[2];
				if(!p_iAlarms.equals(""))
				{
				    l_objOutputXml.append("<Alarms>\n");
				    ResultSet resultSet = statement.executeQuery(" SELECT * FROM  " + p_iAlarms);
				    if(resultSet != null){
					while(resultSet.next())
					{
					    l_objOutputXml.append("<Alarm>\n");
					    l_strTemp = resultSet.getString(1);
					    // Only the first character of the first two columns is kept, and a NULL
					    // value becomes the '\0' character.
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("AlarmType", String.valueOf(resultSet.wasNull() ? '\0' : l_strTemp.charAt(0))));
					    l_strTemp = resultSet.getString(2);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("ObjectType", String.valueOf(resultSet.wasNull() ? '\0' : l_strTemp.charAt(0))));
					    // getInt returns 0 for SQL NULL, so in these three elements a NULL cannot
					    // be told apart from a stored zero.
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("ObjectId", String.valueOf(resultSet.getInt(3))));
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("UserIndex", String.valueOf(resultSet.getInt(4))));
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("ActionType", String.valueOf(resultSet.getInt(5))));
					    l_strTemp = resultSet.getString(6);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("ObjectName", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_strTemp = resultSet.getString(7);
					    l_objOutputXml.append(p_objXmlGenerator.writeValueOf("SetForUser", resultSet.wasNull() ? null : l_strTemp.trim()));
					    l_objOutputXml.append("</Alarm>\n");
					}
					// Failures while closing, dropping or closing again are only logged, so they
					// do not turn an otherwise complete reply into an error; the drop belongs to
					// the open transaction and is committed or rolled back with it.
					try
					{
					    resultSet.close();
					    statement.execute(" DROP TABLE  " + p_iAlarms);
					    statement.close();
					}
					catch(Exception l_objEx)
					{
					    DatabaseTransactionServer.errorlog.debug("", l_objEx);
					}
				    }
				    l_objOutputXml.append("</Alarms>\n");
				}
			    }
			}
		    }
		}
		l_objOutputXml.append(p_objXmlGenerator.closeOutputFile("NGOSetAlarms"));
                
		// A status of zero or more keeps the alarm changes and the table drop; a negative status
		// discards both.
		if(l_iStatus >= 0) {
		    p_objConnection.commit();
		} else {
		    p_objConnection.rollback();
		}
            }
            catch(SQLException l_objSQLException)
            {
                DatabaseTransactionServer.errorlog.debug ("", l_objSQLException);
                l_iErrorCode = -1003;
                l_oErrorMessage = l_objSQLException.getMessage();
            }
            catch(NumberFormatException l_objNumberFormatException)
            {
                DatabaseTransactionServer.errorlog.debug("", l_objNumberFormatException);
                l_iErrorCode = -1012;
            }
            catch(NullPointerException l_objNullPointerException)
            {
                DatabaseTransactionServer.errorlog.debug ("", l_objNullPointerException);
                l_iErrorCode = -1001;
            }
            catch(Exception l_objException)
            {
                DatabaseTransactionServer.errorlog.debug("", l_objException);
                l_iErrorCode = 	-1000;
                l_oErrorMessage = l_objException.toString();
            }
            catch(Error l_objError)
            {
                DatabaseTransactionServer.errorlog.debug("", l_objError);
                l_iErrorCode = 	-1000;
                l_oErrorMessage = l_objError.toString();
            }
            finally
            {
                try{
                    // The finally rollback runs on every path; after a commit there is nothing
                    // left to undo, and after a failure it discards the pending work.
                    p_objConnection.rollback();
                    if(statement != null) {
			statement.close();
		    }
                    if(l_objPreparedStatement != null) {
			l_objPreparedStatement.close();
		    }
                }catch(Exception l_objEx)
                {
            	DatabaseTransactionServer.errorlog.debug("", l_objEx);
                 l_iErrorCode = -1000;
                 l_oErrorMessage = l_objEx.toString();
                }
		// A recorded error code is thrown in place of the reply; otherwise the reply XML built
		// above is returned.
		if(l_iErrorCode != 0)
		{    
		    throw new JTSException(l_iErrorCode, l_oErrorMessage);
		}
		return l_objOutputXml.toString();
            }
        }
    }
}
