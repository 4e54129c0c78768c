/*
 * Applies one rights change for a user or group on an object by passing the request's values to
 * the PRTProcessRights stored procedure and reporting the procedure's integer status. The request
 * fields are parsed and converted first, and the call then runs with a per-cabinet query timeout.
 * The response carries Status, plus an Error message when that status is negative. Any failure
 * while parsing or calling is turned into a JTSException carrying a numeric exit code.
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
import java.sql.SQLException;
import java.sql.Types;

/******************************************************
	Request DTD
	<?xml version="1.0"?>
	<NGOSetRights>
		<UserDBId>i</UserDBId>
		<UserGroupIndex> i<UserGroupIndex>
		<UserGroupType>c<UserGroupType>
		<ObjectType>c</ObjectType>
		<ObjectIndex>i</ObjectIndex>
		<TypeOfProcess>c</TypeOfProcess>
		<Rights>s</Rights>
		<MakerCheckerFlag>c</MakerCheckerFlag>
		<LogGeneration>c</LogGeneration>
	<NGOSetRights>

	Response DTD
	<?xml version="1.0"?>
	<NGOSetRights>
		<Status>i</Status>
		[<Error>ResponseError</Error>]
	</NGOSetRights>

*****************************************************/

/**
	This program inserts/updates rights of a user/group on objects 
	of the given cabinet.
*/

public class NGOSetRights extends NGOServerInterface
{
	/**
		@param	con is the Connection reference of the Server.
		@param	input is the XMLParser object containing the input values.
		@param	xmlGen is the XMLGenerator object to generate output xml.
		@return	outputXml the output xml string to be sent to the client.
		@throws	JTSException
	*/

	public	String	execute(Connection con,XMLParser input,XMLGenerator xmlGen) throws JTSException
	{
		StringBuffer 		outputXml=null;
		CallableStatement	cstmt= null;
		int		exitCode= 0;
		String errMsg=null;
		int status=0;
		char      objType;
		String	  rights;
		char      mChk;
		char      logGen;
		
		try
		{	
		        // A non-numeric UserDBId, UserGroupIndex or ObjectIndex raises
		        // NumberFormatException and ends as exit code -1012. An empty UserGroupType,
		        // ObjectType or TypeOfProcess fails in charAt(0) with
		        // StringIndexOutOfBoundsException, which falls to the generic handler and gives
		        // -1000.
		        int userDBId = Integer.parseInt(input.getValueOf("UserDBId"));
			int userGroupIndex = Integer.parseInt(input.getValueOf("UserGroupIndex"));
			char userGroupType= input.getValueOf("UserGroupType").charAt(0);
			objType= input.getValueOf("ObjectType").charAt(0);
			int objectIndex1 = Integer.parseInt(input.getValueOf("ObjectIndex"));
			char procesType= input.getValueOf("TypeOfProcess").charAt(0);
			rights= input.getValueOf("Rights");
			String MakCheck = input.getValueOf("MakerCheckerFlag");
			// The two optional flags use '\0' to mean absent, so an empty element reaches the
			// procedure as SQL NULL rather than as a character.
			if(MakCheck.equals(""))
			mChk = '\0';
			else
			mChk = MakCheck.charAt(0);
			String logGenerationY = input.getValueOf("LogGeneration");
			if(logGenerationY.equals(""))
			logGen = '\0';
			else
			logGen = logGenerationY.charAt(0);
			// Parameters 1 to 10 are inputs in the order set below; parameter 11 is registered as
			// an integer output and carries the result status.
			cstmt= con.prepareCall("{call PRTProcessRights(?,?,?,?,?,?,?,?,?,?,?)}");
			cstmt.setInt(1,userDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			cstmt.setString(3,String.valueOf(userGroupType));
			cstmt.setInt(4,userGroupIndex);
			cstmt.setString(5,String.valueOf(objType));
			cstmt.setInt(6,objectIndex1);
			cstmt.setString(7,String.valueOf(procesType));
			cstmt.setString(8,rights);
			if(mChk == '\0'){
			cstmt.setNull(9,Types.CHAR);
			}
			else {
			cstmt.setString(9,String.valueOf(mChk));
			}	
			if(logGen!= '\0')
			cstmt.setString(10,String.valueOf(logGen));
			else 
			cstmt.setNull(10,Types.CHAR);
			cstmt.registerOutParameter(11,Types.INTEGER);
			// The timeout is looked up by the request's CabinetName, so different cabinets can
			// have different limits for this call.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(input.getValueOf("CabinetName")));
			cstmt.execute();
			status = cstmt.getInt(11);

			outputXml= new StringBuffer();
			outputXml.append(xmlGen.createOutputFile("NGOSetRights"));
			outputXml.append(xmlGen.writeValueOf("Status",String.valueOf(status)));

			// Negative status values are error codes, which JTSDBError turns into message text;
			// zero or positive values produce only the Status element.
			if(status < 0)
				outputXml.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));

			outputXml.append(xmlGen.closeOutputFile("NGOSetRights"));
		}
		catch(SQLException e)
		{
			// Every handler sets a nonzero exitCode, which the finally block turns into a
			// JTSException. A SQL error code of 0 means there is no vendor code, so the message is
			// built from the SQLState instead.
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1003;
			
			if(e.getErrorCode()==0)
				errMsg=new JTSSQLError(e.getSQLState()).getMessage()+ "(SQL State : "+ e.getSQLState()+")";
			else
				errMsg=e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
		
			exitCode=-1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
		
			exitCode=-1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1000;
			errMsg=e.toString();
		}
		catch(Error e)
		{
			exitCode=-1000;
			errMsg=e.toString();
		}
		finally
		{
			try
			{
				// Close errors are ignored so they cannot replace the exit code recorded by the
				// handlers.
				if(cstmt!=null) cstmt.close();
			}catch(Exception e){}
			
			if(exitCode!=0)
				throw new JTSException(exitCode,errMsg);
		}
		
		// Reached only when exitCode stayed 0, which means the try block completed and outputXml
		// holds the full response.
		return outputXml.toString();
	}
}
