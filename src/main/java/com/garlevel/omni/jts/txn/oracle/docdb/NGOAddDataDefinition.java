/*
 * Creates a data definition by calling the PRTAddDataDefinition stored procedure with values read
 * from the request XML, then renders the procedure's result as response XML. execute reads request
 * values in parameter order, sends empty strings as SQL NULL and packs repeated Field elements
 * into one delimited string. It registers a status out-parameter and two cursors, runs the call,
 * and writes the status, an optional error, the definition row and its field rows through
 * xmlGenerator. Failures become numeric JTS error codes, which are thrown as JTSException from the
 * finally block once the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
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

import oracle.jdbc.OracleTypes;

/**
 * Adds a data definition through the PRTAddDataDefinition procedure.
 */
public class NGOAddDataDefinition extends NGOServerInterface {

	/**
	 * Returns the complete response document. Parameters are bound in the same order as the
	 * seventeen placeholders: 1 to 13 are inputs, 14 to 16 are outputs and 17 is the unicode flag.
	 * Adding or moving a parameter means changing the call string and every index after it.
	 */
	public String execute(Connection dbConnection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException {

		CallableStatement cStmt			=	null;
		// Zero means success. Any other value set by a catch block makes the finally block throw
		// instead of returning.
		int			jtsErrorCode	= 	0;
		String			jtsErrorMsg 	= 	null;
		StringBuffer		outputXML 	= 	null;

		int i 		= 0;
		// Moves forward through the request and is fed back into getStartIndex, so each pass of
		// the field loop begins its search after the previous Field element.
		int	endIndex 	= 0;
		int startIndex		= 0;
		int userDbId	=0;
		int groupId, nNoOfFields, nLimitOnFieldCount, nLimitOnDataClassCount;
		String dataDefName	= null;
		String comment			= null;
		String enableLogFlag		= null;
		String checkExistenceOnly	= null;
		String type			= null;
		String extra			= null;
		String strLimitOnFieldCount = null;
		String strLimitOnDataClassCount = null;
		String strFVString = null;
		String strGroupId = null;

		try {
			cStmt = dbConnection.prepareCall("{call PRTAddDataDefinition(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");

			// UserDBId is always required. A missing or non-numeric value ends the call in the
			// NumberFormatException or NullPointerException handler before anything is executed.
			userDbId = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			cStmt.setInt( 1, userDbId );
			// Sends this server's host name as the second argument.
			cStmt.setString( 2,DatabaseTransactionServer.hostName );

			dataDefName = xmlParser.getValueOf("DataDefName");
			// An empty request value is sent as SQL NULL rather than as an empty string. The same
			// pattern repeats for each optional argument below.
			if(dataDefName.equals("")) 
            {
				cStmt.setNull(3, java.sql.Types.VARCHAR );
			} 
            else 
            {
				cStmt.setString(3,dataDefName );
			}

			comment = xmlParser.getValueOf("Comment");
			if(comment.equals("")) 
            {
				cStmt.setNull(4, java.sql.Types.VARCHAR );
			} 
            else 
            {
				cStmt.setString(4,comment );
			}

			// The field count goes to parameter 5 so the procedure can check it against the packed
			// string in parameter 6. A count of zero sends NULL for both.
			nNoOfFields	= xmlParser.getNoOfFields("Field");
			if (nNoOfFields > 0)
			{
				cStmt.setInt(5, nNoOfFields);
			}
			else
			{
				cStmt.setNull(5, java.sql.Types.INTEGER );
			}

			if (nNoOfFields > 0)
			{
				String strUserUpdatable = null; 
				String strPickable = null;
				// each field's values are separated by Char255, fields by ','
				StringBuffer fieldValues = new StringBuffer(255);				
				for(i=0; i<nNoOfFields; i++)
				{
					// Each Field's values are read only inside that element's start and end
					// offsets, so same-named children of other fields are not picked up.
					startIndex = xmlParser.getStartIndex("Field", endIndex, 0);
					endIndex =	xmlParser.getEndIndex("Field", startIndex, 0);
					fieldValues.append(xmlParser.getValueOf("IndexId", startIndex, endIndex));
					fieldValues.append(JTSConstant.Char255);
					fieldValues.append(xmlParser.getValueOf("IndexName", startIndex, endIndex));
					fieldValues.append(JTSConstant.Char255);
					fieldValues.append(xmlParser.getValueOf("IndexType", startIndex, endIndex));
					fieldValues.append(JTSConstant.Char255);
					fieldValues.append(xmlParser.getValueOf("IndexLength", startIndex, endIndex));
					fieldValues.append(JTSConstant.Char255);
					fieldValues.append(xmlParser.getValueOf("UsefulInfoFlag", startIndex, endIndex));
					fieldValues.append(JTSConstant.Char255);
					fieldValues.append(xmlParser.getValueOf("UsefulInfoSize", startIndex, endIndex));
					fieldValues.append(JTSConstant.Char255);
					fieldValues.append(xmlParser.getValueOf("IndexAttribute", startIndex, endIndex));
					fieldValues.append(JTSConstant.Char255);
					fieldValues.append(xmlParser.getValueOf("IndexFlag", startIndex, endIndex));
					fieldValues.append(JTSConstant.Char255);
					// UserUpdatable defaults to Y when blank, and Pickable defaults to N below.
					// The default stays in the string so every field keeps the same ten slots.
					strUserUpdatable = xmlParser.getValueOf("UserUpdatable", startIndex, endIndex).trim();
					if (strUserUpdatable == null || strUserUpdatable.equalsIgnoreCase(""))
					{
						strUserUpdatable = "Y";
					}
					fieldValues.append(strUserUpdatable);
					fieldValues.append(JTSConstant.Char255);

					strPickable = xmlParser.getValueOf("Pickable", startIndex, endIndex).trim();
					if (strPickable == null || strPickable.equalsIgnoreCase(""))
					{
						strPickable = "N";
					}
					fieldValues.append(strPickable);
					fieldValues.append(",");
				}
				cStmt.setString(6, fieldValues.toString());
			}
			else
			{
				cStmt.setNull(6, java.sql.Types.VARCHAR);
			}

			enableLogFlag = xmlParser.getValueOf("EnableLogFlag");
			if(enableLogFlag.equals("")) 
            {
				cStmt.setNull(7, java.sql.Types.VARCHAR );
			} 
            else 
            {
				// Flags and type are trimmed before binding. Comment and Extra are sent exactly as
				// received.
				cStmt.setString(7,enableLogFlag.trim() );
			}

			checkExistenceOnly = xmlParser.getValueOf("CheckExistenceOnly");
			if(checkExistenceOnly.equals("")) 
            {
				cStmt.setNull(8, java.sql.Types.VARCHAR );
			} 
            else 
            {
				cStmt.setString(8,checkExistenceOnly.trim() );
			}

			type = xmlParser.getValueOf("Type");
			if(type.equals("")) 
            {
				cStmt.setNull(9, java.sql.Types.VARCHAR );
			} 
            else 
            {
				cStmt.setString(9,type.trim() );
			}

			strGroupId = xmlParser.getValueOf("GroupId");
			if(strGroupId.equals("")) 
            {
				cStmt.setNull(10, java.sql.Types.INTEGER);
			} 
            else 
            {
				// GroupId and both limits are parsed only when present. Non-numeric text gives
				// error code -1012.
				groupId = Integer.parseInt(strGroupId);
				cStmt.setInt(10,groupId);
			}

			extra = xmlParser.getValueOf("Extra");
			if(extra.equals("")) 
            {
				cStmt.setNull(11, java.sql.Types.VARCHAR );
			} 
            else 
            {
				cStmt.setString(11,extra );
			}

			strLimitOnDataClassCount = xmlParser.getValueOf("LimitOnDataClassCount");
			if(strLimitOnDataClassCount.equals("")) 
            {
				cStmt.setNull(12, java.sql.Types.INTEGER);
			} 
            else 
            {
				nLimitOnDataClassCount = Integer.parseInt(strLimitOnDataClassCount);
				cStmt.setInt(12,nLimitOnDataClassCount);
			}

			strLimitOnFieldCount = xmlParser.getValueOf("LimitOnFieldCount");
			if(strLimitOnFieldCount.equals("")) 
            {
				cStmt.setNull(13, java.sql.Types.INTEGER);
			} 
            else 
            {
				nLimitOnFieldCount = Integer.parseInt(strLimitOnFieldCount);
				cStmt.setInt(13,nLimitOnFieldCount);
			}

			// Parameter 14 returns the status code. Parameters 15 and 16 return cursors holding
			// the stored definition and its fields, which are read after execute.
			cStmt.registerOutParameter(14, java.sql.Types.INTEGER);
			cStmt.registerOutParameter(15, OracleTypes.CURSOR);
			cStmt.registerOutParameter(16, OracleTypes.CURSOR);

			// unicode flag for the procedure
			if(DatabaseTransactionServer.unicodeFlag)
				cStmt.setString(17,"Y");
			else
				cStmt.setString(17,"N");

			// The query timeout is looked up per cabinet named in the request.
			cStmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
			cStmt.execute();

			outputXML 	= 	new StringBuffer(500);
			outputXML.append( xmlGenerator.createOutputFile("NGOAddDataDefinition"));
			int		nStatus = cStmt.getInt( 14 );
			outputXML.append(xmlGenerator.writeValueOf("Status", String.valueOf(nStatus)));
			// Any non-zero status adds an Error element with the message looked up for that code
			// and user.
			if( nStatus != 0 )
				outputXML.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(nStatus, dbConnection,userDbId)));
			// Negative statuses stop after the Status and Error elements. Zero and positive
			// statuses also read both cursors.
			if (nStatus >= 0)
			{
				ResultSet ddrs = (ResultSet) cStmt.getObject(15);
				outputXML.append("<DataDefinition>\n");
				// Only the first row of the definition cursor is used. If the cursor is empty, the
				// DataDefinition element is written with no children.
				if (ddrs.next())
				{					
					outputXML.append(xmlGenerator.writeValueOf("DataDefIndex", ddrs.getString(1)));
					// wasNull is checked before trim so that a NULL column is written as null
					// instead of raising NullPointerException. Numeric columns such as the index
					// and GroupId are written untrimmed.
					strFVString = ddrs.getString(2); outputXML.append(xmlGenerator.writeValueOf("DataDefName", (ddrs.wasNull() ? null : strFVString.trim())));
					strFVString = ddrs.getString(3); outputXML.append(xmlGenerator.writeValueOf("Comment", (ddrs.wasNull() ? null : strFVString.trim())));
					strFVString = ddrs.getString(4); outputXML.append(xmlGenerator.writeValueOf("EnableLogFlag", (ddrs.wasNull() ? null : strFVString.trim())));
					strFVString = ddrs.getString(5); outputXML.append(xmlGenerator.writeValueOf("Type", (ddrs.wasNull() ? null : strFVString.trim())));
					outputXML.append(xmlGenerator.writeValueOf("GroupId", ddrs.getString(6)));
					strFVString = ddrs.getString(7); outputXML.append(xmlGenerator.writeValueOf("Extra", (ddrs.wasNull() ? null : strFVString.trim())));
				}
				ddrs.close();
				// The first cursor is closed before the second is read. Each row of the second
				// cursor becomes one Field element.
				ddrs = (ResultSet) cStmt.getObject(16);				
				outputXML.append("<Fields>\n");	
				while (ddrs.next())
				{
					outputXML.append("<Field>\n");
					outputXML.append(xmlGenerator.writeValueOf("IndexId", ddrs.getString(1)));
					strFVString = ddrs.getString(2); outputXML.append(xmlGenerator.writeValueOf("IndexName", (ddrs.wasNull() ? null : strFVString.trim())));
					strFVString = ddrs.getString(3); outputXML.append(xmlGenerator.writeValueOf("IndexType", (ddrs.wasNull() ? null : strFVString.trim())));
					outputXML.append(xmlGenerator.writeValueOf("IndexLength", ddrs.getString(4)));
					strFVString = ddrs.getString(5); outputXML.append(xmlGenerator.writeValueOf("IndexFlag", (ddrs.wasNull() ? null : strFVString.trim())));
					strFVString = ddrs.getString(6); outputXML.append(xmlGenerator.writeValueOf("UsefulInfoFlag", (ddrs.wasNull() ? null : strFVString.trim())));
					outputXML.append(xmlGenerator.writeValueOf("UsefulInfoSize", ddrs.getString(7)));
					outputXML.append(xmlGenerator.writeValueOf("IndexAttribute", ddrs.getString(8)));
					outputXML.append(xmlGenerator.writeValueOf("UserUpdatable", ddrs.getString(9)));
					outputXML.append(xmlGenerator.writeValueOf("Pickable", ddrs.getString(10)));
					outputXML.append("</Field>\n");
				}
				ddrs.close();
				outputXML.append("</Fields>\n");			
				outputXML.append("</DataDefinition>\n");			
			}			
			outputXML.append(xmlGenerator.closeOutputFile("NGOAddDataDefinition"));

		} 

		catch( SQLException e ) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			jtsErrorCode = -1003;
			// A vendor code of 0 leaves the message null unless the SQL state is 08S01. In that
			// case the message comes from JTSSQLError with the state appended, as in text (SQL
			// State : 08S01).
			if(e.getErrorCode() == 0)
			{
				if( e.getSQLState().equalsIgnoreCase("08S01"))
					jtsErrorMsg = new JTSSQLError( e.getSQLState()).getMessage() +"(SQL State : "+e.getSQLState()+")";		
			}
			else
				jtsErrorMsg 	= 	e.getMessage();
		}

		catch( NumberFormatException e ) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			// Raised by any of the Integer.parseInt calls on request values.
			jtsErrorCode	= 	-1012;
		}

		catch( NullPointerException e ) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			jtsErrorCode	= 	-1001;
		}

		catch( Exception e ) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			jtsErrorCode = 	-1000;
			jtsErrorMsg = e.toString();
		}

		catch( Error e ) 
		{
			// Errors are caught as well, so they also reach the caller as JTSException code -1000.
			DatabaseTransactionServer.errorlog.debug("",e);
			jtsErrorCode = 	-1000;
			jtsErrorMsg = e.toString();
		}

		finally 
		{
			// A failure while closing the statement is only logged and does not replace the result
			// or an earlier error code.
			try 
			{
				if( cStmt != null )
				{
					cStmt.close();
					cStmt = null;
				}
			} 

			catch( Exception e ) 
			{
				DatabaseTransactionServer.errorlog.debug("",e);
			}

			// Runs after the statement is closed. The error code and message set by whichever
			// catch block ran are thrown here.
			if (jtsErrorCode != 0)
				throw new JTSException(jtsErrorCode, jtsErrorMsg);

			// Reached only when no error code was set, which means the response was fully built.
			return outputXML.toString();
		}
	}
}
