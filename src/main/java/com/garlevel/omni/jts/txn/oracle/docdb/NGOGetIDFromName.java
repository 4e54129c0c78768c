/*
 * Resolves an object name to its numeric index through the stored procedure PRTGetIDFromName and
 * returns the result as XML. execute reads the request fields, turns empty optional fields into
 * SQL NULL binds and runs the call. It then reads the status from out parameter 9 and the index
 * from out parameter 10. The reply holds the status plus either an Error message for a negative
 * status or the ObjectIndex otherwise. Failures in the try are mapped to codes and rethrown as a
 * JTSException once the statement is closed.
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

public class NGOGetIDFromName extends NGOServerInterface 
{

	public String execute(Connection dbConnection, XMLParser InputXml, XMLGenerator OutputXml) throws JTSException
	{
		int iStatus = 0;
		int iObjectIndex = 0;
		int iGroupIndex = 0;
		int iMainGroupIndex = 0;
		int iPageOrder = 0;
		StringBuffer OutBuf = null;
		CallableStatement _GetIDFromName = null;
		int iUserDBId = 0;
		int iErrCode = 0;
		String sErrMsg = null;
		
		try 
		{
		
		iUserDBId = Integer.parseInt(InputXml.getValueOf("UserDBId"));
		
		String sObjectType = InputXml.getValueOf("ObjectType");
		// Only the first character of ObjectType is sent, so "ABC" sends "A"; an empty value
		// becomes char 0, which is bound as NULL below.
		char cObjectType = (sObjectType.equals("") ? ((char) 0):sObjectType.charAt(0));
		
		String sObjectName = InputXml.getValueOf("ObjectName");
		
		String sIndex = InputXml.getValueOf("Index");
		int iIndex = (sIndex.equals("") ? -2 : Integer.parseInt(sIndex));
		
		String sCreatedByAppName = InputXml.getValueOf("CreatedByAppName");
		
		String sPageNo = InputXml.getValueOf("PageNo");
		// An empty PageNo or MainGroupIndex becomes -1, the value the binds below turn into NULL;
		// text that fails to parse ends in code -1012.
		int iPage = (sPageNo.equals("") ? -1 : Integer.parseInt(sPageNo));
		String sMainGroupIndex = InputXml.getValueOf("MainGroupIndex");
		int iMainGroup = (sMainGroupIndex.equals("") ? -1 : Integer.parseInt(sMainGroupIndex));
		_GetIDFromName = dbConnection.prepareCall("{call PRTGetIDFromName(?,?,?,?,?,?,?,?,?,?)}");
		_GetIDFromName.setInt(1,iUserDBId);
		_GetIDFromName.setString(2,DatabaseTransactionServer.hostName);
		if(cObjectType != ((char) 0))
			_GetIDFromName.setString(3,String.valueOf(cObjectType));
		else
			_GetIDFromName.setNull(3,java.sql.Types.CHAR);
		// ObjectName has no empty check: it is trimmed and bound as it is.
		_GetIDFromName.setString(4,sObjectName.trim());	
		if(iIndex != -1)
			_GetIDFromName.setInt(5,iIndex);		
		else
			_GetIDFromName.setNull(5,java.sql.Types.INTEGER);
		// CreatedByAppName is trimmed only when it is not empty; an empty value is bound as NULL.
		if(!sCreatedByAppName.equals(""))
			_GetIDFromName.setString(6,sCreatedByAppName.trim());
		else
			_GetIDFromName.setNull(6,java.sql.Types.CHAR);		
		if(iPage != -1)
			_GetIDFromName.setInt(7,iPage);
		else
			_GetIDFromName.setNull(7,java.sql.Types.INTEGER);	

		if(iMainGroup != -1)
			_GetIDFromName.setInt(8,iMainGroup);
		else
			_GetIDFromName.setNull(8,java.sql.Types.INTEGER);	

		_GetIDFromName.registerOutParameter(9,java.sql.Types.INTEGER);		
		_GetIDFromName.registerOutParameter(10,java.sql.Types.INTEGER);
		// The timeout comes from the per-cabinet setting in ServerProperty and is counted in
		// seconds.
		_GetIDFromName.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(InputXml.getValueOf("CabinetName")));
			
		_GetIDFromName.execute();		
		iStatus = _GetIDFromName.getInt(9);
		
		iObjectIndex = _GetIDFromName.getInt(10);
		
		OutBuf = new StringBuffer(50);
		OutBuf.append(OutputXml.createOutputFile("NGOGetIDFromName"));
		OutBuf.append(OutputXml.writeValueOf("Status", String.valueOf(iStatus)));
		// Both out parameters are always read, but ObjectIndex reaches the reply only when the
		// status is zero or above.
		if(iStatus < 0)
			OutBuf.append(OutputXml.writeValueOf("Error",JTSDBError.getMessage(iStatus,dbConnection,iUserDBId)));
		else
			OutBuf.append(OutputXml.writeValueOf("ObjectIndex", String.valueOf(iObjectIndex)));
		OutBuf.append(OutputXml.closeOutputFile("NGOGetIDFromName"));
		}
		
		catch(SQLException e)
		{
			// A SQL error with vendor code 0 is described through JTSSQLError together with its
			// SQLState; any other error code uses the driver's message.
			iErrCode = -1003;
			if(e.getErrorCode()==0)
				sErrMsg = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			else
				sErrMsg = e.getMessage();
		}
		catch(NumberFormatException e) 
		{
			iErrCode = -1012;
		}
		catch(NullPointerException e)
		{
			iErrCode = -1001;
		}
		catch(Exception e)
		{
			iErrCode = -1000;
			sErrMsg = e.toString();
		}
		catch(Error e)
		{
			iErrCode = -1000;
			sErrMsg = e.toString();
		}
		finally 
		{
			try
			{
				if(_GetIDFromName != null) _GetIDFromName.close();
				_GetIDFromName = null;
			}
			catch(Exception ex){}
			// The exception is thrown only after the close, so the return below runs only on
			// success.
			if(iErrCode != 0)
				throw(new JTSException(iErrCode,sErrMsg));
		}
		
	return OutBuf.toString();
}
}
