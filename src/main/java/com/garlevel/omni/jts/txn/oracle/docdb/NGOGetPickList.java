/*
 * Builds the XML reply for a pick-list request by calling the PRTGetPickList procedure with filter
 * and paging values from the request, then running the SQL that the procedure returns to list the
 * field's values. The procedure's status out parameter decides between an error reply and a data
 * reply. On success, its cursor gives one row naming the field type, the field name and the value
 * query. Values are paged here by skipping rows before StartFrom and stopping after the capped
 * fetch size. Failures are logged, mapped to a numeric code and rethrown as JTSException after the
 * statements are closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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

public class NGOGetPickList extends NGOServerInterface
{
	public String execute(Connection con, XMLParser reqXMLParser, XMLGenerator resXMLGen ) throws JTSException
	{
		int mainCode = 0;
		String subject = null;
		StringBuffer outputXML = null;
		CallableStatement callableStmt= null;
		Statement stmt = null;
		ResultSet resultSet = null;
		short count = 0;
		
		try
        {
			callableStmt = con.prepareCall( "{call PRTGetPickList(?,?,?,?,?,?,?,?,?,?)}");
			
			int userDBId = Integer.parseInt( reqXMLParser.getValueOf("UserDBId") );
			callableStmt.setInt( 1, userDBId );
			callableStmt.setString( 2, DatabaseTransactionServer.hostName );
			String temp = reqXMLParser.getValueOf("DataDefIndex");
            // An empty DataDefIndex is sent as 0; other non-numeric text throws
            // NumberFormatException, reported as code -1012.
            callableStmt.setInt( 3, (temp.equals("") ? 0 : Integer.parseInt(temp)) );
			String objectType = reqXMLParser.getValueOf("ObjectType");
			// Only the first character of ObjectType is passed; an empty value throws
			// StringIndexOutOfBoundsException, which falls to the generic handler as -1000.
			callableStmt.setString( 4, String.valueOf(objectType.charAt(0)) ); 
			callableStmt.setInt( 5, Integer.parseInt(reqXMLParser.getValueOf("FieldIndex")) );
			// Request wildcards become SQL LIKE wildcards, '?' to '_' here and '*' to '%' below,
			// so "ab*?" is sent as "ab%_"; an empty prefix is sent as NULL.
			String pSubStr = reqXMLParser.getValueOf("PrefixString").replace('?', '_');
			if(pSubStr.equals(""))
				callableStmt.setNull(6, java.sql.Types.CHAR );
			else
				callableStmt.setString( 6, pSubStr.replace('*', '%'));
			short startFrom = Short.parseShort(reqXMLParser.getValueOf("StartFrom"));
			callableStmt.setShort( 7, startFrom );
			short noOfRecordsRequested = Short.parseShort(reqXMLParser.getValueOf("NoOfRecordsToFetch"));
			// Caps the page at the server batch size: asking for 200 with a batch size of 100
			// gives 100.
			short fetchSize = (short)((noOfRecordsRequested<DatabaseTransactionServer.batchSize) ? noOfRecordsRequested : DatabaseTransactionServer.batchSize);
			callableStmt.setShort( 8, fetchSize );
			callableStmt.registerOutParameter( 9, java.sql.Types.SMALLINT );
			callableStmt.registerOutParameter( 10, oracle.jdbc.OracleTypes.CURSOR ); 
			callableStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout( reqXMLParser.getValueOf("CabinetName"))  );
			
			callableStmt.execute();
			
			outputXML = new StringBuffer(500);
			outputXML.append( resXMLGen.createOutputFile("NGOGetPickList") );
    
			int sqlOutParam = callableStmt.getInt( 9 );
			// A negative status is reported inside the reply with its looked-up message rather
			// than thrown.
			if( sqlOutParam < 0 )
			{
				outputXML.append( resXMLGen.writeValueOf( "Status", String.valueOf(sqlOutParam) ));
				outputXML.append( resXMLGen.writeValueOf( "Error", JTSDBError.getMessage( (sqlOutParam),con,userDBId ) ) );
			} 
			else
			{
				outputXML.append( resXMLGen.writeValueOf( "Status", "0" ));
				resultSet = (ResultSet)callableStmt.getObject( 10 );
				// Only the first cursor row is read; it names the field type, the field name and
				// the SQL that lists the values.
				if( resultSet != null )
					if( resultSet.next() )
					{
						String field  = resultSet.getString( 1 );
						String fieldType = (resultSet.wasNull() ? "" : field.trim());
						outputXML.append( resXMLGen.writeValueOf( "FieldType", fieldType ) );
						field  = resultSet.getString( 2 );
						field = (resultSet.wasNull() ? "" : field.trim());
						outputXML.append( resXMLGen.writeValueOf( "FieldName", field) );
						// A plain Statement runs the returned SQL text as given; the fetch size of
						// 50 only hints how many rows the driver pulls per round trip.
						stmt = con.createStatement();
						stmt.setFetchSize( 50 );
						// the third column holds the query that lists the field values
						resultSet = stmt.executeQuery( resultSet.getString( 3 ) );
						if( resultSet != null )
						{
							outputXML.append( "<Fields>\n" );
							
							short recCnt = 0;
							short i = 0;
							// Field type F or f marks float values, formatted through
							// getfloatValue; a NULL is passed on as null rather than the empty
							// string used for other types.
							if( fieldType.equals("F") || fieldType.equals("f") )
							{
								while( resultSet.next() )
								{
									recCnt++;
									// recCnt counts rows from 1, so rows before StartFrom are
									// skipped and a StartFrom of 0 or 1 both begin at the first
									// row.
									if( recCnt < startFrom )
										continue;
									i++;
									
									// i counts rows from StartFrom, and the row that takes it past
									// the fetch size ends the loop unwritten: with StartFrom 3 and
									// fetch size 2, rows 3 and 4 are written and i ends at 3.
									if( i > fetchSize )
									{
										break;
									}
									++count;
									String value = resultSet.getString(1);
									outputXML.append( resXMLGen.writeValueOf( "FieldValue", (resultSet.wasNull() ? null : resXMLGen.getfloatValue(value)) ) );
								}
							}
							else
							{
								while( resultSet.next() )
								{
									recCnt++;
									if( recCnt < startFrom )
										continue;
									
									i++;
									if( i > fetchSize )
									{
										break;
									}
									++count;
									String value = resultSet.getString(1);
									outputXML.append( resXMLGen.writeValueOf( "FieldValue", (resultSet.wasNull() ? "" : value.trim()) ) );
								}
							}
							
							outputXML.append( "</Fields>\n" );
							// count holds the rows actually written, while TotalNoOfRecords takes
							// i as it stands after the loop.
							outputXML.append( resXMLGen.writeValueOf( "NoOfRecordsFetched", String.valueOf(count) ) ); 
							outputXML.append( resXMLGen.writeValueOf( "TotalNoOfRecords", String.valueOf(i) ) );
						}
						resultSet.close();
						stmt.close();
					}
			}
			outputXML.append( resXMLGen.closeOutputFile("NGOGetPickList") );

			// Closing the CallableStatement
			callableStmt.close();
			callableStmt = null;
        }
		catch(SQLException se)
        {
			DatabaseTransactionServer.errorlog.debug("", se);
			mainCode = -1003;
			// With a vendor error code of 0, only SQLState 08S01 gets a message; other states
			// leave the subject null.
			if(se.getErrorCode() == 0)
			{
				if(se.getSQLState().equalsIgnoreCase("08S01"))
				{
					subject = new JTSSQLError(se.getSQLState()).getMessage( ) + "(SQL State : " + se.getSQLState() + ")";
				}
			}
			else
			{
				subject = se.getMessage( );
			}
        }
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			// -1012 covers request numbers that fail to parse or do not fit a short.
			mainCode = -1012;
			subject = nfe.toString( );
        }
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1001;
			subject = e.toString( );
		} 
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subject = e.toString( );
		}  
		catch(Error err)
		{
			// Errors are mapped to -1000 without being logged.
			mainCode = -1000;
			subject = err.toString( );
		} 
        finally
        {
        	try
        	{
				if(callableStmt != null) callableStmt.close();
				callableStmt = null;
                if(resultSet != null) resultSet.close();
                resultSet = null;
				if(stmt != null) stmt.close();
				stmt = null;
        	}
        	catch(Exception e){}
			// Throwing from finally means the return below is reached only on success, after every
			// statement is closed.
			if( mainCode != 0 )
				throw new JTSException( mainCode, subject );
        }
        return outputXML.toString();
    }
}
