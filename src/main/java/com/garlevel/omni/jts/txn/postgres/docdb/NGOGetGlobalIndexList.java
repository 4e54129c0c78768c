/*
 * Returns one page of the global index list as XML by calling the PRTGetGlobalIndexList database
 * function with the database id, host name, a start position, optional index type and flag
 * filters, and a page size. The function replies with one Char255-separated string: a status, then
 * a comma-separated list of seven values per index, then the fetched and total counts. Status
 * -50112 is reported as 0, any non-zero status adds an Error element, and only non-negative
 * statuses list indexes. Failures become negative codes, which are thrown as JTSException from the
 * finally block.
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
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetGlobalIndexList extends NGOServerInterface 
{
	public String execute(Connection con, XMLParser aXMLParserObj, XMLGenerator aXMLGeneratorObj) throws JTSException
	{
		int returnCode = 0;
		PreparedStatement cStmt = null;
		String errorDescription = null;
		StringBuffer outputXML = null;
		StringTokenizer st;
		ResultSet resultSet = null;
		String resultString = null;
		String tempStr=null;
		try
		{
			con.setAutoCommit(false);
			
			cStmt=con.prepareStatement("select PRTGetGlobalIndexList(?,?,?,?,?,?)");
			cStmt.setInt(1,Integer.parseInt(aXMLParserObj.getValueOf("UserDBId")));
			cStmt.setString(2, DatabaseTransactionServer.hostName);
			cStmt.setShort(3, Short.parseShort(aXMLParserObj.getValueOf("StartPos")));
			tempStr = aXMLParserObj.getValueOf("IndexType");
			// An empty IndexType is sent as SQL NULL; a non-empty one is trimmed first, and
			// IndexFlag below follows the same rule.
			if(! tempStr.equals(""))
				cStmt.setString(4, tempStr.trim() );
			else
				cStmt.setNull(4, Types.CHAR);
			tempStr = aXMLParserObj.getValueOf("IndexFlag");
			if(! tempStr.equals(""))
				cStmt.setString(5, tempStr.trim() );
			else
				cStmt.setNull(5, Types.CHAR);
			
			short noOfRecordsToFetch = Short.parseShort(aXMLParserObj.getValueOf("NoOfRecordsToFetch"));
			// The page size is the smaller of the requested count and the server batch size, both
			// as short; for example, a request for 50 with a batch size of 20 sends 20.
			short  batchSize = noOfRecordsToFetch < (short) DatabaseTransactionServer.batchSize ?
					noOfRecordsToFetch : (short) DatabaseTransactionServer.batchSize;
			
			cStmt.setShort(6, batchSize);  
			
			cStmt.execute();
			
			resultSet = cStmt.getResultSet();
			outputXML = new StringBuffer(500);
			outputXML.append(aXMLGeneratorObj.createOutputFile("NGOGetGlobalIndexList"));
		  
			// status reported by the stored procedure, separate from the transaction error code
			int status = - 1;
			
			// If there is no result set, no row or an empty string, status stays -1, so no list is
			// written and the transaction is rolled back.
			if (resultSet != null)
			{
				if (resultSet.next())
				{
					resultString = resultSet.getString(1);

					if (!resultString.equals(""))
					{
						st = new StringTokenizer(resultString, JTSConstant.Char255);

						status = Integer.parseInt(st.nextToken().trim());
						
						// status -50112 is reported to the caller as 0
						if (status == -50112)
							outputXML.append(aXMLGeneratorObj.writeValueOf("Status", "0"));
						else
							outputXML.append(aXMLGeneratorObj.writeValueOf("Status", String.valueOf(status)));
						
						// A non-zero status, including -50112, adds an Error element, while only
						// statuses of zero or more go on to list indexes.
						if (status != 0)
						{
							outputXML.append(aXMLGeneratorObj.writeValueOf("Error", JTSDBError.getMessage(status)));
						}
						if (status >=  0)
						{
							if (st.hasMoreTokens())
							{
								String strNext = st.nextToken();
								if(strNext != null || ! strNext.trim().equals(""))
									strNext = strNext.substring(0, (strNext .length())-1);
								// Each index takes seven consecutive comma-separated tokens, in
								// the order written below.
								StringTokenizer st1 = new StringTokenizer(strNext, ",");
								outputXML.append("<GlobalIndexes>\n");
								int i=0;
								// At most batchSize indexes are written, even if the list holds
								// more tokens.
								while(i < batchSize && st1.hasMoreTokens())
								{
									outputXML.append("<Field>\n");
									outputXML.append(aXMLGeneratorObj.writeValueOf("IndexId", st1.nextToken()));
									outputXML.append(aXMLGeneratorObj.writeValueOf("IndexName", st1.nextToken()));
									outputXML.append(aXMLGeneratorObj.writeValueOf("IndexType", st1.nextToken()));
									outputXML.append(aXMLGeneratorObj.writeValueOf("IndexLength", st1.nextToken()));
									outputXML.append(aXMLGeneratorObj.writeValueOf("IndexFlag", st1.nextToken()));	
									
									tempStr = st1.nextToken();
									// A Pickable or RightsCheckFlag token equal to
									// JTSConstant.Char252 is skipped, so no element is written for
									// it.
									if(tempStr.compareTo(JTSConstant.Char252) != 0)
										outputXML.append(aXMLGeneratorObj.writeValueOf("Pickable", tempStr));
									
									tempStr = st1.nextToken();
									if(tempStr.compareTo(JTSConstant.Char252) != 0)
										outputXML.append(aXMLGeneratorObj.writeValueOf("RightsCheckFlag", tempStr));
									outputXML.append("</Field>\n");
									i++;
								}
								outputXML.append("</GlobalIndexes>\n");
								// The fetched and total counts are the next two Char255 tokens
								// after the list, and each defaults to "0" when it is missing.
								if (st.hasMoreTokens())
									outputXML.append(aXMLGeneratorObj.writeValueOf("NoOfRecordsFetched", st.nextToken()));
								else
									outputXML.append(aXMLGeneratorObj.writeValueOf("NoOfRecordsFetched", "0"));
								if (st.hasMoreTokens())
									outputXML.append(aXMLGeneratorObj.writeValueOf("TotalNoOfRecords", st.nextToken()));
								else
									outputXML.append(aXMLGeneratorObj.writeValueOf("TotalNoOfRecords", "0"));
							}
						}
					}
				}
			}
			outputXML.append(aXMLGeneratorObj.closeOutputFile("NGOGetGlobalIndexList"));
			
			// Commit only for a non-negative status; the unset -1 or any negative status rolls
			// back.
			if(status >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch(SQLException sqEx)
		{
			DatabaseTransactionServer.errorlog.debug("", sqEx);
			
			returnCode = -1003;
			errorDescription = sqEx.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			
			// -1012 reports a non-numeric UserDBId or status token, or a StartPos or
			// NoOfRecordsToFetch that is non-numeric or outside the short range.
			returnCode = -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("", npe);

			returnCode = -1001;
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("", ex);
			
			returnCode = -1000;
			errorDescription = ex.toString();
		}
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("", er);
			
			returnCode = -1000;
			errorDescription = er.toString();
		}
		finally
		{
			try
			{
				// The rollback runs on every path before the statement is closed, and a failure in
				// either replaces any earlier code with -1000 and the exception text.
				con.rollback();
				
				if(cStmt != null)
					cStmt.close();
			}
			catch(Exception e) 
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				returnCode = -1000;
				errorDescription = e.toString();
			}
			
			// A non-zero code is thrown with its description; otherwise the built XML is returned.
			if(returnCode != 0)
				throw new JTSException(returnCode, errorDescription);
			return outputXML.toString();
		}
	}
}
