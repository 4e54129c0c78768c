/*
 * Fetches the access rights granted to a role, optionally filtered by object type, through the
 * PRTGetRoleRights procedure. It writes the status, the counts and one RoleACL element per cursor
 * row into the XML reply. Inputs get defaults, the page size is clamped to the server batch size,
 * and values outside their allowed range are bound as SQL NULL. Only a negative status adds an
 * Error element; any other status leads to reading the counts and the rights cursor. Exceptions
 * map to numeric codes that are thrown as JTSException from finally, after the statement is
 * closed.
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
import java.sql.Types;

import oracle.jdbc.OracleTypes;

/**
 *	This class implements the feature for fetching the rights assigned to a role.
 */

public class NGOGetRoleRights extends NGOServerInterface 
{
	public String execute (Connection con, XMLParser parser, XMLGenerator xmlobj)
													throws JTSException 
	{
		StringBuffer outputXML = null;

		CallableStatement cstmt = null;

		int errCode = 0;
		String errMsg = null;

		ResultSet rs = null;

		String value = null;
		
		int userDBId;
		short roleIndex;
		String objectType;
		short prevIndex;
		String previousName;
		short orderBy;
		short noOfRecordsToFetch;
		int status;
		char sortOrder;

		try
		{
			value = parser.getValueOf("UserDBId");
			// Unlike the other two, an empty UserDBId becomes 0 here rather than failing to parse.
			userDBId = value.equals("") ? 0 : Integer.parseInt(value);

			value = parser.getValueOf("RoleIndex");
			// RoleIndex is parsed as a short, so a value above 32767 gives -1012; 0 or below is
			// bound as NULL further down.
			roleIndex = value.equals("") ? 0 : Short.parseShort(value);

			objectType = parser.getValueOf("ObjectType").trim().toUpperCase();

			value = parser.getValueOf("PrevIndex");
			// The default of 0 passes the >= 0 test below and is bound as 0; only a negative
			// PrevIndex becomes NULL.
			prevIndex = value.equals("") ? 0 : Short.parseShort(value);

			previousName = parser.getValueOf("PreviousName");

			value = parser.getValueOf("OrderBy");
			// OrderBy defaults to 1 here, while NGOGetRole uses 2.
			orderBy = value.equals("") ? 1 : Short.parseShort(value);

			value = parser.getValueOf("SortOrder");
			sortOrder = value.equals("") ?
				'A' : value.charAt(0);

			value = parser.getValueOf("NoOfRecordsToFetch");
			noOfRecordsToFetch = value.equals("") ? 0 : Short.parseShort(value);

			// Example with batch size 100: a request for 500 or -5 becomes 100. A request for 0
			// stays 0 and is bound as NULL at parameter 9.
			if (noOfRecordsToFetch > ServerProperty.getReference().getBatchSize() || noOfRecordsToFetch < 0)
				noOfRecordsToFetch = (short)ServerProperty.getReference().getBatchSize();

			cstmt = con.prepareCall ("{call PRTGetRoleRights(?,?,?,?,?,?,?,?,?,?,?,?,?)}"); 

			cstmt.setInt (1, userDBId);
			cstmt.setString (2, DatabaseTransactionServer.hostName);

			if (roleIndex > 0)
				cstmt.setShort (3, roleIndex);
			else
				cstmt.setNull (3, Types.SMALLINT);

			// Each optional input is bound as NULL when empty or out of range, so the procedure
			// sees NULL rather than "" or 0.
			if(!objectType.equals(""))
				cstmt.setString (4, objectType);
			else
				cstmt.setNull (4, Types.VARCHAR);

			if (prevIndex >= 0)
				cstmt.setShort (5, prevIndex);
			else
				cstmt.setNull(5, Types.SMALLINT);

			if(!previousName.equals(""))
				cstmt.setString (6, previousName);
			else
				cstmt.setNull (6, Types.VARCHAR);

			cstmt.setShort (7, orderBy);
			cstmt.setString (8, String.valueOf (sortOrder));
			
			if(noOfRecordsToFetch > 0)
				cstmt.setShort (9, noOfRecordsToFetch);
			else
				cstmt.setNull(9, Types.SMALLINT);

            // Outputs: 10 is the status, 11 and 12 are the fetched and total counts, and 13 is the
            // rights cursor.
            cstmt.registerOutParameter (10, Types.INTEGER);
            cstmt.registerOutParameter (11, Types.INTEGER);
            cstmt.registerOutParameter (12, Types.INTEGER);
            cstmt.registerOutParameter (13, OracleTypes.CURSOR);
			
			// Asks the driver to fetch rows in batches of 50.
			cstmt.setFetchSize(50);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));

			cstmt.execute();

			rs = null;

			outputXML = new StringBuffer(500);

			outputXML.append(xmlobj.createOutputFile("NGOGetRoleRights"));

			status = cstmt.getInt (10);
			outputXML.append(xmlobj.writeValueOf("Status", String.valueOf(status)));
			// Only a negative status adds an Error element and skips the cursor; zero and positive
			// statuses both go on to read the counts and the rows.
			if(status < 0)
			{
				outputXML.append(xmlobj.writeValueOf("Error", 
					JTSDBError.getMessage(status,con,userDBId)));
			}
			else
			{
				outputXML.append(xmlobj.writeValueOf("NoOfRecordsFetched",
					String.valueOf(cstmt.getShort(11))));
				outputXML.append(xmlobj.writeValueOf("TotalNoOfRecords",
					String.valueOf(cstmt.getInt(12))));

				rs = (java.sql.ResultSet) cstmt.getObject (13);

				if(rs != null)
				{
					// RoleACLS is written even when the cursor returns no rows.
					outputXML.append("\n<RoleACLS>\n");
					while ( rs.next() )
					{
						outputXML.append("<RoleACL>");

						value = rs.getString(1);
						// wasNull follows each getString, so SQL NULL columns are written as null
						// instead of being trimmed.
						outputXML.append(xmlobj.writeValueOf("RoleIndex", 
							rs.wasNull() ? null : value.trim()));

						value = rs.getString(2);
						outputXML.append(xmlobj.writeValueOf("ObjectName", 
							rs.wasNull() ? null : value.trim()));

						value = rs.getString(3);
						outputXML.append(xmlobj.writeValueOf("ObjectType", 
							rs.wasNull() ? null : value.trim()));

						value = rs.getString(4);
						outputXML.append(xmlobj.writeValueOf("ObjectIndex", 
							rs.wasNull() ? null : value.trim()));

						value = rs.getString(5);
						outputXML.append(xmlobj.writeValueOf("Rights", 
							rs.wasNull() ? null : value.trim()));

						outputXML.append("</RoleACL>\n");
					}
					outputXML.append("</RoleACLS>\n");
					rs.close();
				}
			}

			// Also reached after the close above, because rs is not nulled there; JDBC treats
			// closing an already closed ResultSet as a no-op.
			if(rs != null)
			{
				rs.close(); rs = null;
			}

			outputXML.append(xmlobj.closeOutputFile("NGOGetRoleRights"));

			rs = null;
		}
		catch ( SQLException x )
		{
			DatabaseTransactionServer.errorlog.debug("",x);	
			// Every SQLException maps to -1003; vendor code 0 switches the message to one built
			// from the SQLState.
			errCode = -1003; 

			if ( x.getErrorCode() == 0)
			{	JTSSQLError sql = new JTSSQLError( x.getSQLState());
				
				errMsg = sql.getMessage() + "(SQL State : " + x.getSQLState() + ")";
			}
			else
			{
				errMsg = x.getMessage();
			}
		}
		catch ( NumberFormatException e )
		{
			DatabaseTransactionServer.errorlog.debug("",e);	
			// Covers overflow of the short fields as well as non-numeric input, for example
			// RoleIndex "40000".
			errCode = -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);	
			errCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);	

			errCode = -1000;
			errMsg = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug( "" , e );	

			errCode = -1000;
			errMsg = e.toString();
		}
		finally
		{
			try
			{
				// Close failures are swallowed so they do not replace the recorded error code.
				if ( cstmt != null )
				{
					cstmt.close();
					cstmt = null;
				}
			}
			catch ( Exception ex )
			{
			}

			if ( errCode != 0 )
			{
				throw new JTSException( errCode , errMsg);
			}
		}

		// Reached only when no catch block ran, so outputXML has been fully built.
		return outputXML.toString();
	}
}
