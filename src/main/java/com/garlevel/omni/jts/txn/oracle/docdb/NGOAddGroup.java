/*
 * Creates a group through the stored procedure PRTAddGroup and returns an XML response. Before the
 * call it reads IsMakerCheckerEnabled from PDBLicense, and that flag decides how the cursor in out
 * parameter 12 is read. With the flag N, each cursor row describes the group and is echoed column
 * by column. Otherwise the first column of the first row is an action id, and the request XML from
 * "<NGO" onward is saved into PDBMakerCheckerInfo.OperationXML for that action. Empty optional
 * request values are mostly sent as SQL NULL, and every failure is thrown as JTSException from the
 * finally block.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOAddGroup extends NGOServerInterface{
	
	public String execute(Connection aConnection, XMLParser aXMLParser, XMLGenerator aXMLGenerator) throws JTSException
	{
		StringBuffer omOutputBuffer=null;
		CallableStatement proc=null;
		// Codes carried by the thrown JTSException: -1003 for SQL errors, -1000 for other
		// exceptions and Errors, -1001 for null pointers, -1012 for number parse failures.
		final int SQLEXCEP_RETURN_VALUE = -1003;
		final int EXCEP_RETURN_VALUE = -1000;		
		final int NULLPOINT_RETURN_VALUE = -1001;
		final int CASTEXCEP_RETURN_VALUE = -1012;
		int nReturnValue = 0;
		String errorMsg = null;
		int userDbId = 0; 
		short tempSGroupIndex=0;
		
		java.sql.ResultSet rs=null;
		java.sql.PreparedStatement ps=null;
		
		try 
		{
			userDbId = Integer.parseInt(aXMLParser.getValueOf("UserDBId"));

			String cssLimitCount = aXMLParser.getValueOf("LimitCount");
			// An empty LimitCount reads as 0, which is later sent as NULL; text outside the short
			// range fails parsing and ends in code -1012.
			short iLimitCount = cssLimitCount.equals("")? 0 : Short.parseShort(cssLimitCount);
			Object aObject=null;
			
			int nParentGroupIndex=0;
			String cssParentGroupIndex = null;
			
			// Stays N when PDBLicense returns no row, which selects the non-maker-checker branch
			// after the call.
			String makerCheckerFlag = "N";
			try{
			rs = aConnection.createStatement().executeQuery("select IsMakerCheckerEnabled from PDBLicense");
			    if(rs.next()){
			        makerCheckerFlag = rs.getString(1).trim();
			        rs.close();
			    }
			}catch(Exception e){rs.close(); }
			
			proc = aConnection.prepareCall("{call PRTAddGroup(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			proc.setInt(1,userDbId);
			proc.setString(2,DatabaseTransactionServer.hostName);
			
			// An empty MainGroupIndex reads as 0, and negative values are clamped to 0, so
			// argument 3 is never negative.
			tempSGroupIndex = Short.parseShort(aXMLParser.getValueOf("MainGroupIndex").equals("")?"0":aXMLParser.getValueOf("MainGroupIndex"));
			if(tempSGroupIndex >= 0){
				proc.setShort(3, tempSGroupIndex);
			}
			else{ 
				proc.setShort(3, (short) 0);
			}
	
			String cssCreationDateTime = aXMLParser.getValueOf("CreationDateTime");
			// This field and the text fields that follow (group name, expiry, privileges, comment,
			// type) are each sent as NULL when empty.
			if(cssCreationDateTime.equals(""))	proc.setNull(4,Types.CHAR);
			else proc.setString(4,cssCreationDateTime);
	
			String cssGroupName = aXMLParser.getValueOf("GroupName");
			if(cssGroupName.equals("")) proc.setNull(5,Types.CHAR);
			else proc.setString(5,cssGroupName);
			
			String cssExpiryDateTime = aXMLParser.getValueOf("ExpiryDateTime");
			if(cssExpiryDateTime.equals("")) proc.setNull(6,Types.CHAR);
			else proc.setString(6,cssExpiryDateTime);
	
			String cssPrivileges = aXMLParser.getValueOf("Privileges");
			if(cssPrivileges.equals("")) proc.setNull(7,Types.CHAR);
			else proc.setString(7,cssPrivileges);
	
			String cssComment = aXMLParser.getValueOf("Comment");
			if(cssComment.equals("")) proc.setNull(8,Types.CHAR);
			else proc.setString(8,cssComment);
	
			// Only a positive limit is sent; 0, including the empty default, and negative values
			// become NULL.
			if(iLimitCount > 0) proc.setShort(9,iLimitCount);
			else proc.setNull(9,Types.SMALLINT);
	
			String cssGroupType = aXMLParser.getValueOf("GroupType");
			if(cssGroupType.equals("")) proc.setNull(10,Types.CHAR);
			else proc.setString(10,cssGroupType);
	
			// Parameter 11 returns the status; 12 returns an Oracle REF CURSOR whose rows depend
			// on the maker-checker flag.
			proc.registerOutParameter(11,Types.INTEGER);
			proc.registerOutParameter(12,OracleTypes.CURSOR);
	
			// Parent Group Index
			cssParentGroupIndex = aXMLParser.getValueOf("ParentGroupIndex");
			// A parent index of 0 or less, including an empty value, is sent as NULL.
			nParentGroupIndex = cssParentGroupIndex.equals("") ? 0 : Integer.parseInt(cssParentGroupIndex);
			if (nParentGroupIndex > 0){
				proc.setInt(13, nParentGroupIndex);
			} else {
			proc.setNull(13, Types.INTEGER);
			}
			
			//Owner Index
			String ownerIndex = aXMLParser.getValueOf("OwnerIndex");
			// An empty OwnerIndex is sent as NULL; otherwise it must parse as an int or the call
			// ends in code -1012.
			if(ownerIndex.equals(""))
				proc.setNull(14, Types.INTEGER);
			else
			proc.setInt(14,Integer.parseInt(ownerIndex));
	
			proc.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(aXMLParser.getValueOf("CabinetName")));
			
			proc.execute();
			
			int iStatus =0;
			iStatus = proc.getInt(11);
			
			int actionId = 0;
			omOutputBuffer = new StringBuffer(500);
			omOutputBuffer.append(aXMLGenerator.createOutputFile("NGOAddGroup"));
	
			// Status
			omOutputBuffer.append(aXMLGenerator.writeValueOf("Status", String.valueOf(iStatus)));
			
			// On a negative status, only the error text is written and the cursor is not read.
			if(iStatus < 0){	
				omOutputBuffer.append(aXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(iStatus, aConnection,userDbId)));
			}	
			
			else
			{

				// The check ignores case, and any value other than N takes the maker-checker
				// branch.
				if(makerCheckerFlag.equalsIgnoreCase("N")) 		// MAKER CHECKER NOT ENABLED
				{ 
					aObject=proc.getObject(12);
					if(aObject!=null)
					{
						rs = (java.sql.ResultSet)aObject;
						while(rs.next())
						{
							String cssGroupIndex = rs.getString(1);
							// wasNull is checked right after each getString, so a NULL column
							// writes null instead of calling trim on it; the same pattern repeats
							// for all eleven columns.
							omOutputBuffer.append(aXMLGenerator.writeValueOf("GroupIndex",rs.wasNull()? null: cssGroupIndex.trim()));
							
							String cssMainGroupIndex = rs.getString(2);
							omOutputBuffer.append(aXMLGenerator.writeValueOf("MainGroupIndex",rs.wasNull()? null: cssMainGroupIndex.trim()));
							
							cssGroupName = rs.getString(3);
							omOutputBuffer.append(aXMLGenerator.writeValueOf("GroupName",rs.wasNull()? null: cssGroupName.trim()));
							cssCreationDateTime = rs.getString(4);
							omOutputBuffer.append(aXMLGenerator.writeValueOf("CreationDateTime",rs.wasNull()? null: cssCreationDateTime.trim()));
							cssExpiryDateTime = rs.getString(5);
							omOutputBuffer.append(aXMLGenerator.writeValueOf("ExpiryDateTime",rs.wasNull()? null: cssExpiryDateTime.trim()));
							cssPrivileges = rs.getString(6);
							omOutputBuffer.append(aXMLGenerator.writeValueOf("Privileges",rs.wasNull()? null: cssPrivileges.trim()));
							
							String cssOwnerIndex = rs.getString(7);
							omOutputBuffer.append(aXMLGenerator.writeValueOf("OwnerIndex",rs.wasNull()? null: cssOwnerIndex.trim()));
							
							cssComment = rs.getString(8);
							omOutputBuffer.append(aXMLGenerator.writeValueOf("Comment",rs.wasNull()? null: cssComment.trim()));
							cssGroupType = rs.getString(9);
							omOutputBuffer.append(aXMLGenerator.writeValueOf("GroupType",rs.wasNull()? null: cssGroupType.trim()));
							String cssOwnerName = rs.getString(10);
							omOutputBuffer.append(aXMLGenerator.writeValueOf("OwnerName",rs.wasNull()? null: cssOwnerName.trim()));
							cssParentGroupIndex = rs.getString(11);
							omOutputBuffer.append(aXMLGenerator.writeValueOf("ParentGroupIndex",rs.wasNull()? null: cssParentGroupIndex.trim()));
						}
						rs.close();
					}
				}
				else		// MAKER CHECKER ENABLED
				{
					// actionId stays -1 if the cursor is null or empty, and the OperationXML
					// update below then targets ActionId -1.
					aObject = proc.getObject(12);
					rs = (java.sql.ResultSet)aObject;
					actionId = -1;
					if(rs!=null && rs.next()){
						actionId = rs.getInt(1);
						omOutputBuffer.append(aXMLGenerator.writeValueOf("ActionId",String.valueOf(actionId)));
						rs.close();
					}
					
					try
					{
						ps = aConnection.prepareStatement("Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?");
						String xmlString = aXMLParser.toString();
						// Keeps the parser text from the first "<NGO" onward. If that marker is
						// absent, indexOf returns -1 and substring throws, which the catch below
						// handles.
						xmlString = xmlString.substring(xmlString.indexOf("<NGO"));
						ps.setString(1,xmlString);
						ps.setInt(2,actionId);
						ps.executeUpdate();
						ps.close();
					}
					catch(Exception e)
					{
						DatabaseTransactionServer.errorlog.debug("",e);
						rs.close();
						ps.close();
					}
				}
			}
			omOutputBuffer.append(aXMLGenerator.closeOutputFile("NGOAddGroup"));
			rs = null;
		} 
		catch (SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nReturnValue = SQLEXCEP_RETURN_VALUE;
			// Vendor code 0 builds the message from the SQL state through JTSSQLError; any other
			// code uses the driver message.
			if(e.getErrorCode() == 0)
			errorMsg = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			else
			errorMsg = e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nReturnValue=CASTEXCEP_RETURN_VALUE;
		}
		catch (NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nReturnValue = NULLPOINT_RETURN_VALUE;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nReturnValue = EXCEP_RETURN_VALUE;
			errorMsg = e.toString();
		}
		catch (java.lang.Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nReturnValue = EXCEP_RETURN_VALUE;
			errorMsg = e.toString();
		}
		finally 
		{
			try 
			{
				 if (proc != null)
				 {
					 proc.close();
					 proc = null;
				 }
			} 
			catch (Exception e){}
			
			// Throwing here replaces the normal return, so the caller gets either the complete XML
			// or a JTSException.
			if(nReturnValue != 0) 
			{
				throw new JTSException(nReturnValue, errorMsg);
			}
		}
		
		
		return omOutputBuffer.toString();
	}
}
