/*
 * Sends a role request to PRTProcessRoles. It first reads the maker-checker flag from PDBLicense,
 * then packs RoleId, RoleName, ManyUserFlag and RoleDescription from the RoleInfo element into one
 * delimited string, and calls the procedure with user id, host name, that string and the process
 * type. The first result carries the status, and any non-zero status becomes an Error element. On
 * status 0, the first row of the next result is treated as an action id when maker-checker is on;
 * that id is written out and used to store the request XML in PDBMakerCheckerInfo. Otherwise the
 * row is the role's fields, which are written as RoleInfo unless the type is D.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**<p> The class <code> NGOProcessRoles </code> processes roles in the
 * database through the PRTProcessRoles procedure.</p>
 *
 * @see NGOServerInterface
 */
public class NGOProcessRoles extends NGOServerInterface
{
    /**<p> The method <code> execute() </code> executes the input request. It
     * processes the role of the input in the database.</p>
     *
     * @param connectionObj <code> Connection </code>
     * @param inputParser <code> XMLParser </code>
     * @param executeOutGenerator <code> XMLGenerator </code>
     * @return String stores the generated XML.
     * @throws JTSException
     */
	public String execute (Connection connectionObj,XMLParser inputParser,XMLGenerator executeOutGenerator) throws JTSException
	{
		// fieldIndex starts at column 1 and is advanced after each read, so the role columns must
		// be read in their result order.
		int userDBId,fieldIndex = 1;
		StringBuffer resultSetBuffer = null;
		CallableStatement callableStmt = null;
		int xmlErrorFlag=0;
		String xmlErrorString=null;

		PreparedStatement prepStmt = null;
		ResultSet resultSet = null;

		try
		{
			userDBId = Integer.parseInt(inputParser.getValueOf("UserDBId"));
			// This statement serves only the license lookup; any failure inside the inner try is
			// ignored and the flag keeps its default of N.
			Statement statement = connectionObj.createStatement();
			String query = "";
			String isMakerCheckerEnabled = "N";
			try {
				query = "SELECT IsMakerCheckerEnabled FROM PDBLicense";                    
				resultSet = statement.executeQuery(query);
				if(resultSet.next())
				{
					// A NULL column makes trim throw, which the inner catch absorbs, leaving the
					// flag at N.
					isMakerCheckerEnabled = resultSet.getString(1).trim();
					resultSet.close();
				}
			} catch(Exception exp) {
				//maker-checker setting not available; keep the default
			}

			statement.close();
			
			
			callableStmt = connectionObj.prepareCall("exec PRTProcessRoles ?,?,?,?");

			callableStmt.setInt(1,userDBId);
			callableStmt.setString(2,DatabaseTransactionServer.hostName);

			// RoleInfo
			String roleInfoStr=inputParser.getValueOf("RoleInfo");
			StringBuffer roleInfoStrBuff=new StringBuffer(255);
			// RoleInfo holds its own XML, so a separate parser reads the role fields from it.
			XMLParser tmpXMLParser = new XMLParser(roleInfoStr);

			String roleIdValue = tmpXMLParser.getValueOf("RoleId");
			// An empty RoleId is sent as 0, and an empty RoleName adds nothing between the
			// separators.
			roleInfoStrBuff.append(roleIdValue.equals("") ? "0" : roleIdValue);
			roleInfoStrBuff.append(JTSConstant.Char255);

			String roleNameValue = tmpXMLParser.getValueOf("RoleName");
			if(!roleNameValue.equals(""))  roleInfoStrBuff.append(roleNameValue);
			roleInfoStrBuff.append(JTSConstant.Char255);

			String ManyUserFlagValue = tmpXMLParser.getValueOf("ManyUserFlag");
			// StringBuffer.append of a null String writes the text null. So RoleId empty, RoleName
			// Clerks, and flag and description empty give 0, Char255, Clerks, Char255, null,
			// Char255, null, Char252.
			roleInfoStrBuff.append(ManyUserFlagValue.equals("") ? null : ManyUserFlagValue);
			roleInfoStrBuff.append(JTSConstant.Char255);

			String roleDescriptionValue = tmpXMLParser.getValueOf("RoleDescription");
			roleInfoStrBuff.append(roleDescriptionValue.equals("") ? null : roleDescriptionValue);
			roleInfoStrBuff.append(JTSConstant.Char252) ;

			callableStmt.setString(3,roleInfoStrBuff.toString());

			// ProcessType
			String processType=inputParser.getValueOf("ProcessType").trim().toUpperCase();
			// ProcessType is trimmed and upper-cased before binding; an empty value is bound as a
			// NULL CHAR.
			if(processType.equals(""))
				callableStmt.setNull(4,Types.CHAR);
			else
				callableStmt.setString(4,processType);

			String cabinetName = inputParser.getValueOf("CabinetName");
			int queryTimeOut = ServerProperty.getReference().getQueryTimeout(cabinetName);
			callableStmt.setQueryTimeout(queryTimeOut);

			callableStmt.execute();

			int status=0;
			resultSetBuffer=new StringBuffer(500);
			resultSetBuffer.append(executeOutGenerator.createOutputFile("NGOProcessRoles"));

			// Column 1 of the first row of the first result is the status; without a result or a
			// row it stays 0.
			resultSet= callableStmt.getResultSet();

			if (resultSet!= null)
			{
				if(resultSet.next())
					status = resultSet.getInt(1);
			}

			resultSetBuffer.append(executeOutGenerator.writeValueOf("Status",String.valueOf(status)));

			// Unlike the role-rights request, any non-zero status, positive or negative, is
			// reported as an error.
			if (status !=0 )
				resultSetBuffer.append(executeOutGenerator.writeValueOf("Error", JTSDBError.getMessage(status,connectionObj,userDBId)));
			else
			{
				// getMoreResults closes the status result and moves to the procedure's second
				// result, of which only the first row is read.
				if(callableStmt.getMoreResults())// first set of resultset
				{
					resultSet = callableStmt.getResultSet();

					if(resultSet.next())
					{
						if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))// MakerChecker
						{
							// With maker-checker on, column 1 holds the action id of the pending
							// operation instead of role fields.
							int actionId=resultSet.getInt(1);
							resultSetBuffer.append(executeOutGenerator.writeValueOf("ActionId", String.valueOf(actionId)));

							String inputXML = inputParser.toString();

							try
							{
								String query1="Update PDBMakerCheckerInfo SET OperationXML = ? WHERE ActionId = ?";
								prepStmt=connectionObj.prepareStatement(query1);
								// The stored XML starts at the first "<NGO"; if that text is
								// absent, substring throws and the empty catch drops it, so the
								// update is skipped but the response is still returned.
								prepStmt.setString(1,inputXML.substring(inputXML.indexOf("<NGO")));
								prepStmt.setInt(2,actionId);
								prepStmt.executeUpdate();
								prepStmt.close();
							}
							catch(Exception e) {}
						}//if(isMakerCheckerEnabled.equalsIgnoreCase("Y"))
						else
						{
							// processType was upper-cased above, so lower-case d also skips the
							// role fields for a deletion.
							if(!processType.trim().equalsIgnoreCase("D"))
							{
								resultSetBuffer.append("<RoleInfo>\n");
								// Role Id
								String temp = resultSet.getString(fieldIndex ++);
								resultSetBuffer.append(executeOutGenerator.writeValueOf("RoleId", resultSet.wasNull() ? null : temp.trim()));

								// Role Name
								temp = resultSet.getString(fieldIndex ++);
								resultSetBuffer.append(executeOutGenerator.writeValueOf("RoleName", resultSet.wasNull() ? null : temp.trim()));

								// Role Description
								temp = resultSet.getString(fieldIndex ++);
								resultSetBuffer.append(executeOutGenerator.writeValueOf("RoleDescription",resultSet.wasNull()? null : temp.trim()));

								// Many User Flag
								temp = resultSet.getString(fieldIndex ++);
								resultSetBuffer.append(executeOutGenerator.writeValueOf("ManyUserFlag", resultSet.wasNull() ? null : temp.trim()));
								resultSetBuffer.append("</RoleInfo>\n");
							}
						}
					}
				}
			} //end of else
			resultSet.close();
			// Setting the reference to null keeps the finally block from closing it again.
			resultSet = null;
			resultSetBuffer.append(executeOutGenerator.closeOutputFile("NGOProcessRoles"));
			xmlErrorString = null;
		} // end of try block.

		catch(SQLException sqlException)
		{
			DatabaseTransactionServer.errorlog.debug("",sqlException);
			xmlErrorFlag=-1003;
			// A zero vendor code means the message is built from the SQLState through JTSSQLError.
			if(sqlException.getErrorCode()==0)
				xmlErrorString=new JTSSQLError(sqlException.getSQLState()).getMessage()+"(SQL State : "+sqlException.getSQLState()+")";
			else
				xmlErrorString=sqlException.getMessage();
		}
		catch(NumberFormatException conversionException)
		{
			DatabaseTransactionServer.errorlog.debug("",conversionException);
			xmlErrorFlag=-1012;
		}
		catch(NullPointerException exception)
		{
			DatabaseTransactionServer.errorlog.debug("",exception);
			xmlErrorFlag=-1001;
		}

		catch(Exception exception)
		{
			DatabaseTransactionServer.errorlog.debug("",exception);
			xmlErrorFlag=-1000;
			xmlErrorString=exception.toString();
		}
		 catch(Error error)
		 {
			DatabaseTransactionServer.errorlog.debug("",error);
			xmlErrorFlag=-1000;
			xmlErrorString=error.toString();
		} 
		finally// finalizing
		{
			// Cleanup errors are swallowed so that they do not hide the code set by the catches.
			try
			{
				if (callableStmt != null)
					callableStmt.close();

				if ( prepStmt != null )
				{
					prepStmt.close();
					prepStmt = null;
				}
					
				if (resultSet != null)
					resultSet.close();
			}
			catch (Exception e)
			{}
			// Throwing from finally ends the method, so the return below runs only after a request
			// with no caught failure.
			if(xmlErrorFlag!=0)
			{
				throw new JTSException(xmlErrorFlag,xmlErrorString);
			}
       }

        return resultSetBuffer.toString();
    }
}
