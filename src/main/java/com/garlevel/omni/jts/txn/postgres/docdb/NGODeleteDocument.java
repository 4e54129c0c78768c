/*
 * Deletes one document through the PRTDeleteDocument database function and reports the outcome as
 * XML. The execute method binds the user, host, document index, reference flag and optional parent
 * folder, runs the function, and splits its one text result on JTSConstant.Char255. The first
 * token is a status. Failure statuses add an error message and, for four lock-related codes, the
 * lock holder and lock message; success adds the document size, IS index pairs read from a
 * temporary table named in the result, and the text document's index pair. A non-negative status
 * commits, anything else rolls back, and caught failures are rethrown as JTSException with a JTS
 * error code.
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

/**
 * Deletes a document.
 * Returns the delete status; on lock failures also the lock user and lock message,
 * on success the document size and the IS indexes of the deleted document.
 */

public class NGODeleteDocument extends NGOServerInterface
{
	public String  execute (Connection conn, XMLParser parser, XMLGenerator generator ) throws JTSException
	{
		PreparedStatement 	cstmt		= null;
		int 				errCode		= 0;
		String 				errDesc		= null;
		StringBuffer		OutputXML	= null;
		ResultSet rs = null;
		try
		{

			String sTransactionRequired = parser.getValueOf("TransactionRequired");
			String functionName = null;
			// An empty or "Y" TransactionRequired turns auto-commit off; any other value leaves
			// the connection's current auto-commit setting in place.
			if( sTransactionRequired.equals( "") || sTransactionRequired.equalsIgnoreCase( "Y") )
				conn.setAutoCommit(false);

			cstmt = conn.prepareStatement("select PRTDeleteDocument(?,?,?,?,?)");
			cstmt.setInt(1,Integer.parseInt(parser.getValueOf("UserDBId")));
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			if(!(parser.getValueOf("DocumentIndex")).equals(""))
				cstmt.setInt(3,Integer.parseInt(parser.getValueOf("DocumentIndex")));
			else
				cstmt.setNull(3, Types.INTEGER);

			// Only the first character of ReferenceFlag is sent, and an absent flag defaults to
			// 'N'.
			String flag = parser.getValueOf("ReferenceFlag");
			if (flag.equals(""))
				cstmt.setString(4,String.valueOf('N'));
			else
				cstmt.setString(4,String.valueOf(flag.charAt(0)));

			// -2 marks "no parent folder given": any value of -2 or less is bound as SQL NULL,
			// while -1 and above pass through, so "-1" binds -1 and "" binds NULL.
			int iParentFolderIndex = -2;
			String strParentFolderIndex = parser.getValueOf("ParentFolderIndex");
			if ( strParentFolderIndex.equals(""))
				iParentFolderIndex = -2;
			else
				iParentFolderIndex = Integer.parseInt( strParentFolderIndex );
			if( iParentFolderIndex > -2 )
				cstmt.setInt(5,iParentFolderIndex );
			else
				cstmt.setNull(5, Types.INTEGER);
			cstmt.execute();
			
			functionName = new String("NGODeleteDocument");
			OutputXML = new StringBuffer();
			OutputXML.append(generator.createOutputFile(functionName));

			rs = cstmt.getResultSet();
			// Stays -1 when the function returns no row or an empty string, so the transaction is
			// rolled back and the envelope is closed without a Status value.
			int status = -1;
			String lockUserName = "";
			rs = cstmt.getResultSet();
			if (rs!=null)
			{
				if(rs.next())
				{
					String str = rs.getString(1);
					if(!str.equals(""))
					{
						StringTokenizer sTokenizer = new StringTokenizer(str,JTSConstant.Char255);
						status = Integer.parseInt(sTokenizer.nextToken().trim());
						OutputXML.append(generator.writeValueOf("Status",String.valueOf(status)));
						if( status < 0 ) // Failure Cases
						{
							OutputXML.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
							// For these four lock-related codes the result carries two more
							// tokens, the locking user and a lock message, and blank values are
							// written as null.
							if( status == -50021 || status == -50026 || status == -50147 || status == -50190 )
							{
								lockUserName = sTokenizer.nextToken();
								OutputXML.append(generator.writeValueOf("LockByUser",( lockUserName.equals( "" ) ? null : lockUserName.trim())));
								String lockMessage = sTokenizer.nextToken().trim();
								OutputXML.append(generator.writeValueOf("LockMessage",( lockMessage.equals( "" ) ? null : lockMessage.trim())));
								String documentSize = "";
								String lockByUser = "";
							}
						}//status < 0 ( Failure Cases )
						else // Success Cases
						{
							// A separate Statement reads the temporary table so the prepared call
							// is left untouched, and the finally block below closes it even if the
							// query fails.
							Statement stmtForISIndex = conn.createStatement();
							try
							{
							// After the status, success tokens come in a fixed order: document
							// size, temporary table name, text document index and text IS index.
							OutputXML.append(generator.writeValueOf("DocumentSize",sTokenizer.nextToken()));
							// The IS indexes are returned through a temporary table that is emptied after reading
							String tmpTable = sTokenizer.nextToken();
							ResultSet rsForTmpTable = stmtForISIndex.executeQuery(" SELECT * FROM "+tmpTable);
							if( rsForTmpTable != null)								
							{
								while(rsForTmpTable.next())
								{
									// Each temporary table row gives two integers written as one
									// ISIndex value; for example, row (12, 3) becomes "12#3#".
									OutputXML.append( generator.writeValueOf( "ISIndex",rsForTmpTable.getInt(1)+"#"+rsForTmpTable.getInt(2)+"#"));

								}
								 // Close and delete failures are only logged, so the status and
								 // indexes already written still reach the caller.
								 try{
									rsForTmpTable.close();
									stmtForISIndex.execute(" Delete from "+tmpTable);
								 }
								 catch(Exception e )
								 {
									 DatabaseTransactionServer.errorlog.debug("",e );
								 }
							}
							}
							finally
							{
								stmtForISIndex.close();
							}
							String textDocIndex=sTokenizer.nextToken();
							String textDocISIndex= sTokenizer.nextToken();
							// The text document pair uses the same "a#b#" form as each ISIndex.
							OutputXML.append( generator.writeValueOf("TextISIndex",textDocIndex+"#"+textDocISIndex+"#"));
						}
					}
				}
			}
			OutputXML.append(generator.closeOutputFile(functionName));
			// Commit only for a non-negative status; the error catches below skip this decision
			// entirely.
			if (status >= 0)
				conn.commit();
			else
				conn.rollback();
		}//try
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1003;					// Call not performed
			errDesc = e.getMessage();
		}
		catch(NumberFormatException nfEx)
		{
			DatabaseTransactionServer.errorlog.debug("",nfEx);
			errCode =  -1012;					// Number Format Exception
		}
		catch(NullPointerException npEx)
		{
			DatabaseTransactionServer.errorlog.debug("",npEx);
			errCode = -1001;					// Input Parameter Missing
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;					// Exception Occured
			errDesc = e.toString();
		}
		catch(Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);							// Exception Occured
			errCode = -1000;
			errDesc = err.toString();
		}
		finally
		{
			try
			{
				// On error the transaction is rolled back before the JTSException is thrown; on
				// success only the statement is closed, because commit or rollback has already
				// happened.
				if( errCode != 0 )
				{
					conn.rollback();
					throw new JTSException(errCode,errDesc);
				}
				if (cstmt != null)
					cstmt.close();
			}// try
			catch(Exception e)
			{
				// Any exception raised while rolling back or closing is reported with code -1001
				// and its own description.
				errCode = -1001;
				errDesc = e.toString();
				throw(new JTSException(errCode,errDesc));
			}//catch
		}//finally
		return OutputXML.toString();
	}//execute
}//NGODeleteDocument
