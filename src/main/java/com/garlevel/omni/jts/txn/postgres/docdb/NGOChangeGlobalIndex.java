/*
 * Runs a change-global-index request. It reads the index settings from the input XML, passes them
 * to the PRTChangeGlobalIndex database function, then reads the cursor that the function names and
 * writes one Field element per returned row. The first cursor column carries a delimited record: a
 * status, then the index's previous mode, type and length. Previous mode 1 copies existing values
 * from the old typed value table into the new one and deletes the old rows; mode 2 rechecks stored
 * strings against a shorter length. All work runs in one transaction that is committed only for a
 * non-negative status, and failures surface as a JTSException with a numeric code.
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
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
*
* This class contains the implementation of NGOChangeGlobalIndex
*/

public class NGOChangeGlobalIndex extends NGOServerInterface {
	
    /**
	* The method is used to implement the execution of NGOChangeGlobalIndex API
	* Change the settings of a Global Index.
	*
	* @param con
	* object of the class Connection.
	* @param inputXML
	* object of the class XMLParser.
	* @param outputXML
	* object of the class XMLGenerator.
	* @return <code>String</code>
	* value of return type as <code>String</code>
	* @throws <code>JTSException</code>
	*/
	public String execute(Connection con, XMLParser inputXML, XMLGenerator outputXML) throws JTSException {
		PreparedStatement preparedstatement = null;
        Statement fetchstatement = null;
        ResultSet resultset = null;
        // lerrorcode stays 0 on success; any handler that sets it makes the finally block throw a
        // JTSException built from it and lerrorcause.
        int lerrorcode 		= 0;
        String lerrorcause 	= null;
        StringBuffer loutputXMLBuffer = null;
        // linsertStatus starts at -1, so if the function returns no row the response reports -1
        // and the transaction is rolled back.
        int linsertStatus = -1;
		boolean lbooleanerror = false;
        try {
			try {
				// Auto-commit is off so that the function call, the value moves and the deletes
				// all commit or roll back together at the end.
				con.setAutoCommit(false);
	
				// The nine parameters go in this order: user id, server host name, index id, name,
				// type, length, flag, pickable and rights check. Empty optional values are sent as
				// SQL NULL.
				preparedstatement = con.prepareStatement("select PRTChangeGlobalIndex(?,?,?,?,?,?,?,?,?)");
				preparedstatement.setInt(1, Integer.parseInt(inputXML.getValueOf("UserDBId")));
				preparedstatement.setString(2, DatabaseTransactionServer.hostName);
	
				// i holds the parsed IndexId, or 0 when IndexId is empty, and later selects rows
				// by DataFieldIndex in the value tables.
				int i = 0;
				if(!inputXML.getValueOf("IndexId").equals("")) {
					preparedstatement.setInt(3, Integer.parseInt(inputXML.getValueOf("IndexId")));
					i = Integer.parseInt(inputXML.getValueOf("IndexId"));
				}
				else
					preparedstatement.setNull(3, java.sql.Types.INTEGER);
	
				// Example: name X is sent as "X ", while names of two or more characters go
				// unchanged and an empty name becomes NULL.
				if(inputXML.getValueOf("IndexName").equals(""))
					preparedstatement.setNull(4, java.sql.Types.CHAR);
				
				else if(inputXML.getValueOf("IndexName").length() != 1)
					preparedstatement.setString(4, inputXML.getValueOf("IndexName"));
	
				// Single-character names are padded with a space
				else
					preparedstatement.setString(4, inputXML.getValueOf("IndexName")+" ");

				String sIndexType = inputXML.getValueOf("IndexType");
				// cIndexType keeps the first character of the requested type, or '\0' when none is
				// given; it chooses the target table and the conversion rules further down.
				char cIndexType = (sIndexType.equals("") ? '\0' : sIndexType.charAt(0) );
				
				if(!sIndexType.equals(""))
					preparedstatement.setString(5, sIndexType.trim());
				else
					preparedstatement.setNull(5, java.sql.Types.CHAR);
	
				if(!inputXML.getValueOf("IndexLength").equals(""))
					preparedstatement.setInt(6, Integer.parseInt(inputXML.getValueOf("IndexLength")));
				else
						preparedstatement.setNull(6, java.sql.Types.INTEGER);
	
				String sIndexFlagTemp = inputXML.getValueOf("IndexFlag");
				if(!sIndexFlagTemp.equals(""))  
					preparedstatement.setString(7, sIndexFlagTemp.trim());
				else
					preparedstatement.setNull(7, java.sql.Types.CHAR);
	
				String sPickableTemp = inputXML.getValueOf("Pickable");
				// Pickable and RightsCheckFlag default to N when empty; otherwise only the first
				// character is sent, e.g. Yes becomes Y.
				preparedstatement.setString(8, String.valueOf((sPickableTemp.equals("") ? 'N' : sPickableTemp.charAt(0))));
	
				String sRightsCheckFlagTemp = inputXML.getValueOf("RightsCheckFlag");
				preparedstatement.setString(9, String.valueOf((sRightsCheckFlagTemp.equals("") ? 'N' : sRightsCheckFlagTemp.charAt(0))));
	
				preparedstatement.execute();
	
				ResultSet rs = null;
				String inserted = new String();
	
				String logName = new String("NGOChangeGlobalIndex");
				loutputXMLBuffer = new StringBuffer();
				// The response opens with the element made for logName and is closed with the same
				// name after the Status element.
				loutputXMLBuffer.append(outputXML.createOutputFile(logName));
				 
				int sIndexLength = 0;
	            
				// The function returns a single value, the name of a cursor, which is then read
				// whole with a PostgreSQL FETCH ALL.
				resultset = preparedstatement.getResultSet();	            
				if (resultset != null && resultset.next()) 
				{
				    fetchstatement = con.createStatement();
				    rs = fetchstatement.executeQuery("Fetch All In \"" + resultset.getString(1) + "\"");
					if (rs != null && rs.next()) 
	                {
						// Column 1 of the first row is the delimited record; its first token is
						// the status, and the next three tokens are read after the row loop.
						String inetTemptofetch = rs.getString(1);
						if(!inetTemptofetch.equals("")) 
						{
							StringTokenizer st = new StringTokenizer(inetTemptofetch, JTSConstant.Char255);

		                    linsertStatus = Integer.parseInt(st.nextToken().trim());
		                    // Rows are written to the output only when the status is 0; any other
		                    // status goes to the else branch, which writes the matching error
		                    // message instead.
		                    if(linsertStatus == 0 && linsertStatus >= 0) 
		                    {
								if(linsertStatus >= 0)
								{
									Statement cs = con.createStatement();
									// The do-while writes the already positioned first row before
									// advancing, so every cursor row yields one Field element.
									// Null name or type columns are written as null, and null flag
									// columns as the '\0' character.
									do {
				                        loutputXMLBuffer.append("<Field>\n");
                                        loutputXMLBuffer.append(outputXML.writeValueOf("IndexId", String.valueOf(rs.getInt(2))));
                                        String strIndexName = rs.getString(3);
										loutputXMLBuffer.append(outputXML.writeValueOf("IndexName", (rs.wasNull() ? null : strIndexName.trim())));
                                        String strIndexType = rs.getString(4);
										loutputXMLBuffer.append(outputXML.writeValueOf("IndexType", (rs.wasNull() ? null : String.valueOf(strIndexType.charAt(0)))));
                                        // sIndexLength keeps the length from the last row written,
                                        // and this value, not the request's IndexLength, is the
                                        // limit used by the checks below.
                                        sIndexLength = rs.getInt(5);
				                        loutputXMLBuffer.append(outputXML.writeValueOf("IndexLength", String.valueOf(sIndexLength)));
                                        String strIndexFlag = rs.getString(6);
				                        loutputXMLBuffer.append(outputXML.writeValueOf("IndexFlag", String.valueOf(rs.wasNull() ? '\0' : strIndexFlag.charAt(0))));
                                        String strPickable = rs.getString(7);
				                        loutputXMLBuffer.append(outputXML.writeValueOf("Pickable", String.valueOf(rs.wasNull() ? '\0' : strPickable.charAt(0))));
                                        String strRightsCheck = rs.getString(8);
				                        loutputXMLBuffer.append(outputXML.writeValueOf("RightsCheckFlag", String.valueOf(rs.wasNull() ? '\0' : strRightsCheck.charAt(0))));
				                        loutputXMLBuffer.append("</Field>\n");
                                    } while (rs.next());
	                                try{
						
										rs.close();
							
									}
									catch(Exception e)
									{
										DatabaseTransactionServer.errorlog.debug("",e);
									}
					
	                            	// These are the remaining tokens of the first row's record:
	                            	// previous mode, previous type character and previous length.
	                            	int ipreviousmode 		= 	Integer.parseInt(st.nextToken().trim());
		                        	char cpreviousindex 	= 	st.nextToken().charAt(0);
		                        	int spreviousindexlength =	Integer.parseInt(st.nextToken().trim());
	
		                        	if(ipreviousmode == 1) // type changed: move the values to the new table
		                        	{
										String old_table_name= null;String table_name = null;String field_name = null;
		                        		// Both switches map a type character to its value table,
		                        		// e.g. 'I' to PDBIntGlobalIndex. Only the old type also
		                        		// gives the value column name, because the inserts write
		                        		// by column position.
		                        		switch (cpreviousindex)
		                        		{
		                        			case 'F':
		                        					old_table_name = "PDBFloatGlobalIndex";
		                        					field_name = "FloatValue";
		                        					break;
		                        			case 'I':
		                        					old_table_name = "PDBIntGlobalIndex";
		                        					field_name = "IntValue";
		                        					break;
		                        			case 'L':
		                        					old_table_name = "PDBLongGlobalIndex";
		                        					field_name = "LongValue";
		                        					break;
		                        			case 'T':
		                        					old_table_name = "PDBTextGlobalIndex";
		                        					field_name = "TextValue";
		                        					break;
		                        			case 'D':
		                        					old_table_name = "PDBDateGlobalIndex";
		                        					field_name = "DateValue";
		                        					break;
		                        			case 'B':
		                        					old_table_name = "PDBBoolGlobalIndex";
		                        					field_name = "BoolValue";
		                        					break;
		                        			case 'S':
		                        					old_table_name = "PDBStringGlobalIndex";
		                        					field_name = "StringValue";
		                        					break;
		                        		}
		                        		switch (cIndexType)
		                        		{
		                        			case 'F':
		                        					table_name = "PDBFloatGlobalIndex";
		                        					break;
		                        			case 'I':
		                        					table_name = "PDBIntGlobalIndex";
		                        					break;
		                        			case 'L':
		                        					table_name = "PDBLongGlobalIndex";
		                        					break;
		                        			case 'T':
		                        					table_name = "PDBTextGlobalIndex";
		                        					break;
		                        			case 'D':
		                        					table_name = "PDBDateGlobalIndex";
		                        					break;
		                        			case 'B':
		                        					table_name = "PDBBoolGlobalIndex";
		                        					break;
		                        			case 'S':
		                        					table_name = "PDBStringGlobalIndex";
		                        					break;
		                        		}
	
		                        		// Every stored value of this index is read from the old
		                        		// table as DataFieldIndex, FoldDocIndex, FoldDocFlag and
		                        		// the value, which is the column order the INSERTs below
		                        		// rely on.
		                        		ResultSet deleteRecord = cs.executeQuery(" SELECT DataFieldIndex, FoldDocIndex, FoldDocFlag, "+field_name+
		                        														" FROM "+old_table_name+
		                        														" WHERE DataFieldIndex = " + i);
		                        		String temp = null;
	
		                        		if(deleteRecord != null)
		                        		{
		                        			Statement inserStmt = null;
		                        			try {
		                        				while(deleteRecord.next())
		                        				{
		                        					inserStmt = con.createStatement();
		                        					// Each value is read as text and trimmed before any
		                        					// conversion.
		                        					temp = deleteRecord.getString(4).trim();
	
		                        					// Targets S and D get special handling. Every other
		                        					// target puts the value into the SQL text unquoted,
		                        					// so 42 moved into PDBIntGlobalIndex is inserted as
		                        					// the literal 42.
		                        					if(cIndexType == 'S')
		                        					{
		                        						// Example: abc+def becomes abc.
		                        						if(cpreviousindex == 'D') // keep only the part before '+'
														{
															int index = temp.indexOf("+");
															if (index != -1)
																temp = temp.substring(0, index);
														}
	
		                        						// With a length of 10, a 12-character value throws
		                        						// here, and the catch below turns that into a full
		                        						// rollback.
		                        						if(temp.length() > sIndexLength)
                                        				{
		                        							throw new JTSException(-50046, JTSDBError.getMessage(-50046)); // value longer than the new string index
		                        						}
	
		                        						// Only the value is bound as a parameter; the other
		                        						// three columns are written into the SQL text, with
		                        						// the flag in quotes.
		                        						PreparedStatement stringInsert = con.prepareStatement(" INSERT INTO " + table_name + " VALUES ( "
		                        								+ deleteRecord.getString(1) + " , " + deleteRecord.getString(2) + " , '" + deleteRecord.getString(3)
																+ "' , ? ) ");
		                        						try {
		                        							stringInsert.setString(1, temp);
		                        							stringInsert.executeUpdate();
		                        						} finally {
		                        							stringInsert.close();
		                        						}
		                        					}
		                        					else if(cIndexType == 'D')
		                        					{
		                        						// A string value is inserted quoted, so the database
		                        						// itself converts it to a date.
		                        						if(cpreviousindex == 'S')
		                        							inserStmt.executeUpdate(" INSERT INTO " + table_name + " VALUES ( "
		                        									+ deleteRecord.getString(1) + " , " + deleteRecord.getString(2) + " , '" + deleteRecord.getString(3)
																	+ "' , '" + temp + "'" + " ) ");						
		                        						else
		                        							throw new JTSException(-50046, JTSDBError.getMessage(-50046));// only string values can be converted to dates
		                        					} 
		                        					else 
		                        						inserStmt.executeUpdate(" INSERT INTO " + table_name + " VALUES ( " + deleteRecord.getString(1) +
		                        								" , " + deleteRecord.getString(2) + " , '" + deleteRecord.getString(3) + "' , " + temp + " ) ");
	
		                        					inserStmt.close();
		                        				}
		                        			} catch(Exception e) {
		                        				// Any failure while copying, including the
		                        				// JTSExceptions thrown above, rolls back the whole
		                        				// transaction, sets status -50046 and writes an
		                        				// Error element. lbooleanerror then keeps the old
		                        				// rows from being deleted.
		                        				DatabaseTransactionServer.errorlog.debug("",e);
		                        				inserStmt.close();
		                        				con.rollback();
		                        				linsertStatus = -50046;
												loutputXMLBuffer.append(outputXML.writeValueOf("Error", JTSDBError.getMessage(linsertStatus)));
												lbooleanerror = true;
		                        			}
		                        			deleteRecord.close();
	
		                        			// Old rows are deleted only after every value was
		                        			// copied, so the index values end up in one table.
		                        			if(!lbooleanerror) {
		                        				Statement cstemporarystatment=con.createStatement();
		                        				cstemporarystatment.executeUpdate(" DELETE FROM " + old_table_name + " WHERE DataFieldIndex = " + i);
		                        				cstemporarystatment.close();
		                        			}
		                        		}
		                        	} 
		                        	else if(ipreviousmode == 2) // length of a string index reduced
		                        	{
		                        		// Rows are rechecked only when the index stays a string
		                        		// type and its length shrinks, e.g. from 50 to 20.
		                        		if (cpreviousindex == 'S' && cIndexType == 'S' && sIndexLength < spreviousindexlength) 
		                        		{
											String temp1 = null;
		                        			ResultSet modifyRecord = cs.executeQuery(" SELECT DataFieldIndex, FoldDocIndex, FoldDocFlag, StringValue FROM PDBStringGlobalIndex WHERE DataFieldIndex = " + i);
		                        			if(modifyRecord != null)
		                        			{
		                        				while(modifyRecord.next())
		                        				{
		                        					PreparedStatement cstemporarystatment = null;
		                        					temp1 = modifyRecord.getString(1).trim();
		                        					String temp2 = modifyRecord.getString(2).trim();
		                        					String temp3 = modifyRecord.getString(3).trim();
		                        					String temp4 = modifyRecord.getString(4).trim();
		                        					// Each row gets its own savepoint, so a failed
		                        					// update or delete undoes only that row's change,
		                        					// not the type change or earlier rows.
		                        					Savepoint rowSavepoint = con.setSavepoint();
		                        					try {
		                        						// A value longer than the new length is left as it
		                        						// is, but it sets status -50046 and writes an Error
		                        						// element. The negative status later makes the whole
		                        						// transaction roll back.
		                        						if(temp4.length() > sIndexLength)
                                                		{
		                        							linsertStatus = -50046;
															loutputXMLBuffer.append(outputXML.writeValueOf("Error", JTSDBError.getMessage(linsertStatus)));
		                        						}
		                        						else 
		                        						{
															// The row is found by its index id, FoldDocIndex,
															// flag and value, compared without case or padding,
															// and its value is rewritten in trimmed form.
															cstemporarystatment = con.prepareStatement(" UPDATE PDBStringGlobalIndex SET StringValue = ?"+
																								" WHERE DataFieldIndex = " + temp1 +
																								" AND FoldDocIndex = " + temp2 +
																								" AND UPPER(FoldDocFlag) = ? "+
																								" AND Upper(Trim(StringValue)) = ? ");
															cstemporarystatment.setString(1, temp4);
															cstemporarystatment.setString(2, temp3.toUpperCase());
															cstemporarystatment.setString(3, temp4.toUpperCase());
															cstemporarystatment.executeUpdate();
		                        						}
		                        						if(cstemporarystatment != null) cstemporarystatment.close();
		                        						con.releaseSavepoint(rowSavepoint);
		                        					} catch(Exception e) {
													  DatabaseTransactionServer.errorlog.debug("",e);
		                        					  if(cstemporarystatment != null) cstemporarystatment.close();
		                        					  con.rollback(rowSavepoint);
		                        					  // The delete matches the same row as the failed
		                        					  // update; if it fails too, the savepoint rollback
		                        					  // leaves the row unchanged.
		                        					  PreparedStatement temporarystatment2 = con.prepareStatement(" DELETE FROM PDBStringGlobalIndex WHERE DataFieldIndex = " +
																						temp1 +
																						" AND FoldDocIndex = " + temp2 +
																						" AND UPPER(FoldDocFlag) = ? "+
																						" AND Upper(Trim(StringValue)) = ? ");
		                        					  try {// the row could not be updated, so it is removed
														temporarystatment2.setString(1, temp3.toUpperCase());
														temporarystatment2.setString(2, temp4.toUpperCase());
														temporarystatment2.executeUpdate();

		                        						temporarystatment2.close();
		                        						con.releaseSavepoint(rowSavepoint);
		                        					  } catch(Exception e1) {
													  DatabaseTransactionServer.errorlog.debug("",e1);
		                        					  temporarystatment2.close();
		                        					  con.rollback(rowSavepoint);
													  }
		                        					}
		                        				}
		                        			}
		                        			modifyRecord.close();
		                        		}
		                        	}
		                        	cs.close();
								}
	                        }
		                	else 
		                	{
								loutputXMLBuffer.append(outputXML.writeValueOf("Error", JTSDBError.getMessage(linsertStatus))); 
		                	}
						}
					}
				}
                // The Status element is written on every path that reaches here, e.g. 0 on success
                // or -50046 after a failed move.
                loutputXMLBuffer.append(outputXML.writeValueOf("Status", String.valueOf(linsertStatus)));
		        loutputXMLBuffer.append(outputXML.closeOutputFile(logName));                    
				// A non-negative status commits; a negative one rolls back everything, including
				// the function call's own changes.
				if(linsertStatus >= 0)
					con.commit();
				else con.rollback();
		        } catch (SQLException sqlexception) {
	                DatabaseTransactionServer.errorlog.debug("",sqlexception);
	                // Each exception kind maps to its own code: -1003 for SQL errors with the
	                // driver message, -1012 for a bad number in the input or the record, -1001 for
	                // a null value, and -1000 for anything else.
	                lerrorcode = -1003;
	                lerrorcause = sqlexception.getMessage();
	            } catch(NumberFormatException numberformatexception) {
	                DatabaseTransactionServer.errorlog.debug("",numberformatexception);
	                lerrorcode = -1012;
	            } catch(NullPointerException nullpointerexception) {
	   	            DatabaseTransactionServer.errorlog.debug("",nullpointerexception);
		            DatabaseTransactionServer.errorlog.debug("",nullpointerexception);
			        lerrorcode = -1001;
	            } catch(Exception exception) {
	                DatabaseTransactionServer.errorlog.debug("",exception);
	                lerrorcode = -1000;
	                lerrorcause = exception.toString();
	            } catch(Error error) {
	                DatabaseTransactionServer.errorlog.debug("",error);
			        lerrorcode = -1000;
	                lerrorcause = error.toString();
	            }
	            	
	        } catch (Throwable lthorowable) {
	            // the result is decided in the finally block
	    	}	
		    finally{
	    	    try{
	    	    	// The finally block always rolls back. After a commit this has nothing left to
	    	    	// undo, and after an error it discards the partial work before the statements
	    	    	// are closed.
	    	    	con.rollback();
	    	    	if(preparedstatement!=null) preparedstatement.close();
	    	    	if(fetchstatement!=null) fetchstatement.close();
	    	    }
	            catch(Exception exception)
	            {
	   	            DatabaseTransactionServer.errorlog.debug("",exception);
	                lerrorcode = -1000;
	                lerrorcause = exception.toString();
	            }
	    	    // A non-zero code replaces the response with a JTSException, so the XML is
	    	    // returned only when no handler fired.
	    	    if(lerrorcode != 0)
	    	        throw new JTSException(lerrorcode, lerrorcause);
			}	
            return loutputXMLBuffer.toString();
	    }
}
