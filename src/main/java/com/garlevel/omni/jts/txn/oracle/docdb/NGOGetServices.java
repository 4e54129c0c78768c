/*
 * Calls PRTGetServices for the requesting user and turns the returned cursor into an XML list of
 * services. The procedure's status decides the reply: a negative value yields an Error element,
 * while otherwise each cursor row becomes a Service element and the row count is added as
 * NoOfRecords. Any exception is mapped to a JTSException code after the callable statement is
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

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOGetServices extends NGOServerInterface
{

    public NGOGetServices()
    {
    }

    public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator)
        throws JTSException
    {
        CallableStatement cstmt = null;
        ResultSet rs = null;
        int maincode = 0;
        String subcode = null;
        StringBuffer strBuff = null;
        try
        {
		    int status;
			int userDBId=Integer.parseInt(objParser.getValueOf("UserDBId"));
            // Inputs are the user DB id and this server's host name. Out parameter 3 holds the
            // status and 6 a cursor of services; the two SMALLINT outputs are registered but not
            // read.
            cstmt = con.prepareCall("{call PRTGetServices(?,?,?,?,?,?)}");
            cstmt.setInt(1,userDBId);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            cstmt.registerOutParameter(3, Types.INTEGER);
            cstmt.registerOutParameter(4, Types.SMALLINT);
            cstmt.registerOutParameter(5, Types.SMALLINT);
            cstmt.registerOutParameter(6, oracle.jdbc.OracleTypes.CURSOR);
            // The query timeout is looked up per cabinet, using the CabinetName from the request.
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objParser.getValueOf("CabinetName")));
            cstmt.execute();

            char buff[] = new char[512];
            String str = null;
            status = cstmt.getInt(3);
            rs = null;

            strBuff = new StringBuffer(500);
            strBuff.append(objGenerator.createOutputFile("NGOGetServices"));
            strBuff.append(objGenerator.writeValueOf("Status", String.valueOf(status)));

            // On a negative status, the reply holds only Status and Error, with no Services or
            // NoOfRecords.
            if(status < 0)
            {
                strBuff.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(status,con,userDBId)));
            }
            else
            {
                // The cursor is fetched only when the status is non-negative; if it comes back
                // null, no Services element is written but NoOfRecords still appears as 0.
                rs = (ResultSet)cstmt.getObject(6);
                int count = 0;

                if(rs != null)
                {
                    strBuff.append("<Services>\n");

                    while(rs.next())
                    {
                        count++;
                        strBuff.append("<Service>\n");

						str = new String();
                        // Column 1 is read as a character stream in 512-character chunks, reusing
                        // buff across rows; a null stream gives an empty Comment.
                        Reader reader = rs.getCharacterStream(1);
                        StringBuffer sb =  new StringBuffer();
                        if(reader != null)
                        {
                        BufferedReader br = new BufferedReader(reader);
                        int len=0;
                        while((len=br.read(buff))!=-1)
                        {
                            sb.append(buff, 0, len);
						}
                        br.close();
                        }
                        str = sb.toString().equals("")?"":sb.toString().trim();
						strBuff.append(objGenerator.writeValueOf("Comment", str.trim()));
                        str = rs.getString(2);
                        // NULL columns are written as null; other values are trimmed.
                        strBuff.append(objGenerator.writeValueOf("ServiceIndex", (rs.wasNull()?null:str.trim())));
                        str = rs.getString(3);
                        strBuff.append(objGenerator.writeValueOf("ServiceType", (rs.wasNull()?null:str.trim())));
                        str = rs.getString(4);
                        strBuff.append(objGenerator.writeValueOf("HostName", (rs.wasNull()?null:str.trim())));
                        str = rs.getString(5);
                        strBuff.append(objGenerator.writeValueOf("DBName", (rs.wasNull()?null:str.trim())));
                        strBuff.append("</Service>\n");
                    }

                    strBuff.append("</Services>\n");
                }

                strBuff.append(objGenerator.writeValueOf("NoOfRecords", String.valueOf(count)));
            }
            // rs is closed here on success; after an exception, the finally block closes only
            // cstmt.
            if(rs != null)
            {
                rs.close();
                rs = null;
            }
            strBuff.append(objGenerator.closeOutputFile("NGOGetServices"));
			str=null;
		}
        catch(SQLException sqle)
        {
            // None of these catches logs the exception. NumberFormatException and
            // NullPointerException leave subcode null, so the caller receives only the code.
            maincode = -1003;
            if(sqle.getErrorCode() == 0)
				subcode = (new JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
			else
        	    subcode = sqle.getMessage();
        }
        catch (NumberFormatException fne)
        {
            maincode = -1012;
        }
        catch(NullPointerException nle)
        {
            maincode = -1001;
        }
		catch(Exception exception)
        {
            maincode = -1000;
            subcode = exception.toString();
        }
		catch(Error error)
        {
            maincode = -1000;
            subcode = error.toString();
        }
        finally
        {
            try
            {
                if(cstmt != null)
                    cstmt.close();
            }
            catch(Exception _ex) { }
        }
        if(maincode != 0)
            throw new JTSException(maincode, subcode);
        else
            return strBuff.toString();
    }
}
