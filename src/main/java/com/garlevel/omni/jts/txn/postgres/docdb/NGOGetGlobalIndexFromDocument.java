/*
 * Reads the global index values attached to a document and returns them as an XML response.
 * PRTGetGlobalIndexFromObject is called with the document index, a fixed object type and two
 * optional one-character flags. Its reply string carries a return code and, on success, a cursor
 * name, and all rows are fetched from that cursor. Each row becomes a Field element. Float-typed
 * values are re-rendered through Float, and the number of rows counted becomes NoOfRecordsFetched.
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
import java.util.StringTokenizer;

public class NGOGetGlobalIndexFromDocument extends NGOServerInterface
{
	/**
	 * Returns the XML text, or throws a JTSException with -1003 for SQL errors, -1012 for bad
	 * numbers, -1001 for null pointers and -1000 otherwise.
	 */
	public String execute(Connection con,XMLParser parser,XMLGenerator generator)throws JTSException
	{
		PreparedStatement pStmt = null;
		Statement tempStatement = null;
		int mErrNum = 0;
		String mErrDesc = null;
		StringBuffer xmlStr = null;
		try
		{
			int DBId 	= Integer.parseInt(parser.getValueOf("UserDBId"));
			int docIndex= Integer.parseInt(parser.getValueOf("DocumentIndex"));
		
			// An empty flag is sent as SQL NULL; otherwise only the first character is sent, so a
			// value of "Yes" binds "Y".
			String sLocal1 	= parser.getValueOf("IndexFlag");
			
			char cLocal1 = '\0';			

			if(!sLocal1.equals(""))
			{
				cLocal1 = sLocal1.charAt(0);
			}
			// PostgreSQL cursors live only inside a transaction, so auto-commit must be off before
			// the call for the later Fetch All to find the cursor.
			con.setAutoCommit(false);
			String query = "select PRTGetGlobalIndexFromObject(?,?,?,?,?,?)";
			pStmt = con.prepareStatement(query);

			pStmt.setInt(1,DBId);
			pStmt.setString(2, DatabaseTransactionServer.hostName);
			// A document index of zero or less is bound as NULL rather than as the number.
			if(docIndex > 0)
			{
				pStmt.setInt(3, docIndex);
			}
			else
			{
				pStmt.setNull(3,Types.INTEGER);
			}
			// The fourth argument is always the fixed object type "D".
			pStmt.setString(4,"D");
			if (cLocal1 != '\0')
			{
				pStmt.setString(5,String.valueOf(cLocal1));
			}
			else
			{
				pStmt.setNull(5, Types.CHAR);
			}

			String sLocal2 	= parser.getValueOf("GlobalOrDataFlag");

			char cLocal2 = '\0';			

			if(!sLocal2.equals(""))
			{
				cLocal2 = sLocal2.charAt(0);
			}
			if (cLocal2 != '\0')
			{
				pStmt.setString(6,String.valueOf(cLocal2));
			}
			else
			{
				pStmt.setNull(6, Types.CHAR);
			}
			pStmt.execute();
			
			ResultSet resultSet = null;			
			String result = new String();
			int retCode = -1;
			xmlStr = new StringBuffer(500);
			xmlStr.append(generator.createOutputFile("NGOGetGlobalIndexFromDocument"));
			int nFieldCount = 0;
			resultSet = pStmt.getResultSet();
			if((resultSet != null) && resultSet.next())
			{
				result = resultSet.getString(1);

				if(!result.equals(""))
				{
					StringTokenizer stringTokenizer = new StringTokenizer(result, JTSConstant.Char255);
					String tempString = stringTokenizer.nextToken();
					retCode = Integer.parseInt(tempString.trim());
					// add status as a root
					xmlStr.append(generator.writeValueOf("Status", String.valueOf(retCode)));
					
					if(retCode >= 0)
					{
						// get the cursor name from result 
						// the query as "Fetch All In \"cursor name\""
						String tempTableName = stringTokenizer.nextToken().trim();
						tempStatement = con.createStatement();
						String stSQL = "Fetch All In \"" + tempTableName + "\"";
						ResultSet fieldResultSet = tempStatement.executeQuery(stSQL);
						
						xmlStr.append("<GlobalIndexes>\n");
						while(fieldResultSet.next())
						{
							// The count of rows comes from this loop, not from the reply string.
							nFieldCount++;
							
							xmlStr.append("<Field>\n");
							//indexid
							xmlStr.append(generator.writeValueOf("IndexId", fieldResultSet.getString(2)));

							// indexname
					
								result = fieldResultSet.getString(3);
								xmlStr.append(generator.writeValueOf("IndexName", (fieldResultSet.wasNull() ? null:result.trim())));
				
							//indextype

							result = fieldResultSet.getString(4);

							// Column 4 decides the type. For "F" (in any case), column 7 goes
							// through Float, so a stored "12.50" is written as "12.5".
							boolean isFloat = false;
							if (result.trim().equalsIgnoreCase("F"))
							{
								isFloat = true;
							}
							xmlStr.append(generator.writeValueOf("IndexType", (fieldResultSet.wasNull() ? null:result.trim())));
							
							//indexlength
							xmlStr.append(generator.writeValueOf("IndexLength", fieldResultSet.getString(5)));

							//indexflag
							
								result = fieldResultSet.getString(6);
								xmlStr.append(generator.writeValueOf("IndexFlag", (fieldResultSet.wasNull() ? null:result.trim())));
							
							//indexvalue
							result = fieldResultSet.getString(7);

							// float index values are normalised through Float
							if (isFloat)
								xmlStr.append(generator.writeValueOf("IndexValue", (fieldResultSet.wasNull() ? null:String.valueOf(Float.parseFloat(result.trim()))) ));
							else
								xmlStr.append(generator.writeValueOf("IndexValue", (fieldResultSet.wasNull() ? null:result.trim())));
						
							//Pickable
							
								result = fieldResultSet.getString(8);
								xmlStr.append(generator.writeValueOf("Pickable", (fieldResultSet.wasNull() ? null:result.trim())));
							
							//RightsCheckFlag
							
								result = fieldResultSet.getString(9);
								xmlStr.append(generator.writeValueOf("RightsCheckFlag", (fieldResultSet.wasNull() ? null:result.trim())));
							
							xmlStr.append("</Field>\n");
						}	//while(fieldResultSet.next())
						
						// The cursor results are closed before the commit, and the finally block
						// closes the statement again as a no-op.
						fieldResultSet.close();
						
						// close the statement
						tempStatement.close();
						xmlStr.append("</GlobalIndexes>\n");
						xmlStr.append(generator.writeValueOf("NoOfRecordsFetched",String.valueOf(nFieldCount)));
					}	//if(retCode >= 0)
					else
					{
						// On a negative code, the Error text is looked up from JTSDBError by that
						// code.
						xmlStr.append(generator.writeValueOf("Error", JTSDBError.getMessage(retCode)));
					}
					xmlStr.append(generator.closeOutputFile("NGOGetGlobalIndexFromDocument"));
					pStmt.close();
					pStmt = null;
					result = null;
				} //if(!result.equals(""))
			} // if((rs != null) && rs.next())
			// With no row or an empty reply, retCode stays at -1, so the transaction is rolled
			// back.
			if(retCode >= 0)
			{
				con.commit();
			} //if(retCode >= 0)
			else
			{
				con.rollback(); 
			}	// else retCode >= 0
			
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
			mErrDesc = ne.getMessage();
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			mErrNum = -1001;
			mErrDesc = npe.getMessage();
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mErrNum = -1000;	
			mErrDesc = ex.toString();
			mErrDesc = ex.getMessage();
		}
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("",er);
			mErrNum = -1000;	
			mErrDesc = er.getMessage();
		}
		finally
		{
			try
			{
				// Each close has its own try, so a failure closing one statement does not stop the
				// other from closing; close failures are only logged.
				if(tempStatement != null)
					tempStatement.close();
			}
			catch(SQLException cle)
			{
				DatabaseTransactionServer.errorlog.debug("",cle);
			}
			try
			{
				if(pStmt != null)
					pStmt.close();
			}
			catch(SQLException cle)
			{
				DatabaseTransactionServer.errorlog.debug("",cle);
			}
			try
			{
				// Unlike close failures, a rollback failure replaces any earlier error with -1000.
				// After a commit, this rollback has no work left to undo.
				con.rollback();
			}
			catch(Exception exp)
			{
				DatabaseTransactionServer.errorlog.debug("",exp);
				mErrNum = -1000;
				mErrDesc = exp.toString();
			}
			// Deciding here in finally means this throw or return sets the method's outcome.
			if(mErrNum != 0)
			{
				throw new JTSException( mErrNum, mErrDesc );
			}
			else
			{
				return xmlStr.toString();
			}
		}
	}
}
