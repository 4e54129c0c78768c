/*
 * Adds, modifies or deletes one row of PDBServiceType from an XML request and answers with an XML
 * document carrying a Status code and, after an add or modify, the stored row. The single method
 * first turns auto-commit off and confirms the user through the PRTCheckUser procedure and
 * membership of group 2. It then picks a branch from the first letter of ProcessType and reads the
 * type's fields from the nested ServiceTypeInfo XML. Rule failures roll back and return an Error
 * response, while exceptions are mapped to negative codes, rolled back in the finally block and
 * thrown as JTSException after statements are closed and auto-commit restored.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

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

/**
 * Request handler reached through NGOServerInterface; it declares no fields, so all state lives in
 * the locals of one execute call.
 */
public class NGOProcessServiceTypes extends NGOServerInterface
{

	
	/**
	 * Business-rule failures are answered in the returned XML with a Status and an Error tag
	 * rather than thrown; only exceptions become JTSException. Each early return rolls back first
	 * and closes the output element itself.
	 */
	public String execute(Connection con, XMLParser xmlParserData, XMLGenerator xmlGenObj) throws JTSException
	{
		StringBuffer ipXMLBuffer=null;
		CallableStatement callStmt=null;
		PreparedStatement pstmt=null; 
		ResultSet resultSet=null;
		// mainCode is the Status written to the XML; errCode stays 0 unless a catch block runs,
		// and the finally block bases its rollback and rethrow on errCode alone.
		int errCode=0, mainCode=0; 
		String errMsg=null, errTag=null;
		boolean ac=false;
		// 'X' marks that no valid ProcessType was given, so an empty value falls through to the
		// -50074 check.
		char processType = 'X';
		char deleteCascade;
		int i=0;
		int serviceTypeId = 0;
		String serviceTypeName = null;
		String serviceTypeDescription = null;
		String commonInfo = null;
		String clientData = null;
		String serviceClass = null;
		String serviceTypeInfo = null;
		XMLParser xmlParserService = null;
		
		try	
		{
			// Auto-commit is switched off so the checks, the sequence read and the writes commit
			// or roll back as one unit; ac remembers the old setting for the finally block.
			ac=con.getAutoCommit(); 
			if(ac)
				con.setAutoCommit(false);
			
			// A non-numeric or empty UserDBId makes parseInt throw NumberFormatException, which is
			// reported as -1012.
			i = Integer.parseInt(xmlParserData.getValueOf("UserDBId"));
			callStmt=con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			
			callStmt.setInt(1, i);
			callStmt.setString(2, DatabaseTransactionServer.hostName);
			callStmt.registerOutParameter(3, Types.INTEGER);
			callStmt.registerOutParameter(4, Types.INTEGER);
			callStmt.registerOutParameter(5, Types.INTEGER);
			callStmt.execute();
			// i is reused: from here on it holds output parameter 3, the index checked against
			// PDBGroupMember, while output parameter 5 is the status.
			i = callStmt.getInt(3);
			mainCode = callStmt.getInt(5);
			
			ipXMLBuffer=new StringBuffer(100);
			ipXMLBuffer.append(xmlGenObj.createOutputFile("NGOProcessServiceTypes"));
            
			// Any negative status from PRTCheckUser ends the call with that code and the message
			// JTSDBError gives for it.
			if(mainCode<0)
			{
				errTag="Status";
				con.rollback();
				ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
				errTag="Error";
				errMsg=JTSDBError.getMessage(mainCode);
				ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, errMsg));
				ipXMLBuffer.append(xmlGenObj.closeOutputFile("NGOProcessServiceTypes"));
				return ipXMLBuffer.toString();
			}
			
			// only members of group 2 may manage service types
			pstmt=con.prepareStatement("SELECT 1 FROM PDBGroupMember WHERE UserIndex = ? AND GroupIndex = 2");
			pstmt.setInt(1,i);
			resultSet=pstmt.executeQuery();
			if (resultSet!=null)
			{
				// No row means the user is outside group 2, answered with -50012.
				if (!resultSet.next()) 
				{
					mainCode = -50012;
					con.rollback();
					errTag="Status";
					ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
					errTag="Error";
					errMsg=JTSDBError.getMessage(mainCode);
					ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, errMsg));
					ipXMLBuffer.append(xmlGenObj.closeOutputFile("NGOProcessServiceTypes"));
					return ipXMLBuffer.toString();
				}
				resultSet.close(); resultSet=null;
			}
			if (pstmt!=null)  {pstmt.close(); pstmt=null;}
			
			String tmp = xmlParserData.getValueOf("ProcessType");
			// Only the first character counts after trim and upper-casing, so "add" gives 'A' and
			// " modify" gives 'M'; anything else, including an empty value, returns -50074.
			tmp = tmp.trim(); tmp = tmp.toUpperCase();
			if (!tmp.equals("")) processType = tmp.charAt(0);
			if ((processType != 'A') && (processType != 'M') && (processType != 'D'))
			{
				mainCode = -50074;
				con.rollback();
				errTag="Status";
				ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
				errTag="Error";
				errMsg=JTSDBError.getMessage(mainCode);
				ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, errMsg));
				ipXMLBuffer.append(xmlGenObj.closeOutputFile("NGOProcessServiceTypes"));
				return ipXMLBuffer.toString();
			}
			
			serviceTypeInfo = xmlParserData.getValueOf("ServiceTypeInfo");
			// The type's fields come from a second parser over the ServiceTypeInfo text, not from
			// the outer request.
			xmlParserService = new XMLParser(serviceTypeInfo);
			tmp = xmlParserService.getValueOf("ServiceTypeId");
			// A missing ServiceTypeId becomes 0; add replaces it from the sequence, while delete
			// and modify then find no row and return -50244 unless a row with id 0 exists.
			if (tmp.equals("")) tmp = "0";
			serviceTypeId = Integer.parseInt(tmp);
			serviceTypeName = xmlParserService.getValueOf("ServiceTypeName");
			serviceTypeDescription = xmlParserService.getValueOf("ServiceTypeDescription");
			serviceClass = xmlParserService.getValueOf("Class");
			commonInfo = xmlParserService.getValueOf("CommonInfo");
			clientData = xmlParserService.getValueOf("ClientData");
			tmp = xmlParserService.getValueOf("DeleteCascade");
			// Only a value whose first letter upper-cases to 'Y', such as "yes", deletes dependent
			// PDBRegisteredService rows; an empty value means 'N'.
			if (tmp.equals("")) deleteCascade = 'N';
			else deleteCascade = tmp.toUpperCase().charAt(0);
			
			if (processType == 'A')// ADD Reg service type
			{
				// Add needs a non-blank name; the name is checked trimmed but stored as given.
				if (serviceTypeName.trim().equals(""))
				{
					mainCode = -50074;
					con.rollback();
					errTag="Status";
					ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
					errTag="Error";
					errMsg=JTSDBError.getMessage(mainCode);
					ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, errMsg));
					ipXMLBuffer.append(xmlGenObj.closeOutputFile("NGOProcessServiceTypes"));
					return ipXMLBuffer.toString();
				}
				
				// Names are unique ignoring case: "Fax" collides with a stored "FAX" and returns
				// -50243.
				pstmt = con.prepareStatement("SELECT 1 FROM PDBServiceType WHERE UPPER(Name) = ?");
				pstmt.setString(1, serviceTypeName.toUpperCase());
				resultSet=pstmt.executeQuery();
				if (resultSet!=null)
				{
					if (resultSet.next()) 
					{
						mainCode = -50243;
						con.rollback();
						errTag="Status";
						ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
						errTag="Error";
						errMsg=JTSDBError.getMessage(mainCode);
						ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, errMsg));
						ipXMLBuffer.append(xmlGenObj.closeOutputFile("NGOProcessServiceTypes"));
						return ipXMLBuffer.toString();
					}				
					resultSet.close(); resultSet=null;
				}	
				if (pstmt!=null) {pstmt.close(); pstmt=null;}
				
				// The new id comes from the ServiceTypeId sequence; if the query yields no row,
				// the parsed id is kept.
				pstmt = con.prepareStatement("SELECT ServiceTypeId.NextVal FROM DUAL");
				resultSet=pstmt.executeQuery();
				if (resultSet!=null)
				{
					if (resultSet.next()) serviceTypeId = resultSet.getInt(1);
					resultSet.close(); resultSet=null;
				}
				if (pstmt!=null) {pstmt.close(); pstmt=null;}
				
				pstmt = con.prepareStatement("INSERT INTO PDBServiceType (" +
										"ServiceTypeId, " +
										"Name, " +
										"Description, " +  
										"Class, " + 
										"CommonInfo, " +
										"ClientData) " +
										"VALUES" +
										"(?,?,?,?,?,?)");
				pstmt.setInt(1, serviceTypeId);
				pstmt.setString(2, serviceTypeName);
				pstmt.setString(3, serviceTypeDescription);
				pstmt.setString(4, serviceClass);
				pstmt.setString(5, commonInfo);
				pstmt.setString(6, clientData);
				pstmt.execute();
				if (pstmt!=null) {pstmt.close(); pstmt=null;}
				
				mainCode = 0;
				// The commit comes before the read-back below, so a failure while reading cannot
				// undo the insert.
				con.commit();
				errTag="Status";
				ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
			}
			
			else if (processType == 'D') // DELETE Reg service type
			{
				// Deleting an id that has no row returns -50244 before anything is removed.
				pstmt = con.prepareStatement("SELECT 1 FROM PDBServiceType WHERE ServiceTypeId = ?");
				pstmt.setInt(1, serviceTypeId);
				resultSet=pstmt.executeQuery();
				if (resultSet!=null)
				{
					if (!resultSet.next()) 
					{
						mainCode = -50244;
						con.rollback();
						errTag="Status";
						ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
						errTag="Error";
						errMsg=JTSDBError.getMessage(mainCode);
						ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, errMsg));
						ipXMLBuffer.append(xmlGenObj.closeOutputFile("NGOProcessServiceTypes"));
						return ipXMLBuffer.toString();
					}				
					resultSet.close(); resultSet=null;
				}
				if (pstmt!=null) {pstmt.close(); pstmt=null;}
				
				if (deleteCascade == 'Y')
				{
					// With cascade, registered services of this type are removed first, in the
					// same transaction, so none are left pointing at the removed type.
					pstmt = con.prepareStatement("DELETE FROM PDBRegisteredService WHERE ServiceType = ?");
					pstmt.setInt(1, serviceTypeId);
					pstmt.execute();
					if (pstmt!=null) {pstmt.close(); pstmt=null;}
				}
				else
				{
					// Without cascade, any registered service of this type blocks the delete with
					// -50247.
					pstmt = con.prepareStatement("SELECT 1 FROM PDBRegisteredService WHERE ServiceType = ?");
					pstmt.setInt(1, serviceTypeId);
					resultSet=pstmt.executeQuery();
					if (resultSet!=null)
					{
						if (resultSet.next()) 
						{
							mainCode = -50247;
							con.rollback();
							errTag="Status";
							ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
							errTag="Error";
							errMsg=JTSDBError.getMessage(mainCode);
							ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, errMsg));
							ipXMLBuffer.append(xmlGenObj.closeOutputFile("NGOProcessServiceTypes"));
							return ipXMLBuffer.toString();
						}				
						resultSet.close(); resultSet=null;
					}
					if (pstmt!=null) {pstmt.close(); pstmt=null;}
				}
				
				// Delete writes no ServiceTypeInfo element, so its response holds only Status 0.
				pstmt = con.prepareStatement("DELETE FROM PDBServiceType WHERE ServiceTypeId = ?");
				pstmt.setInt(1, serviceTypeId);
				pstmt.execute();
				if (pstmt!=null) {pstmt.close(); pstmt=null;}
				
				mainCode = 0;
				con.commit();
				errTag="Status";
				ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
			}
			else // MODIFY reg service type
			{
				// Modify first loads the current row so that fields left unset in the request keep
				// their stored values; the indexes 1 to 5 used in the merge follow this select's
				// column order.
				pstmt = con.prepareStatement("SELECT Name, Description, CommonInfo, ClientData, Class FROM PDBServiceType WHERE ServiceTypeId = ?");
				pstmt.setInt(1, serviceTypeId);
				resultSet=pstmt.executeQuery();
				if (resultSet!=null)
				{
					if (resultSet.next()) 
					{
						// empty or Char255 keeps the stored value, Char22 clears it
						if ((serviceTypeName.equals("")) || (serviceTypeName.equals(JTSConstant.Char255))) serviceTypeName = resultSet.getString(1);
						else if (serviceTypeName.equals(JTSConstant.Char22)) serviceTypeName = null;
						if ((serviceTypeDescription.equals("")) || (serviceTypeDescription.equals(JTSConstant.Char255))) serviceTypeDescription = resultSet.getString(2);
						else if (serviceTypeDescription.equals(JTSConstant.Char22)) serviceTypeDescription = null;
						if ((commonInfo.equals("")) || (commonInfo.equals(JTSConstant.Char255))) commonInfo = resultSet.getString(3);
						else if (commonInfo.equals(JTSConstant.Char22)) commonInfo = null;
						if ((clientData.equals("")) || (clientData.equals(JTSConstant.Char255))) clientData = resultSet.getString(4);
						else if (clientData.equals(JTSConstant.Char22)) clientData = null;
						if ((serviceClass.equals("")) || (serviceClass.equals(JTSConstant.Char255))) serviceClass = resultSet.getString(5);
						else if (serviceClass.equals(JTSConstant.Char22)) serviceClass = null;
						// After the merge, a Name cleared with Char22 or stored as null is
						// rejected with -50074 before any update runs, and so is an empty or null Class.
						if ((serviceTypeName == null) || (serviceClass == null) || (serviceClass.equals("")))
						{
							mainCode = -50074;
							con.rollback();
							errTag="Status";
							ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
							errTag="Error";
							errMsg=JTSDBError.getMessage(mainCode);
							ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, errMsg));
							ipXMLBuffer.append(xmlGenObj.closeOutputFile("NGOProcessServiceTypes"));
							return ipXMLBuffer.toString();
						}
					}
					else
					{
						// No row for the id returns -50244.
						mainCode = -50244;
						con.rollback();
						errTag="Status";
						ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
						errTag="Error";
						errMsg=JTSDBError.getMessage(mainCode);
						ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, errMsg));
						ipXMLBuffer.append(xmlGenObj.closeOutputFile("NGOProcessServiceTypes"));
						return ipXMLBuffer.toString();
					}
					resultSet.close(); resultSet=null;
				}
				if (pstmt!=null) {pstmt.close(); pstmt=null;}
				
				// The duplicate check excludes the row itself, so renaming "fax" to "FAX" on the
				// same id passes.
				pstmt = con.prepareStatement("SELECT 1 FROM PDBServiceType WHERE UPPER(Name) = ? AND ServiceTypeId <> ?");
				pstmt.setString(1, serviceTypeName.toUpperCase());
				pstmt.setInt(2, serviceTypeId);
				resultSet=pstmt.executeQuery();
				if (resultSet!=null)
				{
					if (resultSet.next()) 
					{
						mainCode = -50243;
						con.rollback();
						errTag="Status";
						ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
						errTag="Error";
						errMsg=JTSDBError.getMessage(mainCode);
						ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, errMsg));
						ipXMLBuffer.append(xmlGenObj.closeOutputFile("NGOProcessServiceTypes"));
						return ipXMLBuffer.toString();
					}				
					resultSet.close(); resultSet=null;
				}
				if (pstmt!=null) {pstmt.close(); pstmt=null;}
				
				pstmt = con.prepareStatement("UPDATE PDBServiceType SET Name = ?, Description = ?, Class = ?, CommonInfo = ?, ClientData = ? WHERE ServiceTypeId = ?");
				pstmt.setString(1, serviceTypeName);
				// Fields cleared with Char22 are null here and are bound as SQL NULL; the name
				// cannot be null once the merge check has passed.
				if (serviceTypeDescription != null) pstmt.setString(2, serviceTypeDescription);
				else pstmt.setNull(2,Types.CHAR);
				if (serviceClass != null) pstmt.setString(3, serviceClass);
				else pstmt.setNull(3,Types.CHAR);
				if (commonInfo != null) pstmt.setString(4, commonInfo);
				else pstmt.setNull(4,Types.CHAR);
				if (clientData != null) pstmt.setString(5, clientData);
				else pstmt.setNull(5,Types.CHAR);
				pstmt.setInt(6, serviceTypeId);
				pstmt.execute();
				if (pstmt!=null) {pstmt.close(); pstmt=null;}
				
				mainCode = 0;
				con.commit();
				errTag="Status";
				ipXMLBuffer.append(xmlGenObj.writeValueOf(errTag, String.valueOf(mainCode)));
			}
			
		// After an add or modify the row is read back by serviceTypeId and echoed, so the caller
		// sees the sequence-assigned id and the merged values.
		if (processType != 'D') 
		{
			// RETRIEVE Reg service type
			pstmt = con.prepareStatement("SELECT Name, Description, Class, CommonInfo, ClientData FROM PDBServiceType WHERE ServiceTypeId = ?");
			pstmt.setInt(1, serviceTypeId);
			resultSet=pstmt.executeQuery();
			if (resultSet!=null)
			{
				// If no row is found, no ServiceTypeInfo element is written and Status 0 still
				// stands.
				if (resultSet.next()) 
				{
					ipXMLBuffer.append("<ServiceTypeInfo>\n");
					ipXMLBuffer.append(xmlGenObj.writeValueOf("ServiceTypeId",String.valueOf(serviceTypeId)));
					tmp = resultSet.getString(1);
					// wasNull keeps SQL NULL as null; other values are trimmed, so padded text
					// comes back without trailing spaces.
					if (resultSet.wasNull()) tmp = null;
					else tmp = tmp.trim();
					ipXMLBuffer.append(xmlGenObj.writeValueOf("ServiceTypeName",tmp));
					tmp = resultSet.getString(2);
					if (resultSet.wasNull()) tmp = null;
					else tmp = tmp.trim();
					ipXMLBuffer.append(xmlGenObj.writeValueOf("ServiceTypeDescription",tmp));
					tmp = resultSet.getString(3);
					if (resultSet.wasNull()) tmp = null;
					else tmp = tmp.trim();
					ipXMLBuffer.append(xmlGenObj.writeValueOf("Class",tmp));
					tmp = resultSet.getString(4);
					if (resultSet.wasNull()) tmp = null;
					else tmp = tmp.trim();
					ipXMLBuffer.append(xmlGenObj.writeValueOf("CommonInfo",tmp));
					tmp = resultSet.getString(5);
					if (resultSet.wasNull()) tmp = null;
					else tmp = tmp.trim();
					ipXMLBuffer.append(xmlGenObj.writeValueOf("ClientData",tmp));
					ipXMLBuffer.append("</ServiceTypeInfo>\n");
				}
				resultSet.close(); resultSet=null;
			}
			if (pstmt!=null) {pstmt.close(); pstmt=null;}
		}
			
			ipXMLBuffer.append(xmlGenObj.closeOutputFile("NGOProcessServiceTypes"));
			// errMsg is cleared so a successful call leaves no stale message.
			errMsg = null;
		}//end try 
		catch(SQLException sqlE)
	  	{
			DatabaseTransactionServer.errorlog.debug("",sqlE);
			errCode=-1003;
			// A vendor error code of 0 means the driver supplied none, so the message is looked up
			// from the SQLState and the state is appended in parentheses.
			if (sqlE.getErrorCode()==0) 
				errMsg=(new JTSSQLError(sqlE.getSQLState())).getMessage()+"(SQL State : " + sqlE.getSQLState() + ")";
			else errMsg=sqlE.getMessage();
	    } 
		catch(NumberFormatException nfe)
		{
			// errMsg is still null on this path, so the exception carries only the code -1012.
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errCode=-1012;
		}
		catch(NullPointerException nullPtrExpn)
	    {
	    	// Null values reaching trim, equals or toUpperCase end up here as -1001 with no
	    	// message.
	    	DatabaseTransactionServer.errorlog.debug("",nullPtrExpn);
	    	errCode=-1001;
	    }
	    catch(Exception e)
	    {
	    	DatabaseTransactionServer.errorlog.debug("",e);
	    	errCode=-1000;
			errMsg = e.toString();
	    }
	    catch(Error err)
	    {
	    	// Errors are caught as well, so the finally block still rolls back and converts them
	    	// to -1000.
	    	DatabaseTransactionServer.errorlog.debug("",err);
	    	errCode=-1000;
			errMsg = err.toString();
	    }
	    finally
		{
			try
			{
				// Only exception paths roll back here; early returns have already rolled back, and
				// successful branches have committed.
				if (errCode != 0) con.rollback();
			}catch(Exception ex){}
			try
			{
				// Errors while closing are swallowed so they cannot hide the original failure.
				if (callStmt != null) {callStmt.close(); callStmt=null;}
				if (resultSet != null) {resultSet.close(); resultSet=null;}
				if (pstmt != null) {pstmt.close(); pstmt=null;}
			}catch(Exception ex){}
			try
			{
				// ac is true only when this call turned auto-commit off, so the connection is
				// handed back in the state it was received.
				if (ac) //If old autocommit was ON
					con.setAutoCommit(true); //Reset it to ON
			}catch(Exception ex){DatabaseTransactionServer.errorlog.debug("",ex);}
			// The throw comes last, after the rollback, the closing of statements and the restore
			// of auto-commit.
			if (errCode != 0) 
				throw new JTSException(errCode, errMsg);					
		}
		
		// Reached only on success, because each rule failure has already returned its own
		// response.
		return ipXMLBuffer.toString();
	}

	
}
