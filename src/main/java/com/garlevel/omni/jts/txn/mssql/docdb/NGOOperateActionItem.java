/*
 * Turns an XML request into one call of the stored procedure PRTOperateActionItem and turns what
 * it returns into an XML reply. The single execute method reads request values through the parser
 * and binds them to 54 positional parameters. It runs the call and reads up to four result sets in
 * a fixed order: status and document index, data definition fields, untouched reminders, then
 * completed reminders. When the status is exactly zero, it writes the values of text-type fields
 * with separate UPDATE statements on the same connection. Failures become a JTSException with a
 * numeric code, except a duplicate key, which comes back as a normal reply carrying an Error
 * element and the offending field name.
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
import java.util.StringTokenizer;

/**
 * Command class run by the transaction server; it holds no fields, so each call works only on the
 * connection, parser and generator it is given.
 */
public class NGOOperateActionItem extends NGOServerInterface
{
	/**
	 * Returns the reply XML built by gen. Every failure except a duplicate-key violation is turned
	 * into a JTSException in the finally block.
	 */
	public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException
	{
		int		returnCode = 0;
		String	errMsg = null;
		CallableStatement cstmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs, rs1;
		rs = rs1 = null;
		StringBuffer outputXml = null;
		int queryTimeOut;
		int status = 0, userDBId = 0, documentIndex = 0, dataDefIndex = 0;
		String field = null, dataDefName = null, tableName = null,
			columnName = null, columnValue = "";
		try{
			String cabinetName = parser.getValueOf("CabinetName");
			
			// The 54 placeholders are filled strictly by position further down; adding or moving a
			// procedure argument means renumbering every later bind.
			cstmt = con.prepareCall("exec PRTOperateActionItem ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
	
			userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			
			String CurrentDateTime = parser.getValueOf("CurrentDateTime");
			if(CurrentDateTime.equals(""))
				cstmt.setNull(3, Types.CHAR);
			else
				cstmt.setString(3, CurrentDateTime);
	
			String DocumentName = parser.getValueOf("DocumentName");
			if(DocumentName.equals(""))
				cstmt.setNull(4, Types.CHAR);
			else
				cstmt.setString(4, DocumentName);
	
			String DocumentIndex = parser.getValueOf("DocumentIndex");
			// An empty DocumentIndex and any value of zero or below are both bound as SQL NULL, so
			// only positive indexes reach the procedure.
			int DocumentIndexInteger = DocumentIndex.equals("")?0:Integer.parseInt(DocumentIndex);
			if(DocumentIndexInteger >0)
				cstmt.setInt(5, DocumentIndexInteger);
			else
				cstmt.setNull(5, Types.INTEGER);
	
			String DocumentType = parser.getValueOf("DocumentType");
			if(DocumentType != null)
				cstmt.setString(6, DocumentType.trim());
			else
				cstmt.setNull(6, Types.CHAR);
	
			// Integer.parseInt throws NumberFormatException on an empty or non-numeric value,
			// which the handler below reports as code -1012. Zero is sent as NULL.
			int FromUser = Integer.parseInt(parser.getValueOf("FromUser"));
			if(FromUser != 0)
				cstmt.setInt(7, FromUser);
			else
				cstmt.setNull(7, Types.INTEGER);
	
			int ToUser = Integer.parseInt(parser.getValueOf("ToUser"));
			if(ToUser != 0)
				cstmt.setInt(8, ToUser);
			else
				cstmt.setNull(8, Types.INTEGER);
	
			String RightFlag = parser.getValueOf("RightFlag");
			if(RightFlag != null)
				cstmt.setString(9, RightFlag.trim());
			else
				cstmt.setNull(9, Types.CHAR);
	
			int no_of_fields = 0, count = 0, holdLength = 0, startIndex = 0, endIndex = 0;
			StringBuffer dataBuffer = null;
			// Repeated Cc elements are joined with a comma after each value, so "3" and "7" become
			// "3,7,". With no Cc elements, NULL is bound instead.
			no_of_fields = parser.getNoOfFields("Cc");            
	
			if(no_of_fields > 0){
				dataBuffer = new StringBuffer(500);
				dataBuffer.append(parser.getFirstValueOf("Cc", 0));
				dataBuffer.append(",");
				while(++count < no_of_fields){
					dataBuffer.append(parser.getNextValueOf("Cc"));
					dataBuffer.append(",");
				}
			}
			holdLength = dataBuffer == null?0:dataBuffer.length();
			if(holdLength == 0)
				cstmt.setNull(10, Types.CHAR);
			else
				cstmt.setString(10, dataBuffer.toString());
	
			// ObjectIndex values are joined the same way, with a trailing comma, and bound to
			// parameter 11.
			no_of_fields = parser.getNoOfFields("ObjectIndex");
			StringBuffer objectIndex = null; count = 0;
			if(no_of_fields > 0){
				objectIndex = new StringBuffer(500);
				objectIndex.append(parser.getFirstValueOf("ObjectIndex", 0));
				objectIndex.append(",");
				while(++count < no_of_fields){
					objectIndex.append(parser.getNextValueOf("ObjectIndex"));
					objectIndex.append(",");
				}
			}
			holdLength = objectIndex == null?0:objectIndex.length();
			if(holdLength == 0)
				cstmt.setNull(11, Types.CHAR);
			else
				cstmt.setString(11, objectIndex.toString());
				
			String DataDefIndex = parser.getValueOf("DataDefIndex");
			dataDefIndex = DataDefIndex.equals("")?0:Integer.parseInt(DataDefIndex);
			cstmt.setInt(12, dataDefIndex);
	
			no_of_fields = parser.getNoOfFields("Field");
			// The procedure is told how many Field elements follow, whether or not their data fits
			// into parameters 14 to 43.
			cstmt.setInt(13, no_of_fields);
	
			// The offsets are reset so that the scan of Field elements starts at the top of the
			// request; each pass looks for the next Field after the previous endIndex.
			count = startIndex = endIndex = 0;
			dataBuffer = null;
			StringBuffer textBuffer = null;
			if(no_of_fields > 0){
				dataBuffer = new StringBuffer(500);
				textBuffer = new StringBuffer(500);
				while(count < no_of_fields){
					startIndex = parser.getStartIndex("Field", endIndex,0);
					endIndex = parser.getEndIndex("Field", startIndex,0);
					int indexId = Integer.parseInt(parser.getValueOf("IndexId",startIndex,endIndex));
					// An empty IndexType makes charAt(0) throw, which ends up in the generic
					// handler with code -1000.
					char indexType = parser.getValueOf("IndexType",startIndex,endIndex).charAt(0);
					// For text fields the procedure receives only a single space as the value. The
					// real text is kept in textBuffer and written by UPDATE after the call, so
					// long text does not have to fit the chunked parameters.
					if(indexType =='T' || indexType =='t'){
						dataBuffer.append(indexId);
						dataBuffer.append(JTSConstant.Char255);
						dataBuffer.append(" ");
						dataBuffer.append(JTSConstant.Char252);
						textBuffer.append(indexId);
						textBuffer.append(JTSConstant.Char255);
						textBuffer.append(parser.getValueOf("IndexValue",startIndex,endIndex));
						textBuffer.append(JTSConstant.Char252);
					}else{
						dataBuffer.append(indexId);
						dataBuffer.append(JTSConstant.Char255);
						dataBuffer.append(parser.getValueOf("IndexValue",startIndex,endIndex));
						dataBuffer.append(JTSConstant.Char252);
					}
					count++;
				}
			}
			int i = 0, j = 14, maxindex = 0;
			StringTokenizer st = null;
			// Field data is split into chunks shorter than 255 characters, bound to parameters 14 to 43
			if(no_of_fields > 0){
				objectIndex = new StringBuffer(255);
				st = new StringTokenizer(dataBuffer.toString(), JTSConstant.Char252);
				maxindex = st.countTokens();
				holdLength = 0;
				while(i++ < maxindex){
					field = st.nextToken();
					// A chunk is flushed before it would reach 255 characters. For example, with
					// holdLength 240 and a 20-character field, 240+21=261 is 255 or more, so the
					// current chunk goes to parameter j and the field starts a new one.
					if((holdLength + field.length() + 1) >= 255)
					{
						cstmt.setString(j, objectIndex.toString());
						// Parameter 43 is the last chunk slot. On reaching 44 the loop stops, and
						// objectIndex is nulled so the tail step binds nothing further.
						if(++j == 44){
							objectIndex = null;
							break;
						}
						objectIndex = new StringBuffer(255);
						holdLength = 0;
					}
					objectIndex.append(field);
					objectIndex.append(JTSConstant.Char252);
					holdLength += field.length() + 1;
				}
			}
			// Binds the last partial chunk, if any, then NULL into every remaining slot up to 43,
			// so that all thirty chunk parameters are set before execution.
			if(j < 44){
				if(objectIndex != null)
				{
					if(objectIndex.length() > 0){
						cstmt.setString(j, objectIndex.toString());
						j++;
					}
				}
				while(j < 44){
					cstmt.setNull(j, Types.CHAR);
					j++;
				}
			}	
	
			String FolderIndex = parser.getValueOf("FolderIndex");
			// An empty FolderIndex maps to -2 and is sent as NULL; -1 and above are passed through
			// unchanged.
			int folderIndexInt = FolderIndex.equals("")?-2:Integer.parseInt(FolderIndex);
			if(folderIndexInt < -1)
				cstmt.setNull(44, Types.INTEGER);
			else
				cstmt.setInt(44, folderIndexInt);
	
			String DeleteAllReferences = parser.getValueOf("DeleteAllReferences");
			cstmt.setString(45, DeleteAllReferences.equals("")?null:DeleteAllReferences.trim());
	
			String ReminderIndex, UsertoBeReminded, ReminderDateTime, ReminderMessage;
			ReminderIndex = UsertoBeReminded = ReminderDateTime = ReminderMessage = "";
			
			// The reminder tags occur under both Untouched and Completed. Limiting getValueOf to
			// each element's offsets keeps the two groups apart, binding 46 to 49 and 50 to 53
			// respectively.
			startIndex = parser.getStartIndex("Untouched",0,0);
			endIndex = parser.getEndIndex("Untouched",startIndex,0);
	
			ReminderIndex = parser.getValueOf("ReminderIndex",startIndex,endIndex);
			if(ReminderIndex.equals(""))
				cstmt.setNull(46, Types.INTEGER);
			else
				cstmt.setInt(46, Integer.parseInt(ReminderIndex.trim()));
	
			UsertoBeReminded = parser.getValueOf("UserToBeReminded",startIndex,endIndex);
			if(UsertoBeReminded.equals(""))
				cstmt.setNull(47, Types.INTEGER);
			else
				cstmt.setInt(47, Integer.parseInt(UsertoBeReminded.trim()));
	
			ReminderDateTime = parser.getValueOf("ReminderDateTime",startIndex,endIndex);
			if(ReminderDateTime.equals(""))
				cstmt.setNull(48, Types.CHAR);
			else
				cstmt.setString(48, ReminderDateTime);
	
			ReminderMessage = parser.getValueOf("Message",startIndex,endIndex);
			if(ReminderMessage.equals(""))
				cstmt.setNull(49, Types.CHAR);
			else
				cstmt.setString(49, ReminderMessage);
	
			startIndex = parser.getStartIndex("Completed",0,0);
			endIndex = parser.getEndIndex("Completed",startIndex,0);
	
			ReminderIndex = parser.getValueOf("ReminderIndex",startIndex,endIndex);
			if(ReminderIndex.equals(""))
				cstmt.setNull(50, Types.INTEGER);
			else
				cstmt.setInt(50, Integer.parseInt(ReminderIndex.trim()));
	
			UsertoBeReminded = parser.getValueOf("UserToBeReminded",startIndex,endIndex);
			if(UsertoBeReminded.equals(""))
				cstmt.setNull(51, Types.INTEGER);
			else
				cstmt.setInt(51, Integer.parseInt(UsertoBeReminded.trim()));
	
			ReminderDateTime = parser.getValueOf("ReminderDateTime",startIndex,endIndex);
			if(ReminderDateTime.equals(""))
				cstmt.setNull(52, Types.CHAR);
			else
				cstmt.setString(52, ReminderDateTime);
	
			ReminderMessage = parser.getValueOf("Message",startIndex,endIndex);
			if(ReminderMessage.equals(""))
				cstmt.setNull(53, Types.CHAR);
			else
				cstmt.setString(53, ReminderMessage);
	
			String ActionGroupId = parser.getValueOf("ActionGroupId");
			// An empty ActionGroupId becomes -1 and is sent as NULL; zero and above are bound.
			int ActionGroupIdInt = ActionGroupId.equals("")?-1:Integer.parseInt(ActionGroupId);
			if(ActionGroupIdInt > -1)
				cstmt.setInt(54, ActionGroupIdInt);
			else
				cstmt.setNull(54, Types.INTEGER);
	
			// The timeout is looked up per cabinet from the server properties.
			queryTimeOut = ServerProperty.getReference().getQueryTimeout(cabinetName);
			cstmt.setQueryTimeout(queryTimeOut);
			cstmt.execute();
			rs = cstmt.getResultSet();
	
			outputXml = new StringBuffer(500);
			outputXml.append(gen.createOutputFile("NGOOperateActionItem"));
   			// Column 1 of the first row of the first result set is the status; the Error text is
   			// looked up for that status in the user's database.
   			if(rs != null && rs.next()){
				status= rs.getInt(1);
				outputXml.append(gen.writeValueOf("Status", String.valueOf(status)));
				outputXml.append(gen.writeValueOf("Error", JTSDBError.getMessage(status,con,userDBId)));
			}
			if(status >= 0)
			{
				// Column 2 of the same row holds the document index; SQL NULL becomes 0. This
				// index keys the UPDATE statements further down.
				DocumentIndex = rs.getString(2);
				documentIndex = rs.wasNull()?0:Integer.parseInt(DocumentIndex);
				outputXml.append(gen.writeValueOf("DocumentIndex", String.valueOf(documentIndex)));
			}
			// Each getMoreResults call advances to the next result set. The second set lists the
			// data definition's fields.
			if(status >= 0 && cstmt.getMoreResults()){
				rs1 = cstmt.getResultSet();
				outputXml.append("<DataDefinition>\n");
				outputXml.append("<Fields>\n");
				outputXml.append(gen.writeValueOf("DataDefIndex", String.valueOf(dataDefIndex)));
				// The position is saved because the definition name is only known after reading
				// rows. It is inserted here later, so DataDefName ends up just after DataDefIndex
				// and before the Field elements.
				int dataDefNamePos = outputXml.length();
				String DataDefName = null;
				while(rs1.next()){
					outputXml.append("<Field>\n");
					//If data definition name is not fetched.
					if(DataDefName == null){
						DataDefName = rs1.getString(2);
						DataDefName = rs1.wasNull()?"":DataDefName.trim();
					}
					outputXml.append(gen.writeValueOf("IndexId", String.valueOf(rs1.getInt(3))));
					String indexName = rs1.getString(4); 
					outputXml.append(gen.writeValueOf("Indexname",  rs1.wasNull()?"":indexName.trim()));
					ReminderMessage = rs1.getString(5);
					outputXml.append(gen.writeValueOf("IndexType", rs1.wasNull()?null:ReminderMessage.trim()));
					outputXml.append(gen.writeValueOf("IndexLength", String.valueOf(rs1.getInt(6))));
					outputXml.append(gen.writeValueOf("IndexAttribute", String.valueOf(rs1.getInt(7))));
					ReminderIndex = rs1.getString(8);
					outputXml.append(gen.writeValueOf("UserUpdatable", rs1.wasNull()?null:ReminderIndex.trim()));
					ReminderIndex = rs1.getString(9);
					outputXml.append(gen.writeValueOf("Pickable", rs1.wasNull()?null:ReminderIndex.trim()));
					outputXml.append("</Field>\n");
				}

				outputXml.insert(dataDefNamePos, gen.writeValueOf("DataDefName", DataDefName));
				outputXml.append("</Fields>\n");
				outputXml.append("</DataDefinition>\n");
			}
   			// The third result set holds the untouched reminders; it is only read if the status is
   			// not negative.
   			if(status >= 0 && cstmt.getMoreResults()){
				rs1 = cstmt.getResultSet();
				outputXml.append("<Untouched>\n");
				while(rs1.next()){
					outputXml.append(gen.writeValueOf("ReminderIndex", String.valueOf(rs1.getInt(1))));
					outputXml.append(gen.writeValueOf("UsertoBeReminded", String.valueOf(rs1.getInt(2))));
					ReminderMessage = rs1.getString(3);
					outputXml.append(gen.writeValueOf("ReminderDateTime",rs1.wasNull()?null:ReminderMessage.trim()));
					ReminderMessage = rs1.getString(4);
					outputXml.append(gen.writeValueOf("Message",rs1.wasNull()?null:ReminderMessage.trim()));
				}
				outputXml.append("</Untouched>\n");
			}
			// The fourth result set holds the completed reminders, written in the same layout as
			// the untouched ones.
			if(status >= 0 && cstmt.getMoreResults()){
				rs1 = cstmt.getResultSet();
				outputXml.append("<Completed>\n");
				while(rs1.next()){
					outputXml.append(gen.writeValueOf("ReminderIndex", String.valueOf(rs1.getInt(1))));
					outputXml.append(gen.writeValueOf("UsertoBeReminded", String.valueOf(rs1.getInt(2))));
					ReminderMessage = rs1.getString(3);
					outputXml.append(gen.writeValueOf("ReminderDateTime",rs1.wasNull()?null:ReminderMessage.trim()));
					ReminderMessage = rs1.getString(4);
					outputXml.append(gen.writeValueOf("Message",rs1.wasNull()?null:ReminderMessage.trim()));
				}
				outputXml.append("</Completed>\n");
			}
			// The call is closed before the UPDATEs start, and set to null so that the finally
			// block does not close it a second time.
			cstmt.close();
			cstmt = null;
	
			holdLength = textBuffer!= null?textBuffer.length():0;
			// Text values are written only on an exact zero status and a non-zero data definition;
			// a positive status skips them even though the reply was built.
			if((holdLength > 0) && (status == 0) && (dataDefIndex != 0)){
				StringTokenizer innerst = null;
				st = new StringTokenizer(textBuffer.toString(), JTSConstant.Char252);

				// For example, dataDefIndex 5 and a token for IndexId 12 give UPDATE DDT_5 SET
				// FIELD_12 = ? WHERE foldDocFlag = 'D' AND foldDocIndex = documentIndex.
				tableName = "DDT_" + dataDefIndex;
				columnName = null;
				columnValue = "";
				while(st.hasMoreTokens()){
					ReminderMessage = st.nextToken();
					innerst = new StringTokenizer(ReminderMessage, JTSConstant.Char255);
					if(innerst.hasMoreTokens())
					columnName = "FIELD_" + Integer.parseInt(innerst.nextToken());

					// StringTokenizer drops empty tokens, so a text field sent with no value
					// yields only its id. columnValue then stays empty, and the column is set to a
					// NULL CLOB.
					columnValue = innerst.hasMoreTokens()?innerst.nextToken():"";

					pstmt = con.prepareStatement("UPDATE " + tableName + " SET "+ columnName
						+ " = ? WHERE foldDocFlag = 'D'  AND foldDocIndex = ?");

					if(!columnValue.equals(""))
						pstmt.setCharacterStream(1, new StringReader(columnValue), columnValue.length());
					else
						pstmt.setNull(1, Types.CLOB);

					pstmt.setInt(2, documentIndex);
					pstmt.executeUpdate();
					pstmt.close();
					pstmt = null;
				}
			}
            outputXml.append(gen.closeOutputFile("NGOOperateActionItem"));
		}catch(SQLException e){
			
			// A zero vendor code means the driver gave no SQL Server error, so the message is
			// looked up from the SQLState instead.
			if(e.getErrorCode() == 0) {
				errMsg = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			} else
				errMsg = e.getMessage();
			// 2627 is the SQL Server error for a violated primary key or unique constraint.
			if(e.getErrorCode() == 2627){
				// Duplicate key: report the field that caused it
				String fieldName = new String();
				String tableName_1 = new String();
				String temp = errMsg;
				// The first quoted name in the message is taken as the constraint and the second
				// as the table, with any schema prefix removed. For example, 'PK_A' and
				// 'dbo.DDT_5' give PK_A and DDT_5.
				int index_1 = temp.indexOf("'")+1;
				temp = temp.substring(index_1);
				int index_2 = temp.indexOf("'");
				String constraintName = temp.substring(0, index_2);
				temp = temp.substring(index_2+1);
				index_1 = temp.indexOf("'")+1;
				temp = temp.substring(index_1);
				index_2 = temp.indexOf("'");
				tableName_1 = temp.substring(0, index_2);
				tableName_1 = tableName_1.substring(tableName_1.lastIndexOf('.') + 1);
				// The partial reply is discarded and a new one carrying only the error is built.
				// returnCode stays 0 here, so this XML is returned rather than thrown.
				outputXml = new StringBuffer(500);
				outputXml.append(gen.createOutputFile("NGOOperateActionItem"));
				PreparedStatement constraint = null, constraint1 = null;
				try{
					constraint = con.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS A, INFORMATION_SCHEMA.CONSTRAINT_COLUMN_USAGE B WHERE\tB.TABLE_NAME = ?"
									+" AND\tA.CONSTRAINT_NAME = B.CONSTRAINT_NAME AND     A.CONSTRAINT_NAME= ?");
					constraint.setString(1, tableName_1);
					constraint.setString(2, constraintName);
					constraint.execute();
					ResultSet resultSet = constraint.getResultSet();

					if(resultSet != null && resultSet.next()){

						fieldName = resultSet.getString(1);

					}      
					// A key on the folder/document columns is reported with code -50033; any other
					// column is reported as -50137 together with a field name.
					if(fieldName.equalsIgnoreCase("FOLDOCINDEX") || fieldName.equalsIgnoreCase("FOLDOCFLAG")){

						outputXml.append(gen.writeValueOf("Error",JTSDBError.getMessage(-50033,con,userDBId)));	
						outputXml.append(gen.closeOutputFile("NGOOperateActionItem"));
					}else{
						// Dropping the first six characters turns a column such as FIELD_12 into
						// 12, which is then looked up in PDBGLOBALINDEX to find the display name.
						String index_str = fieldName.substring(6);
						constraint1 = con.prepareStatement("SELECT RTRIM(DataFieldName) \tFROM PDBGLOBALINDEX\tWHERE DataFieldIndex = ?");
						constraint1.setString(1, index_str);
						constraint1.execute();
						ResultSet resultSet1 = constraint1.getResultSet();

						if(resultSet1 != null && resultSet1.next()){
							fieldName = resultSet1.getString(1);

						}      
						outputXml.append(gen.writeValueOf("Error",JTSDBError.getMessage(-50137,con,userDBId)));
						outputXml.append(gen.writeValueOf("FieldName",fieldName));
						outputXml.append(gen.closeOutputFile("NGOOperateActionItem"));
						constraint1.close(); 		
						resultSet1.close();
					}
					constraint.close();  
					resultSet.close();

				}catch(Exception e2){
					DatabaseTransactionServer.errorlog.debug("",e2);
					returnCode = -1003;
				}finally{
					try{
						if(constraint != null) constraint.close();
						if(constraint1 != null) constraint1.close();
					}catch(SQLException ignored){}
				}

			}else{
				DatabaseTransactionServer.errorlog.debug("",e);
				returnCode = -1003;
			}
		}catch(NumberFormatException e){
			DatabaseTransactionServer.errorlog.debug("",e);
			returnCode = -1012;
		}catch(NullPointerException e){
			DatabaseTransactionServer.errorlog.debug("",e);
			returnCode = -1001;
		}catch(Exception e){
			DatabaseTransactionServer.errorlog.debug("",e);
			returnCode = -1000;
			errMsg = e.toString();
		}catch(Error e){
			DatabaseTransactionServer.errorlog.debug("",e);
			returnCode = -1000;
			errMsg = e.toString();
		}
		finally{
			try{
				if(cstmt != null )	cstmt.close();
				if(pstmt != null )	pstmt.close();
			}catch(Exception ignored){}
			// Throwing from finally means the return below is reached only on success or after a
			// handled duplicate key.
			if(returnCode != 0)
				throw new JTSException(returnCode, errMsg);
		}
		return outputXml.toString();
	}
}
