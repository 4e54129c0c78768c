/*
 * Sets the auto-password flag for users, provided the caller is allowed to. PRTCheckUser validates
 * the session and returns the user's index and a status. A status of 0 then needs a membership row
 * in PDBGroupMember. If both checks pass, AutoPassword in PDBUserConfig is updated and read back.
 * The reply is XML with either an Error or the AutoPassword element, always followed by Status.
 * Failures are turned into a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOSetAutoPassword extends NGOServerInterface {

	public String execute(Connection p_objCon,
			XMLParser p_objXMLParser,
			XMLGenerator p_objXMLGenerator) throws JTSException {
		
		StringBuffer objInputXMLBuf=null;
		CallableStatement objCstmt = null;
		String strErrMsg = null;
		ResultSet objResultSet = null;
		Statement objStmt = null;
		int nErrCode = 0;
		int nStatus = 0;
		try {
			
			objCstmt = p_objCon.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			
			// A non-numeric UserDBId throws NumberFormatException, which is reported as code
			// -1012.
			int nUserDbId= Integer.parseInt(p_objXMLParser.getValueOf("UserDBId"));
			objCstmt.setInt(1, nUserDbId);
			objCstmt.setString(2, DatabaseTransactionServer.hostName);
			objCstmt.registerOutParameter(3, Types.INTEGER);
			objCstmt.registerOutParameter(4, Types.INTEGER);
			objCstmt.registerOutParameter(5, Types.INTEGER);
			
			objCstmt.execute();

			int nUserIndex 	= objCstmt.getInt(3);
			// The fourth out parameter is read but not used.
			objCstmt.getInt(4);
			nStatus 		= objCstmt.getInt(5);
			// Anything other than Y, in any case and with surrounding spaces, becomes N: " y "
			// gives "Y", while "yes" or an empty value gives "N".
			String strAutoPassword = p_objXMLParser.getValueOf("AutoPassword").trim().toUpperCase();
			
			if(!strAutoPassword.equalsIgnoreCase("Y"))
				strAutoPassword = "N";
			
			objInputXMLBuf = new StringBuffer(100);
			objInputXMLBuf.append(p_objXMLGenerator.createOutputFile("NGOSetAutoPassword"));
			
			
			objStmt = p_objCon.createStatement();	
			//check whether the user is a member of group 2
			
			if(nStatus == 0)
			{
				objResultSet = objStmt.executeQuery(" SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " + nUserIndex );

				// A missing membership row turns a successful check into status -50012, so the
				// Error branch below reports it.
				if (!objResultSet.next())
					nStatus = -50012;
				if (objResultSet != null)
					objResultSet.close();
			}
			
			
			if (nStatus < 0) 	{
				objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(nStatus,p_objCon,nUserDbId)));
			}
			else {
				objStmt.executeUpdate("Update PDBUserConfig set AutoPassword = '" + strAutoPassword + "'");
				objResultSet = objStmt.executeQuery(" SELECT AutoPassword FROM PDBUserConfig ");

				// If no row comes back, the normalized input value is returned instead. A SQL NULL
				// column would be written as the text "null" by String.valueOf.
				if(objResultSet.next()){
					strAutoPassword = objResultSet.getString(1);
				}
				objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("AutoPassword", String.valueOf(strAutoPassword)  ));
			}
			strErrMsg = null;

			if(objResultSet != null ) 
				objResultSet.close();

			if(objStmt != null)
				objStmt.close();

			if(objCstmt != null)
				objCstmt.close();

		} catch(SQLException objSQLException) {
			DatabaseTransactionServer.errorlog.debug("",objSQLException);
			nErrCode = -1003;
			// An error code of 0 means the driver gave no vendor code, so the message is built
			// from the SQL state instead.
			if(objSQLException.getErrorCode()==0){ 
				JTSSQLError objJTSSQLError = new JTSSQLError(objSQLException.getSQLState());
				strErrMsg	=objJTSSQLError.getMessage()+"(SQL State : "+objSQLException.getSQLState()+")";
			}
			else
				strErrMsg = objSQLException.getMessage();
			
		}
		catch(NumberFormatException objNumberFormatException) {
			DatabaseTransactionServer.errorlog.debug("",objNumberFormatException);
			nErrCode = -1012;
		}
		catch(NullPointerException objNullPointerException) {
			DatabaseTransactionServer.errorlog.debug("",objNullPointerException);
			nErrCode = -1001;
		}
		catch(Exception objException) {
			DatabaseTransactionServer.errorlog.debug("",objException);
			nErrCode = -1000;
			strErrMsg = objException.toString();
		}
		catch(Error e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nErrCode = -1000;
			strErrMsg = e.toString();
		}
		finally {
			try	{
				if(objResultSet != null)
					objResultSet.close();
				if(objStmt != null)
					objStmt.close();
				if(objCstmt != null)
					objCstmt.close();
				
				// Status is written here, after Error or AutoPassword, so it comes last in the
				// reply. It carries -50012 when the membership check failed. Any exception from
				// the closes or appends in this block is ignored.
				objInputXMLBuf.append(p_objXMLGenerator.writeValueOf("Status", String.valueOf(nStatus)));
				objInputXMLBuf.append(p_objXMLGenerator.closeOutputFile("NGOSetAutoPassword"));
				
			} catch(Exception e) {}
			if(nErrCode != 0)
				throw new JTSException(nErrCode,strErrMsg);
		}

	
		return objInputXMLBuf.toString();
	}
	
}
