/*
 * Deletes keywords from one document by calling the database function PRTDeleteKeywordsFromDoc
 * with values from the request XML, then builds the XML response from the function's delimited
 * result. The request fields fill seven parameters, with all Keyword values joined into one
 * separated string. After the call, the first token of the result is the status, and it is written
 * to the response. The transaction commits when the status is zero or more and rolls back
 * otherwise. Any exception becomes a numeric code that the finally block throws as a JTSException.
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
import java.util.StringTokenizer;

public class NGODeleteKeywordsFromDoc extends NGOServerInterface
{

	 public String execute(Connection con , XMLParser objParser , XMLGenerator objGenerator) throws JTSException 
	    {

	        int iExceptionCode          = 0;
	        String        sExceptionText          = null;
	        ResultSet     objResultSet            = null;
	        StringBuffer  objOPStringBuffer       = null;


	        PreparedStatement deleteStmt = null;
		
		
		try
		{
			int         iStatus                 = -1;

			// Auto-commit is turned off so that the function's changes wait for the commit or
			// rollback chosen from the status below.
			con.setAutoCommit(false);

			deleteStmt = con.prepareStatement("select PRTDeleteKeywordsFromDoc(?,?,?,?,?,?,?)");

			deleteStmt.setInt(1,(Integer.parseInt(objParser.getValueOf("UserDBId"))));
			deleteStmt.setString(2,DatabaseTransactionServer.hostName);	
			deleteStmt.setInt(3,(Integer.parseInt(objParser.getValueOf("DocumentIndex"))));
                        
			// The keyword count goes into parameter 4 as the number of entries in parameter 6.
			// When it is zero, both parameters are sent as NULL.
			int numOfFields = objParser.getNoOfFields("Keyword");

			if (numOfFields>0)
			{
				deleteStmt.setInt(4,numOfFields);
			}
			else
			{
				deleteStmt.setNull(4,java.sql.Types.INTEGER);
			}

			String groupIndex    = objParser.getValueOf("GroupIndex");
			// An empty GroupIndex is sent as 0, not NULL. Text that is not numeric ends in code
			// -1012.
			if(!groupIndex.equals(""))
			{
				deleteStmt.setInt(5, (Integer.parseInt(groupIndex)));
			}
			else
			{
				deleteStmt.setInt(5, 0);
			}

			// Every keyword is followed by the Char255 separator, including the last one, so
			// keywords "a" and "b" become a, sep, b, sep.
			if (numOfFields>0)
			{
				String objTemp;
				StringBuffer              objArrayBuffer     = new StringBuffer();

				objTemp = objParser.getFirstValueOf("Keyword");
				objArrayBuffer.append(objTemp);
				objArrayBuffer.append( JTSConstant.Char255);

				// The loop starts at 1 because getFirstValueOf has already read the first value
				// and each getNextValueOf moves on to the next.
				for(int i=1;i<numOfFields;i++)
				{
					 objTemp = objParser.getNextValueOf("Keyword");
					 objArrayBuffer.append(objTemp);
					 objArrayBuffer.append( JTSConstant.Char255);
				}

				deleteStmt.setString(6, objArrayBuffer.toString() );
			}
			else
			{
				deleteStmt.setNull(6,java.sql.Types.CHAR);
			}

			// An empty CurrentDateTime is sent as NULL. Any other value is trimmed first.
			String strCurrentDateTime 		= 		objParser.getValueOf("CurrentDateTime");
			if(!strCurrentDateTime.equals(""))
			{
			deleteStmt.setString(7,strCurrentDateTime.trim());
			}
			else
			deleteStmt.setNull(7,java.sql.Types.CHAR);
			
			deleteStmt.execute();
			objOPStringBuffer = new StringBuffer(500);

			objOPStringBuffer.append(objGenerator.createOutputFile("NGODeleteKeywordsFromDoc"));

			objResultSet =deleteStmt.getResultSet();
			// If the call returns no row, iStatus stays -1. The response then has no Status
			// element, and the transaction rolls back.
			if (objResultSet !=null && objResultSet.next())
			{
				String temp = objResultSet.getString(1);
				StringTokenizer objST = new StringTokenizer(temp,JTSConstant.Char255);
				// An empty result string has no token, so nextToken throws and the generic handler
				// sets code -1000.
				iStatus = Integer.parseInt(objST.nextToken().trim());

				if(iStatus==0)
				{
					objOPStringBuffer.append(objGenerator.writeValueOf("Status", "0"));
				}
				else
				{
					objOPStringBuffer.append(objGenerator.writeValueOf("Status", String.valueOf(iStatus)));
					objOPStringBuffer.append(objGenerator.writeValueOf("Error",JTSDBError.getMessage(iStatus)));
					// Only for these four statuses are two more tokens read: the locking user,
					// then a lock message. Each is written only if it is present.
					if(iStatus==-50021 || iStatus==-50026 || iStatus==-50147 || iStatus==-50190)
					{
						if(objST.hasMoreTokens())
						{
							objOPStringBuffer.append(objGenerator.writeValueOf("LockByUser", objST.nextToken().trim()));
						}
						if(objST.hasMoreTokens())
						{
							objOPStringBuffer.append(objGenerator.writeValueOf("LockMessage", objST.nextToken().trim()));
						}
					}
				}
			}

			objOPStringBuffer.append(objGenerator.closeOutputFile("NGODeleteKeywordsFromDoc"));

			if (iStatus>=0)
			{
				con.commit();
			}
			else
			{
				con.rollback();
			}
		}
		catch(SQLException objSQLException)
		{
		    // The specific catches must come before Exception. The SQL driver's message becomes
		    // the exception text.
		    DatabaseTransactionServer.errorlog.debug("",objSQLException);
            iExceptionCode = -1003;
            sExceptionText = objSQLException.getMessage();
		}
		catch(NumberFormatException objNfe)
		{
		    DatabaseTransactionServer.errorlog.debug("",objNfe);            
            iExceptionCode = -1012;
		}
		catch (NullPointerException objNuEx)
		{
		    DatabaseTransactionServer.errorlog.debug("",objNuEx);
            iExceptionCode = -1001;
		    
		}
		catch (Exception objEx)
		{
		    DatabaseTransactionServer.errorlog.debug("",objEx);
            iExceptionCode = -1000;
            sExceptionText = objEx.toString();
            
		}
		catch (Error err)
		{
		    DatabaseTransactionServer.errorlog.debug("",err);
            iExceptionCode = -1000;
            sExceptionText = err.toString();
		    

		}
		finally
		{
		    // The statement is closed here on every path. A failure during this cleanup replaces
		    // any earlier code with -1000.
		    try
	        {
		    	con.rollback();
                if (deleteStmt != null)
                deleteStmt.close();
	        }
	        catch(Exception err)
	        {
	            DatabaseTransactionServer.errorlog.debug("",err);            
	            iExceptionCode  = -1000;
	            sExceptionText = err.toString();
	        }
	        
	        // A nonzero code means a catch ran, and objOPStringBuffer may still be null, so the
	        // method throws instead of returning.
	        if (iExceptionCode !=0)
	        {
	            throw new JTSException(iExceptionCode, sExceptionText);
	        }
            else
            {
                return objOPStringBuffer.toString();
            }
	        
		}
	}



}
