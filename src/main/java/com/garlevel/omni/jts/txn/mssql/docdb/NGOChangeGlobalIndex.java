/*
 * Runs the PRTChangeGlobalIndex stored procedure to change a global index from the request XML and
 * returns an XML reply. The first result set gives the status; when it is not negative, a second
 * result set lists the index's fields, each written as a Field element with id, name, type,
 * length, flag and pickable values. Zero, negative or empty inputs are bound as NULL, while the
 * unicode setting and Pickable are always given a value. On failure the exception is logged, the
 * statement is closed, and a JTSException with a code chosen by exception type is thrown.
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

public class NGOChangeGlobalIndex extends NGOServerInterface 
{

	/**
	 *	Handles the change global index requests 
	 *
	 * @param	connection		:	Holds the valid connection to the data source
	 * @param	xmlParser		:	input XMl
	 * @param	xmlGenerator	: 	XML generator object
	 */
	public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException
	{
		// Store the outputXML
		StringBuffer outputXMLBuff = null;
		// Declared outside the try so the finally block can close it on any path.
		CallableStatement callableStatement = null;

		int errCode = 0;
		String errDesc = null;

		try
		{
			callableStatement = connection.prepareCall("exec PRTChangeGlobalIndex ?,?,?,?,?,?,?,?,?");

			// Set the input params ...
			int userDBId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			callableStatement.setInt(1,userDBId);
			callableStatement.setString(2,DatabaseTransactionServer.hostName);

			// IndexId must be numeric, but zero or a negative value is sent as NULL; "0" binds
			// NULL and "7" binds 7. IndexLength below is handled the same way.
			int indexId = Integer.parseInt(xmlParser.getValueOf("IndexId"));
			if(indexId > 0)
				callableStatement.setInt(3,indexId);
			else
				callableStatement.setNull(3,Types.INTEGER);

			String indexName = xmlParser.getValueOf("IndexName");
			if(indexName.equals(""))
				callableStatement.setNull(4,Types.CHAR);
			else
				callableStatement.setString(4,indexName);

			// Only the first character of IndexType is sent, and IndexFlag below does the same;
			// for example "Alpha" binds "A".
			String indexType = xmlParser.getValueOf("IndexType");
			if(indexType.equals(""))
				callableStatement.setNull(5,Types.CHAR);
			else
				callableStatement.setString(5,String.valueOf(indexType.charAt(0)));

			int indexLength = Integer.parseInt(xmlParser.getValueOf("IndexLength"));
			if(indexLength > 0)
				callableStatement.setInt(6,indexLength);
			else
				callableStatement.setNull(6,Types.INTEGER);

			String indexFlag = xmlParser.getValueOf("IndexFlag");
			if(indexFlag.equals(""))
				callableStatement.setNull(7,Types.CHAR);
			else
				callableStatement.setString(7,String.valueOf(indexFlag.charAt(0)));


			// Parameter 8 carries the server-wide unicode setting as Y or N rather than a request
			// value.
			if(DatabaseTransactionServer.unicodeFlag)
			{
				callableStatement.setString(8,"Y");
			}
			else
			{
				callableStatement.setString(8,"N");
			}

			// Pickable defaults to 'N' when not supplied
			String pickable = xmlParser.getValueOf("Pickable");
			// A non-empty value contributes only its first character, so "yes" binds "y".
			callableStatement.setString(9,String.valueOf ( (pickable.equals("") ? 'N' : pickable.charAt(0) ) ) );

			// Query timeout configured for the cabinet
			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout( xmlParser.getValueOf("CabinetName")));

			callableStatement.execute();

			// Stays -1 if no status row arrives; the Error element below is then still written for
			// -1, and the field listing is skipped.
			int status = -1; 
			String indexNameVal = new String();
			char indexTypeVal;

			// Construct the output XML
			outputXMLBuff = new StringBuffer(500);
			outputXMLBuff.append(xmlGenerator.createOutputFile("NGOChangeGlobalIndex"));

			ResultSet	rsetValues = callableStatement.getResultSet();
			if(rsetValues != null)
			{
				// Retrieve all the values that are returned
				while(rsetValues.next())
				{					
					// Every row adds its own Status element, and the last row's value is the one
					// used in the checks below.
					status = rsetValues.getInt(1);
					//Return the status
					outputXMLBuff.append(xmlGenerator.writeValueOf("Status",String.valueOf(status)));
				}
			}

			if(status < 0)
				outputXMLBuff.append(xmlGenerator.writeValueOf("Error",JTSDBError.getMessage(status, connection, userDBId)));

			// the next resultset contains the fields of the index

			if(status >= 0 && callableStatement.getMoreResults())
			{
				rsetValues = callableStatement.getResultSet();

				while(rsetValues.next())
				{
					outputXMLBuff.append("<Field>\n");

					// Set the IndexId
					outputXMLBuff.append(xmlGenerator.writeValueOf("IndexId",String.valueOf(rsetValues.getInt(1))));

					// Set the Index Name
					indexNameVal = rsetValues.getString(2);
					if(rsetValues.wasNull())
						indexNameVal = null;
					else
						indexNameVal = indexNameVal.trim();
					outputXMLBuff.append(xmlGenerator.writeValueOf("IndexName",indexNameVal));

					// Set the Index Type
					indexNameVal = rsetValues.getString(3);
					// indexNameVal is reused to hold the type and flag strings. A NULL type
					// writes an empty value; a NULL flag column gives char 0.
					if(rsetValues.wasNull())
						indexTypeVal = 0;
					else
						indexTypeVal = indexNameVal.charAt(0);
					outputXMLBuff.append(xmlGenerator.writeValueOf("IndexType",(indexTypeVal == 0) ? "" : String.valueOf(indexTypeVal)));

					// Set the Index Length
					outputXMLBuff.append(xmlGenerator.writeValueOf("IndexLength",String.valueOf(rsetValues.getInt(4))));

					// Set the Flag 
					char indexFlagValue;
					indexNameVal = rsetValues.getString(5);
					if(rsetValues.wasNull())
						indexFlagValue = 0;
					else
						indexFlagValue = indexNameVal.charAt(0);
					outputXMLBuff.append(xmlGenerator.writeValueOf("IndexFlag",String.valueOf(indexFlagValue)));

					// Set the Pickable Flag 
					indexNameVal = rsetValues.getString(6);
					// Pickable reuses indexFlagValue and follows the flag's handling, so a NULL
					// column also yields char 0.
					if(rsetValues.wasNull())
						indexFlagValue = 0;
					else
						indexFlagValue = indexNameVal.charAt(0);
					outputXMLBuff.append(xmlGenerator.writeValueOf("Pickable",String.valueOf(indexFlagValue)));

					outputXMLBuff.append("</Field>\n");				
				}
			}
			outputXMLBuff.append(xmlGenerator.closeOutputFile("NGOChangeGlobalIndex"));

			// Closed and cleared on success so the finally block does not close it again.
			callableStatement.close();
			callableStatement = null;

		}

		catch (SQLException sqle) 
		{ 
			DatabaseTransactionServer.errorlog.debug("",sqle);
			errCode = -1003;
			if(sqle.getErrorCode() == 0)
			{
				// Only SQL state 08S01 with a zero vendor code gets a built description; other
				// zero-code states leave errDesc null, and nonzero codes use the driver's message.
				if(sqle.getSQLState().equalsIgnoreCase("08S01"))
					errDesc = new JTSSQLError(sqle.getSQLState()).getMessage() + "(SQL State : " + sqle.getSQLState() +")";

			}
			else
				errDesc = sqle.getMessage();

		} 	

		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errCode = -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			errCode = -1001;
		}
		catch(Exception e)
		{

			DatabaseTransactionServer.errorlog.debug("",e);
			errCode = -1000;
			errDesc = e.toString();
		}
		catch(Error err)
		{
			// Errors are not logged but are still converted, so callers receive a JTSException.
			errCode = -1000;
			errDesc = err.toString();
		}
		finally
		{

			// close the statement
			try
			{
				if(callableStatement != null)
					callableStatement.close();	
			}					
			catch(Exception ignored){}


			// Throwing here, after the close, means the return below runs only when no catch block
			// set a code.
			if(errCode != 0)
			{
				throw new JTSException(errCode, errDesc);
			}
		}
		return outputXMLBuff.toString();
	}
}
