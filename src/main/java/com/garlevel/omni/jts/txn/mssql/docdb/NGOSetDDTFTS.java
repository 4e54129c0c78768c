/*
 * Sets the DDTFTS flag in PDBLICENSE to Y or N for the caller named by UserDBId and returns the
 * stored value as XML built by the generator. The stored procedure PRTCheckUser runs first: its
 * third output gives the caller's user index and its fifth a status. Only a zero status leads on
 * to the group 2 membership check. A negative status becomes an Error element; otherwise the flag
 * is updated and read back. Exceptions and Errors are mapped to numeric codes, and the finally
 * block closes the statements, appends Status and the closing tag, then either throws JTSException
 * or returns the text.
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

public class NGOSetDDTFTS extends NGOServerInterface 
{

    public NGOSetDDTFTS() 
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
            // A non-integer UserDBId throws NumberFormatException before the procedure executes,
            // and the catch below maps it to error -1012.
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
            
            
            String sDDTFTSFlag = parser.getValueOf("EnableDDTFTS");      
            // If getValueOf returns null, trim throws NullPointerException, which maps to error
            // -1001.
            sDDTFTSFlag       = sDDTFTSFlag.trim().toUpperCase();

            
            // Anything but Y after trimming is stored as N, for example "yes" or an empty value.
            if(!sDDTFTSFlag.equalsIgnoreCase("Y"))
                sDDTFTSFlag = "N";
            // If an exception is thrown before this point, out stays null. The appends in finally
            // then fail inside its silent catch, and the JTSException is still thrown.
            out = new StringBuffer(100);
            out.append(generator.createOutputFile("NGOSetDDTFTS"));                       
            stmt = con.createStatement();
            // enteredUserIndex comes from the procedure's third output, so this check depends on
            // PRTCheckUser having run. No matching row sets status -50012.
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
            // Any negative status, whether from the procedure or the group check, skips the update
            // and writes the message JTSDBError looks up for that code.
            if(status<0)
                out.append(generator.writeValueOf("Error", JTSDBError.getMessage(status,con,iUserDefId)));
            else
            {
                // The update has no WHERE clause, so it sets DDTFTS on every row of PDBLICENSE.
                String query = "Update PDBLICENSE set DDTFTS = '"+sDDTFTSFlag+"'";
                stmt.executeUpdate(query);
                String query2 = " SELECT DDTFTS FROM PDBLICENSE ";
                resultSet=stmt.executeQuery(query2);
                // Reading the value back makes the response report what is stored. With no rows,
                // the normalised input flag is returned.
                if(resultSet.next()) {
                    sDDTFTSFlag = resultSet.getString(1);
                }
               out.append(generator.writeValueOf("EnableDDTFTS", sDDTFTSFlag)+"\n");
            }
            message = null;
            // Each resource is set to null after closing so the same checks in finally skip it.
            if(resultSet!=null){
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
            // An error code of 0 means only a SQL state is available, so the message combines
            // JTSSQLError's text for that state with the state itself.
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
                if(resultSet!=null){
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
                // Status is appended after either branch, so a refused request carries both Error
                // and Status.
                out.append(generator.writeValueOf("Status",String.valueOf(status))+"\n");             
                out.append(generator.closeOutputFile("NGOSetDDTFTS"));                           
            }
            catch (Exception e) 
            {
            }
            // A non-zero error code replaces the normal result with a JTSException carrying the
            // mapped code and message.
            if(error!=0) {
                throw new JTSException(error,message);
            }
            return out.toString();
        }
    }
}
