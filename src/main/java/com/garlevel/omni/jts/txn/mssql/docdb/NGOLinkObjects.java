/*
 * Links objects to notes through the stored procedure PRTLinkObjects. Each LinkObject entry in the
 * request is turned into one record: NoteIndex, ObjectIndex, ObjectType and NoteNo joined by
 * Char255 and ended by Char252. The joined string is passed along with the user id and host name.
 * The first column of the last returned row becomes the Status, and a negative value adds an Error
 * message. Exceptions become numbered JTSExceptions thrown from finally.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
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

public class NGOLinkObjects extends NGOServerInterface
{
	public NGOLinkObjects()
	{
		super();
	}


	public String execute(Connection jtsConn,XMLParser ngXMLParser,XMLGenerator ngXMLGen)  throws JTSException
	{
		StringBuffer ngXMLOut			= null;
		CallableStatement executeCS 	= null;
		int returnCode 					= 0;
		String errorMessage 			= null;

		try
		{
			int userDBId 					= Integer.parseInt(ngXMLParser.getValueOf("UserDBId"));
			// This count sets how many records are read. The parser's first-value and next-value
			// calls then walk the repeated tags in document order.
			int nNoOfLinkObjects 			= ngXMLParser.getNoOfFields("LinkObject");
			// fields are separated by Char255, records by Char252
			StringBuffer linkObjBuf 			= new StringBuffer();			
			String objectIndex 				= ngXMLParser.getFirstValueOf("ObjectIndex");
			// The first record uses getFirstValueOf and the loop uses getNextValueOf. So for 3
			// link objects, one record is built here and the loop runs 2 times. The tag reads must
			// stay in this order for the fields of one record to line up.
			if(nNoOfLinkObjects > 0)
			{
			linkObjBuf.append(ngXMLParser.getFirstValueOf("NoteIndex"));
			linkObjBuf.append(JTSConstant.Char255);
			linkObjBuf.append(objectIndex);
			linkObjBuf.append(JTSConstant.Char255);
			linkObjBuf.append(ngXMLParser.getFirstValueOf("ObjectType"));
			linkObjBuf.append(JTSConstant.Char255);
			linkObjBuf.append(ngXMLParser.getFirstValueOf("NoteNo"));
			linkObjBuf.append(JTSConstant.Char252);
			}

			String tempObjectIndex = "";
			for(int nCtr=0;nCtr<(nNoOfLinkObjects-1);nCtr++)
			{
				tempObjectIndex = ngXMLParser.getNextValueOf("ObjectIndex");

				linkObjBuf.append(ngXMLParser.getNextValueOf("NoteIndex"));
				linkObjBuf.append(JTSConstant.Char255);
				linkObjBuf.append(tempObjectIndex);
				linkObjBuf.append(JTSConstant.Char255);
				linkObjBuf.append(ngXMLParser.getNextValueOf("ObjectType"));
				linkObjBuf.append(JTSConstant.Char255);
				linkObjBuf.append(ngXMLParser.getNextValueOf("NoteNo"));
				linkObjBuf.append(JTSConstant.Char252);
			}

			executeCS = jtsConn.prepareCall("exec PRTLinkObjects ?,?,?");

			executeCS.setInt(1,userDBId);
			executeCS.setString(2,DatabaseTransactionServer.hostName);
			// With no LinkObject entries the buffer is empty and the procedure receives SQL NULL
			// instead of an empty string.
			if(linkObjBuf.length() == 0)
				executeCS.setNull(3,Types.LONGVARCHAR);
			else
				executeCS.setString(3,linkObjBuf.toString());
			executeCS.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(ngXMLParser.getValueOf("CabinetName")));

			executeCS.execute();
			ngXMLOut = new StringBuffer(500);

			ngXMLOut.append(ngXMLGen.createOutputFile("NGOLinkObjects"));

			ResultSet resultSet = null;
			int nReturnCode = 0;
			resultSet = executeCS.getResultSet();
			// Each row overwrites nReturnCode, so only the last row counts. With no result set or
			// no rows, Status is 0.
			if(resultSet!=null)
			{
				while(resultSet.next())
					nReturnCode = resultSet.getInt(1);
			}
			ngXMLOut.append(ngXMLGen.writeValueOf("Status",String.valueOf(nReturnCode)));

			if(nReturnCode < 0)
				ngXMLOut.append(ngXMLGen.writeValueOf("Error",JTSDBError.getMessage(nReturnCode,jtsConn,userDBId)));

			ngXMLOut.append(ngXMLGen.closeOutputFile("NGOLinkObjects"));
			// Closing and nulling here on success leaves nothing for the finally block to close.
			executeCS.close();
			executeCS = null;
		}
		catch(java.sql.SQLException jtsSQLEx)
		{
			DatabaseTransactionServer.errorlog.debug("",jtsSQLEx);
			returnCode = -1003;
			// A zero vendor code gets the JTSSQLError text for the SQL state. A non-zero code uses
			// the driver's message.
			if(jtsSQLEx.getErrorCode()==0)
				errorMessage = new JTSSQLError(jtsSQLEx.getSQLState()).getMessage() + "(SQL State : " + jtsSQLEx.getSQLState() + ")";
			else
				errorMessage = jtsSQLEx.getMessage();
    	}
		catch(java.lang.NumberFormatException jtsNFEx)
		{
			DatabaseTransactionServer.errorlog.debug("",jtsNFEx);
			// A non-numeric UserDBId ends up here with code -1012 and no message.
			returnCode = -1012;
		}
		catch(java.lang.NullPointerException jtsNPEx)
		{
			DatabaseTransactionServer.errorlog.debug("",jtsNPEx);
			returnCode = -1001;
		}
		catch (java.lang.Exception jtsEx)
		{
			DatabaseTransactionServer.errorlog.debug("",jtsEx);
			returnCode = -1000;
			errorMessage = jtsEx.toString();
		}
		catch (Error jtsEr)
		{
			returnCode = -1000;
			errorMessage = jtsEr.toString();
		}
		finally
		{
			try
			{
				if(executeCS!=null)
				{
					executeCS.close();
					executeCS = null;
				}
			}catch(Exception e){}
			// A non-zero code throws from finally, so the return below runs only on success.
			if(returnCode != 0)
				throw new JTSException(returnCode,errorMessage);
		}
		return ngXMLOut.toString();
	}
}
