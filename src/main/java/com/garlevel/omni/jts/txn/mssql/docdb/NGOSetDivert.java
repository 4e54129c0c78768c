/*
 * Records a diversion through the stored procedure PRTSetDivert and returns its outcome as XML.
 * The procedure receives the caller, the server host name, a user, a data definition, the user to
 * divert to, a duration flag, an optional date range and four one-character options. The first
 * column of the first result row is taken as a status. A status of zero or more is written as
 * Status, and a negative one as an Error element. Exceptions map to numeric codes, and the finally
 * block closes the call and either throws JTSException or returns the text.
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

public class NGOSetDivert extends NGOServerInterface 
{
    public NGOSetDivert() 
    {
            
    }

    public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException 
    {
        StringBuffer out = null;
        CallableStatement upLock = null;
        String message = null;
        int error = 0; 
        try 
        { 
            // A non-integer UserDBId throws NumberFormatException, mapped to -1012.
            int iUserDefId = Integer.parseInt(parser.getValueOf("UserDBId"));
                   
            upLock = con.prepareCall("exec PRTSetDivert ?,?,?,?,?,?,?,?,?,?,?,?");
            // Parameters 
            upLock.setInt(1,iUserDefId);
            upLock.setString(2,DatabaseTransactionServer.hostName);

            // Each of UserIndex, DataDefIndex and DivertedUserIndex must parse as an integer, or
            // the request ends with error -1012.
            upLock.setInt(3,Integer.parseInt(parser.getValueOf("UserIndex")));
            upLock.setInt(4,Integer.parseInt(parser.getValueOf("DataDefIndex")));
            upLock.setInt(5,Integer.parseInt(parser.getValueOf("DivertedUserIndex")));
            upLock.setString(6,parser.getValueOf("DurationFlag"));

            String fromDate = parser.getValueOf("FromDate");
            // Empty dates are sent as SQL NULL of type CHAR rather than as empty strings.
            if(!fromDate.equals("")) {
                upLock.setString(7,parser.getValueOf("FromDate"));
                } 
            else {
             upLock.setNull(7,Types.CHAR);
            } 
                String toDate = parser.getValueOf("ToDate");
            if(!toDate.equals("")) {
                upLock.setString(8,toDate);
                }
            else {
             upLock.setNull(8,Types.CHAR);
            }
                String includeCurrent = parser.getValueOf("IncludeCurrent");            
                // Only the first character of each option is sent, so "Yes" becomes "Y". An empty
                // option is sent as a one-character string holding the NUL character.
                upLock.setString(9,String.valueOf(includeCurrent.equals("") ? '\0' : includeCurrent.charAt(0)));

                String leaveCopy = parser.getValueOf("LeaveCopy");           
                upLock.setString(10,String.valueOf(leaveCopy.equals("") ? '\0' : leaveCopy.charAt(0)));

            String confidential = parser.getValueOf("Confidential");            
                upLock.setString(11,String.valueOf(confidential.equals("") ? '\0' : confidential.charAt(0)));

                String informByEmail = parser.getValueOf("InformByEmail");            
                upLock.setString(12,String.valueOf(informByEmail.equals("") ? '\0' : informByEmail.charAt(0)));
            
            // The timeout is looked up per cabinet through ServerProperty.
            upLock.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(parser.getValueOf("CabinetName")));
            upLock.execute();
            out = new StringBuffer(500);
            out.append(generator.createOutputFile("NGOSetDivert"));                       
            ResultSet resultSet = null;
            resultSet= upLock.getResultSet();
            int status = 0; 
            // If the procedure returns no result set, or one with no rows, status stays 0 and is
            // reported as success.
            if(resultSet!=null && resultSet.next())
                    status = resultSet.getInt(1); 
            // Unlike a success, a negative status produces only an Error element, with no Status
            // alongside it.
            if(status>=0) {
                out.append(generator.writeValueOf("Status",String.valueOf(status)));
            }
            else {
            out.append(generator.writeValueOf("Error",JTSDBError.getMessage(status,con,iUserDefId)));            
            }             
            out.append(generator.closeOutputFile("NGOSetDivert"));                           
            // Closing here leaves upLock null, so the finally block does not close it again.
            upLock.close();
            upLock =null;
        }            
        catch(SQLException sqlex) 
        {
            DatabaseTransactionServer.errorlog.debug("",sqlex);
            error = -1003;
            // With error code 0, a message is built only for SQL state 08S01. Other states leave
            // message null in the thrown exception.
            if(sqlex.getErrorCode()==0)
            {
                    if(sqlex.getSQLState().equalsIgnoreCase("08S01"))
                    {
                            JTSSQLError errObj = new JTSSQLError(sqlex.getSQLState());
                            message = errObj.getMessage() + "(SQL State : " + sqlex.getSQLState() + ")";
                    }
            }
            else
                message = sqlex.getMessage();
        }
        catch(NumberFormatException numex)
        {
            DatabaseTransactionServer.errorlog.debug("",numex);
            error = -1012;
        }
        catch(NullPointerException e) 
        {
            DatabaseTransactionServer.errorlog.debug("",e);
            error = -1001;
        } 
        catch(Exception e) 
        {
            DatabaseTransactionServer.errorlog.debug("",e);
            error = -1000;
            message = e.toString();
        }
        catch(Error e) 
        {
            error = -1000;
            message = e.toString();
        }
        finally
        {
           
            // Close failures are ignored so they cannot hide the error code set above.
            try 
            {
                if(upLock!=null)
                {
                    upLock.close();
                    upLock = null;
                }
            }
            catch(Exception e) 
            {
            }
            // A non-zero error code turns the result into a JTSException carrying that code and
            // message.
            if(error!=0) {
                throw new JTSException(error,message);
            }
            return out.toString();
        }
    }
}
