/*
 * Sends address lists and their members to the stored procedure PRTModifyAddressLists. The request
 * XML is walked by character offsets: each AddressListMembers block gives ListIndex Char255
 * ListName Char248. Each User inside it gives ObjectType, ObjectIndex and ObjectName joined by
 * Char255 and ended by Char252, and Char246 closes the list. The result holds one Status element
 * per returned row, plus an Error message when the last row's code is negative. Exceptions become
 * numbered JTSExceptions thrown from finally.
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

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOModifyAddressLists extends NGOServerInterface
{
	public NGOModifyAddressLists()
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
			int userDBId 				= Integer.parseInt(ngXMLParser.getValueOf("UserDBId"));
			int nNoOfAddressLists 		= ngXMLParser.getNoOfFields("AddressListMembers");
			
			executeCS = jtsConn.prepareCall("exec PRTModifyAddressLists ?,?,?");
			executeCS.setInt(1,userDBId);
			executeCS.setString(2,DatabaseTransactionServer.hostName);
			
			int lastEndIndex = 0, lastUserEndIndex;
			int xParseIndex  = 0;
			// each list: index Char255 name Char248, then its users (fields Char255, records Char252), closed by Char246
			StringBuffer listBuff = new StringBuffer();
			for(int nCtr=0;nCtr<nNoOfAddressLists;nCtr++)
			{
				// Each search starts at the previous block's end offset, so iteration n finds the
				// n-th AddressListMembers block. Its start and end offsets bound every value read
				// for that list.
				xParseIndex = ngXMLParser.getStartIndex("AddressListMembers",lastEndIndex,0);
				lastEndIndex = ngXMLParser.getEndIndex("AddressListMembers",xParseIndex,0);
				
				listBuff.append(ngXMLParser.getValueOf("ListIndex",xParseIndex,lastEndIndex));
				listBuff.append(JTSConstant.Char255);
				listBuff.append(ngXMLParser.getValueOf("ListName",xParseIndex,lastEndIndex));
				listBuff.append(JTSConstant.Char248);

				// Users are counted only between this list's start and end, so User tags in other
				// lists are excluded.
				int nNoOfUsers 			= ngXMLParser.getNoOfFields("User",xParseIndex,lastEndIndex);
				// The user cursor starts again at the list's start offset for each list.
				lastUserEndIndex = xParseIndex;
				for(int nUserCtr=0;nUserCtr<nNoOfUsers;nUserCtr++)
				{
					// User searches stop at the list's end offset, and each one resumes after the
					// previous User's end.
					int userStartIndex = ngXMLParser.getStartIndex("User",lastUserEndIndex,lastEndIndex);
					lastUserEndIndex = ngXMLParser.getEndIndex("User",userStartIndex,lastEndIndex);

					listBuff.append(ngXMLParser.getValueOf("ObjectType",userStartIndex,lastUserEndIndex));
					listBuff.append(JTSConstant.Char255);
					listBuff.append(ngXMLParser.getValueOf("ObjectIndex",userStartIndex,lastUserEndIndex));
					listBuff.append(JTSConstant.Char255);
					listBuff.append(ngXMLParser.getValueOf("ObjectName",userStartIndex,lastUserEndIndex));
					listBuff.append(JTSConstant.Char252);
				}
				// Char246 is written even for a list with no users. For example, a list with two
				// users becomes index Char255 name Char248 u1 Char252 u2 Char252 Char246.
				listBuff.append(JTSConstant.Char246);
			}
			// An empty buffer (no lists) sends SQL NULL. Otherwise the data is streamed as
			// characters with its exact length.
			if(listBuff.length() == 0)
				executeCS.setNull(3,Types.LONGVARCHAR);
			else
				executeCS.setCharacterStream(3,new StringReader(listBuff.toString()),listBuff.length());
			
			executeCS.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(ngXMLParser.getValueOf("CabinetName")));	
			executeCS.execute();
			ngXMLOut = new StringBuffer(500);
			ngXMLOut.append(ngXMLGen.createOutputFile("NGOModifyAddressLists"));
			ResultSet resultSet 		= null;
			int nReturnCode 			= 0;
			String errorData 			= "";			
			resultSet = executeCS.getResultSet();
			if(resultSet!=null)
			{
				// Every row adds its own Status element, while nReturnCode keeps only the last
				// row's value for the Error check.
				while(resultSet.next())
				{
					nReturnCode = resultSet.getInt(1);
					ngXMLOut.append(ngXMLGen.writeValueOf("Status",String.valueOf(nReturnCode)));
				}			
			}		
			if(nReturnCode < 0)
				ngXMLOut.append(ngXMLGen.writeValueOf("Error",JTSDBError.getMessage(nReturnCode,jtsConn,userDBId)));

			ngXMLOut.append(ngXMLGen.closeOutputFile("NGOModifyAddressLists"));
			executeCS.close();
			// Nulling after the close here leaves the finally block with nothing to close on
			// success.
			executeCS = null;
		}
		catch(java.sql.SQLException jtsSQLEx)
		{
			DatabaseTransactionServer.errorlog.debug("", jtsSQLEx);
			returnCode = -1003;
			// A zero vendor code with SQL state 08S01 gets a mapped message; any other failure
			// carries the driver's message.
			if(jtsSQLEx.getErrorCode()==0 && "08S01".equalsIgnoreCase(jtsSQLEx.getSQLState()))
				errorMessage = new JTSSQLError(jtsSQLEx.getSQLState()).getMessage() + "(SQL State : " + jtsSQLEx.getSQLState() + ")";
			else
				errorMessage = jtsSQLEx.getMessage(); 
		}
		catch(java.lang.NumberFormatException jtsNFEx)
		{
			DatabaseTransactionServer.errorlog.debug("", jtsNFEx);
			// A non-numeric UserDBId maps to -1012 without a message.
			returnCode = -1012; 
		}
		catch(java.lang.NullPointerException jtsNPEx)
		{
			DatabaseTransactionServer.errorlog.debug("", jtsNPEx);
			returnCode = -1001; 
		}
		catch (java.lang.Exception jtsEx)
		{	
			DatabaseTransactionServer.errorlog.debug("", jtsEx);
			returnCode = -1000;
			errorMessage = jtsEx.toString();
		}
		catch(Error jtsEr)
		{
			// A thrown Error is reported as -1000 with its text and is not logged.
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
