/*
 * Reads reminder-query options from the request XML, passes them to the PostgreSQL function
 * PRTGetPendingReminders, and turns the rows of the cursor it names into an XML reply. Each
 * fetched row is written as one Reminder element. When DataAlsoFlag is Y, global index values from
 * six typed tables are added, and data-definition field values come from a second cursor named in
 * the rows. Those field blocks are spliced back into the buffer at offsets recorded while the
 * reminders were written. The call ends by closing the cursor and emptying two temp tables, then
 * commits when the returned status is non-negative and rolls back otherwise; failures become a
 * JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Server transaction with a single entry point; all state lives in locals of execute, so nothing
 * is shared between calls.
 */
public class NGOGetPendingReminders extends NGOServerInterface {
	/**
	 * Returns the finished reply XML only when no exception was caught; on any failure the
	 * transaction is rolled back and a JTSException carries the mapped code instead.
	 */
	public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException {
		String fetchQuery = null;
		StringBuffer outputXML = null;
		PreparedStatement rminder = null;
		Statement stmt = null;
		Statement stmtGlobal = null;
		PreparedStatement psVal = null;
		int mainCode = 0;
		String subCode = null;
		try {
			// getAllForUser and sortOrder hold a character code in an int, and the char fields
			// below hold a single character; in both cases 0 stands for an absent input and is
			// later bound as SQL NULL.
			int userDBId=0, lastReminderIndex=0, noOfrem2fetch=0, getAllForUser=0, sortOrder=0, userIndex=0,objIndex=0, batchSize1 = 0;
			int dormantWarnTime=0;
			char docType=' ', objType=' ', informMode=' ', countOnly = ' ' ,remType =' ', mailFlag=' ', faxFlag=' ', dataAlsoFlag = ' ',flatReminderAlso=' ';
			String dormantWarnTimeFlag=null;
			char rightsFlag='Y';

			// PostgreSQL refcursors returned by a function stay open only inside the transaction,
			// so autocommit must be off before the function is called and the cursor is fetched.
			con.setAutoCommit(false);
			// UserDBId is required: an empty or non-numeric value throws NumberFormatException
			// here, which ends the call with code -1012.
			userDBId=Integer.parseInt(parser.getValueOf("UserDBId"));
			String tmpStr=parser.getValueOf("LastReminderIndex");
			// An empty input becomes 0, and 0 is bound as NULL further down.
			lastReminderIndex = tmpStr.equals("") ? 0 : Integer.parseInt(tmpStr);
			tmpStr=parser.getValueOf("NoOfRecordsToFetch");
			noOfrem2fetch=tmpStr.equals("") ? 0 : Integer.parseInt(tmpStr);	 
			// Caps the fetch size at the server batch size: a request for 500 with batchSize 100
			// gives 100, a request for 20 gives 20, and 0 stays 0 and is sent as NULL.
			batchSize1 = (noOfrem2fetch < DatabaseTransactionServer.batchSize) ? noOfrem2fetch : DatabaseTransactionServer.batchSize;
			tmpStr=parser.getValueOf("GetAllForUser");
			// Keeps the first character's code, so "Y" is stored as 89 and turned back into "Y"
			// when bound.
			getAllForUser = tmpStr.equals("") ? 0 : tmpStr.charAt(0);	
			tmpStr=parser.getValueOf("SortOrder");
			sortOrder = tmpStr.equals("") ? 0 : tmpStr.charAt(0);
			tmpStr=parser.getValueOf("UserIndex");
			userIndex = tmpStr.equals("") ? 0 : Integer.parseInt(tmpStr);
			tmpStr=parser.getValueOf("DocumentType");
			docType  = tmpStr.equals("") ? 0 : tmpStr.charAt(0);
						
			tmpStr=parser.getValueOf("DocumentIndex");
			// A DocumentIndex overrides ObjectIndex and ObjectType; only without it are those two
			// read.
			if (tmpStr.equals("")) {
				// if Document index is not specified then Object index and Object Type are used for Reminders.
				tmpStr=parser.getValueOf("ObjectIndex");
				objIndex = tmpStr.equals("")? 0 : Integer.parseInt(tmpStr);
				tmpStr=parser.getValueOf("ObjectType");
				objType = tmpStr.equals("") ? 0 : tmpStr.charAt(0);
			} else {
				// Object Index is DocumentIndex, and Object Type is 'D' for Documents. Only one of these two cases can exist.
				objIndex=Integer.parseInt(tmpStr);
				objType = 'D';
			}			
			tmpStr=parser.getValueOf("InformMode");
			informMode = tmpStr.equals("")? 0 : tmpStr.charAt(0);
			tmpStr=parser.getValueOf("ReminderCountOnly");
			countOnly = tmpStr.equals("")? 0 : tmpStr.charAt(0);
			// Any value other than Y or N in either case, including an empty one, is forced to
			// 'N', so parameter 12 is always sent a value.
			if(!(countOnly == 'N'||countOnly == 'n'||countOnly == 'Y'||countOnly == 'y')) countOnly = 'N';
			tmpStr=parser.getValueOf("ReminderType");
			remType = tmpStr.equals("")? 0 : tmpStr.charAt(0);
			tmpStr=parser.getValueOf("MailFlag");
			mailFlag = tmpStr.equals("")? 0 : tmpStr.charAt(0);
			tmpStr=parser.getValueOf("FaxFlag");
			faxFlag=tmpStr.equals("") ? 0 : tmpStr.charAt(0);
			tmpStr=parser.getValueOf("RightsFlag");
			// RightsFlag defaults to 'Y' and, unlike the other flags, is never sent as NULL.
			rightsFlag=tmpStr.equals("") ? 'Y' : tmpStr.charAt(0);
			String LastRemDate=parser.getValueOf("LastReminderDate");
			tmpStr=parser.getValueOf("FlatReminderAlso");
			flatReminderAlso=tmpStr.equals("") ? 0 : tmpStr.charAt(0);

			con.setAutoCommit(false);
			// The function takes 20 arguments, bound in order below; its single result row holds,
			// in column 1, the name of the cursor fetched afterwards.
			rminder = con.prepareStatement("Select PRTGetPendingReminders(?,?,?,?,?,?,?,?,?,?,"+
			"?,?,?,?,?,?,?,?,?,?)");
			rminder.setInt(1,userDBId);
			rminder.setString(2,DatabaseTransactionServer.hostName);
			String currDate = parser.getValueOf("CurrentDateTime");
			if (currDate.equals("")) rminder.setNull(3, Types.CHAR);
			else 					 rminder.setString(3, currDate);
			
			// Indexes are sent only when positive; zero or negative becomes NULL.
			if (lastReminderIndex>0) rminder.setInt(4,lastReminderIndex);
			else					 rminder.setNull(4,Types.INTEGER);
			if (batchSize1>0)        rminder.setInt(5,batchSize1);
			else					 rminder.setNull(5,Types.INTEGER);
			if (getAllForUser==0)       rminder.setNull(6,Types.CHAR);
			else                     rminder.setString(6, String.valueOf((char)getAllForUser));
			if (sortOrder==0)        rminder.setNull(7,Types.CHAR);
			else					 rminder.setString(7, String.valueOf((char)sortOrder));
			if (userIndex>0)         rminder.setInt(8,userIndex);
			else					 rminder.setNull(8,Types.INTEGER);
			if (docType==0)          rminder.setNull(9,Types.CHAR);
			else                     rminder.setString(9, String.valueOf(docType));
			// Unlike the user index, any non-zero object index is sent, including a negative one.
			if (objIndex==0)         rminder.setNull(10,Types.INTEGER);
			else					 rminder.setInt(10,objIndex);
			if (informMode==0)       rminder.setNull(11,Types.CHAR);
			else                     rminder.setString(11, String.valueOf(informMode));
			if (countOnly==0)        rminder.setNull(12,Types.CHAR);
			else                     rminder.setString(12, String.valueOf(countOnly));
			if(remType==0)			 rminder.setNull(13,Types.CHAR);
			else					 rminder.setString(13,String.valueOf(remType));	
			if (mailFlag==0)         rminder.setNull(14,Types.CHAR);
			else                     rminder.setString(14, String.valueOf(mailFlag));
			if (faxFlag==0)          rminder.setNull(15,Types.CHAR);
			else                     rminder.setString(15, String.valueOf(faxFlag));
			rminder.setString(16,String.valueOf(rightsFlag));
			if (LastRemDate.equals(""))
				 rminder.setNull(17,Types.CHAR);
			else rminder.setString(17,LastRemDate+" ");
			if (flatReminderAlso==0) rminder.setNull(18,Types.CHAR);
			else                     rminder.setString(18, String.valueOf(flatReminderAlso));
			tmpStr=parser.getValueOf("DataAlsoFlag");
			// An empty DataAlsoFlag defaults to 'N', so parameter 19 receives 'N' rather than NULL
			// in that case.
			dataAlsoFlag = tmpStr.equals("") ? 'N' : tmpStr.charAt(0);
			if (dataAlsoFlag==0)     rminder.setNull(19,Types.CHAR);
			else                     rminder.setString(19, String.valueOf(dataAlsoFlag));
			// Set to 'D' whenever DocumentIndex was supplied, otherwise whatever ObjectType held.
			if (objType==0) 		 rminder.setNull(20, Types.CHAR);
			else 					 rminder.setString(20,String.valueOf(objType));
						
			ResultSet rs1 = null, rs2 = null;
			rminder.execute();
			outputXML = new StringBuffer(500) ;
			outputXML.append(generator.createOutputFile("NGOGetPendingReminders"));

						
			// Result starts at -1 and stays there if no cursor row comes back, which makes the
			// final step roll back.
			int Result = -1, TotalRecCnt = 0;
			
			String csName = null;
			rs1 = rminder.getResultSet();
			int nos1 = 0;
			stmt = con.createStatement();
			// The cursor name is quoted in the FETCH so its case and characters are kept as
			// returned.
			if ((rs1 != null)&&(rs1.next())) {
				fetchQuery = "Fetch All In \"" + rs1.getString(1).trim() + "\"";
				rs2 = stmt.executeQuery(fetchQuery);
				// Every cursor row shares one layout: status, count fetched and total count in
				// columns 1–3, reminder data from column 4, the data-field cursor name in 29 and
				// the object type in 30; the first row is therefore both the status row and the
				// first reminder.
				if ((rs2 != null)&&(rs2.next())) {
					Result = rs2.getInt(1);
					outputXML.append(generator.writeValueOf("Status", String.valueOf(Result)));
					// A negative status writes only the Status and Error elements; no reminders
					// follow and the transaction is rolled back at the end.
					if (Result < 0) { //if failed to fetch, send error message
						outputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(Result)));						
					}
					else { 
						// create return xml
						nos1 = rs2.getInt(2);
						outputXML.append(generator.writeValueOf("NoOfRecordsFetched",String.valueOf(nos1)));
						TotalRecCnt = rs2.getInt(3);
						outputXML.append(generator.writeValueOf("TotalNoOfRecords",String.valueOf (TotalRecCnt)));
						int rem_index = 0;
						// Maps each reminder index to the Obj describing where its data fields go;
						// filled while reminders are written and read back when the second cursor
						// is grouped.
						Hashtable objhashData = new Hashtable();
						// Holds, per object with a data definition, its id, type, data-definition
						// index, the buffer offset where its Fields block belongs, and later the
						// column list and field descriptors gathered from the second cursor.
						class Obj{
							private int objid ;
							private int datadefindex;
							private int insert;
							private String fields;	
							private char objtype;	
							
							/**
							 * Called once the second cursor's rows for this object are collected,
							 * replacing the null given at construction.
							 */
							public void setString(String fields) {
								this.fields = fields ;
							}
							
							public Obj(int objid, int datadefindex, int insert, String fields, char objtype) {
								this.objid = objid ;
								this.datadefindex = datadefindex ;
								this.insert = insert ;
								this.fields = fields ;
								this.objtype = objtype;
							}	
							
							private String getFields() {
								return fields;
							}
							private int getDatadefIndex() {
								return datadefindex;
							}
							private int getInsert() {
								return insert;
							}
							private int getObjIndex() {
								return objid;
							}
							private char getObjType() {
								return objtype;
							}
						}
						// With ReminderCountOnly Y, only ReminderCount is written, using the
						// fetched count from column 2.
						if (countOnly != 'Y' && countOnly != 'y') {
							outputXML.append("<Reminders>\n");
							ResultSet rsData = null;
							String csVal = "";
							java.util.ArrayList arrObjects;
							// With a fetched count of 0, the loop is skipped and an empty
							// Reminders element is written.
							if (nos1 != 0) {
								if (rs2 != null) { 
									// Read once from the first row; the name is used after the
									// loop to fetch the data-field rows.
									csName = rs2.getString(29).trim();
								}
								// do/while so the row already positioned by the status check is
								// written before next() is called.
								do {
									if (rs2 != null) {
										outputXML.append("<Reminder>\n");
										// This index is the key that the second cursor's rows are
										// matched against.
										rem_index = rs2.getInt(4); 
										outputXML.append(generator.writeValueOf("ReminderIndex", String.valueOf(rem_index)));
										outputXML.append(generator.writeValueOf("UserIndex", String.valueOf(rs2.getInt(5))));

										int objID = 0;
										objID = rs2.getInt(6);
										String tempStr = rs2.getString(30); 
										// An empty type gives 0, and then neither the document nor
										// the folder elements are written for this reminder.
										char objType1 = tempStr.equals("") ? 0 : tempStr.charAt(0);
										if (objType1 == 'D' || objType1 == 'd'){
											outputXML.append(generator.writeValueOf("DocumentIndex", String.valueOf(objID)));
											tempStr = rs2.getString(7);
											// wasNull reflects the getString just before it, so a
											// NULL column is written as a null value and trim runs
											// only on non-null text.
											outputXML.append(generator.writeValueOf("DocumentName",rs2.wasNull()? null:tempStr.trim()));
										}
										else if ( objType1 == 'F' || objType1 == 'f'){
											outputXML.append(generator.writeValueOf("FolderIndex", String.valueOf(objID)));
											tempStr = rs2.getString(7);									
											outputXML.append(generator.writeValueOf("FolderName", rs2.wasNull()? null:tempStr.trim()));
										}
										tempStr = rs2.getString(8);
										outputXML.append(generator.writeValueOf("ReminderDateTime", rs2.wasNull()? null:tempStr.trim()));
										tempStr = rs2.getString(9);
										outputXML.append(generator.writeValueOf("Comment",rs2.wasNull()? null:tempStr.trim()));
										outputXML.append(generator.writeValueOf("SetByUser",String.valueOf(rs2.getInt(10))));
										tempStr = rs2.getString(11);
										outputXML.append(generator.writeValueOf("InformMode", rs2.wasNull()? null:tempStr.trim()));
										tempStr = rs2.getString(12);
										outputXML.append(generator.writeValueOf("UserName",rs2.wasNull()? null: tempStr.trim()));
										if (objType1 == 'D' || objType1 == 'd') {
											tempStr = rs2.getString(13);
											outputXML.append(generator.writeValueOf("DocumentType",rs2.wasNull()? null:tempStr.trim()));
											// Columns 14 and 15 are joined with '#', so 12 and 3
											// give "12#3".
											outputXML.append(generator.writeValueOf("ISIndex", String.valueOf(rs2.getInt(14)) + "#" + String.valueOf(rs2.getInt(15))));
											outputXML.append(generator.writeValueOf("DocumentSize",rs2.getString(16)));
											outputXML.append(generator.writeValueOf("NoOfPages",rs2.getString(17)));
											tempStr = rs2.getString(18);
											outputXML.append(generator.writeValueOf("CreatedByAppName",rs2.wasNull()? null:tempStr.trim()));
											outputXML.append(generator.writeValueOf("VersionNo",rs2.getString(19)));
										}
										else if ( objType1 == 'F' || objType1 == 'f')	{
											// For folders column 14 is the volume index; wasNull
											// after getInt tells a NULL apart from a real 0.
											int volIndex = rs2.getInt(14);
											outputXML.append(generator.writeValueOf("ImageVolumeIndex", rs2.wasNull()? null:String.valueOf(volIndex)));
										}
										if (dataAlsoFlag == 'Y' || dataAlsoFlag == 'y') {
											outputXML.append("<DataDefinition>\n");
											int dataDefindx = rs2.getInt(20);
											outputXML.append(generator.writeValueOf("DataDefIndex", String.valueOf(dataDefindx)));
											tempStr = rs2.getString(21);
											outputXML.append(generator.writeValueOf("DataDefName", rs2.wasNull()? null:tempStr.trim()));
											
											// remember where the data fields of this object are to be inserted later
											if (dataDefindx > 0) {
												objhashData.put(new Integer(rem_index), new Obj(objID, dataDefindx,outputXML.length(),null,objType1));
											}
										
											outputXML.append("</DataDefinition>\n");
											/* This block gets index data of the object from the global index tables */
											
											outputXML.append("<GlobalIndexes>\n");
											String indexQuery = null, i_val = null;
											// Six passes, one per typed global index table; each
											// pass picks the table aliased b and its value column,
											// with the rest of the query shared.
											for (int i=1; i<=6 ; i++ ){
												if (i==1) {
													indexQuery = " PDBIntGlobalIndex b ";
													i_val = " b.IntValue";
												}
												if (i==2) {
													indexQuery = " PDBLongGlobalIndex b ";
													i_val = " b.LongValue";
												}
												if (i==3) {
													indexQuery = " PDBBoolglobalIndex b ";
													i_val = " b.BoolValue";
												}
												if (i==4) {
													indexQuery = " PDBFloatglobalIndex b ";
													i_val = " b.FloatValue";
												}
												if (i==5) {
													indexQuery = " PDBDateglobalIndex b ";
													i_val = " b.DateValue";
												}
												if (i==6) {
													indexQuery = " PDBStringglobalIndex b ";
													i_val = " b.StringValue";
												}										
												// A fresh statement per pass, closed at the end of
												// the pass so only one is open at a time.
												stmtGlobal = con.createStatement();
												ResultSet rsGlobal = stmtGlobal.executeQuery("SELECT a.DataFieldIndex,a.DataFieldName,a.DataFieldType,a.DataFieldLength, " + 
																						"a.GlobalOrDataFlag ," + i_val + ",a.Pickable " +
																						"From PDBGlobalIndex a," + indexQuery +
																						"WHERE b.FoldDocIndex =" +  objID + " And b.FoldDocFlag = '" + objType1 +
																						"' AND a.DataFieldIndex = b.DataFieldIndex");
		
												while(rsGlobal.next()) {
													outputXML.append("<Field>\n");
													int IndIndex = rsGlobal.getInt(1);
													outputXML.append(generator.writeValueOf("IndexId", String.valueOf(IndIndex)));	 
													String IndName = rsGlobal.getString(2);
													outputXML.append(generator.writeValueOf("IndexName", rsGlobal.wasNull()? null:IndName.trim()));	 
													tempStr = rsGlobal.getString(3);
													// Kept as a char so the value column can be
													// formatted by type below; a NULL type gives 0.
													char IndType = rsGlobal.wasNull()? 0:tempStr.charAt(0);
													outputXML.append(generator.writeValueOf("IndexType", String.valueOf(rsGlobal.wasNull()? '0':tempStr.charAt(0))));	 
													int IndLen = rsGlobal.getInt(4);
													outputXML.append(generator.writeValueOf("IndexLength", String.valueOf(IndLen)));				
													tempStr = rsGlobal.getString(5);
													outputXML.append(generator.writeValueOf("IndexFlag", String.valueOf(rsGlobal.wasNull()? '0':tempStr.charAt(0))));	 
													// Float values go through the generator's float
													// formatter; every other type is written as trimmed
													// text.
													if (IndType == 'F') {
														tempStr = rsGlobal.getString(6);
														String IndValue = rsGlobal.wasNull()? null:generator.getfloatValue(tempStr);
														outputXML.append(generator.writeValueOf("IndexValue", IndValue));
													}
													else {
														tempStr = rsGlobal.getString(6);
														String IndValue = rsGlobal.wasNull()? null:tempStr.trim();
														outputXML.append(generator.writeValueOf("IndexValue", IndValue));	
													}
													tempStr = rsGlobal.getString(7);
													String IndPickable = rsGlobal.wasNull()? null:tempStr.trim();
													outputXML.append(generator.writeValueOf("Pickable",IndPickable));	 
													outputXML.append("</Field>\n");
												}
												if(rsGlobal != null) { rsGlobal.close(); rsGlobal = null; }
												if( stmtGlobal != null) { stmtGlobal.close(); stmtGlobal = null; }
											}
											outputXML.append("</GlobalIndexes>\n");
										}
										// Columns 22–24 are written for every reminder, whatever
										// its object type.
										tempStr = rs2.getString(22);
										outputXML.append(generator.writeValueOf("ReminderType", rs2.wasNull()? null:tempStr.trim()));
										tempStr = rs2.getString(23);
										outputXML.append(generator.writeValueOf("MailFlag",rs2.wasNull()? null: tempStr.trim()));
										tempStr = rs2.getString(24);
										outputXML.append(generator.writeValueOf("FaxFlag",rs2.wasNull()? null: tempStr.trim()));
										// The parent-folder and folder data-definition elements
										// below are written after this closing tag.
										outputXML.append("</Reminder>\n");
			
										if (dataAlsoFlag == 'Y' || dataAlsoFlag == 'y')  {
											tempStr = rs2.getString(25);
											outputXML.append(generator.writeValueOf("ParentFolderIndex",rs2.wasNull()? null:tempStr.trim()));
											tempStr = rs2.getString(26);
											outputXML.append(generator.writeValueOf("ParentFolderName", rs2.wasNull()? null:tempStr.trim()));
											tempStr = rs2.getString(27);
											outputXML.append(generator.writeValueOf("FolderDataDefIndex", rs2.wasNull()? null:tempStr.trim()));
											tempStr = rs2.getString(28);
											outputXML.append(generator.writeValueOf("FolderDataDefName", rs2.wasNull()? null:tempStr.trim()));
										}
									}
								}while(rs2.next());
							}
							outputXML.append("</Reminders>\n");			
							// Only the first row of PDBUserConfig is read; with no row, 0 and null
							// are written.
							ResultSet rsdormant = stmt.executeQuery(" SELECT DormantWarnTime,DormantWarnTimeFlag FROM PDBUserConfig ");
							if ( rsdormant.next()) {
								dormantWarnTime = rsdormant.getInt(1);
								dormantWarnTimeFlag = rsdormant.getString(2);
							}
							outputXML.append(generator.writeValueOf("DormantWarnTime", String.valueOf(dormantWarnTime)));
							outputXML.append(generator.writeValueOf("DormantWarnTimeFlag", dormantWarnTimeFlag));
							if(rsdormant != null) { rsdormant.close(); rsdormant = null; }
							
							if (nos1 != 0 && (dataAlsoFlag == 'Y' || dataAlsoFlag == 'y'))
							{
	        					String acc_column_name = "";
	        					String acc_string = "", flag = "";
	        					ResultSet rsVal = null;
	        					arrObjects = new java.util.ArrayList();
		        				// Rows of the second cursor are grouped by column 1, which must
		        				// match a reminder index, and rows with the same key must be
		        				// adjacent because a change of key closes the current group.
		        				rsData = stmt.executeQuery("Fetch All In \"" + csName + "\"");
	        					int oid = 0;
	        					// collect the data field columns of each object
	        					while (rsData.next()){
	        						int dummy = rsData.getInt(1);
	        						if (dummy != oid){
	        							// oid starts at 0, so the first row only opens a group and
	        							// nothing is flushed yet.
	        							if (oid != 0){
				        					Obj obj = (Obj) objhashData.get(new Integer(oid));
	        			        			// Builds the column list without its leading comma,
	        			        			// then the Char255 separator, then each descriptor
	        			        			// followed by Char255. Two rows for key 7 with column
	        			        			// 3 values 12 and 15 give "Field_12,Field_15", a
	        			        			// separator, then both descriptors. A key with no map
	        			        			// entry yields null here and ends the call with -1001.
	        			        			obj.setString(acc_column_name.substring(1) + JTSConstant.Char255 + acc_string);
	        			        			arrObjects.add(obj);
											acc_column_name = "";        			        			
											acc_string = "";
										}
										oid = dummy;
									}
									acc_column_name += ",Field_" + rsData.getString(3); 
									csVal = rsData.getString(4); 
									// A NULL descriptor adds nothing, so that column gets no Field
									// element later.
									if (rsData.wasNull()) flag = ""; 
									else flag = csVal.trim() + JTSConstant.Char255;								
									acc_string += flag;
										
								}
								if (oid != 0){
	    	    					Obj obj = (Obj) objhashData.get(new Integer(oid));
	        	    				obj.setString(acc_column_name.substring(1) + JTSConstant.Char255 + acc_string);
		        	    	 		arrObjects.add(obj);
	      				        }
	        					// The map is no longer needed; arrObjects now holds the objects in
	        					// the order their groups came from the cursor.
	        					objhashData.clear();      				           
	        					String strQuery = null;
	        					StringBuffer outXMLVal = new StringBuffer(300);
	        					String indX_ID = null, indX_Name = null, indX_Type = null, indX_Length = null, indX_Flag = null, indX_UsefulInfo = null, indX_UsefulInfoSize = null, indX_Attr = null;
	        					char ch = 0;
	        					// Total characters inserted so far. Offsets were recorded before
	        					// any insertion, so each later offset is shifted by this sum:
	        					// offsets 100 and 400 with a 250-character first block put the
	        					// second at 650. This holds only while objects come in the same
	        					// order as the reminders.
	        					int insertPt1 = 0;
								for(java.util.Iterator it = arrObjects.iterator(); it.hasNext();) {
	        						Obj obj = (Obj) it.next();
	        						int objId = obj.getObjIndex();
	        						int ddIndex = obj.getDatadefIndex();
	        						String ObjFields = obj.getFields();
	        						char objType2 = obj.getObjType();
	        						if(ObjFields != null)
	        						{
		        						// The first token is the column list used in the SELECT;
		        						// each remaining token is one field descriptor.
		        						StringTokenizer strColName = new StringTokenizer(ObjFields, JTSConstant.Char255);
	    	        					// Selects the listed columns from the object's
	    	        					// data-definition table, with object id and type bound as
	    	        					// parameters.
	    	        					strQuery = "Select "+strColName.nextToken()+" from DDT_" +ddIndex +"  WHERE FOLDDOCINDEX = ? AND FOLDDOCFLAG = ?";					
	        					
	            			    		psVal = con.prepareStatement(strQuery);
	            			    		psVal.setInt(1,objId);
	            			    		psVal.setString(2,String.valueOf(objType2));
	        	        				rsVal = psVal.executeQuery();
	        	        				// Only the first matching row is used; with no row nothing
	        	        				// is inserted and the running offset is unchanged.
	        	        				if (rsVal.next()){
					       	        		outXMLVal.append("<Fields>\n");
					       	        		while(strColName.hasMoreTokens()) {
					       	        			outXMLVal.append("<Field>\n");
												// Each descriptor splits on '#' into eight parts:
												// id, name, type, length, flag, useful-info flag,
												// useful-info size and attribute. Fewer parts throw
												// NoSuchElementException, which ends the call with
												// -1000.
												StringTokenizer strTemp = new StringTokenizer(strColName.nextToken(), "#");
												indX_ID = strTemp.nextToken().trim();
												// Parsing and reprinting the id drops leading zeros,
												// so "012" is written as 12 and names column
												// Field_12.
												outXMLVal.append(generator.writeValueOf("IndexId",String.valueOf(Integer.parseInt(indX_ID))));
												indX_Name = strTemp.nextToken();
												outXMLVal.append(generator.writeValueOf("IndexName",indX_Name));
												indX_Type = strTemp.nextToken();
												ch = indX_Type.charAt(0);
												outXMLVal.append(generator.writeValueOf("IndexType",String.valueOf(ch)));
												indX_Length = strTemp.nextToken();
												outXMLVal.append(generator.writeValueOf("IndexLength", indX_Length));
												indX_Flag = strTemp.nextToken();
												outXMLVal.append(generator.writeValueOf("IndexFlag", indX_Flag));
												indX_UsefulInfo = strTemp.nextToken();
												outXMLVal.append(generator.writeValueOf("UsefulInfoFlag", indX_UsefulInfo));
												indX_UsefulInfoSize = strTemp.nextToken();
												outXMLVal.append(generator.writeValueOf("UsefulInfoSize", indX_UsefulInfoSize));
												indX_Attr = strTemp.nextToken();
												outXMLVal.append(generator.writeValueOf("IndexAttribute", indX_Attr));
												// Type T columns are read as a character stream in
												// 1024-character chunks; a NULL column writes no
												// IndexValue element at all.
												if(ch == 'T' || ch == 't')
												{
													Reader reader = rsVal.getCharacterStream("Field_"+Integer.parseInt(indX_ID));
													if (!rsVal.wasNull()) {
														StringBuffer sb = new StringBuffer();
														while(true) {
															char[] data = new char[1024];
															int r = reader.read(data);
															if(r == -1) {
																outXMLVal.append(generator.writeValueOf("IndexValue", sb.toString()));
																reader.close();
																break;
															}
															sb.append(new String(data, 0, r));
														}
													}
												}
												else {
													// Other types are read as text, with NULL written as
													// an empty value.
													String str = rsVal.getString("Field_"+Integer.parseInt(indX_ID));
													outXMLVal.append(generator.writeValueOf("IndexValue", rsVal.wasNull()? "":str.trim()));
												}
												outXMLVal.append("</Field>\n");
						    				}
	    	        		 				outXMLVal.append("</Fields>\n");
						    				// Inserts the Fields block at the recorded offset plus
						    				// everything already inserted before it.
						    				outputXML.insert(obj.getInsert()+insertPt1, outXMLVal);
	    	        						insertPt1 = insertPt1 + outXMLVal.length();
											outXMLVal = new StringBuffer(300);       										
	        	    	        		}
	        	    	        	}
	        	        			// Closed per object so the next object's table gets its own
	        	        			// statement.
	        	        			if (rsVal != null) {rsVal.close(); rsVal = null;}
	            					if (psVal != null) {psVal.close(); psVal = null;}        	
								}
								if (rsVal != null) {rsVal.close(); rsVal = null;}
	            				if (psVal != null) {psVal.close(); psVal = null;}        	
							}
						} else {
							outputXML.append(generator.writeValueOf("ReminderCount",String.valueOf(nos1)));
						}
					}
				}
				rs2.close();
				// Closes the cursor by name while the transaction is still open; the two deletes
				// below are committed or rolled back along with it.
				stmt.execute("CLOSE \"" + rs1.getString(1).trim() + "\"");
				stmt.execute("DELETE from TempGetPendingRemTable");
				stmt.execute("DELETE from TempDocAttribute");
			}
			rs1.close(); 
			stmt.close();
			outputXML.append(generator.closeOutputFile("NGOGetPendingReminders"));	
			// Commits only on a non-negative status; a missing cursor row leaves Result at -1 and
			// rolls back.
			if (Result >= 0) con.commit();
			else // Rollback the transaction
				con.rollback();				
		}
		catch(NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1012;
		}
		catch(NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1001;
		}
		catch(Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subCode	= e.toString();
		}
		catch(Error e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subCode	= e.toString();
		} 
		finally {
			// A failure while closing also sets -1000, so even a call that otherwise succeeded
			// then throws.
			try {
				if(stmtGlobal != null) { stmtGlobal.close(); stmtGlobal = null; }
				if(psVal != null) { psVal.close(); psVal = null; }
				if(stmt != null) { stmt.close(); stmt = null; }
				if(rminder != null) { rminder.close(); rminder = null; }
			} catch (Exception e) { 
				DatabaseTransactionServer.errorlog.debug("",e);
				mainCode = -1000;
				subCode = e.toString();					
			}			
			// Any non-zero code rolls back, ignoring rollback errors, and throws instead of
			// returning the XML.
			if(mainCode != 0)	{
				try {con.rollback();} catch(Exception e) {}
				throw new JTSException(mainCode,subCode);
			}
		}
		return outputXML.toString();
	}
}
