/*
 * Builds the XML reply listing pick-list fields by calling the PRTGetPickListFieldsList procedure
 * with filter, sort and paging values from the request. Empty request values become defaults or
 * SQL NULL before the call. A non-negative status out parameter leads to reading the returned
 * cursor. That step writes at most the capped number of Field elements while still counting every
 * row for the total. Failures are logged, mapped to a numeric code and rethrown as JTSException
 * once the statements are closed.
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

public class NGOGetPickListFieldsList extends NGOServerInterface
{
	public String execute(Connection con, XMLParser xmlParserInput , XMLGenerator xmlOutputObject ) throws JTSException
	{
		int mainCode = 0;
		StringBuffer funOutXml = null;
		String subject = null;
		CallableStatement callableStmt = null;
		ResultSet resultSet = null;
		int recordsFetched = 0;
		int totalRecords = 0;
		int recCount = 0;
		
		try
        {
			callableStmt = con.prepareCall("{call PRTGetPickListFieldsList(?,?,?,?,?,?,?,?,?)}");
			
			int userDBId = Integer.parseInt( xmlParserInput.getValueOf("UserDBId") );
			callableStmt.setInt( 1, userDBId );
			callableStmt.setString( 2, DatabaseTransactionServer.hostName );
			String temp = xmlParserInput.getValueOf("DataDefIndex");
			// An empty DataDefIndex is sent as 0.
			int parentDataDefindex = (temp.equals("") ? 0 : Integer.parseInt(temp));
            callableStmt.setInt( 3, parentDataDefindex );
			temp = xmlParserInput.getValueOf("ObjectType");
			// An empty ObjectType becomes char 0, which is sent as SQL NULL; otherwise only its
			// first character is passed.
			char ObjectType = (temp.equals("") ? 0 : temp.charAt(0));
			if( ObjectType != 0 )
				callableStmt.setString( 4, String.valueOf(ObjectType) );
			else
				callableStmt.setNull( 4, java.sql.Types.CHAR );
			temp = xmlParserInput.getValueOf("SortOrder");
			// An empty SortOrder defaults to 'A', so the NULL branch below is taken only when the
			// first character is itself char 0.
			char sortOrder = (temp.equals("") ? 'A' : temp.charAt(0));

			if( sortOrder != 0 )
				callableStmt.setString( 5, String.valueOf( sortOrder) );
			else
				callableStmt.setNull( 5, java.sql.Types.CHAR );
			temp = xmlParserInput.getValueOf("PreviousIndex");
			// An empty PreviousIndex is sent as 0, and a negative one is sent as NULL.
			int previousindex = (temp.equals("") ? 0 : Integer.parseInt(temp));
			if( previousindex >= 0 )
				callableStmt.setInt( 6, previousindex );
			else
				callableStmt.setNull( 6, java.sql.Types.INTEGER  );
			short noOfRecordsRequested = Short.parseShort(xmlParserInput.getValueOf("NoOfRecordsToFetch"));
			// Caps the page at the server batch size: 200 requested with a batch size of 100 gives
			// 100.
			short nooofrecords = (short)((noOfRecordsRequested < DatabaseTransactionServer.batchSize) ? noOfRecordsRequested : DatabaseTransactionServer.batchSize); 
			callableStmt.setShort( 7, nooofrecords );
			callableStmt.registerOutParameter( 8, java.sql.Types.SMALLINT );
			callableStmt.registerOutParameter( 9, oracle.jdbc.OracleTypes.CURSOR );
			callableStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout( xmlParserInput.getValueOf("CabinetName"))  );
			
			callableStmt.execute();
        
			funOutXml = new StringBuffer( 500 );
			funOutXml.append( xmlOutputObject.createOutputFile( "NGOGetPickListFieldsList" ) );
    
			int sqlOutParam = callableStmt.getInt( 8 );
			// A negative status is reported inside the reply with its looked-up message instead of
			// being thrown.
			if( sqlOutParam < 0 )
			{
				funOutXml.append( xmlOutputObject.writeValueOf( "Status", String.valueOf(sqlOutParam) ));
				funOutXml.append( xmlOutputObject.writeValueOf( "Error", JTSDBError.getMessage( (sqlOutParam),con,userDBId ) ) );
			}
			else
			{
				funOutXml.append( xmlOutputObject.writeValueOf( "Status", "0"));
				resultSet = (ResultSet)callableStmt.getObject(9);
				if( resultSet != null )
				{
					funOutXml.append("\n<FieldsList>");
					while( resultSet.next() )
					{
						recCount++;
						// Rows past the cap are skipped with continue rather than break, so
						// recCount reaches the full cursor size: 30 rows with a cap of 10 give 10
						// fetched and 30 total.
						if( recCount > nooofrecords )
							continue;
						else
						{
							recordsFetched++;
							funOutXml.append("\n<Field>");
							// Columns 1 to 6 feed FieldIndex, FolderOrDocument, DataDefIndex,
							// DataDefName, DataFieldType and DataFieldName in that order; getInt
							// yields 0 for a NULL number, while NULL text columns become empty
							// strings.
							funOutXml.append(xmlOutputObject.writeValueOf("FieldIndex", String.valueOf(resultSet.getInt(1))));
							String fieldValue = resultSet.getString(2);
							funOutXml.append(xmlOutputObject.writeValueOf("FolderOrDocument", (resultSet.wasNull()? "":fieldValue.trim())));
							funOutXml.append(xmlOutputObject.writeValueOf("DataDefIndex", String.valueOf(resultSet.getInt(3))));
							fieldValue = resultSet.getString(4);
							funOutXml.append(xmlOutputObject.writeValueOf("DataDefName", (resultSet.wasNull()? "":fieldValue.trim())));
							fieldValue = resultSet.getString(5);
							funOutXml.append(xmlOutputObject.writeValueOf("DataFieldType", (resultSet.wasNull()? "":fieldValue.trim())));
							fieldValue = resultSet.getString(6);
							funOutXml.append(xmlOutputObject.writeValueOf("DataFieldName", (resultSet.wasNull()? "":fieldValue.trim())));
							funOutXml.append("\n</Field>");
						}
					}
					funOutXml.append("\n</FieldsList>\n");
				}
				resultSet.close();
			}
			// The counts are written outside the status branch, so an error reply also carries
			// them, as 0 and 0.
			totalRecords = recCount;
			funOutXml.append( xmlOutputObject.writeValueOf( "NoOfRecordsFetched", String.valueOf(recordsFetched) ) );
			funOutXml.append( xmlOutputObject.writeValueOf( "TotalNoOfRecords", String.valueOf(totalRecords) ) );
			funOutXml.append( xmlOutputObject.closeOutputFile( "NGOGetPickListFieldsList" ) );

			// Closing the CallableStatement
			callableStmt.close();
			callableStmt = null;
        }
		catch(SQLException sqle)
        {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			mainCode = -1003;
			// With a vendor error code of 0, only SQLState 08S01 gets a message; otherwise the
			// subject stays null.
			if(sqle.getErrorCode() == 0)
			{
				if(sqle.getSQLState().equalsIgnoreCase("08S01"))
				{
					subject = new JTSSQLError(sqle.getSQLState()).getMessage( ) + "(SQL State : " + sqle.getSQLState() + ")";
				}
			}
			else
			{	
				subject = sqle.getMessage( );
			}
		}
		catch(NumberFormatException nfe)
        {
			DatabaseTransactionServer.errorlog.debug("", nfe);
			// -1012 covers request numbers that fail to parse or do not fit an int or short.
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
			}
            catch(Exception e){}
			// Throwing from finally makes the return below reachable only on success, after the
			// statements are closed.
			if( mainCode != 0 )
				throw new JTSException( mainCode, subject );
        }
        return funOutXml.toString();
    }
}
