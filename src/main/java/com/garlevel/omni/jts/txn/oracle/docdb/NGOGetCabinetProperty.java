/*
 * Reads the cabinet's properties through the stored procedure PRTGetCabinetProperty and returns
 * them as XML. execute binds the database id and the server host name, runs the call with the
 * cabinet's query timeout, and writes the return code from parameter 3 as Status. On a
 * non-negative code it copies sixteen columns of each cursor row into elements inside a Cabinet
 * element. Failures become numeric codes, which the finally block throws as JTSException after
 * closing the statement.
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

public class NGOGetCabinetProperty extends NGOServerInterface
{
	public String execute(Connection con,XMLParser xmlParser,XMLGenerator xmlGen)
				throws JTSException
	{
	    StringBuffer out = null; 

	    CallableStatement cstmt = null ;
	    ResultSet rs = null;

	    int	 osErrFound = 0;
	    String osErrMsg = null;

	    try
	    {
			int dbid = 0;

            //Validate User Database Index
            dbid = Integer.parseInt(xmlParser.getValueOf("UserDBId"));

        	// UserDBId is parsed before the call is prepared, so a non-numeric value fails with
        	// -1012 without reaching the database.
        	cstmt = con.prepareCall("{call PRTGetCabinetProperty(?,?,?,?)}");

 			// The database id and host name are the only inputs; the other two parameters are
 			// outputs.
 			cstmt.setInt(1,dbid);
			cstmt.setString(2,DatabaseTransactionServer.hostName);

		 	cstmt.registerOutParameter(3,java.sql.Types.INTEGER); //OrRetCode
		 	cstmt.registerOutParameter(4,oracle.jdbc.OracleTypes.CURSOR); //OrOutCur

	        // The timeout is looked up by the request's CabinetName, so each cabinet can have its
	        // own limit.
	        cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
			cstmt.execute();

			int dbErrFound=cstmt.getInt(3);

	        out = new StringBuffer(500);

	        out.append(xmlGen.createOutputFile("NGOGetCabinetProperty"));

	        // Status is written for both outcomes, and a negative code adds an Error element with
	        // the message JTSDBError resolves for that code and database.
	        out.append(xmlGen.writeValueOf("Status", String.valueOf(dbErrFound)));

	        if (dbErrFound < 0)
				out.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(dbErrFound, con,dbid)));
	        else
	        {
	            // Cast because getObject returns Object; the Oracle CURSOR type yields a
	            // ResultSet.
	            rs = (ResultSet)cstmt.getObject(4);
	            // get the result
	            if(rs != null)
	            {

					// Cabinet is written as literal text and wraps every row, so if the cursor
					// returned two rows, both sets of sixteen elements would sit inside one
					// Cabinet element.
					out.append("<Cabinet>\n");
	           		// Each row reads columns 1 to 16 in order and trims each value, and wasNull
	           		// writes a database NULL as null rather than as an empty string.
	           		while (rs.next())
					{
/*0*/					String tmpLoginUserRights = rs.getString(1);		out.append(xmlGen.writeValueOf("LoginUserRights", (rs.wasNull() ? null : tmpLoginUserRights.trim())));
/*1*/					String tmpLoginUserIndex = rs.getString(2);			out.append(xmlGen.writeValueOf("LoginUserIndex", (rs.wasNull() ? null : tmpLoginUserIndex.trim())));
/*2*/					String tmpLockByUser = rs.getString(3);				out.append(xmlGen.writeValueOf("LockByUser", (rs.wasNull() ? null : tmpLockByUser.trim())));
/*3*/					String tmpPrivileges = rs.getString(4);				out.append(xmlGen.writeValueOf("Privileges", (rs.wasNull() ? null : tmpPrivileges.trim())));
/*4*/					String tmpCabinetName = rs.getString(5);			out.append(xmlGen.writeValueOf("CabinetName", (rs.wasNull() ? null : tmpCabinetName.trim())));
/*5*/					String tmpCabinetType = rs.getString(6);			out.append(xmlGen.writeValueOf("CabinetType", (rs.wasNull() ? null : tmpCabinetType.trim())));
/*6*/					String tmpCreationDateTime = rs.getString(7);		out.append(xmlGen.writeValueOf("CreationDateTime", (rs.wasNull() ? null : tmpCreationDateTime.trim())));
/*7*/					String tmpVersionFlag = rs.getString(8);			out.append(xmlGen.writeValueOf("VersionFlag", (rs.wasNull() ? null : tmpVersionFlag.trim())));
/*8*/					String tmpSecurityLevel = rs.getString(9);			out.append(xmlGen.writeValueOf("SecurityLevel", (rs.wasNull() ? null : tmpSecurityLevel.trim())));
/*9*/					String tmpFTSDatabasePath = rs.getString(10);		out.append(xmlGen.writeValueOf("FTSDatabasePath", (rs.wasNull() ? null : tmpFTSDatabasePath.trim())));
/*10*/					String tmpCabinetLockFlag = rs.getString(11);		out.append(xmlGen.writeValueOf("CabinetLockFlag", (rs.wasNull() ? null : tmpCabinetLockFlag.trim())));
/*11*/					String tmpImageVolumeIndex = rs.getString(12);		out.append(xmlGen.writeValueOf("ImageVolumeIndex", (rs.wasNull() ? null : tmpImageVolumeIndex.trim())));
/*12*/					String tmpOwnerInheritance = rs.getString(13);		out.append(xmlGen.writeValueOf("OwnerInheritance", (rs.wasNull() ? null : tmpOwnerInheritance.trim())));
/*13*/					String tmpIsMakerCheckerEnabled = rs.getString(14);	out.append(xmlGen.writeValueOf("IsMakerCheckerEnabled", (rs.wasNull() ? null : tmpIsMakerCheckerEnabled.trim())));
/*14*/					String tmpEnableDDTFTS = rs.getString(15);			out.append(xmlGen.writeValueOf("EnableDDTFTS", (rs.wasNull() ? null : tmpEnableDDTFTS.trim())));
/*15*/					String tmpAutoPassword = rs.getString(16);			out.append(xmlGen.writeValueOf("AutoPassword", (rs.wasNull() ? null : tmpAutoPassword.trim())));
					}

					out.append("</Cabinet>\n");
					// The cursor is released only here, because the finally block closes just the
					// statement.
					rs.close();
					rs = null;
	            }
	        }  // End of if DB err found
	        out.append(xmlGen.closeOutputFile("NGOGetCabinetProperty"));

	    }
	    catch(SQLException ex)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", ex);
	    	osErrFound = -1003;
	    	// A vendor code of zero means the driver gave none, so the message comes from the
	    	// SQLState through JTSSQLError, with the state appended.
	    	if ( ex.getErrorCode()==0 )
				osErrMsg = (new JTSSQLError(ex.getSQLState())).getMessage() + "(SQL State : " + ex.getSQLState() + ")" ;
	    	else
				osErrMsg = ex.getMessage();
	    }
		catch(NumberFormatException e)
		{
	    	DatabaseTransactionServer.errorlog.debug("", e);
			// Raised by parseInt on UserDBId; no message is set, so the exception carries only the
			// code.
			osErrFound = -1012;
		}
	    catch(NullPointerException ex)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", ex);
	    	osErrFound = -1001;
	    }
	    catch(Exception ex)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", ex);
	    	// The throwable's text becomes the message sent back with code -1000.
	    	osErrFound = -1000;
	    	osErrMsg = ex.toString();
	    }
	    catch(Error err)
	    {
	    	DatabaseTransactionServer.errorlog.debug("", err);
	    	osErrFound = -1000;
	    	osErrMsg = err.toString();
	    }
	    finally
	    {
	        try
	        {
	            // A failure while closing is ignored, so it cannot replace the code recorded by
	            // the catch blocks.
	            if (cstmt != null) cstmt.close();
	        }
	        catch(Exception e){}

	        // Throwing from finally takes the place of the return, so the caller gets either the
	        // XML or a JTSException.
	        if(osErrFound != 0)
	            throw new JTSException(osErrFound, osErrMsg);
	    }
	    return out.toString();
	}
}
