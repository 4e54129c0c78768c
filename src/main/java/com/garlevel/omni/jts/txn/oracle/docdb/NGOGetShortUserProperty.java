/*
 * Fetches short properties of the users named in the request through PRTGetShortUserProperty and
 * writes them as XML. The UserIndex values go to the procedure as one comma-separated string. A
 * zero status then yields a Users list from the first returned cursor and one UserNotFound element
 * per row of the second. Any other status produces an Error element instead, and exceptions are
 * logged and rethrown as JTSException codes after the statement is closed.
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

public class NGOGetShortUserProperty extends NGOServerInterface
{

    public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator)
        throws JTSException
    {
        int maincode;
        String subcode = null;
        StringBuffer strBuff = null;
        int retValue = 0 ;
        CallableStatement cstmt = null;
        maincode = 0;

        try
        {
            cstmt = con.prepareCall("{call PRTGetShortUserProperty(?,?,?,?,?,?)}");
			// Parsed after prepareCall, so a bad UserDBId still leaves a statement for the finally
			// block to close.
			int userDBId=Integer.parseInt(objParser.getValueOf("UserDBId"));
			cstmt.setInt(1,userDBId);
            cstmt.setString(2, DatabaseTransactionServer.hostName);
            // Each value is followed by a comma, e.g. indexes 5 and 9 become "5,9,". The values
            // are passed as given, not parsed, and with no UserIndex the parameter is sent as SQL
            // NULL.
            int noOfUsers = objParser.getNoOfFields("UserIndex");
            if(noOfUsers > 0)
            {
                StringBuffer userIndexBuff = new StringBuffer(500);
                userIndexBuff.append(objParser.getFirstValueOf("UserIndex"));
                userIndexBuff.append(",");
                for(int i = 1; i < noOfUsers; i++)
                {
                    userIndexBuff.append(objParser.getNextValueOf("UserIndex"));
                    userIndexBuff.append(",");
                }

                cstmt.setString(3,userIndexBuff.toString());
                userIndexBuff = null;
            }
            else
            {
                cstmt.setNull(3, java.sql.Types.CHAR);
            }
            // Out parameter 4 is the status, 5 a cursor of found users and 6 a cursor of indexes
            // that matched no user.
            cstmt.registerOutParameter(4, java.sql.Types.INTEGER);
            cstmt.registerOutParameter(5, oracle.jdbc.OracleTypes.CURSOR);
            cstmt.registerOutParameter(6, oracle.jdbc.OracleTypes.CURSOR);
            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(objParser.getValueOf("CabinetName")));
            cstmt.execute();

            retValue = cstmt.getInt(4);
            strBuff = new StringBuffer(500);
            strBuff.append(objGenerator.createOutputFile("NGOGetShortUserProperty"));
            strBuff.append(objGenerator.writeValueOf("Status", String.valueOf(retValue)));

            // Only a status of exactly 0 reads the cursors; any other value, including a positive
            // one, produces an Error element.
            if(retValue == 0)
            {
                ResultSet rs = (ResultSet)cstmt.getObject(5);

                if(rs != null)
                {
                    strBuff.append("<Users>\n");

                    while(rs.next())
                    {
                        strBuff.append("<User>\n");
                        // UserIndex and Name are written as returned, while a null PersonalName or
                        // FamilyName becomes an empty string rather than null.
                        strBuff.append(objGenerator.writeValueOf("UserIndex", rs.getString(1)));
                        strBuff.append(objGenerator.writeValueOf("Name", rs.getString(2)));
                        String str = rs.getString(3);
                        strBuff.append(objGenerator.writeValueOf("PersonalName", (rs.wasNull()?"":str)));
                        str = rs.getString(4);
                        strBuff.append(objGenerator.writeValueOf("FamilyName", (rs.wasNull()?"":str)));
                        strBuff.append("</User>\n");
                    }

                    strBuff.append("</Users>\n");
                    rs.close();
				}

                // Read after the first cursor is closed; each row adds a separate UserNotFound
                // element after the Users block.
                ResultSet rsuserNot = (ResultSet)cstmt.getObject(6);
                if(rsuserNot != null)
                {
                    while(rsuserNot.next())
                    {
                        strBuff.append(objGenerator.writeValueOf("UserNotFound", rsuserNot.getString(1)));
                    }

                    rsuserNot.close();
                }
            }
            else
            {
                strBuff.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(retValue,con,userDBId)));
            }

            strBuff.append(objGenerator.closeOutputFile("NGOGetShortUserProperty"));
            // Closed and nulled on success so the finally block does not close it a second time.
            cstmt.close();
            cstmt = null;
		}
		catch(SQLException sqle)
        {
            DatabaseTransactionServer.errorlog.debug("", sqle);
            maincode = -1003;
            if(sqle.getErrorCode() == 0)
				subcode = (new JTSSQLError(sqle.getSQLState())).getMessage() + "(SQL State : " + sqle.getSQLState() + ")";
            else
				subcode = sqle.getMessage();
        }
        catch (NumberFormatException fne)
        {
            DatabaseTransactionServer.errorlog.debug("", fne);
            // Here the number and null pointer cases also carry the exception text as subcode,
            // alongside the logged stack.
            maincode = -1012;
            subcode = fne.toString();
        }
        catch(NullPointerException npe)
        {
            DatabaseTransactionServer.errorlog.debug("", npe);
            maincode = -1001;
            subcode = npe.toString();
        }
        catch(Exception exception)
        {
            DatabaseTransactionServer.errorlog.debug("", exception);
            maincode = -1000;
            subcode = exception.toString();
        }
        catch(Error error)
        {
            DatabaseTransactionServer.errorlog.debug("", error);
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
