/*
 * Packs the Folder entries of a request into batches, sends each batch to the PRTPrepareBatch
 * stored procedure inside one transaction, and builds an NGOPrepareBatch response from the cursors
 * it returns. execute turns off auto-commit and fills each batch within a budget of maxInputLen
 * times maxInputVars characters. It calls executeProcedure for each full batch and commits only
 * when every call returned 0. executeProcedure spreads a batch string across up to maxInputVars
 * VARCHAR inputs and appends the returned rows as text separated by JTSConstant.Char255. The three
 * fields are reset at the start of each execute and shared by both methods. firstCall makes data
 * definitions and sites appear only once, while folder rows are appended after every call.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOPrepareBatch extends NGOServerInterface
{
	/**
	 * maxInputLen is the character length of each VARCHAR input slice. maxInputVars is how many
	 * such inputs the procedure takes, at positions 5 to 19.
	 */
	int maxInputLen;
	int maxInputVars;
	/**
	 * firstCall is set true in execute and cleared in the finally block of executeProcedure,
	 * whether that call succeeded or not.
	 */
	boolean firstCall;

	public NGOPrepareBatch() 
	{
	}

	public String execute(Connection sqlConn, XMLParser ipXMLParser, XMLGenerator opXMLGenerator) throws JTSException
	{
		maxInputLen = 3500;
		maxInputVars = 15;
		firstCall = true;

		StringBuffer		output			= null;
		int					fetchStatus		= 0;
		int					errorCode		= 0;
		String				errDesc			= null;
		boolean				autoCommit		= false;
		XMLParser			foldersXMLParser= null;
		String				dataDefIds;
		String				dataDefNames;
		
		try {
			// The original setting is remembered so that the finally block can restore auto-commit
			// after the commit or rollback.
			autoCommit = sqlConn.getAutoCommit();
			if ( autoCommit )
				sqlConn.setAutoCommit( false );
			
			// The per-call budget is 3500 × 15 = 52500 characters. spaceAvailable tracks what is
			// left of it in the current batch.
			int	remainAvailSpace	= maxInputLen * maxInputVars;
			int	spaceAvailable		= remainAvailSpace;
			StringBuffer batchDocs = new StringBuffer(5000);
			
			int userDBId = Integer.parseInt( ipXMLParser.getValueOf("UserDBId") );

			output = new StringBuffer(5000);
			output.append( opXMLGenerator.createOutputFile("NGOPrepareBatch") );
				
			dataDefIds = ipXMLParser.getFirstValueOf("DataDefIdList");
			dataDefNames = ipXMLParser.getFirstValueOf("DataDefNameList");
			// Empty lists are replaced by the placeholders "-1" and "' '" before being bound as
			// procedure inputs.
			if (dataDefIds.trim().equals(""))
				dataDefIds = "-1";
			
			if (dataDefNames.trim().equals(""))
				dataDefNames = "' '";
			
			foldersXMLParser = new XMLParser(ipXMLParser.getFirstValueOf("Folders"));			
			
			// folders are packed into batches that fit the procedure's input parameters;
			// a folder entry that cannot fit into a single call yields -50074
			int findex;
			int fcount = foldersXMLParser.getNoOfFields("Folder");
			if ( fcount > 0 ) {
				String	folder = foldersXMLParser.getFirstValueOf("Folder");
				// A single folder of 52500 or more characters can never fit, so the request fails
				// with -50074 before any procedure call.
				if ( folder.length() >= remainAvailSpace )
					fetchStatus = -50074;
				else {
					batchDocs.append(folder).append(JTSConstant.Char255);
					// Each entry costs its length plus one separator. For example, a 100-character
					// folder leaves 52500 - 101 = 52399.
					spaceAvailable = remainAvailSpace - folder.length() - 1;
				}
				
				if ( fetchStatus != -50074 ) {
					// The loop starts at 1 because the first Folder was already read with
					// getFirstValueOf.
					for ( findex = 1; findex < fcount; findex++ ) {
						folder = foldersXMLParser.getNextValueOf("Folder");
						if ( folder.length() >= remainAvailSpace ) {
							fetchStatus = -50074;
							break;
						}		
						// The test uses >=, so a folder exactly as long as the remaining space is
						// moved to the next batch. After a flush, the id and name lists are reset
						// to their placeholders, so the requested lists go only with the first
						// batch.
						if ( folder.length() >= spaceAvailable ) {
							fetchStatus = executeProcedure(sqlConn, userDBId, dataDefIds, dataDefNames, batchDocs, output);
							if ( fetchStatus != 0 )
								break;
							
							batchDocs = new StringBuffer(5000);
							dataDefIds = "-1";
							dataDefNames = "' '";
							batchDocs.append(folder).append(JTSConstant.Char255);
							spaceAvailable = remainAvailSpace - folder.length() - 1;
						}
						else {
							batchDocs.append(folder).append(JTSConstant.Char255);
							spaceAvailable = spaceAvailable - folder.length() - 1;
						}
					}
				}
				
				// A changed spaceAvailable means the last batch holds at least one folder that has
				// not been sent yet.
				if ( fetchStatus == 0 && spaceAvailable != remainAvailSpace )
					fetchStatus = executeProcedure(sqlConn, userDBId, dataDefIds, dataDefNames, batchDocs, output);
			}
						
			// Status is appended after all per-batch output. An Error element is added only for
			// negative statuses.
			output.append( opXMLGenerator.writeValueOf("Status", String.valueOf(fetchStatus)) );
			if ( fetchStatus < 0 ) {
				output.append( opXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(fetchStatus, sqlConn, userDBId)) );
			}
			output.append( opXMLGenerator.closeOutputFile("NGOPrepareBatch") );
		} 
		catch (SQLException err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			errorCode = -1003;
			// A zero vendor code is described through JTSSQLError from the SQL state, with that
			// state appended.
			if ( err.getErrorCode() == 0 ) {
				errDesc = new JTSSQLError(err.getSQLState()).getMessage();
				errDesc = errDesc + "(SQL State : " + err.getSQLState() + ")";
			} 
			else
				errDesc = err.getMessage();
		} 
		catch (NumberFormatException err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			// errDesc stays null here, so the thrown exception carries only the code.
			errorCode = -1012;
		} 
		catch (NullPointerException err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			errorCode = -1001;
		} 
		catch (Exception err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			errorCode = -1000;
			errDesc = err.toString();
		} 
		catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("",err);
			errorCode = -1000;
			errDesc = err.toString();
		} 
		finally {
			try {
				// Commit needs both a zero procedure status and no exception. Any nonzero status,
				// including -50074, rolls back every batch already sent. Auto-commit is restored
				// after the commit or rollback.
				if ( fetchStatus == 0 && errorCode == 0 ) {
					sqlConn.commit();
				} 
				else
					sqlConn.rollback();
				if ( autoCommit )
					sqlConn.setAutoCommit( true );
			} 
			catch (SQLException ex) {
				// A failed commit is reported as -1003; errors from rollback are ignored.
				if ( fetchStatus == 0 && errorCode == 0 ) {
					errorCode = -1003;
					errDesc = ex.getMessage();
				}
			}
			if ( errorCode != 0 )
				throw new JTSException(errorCode, errDesc);
		}
		
		// Reached only when no exception code was set, since the finally block throws otherwise.
		return output.toString();
	}
	
	/**
	 * Binds user, host and the id and name lists, splits the batch across the VARCHAR inputs,
	 * executes, and returns the status from position 20. Only on status 0 does it append the three
	 * cursors to output. SQL and other exceptions propagate to execute.
	 */
	private int executeProcedure(Connection sqlConn, int userDBId, String dataDefIds, String dataDefNames, StringBuffer batchDocs, StringBuffer output) throws Exception {
		CallableStatement cStmt = null;
		ResultSet	rs	= null;
		int			err = 0;
		int index;
		int j, i;
		
		try {
			cStmt = sqlConn.prepareCall("{call PRTPrepareBatch(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			
			cStmt.setInt( 1, userDBId );
			cStmt.setString( 2, DatabaseTransactionServer.hostName );
			cStmt.setString( 3, dataDefIds );
			cStmt.setString( 4, dataDefNames );

			// split the batch into chunks of maxInputLen, unused inputs are set to null
			String	batchDocsStr = batchDocs.toString();
			// This is the number of slices. For 8000 characters it is ceil(8000/3500) = 3:
			// positions 5 and 6 get 3500 characters each, position 7 gets the last 1000, and
			// positions 8 to 19 are set to null.
			int	batchLen = (int)Math.ceil((double)batchDocsStr.length()/maxInputLen);
			int offset = 0;
			for ( i = 1; i < batchLen; i++ ) {
				cStmt.setString( 4+i, batchDocsStr.substring( (i - 1) * maxInputLen, i * maxInputLen ) );
				offset = offset + maxInputLen;
			}
			// After the loop, i is max(batchLen, 1), so the final slice from offset always goes
			// into position 4+i, even for an empty batch.
			cStmt.setString( 4+i, batchDocsStr.substring( offset ) );

			for ( j = i+1; j <= maxInputVars; j++ ) {
				cStmt.setNull( 4+j, Types.VARCHAR );
			}

			// Position 4+15+1 = 20 is the status, and positions 21 to 23 are the data definition,
			// site and folder cursors, in that order.
			index = 4+maxInputVars+1;
			cStmt.registerOutParameter( index++, Types.INTEGER );
			cStmt.registerOutParameter( index++, OracleTypes.CURSOR );
			cStmt.registerOutParameter( index++, OracleTypes.CURSOR );
			cStmt.registerOutParameter( index++, OracleTypes.CURSOR );

			cStmt.execute();

			err = cStmt.getInt(4+maxInputVars+1);
			if ( err == 0 ) {
				index = 4+maxInputVars+2;

				int prevDefId = -1;
				int defId = 0;
				int tab = 0;
				rs = (ResultSet)cStmt.getObject( index++ );

				if ( firstCall ) {
					output.append("\n<DataDefinitions>");
					while ( rs.next() ) {
						defId = rs.getInt(1);
						// Rows are grouped by column 1. A DataDefinition element closes when the
						// id changes from a positive previous id, so rows with the same id must be
						// adjacent to share one element.
						if ( prevDefId != defId && prevDefId > 0 ) {
							output.append("</DataDefinition>");
							tab = 0;
						}
								
						if ( tab == 0 ) {
							output.append("\n<DataDefinition>");
							tab = 1;
							// The id and name are written once per group, then columns 3 to 5 are
							// written for every row.
							output.append(defId).append(JTSConstant.Char255);
							output.append(rs.getString(2)).append(JTSConstant.Char255);
							prevDefId = defId;
						}
						
						output.append(rs.getInt(3)).append(JTSConstant.Char255);
						output.append(rs.getString(4)).append(JTSConstant.Char255);
						output.append(rs.getString(5)).append(JTSConstant.Char255);
					}
					
					if ( prevDefId > 0 )
						output.append("</DataDefinition>");
					
					output.append("\n</DataDefinitions>");
				}
				
				// This cursor is closed even on later calls, where its rows are skipped.
				if ( rs != null ) {
					rs.close();
					rs = null;
				}
				
				rs = (ResultSet)cStmt.getObject( index++ );

				if ( firstCall ) {
					output.append("\n<Sites>");
							
					while ( rs.next() ) {
						output.append("\n<Site>");
						output.append(rs.getInt(1)).append(JTSConstant.Char255);
						output.append(rs.getString(2)).append(JTSConstant.Char255);
						output.append(rs.getInt(3)).append(JTSConstant.Char255);
						output.append(rs.getString(4)).append(JTSConstant.Char255);
						output.append("</Site>");
					}
					output.append("\n</Sites>");
				}
				
				if ( rs != null ) {
					rs.close();
					rs = null;
				}

				rs = (ResultSet)cStmt.getObject( index++ );
							
				prevDefId = -1;
				tab = 0;
				// Folder rows are grouped by column 1 in the same way, but that column itself is
				// not written. Columns 2 to 10 are appended for each row.
				while ( rs.next() ) {
					defId = rs.getInt(1);
					if ( prevDefId != defId && prevDefId > 0 ) {
						output.append("</Folder>");
						tab = 0;
					}
							
					if ( tab == 0 ) {
						output.append("\n<Folder>");
						tab = 1;
						prevDefId = defId;
					}
					
					output.append(rs.getInt(2)).append(JTSConstant.Char255);
					output.append(rs.getInt(3)).append(JTSConstant.Char255);
					output.append(rs.getString(4)).append(JTSConstant.Char255);
					output.append(rs.getString(5)).append(JTSConstant.Char255);
					output.append(rs.getInt(6)).append(JTSConstant.Char255);
					output.append(rs.getInt(7)).append(JTSConstant.Char255);
					output.append(rs.getString(8)).append(JTSConstant.Char255);
					output.append(rs.getInt(9)).append(JTSConstant.Char255);
					output.append(rs.getInt(10)).append(JTSConstant.Char255);
				}
				
				if ( prevDefId > 0 )
					output.append("</Folder>");
				
				if ( rs != null ) {
					rs.close();
					rs = null;
				}
			}
		} 
		finally {
			if ( rs != null ) {
				rs.close();
				rs = null;
			}
			
			if ( cStmt != null ) {
				cStmt.close();
				cStmt = null;
			}
			
			// Cleared on every exit, so only the first call of a request can emit the
			// DataDefinitions and Sites sections.
			firstCall = false;
		} 	
		
		return err;	
	}
}
