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
import java.util.Locale;
import java.util.StringTokenizer;

public class NGOGetPickList extends NGOServerInterface
{
	public String execute(Connection hCon,
	                      XMLParser input,
	                      XMLGenerator output) throws JTSException
	{		
		// variable declarations and initializations
		int mainCode = 0;
		String sVal = "";
		String sPrefixString = "";
		String sTemp1;
		String sTemp2;
		StringBuffer sOut = null;
		StringBuilder sHQuery = null;
		StringTokenizer stk = null; 
		int userID = 0;			
		int dataFieldIndex = -50000;	// global index for the field
		int nErr;
		String strErr;
		int lengthOfField = 0;
		char fieldType = ' ';
		String fieldName = "";
		boolean hasPrefixCondition = false;
		char rightsCheckEnabled = 'N';
		PreparedStatement hStmt = null;
		ResultSet hRS = null;
		int startFrom = 0;
		int noOfRecordsToFetch = 0;
		int batchSize = DatabaseTransactionServer.batchSize;
		int loopCounter = 0;
		int totalNoOfRecords = 0;
		int i = 0;
		int objectId = 0 ;
		int rightsOnValue = 2;
		char pickable = 'P';
		char sStatus = 'N';
		PreparedStatement hRightsStmt = null;
		ResultSet hRightsRS = null;
		try {
			// turn off autocommit
			hCon.setAutoCommit(false);		
			
			//get dataBaseId from the input XML
			int userDBId =  Integer.parseInt(input.getValueOf("UserDBId"));
			// set the userId to zero before checking from DB.
			userID = 0;
			// call the stored procedure on the database to check if the session id exists and get the User ID
			hStmt = hCon.prepareStatement("select PRTCheckUser(?,?)");
			hStmt.setInt(1, userDBId);
			hStmt.setString(2, DatabaseTransactionServer.hostName);
			// receive the results from DB for users session.
			hStmt.execute();
			hRS = hStmt.getResultSet();

			if (hRS != null) {
				if (hRS.next()) {
					sVal = hRS.getString(1).trim();
					// now parse the string and set the data values into variables
					// the returned struct is like this: errCode<Char255>userID // userID would be returned only in case of valid session id
					stk = new StringTokenizer (sVal, JTSConstant.Char255);
					if (stk.hasMoreTokens()) {
						nErr = Integer.parseInt(stk.nextToken().trim());
						if (nErr <0)
						{
							strErr = JTSDBError.getMessage(nErr);
							if (hRS != null) {
								hRS.close();
								hRS = null;
							}
							if (hStmt != null) {
								hStmt.close();
								hStmt = null;
							}
							throw new JTSException(nErr, strErr);
						}
						// fetch the userID from the result set of stored procedure call.
						userID = Integer.parseInt(stk.nextToken().trim());
					}
				}
				// close the resultset
				hRS.close();
				hRS = null;
			}
			// close the prepared statement
			hStmt.close();
			hStmt = null;

			dataFieldIndex = Integer.parseInt(input.getValueOf("FieldIndex"));

			sHQuery = new StringBuilder(500);
			sHQuery.append("SELECT DataFieldName, DataFieldType, DataFieldLength, Pickable, RightsCheckEnabled FROM PDBGlobalIndex WHERE DataFieldIndex = ?::int8");

			hStmt = hCon.prepareStatement(sHQuery.toString());
			hStmt.setInt(1, dataFieldIndex);
			hStmt.execute();
			hRS = hStmt.getResultSet();
			if (hRS == null || !hRS.next()) {
				if (hRS != null) {
					hRS.close();
					hRS = null;
				}
				if (hStmt != null) {
					hStmt.close();
					hStmt = null;
				}
						// This code is kept if PRTRaiseError returns no row.
						mainCode = -50000;
				hStmt = hCon.prepareStatement("SELECT PRTRaiseError(?)");
				hStmt.setString(1, "PRT_ERR_GlobalIndex_Not_Exist");
				hStmt.execute();
				hRS = hStmt.getResultSet();
				if (hRS.next()) {
					mainCode = hRS.getInt(1);
				}
				// close the resultset
				hRS.close();
				hRS = null;
				// close the prepared statement
				hStmt.close();
				hStmt = null;
				throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
			}
			// fetch the rowset and do processing here
			fieldName = hRS.getString(1);
			// An empty column value makes charAt(0) throw, which is reported as -1000.
			fieldType = hRS.getString(2).charAt(0);
			lengthOfField = hRS.getInt(3);
			pickable = hRS.getString(4).charAt(0);
			rightsCheckEnabled = hRS.getString(5).charAt(0);
			if (hRS != null) {
				hRS.close();
				hRS = null;
			}
			if (hStmt != null) {
				hStmt.close();
				hStmt = null;
			}

			// Picklists are refused for text fields.
			if(fieldType == 'T')
			{
				
				mainCode = -50000;
				// get the proper error code
				hStmt = hCon.prepareStatement("SELECT PRTRaiseError(?)");
				hStmt.setString(1, "PRT_ERR_PickList_NotAvailable_For_TextType");

				hStmt.execute();
				hRS = hStmt.getResultSet();

				if (hRS.next()) {
					mainCode = hRS.getInt(1);
				}

				// close the resultset
				hRS.close();
				hRS = null;
				// close the prepared statement
				hStmt.close();
				hStmt = null;
				throw new JTSException(mainCode, JTSDBError.getMessage(mainCode));
			}
		

			// build the pick list query, with an optional prefix condition
			sHQuery = new StringBuilder(100);
			sHQuery.append("SELECT PickListIndex, FieldValue FROM PDBPickList WHERE DataFieldIndex = ?::int8 ");

			sPrefixString = input.getValueOf("PrefixString");

			// An empty prefix or a lone "*" means no filter. Otherwise '?' and '*' become the SQL
			// LIKE wildcards '_' and '%'.
			if (!(sPrefixString.equals("") || sPrefixString.equals("*")))
			{
				sPrefixString = sPrefixString.replace('?','_');		//replace all '?' by '_'
				sPrefixString = sPrefixString.replace('*','%');		//replace all '*' by '%'
				if (fieldType == 'S') {
					// string values are matched case-insensitively
					sHQuery.append(" AND UPPER(FieldValue) LIKE ? ");
					// The ENGLISH locale keeps the upper-casing independent of the server default
					// locale, so it matches the database's UPPER.
					sPrefixString = sPrefixString.toUpperCase(Locale.ENGLISH);
				}
				else
					sHQuery.append(" AND FieldValue LIKE ? ");
				
				hasPrefixCondition = true;
			}
			sHQuery.append(" ORDER BY ");

			// FieldValue is stored as text, so it is converted here to sort numbers and dates by
			// value instead of character by character.
			switch (fieldType)
			{
			case 'I' :
			case 'L' :
				sHQuery.append(" TO_NUMBER(FieldValue, '9999999999') ");
				break;
			case 'F' :
				sHQuery.append(" TO_NUMBER(FieldValue, '99999999999999999999999999999999999999999999999.99999999999999999999') ");
				break;
			case 'D' :
				sHQuery.append(" TO_DATE(FieldValue, 'YYYY-MM-DD') ");
				break;
			case 'S' :
				sHQuery.append(" UPPER(FieldValue) ");
				break;
			default  :
				sHQuery.append(" FieldValue ");
				break;

			}

			sOut = new StringBuffer(500);
			sOut.append(output.createOutputFile("NGOGetPickList"));
			sOut.append(output.writeValueOf("Status", "0"));
			sOut.append(output.writeValueOf("FieldName", fieldName));
			sOut.append(output.writeValueOf("FieldType", String.valueOf(fieldType)));
			sOut.append(output.writeValueOf("FieldIndex", String.valueOf(dataFieldIndex)));

			// reset the variables and input soem values from inputXML.
			sVal = input.getValueOf("StartFrom").trim();
			// StartFrom is 1-based and defaults to 1. NoOfRecordsToFetch defaults to 10.
			if (sVal.equals(""))
				startFrom = 1;
			else
				startFrom = Integer.parseInt(sVal);

			sVal = input.getValueOf("NoOfRecordsToFetch").trim();

			if (sVal.equals(""))
				noOfRecordsToFetch = 10;
			else
				noOfRecordsToFetch = Integer.parseInt(sVal);

			loopCounter = 0;
			totalNoOfRecords = 0;
			i = 0 ;

			// A page never holds more than NoOfRecordsToFetch values, even if the server batch
			// size is larger.
			if (noOfRecordsToFetch < batchSize)
				batchSize = noOfRecordsToFetch;

			// without rights checks the paging can be done by the database
			if (rightsCheckEnabled == 'N')
			{
				sHQuery.append(" OFFSET ");
				sHQuery.append(startFrom - 1);
				sHQuery.append(" LIMIT ");
				// One extra row is requested beyond the page so the loop below can tell that more
				// values follow: TotalNoOfRecords then comes out as batchSize + 1. Example:
				// StartFrom 11 and NoOfRecordsToFetch 10 give OFFSET 10 LIMIT 11.
				sHQuery.append(batchSize + 1);
				// The database has already skipped the leading rows, so the loop must not skip
				// them again.
				startFrom = 1;
			}

			//Query is built here
			hStmt = hCon.prepareStatement(sHQuery.toString());
			// get the field Index and check for the prefix string
			hStmt.setInt(1, dataFieldIndex);
			if (hasPrefixCondition) {
				// Parameter 2 exists only when the LIKE clause was appended.
				hStmt.setString(2, sPrefixString);
			}
			//execute the query the getResultSet will now return the ResultSet of the PreparedStatement
			hStmt.execute();
			hRS = hStmt.getResultSet();
			// if the result set is not null then loop through it 

			if (hRS != null) {
				sOut.append("<Fields>\n");
				while (hRS.next()) {
					// The check only runs while sStatus is still 'N'. Once PRTCheckRights2 returns
					// another status, every later row is taken without checking. Only 'Y' turns
					// the check on; any value other than 'N' also turns off database paging.
					if (rightsCheckEnabled == 'Y' && sStatus == 'N')
					{
						objectId = hRS.getInt(1);
						// the last four parameters of PRTCheckRights2 are passed as null
						hRightsStmt = hCon.prepareStatement("SELECT PRTCheckRights2(?,?,?,?,?,?,?,?)");
						hRightsStmt.setInt(1, userID);
						hRightsStmt.setString(2, "P");
						hRightsStmt.setInt(3, objectId);
						hRightsStmt.setInt(4, rightsOnValue);
						hRightsStmt.setNull(5, java.sql.Types.INTEGER);
						hRightsStmt.setNull(6, java.sql.Types.VARCHAR);
						hRightsStmt.setNull(7, java.sql.Types.VARCHAR);
						hRightsStmt.setNull(8, java.sql.Types.VARCHAR);
						hRightsStmt.execute();
						hRightsRS = hRightsStmt.getResultSet();
						if (hRightsRS != null)
						{
							if (hRightsRS.next())
							{
								sTemp1 = hRightsRS.getString(1);
								stk = new StringTokenizer (sTemp1, JTSConstant.Char255);
								// The reply is errCode, status and rights, separated by Char255.
								sTemp2 = stk.nextToken().trim();
								nErr = Integer.parseInt(sTemp2);
								if (nErr <0)
								{
									strErr = JTSDBError.getMessage(nErr);
									// close the result set and prepared statements before exiting the program.
									if (hRightsRS != null) {
										hRightsRS.close();
										hRightsRS = null;
									}
									if (hRightsStmt != null) {
										hRightsStmt.close();
										hRightsStmt = null;
									}
									if (hRS != null) {
										hRS.close();
										hRS = null;
									}
									if (hStmt != null) {
										hStmt.close();
										hStmt = null;
									}
									throw new JTSException(nErr, strErr);
								}

								sTemp2 = stk.nextToken().trim();
								sStatus = sTemp2.charAt(0);

								sTemp2 = stk.nextToken().trim();

								// no rights on this value: skip it
								if (sTemp2.equals("0"))
								{
									// close this result set and prepared statement before you do continue
									if (hRightsRS != null) {
										hRightsRS.close();
										hRightsRS = null;
									}
									if (hRightsStmt != null) {
										hRightsStmt.close();
										hRightsStmt = null;
									}
									continue;
								}
							}
							// close this result set and prepared statement
							if (hRightsRS != null) {
								hRightsRS.close();
								hRightsRS = null;
							}
						}
						if (hRightsStmt != null) {
							hRightsStmt.close();
							hRightsStmt = null;
						}
					}

					loopCounter++;

					//start fetching only from the Record if the loopCounter >= startFrom
					if (loopCounter < startFrom)
						continue;
					//if more than batchSize records have been counted then end the loop
					totalNoOfRecords++;
					// The row that pushes the count past batchSize is counted but not written, so
					// TotalNoOfRecords exceeds NoOfRecordsFetched by one when more values exist.
					if (totalNoOfRecords > batchSize) {
						break;
					}
					i++;
					sTemp1 = hRS.getString(2);
					// A null FieldValue is written as an empty value.
					sOut.append(output.writeValueOf("FieldValue", hRS.wasNull()? "" : sTemp1.trim()));
				}
				// close the resultset
				hRS.close();
				hRS = null;
				
				sOut.append("</Fields>\n");
			}

			if (hStmt != null) {
				hStmt.close();
				hStmt = null;
			}

			sOut.append(output.writeValueOf("NoOfRecordsFetched", String.valueOf(i)));
			sOut.append(output.writeValueOf("TotalNoOfRecords", String.valueOf(totalNoOfRecords)));

			sOut.append(output.closeOutputFile("NGOGetPickList"));

		}  catch (JTSException e) {
			mainCode = e.getErrorCode();
			sVal = e.getMessage();
		} catch (SQLException e) {
			// Each exception type maps to its own error code, and the transaction is rolled back
			// before the finally block rethrows.
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1003;
			sVal = e.getMessage();
		} catch (java.lang.NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1012;
			sVal = e.getMessage();
		} catch (java.lang.NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1001;
			sVal = e.getMessage();
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			sVal = e.getMessage();
		} catch (Error e1) {
			mainCode = -1000;
			sVal = e1.getMessage();
		} finally {
			try {
				if (mainCode != 0)
					hCon.rollback();
				if (hRS != null) {
					hRS.close();
					hRS = null;
				}
				if (hRightsRS != null) {
					hRightsRS.close();
					hRightsRS = null;
				}

				if (hStmt != null) {
					hStmt.close();
					hStmt = null;
				}
				if (hRightsStmt != null) {
					hRightsStmt.close();
					hRightsStmt = null;
				}
			} catch (Exception e) {
				//ignore earlier exception
			}
			// Every failure path ends here. A nonzero mainCode is rethrown after cleanup, so the
			// return below runs only on success.
			if (mainCode != 0)
				throw new JTSException(mainCode, sVal);
		}

		return(sOut.toString());
	}
}
