/*
 * Runs a paged form-list query for a document database and returns the result as an XML response.
 * The stored function PRTGetFormList returns one delimited string: a return code and, on success,
 * a temporary table name and two record counts. Each row of that table becomes one Form element,
 * and then the table is dropped. The transaction is committed only for a non-negative return code.
 * Any caught exception becomes a JTSException carrying an error code.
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

public class NGOGetFormList extends NGOServerInterface
{ 
	/**
	 * Returns the XML text, or throws a JTSException with -1003 for SQL errors, -1012 for
	 * unparsable numbers, -1001 for null pointers and -1000 for anything else.
	 */
	public String execute(Connection con,XMLParser parser,XMLGenerator generator)throws JTSException
	{
		PreparedStatement pStmt = null;
		Statement tempStatement = null;
		ResultSet fetchRS = null;
		int mErrNum = 0;
		String mErrDesc = null;
		StringBuffer outputXml = null;
		try
		{
			String query = " select PRTGetFormList(?,?,?,?,?)";
			pStmt = con.prepareStatement(query);
			
			// Auto-commit is turned off so that the function call, the temp-table read and the
			// drop all land in one transaction, which is closed by the commit or rollback below.
			con.setAutoCommit(false);
			
			ResultSet resultSet = null;
			// Each numeric request value is parsed here, so a missing or non-numeric value raises
			// NumberFormatException and ends as error -1012.
			pStmt.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
			pStmt.setString(2, DatabaseTransactionServer.hostName);
			pStmt.setInt(3,Integer.parseInt(parser.getValueOf("DataDefIndex")));
			pStmt.setShort(4,Short.parseShort(parser.getValueOf("StartFrom")));

			// fetch count is capped at the server batch size
			short nFetchRec=Short.parseShort(parser.getValueOf("NoOfRecordsToFetch"));
			
			// Example: NoOfRecordsToFetch 200 with a batchSize of 100 binds 100, while a request
			// for 20 binds 20.
			pStmt.setShort(5, (nFetchRec<(short) DatabaseTransactionServer.batchSize)? nFetchRec :(short) DatabaseTransactionServer.batchSize);
			pStmt.execute();
			resultSet = null;
			String result = null;
			int retCode = -1;
			outputXml = new StringBuffer(500);
			outputXml.append(generator.createOutputFile("NGOGetFormList"));
			// The function yields a single row with one string column, which holds the whole
			// delimited reply.
			resultSet = pStmt.getResultSet();
			
			if((resultSet != null) && resultSet.next())
			{
				result = resultSet.getString(1);

				if(!result.equals(""))
				{
					// Tokens are split on the JTSConstant.Char255 delimiter and read in this
					// order: return code, temp table name, records fetched, total records.
					StringTokenizer stringTokenizer = new StringTokenizer(result, JTSConstant.Char255);
					String tempString = stringTokenizer.nextToken();
					retCode = Integer.parseInt(tempString.trim());
					if(retCode < 0)
					{
						// -50112 is reported as success with zero records
						if(retCode == -50112)
						{
							
							// retCode stays at -50112, so although the response says Status 0 with
							// empty counts, the transaction is still rolled back further down.
							outputXml.append(generator.writeValueOf("Status","0"));
							outputXml.append(generator.writeValueOf("NoOfRecordsFetched","0"));
							outputXml.append(generator.writeValueOf("TotalNoOfRecords","0"));
						
						}// end of retCode = -50112
						else
						{
							// For any other negative code, the message text is looked up from
							// JTSDBError by that code.
							outputXml.append(generator.writeValueOf("Status", String.valueOf(retCode)));
							outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(retCode)));
						}
					}
					else
					{
						outputXml.append(generator.writeValueOf("Status", String.valueOf(retCode)));
						// A plain Statement is used because the table name comes from the reply
						// and is built into the SQL text, and a bind parameter cannot stand for a
						// table name.
						tempStatement = con.createStatement();
						// get the temp tablename
						String tempTableName = stringTokenizer.nextToken();
						// execute the select from tmp table
						fetchRS = tempStatement.executeQuery(" SELECT * FROM  "+tempTableName);
						if(fetchRS!=null)
						{
							outputXml.append("<Forms>\n");
							while(fetchRS.next())
							{
								outputXml.append("<Form>\n");
								// get the formindex
							
								result = fetchRS.getString(1);
								// wasNull reports on the column read most recently, so it must
								// come right after each getString; a SQL NULL is passed to
								// writeValueOf as null.
								outputXml.append(generator.writeValueOf("FormIndex",(fetchRS.wasNull() ? null:result.trim())));
								
								// get the formname
								result = fetchRS.getString(2);
								outputXml.append(generator.writeValueOf("FormName",(fetchRS.wasNull() ? null:result.trim())));
				
								// get the formtype
								result = fetchRS.getString(3);
								outputXml.append(generator.writeValueOf("FormType",(fetchRS.wasNull() ? null:result.trim())));
								
								// get the Owner
								result = fetchRS.getString(4);
								outputXml.append(generator.writeValueOf("Owner",(fetchRS.wasNull() ? null:result.trim())));
								// get the creation date time
								result = fetchRS.getString(5);
								outputXml.append(generator.writeValueOf("CreationDateTime",(fetchRS.wasNull() ? null:result.trim())));

								// get the revised date
								result = fetchRS.getString(6);
								outputXml.append(generator.writeValueOf("RevisedDateTime",(fetchRS.wasNull() ? null:result.trim())));

								// get the accessed date
								result = fetchRS.getString(7);
								outputXml.append(generator.writeValueOf("AccessedDateTime",(fetchRS.wasNull() ? null:result.trim())));
								// get the datadefinition index
								result = fetchRS.getString(8);
								outputXml.append(generator.writeValueOf("DataDefIndex",(fetchRS.wasNull() ? null:result.trim())));
								
								
								// Column 9 maps to Comment and the next read is column 11, so
								// column 10 is never written into the response.
								result = fetchRS.getString(9);
								outputXml.append(generator.writeValueOf("Comment",(fetchRS.wasNull() ? null:result.trim())));


								// get the datadefinition name
								result = fetchRS.getString(11);
								outputXml.append(generator.writeValueOf("DataDefName",(fetchRS.wasNull() ? null:result.trim())));
								
								result = fetchRS.getString(12);
								outputXml.append(generator.writeValueOf("LockByUser",(fetchRS.wasNull() ? null:result.trim())));
								
								result = fetchRS.getString(13);
								outputXml.append(generator.writeValueOf("Locked",(fetchRS.wasNull() ? null:result.trim())));
								
								result = fetchRS.getString(14);
								outputXml.append(generator.writeValueOf("LockedBy",(fetchRS.wasNull() ? null:result.trim())));
								
								result = fetchRS.getString(15);
								outputXml.append(generator.writeValueOf("LockMessage",(fetchRS.wasNull() ? null:result.trim())));
								
								outputXml.append("</Form>\n");
							
							}// end of while forms
							outputXml.append("</Forms>\n");
							
							// The temp table is dropped only after every row has been read, and
							// the drop becomes part of the commit below.
							if(fetchRS != null)
							fetchRS.close();
							
							// Drop the temporary table
							tempStatement.execute(" DROP TABLE  "+tempTableName);
							
							// close the statement
							tempStatement.close();
						}// end of fetchRS !=null
						// The count tokens follow the table-name token, so nextToken must be
						// called in this exact order; a reply with fewer tokens throws
						// NoSuchElementException and ends as error -1000.
						outputXml.append(generator.writeValueOf("NoOfRecordsFetched",stringTokenizer.nextToken().trim()));
						outputXml.append(generator.writeValueOf("TotalNoOfRecords",stringTokenizer.nextToken().trim()));
					}// end of else retCode < 0
				}
			} // end of if(rs!=null) && rs.next()
			
			if(resultSet != null)
			{
				resultSet.close();
				resultSet = null;
			}
			// The closing element is appended on every path that gets this far, including when no
			// row or an empty string came back.
			outputXml.append(generator.closeOutputFile("NGOGetFormList"));
			pStmt.close();
			pStmt = null;
			result = null;
			// retCode keeps its starting value of -1 when the function returned no row or an empty
			// string, so that case is rolled back.
			if(retCode >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch(SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("",sqle);
			mErrNum = -1003;
			mErrDesc = sqle.getMessage();
		}
		catch(NumberFormatException ne)
		{
			DatabaseTransactionServer.errorlog.debug("",ne);
			mErrNum = -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			DatabaseTransactionServer.errorlog.debug("",npe);
			mErrNum = -1001;
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mErrNum = -1000;	
			mErrDesc = ex.toString();
		}
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("",er);
			mErrNum = -1000;	
			mErrDesc = er.toString();
		}
		finally
		{
			try
			{
				try
				{
					// On a successful run the commit has already happened, so this rollback has
					// nothing left to undo; on an error path it discards the partial work.
					con.rollback();
				}
				finally
				{
					// close the statement to avoid a connection leak
					if(pStmt!=null)
						pStmt.close();
					// The success path may already have closed these objects, and JDBC treats
					// closing an already closed object as a no-op.
					if(fetchRS!=null)
						fetchRS.close();
					if(tempStatement!=null)
						tempStatement.close();
				}
			}
			catch(Exception exp)
			{
				// A failure while rolling back or closing replaces any earlier error code with
				// -1000.
				DatabaseTransactionServer.errorlog.debug("",exp);
				mErrNum = -1000;
				mErrDesc = exp.toString();
			}
			// Because this decision sits in finally, it sets the method's outcome and replaces any
			// result that was pending.
			if(mErrNum != 0)
				throw new JTSException( mErrNum, mErrDesc );
			else
				return outputXml.toString();
		}
	}

}
