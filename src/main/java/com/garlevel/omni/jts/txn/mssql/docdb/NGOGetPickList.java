/*
 * Serves a pick-list request. It reads paging and filter values from the request XML and runs the
 * PRTGetPickList stored procedure. From the procedure's first row it takes a status, a field type,
 * a field name and a SQL query. That query is then run on a second statement, and a window of its
 * rows starting at StartFrom is written as FieldValue elements. Failures become error codes in the
 * catch blocks, and the finally block either throws JTSException with that code or returns the
 * built XML.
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
import java.sql.Statement;
import java.sql.Types;

/**
 * Handler whose execute call does all the work; it keeps no state between calls.
 */
public class NGOGetPickList extends NGOServerInterface
{
	public NGOGetPickList()
	{
	}

	public String execute(Connection connection, XMLParser objParser, XMLGenerator objGenerator) throws JTSException
	{
		StringBuffer outputXml = null;
		int userDBId;
		char objectType;
		int fieldIndex;
		int dataDefIndex;
        CallableStatement objCallableStmt = null;
		String prefixString = null;
		short startFrom;
		short noOfRecordsToFetch;		
		ResultSet resultSet = null;
		ResultSet resultSet1 = null;
		Statement objStmt1 = null;		
		String pickList_Query = null;
		String sError = null;		
		int errCode = 0;
		int status;
		String fieldType = null;		
		
        try
        {
			userDBId			= Integer.parseInt(objParser.getValueOf("UserDBId"));
            String temp_dataDefIndex = objParser.getValueOf("DataDefIndex");
            // An empty DataDefIndex is sent as 0; a non-numeric value raises
            // NumberFormatException, which is reported as -1012.
            if(temp_dataDefIndex.equals(""))
                dataDefIndex = 0;
            else
                dataDefIndex = Integer.parseInt(temp_dataDefIndex);
			
			// ObjectType must be non-empty, because charAt(0) on an empty string throws
			// StringIndexOutOfBoundsException, which falls to the generic catch as -1000.
			objectType      	= objParser.getValueOf("ObjectType").charAt(0);
			
			fieldIndex          = Integer.parseInt(objParser.getValueOf("FieldIndex"));
            prefixString        = objParser.getValueOf("PrefixString");
            startFrom          	= Short.parseShort(objParser.getValueOf("StartFrom"));
            noOfRecordsToFetch  = Short.parseShort(objParser.getValueOf("NoOfRecordsToFetch"));
			
			// Caps the page size at the server batch size: with batchSize 100, a request for 250
			// rows fetches 100.
			noOfRecordsToFetch = noOfRecordsToFetch < DatabaseTransactionServer.batchSize? noOfRecordsToFetch : (short)DatabaseTransactionServer.batchSize;
			
			// The eight parameters are bound in this order: user, host name, data definition,
			// object type, field, prefix filter, start row and page size.
			objCallableStmt=connection.prepareCall("exec PRTGetPickList  ?,?,?,?,?,?,?,?");
            objCallableStmt.setInt(1, userDBId);
            objCallableStmt.setString(2,DatabaseTransactionServer.hostName);
			objCallableStmt.setInt(3, dataDefIndex);
			objCallableStmt.setString(4, String.valueOf(objectType));
			objCallableStmt.setInt(5, fieldIndex);
			// '?' and '*' wildcards are mapped to SQL LIKE wildcards
			prefixString = prefixString.replace('?','_');
			
			// The '?' replacement runs before this check, so only a truly empty prefix becomes SQL
			// NULL; otherwise '*' also turns into '%', so 'AB*?' becomes 'AB%_'.
			if(prefixString.equals(""))
                objCallableStmt.setNull(6, Types.CHAR);
			else
                objCallableStmt.setString(6, prefixString.replace('*','%'));
			
            objCallableStmt.setShort(7, startFrom);
            objCallableStmt.setShort(8,noOfRecordsToFetch);
			objCallableStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objParser.getValueOf("CabinetName")));
			objCallableStmt.execute();

			outputXml = new StringBuffer(500);

			//output for NGOGetPickList
			outputXml.append(objGenerator.createOutputFile("NGOGetPickList"));

			//first row holds the status, field type, field name and the pick list query
			resultSet = objCallableStmt.getResultSet();

			// The result of next() is not checked, so the procedure must always return a status
			// row.
			resultSet.next();
			status = resultSet.getInt(1);

			// On a negative status only Status and Error are written; the reply has no Fields
			// element and no counts.
			if(status < 0)
			{
				outputXml.append(objGenerator.writeValueOf("Status", String.valueOf(status)));
				outputXml.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(status)));
			}
			else	
			{
                outputXml.append(objGenerator.writeValueOf("Status", "0"));

				fieldType = resultSet.getString(2);
				outputXml.append(objGenerator.writeValueOf("FieldType", fieldType));
				String fieldName = resultSet.getString(3);
				outputXml.append(objGenerator.writeValueOf("FieldName", fieldName));
				// Column 4 holds SQL text, which is executed as given on a separate statement
				// below.
				pickList_Query = resultSet.getString(4);
								
				short recordFetched = 0;
				short noOfRecordFetched = 0;
				short totalNoOfRecordFetched = 0;
					
				objStmt1 = connection.createStatement();
				objStmt1.setFetchSize(50);
				resultSet1 = objStmt1.executeQuery(pickList_Query);
					
				if(resultSet1 != null)
				{
					outputXml.append("<Fields>\n");
						
					//for float field
					if(fieldType.equals("F") || fieldType.equals("f"))
					{
						// Paging is done here rather than in SQL: recordFetched counts every row
						// and rows before StartFrom are skipped, so StartFrom 1 keeps the first
						// row and StartFrom 3 skips two.
						while(resultSet1.next())
						{												
							recordFetched++;

							if(recordFetched < startFrom)
								continue;

							totalNoOfRecordFetched++;

							// The row after the page is counted before the break, so
							// TotalNoOfRecords ends one above NoOfRecordsFetched when more rows
							// exist; page size 10 with 15 remaining rows gives 10 and 11.
							if(totalNoOfRecordFetched > noOfRecordsToFetch) 
								break;

							noOfRecordFetched++;
							
							String value = resultSet1.getString(1);
							
							// A SQL NULL float is passed on as null; non-null values go through
							// the generator's float formatting.
							outputXml.append(objGenerator.writeValueOf("FieldValue", resultSet1.wasNull()? null : objGenerator.getfloatValue(value)));
						}
					}	
					 
					else	//for all other fields
					{
						while(resultSet1.next())
						{
							recordFetched++;

							if(recordFetched < startFrom)
								continue;
							totalNoOfRecordFetched++;

							if(totalNoOfRecordFetched > noOfRecordsToFetch) 
								break;
							noOfRecordFetched++;
							
							String value = resultSet1.getString(1);
							
							// Non-float values are trimmed, and NULL becomes an empty string.
							outputXml.append(objGenerator.writeValueOf("FieldValue", resultSet1.wasNull()? "" : value.trim()));
						}
					}
										
					outputXml.append("</Fields>\n");	
						
					outputXml.append(objGenerator.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecordFetched)));
					outputXml.append(objGenerator.writeValueOf("TotalNoOfRecords", String.valueOf(totalNoOfRecordFetched)));							
				}
			
				resultSet1.close();
				objStmt1.close();
			}
		
			outputXml.append(objGenerator.closeOutputFile("NGOGetPickList"));
            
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
				
				if(objStmt1 != null)
				{
					objStmt1.close();
					objStmt1 = null;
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
