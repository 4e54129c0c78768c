/*
 * Handles one request on a document action item. It reads values from the request XML, binds them
 * by position into the stored procedure PRTOperateActionItemExt, and turns the procedure's status
 * and result sets into response XML. The result sets must be read in this order: status, data
 * definition fields, Untouched reminders, Completed reminders, then old accesses and rights. After
 * the procedure, a text-type index value may be written straight into the data definition's DDT_
 * table, with a SystemRights section embedded in it or cut out of it; cut-out accesses and rights
 * are then restored through direct updates and the SetACL procedure. A duplicate-key error becomes
 * an error response, and other failures are logged and raised as JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Server transaction whose single entry point, execute, does all the work on the caller's
 * connection and with the caller's parser and generator; it keeps no state between calls.
 */
public class NGOOperateActionItemExt extends NGOServerInterface
{
      /**
       * Returns the response XML built by the generator. On failures other than a duplicate-key
       * error, it throws JTSException from the finally block after the statements are closed, so
       * nothing is returned in that case.
       */
      @Override
      public String execute(Connection connection, XMLParser parser, XMLGenerator generator) throws JTSException
      {
            // Message carried by the JTSException; it stays null for the number-format and
            // null-pointer failures.
            String error = null;
            StringBuffer outputStrBuffer = null;
            int status = 0;
            ResultSet resultSet = null;
            CallableStatement statement = null;
            PreparedStatement pstmt1,pstmt2;
            pstmt1 = pstmt2 = null;
            // Nonzero means the finally block throws; the duplicate-key path leaves it at 0 so an
            // error response is returned instead.
            int errnum = 0;
            int userDBId = 0;
            // Document index returned in the procedure's first result set; it selects the row for
            // the text-field update further down.
            int docIndex = 0;
            int noOfRows = 0;
            // Becomes 1 only when RightFlag starts with Y and at least one attachment was sent; it
            // decides whether the access and right result sets are read.
            int accessFlag = 0;
            try
            {
                  String datadefName = null;
                  String datadefComment = null;
                  String cabinetName = parser.getValueOf("CabinetName");
                  String temp;
                  // Parameters are bound by position from 1 to 65, so each index below must match
                  // the procedure's parameter order. Index values use 14 to 43, the Untouched
                  // reminder uses 46 to 49, 58 to 60 and 64, and the Completed reminder uses 50 to
                  // 53, 61 to 63 and 65.
                  statement = connection.prepareCall("exec PRTOperateActionItemExt "
                               +"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");

                  // UserDBId must be numeric; an empty or non-numeric value ends in
                  // NumberFormatException and error code -1012.
                  userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
                  statement.setInt(1,userDBId);
                  // The procedure receives the host name of this server as its second argument.
                  statement.setString(2, DatabaseTransactionServer.hostName.trim());
                  // incoming parameters
                  temp = parser.getValueOf("CurrentDateTime");
                  // Throughout the method, an empty request value is bound as SQL NULL instead of
                  // as an empty string.
                  if (temp .equals("")){
                        statement.setNull(3, Types.CHAR);
                  }
                  else{
                        statement.setString(3, temp.trim());
                  }
                  temp = parser.getValueOf("DocumentName");
                  if (temp .equals("")){
                        statement.setNull(4, Types.CHAR);
                  }
                  else{
                        statement.setString(4, temp);
                  }
                  temp = parser.getValueOf("DocumentIndex");
                  // A missing, zero or negative DocumentIndex is sent as NULL. For example, "0"
                  // gives documentIndex 0 and a NULL parameter 5.
                  int documentIndex = temp.equals("") ? 0 : Integer.parseInt(temp);
                 if(documentIndex>0)
                 {
                 	statement.setInt(5, documentIndex);
                 }
                 else
                 {
                 	statement.setNull(5, Types.INTEGER);
                 }
                  temp = parser.getValueOf("DocumentType");
                  if (!temp .equals("")){
                        statement.setString(6, temp.trim());
                  }
                  else{
                        statement.setNull(6, Types.CHAR);
                  }
                  temp = parser.getValueOf("FromUser");
                  // A FromUser or ToUser of 0, including a missing value, is sent as NULL.
                  int fromUser = temp .equals("") ? 0 : Integer.parseInt(temp);
                  if (fromUser != 0) {
                        statement.setInt(7, fromUser);
                  }
                  else {
                        statement.setNull(7, Types.INTEGER);
                  }
                  temp = parser.getValueOf("ToUser");
                  int toUser = temp .equals("") ? 0 : Integer.parseInt(temp);
                  if (toUser != 0) {
                        statement.setInt(8, toUser);
                  }
                  else {
                        statement.setNull(8, Types.INTEGER);
                  }
                  temp = parser.getValueOf("RightFlag");
                  if (!temp .equals("")){
                        statement.setString(9, temp.trim());
                  }
                  else{
                        statement.setNull(9, Types.CHAR);
                  }
                  // Only the first character of RightFlag counts; with no value the flag is 'N',
                  // so accessFlag stays 0.
                  char accessRight = temp.equals("") ? 'N' : temp.charAt(0);
                  int noOfFields = parser.getNoOfFields("Cc");
                  StringBuffer tmpString = null;
                  // Every Cc value is followed by a comma, so Cc values 3 and 8 produce "3,8," and
                  // no Cc values give a NULL parameter 10.
                  if(noOfFields > 0)
                  {
                  	tmpString = new StringBuffer(500);
                  	tmpString.append(parser.getFirstValueOf("Cc"));
			    			        tmpString.append(",");
			    			        for(int iCnt=1;iCnt<noOfFields;iCnt++)
			    			        {
			    			        	tmpString.append(parser.getNextValueOf("Cc"));
			    			        	tmpString.append(",");
			    				}
			    				statement.setString(10,tmpString.toString());
                  }
                  else
                  {
                        statement.setNull(10, Types.CHAR);
                  }
                  noOfFields = 0;
                  int startIndex = 0;
                  int endIndex = 0;
                  noOfFields = parser.getNoOfFields("Attachment");
                  StringBuffer attachmentString = null;
                  // Each Attachment element becomes "ObjectType#ObjectIndex," with a trailing
                  // comma. For example, a document 15 and a folder 7 could give "D#15,F#7,".
                  if (noOfFields != 0) {
                        attachmentString = new StringBuffer(500);
                        for (int i=0; i<noOfFields; i++) {
                              // Each search starts at the end of the previous element, so the loop
                              // visits the Attachment elements one after another instead of
                              // re-reading the first.
                              startIndex = parser.getStartIndex("Attachment", endIndex, 0);
                              endIndex = parser.getEndIndex("Attachment", startIndex, 0);
                              attachmentString.append(parser.getValueOf("ObjectType", startIndex, endIndex) + "#" + parser.getValueOf("ObjectIndex", startIndex, endIndex) + ",");
                        }
                        statement.setString(11, attachmentString.toString());
                  }
                  else {
                        statement.setNull(11, Types.CHAR);
                  }
                  temp = parser.getValueOf("DataDefIndex");
                  // A missing DataDefIndex is sent as 0; the text-field update later runs only for
                  // a nonzero value.
                  int datadefIndex = temp.equals("") ? 0 : Integer.parseInt(temp);
                  statement.setInt(12,datadefIndex);
                  temp = parser.getValueOf("FolderIndex");
                  // A missing FolderIndex becomes -2, which is sent as NULL at parameter 44, while
                  // an explicit -1 is passed through as -1.
                  int folderIndex = temp.equals("") ? -2 : Integer.parseInt(temp);


                  int indexId = 0;
		  // Holds the encoded id/value pairs for all fields; it is cut into 255-character chunks
		  // while fields are added.
		  StringBuffer fieldsForTable=new StringBuffer(500);
                  // Holds only the text-type fields with their real values, for the direct update
                  // of the DDT_ table after the procedure.
                  StringBuffer fieldsForTextField = new StringBuffer(500);
                  char indexType;
                 
                  startIndex = 0;
                  endIndex = 0;
                  noOfFields = parser.getNoOfFields("Field");
                  int indexValueCount = 0;
                  // The procedure gets the field count in parameter 13, separate from the chunked
                  // values.
                  statement.setInt(13, noOfFields);
                  if(noOfFields > 0) {
                        for (int i = 0; i < noOfFields; i++) {
                              startIndex = parser.getStartIndex("Field", endIndex, 0);
                              endIndex = parser.getEndIndex("Field", startIndex, 0);
                              // IndexId must be numeric and IndexType must be non-empty; otherwise
                              // the exception lands in the outer catch blocks and the request
                              // fails with a JTSException.
                              indexId = Integer.parseInt(parser.getValueOf("IndexId",startIndex, endIndex));
                              indexType = (parser.getValueOf("IndexType", startIndex, endIndex)).charAt(0);
                              temp = parser.getValueOf("IndexValue",startIndex, endIndex).trim();

				// Text field values are passed to the proc as blank and kept separately
				// for the update of the data definition table.
				if (indexType == 'T' || indexType == 't')
				{
					// Each pair is encoded as id, the Char255 separator, value and the Char252
					// separator, the same layout used for fieldsForTable.
					fieldsForTextField.append(indexId);
					fieldsForTextField.append(JTSConstant.Char255);
					fieldsForTextField.append(temp);
					fieldsForTextField.append(JTSConstant.Char252);

                                        fieldsForTable.append(indexId);
                                        fieldsForTable.append(JTSConstant.Char255);
                                        fieldsForTable.append(" ");
                                        fieldsForTable.append(JTSConstant.Char252);
				}
				else
				{
					fieldsForTable.append(indexId);
					fieldsForTable.append(JTSConstant.Char255);
					fieldsForTable.append(temp);
					fieldsForTable.append(JTSConstant.Char252);
				}
                        
                              // The whole accumulated buffer is re-split after every field, so
                              // chunks run across field boundaries. For example, 600 characters
                              // fill parameters 14 and 15 with 255 each and leave 90 characters in
                              // the buffer for later fields.
                              String tmpStr = fieldsForTable.toString();
                              // index values are passed in chunks of 255 characters
                              while (tmpStr.length()>=255) {
                                    try {
                                          // indexValueCount counts the chunks already bound, so
                                          // the next chunk goes to the next free parameter.
                                          statement.setString(14+indexValueCount++, tmpStr.substring(0,255));
                                          fieldsForTable = new StringBuffer(255);
                                          fieldsForTable.append(tmpStr.substring(255));
                                          tmpStr = fieldsForTable.toString();
                                    }
                                    catch(StringIndexOutOfBoundsException sbe) {
                                          fieldsForTable = new StringBuffer(255);
                                          tmpStr = "";
                                    }
                              }
                        }
                       

                  }
                  // index value chunks use the parameters 14 to 43
                  if (14 + indexValueCount < 44) {
                        // The remainder shorter than 255 characters is bound as the last chunk,
                        // and every unused chunk parameter up to 43 is set to NULL. With 2 full
                        // chunks and a remainder, parameters 14 to 16 are set and 17 to 43 are
                        // NULL.
                        if (fieldsForTable != null && fieldsForTable.length()>0) { //if index value string is not completed yet
                              statement.setString(14 + indexValueCount++, fieldsForTable.toString());
                        }
                        for(int i = 14 + indexValueCount; i< 44; i++) {
                              statement.setNull(i, Types.CHAR);
                        }
                  }
                  // Values below -1 mean no folder was given.
                  if(folderIndex < -1) {
                        statement.setNull(44, Types.INTEGER);
                  }
                  else {
                        statement.setInt(44, folderIndex);
                  }

                  temp = parser.getValueOf("DeleteAllReferences");
                  // The flag is passed on as sent, trimmed, or as NULL; only its first character
                  // decides the delete handling further down.
                  String deleteAllReferencesFlag = temp.equals("") ? null : temp.trim();
                  statement.setString(45, deleteAllReferencesFlag);
                  char deleteAllReferences = deleteAllReferencesFlag == null ? 'N' : deleteAllReferencesFlag.charAt(0);
                  // reminder of the "Untouched" tag
                  startIndex = parser.getStartIndex("Untouched", 0, 0);
                  endIndex = parser.getEndIndex("Untouched", startIndex, 0);
                  temp = parser.getValueOf("ReminderIndex", startIndex, endIndex);
                  int reminderIndex = temp.equals("") ? -1 : Integer.parseInt(temp);
                  // A ReminderIndex of -1 or lower, or a missing one, is sent as NULL.
                  if(reminderIndex <= -1)
                        statement.setNull(46, Types.INTEGER);
                  else
                        statement.setInt(46, reminderIndex);
                  temp = parser.getValueOf("UserToBeReminded",startIndex, endIndex);
                  int userToBeReminded = temp.equals("") ? 0 : Integer.parseInt(temp);
                  // A UserToBeReminded of 0 or lower, or a missing one, is sent as NULL.
                  if(userToBeReminded <= 0)
                        statement.setNull(47, Types.INTEGER);
                  else
                        statement.setInt(47, userToBeReminded);
                  temp = parser.getValueOf("ReminderDateTime",startIndex, endIndex);

                  if(temp.equals(""))
                        statement.setNull(48, Types.CHAR);
                  else
                        statement.setString(48, temp);
                  temp = parser.getValueOf("Message",startIndex, endIndex);
                  if(temp.equals(""))
                        statement.setNull(49, Types.CHAR);
                  else
                        statement.setString(49, temp);
                  // The flag parameters of this reminder are not next to its other values; they
                  // sit at 58, 59, 60 and 64.
                  temp = parser.getValueOf("MailFlag",startIndex, endIndex);
                  if(temp.equals(""))
                        statement.setNull(58, Types.CHAR);
                  else
                        statement.setString(58, temp);
                  temp = parser.getValueOf("FaxFlag",startIndex, endIndex);
                  if(temp.equals(""))
                        statement.setNull(59, Types.CHAR);
                  else
                        statement.setString(59, temp);
                  temp = parser.getValueOf("ReminderType",startIndex, endIndex);
                  if(temp.equals(""))
                        statement.setNull(60, Types.CHAR);
                  else
                        statement.setString(60, temp);
                  temp = parser.getValueOf("InformMode",startIndex, endIndex);
                  if(temp.equals(""))
                        statement.setNull(64, Types.CHAR);
                  else
                        statement.setString(64, temp);

                  // reminder of the "Completed" tag
                  startIndex = 0;
                  endIndex = 0;
                  // Positions are reset so the Completed element is searched from the start of the
                  // document.
                  startIndex = parser.getStartIndex("Completed", 0, 0);
                  endIndex = parser.getEndIndex("Completed", startIndex, 0);
                  temp = parser.getValueOf("ReminderIndex", startIndex, endIndex) ;
                  reminderIndex = temp.equals("") ? -1 : Integer.parseInt(temp);
                  if(reminderIndex <= -1)
                        statement.setNull(50, Types.INTEGER);
                  else
                        statement.setInt(50, reminderIndex);

                  temp = parser.getValueOf("UserToBeReminded",startIndex, endIndex);
                  userToBeReminded = temp.equals("") ? 0 : Integer.parseInt(temp);
                  if(userToBeReminded <= 0)
                        statement.setNull(51, Types.INTEGER);
                  else
                        statement.setInt(51, userToBeReminded);
                  temp = parser.getValueOf("ReminderDateTime",startIndex, endIndex);
                  if(temp.equals(""))
                        statement.setNull(52, Types.CHAR);
                  else
                        statement.setString(52, temp);

                  temp = parser.getValueOf("Message",startIndex, endIndex);
                  if(temp.equals(""))
                        statement.setNull(53, Types.CHAR);
                  else
                        statement.setString(53, temp);

                  // The flag parameters of the Completed reminder are 61, 62, 63 and 65.
                  temp = parser.getValueOf("MailFlag",startIndex, endIndex);
                  if(temp.equals(""))
                        statement.setNull(61, Types.CHAR);
                  else
                        statement.setString(61, temp);
                  temp = parser.getValueOf("FaxFlag",startIndex, endIndex);
                  if(temp.equals(""))
                        statement.setNull(62, Types.CHAR);
                  else
                        statement.setString(62, temp);

                  temp = parser.getValueOf("ReminderType",startIndex, endIndex);
                  if(temp.equals(""))
                        statement.setNull(63, Types.CHAR);
                  else
                        statement.setString(63, temp);

                  temp = parser.getValueOf("InformMode",startIndex, endIndex);
                  if(temp.equals(""))
                        statement.setNull(65, Types.CHAR);
                  else
                        statement.setString(65, temp);
                  temp = parser.getValueOf("ActionGroupId");
                  // A missing ActionGroupId becomes -1 and is sent as NULL, while 0 is passed
                  // through.
                  int actionGrp = temp.equals("") ? -1 : Integer.parseInt(temp);
                  if (actionGrp > -1)
                        statement.setInt(54, actionGrp);
                  else
                        statement.setNull(54, Types.INTEGER);

                  temp = parser.getValueOf("ActionType");
                  String actionType = temp.equals("") ? null : temp.trim();
                  if (actionType != null && !actionType .equals(""))
                        statement.setString(55, actionType);
                  else
                        statement.setNull(55, Types.CHAR);

                  temp = parser.getValueOf("TrackNumber");
                  if (temp .equals(""))
                        statement.setNull(56, Types.CHAR);
                  else
                        statement.setString(56, temp);
                  temp = parser.getValueOf("Coordinator");
                  if (temp .equals(""))
                        statement.setNull(57, Types.CHAR);
                  else
                        statement.setString(57, temp);
                  // The query timeout is taken from the server properties for the requested
                  // cabinet.
                  statement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
                  if((accessRight == 'Y' || accessRight == 'y') && attachmentString != null && attachmentString.length()>0 )
                  	accessFlag = 1;
                  // The procedure's result sets are read one after another with getMoreResults, so
                  // the reading blocks below must stay in the order in which the procedure returns
                  // them.
                  statement.execute();   // executing the procedure
                  outputStrBuffer = new StringBuffer(500);
                  int fieldsstartidx=0;
			      outputStrBuffer.append(generator.createOutputFile("NGOOperateActionItemExt"));
                  // The first result set carries the status in column 1 and the document index in
                  // column 2.
                  resultSet = statement.getResultSet(); // resultset containing returned status
                  if(resultSet != null && resultSet.next()) {
                        status = resultSet.getInt(1);
                        outputStrBuffer.append(generator.writeValueOf("Status", String.valueOf(status))); // Writing output in the xml format
                  }

                  // A negative status adds an Error element, and the later result-set blocks are
                  // skipped because they test status >= 0.
                  if (status < 0) {
                        outputStrBuffer.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, connection,userDBId)));   // Error message if bad status
                  }



                  if (status >= 0) {
                        temp = resultSet.getString(2);
                        // A NULL document index becomes 0.
                        docIndex = resultSet.wasNull() ? 0 : Integer.parseInt(temp);
                        outputStrBuffer.append(generator.writeValueOf("DocumentIndex", String.valueOf(docIndex)));
                        // The data definition rows repeat its name and comment in columns 1 and 2,
                        // so the values of the last row are the ones written into the header.
                        if (statement.getMoreResults()) {   // Datadef definition returned
                              resultSet = statement.getResultSet();
                              outputStrBuffer.append("<DataDefinition>\n");
                              // Remembers where the Fields element starts so that the data
                              // definition header can be inserted there once its name and comment
                              // are known.
                              fieldsstartidx=outputStrBuffer.length();
                              outputStrBuffer.append("<Fields>\n");
                              while(resultSet.next()) {
                                    temp = resultSet.getString(1);
                                    datadefName = resultSet.wasNull() ? "" : temp.trim();
                                    temp = resultSet.getString(2);
                                    datadefComment = resultSet.wasNull() ? "" : temp.trim();


                                    outputStrBuffer.append("<Field>\n");    // Field level

                                    outputStrBuffer.append(generator.writeValueOf("IndexId", String.valueOf (resultSet.getInt(3))));    // Filling XML
                                    temp = resultSet.getString(4);
                                    outputStrBuffer.append(generator.writeValueOf("IndexName", resultSet.wasNull() ? "" : temp.trim()));

                                    temp = resultSet.getString(5);
                                    outputStrBuffer.append(generator.writeValueOf("IndexType", resultSet.wasNull() ? null : temp.trim()));
                                    outputStrBuffer.append(generator.writeValueOf("IndexLength", String.valueOf(resultSet.getInt(6))));
                                    outputStrBuffer.append(generator.writeValueOf("IndexAttribute", String.valueOf(resultSet.getInt(7))));
                                    temp = resultSet.getString(8);
                                    outputStrBuffer.append(generator.writeValueOf("UserUpdatable", resultSet.wasNull() ? null : temp.trim()));
                                    temp = resultSet.getString(9);
                                    outputStrBuffer.append(generator.writeValueOf("Pickable", resultSet.wasNull() ? null : temp.trim()));

                                    outputStrBuffer.append("</Field>\n");  // end of Field tag
                              }
                              outputStrBuffer.append("</Fields>\n");
                              outputStrBuffer.append("</DataDefinition>\n");
                        }
                  }
        		// The header is built after the rows because the name and comment only come from
        		// the rows.
        		StringBuffer ddStrBuffer = new StringBuffer(500);
        		ddStrBuffer.append(generator.writeValueOf("DataDefIndex", String.valueOf(datadefIndex)));
        		ddStrBuffer.append(generator.writeValueOf("DataDefName", datadefName));
        		ddStrBuffer.append(generator.writeValueOf("Comment", datadefComment));
        		// fieldsstartidx stays 0 when no data definition result set came back, and then
        		// the header is not inserted at all. Otherwise DataDefIndex, DataDefName and
        		// Comment go right after the opening DataDefinition tag, ahead of Fields.
        		if (fieldsstartidx > 0)
        		      outputStrBuffer.insert(fieldsstartidx,ddStrBuffer.toString());

                  // Because of short-circuit evaluation, getMoreResults is called only for a
                  // non-negative status, which keeps the result-set order when an error occurs.
                  if (status >= 0 && statement.getMoreResults()) {
                        resultSet = statement.getResultSet();
                        outputStrBuffer.append("<Untouched>\n");
                        while(resultSet.next()) {
                              outputStrBuffer.append(generator.writeValueOf("ReminderIndex", String.valueOf(resultSet.getInt(1))));
                              outputStrBuffer.append(generator.writeValueOf("UsertoBeReminded", String.valueOf(resultSet.getInt(2))));
                              temp = resultSet.getString(3);
                              outputStrBuffer.append(generator.writeValueOf("ReminderDateTime", resultSet.wasNull() ? null : temp.trim()));
                              temp = resultSet.getString(4);
                              outputStrBuffer.append(generator.writeValueOf("Message", resultSet.wasNull() ? null : temp.trim()));
                              temp = resultSet.getString(5);
                              outputStrBuffer.append(generator.writeValueOf("ReminderType", resultSet.wasNull() ? null : temp.trim()));
                              temp = resultSet.getString(6);
                              outputStrBuffer.append(generator.writeValueOf("MailFlag", resultSet.wasNull() ? null : temp.trim()));
                              temp = resultSet.getString(7);
                              outputStrBuffer.append(generator.writeValueOf("FaxFlag", resultSet.wasNull() ? null : temp.trim()));
                        }
                        outputStrBuffer.append("</Untouched>\n");
                  }

                  // The Completed result set has the same seven columns as the Untouched one.
                  if (status >= 0 && statement.getMoreResults()) {
                        resultSet = statement.getResultSet();
                        outputStrBuffer.append("<Completed>\n");
                        while(resultSet.next()) {
                              outputStrBuffer.append(generator.writeValueOf("ReminderIndex", String.valueOf(resultSet.getInt(1))));
                              outputStrBuffer.append(generator.writeValueOf("UsertoBeReminded", String.valueOf(resultSet.getInt(2))));
                              temp = resultSet.getString(3);
                              outputStrBuffer.append(generator.writeValueOf("ReminderDateTime", resultSet.wasNull() ? null : temp.trim()));
                              temp = resultSet.getString(4);
                              outputStrBuffer.append(generator.writeValueOf("Message", resultSet.wasNull() ? null : temp.trim()));
                              temp = resultSet.getString(5);
                              outputStrBuffer.append(generator.writeValueOf("ReminderType", resultSet.wasNull() ? null : temp.trim()));
                              temp = resultSet.getString(6);
                              outputStrBuffer.append(generator.writeValueOf("MailFlag", resultSet.wasNull() ? null : temp.trim()));
                              temp = resultSet.getString(7);
                              outputStrBuffer.append(generator.writeValueOf("FaxFlag", resultSet.wasNull() ? null : temp.trim()));
                        }
                        outputStrBuffer.append("</Completed>\n");
                  }

                  // old accesses and rights of the attached objects

                  StringBuffer tmpBuff = new StringBuffer(500);
                  
                  // Old accesses and rights are read only when accessFlag is set and not all
                  // references are being deleted. They go into tmpBuff and not into the response,
                  // and are later embedded in the text field's SystemRights section.
                  if (status >= 0  && accessFlag != 0 && (deleteAllReferences != 'Y' && deleteAllReferences != 'y')) {

                        // Each access row gives the object type, object index and old access type.
                        if (statement.getMoreResults()) {            // Access Table Rows return
                              resultSet = statement.getResultSet();
                              while(resultSet.next()) {
                                    tmpBuff.append("<Access>\n");      //Opening Access TAG
                                    // Writing value
                                    tmpBuff.append(generator.writeValueOf("ObjectType", resultSet.getString(1).trim()));
                                    tmpBuff.append(generator.writeValueOf("ObjectIndex", String.valueOf(resultSet.getInt(2))));
                                    tmpBuff.append(generator.writeValueOf("OldAccessType", resultSet.getString(3).trim()));
                                    tmpBuff.append("</Access>\n");     //Closing Access TAG
                              }
                        }
                        // The right result set follows the access result set; each row gives
                        // object type, object index, user index and old rights.
                        if (statement.getMoreResults()) {                    //Right table rows return
                              resultSet = statement.getResultSet();
                              while(resultSet.next()) {
                                    tmpBuff.append("<Right>\n");              //Opening Rights TAG
                                    // Writing value
                                    tmpBuff.append(generator.writeValueOf("ObjectType", resultSet.getString(1).trim()));
                                    tmpBuff.append(generator.writeValueOf("ObjectIndex", String.valueOf(resultSet.getInt(2))));
                                    tmpBuff.append(generator.writeValueOf("UserIndex",String.valueOf(resultSet.getInt(3))));
                                    temp = resultSet.getString(4);
                                    // A NULL old rights value is stored as "D".
                                    tmpBuff.append(generator.writeValueOf("OldRights", resultSet.wasNull() ? "D" : temp.trim()) );
                                    tmpBuff.append("</Right>\n");                  // Closing Right TAG
                              }
                        }
                  }
                  
                  // The procedure statement is closed before the other statements are prepared,
                  // and it is set to null so the finally block does not close it again.
                  statement.close();
                  statement = null;

                  // update of the text field in the data definition table

                  String accessRightsDel = "";
                  int appendIndexStrLen =0;
                  if(fieldsForTextField != null) {
                       appendIndexStrLen= fieldsForTextField.length();
                  }

                  // The direct update runs only for a status of exactly 0, a nonzero data
                  // definition and at least one text field. The table is DDT_ followed by the data
                  // definition index, so DataDefIndex 12 gives DDT_12.
                  if (appendIndexStrLen > 0  && status == 0 && datadefIndex!=0) {
                      String tableName = "DDT_"+datadefIndex;
                      String columnName = null;
                        // Only the first text field is used. The first token is its IndexId, so
                        // IndexId 7 gives column FIELD_7.
                        StringTokenizer stringToken = new StringTokenizer(fieldsForTextField.toString(), JTSConstant.Char255);
                        if(stringToken.hasMoreTokens()) {
                            columnName = stringToken.nextToken();
                            columnName = "FIELD_"+columnName;
                        }
                        String dynamicText = "";
                        if(stringToken.hasMoreTokens()) {
                              dynamicText = stringToken.nextToken();
                              // The second token runs up to the next Char255 separator, which
                              // comes after the Char252 separator and the next field's id, so it
                              // is cut at the Char252 separator to leave just the value.
                              int sepIdx = dynamicText.indexOf(JTSConstant.Char252);
                              if (sepIdx >= 0) {
                                    dynamicText = dynamicText.substring(0, sepIdx);
                              }

                              if(!tmpBuff.toString().equals("") ) {
                                    // place the old accesses and rights inside the SystemRights section of the field
                                    if(dynamicText.toUpperCase(Locale.ENGLISH).indexOf("<SYSTEMRIGHTS>") >= 0) {
                                          // The access and right elements are inserted right after
                                          // the opening SystemRights tag, found regardless of
                                          // case. If the field has no such tag, a new SystemRights
                                          // section is appended at the end.
                                          dynamicText = dynamicText.substring(0,dynamicText.toUpperCase(Locale.ENGLISH).indexOf("<SYSTEMRIGHTS>")+ (new String("<SYSTEMRIGHTS>")).length()) + tmpBuff.toString() + dynamicText.substring( dynamicText.toUpperCase(Locale.ENGLISH).indexOf("<SYSTEMRIGHTS>")+ (new String("<SYSTEMRIGHTS>")).length());
                                    }
                                    else
                                          dynamicText = dynamicText + "<SystemRights>\n"+ tmpBuff.toString() +"\n</SystemRights>";
                              }

                              // If delete option is selected then cut the SystemRights section out of the field and keep it
                              if(deleteAllReferences == 'Y' || deleteAllReferences == 'y') {
                                    try {
                                          // The section from the opening SystemRights tag to the
                                          // end of its closing tag is saved in accessRightsDel and
                                          // removed from the field. If either tag is missing, the
                                          // substring call throws, the empty catch leaves the text
                                          // unchanged, and accessRightsDel stays empty.
                                          int startTag = dynamicText.toUpperCase(Locale.ENGLISH).indexOf("<SYSTEMRIGHTS>");
                                          int endTag =  dynamicText.toUpperCase(Locale.ENGLISH).indexOf("</SYSTEMRIGHTS>")+ (new String("</SYSTEMRIGHTS>")).length();
                                          // storing the system rights part of field
                                          accessRightsDel = dynamicText.substring(startTag,endTag);
                                          dynamicText = dynamicText.substring(0,startTag) + dynamicText.substring(endTag);
                                    }
                                    catch (Exception e) {
                                    }
                              }
                        }
                        // The row updated is the document row whose foldDocIndex equals the
                        // document index returned by the procedure.
                        pstmt1 = connection.prepareStatement("UPDATE " + tableName + " SET " + columnName + " = ? WHERE foldDocFlag = 'D'  AND foldDocIndex = ?");
                        // The text is passed as a character stream of its own length; an empty
                        // text clears the column with a CLOB NULL.
                        if(!dynamicText.equals("")) {
                              pstmt1.setCharacterStream(1, new StringReader(dynamicText), dynamicText.length());
                        }
                        else {
                              pstmt1.setNull(1, Types.CLOB);
                        }
                        pstmt1.setInt(2, docIndex);
                        pstmt1.executeUpdate();
                        pstmt1.close();
                        pstmt1 = null;
                  }

                  // From here the parser reads the saved SystemRights section instead of the
                  // request, so no request values can be read after this point. The access types
                  // are restored first, then the rights.
                  if(status >= 0 && (deleteAllReferences == 'Y' || deleteAllReferences == 'y'))  // Restore the old accesses and rights
                  {
                        parser.setInputXML(accessRightsDel);
                        startIndex = 0;
                        endIndex = 0;

                        noOfRows = parser.getNoOfFields("Access") ;
                        for(int iCounter=0; iCounter<noOfRows; iCounter++)
                        {
                              startIndex = parser.getStartIndex("Access", endIndex, 0);
                              endIndex = parser.getEndIndex("Access", startIndex, 0);
                              // The statement from the previous row is closed before a new one is
                              // prepared, because the target table can change from row to row.
                              if(pstmt1 != null) {
                                    pstmt1.close();
                              }

                              // Object type R updates the document table; any other type updates
                              // the folder table.
                              if(parser.getValueOf("ObjectType", startIndex, endIndex).equalsIgnoreCase("R"))
                              {
                                    pstmt1 = connection.prepareStatement("UPDATE PDBDOCUMENT SET ACCESSTYPE = ? WHERE DOCUMENTINDEX = ? ");
                              }
                              else
                              {
                                    //Update PDBFolder Tree
                                    pstmt1 = connection.prepareStatement("UPDATE PDBFOLDER SET ACCESSTYPE = ? WHERE FOLDERINDEX = ? ");
                              }
                              pstmt1.setString(1, parser.getValueOf("OldAccessType",startIndex, endIndex));
                              pstmt1.setString(2, parser.getValueOf("ObjectIndex",startIndex, endIndex));
                              pstmt1.executeUpdate();
                        }

                        if(pstmt1 != null) {
                              pstmt1.close();
                              pstmt1 = null;
                        }
                        String RightStream = "";     // rights stream of one object (object type # object index)
                        String RightKeyValue = "";
                        startIndex = 0;
                        endIndex = 0;
                        noOfRows = parser.getNoOfFields("Right") ;
                        if(noOfRows>0)
                        {
                              // The rights are grouped by "type#index", so each object gets one
                              // SetACL call. For example, two rows for D#5 with users 3 and 4 give
                              // one value holding both "U" entries, each made of user, the Char255
                              // separator, rights and the Char252 separator.
                              Hashtable rightsStream = new Hashtable();
                              String value = "";
                              for(int i=0; i<noOfRows; i++) {
                                    startIndex = parser.getStartIndex("Right", endIndex, 0);
                                    endIndex = parser.getEndIndex("Right", startIndex, 0);
                                    RightKeyValue = parser.getValueOf("ObjectType", startIndex, endIndex) + "#" + parser.getValueOf("ObjectIndex", startIndex, endIndex);
                                    value = (String) rightsStream.get(RightKeyValue);

                                    if(value != null)
                                    {
                                          RightStream = value + "U" + JTSConstant.Char255 + parser.getValueOf("UserIndex", startIndex, endIndex) + JTSConstant.Char255 + parser.getValueOf("OldRights",  startIndex, endIndex) + JTSConstant.Char252;
                                    }
                                    else {
                                          RightStream = "U" + JTSConstant.Char255 + parser.getValueOf("UserIndex", startIndex, endIndex) + JTSConstant.Char255 + parser.getValueOf("OldRights", startIndex, endIndex) + JTSConstant.Char252;
                                    }
                                    rightsStream.put(RightKeyValue,RightStream);
                              }
                              // One prepared call is reused for every object; Hashtable iteration
                              // order is not defined, so objects are processed in no fixed order.
                              statement = connection.prepareCall("exec SetACL ?,?,?,?,?,?,?,?");
                              StringTokenizer tokenizer = null;
                              Iterator iterator = rightsStream.entrySet().iterator();
                              Map.Entry kvPairs =null;
                              while(iterator.hasNext()){
                                    kvPairs = (Map.Entry) iterator.next();
                                    // The key is split back at "#": the first token is the object
                                    // type and the second must be a numeric object index.
                                    tokenizer =new StringTokenizer((String) kvPairs.getKey(), "#");


                                    // Only parameters 3 to 5 change per object; 1, 2, 6 and 7 are
                                    // fixed, and output parameter 8 is registered but never read.
                                    statement.setInt(1,1);
                                    statement.setInt(2,0);
                                    statement.setString(3,tokenizer.nextToken());
                                    statement.setInt(4, Integer.parseInt(tokenizer.nextToken()));
                                    statement.setString(5, (String)kvPairs.getValue());
                                    statement.setString(6, "N");
                                    statement.setString(7, "D");

                                    statement.registerOutParameter(8, Types.INTEGER);
                                    statement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
                                    statement.execute();
                              }
                              statement.close();
                              statement = null;
                        }
                  }
                  // On success the response is closed here; on the paths that raise an exception
                  // this line is never reached.
                  outputStrBuffer.append(generator.closeOutputFile("NGOOperateActionItemExt"));
            }
            catch(SQLException sqle) {
                  // Error code 0 means the driver gave no vendor code, so the message is taken
                  // from JTSSQLError for the SQL state, with the state appended.
                  if(sqle.getErrorCode() == 0) {
                        error = new JTSSQLError(sqle.getSQLState()).getMessage()+"(SQL State : "+sqle.getSQLState()+")";
                  }
                  else {
                        error = sqle.getMessage();
                  }

                  // 2627 is the SQL Server duplicate key error. For a message with "constraint
                  // 'PK_X'" and "object 'dbo.T'", the constraint name is PK_X and the table name
                  // is T.
                  if(sqle.getErrorCode()==2627)
                  {
                        // constraint name and table name are the first two quoted names of the message
                        String errorTemp = error.substring(error.indexOf("'")+1);
                        String ConstraintName = errorTemp.substring(0, errorTemp.indexOf("'"));
                        errorTemp = errorTemp.substring(errorTemp.indexOf("'")+1);
                        errorTemp = errorTemp.substring(errorTemp.indexOf("'")+1);
                        String tablename = errorTemp.substring(0, errorTemp.indexOf("'"));
                        tablename = tablename.substring(tablename.lastIndexOf('.') + 1);
                        // Whatever was built before the error is dropped and a fresh response is
                        // started; errnum stays 0, so this error response is returned rather than
                        // thrown.
                        outputStrBuffer = new StringBuffer(500);
                        outputStrBuffer.append(generator.createOutputFile("NGOOperateActionItemExt"));
                        try
                        {
                              String fieldName = new String();
                              String query="SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS"+ " A, INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE B"+" WHERE"+"\tB.TABLE_NAME = ?"+
                                    " AND\tA.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND"+
                                    "     A.CONSTRAINT_NAME= ?"; 
                              // Looks up the column covered by the violated constraint on that
                              // table; fieldName stays empty when nothing is found.
                              pstmt2= connection.prepareStatement(query);
                              pstmt2.setString(1, tablename);
                              pstmt2.setString(2, ConstraintName);
                              pstmt2.execute();
                              resultSet = pstmt2.getResultSet();
                              if (resultSet != null && resultSet.next()  ) {
                                    fieldName = resultSet.getString(1);
                              }
                              //Check if constraint is on index id or Folder Index
                              boolean constraint_value=fieldName.equalsIgnoreCase("FOLDOCINDEX") || fieldName.equalsIgnoreCase("FOLDOCFLAG");
                              if(constraint_value)
                              {
                                    outputStrBuffer.append(generator.writeValueOf("Error", JTSDBError.getMessage(-50033,connection,userDBId)));
                                    outputStrBuffer.append(generator.closeOutputFile("NGOOperateActionItemExt"));
                              }
                              else{
                                    // Any other column is assumed to be named "FIELD_" plus the
                                    // index id: substring(6) drops those six characters, so
                                    // FIELD_42 gives 42, which is then looked up in PDBGLOBALINDEX
                                    // for the display name.
                                    query="SELECT RTRIM(DataFieldName) "+"\tFROM PDBGLOBALINDEX"+"\tWHERE DataFieldIndex = ?";
                                    PreparedStatement pstmt3= connection.prepareStatement(query);
                                    pstmt3.setString(1, fieldName.substring(6));
                                    pstmt3.execute();
                                    ResultSet fieldResultSet = pstmt3.getResultSet();
                                    if (fieldResultSet != null && fieldResultSet.next()  ) {
                                          fieldName = fieldResultSet.getString(1);
                                    }
                                    // The error -50137 is returned together with the field name,
                                    // which stays the raw column name when the lookup finds no
                                    // row.
                                    outputStrBuffer.append(generator.writeValueOf("Error", JTSDBError.getMessage(-50137, connection,userDBId)));
                                    outputStrBuffer.append(generator.writeValueOf("FieldName", fieldName));
                                    outputStrBuffer.append(generator.closeOutputFile("NGOOperateActionItemExt"));
                              		pstmt3.close();
                                    fieldResultSet.close();
                              }
                              pstmt2.close();
                              resultSet.close();
                        }
                        catch(SQLException Ex)
                        {
				// A failure of the lookup is only logged; the partly built response is still
				// returned because errnum stays 0.
				DatabaseTransactionServer.errorlog.debug("",Ex); 
                        }
                  }
                  else {

				DatabaseTransactionServer.errorlog.debug("",sqle); 
                        // Other database errors end as code -1003 with the message set above.
                        errnum = -1003;
                  }
            }
            catch (NumberFormatException nfe) {

			DatabaseTransactionServer.errorlog.debug("", nfe);
                  // A non-numeric number in the request, for example an IndexId or a chunk object
                  // index, ends as code -1012 with a null message.
                  errnum = -1012;
            }
            catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
                  errnum = -1001;
            }
            catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
                  // Any other exception or Error ends as code -1000 with its text as the message.
                  errnum = -1000;
                  error = e.toString();
            }
            catch (java.lang.Error er) {
			DatabaseTransactionServer.errorlog.debug("", er);
                  errnum = -1000;
                  error = er.toString();
            }
            finally {
                  // The statements are closed first, with close errors ignored, and only then is
                  // the JTSException thrown, so cleanup happens on every path.
                  try {
                        if (statement != null) {
                              statement.close();
                              statement = null;
                        }
                        if (pstmt1 != null) {
                              pstmt1.close();
                              pstmt1 = null;
                        }
                        if (pstmt2 != null) {
                              pstmt2.close();
                              pstmt2 = null;
                        }
                  } catch(Exception e) {
                  }
                  if(errnum!=0)
                        throw new JTSException(errnum, error);
            }
            // Reached only when errnum is 0, that is on success or after a duplicate-key error
            // response.
            return outputStrBuffer.toString();
      }
}
