/*
 * Reads a role request from the parsed XML input, calls the PRTGetRole stored procedure and turns
 * its status, the single-row role cursor and, when DataAlsoFlag is Y, the paged membership cursor
 * into an XML reply. Inputs are parsed and bound and the out-parameters are registered before
 * execute. Results are read only after execute, and only when the status allows it. Each caught
 * failure is logged and mapped to a numeric code, which the finally block throws as a JTSException
 * after closing the statement, so the caller gets either the finished XML string or an exception.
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
 *	This class implements the feature for fetching detail about any role.
 */

public class NGOGetRole extends NGOServerInterface 
{
	public String execute (Connection con, XMLParser parser, XMLGenerator xmlobj)
													throws JTSException 
	{
		StringBuffer outputXML = null;

		CallableStatement cstmt = null;

		int errCode = 0;
		String errMsg = null;

		ResultSet rs = null;
		ResultSet rsRole = null;

		String value = null;
		
		int userDBId;
		int roleIndex;
		String dataAlsoFlag;
		int prevIndex;
		String lastSortField;
		short orderBy;
		short noOfRecordsToFetch;
		int status;

		try
		{
			// UserDBId has no default here: an empty value makes parseInt throw
			// NumberFormatException, which is reported as -1012.
			userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));
			value = parser.getValueOf("RoleId");
			// An empty RoleId becomes -1, which later binds SQL NULL to parameter 3 instead of an
			// id.
			roleIndex = value.equals("") ? -1 : Integer.parseInt(value);

			// Trimmed and uppercased, so "y " becomes "Y"; an empty value defaults to "N", which
			// leaves the membership section out of the reply.
			value = parser.getValueOf("DataAlsoFlag").trim().toUpperCase();
			dataAlsoFlag = value.equals("") ? "N" : value;

			value = parser.getValueOf ("OrderBy");
			// Defaults when the input is empty: OrderBy 2, SortOrder 'A', PreviousIndex 0 and
			// NoOfRecordsToFetch 0. Only the first character of SortOrder is kept, so "Desc" gives
			// 'D'.
			orderBy = value.equals("") ? (short)2 : Short.parseShort (value);

			value = parser.getValueOf ("SortOrder");
			char sortOrder = value.equals("") ? 'A' : value.charAt(0);
			
			value = parser.getValueOf ("PreviousIndex");
			prevIndex = value.equals("") ? 0 : Integer.parseInt (value);

			lastSortField = parser.getValueOf ("LastSortField");

			value = parser.getValueOf ("NoOfRecordsToFetch");
			noOfRecordsToFetch = value.equals("") ? 0 : Short.parseShort (value);

			// Parameters 1-4, 6 and 9-12 are inputs. Parameters 5, 7, 8, 13 and 14 are read back
			// after execute as the status, the role cursor, the membership cursor, the fetched
			// count and the total count.
			cstmt = con.prepareCall ("{call PRTGetRole(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");

			cstmt.setInt (1, userDBId);
			cstmt.setString (2, DatabaseTransactionServer.hostName);

			if (roleIndex != -1)
				cstmt.setInt(3, roleIndex);
			else
				cstmt.setNull(3, Types.INTEGER);

			cstmt.setString (4, dataAlsoFlag);
			cstmt.setShort(6, noOfRecordsToFetch);

			cstmt.setShort (9, orderBy);
			cstmt.setString (10, String.valueOf (sortOrder));
			cstmt.setInt (11, prevIndex);
			cstmt.setString (12, lastSortField);

			cstmt.registerOutParameter (5, Types.INTEGER);
			cstmt.registerOutParameter (7, OracleTypes.CURSOR);
			cstmt.registerOutParameter (8, OracleTypes.CURSOR);
			cstmt.registerOutParameter (13, Types.INTEGER);
			cstmt.registerOutParameter (14, Types.INTEGER);
			
			// The timeout is looked up per cabinet, using the CabinetName value from the same
			// request.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));

			cstmt.execute();

			rs = null;
			rsRole = null;

			status = cstmt.getInt (5);		

			/*		
			* Status -50112 means no records exist: report success, but
			* skip reading the role data cursor.
			*/
			boolean RecordNotExFlag = false;
			// Status -50112 is rewritten to 0, so the reply shows success; the flag alone keeps
			// cursor 8 from being read further down.
			if (status == -50112)
			{
	            status = 0;
				RecordNotExFlag = true;
			}

			outputXML = new StringBuffer(500);
			outputXML.append(xmlobj.createOutputFile("NGOGetRole"));
			outputXML.append(xmlobj.writeValueOf("Status", String.valueOf(status)));

			// Any nonzero status adds an Error element, but a positive status still goes on to
			// read the cursors, because the next test is >= 0.
			if(status != 0)
			{
				outputXML.append(xmlobj.writeValueOf("Error", 
						JTSDBError.getMessage(status,con,userDBId)));
			}

			if ( status >= 0 )
			{
				// Only the first row of the role cursor is used; an empty cursor simply writes no
				// role fields.
				rs = (java.sql.ResultSet) cstmt.getObject (7);

				if ( rs != null && rs.next() )
				{
					value = rs.getString(1);

					// wasNull is checked after getString, so a SQL NULL column is passed on as
					// null rather than trimmed.
					outputXML.append(xmlobj.writeValueOf("RoleId", 
						rs.wasNull() ? null : value.trim()));

					value = rs.getString(2);
					outputXML.append(xmlobj.writeValueOf("RoleName", 
						rs.wasNull() ? null : value.trim()));

					value = rs.getString(3);
					outputXML.append(xmlobj.writeValueOf("RoleDescription", 
						rs.wasNull() ? null : value.trim()));

					value = rs.getString(4);
					outputXML.append(xmlobj.writeValueOf("ManyUserFlag", 
						rs.wasNull() ? null : value.trim()));

				}

                if(rs != null)
                {
                	rs.close(); rs = null;
                }
	
				if (dataAlsoFlag.equals("Y"))
				{
					// The counts are written even when no records exist, so such a reply still
					// carries them alongside status 0.
					outputXML.append(xmlobj.writeValueOf("NoOfRecordsFetched", String.valueOf(cstmt.getShort(13))));
					outputXML.append(xmlobj.writeValueOf("TotalNoOfRecords", String.valueOf(cstmt.getInt(14))));

					if ( !RecordNotExFlag )
					{
						rsRole = (java.sql.ResultSet) cstmt.getObject (8);
						if ( rsRole != null )
						{
							outputXML.append("<RoleInfo>\n");
							while ( rsRole.next() )
							{
								outputXML.append("<Role>\n");

								value = rsRole.getString(1);

								outputXML.append(xmlobj.writeValueOf("GroupIndex", 
									rsRole.wasNull() ? null : value.trim()));

								value = rsRole.getString(2);
								outputXML.append(xmlobj.writeValueOf("GroupName", 
									rsRole.wasNull() ? null : value.trim()));

								value = rsRole.getString(3);
								outputXML.append(xmlobj.writeValueOf("UserIndex", 
									rsRole.wasNull() ? null : value.trim()));

								value = rsRole.getString(4);
								outputXML.append(xmlobj.writeValueOf("UserName", 
									rsRole.wasNull() ? null : value.trim()));

								value = rsRole.getString(5);
								outputXML.append(xmlobj.writeValueOf("GroupRoleId", 
									rsRole.wasNull() ? null : value.trim()));

								value = rsRole.getString(6);
								outputXML.append(xmlobj.writeValueOf("RoleId", 
									rsRole.wasNull() ? null : value.trim()));

								outputXML.append("</Role>\n");
							}
								// RoleInfo is opened and closed even when the cursor returns no
								// rows, giving an empty element.
								outputXML.append("</RoleInfo>\n");
						}
					}
				}
			}			

			if(rsRole != null)
			{
				rsRole.close(); rsRole = null;
			}

			outputXML.append(xmlobj.closeOutputFile("NGOGetRole"));
			rs = null;

			rsRole = null;
			// Closing and nulling the statement here stops the finally block from closing it a
			// second time on the success path.
			cstmt.close(); cstmt = null;
		}
		catch ( SQLException x )
		{
			DatabaseTransactionServer.errorlog.debug("",x);
			// Every SQLException maps to -1003; when the driver gives vendor code 0, the message
			// is built from the SQLState through JTSSQLError instead.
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
			// Parse failures of numeric inputs end here with code -1012 and no message.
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
			// Errors while closing are swallowed so they cannot replace the error code already
			// recorded.
			try
			{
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
				// Thrown from finally, so the return below runs only when no catch block ran. Each
				// catch sets a nonzero code.
				throw new JTSException( errCode , errMsg);
			}
		}

		// outputXML is always non-null here, because every path that leaves it unset goes through
		// a catch and throws above.
		return outputXML.toString();
	}
}
