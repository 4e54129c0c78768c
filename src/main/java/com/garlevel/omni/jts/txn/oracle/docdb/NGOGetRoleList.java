/*
 * Lists roles a page at a time: it reads paging and sorting options from the parsed request, calls
 * PRTGetRoleList, and writes the status, the fetched and total counts and one Role element per
 * cursor row into the XML reply. Unlike NGOGetRole, an optional input that arrives empty is bound
 * as SQL NULL rather than given a default here. Errors follow the same pattern as there: each
 * caught exception sets a numeric code, and the finally block closes the statement and then throws
 * JTSException.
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

public class NGOGetRoleList extends NGOServerInterface
{
    public String execute(Connection con, XMLParser parser, XMLGenerator xmlobj)
    throws JTSException
    {
        StringBuffer outputXML = null;
        CallableStatement cstmt = null;
     
        int errCode = 0;
        String errMsg = null;

        ResultSet rs = null;
        String value = null;

        int userDBId;
        int prevIndex;
        int status;

        try {
            // retrieve the values from the parser object
            userDBId = Integer.parseInt(parser.getValueOf("UserDBId"));

            value = parser.getValueOf("PrevIndex");
            // An empty PrevIndex becomes -1 and is bound as NULL; an explicit -1 in the request is
            // treated the same way.
            prevIndex = value.equals("") ? -1 : Integer.parseInt(value);

            cstmt = con.prepareCall ("{call PRTGetRoleList(?,?,?,?,?,?,?,?,?,?,?)}");

            cstmt.setInt(1, userDBId);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
		
            if (prevIndex != -1)
                cstmt.setInt(3, prevIndex);
            else
                cstmt.setNull(3, Types.INTEGER);

            // LastRoleName is bound exactly as received, without trimming, unlike the options
            // below.
            value = parser.getValueOf ("LastRoleName");
            if(value.equals("")) 
            {
                cstmt.setNull(4, Types.CHAR);
            } 
            else 
            {
                cstmt.setString (4, value);
            }

            value = parser.getValueOf ("OrderBy");
            if(value.equals("")) 
            {
                cstmt.setNull(5, Types.SMALLINT);
            } 
            else
            {
                // Trimmed before parsing, so " 3 " is accepted; a non-numeric value ends the call
                // with code -1012.
                cstmt.setShort (5, Short.parseShort (value.trim()));
            }	

            value = parser.getValueOf ("SortOrder");
            if(value.equals("")) 
            {
                cstmt.setNull(6, Types.CHAR);
            } 
            else
            {
                // The whole trimmed SortOrder string is passed, not just its first character as in
                // NGOGetRole.
                cstmt.setString (6, value.trim());
            }

            value = parser.getValueOf ("NoOfRecordsToFetch");
            if(value.equals("")) 
            {
                cstmt.setNull(7, Types.INTEGER);
            } 
            else
            {
                // The page size is bound as an int and passed on without any cap here.
                cstmt.setInt (7, Integer.parseInt (value.trim()));
            }

            // Outputs: 8 is the status, 9 and 10 are the fetched and total counts, and 11 is the
            // role cursor.
            cstmt.registerOutParameter (8, Types.INTEGER);
            cstmt.registerOutParameter (9, Types.INTEGER);
            cstmt.registerOutParameter (10, Types.INTEGER);
            cstmt.registerOutParameter (11, OracleTypes.CURSOR);
            
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));

            cstmt.execute();

            rs = null;
            status = cstmt.getInt (8);

            outputXML = new StringBuffer(500);
            outputXML.append(xmlobj.createOutputFile("NGOGetRoleList"));
            outputXML.append(xmlobj.writeValueOf("Status", String.valueOf(status)));
            // A nonzero status adds an Error element; a positive status still falls through to the
            // counts and rows below.
            if(status != 0)
            {
                outputXML.append(xmlobj.writeValueOf("Error", 
                    JTSDBError.getMessage(status,con,userDBId)));
            }

            if ( status >= 0 )
            {
                // Counts and rows are read only for a non-negative status; a negative status
                // yields just Status, Error and the closing tag.
                outputXML.append(xmlobj.writeValueOf("NoOfRecordsFetched", String.valueOf(cstmt.getInt(9))));
                outputXML.append(xmlobj.writeValueOf("TotalNoOfRecords", String.valueOf(cstmt.getInt(10))));

                rs = (java.sql.ResultSet) cstmt.getObject (11);
                if ( rs != null )
                {
                    // RoleList is written even when the cursor has no rows.
                    outputXML.append("<RoleList>\n");
                    while ( rs.next() )
                    {
                        outputXML.append("<Role>\n");
                        // wasNull is checked after getString, so SQL NULL columns reach
                        // writeValueOf as null instead of failing on trim.
                        value = rs.getString(1);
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

                        outputXML.append("</Role>\n");
                    }
                    outputXML.append("</RoleList>\n");
                }
		    }

            // Only the cursor is closed on this path; the statement is closed in finally for both
            // success and failure.
            if(rs != null)
            {
                rs.close(); rs = null;
            }
		
            outputXML.append(xmlobj.closeOutputFile("NGOGetRoleList"));

            rs = null;
        }
        catch ( SQLException x )
        {
            DatabaseTransactionServer.errorlog.debug("",x);	
            // Every SQLException maps to -1003; vendor code 0 switches the message to a
            // SQLState-based one from JTSSQLError.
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
            // Parse failures of numeric inputs, such as UserDBId or OrderBy, give -1012 with no
            // message.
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
                // Close failures are ignored so the recorded error code is the one thrown.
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

        // Reached only when errCode stayed 0, which means the try block finished and outputXML was
        // built.
        return outputXML.toString();
    } 
}
