/*
 * Validates a user's session against the document database and returns the session's user details
 * as XML. It first reads the password case-sensitivity flag and algorithm from PDBLicense. It then
 * maps the session number to a user index and that user's salt, and encodes the supplied password
 * with them. The session number, host name and encoded password go to the stored procedure
 * PRTValidateUserForSession. Its status, user fields and four result cursors become an XML reply.
 * Each step feeds the next, and any failure ends as a JTSException thrown from the finally block
 * instead of XML.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

/**
 * One request handler bound to the NGOValidateUserForSession output element; it keeps no fields,
 * so all state lives in locals of execute.
 */
public class NGOValidateUserForSession extends NGOServerInterface
{
	/**
	 * Builds the reply in outputXML and records failures in nReturnValue and strErrMsg; the
	 * finally block turns a nonzero code into a thrown JTSException, so the return statement is
	 * reached only on success.
	 */
	@Override
	public String execute(Connection connection, XMLParser xmlParser, XMLGenerator xmlGenerator) throws JTSException 
	{
		StringBuffer outputXML = null;
		CallableStatement callableStatement = null;
		// Zero means success; every catch branch below sets it to a nonzero code, which the
		// finally block turns into a thrown exception.
		int nReturnValue = 0;
		String strErrMsg = null;
		ResultSet resultSet = null;
		String strData = null;
		Reader reader = null;
		String strPasswordAlgorithm = null;	
		Statement statement = null;
		
		try
		{
			// UserDBId is the session number used for the PDBConnection lookup, as the procedure's
			// first input and for error-message lookups; a non-numeric value raises
			// NumberFormatException and ends with code -1012 and no message.
			int nRandomNumber = Integer.parseInt(xmlParser.getValueOf("UserDBId"));
			// If Password is missing and getValueOf returns null, the trim call on the encode line
			// throws NullPointerException, which maps to -1001.
			String strPassword = xmlParser.getValueOf("Password");
			
			/* To check password sensitivity and algorithm from pdbLicense */
			Statement statementTemp = connection.createStatement();
			// Defaults hold when PDBLicense has no row or the query fails: sensitivity "Y" and a
			// null algorithm; if column 1 is null its trim throws, the inner catch swallows it and
			// both defaults stay.
			String strPwdSensitivity = "Y";
			
			try
			{	
			resultSet = statementTemp.executeQuery("select PwdSensitivity, PasswordAlgorithm from PDBLicense");
			// Only the first license row is read; if column 2 alone is null, the sensitivity is
			// kept but the algorithm stays null.
			if (resultSet.next())
			{
					strPwdSensitivity = resultSet.getString(1).trim();
					strPasswordAlgorithm = resultSet.getString(2).trim();
					resultSet.close();
			}
			}
			catch(Exception e)
			{
				if (resultSet != null)
					resultSet.close();
			}
			statementTemp.close();
						
			statement = connection.createStatement();
			int nUserIndex = 0;
			String strSalt = null;
			// Resolves the session number to its user index; no matching row raises -50146.
			ResultSet resultSet1 = statement.executeQuery("SELECT UserIndex FROM PDBConnection WHERE RandomNumber = " + nRandomNumber);
			if(resultSet1 != null)
			{
				if(!resultSet1.next())
				{
					throw new JTSException(-50146, JTSDBError.getMessage(-50146));
				}
				else
				{
					nUserIndex = resultSet1.getInt(1);
					resultSet1.close();
				}
			}
			// Fetches the salt or key for that user; no row raises -50003, whose message is looked
			// up with the connection and session number.
			ResultSet resultSet2 = statement.executeQuery("SELECT PasswordSaltOrKey FROM PDBUser WHERE UserIndex = '" + nUserIndex + "'");
			if(!resultSet2.next())
			{				
				throw new JTSException(-50003, JTSDBError.getMessage(-50003, connection, nRandomNumber));
			}
			else
			{
				strSalt = resultSet2.getString(1);
				resultSet2.close();
			}
			statement.close();
			JTSSecurity th= new JTSSecurity();
			
			// The trimmed password is encoded with the license algorithm, the user's salt, the
			// sensitivity flag and the server character set; the result is computed even for an
			// empty password but bound only when the password is non-empty.
			byte byteAuthentication[] = th.encode(strPassword.trim(),strPasswordAlgorithm, strSalt, strPwdSensitivity,ServerProperty.getReference().getCharacterSet());
						
			// Thirteen placeholders: three inputs (session number, host name, encoded password)
			// and ten outputs registered below.
			callableStatement = connection.prepareCall("{call PRTValidateUserForSession(?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			callableStatement.setInt(1,nRandomNumber);
			callableStatement.setString(2,DatabaseTransactionServer.hostName);
			// The check uses the untrimmed password, so "" sends SQL NULL while "  " sends the
			// bytes encoded from the trimmed empty string.
			if (strPassword.equals(""))
			{
				callableStatement.setNull(3,Types.VARBINARY);			
			}
			else
			{
				callableStatement.setBytes(3, byteAuthentication);			
			}
			// Outputs must be registered before execute; the four OracleTypes.CURSOR slots are
			// later read back as ResultSet objects through getObject.
			callableStatement.registerOutParameter(4, Types.INTEGER);	//Status
			callableStatement.registerOutParameter(5, Types.INTEGER);	//UserIndex
			callableStatement.registerOutParameter(6, Types.CHAR);	//UserName
			callableStatement.registerOutParameter(7, Types.CHAR);	//Super
			callableStatement.registerOutParameter(8, Types.CHAR);	//Privileges
			callableStatement.registerOutParameter(9, Types.CHAR);   //LockByUser
			callableStatement.registerOutParameter(10, OracleTypes.CURSOR);	//Folders 
			callableStatement.registerOutParameter(11, OracleTypes.CURSOR);	//SubFolders
			callableStatement.registerOutParameter(12, OracleTypes.CURSOR);	//Cabinets
			callableStatement.registerOutParameter(13, OracleTypes.CURSOR);	//Services
			// The timeout is chosen per CabinetName taken from the request.
			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParser.getValueOf("CabinetName")));
			callableStatement.execute();

			int nStatus = 0;
			String strData1 = null;

			
			// 500 is only the starting capacity; the buffer grows as folder and service rows are
			// appended.
			outputXML = new StringBuffer(500);
			outputXML.append(xmlGenerator.createOutputFile("NGOValidateUserForSession"));

			//Parse Status
			nStatus = callableStatement.getInt(4);
			outputXML.append(xmlGenerator.writeValueOf("Status", String.valueOf(nStatus)));
			
			// A negative status writes only an Error element, and none of the user, folder,
			// cabinet or service data; the closing tag is still appended below.
			if (nStatus < 0)
			{
				outputXML.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(nStatus, connection, nRandomNumber)));
			}
			else
			{
				//Parse UserIndex
				strData = callableStatement.getString(5);
				// wasNull reports on the most recent getString, so each read must come directly
				// before its check; a SQL NULL is written as null rather than trimmed.
				outputXML.append(xmlGenerator.writeValueOf("UserIndex", callableStatement.wasNull() ? null : strData.trim()));
				//Parse UserName
				strData = callableStatement.getString(6);
				outputXML.append(xmlGenerator.writeValueOf("UserName", callableStatement.wasNull() ? null : strData.trim()));
				//Parse Super
				strData = callableStatement.getString(7);
				outputXML.append(xmlGenerator.writeValueOf("Super", callableStatement.wasNull() ? null : strData.trim()));
				//Parse Privileges
				outputXML.append(xmlGenerator.writeValueOf("Privileges", callableStatement.getString(8)));
				
				// Privileges and LockByUser are written as returned, without trimming or a null
				// check.
				outputXML.append(xmlGenerator.writeValueOf("LockByUser", callableStatement.getString(9)));
				
				//-----------------------------------
				// parse Default Folders
				//-----------------------------------
				resultSet = (ResultSet)callableStatement.getObject(10);
				// When the default-folder cursor is null, the whole Folders element, including the
				// subfolders, is left out.
				if (resultSet != null)
				{
					outputXML.append("<Folders>\n");
					// Only the first row of the default-folder cursor is emitted, using if rather
					// than while.
					if (resultSet.next())
					{
						outputXML.append("<Folder>\n");
						outputXML.append(xmlGenerator.writeValueOf("FolderIndex", resultSet.getString(1)));
						outputXML.append(xmlGenerator.writeValueOf("ParentFolderIndex", resultSet.getString(2)));
						strData1 = resultSet.getString(3);
						outputXML.append(xmlGenerator.writeValueOf("FolderName", resultSet.wasNull() ? null : strData1.trim()));
						outputXML.append(xmlGenerator.writeValueOf("OwnerIndex", resultSet.getString(4)));
						strData1 = resultSet.getString(5);
						outputXML.append(xmlGenerator.writeValueOf("CreationDateTime", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(6);
						outputXML.append(xmlGenerator.writeValueOf("RevisedDateTime", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(7);
						outputXML.append(xmlGenerator.writeValueOf("AccessDateTime", resultSet.wasNull() ? null : strData1.trim()));
						outputXML.append(xmlGenerator.writeValueOf("DataDefIndex", resultSet.getString(8)));
						strData1 = resultSet.getString(9);
						outputXML.append(xmlGenerator.writeValueOf("AccessType", resultSet.wasNull() ? null : strData1.trim()));
						outputXML.append(xmlGenerator.writeValueOf("ImageVolumeIndex", resultSet.getString(10)));
						strData1 = resultSet.getString(11);
						outputXML.append(xmlGenerator.writeValueOf("FolderType", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(12);
						outputXML.append(xmlGenerator.writeValueOf("FolderLock", resultSet.wasNull() ? null : strData1.trim()));
						// Columns 13, 19, 23 and 27 to 29 of the folder cursor are not read.
						strData1 = resultSet.getString(14);
						outputXML.append(xmlGenerator.writeValueOf("Location", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(15);
						outputXML.append(xmlGenerator.writeValueOf("DeletedDateTime", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(16);
						outputXML.append(xmlGenerator.writeValueOf("VersionFlag", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(17);
						outputXML.append(xmlGenerator.writeValueOf("ExpiryDateTime", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(18);
						outputXML.append(xmlGenerator.writeValueOf("Comment", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(20);
						outputXML.append(xmlGenerator.writeValueOf("ACL", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(21);
						outputXML.append(xmlGenerator.writeValueOf("FinalizedFlag", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(22);
						outputXML.append(xmlGenerator.writeValueOf("FinalizedDateTime", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(24);
						outputXML.append(xmlGenerator.writeValueOf("ACLMoreFlag", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(25);
						outputXML.append(xmlGenerator.writeValueOf("LoginUserRights", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(26);
						outputXML.append(xmlGenerator.writeValueOf("Owner", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(30);
						outputXML.append(xmlGenerator.writeValueOf("NoOfDocuments", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(31);
						outputXML.append(xmlGenerator.writeValueOf("NoOfSubFolders", resultSet.wasNull() ? null : strData1.trim()));
						outputXML.append("</Folder>\n");
					}
					resultSet.close();

					//-----------------------------------
					// parse Sub Folders
					//-----------------------------------
					resultSet = (ResultSet)callableStatement.getObject(11);
					// Subfolders are appended as further Folder siblings inside the same Folders
					// element as the default folder, with the same column mapping.
					while (resultSet.next())
					{
						outputXML.append("<Folder>\n");
						outputXML.append(xmlGenerator.writeValueOf("FolderIndex", resultSet.getString(1)));
						outputXML.append(xmlGenerator.writeValueOf("ParentFolderIndex", resultSet.getString(2)));
						strData1 = resultSet.getString(3);
						outputXML.append(xmlGenerator.writeValueOf("FolderName", resultSet.wasNull() ? null : strData1.trim()));
						outputXML.append(xmlGenerator.writeValueOf("OwnerIndex", resultSet.getString(4)));
						strData1 = resultSet.getString(5);
						outputXML.append(xmlGenerator.writeValueOf("CreationDateTime", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(6);
						outputXML.append(xmlGenerator.writeValueOf("RevisedDateTime", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(7);
						outputXML.append(xmlGenerator.writeValueOf("AccessDateTime", resultSet.wasNull() ? null : strData1.trim()));
						outputXML.append(xmlGenerator.writeValueOf("DataDefIndex", resultSet.getString(8)));
						strData1 = resultSet.getString(9);
						outputXML.append(xmlGenerator.writeValueOf("AccessType", resultSet.wasNull() ? null : strData1.trim()));
						outputXML.append(xmlGenerator.writeValueOf("ImageVolumeIndex", resultSet.getString(10)));
						strData1 = resultSet.getString(11);
						outputXML.append(xmlGenerator.writeValueOf("FolderType", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(12);
						outputXML.append(xmlGenerator.writeValueOf("FolderLock", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(14);
						outputXML.append(xmlGenerator.writeValueOf("Location", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(15);
						outputXML.append(xmlGenerator.writeValueOf("DeletedDateTime", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(16);
						outputXML.append(xmlGenerator.writeValueOf("VersionFlag", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(17);
						outputXML.append(xmlGenerator.writeValueOf("ExpiryDateTime", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(18);
						outputXML.append(xmlGenerator.writeValueOf("Comment", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(20);
						outputXML.append(xmlGenerator.writeValueOf("ACL", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(21);
						outputXML.append(xmlGenerator.writeValueOf("FinalizedFlag", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(22);
						outputXML.append(xmlGenerator.writeValueOf("FinalizedDateTime", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(24);
						outputXML.append(xmlGenerator.writeValueOf("ACLMoreFlag", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(25);
						outputXML.append(xmlGenerator.writeValueOf("LoginUserRights", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(26);
						outputXML.append(xmlGenerator.writeValueOf("Owner", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(30);
						outputXML.append(xmlGenerator.writeValueOf("NoOfDocuments", resultSet.wasNull() ? null : strData1.trim()));
						strData1 = resultSet.getString(31);
						outputXML.append(xmlGenerator.writeValueOf("NoOfSubFolders", resultSet.wasNull() ? null : strData1.trim()));
						outputXML.append("</Folder>\n");
					}
					// The Folders element is closed only after both folder cursors have been read,
					// which is why the subfolder loop sits inside the null check above.
					outputXML.append("</Folders>\n");
					resultSet.close();
				}
				//-----------------------------------
				// parse Cabinets
				//-----------------------------------
				resultSet1 = (ResultSet)callableStatement.getObject(12);
				if (resultSet1.next())
				{
					outputXML.append("<Cabinet>\n");
					strData1 = resultSet1.getString(1);
					outputXML.append(xmlGenerator.writeValueOf("CabinetName", resultSet1.wasNull() ? null : strData1.trim()));
					strData1 = resultSet1.getString(2);
					outputXML.append(xmlGenerator.writeValueOf("CabinetType", resultSet1.wasNull() ? null : strData1.trim()));
					strData1 = resultSet1.getString(3);
					outputXML.append(xmlGenerator.writeValueOf("CreationDateTime", resultSet1.wasNull() ? null : strData1.trim()));
					strData1 = resultSet1.getString(4);
					outputXML.append(xmlGenerator.writeValueOf("VersionFlag", resultSet1.wasNull() ? null : strData1.trim()));
					strData1 = resultSet1.getString(5);
					outputXML.append(xmlGenerator.writeValueOf("SecurityLevel", resultSet1.wasNull() ? null : strData1.trim()));
					strData1 = resultSet1.getString(6);
					outputXML.append(xmlGenerator.writeValueOf("FTSDatabasePath", resultSet1.wasNull() ? null : strData1.trim()));
					strData1 = resultSet1.getString(7);
					outputXML.append(xmlGenerator.writeValueOf("CabinetLockFlag", resultSet1.wasNull() ? null : strData1.trim()));
					// Column 8 of the cabinet cursor is skipped.
					strData1 = resultSet1.getString(9);
					outputXML.append(xmlGenerator.writeValueOf("ImageVolumeIndex", resultSet1.wasNull() ? null : strData1.trim()));
					strData1 = resultSet1.getString(10);
					outputXML.append(xmlGenerator.writeValueOf("LoginUserIndex", resultSet1.wasNull() ? null : strData1.trim()));
					outputXML.append("</Cabinet>\n");
				}
				resultSet1.close();

				//-----------------------------------
				// parse Services
				//-----------------------------------
				resultSet1 = (ResultSet)callableStatement.getObject(13);
				// The Services wrapper is written even when the cursor has no rows, giving an
				// empty element.
				outputXML.append("<Services>\n");
				while (resultSet1.next())
				{
					outputXML.append("<Service>\n");
					outputXML.append(xmlGenerator.writeValueOf("ServiceType", resultSet1.getString(1)));
					strData1 = resultSet1.getString(2);
					outputXML.append(xmlGenerator.writeValueOf("HostName", resultSet1.wasNull() ? null : strData1.trim()));
					strData1 = resultSet1.getString(3);
					outputXML.append(xmlGenerator.writeValueOf("DBName", resultSet1.wasNull() ? null : strData1.trim()));
					//Parse Comment
					reader = resultSet1.getCharacterStream(4);
					if (!resultSet1.wasNull())
					{
						StringBuffer szComment = new StringBuffer();
						while (true)
						{
							// The text is read in 512-character chunks until read returns -1; for
							// example a 1200-character comment arrives as 512, 512 and 176
							// characters.
							char szChunk[] = new char[512];
							int nRead = reader.read(szChunk);
							if (nRead == -1)
							{
								break;
							}
							szComment.append(szChunk, 0, nRead);
						}
						reader.close();

						// An empty comment is written as null, while one made only of spaces is
						// trimmed to an empty string.
						outputXML.append(xmlGenerator.writeValueOf("Comment", (szComment.toString().equals("")) ? null : szComment.toString().trim()));
					}
					outputXML.append(xmlGenerator.writeValueOf("ServiceIndex", resultSet1.getString(5)));
					outputXML.append("</Service>\n");
				}
				resultSet1.close();
				outputXML.append("</Services>\n");					
			}
			// The closing tag is appended on both the error-status and success paths.
			outputXML.append(xmlGenerator.closeOutputFile("NGOValidateUserForSession"));
		}
		catch (JTSException objException)
		{
			// Codes raised above, such as -50146 or -50003, pass through unchanged with their
			// messages.
			nReturnValue = objException.getErrorCode();
			strErrMsg = objException.getMessage();
		}
		catch(SQLException objSqlException)
		{
			// A SQLException always maps to -1003; a vendor error code of 0 takes its text from
			// JTSSQLError by SQL state, with that state appended in parentheses.
			DatabaseTransactionServer.errorlog.debug("",objSqlException);
			nReturnValue = -1003;
			if (objSqlException.getErrorCode() == 0)
			{
				JTSSQLError te = new JTSSQLError(objSqlException.getSQLState());
				strErrMsg = te.getMessage() + "(SQL State : " + objSqlException.getSQLState() + ")";
			}
			else
			{
				strErrMsg = objSqlException.getMessage();
			}
		}
		catch (NumberFormatException objNumberFormatException)
		{
			DatabaseTransactionServer.errorlog.debug("",objNumberFormatException);
			nReturnValue = -1012;
		}
		catch (NullPointerException objNullPointerException)
		{
			// A NullPointerException maps to -1001 and leaves the message null.
			nReturnValue = -1001;
		}
		catch(Exception ex)
		{
			nReturnValue = -1000;
			strErrMsg = ex.toString();
		}
		catch(Error er)
		{
			nReturnValue = -1000;
			strErrMsg = er.toString();
		}
		finally
		{
			try
			{
				// Closing an already closed Statement has no effect under JDBC, so this close is
				// harmless after the earlier one.
				if (statement != null)
					statement.close();
			}
			catch(Exception ignored)
			{
			}
			try
			{
				if (callableStatement != null)
					callableStatement.close();
			}
			catch(Exception ignored)
			{
			}

			// An exception thrown here replaces the pending return, so callers get either the
			// finished XML or a JTSException carrying the recorded code.
			if(nReturnValue != 0)
				throw new JTSException(nReturnValue, strErrMsg);
		}
		// Reached only when nReturnValue is 0, and then outputXML has been built.
		return outputXML.toString();
	}
}
