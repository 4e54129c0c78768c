/*
 * Lists the fields that carry pick lists. It reads optional filters and a page size from the
 * request XML, calls the PRTGetPickListFieldsList stored procedure and reads a status from its
 * first result set. With a non-negative status it moves to the second result set and writes one
 * Field element per row up to the page size, followed by the fetched and total counts. Errors are
 * mapped to codes in the catch blocks, and the finally block throws JTSException or returns the
 * XML.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Handler whose execute call does all the work; it keeps no state between calls.
 */
public class NGOGetPickListFieldsList extends NGOServerInterface
{
	public NGOGetPickListFieldsList()
	{
	}

	public String execute(Connection connection, XMLParser objParser, XMLGenerator objGenerator) throws JTSException
	{
		StringBuffer outputXml = null;
		int userDBId;
		char objectType;
		char sortOrder;
		int previousIndex;
		int dataDefIndex;
		CallableStatement objCallableStmt = null;
		short noOfRecordsToFetch;		
		ResultSet resultSet = null;		
		String sError = null;		
		int errCode = 0;
		int status;
		int totalNoOfRecordFetched = 0;
		int noOfRecordFetched = 0;
        
		try
		{
			userDBId			= Integer.parseInt(objParser.getValueOf("UserDBId"));

			String temp_dataDefIndex = objParser.getValueOf("DataDefIndex");
			// A blank DataDefIndex or PreviousIndex defaults to 0 and a blank ObjectType to the
			// zero char, so these request values are optional; UserDBId and NoOfRecordsToFetch
			// must still parse.
			if(temp_dataDefIndex.equals(""))
				dataDefIndex = 0;
			else
				dataDefIndex = Integer.parseInt(temp_dataDefIndex);

			String temp_objectType = objParser.getValueOf("ObjectType");
			if(temp_objectType.equals(""))
				objectType = 0;
			else
				objectType = temp_objectType.charAt(0);

			String temp_previousIndex = objParser.getValueOf("PreviousIndex");
			if(temp_previousIndex.equals(""))
				previousIndex = 0;
			else
				previousIndex = Integer.parseInt(temp_previousIndex);

			noOfRecordsToFetch  = Short.parseShort(objParser.getValueOf("NoOfRecordsToFetch" ));
			// Caps the page size at the server batch size: with batchSize 100, a request for 250
			// rows uses 100.
			noOfRecordsToFetch = noOfRecordsToFetch < DatabaseTransactionServer.batchSize? noOfRecordsToFetch : (short)DatabaseTransactionServer.batchSize;
			
			// The seven parameters are user, host name, data definition, object type, sort order,
			// previous index and page size, bound in that order.
			objCallableStmt=connection.prepareCall("exec PRTGetPickListFieldsList  ?,?,?,?,?,?,?");
			objCallableStmt.setInt(1, userDBId);
			objCallableStmt.setString(2,DatabaseTransactionServer.hostName);
			objCallableStmt.setInt(3, dataDefIndex);
			
			objParser.getValueOf("ObjectType");
			// The zero char set for a blank ObjectType is sent as SQL NULL rather than as a
			// one-character string.
			if(objectType != 0)
				objCallableStmt.setString(4, String.valueOf(objectType));
			else
				objCallableStmt.setNull(4, Types.CHAR);

			String input = objParser.getValueOf("SortOrder");
			// A blank SortOrder defaults to 'A', so the NULL branch below is taken only when the
			// value's first character is the zero char.
			if(input.equals(""))
				sortOrder = 'A';
			else
				sortOrder = input.charAt(0);
			
			if(sortOrder != 0)
				objCallableStmt.setString(5, String.valueOf(sortOrder));
			else
				objCallableStmt.setNull(5, Types.CHAR);
						

			// Any non-negative PreviousIndex, including the default 0, is bound as given; only a
			// negative one is sent as NULL.
			if(previousIndex >= 0)
				objCallableStmt.setInt(6, previousIndex);
			else
				objCallableStmt.setNull(6, Types.INTEGER);
			
			objCallableStmt.setShort(7, noOfRecordsToFetch);
			objCallableStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objParser.getValueOf("CabinetName")));
			objCallableStmt.execute();

			outputXml = new StringBuffer(500);
			//output for NGOGetPickListFieldsList
			outputXml.append(objGenerator.createOutputFile("NGOGetPickListFieldsList"));

			//first result set holds the status
			resultSet = objCallableStmt.getResultSet();
			resultSet.next();
			status = resultSet.getInt(1);
			
			// On failure the reply still carries both counts as 0, whereas on success they follow
			// the list.
			if(status < 0)
			{
				outputXml.append(objGenerator.writeValueOf("Status", String.valueOf(status)));
				outputXml.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
				outputXml.append(objGenerator.writeValueOf("NoOfRecordsFetched", "0"));
				outputXml.append(objGenerator.writeValueOf("TotalNoOfRecords", "0"));
			}	
			else	
			{
				outputXml.append(objGenerator.writeValueOf("Status", "0"));
						
				boolean hasMoreResults = true;
						
				// getMoreResults moves past the status result set; if there is no second result
				// set, no FieldsList element is written and both counts stay 0.
				hasMoreResults = objCallableStmt.getMoreResults();
				if(hasMoreResults)
				{
					resultSet = objCallableStmt.getResultSet();
								
					if(resultSet != null)
					{				
						outputXml.append("\n<FieldsList>");						
						
						// Unlike NGOGetPickList, this loop does not stop at the page size: extra
						// rows are only counted, so TotalNoOfRecords is the full row count, and 30
						// rows with page size 10 give 10 and 30.
						while (resultSet.next() ) 
						{
							totalNoOfRecordFetched++;						
							if(totalNoOfRecordFetched > noOfRecordsToFetch)
								continue;

							noOfRecordFetched++;
						
							outputXml.append("\n<Field>");
						
							// Columns are read by position: 1 field index, 2 folder-or-document
							// type, 3 data definition index, 4 its name, 5 field type, 6 field
							// name; NULL strings become empty and the rest are trimmed.
							outputXml.append(objGenerator.writeValueOf("FieldIndex", String.valueOf(resultSet.getInt(1))));
							String folder_doc = resultSet.getString(2);	//Get the folder or document type string
							outputXml.append(objGenerator.writeValueOf("FolderOrDocument", resultSet.wasNull()? "" : folder_doc.trim()));
							outputXml.append(objGenerator.writeValueOf("DataDefIndex", String.valueOf(resultSet.getInt(3))));
							String datadef_name = resultSet.getString(4);
							outputXml.append(objGenerator.writeValueOf("DataDefName", resultSet.wasNull()? "" : datadef_name.trim()));
							String field_type = resultSet.getString(5);
							outputXml.append(objGenerator.writeValueOf("DataFieldType", resultSet.wasNull()? "" : field_type.trim()));
							String datafield_name = resultSet.getString(6);
							outputXml.append(objGenerator.writeValueOf("DataFieldName", resultSet.wasNull()? "" : datafield_name.trim()));

							outputXml.append("\n</Field>");
						}
						outputXml.append("\n</FieldsList>\n");
					}
				}
				resultSet.close();
						
				outputXml.append(objGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecordFetched)));
				outputXml.append(objGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(totalNoOfRecordFetched)));
			}			
			outputXml.append(objGenerator.closeOutputFile("NGOGetPickListFieldsList"));				
            
            objCallableStmt.close();
			objCallableStmt = null;
            resultSet.close();
            resultSet = null;
        }
        catch(SQLException objSQLException)
        {
			// An SQLException maps to -1003; its message is kept only for a non-zero vendor error
			// code or for SQL state 08S01, otherwise sError stays null.
			DatabaseTransactionServer.errorlog.debug("",objSQLException);
			errCode = -1003;
			if(objSQLException.getErrorCode() == 0)
			{				
				if(objSQLException.getSQLState().equalsIgnoreCase("08S01"))
					sError = new JTSSQLError(objSQLException.getSQLState()).getMessage() + "(SQL State : " + objSQLException.getSQLState() + ")";
			}
			else
			{
				sError = objSQLException.getMessage();
			}
		}
        catch(NumberFormatException objNFE)
        {
			DatabaseTransactionServer.errorlog.debug("",objNFE);
			errCode = -1012;
		}
        catch(NullPointerException objNullPointerException)
        {
			DatabaseTransactionServer.errorlog.debug("",objNullPointerException);
			errCode = -1001;
		}
        catch(Exception objException)
        {
			DatabaseTransactionServer.errorlog.debug("",objException);
			errCode = -1000;
			sError = objException.toString();			
        }
		catch(Error objError)
		{
			DatabaseTransactionServer.errorlog.debug("",objError);
			errCode = -1000;
			sError = objError.toString();			
		}
        finally
        {
			// Cleanup errors are swallowed so that the outcome below is still decided: a catch
			// that set errCode leads to a JTSException, otherwise the XML is returned.
			try
			{
				if(objCallableStmt != null)
				{
					objCallableStmt.close();
					objCallableStmt = null;
				}
				
				if(resultSet != null)
				{
					resultSet.close();
					resultSet = null;
				}
			}
			catch(Exception e){}
			if(errCode != 0)
				throw new JTSException(errCode, sError);
			else
				return outputXml.toString();
        }
	}
}
