/*
 * Handles a request to add, modify or delete one row of PDBServiceType. The caller is first
 * checked through the PRTCheckUser procedure and then by membership of group 2 in PDBGroupMember.
 * execute turns auto-commit off and reads ProcessType and a nested ServiceTypeInfo XML block, then
 * runs the chosen branch as one transaction. It builds an XML reply holding a Status element, plus
 * the stored row after an add or modify. Rule failures roll back and return a reply with a
 * negative code and its message, while caught exceptions roll back and are rethrown as
 * JTSException carrying a status code.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOProcessServiceTypes extends NGOServerInterface
{
	@Override
	public String execute (Connection con, XMLParser input, XMLGenerator output) throws JTSException
	{
		StringBuffer outputXML = null;
		CallableStatement stmtCheckUser = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int errorCode = 0;
		String errorMsg = null;
		int status = 0;
		String var = null;
		boolean bAutoCommit = false;
		char processType = 'X';
		int serviceTypeId = 0;
		String serviceTypeInfo = null;
		String serviceTypeName = null;
		String serviceTypeDescription = null;
		String className = null;
		String commonInfo = null;
		String clientData = null;
		char deleteCascade = 'N';
		try 
		{
			// The entry auto-commit setting is kept so finally can restore it; with it off, every
			// check and write below belongs to one transaction that each failure path rolls back.
			bAutoCommit = con.getAutoCommit();
			if(bAutoCommit) con.setAutoCommit(false);
			// A non-numeric UserDBId throws NumberFormatException, which the handler below maps to
			// status -1012.
			int userDbId = Integer.parseInt(input.getValueOf("UserDBId"));
			
			//user validation
			stmtCheckUser = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			stmtCheckUser.setInt(1, userDbId);
			stmtCheckUser.setString(2, DatabaseTransactionServer.hostName);
			// Out parameter 3 returns the user index used in the group check and 5 returns the
			// error code; parameter 4 is registered but never read.
			stmtCheckUser.registerOutParameter(3,Types.INTEGER);
			stmtCheckUser.registerOutParameter(4,Types.INTEGER);
			stmtCheckUser.registerOutParameter(5,Types.INTEGER);
			stmtCheckUser.execute();
			int userIndex = stmtCheckUser.getInt(3);
			errorCode = stmtCheckUser.getInt(5);
			// The reply is only started once the user check has run, so any exception thrown
			// earlier leaves it null; that is harmless because a non-zero status makes finally
			// throw before the final return.
			outputXML = new StringBuffer(100);
			outputXML.append(output.createOutputFile("NGOProcessServiceTypes"));
			if(errorCode < 0){												
                con.rollback();
				outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
                outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(errorCode)));
                outputXML.append(output.closeOutputFile("NGOProcessServiceTypes"));
                return outputXML.toString();
            }
			// The caller passes only with a membership row for group index 2; with no such row the
			// request ends with -50012.
			String query = "SELECT 1 FROM PDBGroupMember WHERE UserIndex = ? AND GroupIndex = 2";
			stmt = con.prepareStatement(query);
			stmt.setInt(1, userIndex);
			rs = stmt.executeQuery();
			if(rs != null){
				if(!rs.next()){
					errorCode = -50012;
					con.rollback();
					outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
					outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(errorCode)));
					outputXML.append(output.closeOutputFile("NGOProcessServiceTypes"));
					return outputXML.toString();
				}				
				rs.close();
				rs = null;
			}
			if(stmt != null){
				stmt.close();
				stmt = null;
			}
			// Only the first character of the trimmed, upper-cased ProcessType counts, so "
			// modify " gives 'M'. An empty value leaves the default 'X', which the check below
			// rejects with -50074.
			var = input.getValueOf("ProcessType");
			var = var.trim().toUpperCase();
			if(!var.equals("")) processType = var.charAt(0);			
			if(processType!='A' && processType!='M' && processType!='D')
			{
				errorCode = -50074;
				con.rollback();
                outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
                outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(errorCode)));
                outputXML.append(output.closeOutputFile("NGOProcessServiceTypes"));
                return outputXML.toString();
			}			
	
			// ServiceTypeInfo is parsed as its own XML document. A missing ServiceTypeId becomes
			// 0, and non-numeric text throws NumberFormatException.
			serviceTypeInfo = input.getValueOf("ServiceTypeInfo");
			XMLParser xmlParserServiceTypeInfo = new XMLParser(serviceTypeInfo);
			var = xmlParserServiceTypeInfo.getValueOf("ServiceTypeId");
			if(var.equals("")) var = "0";
			serviceTypeId = Integer.parseInt(var);
			serviceTypeName = xmlParserServiceTypeInfo.getValueOf("ServiceTypeName");
			serviceTypeDescription = xmlParserServiceTypeInfo.getValueOf("ServiceTypeDescription");
			className = xmlParserServiceTypeInfo.getValueOf("Class");
			commonInfo = xmlParserServiceTypeInfo.getValueOf("CommonInfo");
			clientData = xmlParserServiceTypeInfo.getValueOf("ClientData");
			// A missing DeleteCascade defaults to "N", and only its first character, upper-cased,
			// is kept, so "yes" gives 'Y'.
			var = xmlParserServiceTypeInfo.getValueOf("DeleteCascade");
			if(var.equals("")) var = "N";
			deleteCascade = var.toUpperCase().charAt(0);			

			if(processType == 'A')
			{
				// An add needs a name that is not blank after trimming, and no existing row may
				// already use that name (-50243).
				if(serviceTypeName.trim().equals(""))
				{
					errorCode = -50074;
					con.rollback();
                    outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
                    outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(errorCode)));
                    outputXML.append(output.closeOutputFile("NGOProcessServiceTypes"));
                    return outputXML.toString();
				}
				query = "SELECT 1 FROM PDBServiceType WHERE Name = ?";
				stmt = con.prepareStatement(query);
				stmt.setString(1, serviceTypeName);
				rs = stmt.executeQuery();
				if(rs != null){
					if(rs.next()){
						errorCode = -50243;
						con.rollback();
						outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
						outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(errorCode)));
						outputXML.append(output.closeOutputFile("NGOProcessServiceTypes"));
						return outputXML.toString();
					}					
					rs.close();
					rs = null;
				}
				if(stmt != null){
					stmt.close();
					stmt = null;
				}	

				// SET NOCOUNT ON suppresses the insert's update count, so the first result is the
				// SELECT @@IDENTITY row; that new identity replaces serviceTypeId and is used by
				// the read-back below.
				query = "SET NOCOUNT ON; INSERT INTO PDBServiceType (Name, Description, Class, CommonInfo, ClientData) VALUES(?,?,?,?,?); SELECT @@IDENTITY";
				stmt = con.prepareStatement(query);
				stmt.setString(1, serviceTypeName);
				stmt.setString(2, serviceTypeDescription);
				stmt.setString(3, className);
				stmt.setString(4, commonInfo);
				stmt.setString(5, clientData);
				rs = stmt.executeQuery();
				if(rs != null){            
					if(rs.next()) {
						serviceTypeId = rs.getInt(1);
					}	
					rs.close();
					rs = null;
				}           
				if(stmt != null){
					stmt.close();
					stmt = null;
				}
				errorCode = 0;
				con.commit();
				outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));				
			}
			else if(processType == 'D')
			{
				// A delete first requires the row to exist, otherwise -50244.
				query = "SELECT 1 FROM PDBServiceType WHERE ServiceTypeId = ?";
				stmt = con.prepareStatement(query);
				stmt.setInt(1, serviceTypeId);
				rs = stmt.executeQuery();
				if(rs != null){
					if(!rs.next()){
						errorCode = -50244;
						con.rollback();
						outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
						outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(errorCode)));
						outputXML.append(output.closeOutputFile("NGOProcessServiceTypes"));
						return outputXML.toString();
					}					
					rs.close();
					rs = null;
				}
				if(stmt != null){
					stmt.close();
					stmt = null;
				}
				// When cascade is 'Y', rows in PDBRegisteredService that point at this type are
				// deleted before the type itself. Otherwise any such row blocks the delete with
				// -50247.
				if(deleteCascade == 'Y')
				{
					query = "DELETE FROM PDBRegisteredService WHERE ServiceType = ?";
					stmt = con.prepareStatement(query);
					stmt.setInt(1, serviceTypeId);
					stmt.execute();
					if(stmt != null){
						stmt.close();
						stmt = null;
					}	
				}
				else
				{
					query = "SELECT 1 FROM PDBRegisteredService WHERE ServiceType = ?";
					stmt = con.prepareStatement(query);
					stmt.setInt(1, serviceTypeId);
					rs = stmt.executeQuery();
					if(rs != null){
						if(rs.next()){
							errorCode = -50247;
							con.rollback();
							outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
							outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(errorCode)));
							outputXML.append(output.closeOutputFile("NGOProcessServiceTypes"));
							return outputXML.toString();
						}						
						rs.close();
						rs = null;
					}
					if(stmt != null){
						stmt.close();
						stmt = null;
					}	
				}	
				
				// No read-back follows a delete, so the reply holds only the Status.
				query = "DELETE FROM PDBServiceType WHERE ServiceTypeId = ?";
				stmt = con.prepareStatement(query);
				stmt.setInt(1, serviceTypeId);
				stmt.execute();
				if(stmt != null){
					stmt.close();
					stmt = null;
				}		
				errorCode = 0;
				con.commit();
				outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
			}
			else
			{
				//Get and Default the old values			
				query = "SELECT Name, Description, CommonInfo, ClientData, Class FROM PDBServiceType WHERE ServiceTypeId = ?";
				// The stored columns come back as Name, Description, CommonInfo, ClientData,
				// Class; this order differs from the read-back query, so the getString indexes
				// below depend on it.
				stmt = con.prepareStatement(query);
				stmt.setInt(1, serviceTypeId);
				rs = stmt.executeQuery();
				if(rs != null){            
					if(!rs.next()){
						errorCode = -50244;
						con.rollback();
						outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
						outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(errorCode)));
						outputXML.append(output.closeOutputFile("NGOProcessServiceTypes"));
						return outputXML.toString();
					}
					// Each field is merged the same way: an empty value or JTSConstant.Char255
					// keeps the stored value, JTSConstant.Char22 clears it to null, and anything
					// else replaces it. For example, ServiceTypeName "" with a stored name "Mail"
					// yields "Mail".
					if(serviceTypeName.equals("") || serviceTypeName.equals(JTSConstant.Char255)) {
						serviceTypeName = rs.getString(1);
					}
					else if(serviceTypeName.equals(JTSConstant.Char22))
						serviceTypeName = null;
					if(serviceTypeDescription.equals("") || serviceTypeDescription.equals(JTSConstant.Char255)) {
						serviceTypeDescription = rs.getString(2);
					}
					else if(serviceTypeDescription.equals(JTSConstant.Char22))
						serviceTypeDescription = null;
					if(commonInfo.equals("") || commonInfo.equals(JTSConstant.Char255)) {
						commonInfo = rs.getString(3);
					}
					else if(commonInfo.equals(JTSConstant.Char22))
						commonInfo = null;
					if(clientData.equals("") || clientData.equals(JTSConstant.Char255)) {
						clientData = rs.getString(4);
					}
					else if(clientData.equals(JTSConstant.Char22))
						clientData = null;
					if(className.equals("") || className.equals(JTSConstant.Char255)) {
						className = rs.getString(5);
					}
					else if(className.equals(JTSConstant.Char22))
						className = null;						
					// After merging, name and class must be present and the class non-empty, and
					// that holds even when the stored value itself is null; otherwise -50074.
					if(serviceTypeName == null || className == null || className.equals(""))
					{
						errorCode = -50074;
						con.rollback();
						outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
						outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(errorCode)));
						outputXML.append(output.closeOutputFile("NGOProcessServiceTypes"));
						return outputXML.toString();
					}
					rs.close();
					rs = null;
				}
				if(stmt != null){
					stmt.close();
					stmt = null;
				}	

				// The name must stay unique among the other rows; the row's own id is excluded so
				// that keeping the same name passes.
				query = "SELECT 1 FROM PDBServiceType WHERE Name = ? AND ServiceTypeId <> ?";
				stmt = con.prepareStatement(query);
				stmt.setString(1, serviceTypeName);
				stmt.setInt(2, serviceTypeId);
				rs = stmt.executeQuery();
				if(rs != null){
					if(rs.next()){
						errorCode = -50243;
						con.rollback();
						outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
						outputXML.append(output.writeValueOf("Error",JTSDBError.getMessage(errorCode)));
						outputXML.append(output.closeOutputFile("NGOProcessServiceTypes"));
						return outputXML.toString();
					}					
					rs.close();
					rs = null;
				}
				if(stmt != null){
					stmt.close();
					stmt = null;
				}

				query = "UPDATE PDBServiceType SET Name = ?, Description = ?, Class = ?, "+
						"CommonInfo = ?, ClientData = ? WHERE ServiceTypeId = ?";    
				stmt = con.prepareStatement(query);
				stmt.setString(1, serviceTypeName);
				// A field cleared by the merge is written with setNull as CHAR, which sets that
				// column to SQL NULL.
				if(serviceTypeDescription != null)
					stmt.setString(2, serviceTypeDescription);
				else
					stmt.setNull(2, Types.CHAR);
				if(className != null)
					stmt.setString(3, className);
				else
					stmt.setNull(3, Types.CHAR);
				if(commonInfo != null)
					stmt.setString(4, commonInfo);
				else
					stmt.setNull(4, Types.CHAR);
				if(clientData != null)
					stmt.setString(5, clientData);
				else
					stmt.setNull(5, Types.CHAR);
				stmt.setInt(6, serviceTypeId);
				stmt.execute();
				if(stmt != null){
					stmt.close();
					stmt = null;
				}		
				errorCode = 0;
				con.commit();
				outputXML.append(output.writeValueOf("Status", String.valueOf(errorCode)));
			}

			// After an add or modify the row is read back and echoed inside a ServiceTypeInfo
			// block. If no row matches the id, the block is left out.
			if(processType != 'D')
			{
				query = "SELECT Name, Description, Class, CommonInfo, ClientData FROM PDBServiceType WHERE ServiceTypeId = ?";
				stmt = con.prepareStatement(query);
				stmt.setInt(1, serviceTypeId);
				rs = stmt.executeQuery();
				if(rs != null){            
					if(rs.next()){
						outputXML.append("<ServiceTypeInfo>\n");
						outputXML.append(output.writeValueOf("ServiceTypeId", String.valueOf(serviceTypeId)));
						// wasNull refers to the column read just before it, so each getString is
						// followed at once by its check. SQL NULL is written as null, and other
						// values are trimmed.
						var = rs.getString(1); outputXML.append(output.writeValueOf("ServiceTypeName", rs.wasNull() ? null : var.trim()));
						var = rs.getString(2); outputXML.append(output.writeValueOf("ServiceTypeDescription", rs.wasNull() ? null : var.trim()));
						var = rs.getString(3); outputXML.append(output.writeValueOf("Class", rs.wasNull() ? null : var.trim()));
						var = rs.getString(4); outputXML.append(output.writeValueOf("CommonInfo", rs.wasNull() ? null : var.trim()));
						var = rs.getString(5); outputXML.append(output.writeValueOf("ClientData",rs.wasNull() ? null : var.trim()));
						outputXML.append("</ServiceTypeInfo>\n");
					}
					rs.close();
					rs = null;
				}
				if(stmt != null){
					stmt.close();
					stmt = null;
				}
			}			
			outputXML.append(output.closeOutputFile("NGOProcessServiceTypes"));	
		}
		catch (SQLException ex){
			DatabaseTransactionServer.errorlog.debug("", ex);
			status = -1003;
			if(ex.getErrorCode() == 0){
				JTSSQLError sqlError = new JTSSQLError(ex.getSQLState());
				errorMsg = sqlError.getMessage() + "(SQL State : "+ex.getSQLState()+")";
			}
			else 
				errorMsg = ex.getMessage();
		}catch(NumberFormatException ne){
			DatabaseTransactionServer.errorlog.debug("", ne);
			status = -1012;
		}catch (NullPointerException e){
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1001;
		}catch (Exception e){
			DatabaseTransactionServer.errorlog.debug("", e);
			status = -1000;
			errorMsg = e.toString();
		}catch(Error ed){
			DatabaseTransactionServer.errorlog.debug("", ed);
			status = -1000;
			errorMsg = ed.toString();
		}
		finally{
			try{
				// Only exception paths set status, so this rollback covers them. Each early return
				// has already rolled back, and a rollback failure here is ignored.
				if(status != 0) con.rollback();
			}catch (Exception e){}
			// Early returns leave rs and stmt open, so they are closed here along with the
			// user-check call. Close failures are ignored.
			try{
				if(stmtCheckUser != null)
				{
					stmtCheckUser.close();
					stmtCheckUser = null;
				}
				if(rs != null){
					rs.close();
					rs = null;
				}
				if(stmt != null){
					stmt.close();
					stmt = null;
				}				
			}catch (Exception e){}
			try{
				if(bAutoCommit) con.setAutoCommit(true);
			}catch (Exception e){DatabaseTransactionServer.errorlog.debug("", e);}
			// Throwing here takes the place of the method's return, so after any caught exception
			// the caller gets a JTSException and no reply.
			if(status != 0){
				throw new JTSException(status,errorMsg);			
			}
		}
		// This line is reached only when status is 0, and by then the reply has been closed with
		// closeOutputFile.
		return outputXML.toString();
	}
}
