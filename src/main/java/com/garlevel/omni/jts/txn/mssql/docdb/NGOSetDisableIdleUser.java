/*
 * Turns the idle-user disabling option on or off in PDBUserConfig, together with its login period,
 * and returns the stored values as XML. PRTCheckUser is called first: its third output gives the
 * caller's user index and its fifth a status. The inputs are normalised and checked, then group 2
 * membership is confirmed before the update. Any negative status becomes an Error element instead
 * of an update. Exceptions map to numeric codes, and the finally block closes statements, appends
 * Status and the closing tag, then throws JTSException or returns the text.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOSetDisableIdleUser extends NGOServerInterface 
{

    public NGOSetDisableIdleUser() 
    {
            
    }

    public String execute(Connection con, XMLParser parser, XMLGenerator generator) throws JTSException 
    {
        StringBuffer out = null;
        CallableStatement upLock = null;
        String message = null;
        ResultSet  resultSet = null;
        Statement stmt = null;
        int error = 0;
        int status = 0;
        try 
        {
            upLock = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
            // A non-integer UserDBId gives NumberFormatException, mapped to -1012 in the catch
            // below.
            int iUserDefId = Integer.parseInt(parser.getValueOf("UserDBId"));
            upLock.setInt(1,iUserDefId);
            upLock.setString(2,DatabaseTransactionServer.hostName);
            upLock.registerOutParameter(3, Types.INTEGER);
            upLock.registerOutParameter(4, Types.INTEGER);
            upLock.registerOutParameter(5, Types.INTEGER);
            upLock.execute();
            int enteredUserIndex = upLock.getInt(3);
            // The fourth output parameter is read and discarded.
            upLock.getInt(4);
            status = upLock.getInt(5);
            
            String sDisableIdleUserFlag = parser.getValueOf("DisableIdleUser");
            sDisableIdleUserFlag = sDisableIdleUserFlag.trim().toUpperCase();
            
            // Any value other than Y after trimming, including an empty one, is treated as N.
            if(!sDisableIdleUserFlag.equalsIgnoreCase("Y"))
                sDisableIdleUserFlag = "N";
            
            String stringLoginPeriod    = parser.getValueOf("LoginPeriod");   
            int loginPeriod = 0;
            // An empty LoginPeriod counts as 0. Other non-integer text, such as "30d", throws
            // NumberFormatException and gives error -1012.
            if(stringLoginPeriod.equals("")){
                loginPeriod = 0;
            }else {
                loginPeriod = Integer.parseInt(stringLoginPeriod);
            }
            // Switching the option off stores a period of 0 whatever was sent. For example, N with
            // LoginPeriod 30 stores N and 0.
            if(sDisableIdleUserFlag.equalsIgnoreCase("N"))
                loginPeriod = 0;
            // enabling the option requires a non-zero login period
            if(sDisableIdleUserFlag.equalsIgnoreCase("Y"))
            {
                // With Y, a period of 0 (including an empty LoginPeriod) sets status -50074. That
                // skips both the group check and the update.
                if(loginPeriod==0)
                        status = -50074;
            }

            
            // If an exception occurs before this line, out stays null. The appends in finally then
            // fail silently, and the JTSException is still thrown.
            out = new StringBuffer(100);
            out.append(generator.createOutputFile("NGOSetDisableIdleUser"));                       
            stmt = con.createStatement();

            // This query relies on enteredUserIndex from the procedure's third output. No row for
            // that user in group 2 sets status -50012.
            if(status==0)
            {                
                // only members of group 2 may change this setting
                String query=" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = "+enteredUserIndex;   
                resultSet=stmt.executeQuery(query);
                if (!resultSet.next())
                    status = -50012;
                if(resultSet!=null)
                {
                    resultSet.close();
                    resultSet=null;
                }       
            }
            // A negative status from the procedure, the period check or the group check writes
            // JTSDBError's message for that code and leaves the table unchanged.
            if(status<0)
                out.append(generator.writeValueOf("Error", JTSDBError.getMessage(status,con,iUserDefId)));
            else
            {
                // For Y and 30 this builds "Update PDBUserConfig set DisableIdleUser =
                // 'Y',LoginPeriod=30". With no WHERE clause, every row of PDBUserConfig is
                // changed.
                String query = new StringBuilder().append("Update PDBUserConfig set DisableIdleUser = '")
                                                  .append(sDisableIdleUserFlag).append("'")
                                                  .append(",")			
                                                  .append("LoginPeriod=")			
                                                  .append(loginPeriod).toString();
                stmt.executeUpdate(query);
                String query2 = " SELECT DisableIdleUser,LoginPeriod FROM PDBUserConfig ";
                // The stored values are read back so the response shows what the table holds. With
                // no rows, the normalised inputs are returned.
                resultSet=stmt.executeQuery(query2);
                if(resultSet.next()) {
                    sDisableIdleUserFlag = resultSet.getString(1);
                    loginPeriod = resultSet.getInt(2);
                }
                // If the column is NULL, String.valueOf writes the text "null".
                out.append(generator.writeValueOf("DisableIdleUser", String.valueOf(sDisableIdleUserFlag)));
                out.append(generator.writeValueOf("LoginPeriod", String.valueOf(loginPeriod)));
            }
            message = null;
            // Each resource is nulled after closing so the matching checks in finally skip it.
            if(resultSet!=null)
            {
                resultSet.close();
                resultSet=null;
            }
            if(stmt!=null)
            {
                stmt.close();
                stmt = null;
           }
            if(upLock!=null)
            {
                upLock.close();
                upLock = null;
            }
        } 
        catch(SQLException sqlex) 
        {
            DatabaseTransactionServer.errorlog.debug("",sqlex);
            error = -1003;
            // An error code of 0 means only a SQL state is available, so the message pairs
            // JTSSQLError's text for that state with the state.
            if(sqlex.getErrorCode()==0)
            {
                JTSSQLError errObj = new JTSSQLError(sqlex.getSQLState());
                message = errObj.getMessage() + "(SQL State : " + sqlex.getSQLState() + ")";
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
            DatabaseTransactionServer.errorlog.debug("",e);
            error = -1000;
            message = e.toString();
        }
        finally
        {
           
            try 
            {
                if(resultSet!=null)
                {
                    resultSet.close();
                    resultSet=null;
                }
                if(stmt!=null)
                {
                    stmt.close();
                    stmt = null;
                }
                if(upLock!=null)
                {
                    upLock.close();
                    upLock = null;
                }
                // Status is written after either branch, so a refusal carries both Error and
                // Status.
                out.append(generator.writeValueOf("Status",String.valueOf(status)));             
                out.append(generator.closeOutputFile("NGOSetDisableIdleUser"));                           
            }
            catch (Exception e) 
            {
            }
            // A non-zero error code replaces the result with a JTSException carrying the mapped
            // code and message.
            if(error!=0) {
                throw new JTSException(error,message);
            }
            return out.toString();
        }
    }
}
