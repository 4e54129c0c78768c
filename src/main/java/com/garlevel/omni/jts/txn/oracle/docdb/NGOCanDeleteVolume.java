/*
 * Asks the database whether a volume can be deleted by calling PRTCanDeleteVolume with the user
 * database id, the host name and the VolumeIndex. It then reads the integer status from parameter
 * 4 and the flag from parameter 5. The reply XML carries Status plus either an Error message for a
 * negative status or the trimmed DeleteVolumeFlag. Failures are logged and, once the statement is
 * closed, rethrown as a JTSException with a numeric code.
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

public class NGOCanDeleteVolume extends NGOServerInterface {

	public String execute(Connection conn,XMLParser xmlParserObject,XMLGenerator xmlGeneratorObject)
	throws JTSException {

		String Status;
		String DeleteVolumeFlag   =  null;
		int	UserDBId         =  0;
		int	status           =  0;
		int	VolumeIndex      =  0;
		StringBuffer FieldValues   =  null;
		CallableStatement CstmtObj = null;
		int	errCode				=	0;
		String errMsg				=	null;

		try {
			CstmtObj=conn.prepareCall("{call PRTCanDeleteVolume(?,?,?,?,?)}");

			UserDBId = Integer.parseInt(xmlParserObject.getValueOf("UserDBId"));
			CstmtObj.setInt(1,UserDBId);
			CstmtObj.setString(2,  DatabaseTransactionServer.hostName);

			// VolumeIndex is required: an empty or non-numeric value fails parseInt and ends the
			// call with -1012.
			VolumeIndex = Integer.parseInt(xmlParserObject.getValueOf("VolumeIndex"));
			CstmtObj.setInt(3,VolumeIndex);

			CstmtObj.registerOutParameter(4, java.sql.Types.INTEGER);
			CstmtObj.registerOutParameter(5, java.sql.Types.CHAR);

			String CabinetName = xmlParserObject.getValueOf("CabinetName");
			int	timeout=ServerProperty.getReference().getQueryTimeout(CabinetName);
		        CstmtObj.setQueryTimeout(timeout);
			CstmtObj.execute();
			status=CstmtObj.getInt(4);
			FieldValues   =  new StringBuffer(500); 	   														
			FieldValues.append(xmlGeneratorObject.createOutputFile("NGOCanDeleteVolume"));	
			Status = String.valueOf(status);
			FieldValues.append(xmlGeneratorObject.writeValueOf("Status", Status));
			if (status<0)
				FieldValues.append(xmlGeneratorObject.writeValueOf("Error",(JTSDBError.getMessage(status,conn,UserDBId))));
			else {
				// The CHAR out parameter is read only on success, and it is trimmed because CHAR
				// values may be space-padded.
				DeleteVolumeFlag = CstmtObj.getString(5);
				FieldValues.append(xmlGeneratorObject.writeValueOf("DeleteVolumeFlag",DeleteVolumeFlag.trim()));
			}
			FieldValues.append(xmlGeneratorObject.closeOutputFile("NGOCanDeleteVolume"));

		}
		catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1003;
			// When the driver reports error code 0, the message comes from JTSSQLError, keyed by
			// SQL state, with the state appended in parentheses. Otherwise the driver's own
			// message is used.
			if ( e.getErrorCode() == 0){
				errMsg = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			}
			else 
				errMsg	= e.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1012;
			errMsg	= e.toString();
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1001;
			errMsg	= e.toString();
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1000;
			errMsg	= e.toString();
		}
		catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1000;
			errMsg	= e.toString();
		}
		finally {
			try {
				if(CstmtObj != null){
					CstmtObj.close();
					CstmtObj = null;
				}
			}catch(Exception e){}
			// This throws from the finally block, so the method returns XML only when no handler
			// has set errCode.
			if (errCode != 0)
				throw new JTSException(errCode,errMsg);
		}

		return FieldValues.toString();
	}
}
