/*
 * Looks up the groups a user belongs to by calling the stored procedure PRTGetGroupsOfUser and
 * turns the result into an XML reply. The single execute method parses UserDBId and UserIndex from
 * the request and binds them together with the server host name. It runs the call, reads the
 * integer status from out parameter 4 and, when that status is not negative, walks the cursor in
 * out parameter 5 to write one Group element per row. Any exception in the try is mapped to a
 * numeric code, and the finally block closes the statement and then rethrows it as a JTSException.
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

public class NGOGetGroupsOfUser extends NGOServerInterface 
{

	public String execute(Connection dbConnection, XMLParser InputXml, XMLGenerator OutputXml) throws JTSException
	{
		int iStatus = 0;
		ResultSet OutputSet = null;
		ResultSet _GetGroupsOfUserSet = null;
		StringBuffer OutBuf = null;
		StringBuffer OutputSetBuf = null;
		CallableStatement _GetGroupsOfUserQuery = null;
		int _UserDBId = 0;
		int _UserIndex = 0;
		int iErrCode = 0;
		String sErrMsg = null;
		
		try 
		{
		// Both parse calls sit inside the try, so a non-numeric UserDBId or UserIndex ends in code
		// -1012 rather than escaping as a NumberFormatException.
		_UserDBId = Integer.parseInt(InputXml.getValueOf("UserDBId"));
		_UserIndex = Integer.parseInt(InputXml.getValueOf("UserIndex"));
		
		_GetGroupsOfUserQuery = dbConnection.prepareCall("{call PRTGetGroupsOfUser(?,?,?,?,?)}");
		_GetGroupsOfUserQuery.setInt(1,_UserDBId);
		_GetGroupsOfUserQuery.setString(2,DatabaseTransactionServer.hostName);
		// Any UserIndex of zero or below binds SQL NULL for parameter 3, so UserIndex 0 and
		// UserIndex -5 are sent the same way.
		if(_UserIndex > 0)
			_GetGroupsOfUserQuery.setInt(3,_UserIndex);
		else
			_GetGroupsOfUserQuery.setNull(3,java.sql.Types.SMALLINT);
		
		_GetGroupsOfUserQuery.registerOutParameter(4,java.sql.Types.INTEGER);
		// Parameter 5 is an Oracle REF CURSOR that is read back with getObject after execute,
		// which ties this call to the oracle.jdbc driver classes.
		_GetGroupsOfUserQuery.registerOutParameter(5,oracle.jdbc.OracleTypes.CURSOR);
		
		// The timeout is looked up per cabinet from ServerProperty and, per JDBC, is counted in
		// seconds.
		_GetGroupsOfUserQuery.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(InputXml.getValueOf("CabinetName")));
		_GetGroupsOfUserQuery.execute();

		boolean out = false;
		iStatus = _GetGroupsOfUserQuery.getInt(4);
		int iCount=0;
		String sTemp = null;

		OutputSet = null;
		
		OutBuf = new StringBuffer(500);
		OutBuf.append(OutputXml.createOutputFile("NGOGetGroupsOfUser"));
		OutBuf.append(OutputXml.writeValueOf("Status", String.valueOf(iStatus)));
		// A negative status means the procedure reported a failure, so the reply carries Error
		// text from JTSDBError and neither Groups nor NoOfGroups is written.
		if(iStatus < 0)
			OutBuf.append(OutputXml.writeValueOf("Error",JTSDBError.getMessage(iStatus,dbConnection,_UserDBId)));
		else
		{
			_GetGroupsOfUserSet = (ResultSet)_GetGroupsOfUserQuery.getObject(5);
				// If the driver returns no cursor, the Groups element is omitted but NoOfGroups is
				// still written, as 0.
				if(_GetGroupsOfUserSet !=null) {
					OutBuf.append("<Groups>\n");
					while(_GetGroupsOfUserSet.next()) 
					{
						iCount++;
						OutBuf.append("<Group>\n");
						OutBuf.append(OutputXml.writeValueOf("GroupIndex", String.valueOf(_GetGroupsOfUserSet.getInt(1))));
						OutBuf.append(OutputXml.writeValueOf("MainGroupIndex", String.valueOf(_GetGroupsOfUserSet.getShort(2))));
						sTemp = _GetGroupsOfUserSet.getString(3);
						// getString has to come before wasNull, which reports on the last column
						// read; a NULL column is written as null and any other value is trimmed.
						OutBuf.append(OutputXml.writeValueOf("GroupName", _GetGroupsOfUserSet.wasNull()?null:sTemp.trim()));
						sTemp = _GetGroupsOfUserSet.getString(4);
						OutBuf.append(OutputXml.writeValueOf("CreationDateTime", _GetGroupsOfUserSet.wasNull()?null:sTemp.trim()));
						sTemp = _GetGroupsOfUserSet.getString(5);
						OutBuf.append(OutputXml.writeValueOf("ExpiryDateTime", _GetGroupsOfUserSet.wasNull()?null:sTemp.trim()));
						sTemp = _GetGroupsOfUserSet.getString(6);
						OutBuf.append(OutputXml.writeValueOf("Privileges", _GetGroupsOfUserSet.wasNull()?null:sTemp.trim()));
						OutBuf.append(OutputXml.writeValueOf("OwnerIndex", String.valueOf(_GetGroupsOfUserSet.getInt(7))));
						sTemp = _GetGroupsOfUserSet.getString(8);
						// GroupType keeps only the first character of column 8, and a NULL column
						// becomes the character '0'.
						OutBuf.append(OutputXml.writeValueOf("GroupType", String.valueOf(_GetGroupsOfUserSet.wasNull()?'0':sTemp.charAt(0))));
						sTemp = _GetGroupsOfUserSet.getString(9);
						OutBuf.append(OutputXml.writeValueOf("Comment", _GetGroupsOfUserSet.wasNull()?null:sTemp.trim()));
						sTemp = _GetGroupsOfUserSet.getString(10);
						OutBuf.append(OutputXml.writeValueOf("OwnerName", _GetGroupsOfUserSet.wasNull()?null:sTemp.trim()));
						sTemp = _GetGroupsOfUserSet.getString(11);	
						OutBuf.append(OutputXml.writeValueOf("ParentGroupIndex", _GetGroupsOfUserSet.wasNull()?null:sTemp.trim()));
						OutBuf.append("</Group>\n");
						}
						OutBuf.append("</Groups>\n");
						_GetGroupsOfUserSet.close();
						_GetGroupsOfUserSet = null;
			}
			// iCount counts the Group elements written, so a cursor with three rows gives
			// NoOfGroups 3.
			OutBuf.append(OutputXml.writeValueOf("NoOfGroups", String.valueOf(iCount)));
		}
		OutBuf.append(OutputXml.closeOutputFile("NGOGetGroupsOfUser"));
		OutputSetBuf = null;
		
		}
		
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrCode = -1003;
			if(e.getErrorCode()==0)
				sErrMsg = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			else
				sErrMsg = e.getMessage();
		}
		catch(NumberFormatException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrCode = -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrCode = -1000;
			sErrMsg = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			iErrCode = -1000;
			sErrMsg = e.toString();
		}
		finally 
		{
			try
			{
				// Errors raised while closing are swallowed, so the code stored by the catch
				// blocks is the one that gets thrown.
				if(_GetGroupsOfUserQuery != null) _GetGroupsOfUserQuery.close();
				_GetGroupsOfUserQuery = null;
			}
			catch(Exception ex){}
			// Because the exception is thrown from finally, the return below runs only on success,
			// when OutBuf has been built.
			if(iErrCode != 0)
				throw(new JTSException(iErrCode,sErrMsg));
		}
		
	return OutBuf.toString();
}
}
