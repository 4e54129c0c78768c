/*
 * Deletes alarms for a user through the PRTDeleteAlarmList database function and returns the
 * outcome as XML. The execute method binds the user id, the server host name and the request's
 * AlarmIndex values joined by commas. It runs the call with auto-commit off and reads an integer
 * status from the first column of the result. A negative status rolls back and adds an Error
 * element; any other status commits. Exceptions are mapped to fixed main codes and rethrown as
 * JTSException once the finally block has rolled back.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGODeleteAlarms extends NGOServerInterface
{
    public String execute(Connection con, XMLParser inputParser,
            XMLGenerator outputGenerator) throws JTSException
    {
        int i = 0;
        String alarmIndexXml = null, sMessage = null;
        int retVal = 0, iNoOfFields=0, mainCode = 0;
        StringBuffer outputBuff= null;
        PreparedStatement  pstmt= null ;
        try
        {
            con.setAutoCommit(false);
            pstmt = con.prepareStatement("Select PRTDeleteAlarmList(?,?,?)");
            // UserDBId must parse as an integer; otherwise the NumberFormatException handler
            // reports -1012.
            pstmt.setInt(1, Integer.parseInt(inputParser.getValueOf("UserDBId")));
            pstmt.setString(2,  DatabaseTransactionServer.hostName);

            iNoOfFields=inputParser.getNoOfFields("AlarmIndex");

            // The alarm indexes are joined with a trailing comma, so indexes 3 and 7 become
            // "3,7,". With no indexes, NULL is bound as a CHAR.
            if(iNoOfFields>0)
            {
                StringBuffer alarmindexbuff = new StringBuffer(50);
                alarmIndexXml=inputParser.getFirstValueOf("AlarmIndex");

                alarmindexbuff.append(alarmIndexXml);
                alarmindexbuff.append(",");
                // The first index is consumed by getFirstValueOf, so the loop starts at 1 and
                // reads the rest in order with getNextValueOf.
                for(i=1;i<iNoOfFields;i++)
                {
                    alarmIndexXml=inputParser.getNextValueOf("AlarmIndex");
                    alarmindexbuff.append(alarmIndexXml);
                    alarmindexbuff.append(",");

                }
                pstmt.setString(3, alarmindexbuff.toString());
            }
            else
            {
                pstmt.setNull(3,Types.CHAR);
            }


            pstmt.execute();

            // The status defaults to -1, so when the call returns no row no Status element is
            // written, yet the branch below still rolls back and writes the Error text for -1.
            retVal=-1;
            outputBuff = new StringBuffer(500);
            outputBuff.append(outputGenerator.createOutputFile("NGODeleteAlarms"));
            ResultSet rs=pstmt.getResultSet();
            if(rs!=null && rs.next())
            {
                // The status is the first column read directly as an integer, with no delimiter
                // parsing.
                retVal=rs.getInt(1);
                outputBuff.append(outputGenerator.writeValueOf("Status",
                        String.valueOf(retVal)));
            }

            if (retVal < 0)
            {
                con.rollback();
                outputBuff.append(outputGenerator.writeValueOf("Error",
                        JTSDBError.getMessage(retVal)));
            }

            else
            {
                con.commit();
            }
            // The response is closed only after the commit or rollback, so a complete document
            // exists only when no exception was thrown.
            outputBuff.append(outputGenerator.closeOutputFile("NGODeleteAlarms"));
        }
        catch (SQLException ex)
        {
        	DatabaseTransactionServer.errorlog.debug("", ex);
            // SQL failures carry the driver message. The other handlers map to -1012 for a bad
            // number, -1001 for a null value and -1000 for anything else.
            mainCode = -1003;
            sMessage = ex.getMessage();
        }
        catch (NumberFormatException ex)
        {
        	DatabaseTransactionServer.errorlog.debug("", ex);
            mainCode = -1012;
        }
        catch (NullPointerException ex)
        {
        	DatabaseTransactionServer.errorlog.debug("", ex);
            mainCode = -1001;
        }
        catch (Exception ex)
        {
            mainCode = -1000;
            sMessage = ex.toString();
        }
        catch (Error ex)
        {
            mainCode = -1000;
            sMessage = ex.toString();
        }
        finally
        {
        	try
            {
	        	// On failure the work is rolled back before the exception is raised. A failure
	        	// while closing the statement after a successful run is reported as -1001.
	        	if (pstmt != null) {
	        		pstmt.close();
	        		pstmt = null;
	        	}
	        	
	        	if (mainCode != 0)   {
	        		con.rollback();
	        	}
            }
            catch (Exception ex)
            {
            	// A close or rollback failure is reported only when the main work succeeded;
            	// otherwise the original code and message are thrown below.
            	if (mainCode == 0)
            		throw new JTSException(-1001, ex.toString());
            }
            if (mainCode != 0)
            	throw new JTSException(mainCode, sMessage);
            return outputBuff.toString();
        }
    }
}
