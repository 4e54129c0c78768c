/*
 * Returns one page of pickable data fields from PDBGlobalIndex as XML, after first validating the
 * user through PRTCheckUser. execute reads UserDBId, SortOrder, PreviousIndex and
 * NoOfRecordsToFetch from the parser. It builds a query paged by DataFieldIndex and writes each
 * row as a Field element between the Status value and the record counts. Any failure becomes an
 * error code, the finally block rolls back and closes resources, and a JTSException carries the
 * code and message to the caller.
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
import java.util.Locale;
import java.util.StringTokenizer;

public class NGOGetPickListFieldsList extends NGOServerInterface
{

    public NGOGetPickListFieldsList()
    {
    }

    public String execute(Connection conn, XMLParser parser, XMLGenerator generator)
            throws JTSException
        {
            ResultSet resultSet;
            String error;
            StringBuffer outputStr;
            error = null;
            outputStr = null;
            resultSet = null;
            resultSet = null;
            int totalRecCount = 0;
            totalRecCount = 0;
            int recCount = 0;
		      PreparedStatement stmt = null;
            int errorcode = 0;
            String sortOrder;
            int recCountPassed;
            totalRecCount = 0;
            int nCount;
		    StringBuffer sql;
		    int prevIndex;
		try
        {
        	int retVal = 0;
			int userdbId;
			userdbId = 0;
				// Autocommit is off so the rollback after a failure has an open transaction to
				// undo.
				conn.setAutoCommit(false);
			userdbId=Integer.parseInt(parser.getValueOf("UserDBId"));
			  
				// The check returns one text value whose tokens are split on JTSConstant.Char255.
				// The first token is a status, and a negative status aborts the request with that
				// status as the error code and the message from JTSDBError.
				stmt = conn.prepareStatement("select PRTCheckUser(?,?)");

				stmt.setInt(1,userdbId);
				stmt.setString(2, DatabaseTransactionServer.hostName);
				stmt.execute();
                resultSet = stmt.getResultSet();

                if (resultSet != null)
                {
                    if (resultSet.next())
                    {

                        String str ;
                        // A null value here raises NullPointerException, which the catch below
                        // reports as -1001.
                        str = resultSet.getString(1).trim();

                        java.util.StringTokenizer tokenizer1 = new StringTokenizer(str,JTSConstant.Char255);
                        if(tokenizer1.hasMoreTokens())
                        {
                            retVal = Integer.parseInt(tokenizer1.nextToken().trim());

                            if (retVal < 0)
                            {
                                resultSet.close();
                                resultSet = null;
                                stmt.close();
                                stmt = null;
                                throw new JTSException(retVal, JTSDBError.getMessage(retVal));
                            }
                            else
                            {
                                // On success a second token must follow; if it is missing,
                                // nextToken throws and the generic catch reports -1000, and if it
                                // is not numeric the request fails with -1012.
                                int userId = Integer.parseInt(tokenizer1.nextToken().trim());
                            }
                        }
                    }
                    resultSet.close();
                    resultSet = null;
                }

                stmt.close();
                stmt = null;




			sql = new StringBuffer(200);
			// Only rows with Pickable bound to Y are listed; that flag is parameter 1, so any
			// paging bound added below becomes parameter 2.
			sql.append("SELECT DataFieldIndex, DataFieldType, DataFieldName, GlobalOrDataFlag, RightsCheckEnabled FROM PDBGlobalIndex WHERE Pickable = ? ");
			sortOrder = null;
			sortOrder = parser.getValueOf("SortOrder");
			sortOrder = sortOrder.trim();

			char sortOrderChar;
	        // An empty SortOrder means ascending; otherwise only the first letter counts, so any
	        // value not starting with D or d sorts ascending.
	        if (sortOrder.equals(""))
	        {
	            sortOrderChar = 'A';
	        }
	        else
	        {
	            sortOrderChar = sortOrder.toUpperCase(Locale.ENGLISH).charAt(0);
	        }
			
		String prevIndexStr;
		prevIndexStr = null;
		prevIndexStr = parser.getValueOf("PreviousIndex");
		prevIndexStr = prevIndexStr.trim();
		if (prevIndexStr.equals(""))
		{
			prevIndex = 0;
		}
		else
		{
			prevIndex = Integer.parseInt(prevIndexStr);
		}
		// PreviousIndex acts as a cursor: the page starts strictly past it in the chosen
		// direction, while 0 or a negative value fetches from the start.
		if(prevIndex >0 ){
			if (sortOrderChar == 'D')
			{
				sql.append(" AND DataFieldIndex < ?::int8 ");
			}
			else
			{
				sql.append(" AND DataFieldIndex > ?::int8 ");
			}
		}
		if (sortOrderChar == 'D')
        {
            sql.append(" ORDER BY DataFieldIndex DESC ");
        }
        else
        {
            sql.append(" ORDER BY DataFieldIndex ASC ");
        }
		String countPassed = parser.getValueOf("NoOfRecordsToFetch");

        // An empty NoOfRecordsToFetch defaults to a page of 10.
        if (countPassed.equals(""))
        {
            recCountPassed = 10;

        }
        else
        {
            recCountPassed = Integer.parseInt(countPassed);
        }

        // The page size is capped at DatabaseTransactionServer.batchSize, so a request for 100
        // with a batch size of 50 gives nCount 50.
        if (recCountPassed < DatabaseTransactionServer.batchSize)
        {
            nCount = recCountPassed;
        }
        else
        {
            nCount = DatabaseTransactionServer.batchSize;
        }



			// One extra row is requested so the caller can tell whether more rows follow; with
			// nCount 10 the query ends in LIMIT 11.
			sql.append(" LIMIT ");
			sql.append(nCount + 1);
			totalRecCount = 0;
			outputStr = new StringBuffer(500);
			outputStr.append(generator.createOutputFile("NGOGetPickListFieldsList"));

			outputStr.append(generator.writeValueOf("Status", "0"));

			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1,"Y");
			
			// Binding uses the same prevIndex > 0 test that added the placeholder, so the
			// parameter count matches the SQL.
			if(prevIndex>0)
				stmt.setInt(2,prevIndex);
			
			stmt.execute();
			resultSet = stmt.getResultSet();
			if(resultSet!=null)
			{
				outputStr.append("\n<FieldsList>");

				// Every returned row is counted, but only the first nCount are written, so the
				// look-ahead row only raises totalRecCount.
				while (resultSet.next())
				{
					totalRecCount++;
					if (totalRecCount <= nCount)
					{
						recCount++;
						outputStr.append("\n<Field>");
						outputStr.append(generator.writeValueOf("FieldIndex", String.valueOf(resultSet.getInt(1))));
						outputStr.append(generator.writeValueOf("DataFieldType", resultSet.getString(2).trim()));
						outputStr.append(generator.writeValueOf("DataFieldName", resultSet.getString(3)));
						outputStr.append(generator.writeValueOf("GlobalOrDataFlag", resultSet.getString(4)));
						outputStr.append(generator.writeValueOf("RightsCheckEnabled", resultSet.getString(5)));
						outputStr.append("\n</Field>");
					}
				}
				outputStr.append("\n</FieldsList>\n");
				resultSet.close();
				resultSet = null;
			}
			
			stmt.close();
			stmt = null;
			// nCount is reused to hold the rows seen. If 11 rows came back for a page of 10,
			// NoOfRecordsFetched is 10 and TotalNoOfRecords is 11, which shows that another page
			// exists.
			nCount = totalRecCount;
			totalRecCount = 0;
			totalRecCount = recCount;
			outputStr.append(generator.writeValueOf("NoOfRecordsFetched", String.valueOf(recCount)));
			outputStr.append(generator.writeValueOf("TotalNoOfRecords", String.valueOf(nCount)));

			outputStr.append(generator.closeOutputFile("NGOGetPickListFieldsList"));
		}
		catch (JTSException excp)
		{
			error = excp.getMessage();
			errorcode = excp.getErrorCode();
		}
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorcode = -1003;
			error = e.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorcode = -1012;
			error = e.getMessage();
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorcode = -1001;
			error = e.getMessage();
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorcode = -1000;
			error = e.getMessage();
		}
		catch (Error e)
		{
			errorcode = -1000;
			error = e.getMessage();
		}
		finally
		{
			try
			{
				// Rollback happens only on failure. Resources are also closed here because an
				// exception inside the try can skip the normal closes, and cleanup errors are
				// ignored so the original error code is kept.
				if (errorcode != 0)
					conn.rollback();
				if(resultSet != null)
				{
					resultSet.close();
					resultSet = null;
				}
				if(stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch (Exception e)
			{
			}

			if (errorcode != 0)
			{
				throw new JTSException(errorcode, error);
			}

		}

        // Reached only when errorcode is 0, in which case outputStr was fully built.
        return outputStr.toString();	        
    }

}
