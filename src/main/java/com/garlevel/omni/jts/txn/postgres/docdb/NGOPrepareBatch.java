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

/**
    Object for PrepareBatch Server Transaction.
*/

public class NGOPrepareBatch extends NGOServerInterface
{

	/**The maximum length of a single string which may be passed to the JTS as an input variable
	   with the stored procedure PRTPrepareBatch.  For example, if it is detected that the multi-part input
	   length is 12000 bytes in length and maxInputLen is 3500 bytes, then the input will be broken into
	   4 parts.  Set to 3500 bytes on every execute call.
	*/
	 int maxInputLen;
	
	/**The maximum number of input connectstring variables that can be declared in JTS for passing to the
		PRTPrepareBatch stored procedure.
	*/
	 int maxInputVars;

	
	 /**
	  * Set true at the start of every execute and false after every executeProcedure call,
	  * including one that throws, so DataDefinitions and Sites are written only for the first
	  * chunk sent.
	  */
	 boolean firstCall;
	
	 /**
	  * Joins the Folder values with Char255 into chunks that fit one PRTPrepareBatch call and
	  * calls the procedure once per chunk inside a single transaction. The output always carries
	  * Status, plus Error when Status is negative. Everything is committed only if every call
	  * returned 0.
	  */
	 public String execute(Connection dbConnection,
                          XMLParser xmlParser,
                          XMLGenerator xmlGenerator)
				throws JTSException
    {	
		// These are reset on each call because executeProcedure reads these instance fields.
		maxInputLen = 3500;
		maxInputVars = 15;
		firstCall = true;
		
		int status = 0;
		StringBuffer outputXmlString = null;
		int errorCode = 0;
		String errorDescription = null;	
		boolean autoCommit = false;		

		try
		{
			
			// begin a new transaction
			autoCommit = dbConnection.getAutoCommit();
			// Auto-commit is turned off so that all chunk calls share one transaction. PostgreSQL
			// also closes the cursors returned by the procedure at transaction end, so the Fetch
			// statements need the transaction still open.
			if(autoCommit) {
				dbConnection.setAutoCommit(false);
			}
						
			// 3500 * 15 = 52500 characters per call. Each folder also uses one more character for
			// its Char255 separator.
			int maxTotalLength = maxInputLen * maxInputVars; 			
			// totalLength is the room left in the current buffer. It equals maxTotalLength only
			// while the buffer is empty.
			int totalLength = maxTotalLength;			
			StringBuffer folderList = new StringBuffer(5000);
			// A non-numeric UserDBId throws NumberFormatException, which is reported as -1012.
			int userDatabaseId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			outputXmlString = new StringBuffer(5000);		
			
			outputXmlString.append(xmlGenerator.createOutputFile("NGOPrepareBatch"));
			
			//  -------------  prepare the input variable data -------------------------------------------------------------------------------------			
			String dataDefinitionIndexes = xmlParser.getFirstValueOf("DataDefIdList");
			String dataDefinitionNames = xmlParser.getFirstValueOf("DataDefNameList");			
			
			// empty lists are replaced by default values
			if(dataDefinitionIndexes.trim().equals(""))
				dataDefinitionIndexes="-1";
			if(dataDefinitionNames.trim().equals(""))
				dataDefinitionNames = "' '";			
			//  ------------------------------------------------------------------------------------------------------------------------------------
			
			
			//  -------------  execute the search for matching folders -----------------------------------------------------------------------------			
			XMLParser foldersParser = new XMLParser(xmlParser.getFirstValueOf("Folders"));
			// With zero folders no procedure call is made, Status is 0 and the transaction is
			// committed.
			int nFolders = foldersParser.getNoOfFields("Folder");			
			
			if (nFolders > 0) {
				
				// Fetch all the folders and construct a loop to process all the folders by calling
				// the stored procedure executeProcedure
				String firstFolder = foldersParser.getFirstValueOf("Folder");
								
				// A folder that alone fills the whole buffer can never be sent, so -50074 is
				// reported and no call is made.
				if (firstFolder.length() >= maxTotalLength) {
					status = -50074;
				} else {
					folderList.append(firstFolder + JTSConstant.Char255);
					// Each folder uses its length plus one separator. For example, a 100-character
					// folder leaves 52500 - 101 = 52399.
					totalLength = maxTotalLength - firstFolder.length() - 1;
				}
				
				if(status != -50074) {
				
						for (int index = 1; index < nFolders; index++) {
							String folder = foldersParser.getNextValueOf("Folder");
														
							if (folder.length() >= maxTotalLength) { // The length of the folder name is exceeding the max length
								status = -50074;
								break;
							}
							
							// This strict check keeps every buffer at or under 52500 characters,
							// so executeProcedure never needs more than 15 parts.
							if (folder.length() >= totalLength) { // The length of the input buffer is exceeding max length so flush it
								
								// A nonzero status stops the loop. The finally block then rolls
								// back the chunks already sent as well.
								status = executeProcedure(dbConnection, userDatabaseId, dataDefinitionIndexes, dataDefinitionNames, folderList, outputXmlString); // execute the procedure for current buffer
								if (status != 0) {
									break;
								}
								
								// Flush all existing buffer and assign a new buffer with current folder as the first element
								folderList = new StringBuffer(5000);
								// later chunks are sent with the default data definition values -1, ' '
								dataDefinitionIndexes="-1";
								dataDefinitionNames = "' '";
								folderList.append(folder + JTSConstant.Char255);
								totalLength = maxTotalLength - folder.length() - 1;
							} else {
								// Length of the input string doesn't exceed max length so append current string to buffer
								
								folderList.append(folder + JTSConstant.Char255);
								totalLength = totalLength - folder.length() - 1;
							}
						}
				}
							
				if (status == 0) {
					// This sends the last partly filled buffer. It is skipped only when the buffer
					// is empty.
					if (totalLength != maxTotalLength) {
						// The above condition will fail if no folder is left in the buffer after executing the above for loop
						status = executeProcedure (dbConnection, userDatabaseId, dataDefinitionIndexes, dataDefinitionNames, folderList, outputXmlString);
					}				
				}
			}		
			//  ------------------------------------------------------------------------------------------------------------------------------------

			outputXmlString.append(xmlGenerator.writeValueOf("Status", String.valueOf(status)));
			if (status < 0) {
				outputXmlString.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(status, dbConnection, userDatabaseId))); 
			}

			String processName = new String("NGOPrepareBatch");				
			outputXmlString.append(xmlGenerator.closeOutputFile(processName));
			
		}
		catch(SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("",sqle);
			errorCode = -1003;
			// When the driver gives error code 0, the description is built from the SQL state
			// instead.
			if(sqle.getErrorCode()==0){
				JTSSQLError jError = new JTSSQLError(sqle.getSQLState()) ;
				errorDescription = jError.getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
			}
			else
				errorDescription = sqle.getMessage();
		}
		catch(NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errorCode = -1012;
		}
		catch(NullPointerException npe){
			DatabaseTransactionServer.errorlog.debug("",npe);
			errorCode = -1001;
		}
		catch(Exception e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode = -1000;
			errorDescription = e.toString();
		}
		catch(Error er) {
			DatabaseTransactionServer.errorlog.debug("",er);
			errorCode = -1000;
			errorDescription = er.toString();
		}
		finally {
			try {
				// Any nonzero status or caught error rolls back every chunk sent so far.
				if(status!=0 || errorCode!=0){
					dbConnection.rollback();
				} else {
					dbConnection.commit(); // End the open transaction with a commit command			
				}
			} catch(SQLException sqle) {
				// A failed commit is reported as -1003; errors from rollback are ignored.
				if(errorCode == 0 && status == 0) {
					errorCode = -1003;
					errorDescription = sqle.getMessage();
				}
			}
			try {
				if(autoCommit) {
					dbConnection.setAutoCommit(true); // Reset the transaction mode to the previous mode
				}
			} catch(SQLException sqle) {
				if(status==0 && errorCode==0) {
					errorCode = -1003;
					errorDescription = sqle.getMessage();
				}
			}
			// This is thrown after the rollback, so the caller gets the error code instead of
			// output.
			if(errorCode != 0) {
				throw new JTSException(errorCode, errorDescription);
			}			
			
		}
		
        return outputXmlString.toString();
    }
	// End of execute() function

	/** Execute the PRTPrepareBatch procedure.	    
	    @throws Exception Generic exception that will be propagated to the calling procedure execute. 
	*/
	private int executeProcedure(Connection dbConnection, int userDBId, String dataDefIdList, String dataDefNameList, StringBuffer folderChunk, StringBuffer outputXmlString)			throws Exception
	{
		// Appends this chunk's results to outputXmlString and returns the procedure status from
		// column 1 of the fetched row. It returns 0 when no row comes back.
		PreparedStatement preparedBatch = null;
		ResultSet mainResultSet = null;		
		ResultSet defQry_rs = null;
		Statement s = null;
		int returnValue = 0;		

		String dataDefinitionsCursor;
		String sitesCursor;
		String foldersCursor;
		
		try {
			// The 19 parameters are: user id, host name, the two data definition lists, then
			// maxInputVars (15) folder parts.
			preparedBatch = dbConnection.prepareCall("SELECT PRTPrepareBatch(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"); // for execution using JDBC 
			 
			// set the user id in execution context
			preparedBatch.setInt(1, userDBId);
			
			// set the host name in execution context
			preparedBatch.setString(2, DatabaseTransactionServer.hostName);			
			
			// add the data definition names and ids
			preparedBatch.setString(3, dataDefIdList);
			preparedBatch.setString(4, dataDefNameList);
			
			//------folder chunk calculations and passing that to procedure --------------------------------------------
			String temp = folderChunk.toString();
			// For example, 8000 characters gives ceil(8000/3500) = 3. Parameters 5 and 6 get 3500
			// characters each, parameter 7 gets the last 1000, and 8 to 19 are null. The buffer is
			// never empty here, so at least one part is always set.
			int chunkCount = (int)Math.ceil((double)temp.length()/maxInputLen);
			
			// set all the non-empty folder values
			int index = 1;
			for (int i2 = 1; i2 < chunkCount; i2++, index++) {
				preparedBatch.setString(4+i2, temp.substring((i2-1) * maxInputLen, i2 * maxInputLen));
			}
			// The last part takes the remainder of 1 to 3500 characters.
			preparedBatch.setString(4+index, temp.substring((index-1) * maxInputLen));			
						
			index++;
			// the remaining folder parameters are passed as null
			for(int i2 = index; i2 <= maxInputVars; i2++) {
				preparedBatch.setNull(4 + i2, Types.VARCHAR);
			}

			int folderCursorPos = 4+maxInputVars+1, sitesCursorPos=4+maxInputVars+2, docTypesCursorPos=4+maxInputVars+3, foldersCursorPos = 4+maxInputVars+4;
			
			preparedBatch.execute();
			
			// The procedure returns one cursor name. Fetching that cursor gives a row with the
			// status and further cursor names.
			mainResultSet = preparedBatch.getResultSet(); // holds the name of the cursor returned		
			if(mainResultSet != null && mainResultSet.next()) {
				s = dbConnection.createStatement();
				String mainCursor = mainResultSet.getString(1);
				if(mainResultSet != null){
					mainResultSet.close();
					mainResultSet = null;
				}	
				// The name is quoted because PostgreSQL folds unquoted identifiers to lower case.
				mainResultSet = s.executeQuery("Fetch All In \"" + mainCursor + "\"");				
				if(mainResultSet != null && mainResultSet.next()) {		
					
					returnValue = mainResultSet.getInt(1);					
					if(returnValue == 0) { // Success occurred at the server.												
						
						// Add the data definitions
						dataDefinitionsCursor = mainResultSet.getString(2); // Data Definitions cursor						
						// all three names are read now: the fetches below close this result set
						sitesCursor = mainResultSet.getString(3);
						foldersCursor = mainResultSet.getString(4);
						// The cursor is fetched on every call, but its rows are written only on
						// the first call.
						defQry_rs = s.executeQuery("Fetch All In \"" + dataDefinitionsCursor + "\"");						
						
						if(firstCall ) {
							int currDocId, lastDocId = -1;
							boolean rowDataAppended = false;
							
							outputXmlString.append("\n<DataDefinitions>");							
							while(defQry_rs != null && defQry_rs.next()){
								currDocId = defQry_rs.getInt(1);
								// Rows must arrive grouped by data definition id. Each group
								// becomes one DataDefinition element: the id and name are written
								// once, then three fields per row. The element is closed when the
								// id changes.
								if(lastDocId != currDocId && lastDocId > 0) {
									outputXmlString.append("</DataDefinition>");
									rowDataAppended = false;
								}
								
								if(!rowDataAppended) {
									outputXmlString.append("\n<DataDefinition>");
									rowDataAppended = true;
									
									// for first record, append the referenced data definition id and name once to save space
									outputXmlString.append(currDocId);
									outputXmlString.append(JTSConstant.Char255);
									outputXmlString.append(defQry_rs.getString(2));
									outputXmlString.append(JTSConstant.Char255);
									lastDocId = currDocId;
								}							
								outputXmlString.append(defQry_rs.getInt(3));
								outputXmlString.append(JTSConstant.Char255);
								outputXmlString.append(defQry_rs.getString(4));
								outputXmlString.append(JTSConstant.Char255);
								outputXmlString.append(defQry_rs.getString(5));
								outputXmlString.append(JTSConstant.Char255);
							}		
							if(lastDocId > 0) {
								outputXmlString.append("</DataDefinition>");
							}
							outputXmlString.append("\n</DataDefinitions>");
						}
						if(defQry_rs != null){
							defQry_rs.close();
							defQry_rs = null;
						}
						
						// Add the data definition sites
						defQry_rs = null;
						defQry_rs = s.executeQuery("Fetch All In \"" + sitesCursor + "\"");						
												
						if (firstCall) {
							outputXmlString.append("\n<Sites>");
							while (defQry_rs != null && defQry_rs.next()) {									
									outputXmlString.append("\n<Site>");
									outputXmlString.append(defQry_rs.getInt(1));
									outputXmlString.append(JTSConstant.Char255);
									outputXmlString.append(defQry_rs.getString(2));
									outputXmlString.append(JTSConstant.Char255);
									outputXmlString.append(defQry_rs.getInt(3));
									outputXmlString.append(JTSConstant.Char255);
									outputXmlString.append(defQry_rs.getString(4));
									outputXmlString.append(JTSConstant.Char255);
									outputXmlString.append("</Site>");
								}
							outputXmlString.append("\n</Sites>");
						}
						
						if(defQry_rs != null){
							defQry_rs.close();
							defQry_rs = null;
						}
						
						// add the folders
						defQry_rs = null;
						defQry_rs = s.executeQuery("Fetch All In \"" + foldersCursor + "\"");						
						int currentGroupBy, lastGroupBy=-1;
						boolean rowDataAppended = false;						
						// Rows are grouped by column 1, which is not written. Each group becomes
						// one Folder element with nine Char255-terminated fields per row.
						while(defQry_rs != null && defQry_rs.next()) {
							currentGroupBy = defQry_rs.getInt(1);
							if(lastGroupBy != currentGroupBy && lastGroupBy > 0) {
								outputXmlString.append("</Folder>");
								rowDataAppended = false;
							}
							
							if(!rowDataAppended) {
								outputXmlString.append("\n<Folder>");
								rowDataAppended = true;
								lastGroupBy = currentGroupBy;
							}							
							outputXmlString.append(defQry_rs.getInt(2));
							outputXmlString.append(JTSConstant.Char255);
							outputXmlString.append(defQry_rs.getInt(3));
							outputXmlString.append(JTSConstant.Char255);
							outputXmlString.append(defQry_rs.getString(4));
							outputXmlString.append(JTSConstant.Char255);
							outputXmlString.append(defQry_rs.getString(5));
							outputXmlString.append(JTSConstant.Char255);
							outputXmlString.append(defQry_rs.getInt(6));
							outputXmlString.append(JTSConstant.Char255);
							outputXmlString.append(defQry_rs.getInt(7));
							outputXmlString.append(JTSConstant.Char255);
							outputXmlString.append(defQry_rs.getString(8));
							outputXmlString.append(JTSConstant.Char255);
							outputXmlString.append(defQry_rs.getInt(9));
							outputXmlString.append(JTSConstant.Char255);
							outputXmlString.append(defQry_rs.getInt(10));
							outputXmlString.append(JTSConstant.Char255);
						}
						if(lastGroupBy > 0) {
							outputXmlString.append("</Folder>");
						}
						if(defQry_rs != null){
							defQry_rs.close();
							defQry_rs = null;
						}
					}
					
				}
				
				if(s != null) {
					s.close();
					s = null;
				}
			}
			if(mainResultSet != null){
				mainResultSet.close();
				mainResultSet = null;
			}					
		}
		finally {
			if(mainResultSet != null) {
				mainResultSet.close();mainResultSet = null;	// close the result set
			}
			if(defQry_rs != null) {
				defQry_rs.close();defQry_rs = null;	// close the result set
			}
			if(s != null) {
				s.close();s = null;	// close the statement
			}
			
			if(preparedBatch != null) {preparedBatch.close();preparedBatch = null;} // close the callable statement
			// This runs in finally, so the headers are suppressed for every later chunk even if
			// this call failed.
			firstCall = false;			
		}		
		return returnValue;
	}	
}
