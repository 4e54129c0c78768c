/*
 * Updates cabinet properties through PRTChangeCabinetProperty and returns the resulting settings
 * as XML. Optional request values are first read into sentinels, (char)0 for flags and -1 for
 * numbers, and each sentinel is then bound as SQL NULL. After execute, parameter 10 gives the
 * status and parameter 11 a cursor. A negative status yields an Error tag; otherwise each cursor
 * row is written out as tags such as LoginUserRights, CabinetName and SecurityLevel. Caught
 * failures are logged and rethrown as JTSException codes after the statement is closed.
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

public class NGOChangeCabinetProperty extends NGOServerInterface {

	public	String 		execute(Connection conn,XMLParser xmlParserObject,XMLGenerator xmlGeneratorObject)
	throws JTSException {

		StringBuffer FieldValues = null;	
		CallableStatement CstmtObj = null;
		int	errCode = 0;
		String errMsg = null;
		String Status ;
		int	UserDBId	=	0;
		int	status = 0;
		int	SecurityLevel=0; 
		int VolumeIndex = 0;
		char VersionFlag = 0;
		String LockByUser ;
		String LoginUserIndex;
		String LoginUserRights;
		String CabinetName;
		String CabinetType;
		String CreationDateTime;
		String Version;
		String SecLevel;
		String FTSDataBasePath;
		String CabinetLock;
		String ImageVolumeIndex;
		String OwnerInheritance;

		ResultSet RsObj = null;

		try {
			UserDBId = Integer.parseInt(xmlParserObject.getValueOf("UserDBId"));

			String s_EnableFTS = xmlParserObject.getValueOf("EnableFTSFlag");
			// Only the first character of each flag value is kept, and empty input becomes
			// (char)0, which later means NULL. So "Yes" would be sent as "Y".
			char c_EnableFTSFlag = (s_EnableFTS.equals("")) ? ((char) 0) : s_EnableFTS.charAt(0);

			String CabName  = xmlParserObject.getValueOf("CabinetName");
			String s_Level = "";
			s_Level = xmlParserObject.getValueOf("SecurityLevel");
			// -1 marks an absent SecurityLevel; any value of 0 or more is sent as given.
			if (!s_Level.equals(""))
				SecurityLevel =  Integer.parseInt(s_Level);
			else
				SecurityLevel = -1;
			
			String s_VFlag	 = xmlParserObject.getValueOf("VersionFlag");	
			VersionFlag = (s_VFlag.equals("")) ? ((char)0):s_VFlag.charAt(0);		

			String s_VolIndex = "";
			s_VolIndex = xmlParserObject.getValueOf("ImageVolumeIndex");
			// -1 marks an absent ImageVolumeIndex.
			if (!s_VolIndex.equals(""))
				VolumeIndex =  Integer.parseInt(s_VolIndex);
			else 
				VolumeIndex = -1;
			
			String FTSDatabasePath 	= xmlParserObject.getValueOf("FTSDatabasePath");
			String s_CabinetLockFlag		= xmlParserObject.getValueOf("CabinetLockFlag");
			char CabinetLockFlag					= (s_CabinetLockFlag.equals("")) ? ((char)0) : s_CabinetLockFlag.charAt(0);
			String s_OwnerInheritance 		= xmlParserObject.getValueOf("OwnerInheritanceFlag");
			char OwnerInheritanceFlag 	= (s_OwnerInheritance.equals("")) ? ((char)0):s_OwnerInheritance.charAt(0);
			// All inputs are parsed before the statement is prepared. A NumberFormatException
			// above therefore leaves CstmtObj null, and the finally block has nothing to close.
			CstmtObj = conn.prepareCall("{call PRTChangeCabinetProperty(?,?,?,?,?,?,?,?,?,?,?,?)}");

			CstmtObj.setInt(1,UserDBId);
			CstmtObj.setString(2,  DatabaseTransactionServer.hostName);

			if (CabName.equals(""))
				CstmtObj.setNull(3, java.sql.Types.CHAR);
			else
				CstmtObj.setString(3, CabName);

			// The thresholds differ: a SecurityLevel of 0 is passed on, while an ImageVolumeIndex
			// of 0 is sent as NULL, just like -1.
			if (SecurityLevel>=0)
				CstmtObj.setInt(4, SecurityLevel);
			else
				CstmtObj.setNull(4, java.sql.Types.INTEGER);

			if (VersionFlag != (char)0)
				CstmtObj.setString(5, String.valueOf(VersionFlag));
			else
				CstmtObj.setNull(5, java.sql.Types.CHAR);

			if (VolumeIndex>0)
				CstmtObj.setInt(6, VolumeIndex);
			else
				CstmtObj.setNull(6, java.sql.Types.INTEGER);
			
			if (FTSDatabasePath.equals(""))
				CstmtObj.setNull(7, java.sql.Types.CHAR);
			else
				CstmtObj.setString(7, FTSDatabasePath);
			
			if (CabinetLockFlag != (char)0)
				CstmtObj.setString(8, String.valueOf(CabinetLockFlag));
			else
				CstmtObj.setNull(8, java.sql.Types.CHAR);

			if (c_EnableFTSFlag != (char)0)
				CstmtObj.setString(9, String.valueOf(c_EnableFTSFlag));
			else
				CstmtObj.setNull(9, java.sql.Types.CHAR);			
			
			CstmtObj.registerOutParameter(10, java.sql.Types.INTEGER);
			// Parameter 10 returns the status and parameter 11 returns a cursor with the cabinet's
			// current properties. They sit between inputs 9 and 12, matching the placeholder
			// order.
			CstmtObj.registerOutParameter(11, oracle.jdbc.OracleTypes.CURSOR);

			if (OwnerInheritanceFlag != (char)0)
				CstmtObj.setString(12, String.valueOf(OwnerInheritanceFlag));
			else
				CstmtObj.setNull(12, java.sql.Types.CHAR);
 
			// The timeout comes from the server properties for the cabinet name, which is read
			// again from the request.
			int	timeout=ServerProperty.getReference().getQueryTimeout(xmlParserObject.getValueOf("CabinetName"));
		        CstmtObj.setQueryTimeout(timeout);
			 
			CstmtObj.execute(); 

			status = CstmtObj.getInt(10);
			// RsObj stays null on the error path.
			RsObj = null;
			FieldValues   =  new StringBuffer(500); 	   														
			FieldValues.append(xmlGeneratorObject.createOutputFile("NGOChangeCabinetProperty"));
			Status=String.valueOf(status);
			FieldValues.append(xmlGeneratorObject.writeValueOf("Status", Status));

			if (status<0)
				FieldValues.append(xmlGeneratorObject.writeValueOf("Error",(JTSDBError.getMessage(status,conn,UserDBId)))); 
			else {
				RsObj = (ResultSet)CstmtObj.getObject(11);
				if (RsObj != null)
				{
					// Every row writes the whole tag set, so several rows produce repeated groups
					// of tags in row order.
					while(RsObj.next()) {
						LoginUserRights = RsObj.getString(1);
						// wasNull is checked right after each getString, so a NULL column writes
						// null instead of calling trim on null.
						FieldValues.append(xmlGeneratorObject.writeValueOf("LoginUserRights",(RsObj.wasNull() ? null:LoginUserRights.trim())));
						LoginUserIndex = RsObj.getString(2);
						FieldValues.append(xmlGeneratorObject.writeValueOf("LoginUserIndex",(RsObj.wasNull() ? null:LoginUserIndex.trim())));
						LockByUser = RsObj.getString(3);
						FieldValues.append(xmlGeneratorObject.writeValueOf("LockByUser",(RsObj.wasNull() ? null:LockByUser.trim())));
						CabinetName = RsObj.getString(4);
						FieldValues.append(xmlGeneratorObject.writeValueOf("CabinetName",(RsObj.wasNull() ? null:CabinetName.trim())));
						CabinetType = RsObj.getString(5);
						FieldValues.append(xmlGeneratorObject.writeValueOf("CabinetType",(RsObj.wasNull() ? null:CabinetType.trim())));
						CreationDateTime = RsObj.getString(6);
						FieldValues.append(xmlGeneratorObject.writeValueOf("CreationDateTime",(RsObj.wasNull() ? null:CreationDateTime.trim())));
						Version = RsObj.getString(7);
						FieldValues.append(xmlGeneratorObject.writeValueOf("VersionFlag",(RsObj.wasNull() ? null:Version.trim())));
						SecLevel = RsObj.getString(8);
						FieldValues.append(xmlGeneratorObject.writeValueOf("SecurityLevel",(RsObj.wasNull() ? null:SecLevel.trim())));
						FTSDataBasePath = RsObj.getString(9);
						FieldValues.append(xmlGeneratorObject.writeValueOf("FTSDatabasePath",(RsObj.wasNull() ? null:FTSDataBasePath.trim())));
						CabinetLock = RsObj.getString(10); 
						FieldValues.append(xmlGeneratorObject.writeValueOf("CabinetLockFlag",(RsObj.wasNull() ? null:CabinetLock.trim())));
						// Column 12 is read for ImageVolumeIndex and column 13 for
						// OwnerInheritance.
						ImageVolumeIndex = RsObj.getString(12); 
						FieldValues.append(xmlGeneratorObject.writeValueOf("ImageVolumeIndex",(RsObj.wasNull() ? null:ImageVolumeIndex.trim())));
						OwnerInheritance = RsObj.getString(13); 
						FieldValues.append(xmlGeneratorObject.writeValueOf("OwnerInheritance",(RsObj.wasNull() ? null:OwnerInheritance.trim())));
					}
				}
			}
			// The cursor is closed before the closing tag is appended. On the error path RsObj is
			// null, so this step is skipped.
			if(RsObj!=null){
				RsObj.close();
				RsObj= null;
			}
			FieldValues.append(xmlGeneratorObject.closeOutputFile("NGOChangeCabinetProperty"));	
		}
		catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1003;
			// When the driver error code is 0, the text comes from JTSSQLError for the SQL state,
			// with the state appended in parentheses.
			if ( e.getErrorCode() == 0){
				errMsg = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			}
			else
				errMsg	= e.getMessage();
		}
		catch (NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			// No message is recorded for number or null errors, so the JTSException carries only
			// the code.
			errCode	= -1012;
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errCode	= -1001;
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
			// Because the throw sits in the finally block, FieldValues is returned only when
			// errCode is still 0.
			if (errCode	!= 0)
				throw new JTSException(errCode,errMsg);
		}

		return FieldValues.toString();
	}	  
}
