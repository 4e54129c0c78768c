/*
 * Registers a user by reading the request fields from the input XML, binding them as the 15 inputs
 * of the PRTRegisterUser stored procedure, and turning its status and result cursor into output
 * XML. Before binding the password, it reads the PwdSensitivity flag from PDBLicense to decide
 * whether the password is upper-cased before JTSSecurity.encode. If the procedure fails with SQL
 * error 2627, the method returns Status -50014 instead of throwing. Any other failure is logged,
 * the statement is closed, and a JTSException is thrown with -1003, -1012, -1001 or -1000.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

/**
<b>NGORegisterUser</b> transaction API is used to register a user in DocumentDB 
	
<p>
<b>INPUT:</b><br>
<b>DOCUMENTDB:</b>
<pre>
	&lt;NGORegisterUser_Input&gt;
			&lt;Option&gt;NGORegisterUser&lt;/Option&gt;
			&lt;UserName&gt;/UserName&gt;
			&lt;CabinetName&gt;/CabinetName&gt;
			&lt;TargetUserName&gt;TargetUserName&lt;/TargetUserName&gt; 
			&lt;TargetUserPassword&gt;TargetUserPassword&lt;/TargetUserPassword&gt; 
			&lt;MainGroupName&gt;&lt;/MainGroupName&gt; 
			&lt;CurrentDateTime&gt;&lt;/CurrentDateTime&gt; 
			&lt;ImageVolumeIndex&gt;&lt;/ImageVolumeIndex&gt; 
			&lt;PersonalName&gt;&lt;/PersonalName&gt; 
			&lt;FamilyName&gt;&lt;/FamilyName&gt; 
			&lt;MailId&gt;&lt;/MailId&gt; 
			&lt;Fax&gt;&lt;/Fax&gt; 
			&lt;NoteColor&gt;&lt;/NoteColor&gt; 
			&lt;RoleId&gt;&lt;/RoleId&gt; 
			&lt;superiorIndex&gt;&lt;/superiorIndex&gt; 
			&lt;SuperiorFlag&gt;&lt;/SuperiorFlag&gt; 
			&lt;ParentGroupIndex&gt;&lt;/ParentGroupIndex&gt; 
	&lt;/NGORegisterUser_Input&gt;
</pre>
		
<p>
<b>OUTPUT:</b><br>
<b>DOCUMENTDB:</b>
<pre>
		&lt;NGORegisterUser&gt;
			&lt;MainRecord&gt;
			&lt;Status&gt;0&lt;/Status&gt;
			&lt;Error&gt;ERROR_MESSAGE&lt;/Error&gt;
			&lt;/MainRecord&gt;
		&lt;/NGORegisterUser&gt;
</pre>
</p>

<p> <b>ERROR CODES:</b><pre>
	-1003		: SQL Exception
	-50014		: Returned when the procedure call fails with SQL error 2627
</pre>
</p>
*/
public class NGORegisterUser extends NGOServerInterface
{
	/**
	 * This method executes the transaction NGORegisterUser.
	 *
	 * @param UserDbConnection	Connection object of the current transaction
	 * @param xmlParserInput	XMLParser object containing the input XML
	 * @param generator 		XMLGenerator used to build the output XML
	 * @exception JTSException whenever any error occurs in the normal processes	 
	 * @return String the output XML
	 */
	public String execute(Connection UserDbConnection, XMLParser xmlParserInput, XMLGenerator generator) throws JTSException
	{
		StringBuffer sb = null;
		CallableStatement callableStatement = null;
		
    	int errCode = 0;
		String errMsg = null;
		
		ResultSet rs = null;
		
		try
		{
			String strValue = null;
			// Placeholders 1 to 15 are inputs bound in order below, 16 receives the integer status
			// and 17 receives the result cursor.
			callableStatement = UserDbConnection.prepareCall("{call PRTRegisterUser(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			callableStatement.setString(1, xmlParserInput.getValueOf("UserName"));
			callableStatement.setString(2, xmlParserInput.getValueOf("TargetUserName"));
			
			String password = xmlParserInput.getValueOf("TargetUserPassword");
			// This separate statement only reads the license flag and is closed in the inner
			// finally, whether or not the query succeeds.
			Statement stmt = UserDbConnection.createStatement();
			// Defaults to "Y" so that a failed query, an empty PDBLicense table or a null column
			// leaves the password case as given.
			String pwdSensitivity = "Y";
			try
			{
				rs = stmt.executeQuery("select PwdSensitivity from PDBLicense");
				if ( rs.next())
				{
					// A null column makes trim() throw, and the inner catch swallows that, so
					// pwdSensitivity keeps "Y".
					pwdSensitivity  = rs.getString(1).trim();
					rs.close();
				}
			}
			catch (Exception ex)
			{
				// Query failures are not rethrown; registration continues with the default flag.
				if (rs != null)
					rs.close();
			}
			finally
			{
				stmt.close();
			}
			stmt = null;
			byte []encodedPasswordAsBytes = null;
		
			// Passwords are upper-cased before encoding when the license is not case sensitive
			if ( pwdSensitivity.equalsIgnoreCase("Y") )
				encodedPasswordAsBytes = JTSSecurity.encode(password.trim().getBytes(ServerProperty.getReference().getCharacterSet()));
			else 
				encodedPasswordAsBytes = JTSSecurity.encode(password.trim().toUpperCase().getBytes(ServerProperty.getReference().getCharacterSet()));
			
			// The empty check runs after encoding, so an empty password is still encoded but the
			// procedure receives SQL NULL instead of the bytes; a null password would throw at
			// trim() above and be reported as -1001.
			if(password.equals(""))
				callableStatement.setNull(3, Types.VARBINARY);
			else
				callableStatement.setBytes(3, encodedPasswordAsBytes );
			
			callableStatement.setString(4, xmlParserInput.getValueOf("MainGroupName"));
			strValue = xmlParserInput.getValueOf("CurrentDateTime");
			if(strValue.equals(""))
				callableStatement.setNull(5, Types.CHAR);
			else 
				callableStatement.setString(5, xmlParserInput.getValueOf("CurrentDateTime"));
			// ImageVolumeIndex has no empty-value guard, so a missing or non-numeric value raises
			// NumberFormatException and the call fails with -1012.
			callableStatement.setInt(6, Integer.parseInt(xmlParserInput.getValueOf("ImageVolumeIndex")));
			strValue = xmlParserInput.getValueOf("PersonalName");
			if(strValue.equals(""))
				callableStatement.setNull(7, Types.CHAR);
			else 
				callableStatement.setString(7, xmlParserInput.getValueOf("PersonalName"));
			strValue = xmlParserInput.getValueOf("FamilyName");
			if(strValue.equals(""))
				callableStatement.setNull(8, Types.CHAR);
			else 
				callableStatement.setString(8, xmlParserInput.getValueOf("FamilyName"));
			strValue = xmlParserInput.getValueOf("MailId");
			if(strValue.equals(""))
				callableStatement.setNull(9, Types.CHAR);
			else 
				callableStatement.setString(9, xmlParserInput.getValueOf("MailId"));
			strValue = xmlParserInput.getValueOf("Fax");
			if(strValue.equals(""))
				callableStatement.setNull(10, Types.CHAR);
			else 
				callableStatement.setString(10, xmlParserInput.getValueOf("Fax"));
			strValue = xmlParserInput.getValueOf("NoteColor");
			int iNoteColor = 0;
			int iRoleId = 0;
			int iSuperiorIndex = 0;
			int iParentGroupIndex = 0;
			// An empty NoteColor becomes -1 so that the negative check below binds NULL; for
			// example "" gives -1 and NULL, while "3" binds 3, and an explicit negative such as
			// "-5" also becomes NULL.
			if (strValue.equals("") )
			   iNoteColor = -1;
			else 
			   iNoteColor = Integer.parseInt(xmlParserInput.getValueOf("NoteColor"));
			if ( iNoteColor < 0 )
			   callableStatement.setNull(11, Types.INTEGER);
			else
			   callableStatement.setInt(11, iNoteColor);
			strValue = xmlParserInput.getValueOf("RoleId");
			if (strValue.equals("") )
			   iRoleId = -1;
			else 
			   iRoleId = Integer.parseInt(xmlParserInput.getValueOf("RoleId"));
			if ( iRoleId < 0 )
			   callableStatement.setNull(12, Types.INTEGER);
			else
			   callableStatement.setInt(12, iRoleId);
			// The request tag is read as lower-case "superiorIndex", unlike the other tags.
			strValue = xmlParserInput.getValueOf("superiorIndex");
			if (strValue.equals("") )
			   iSuperiorIndex = -1;
			else 
			   iSuperiorIndex = Integer.parseInt(xmlParserInput.getValueOf("superiorIndex"));
			if ( iSuperiorIndex < 0 )
			   callableStatement.setNull(13, Types.INTEGER);
			else
			   callableStatement.setInt(13, iSuperiorIndex);
			strValue = xmlParserInput.getValueOf("SuperiorFlag");
			if (strValue.equals("") )
			   callableStatement.setNull(14, Types.CHAR);
			else
			   callableStatement.setString(14, strValue);
			strValue = xmlParserInput.getValueOf("ParentGroupIndex");
			if (strValue.equals("") )
			   iParentGroupIndex = -1;
			else 
			   iParentGroupIndex = Integer.parseInt(xmlParserInput.getValueOf("ParentGroupIndex"));
			if ( iParentGroupIndex < 0 )
			   callableStatement.setNull(15, Types.INTEGER);
			else
			   callableStatement.setInt(15, iParentGroupIndex);
			callableStatement.registerOutParameter(16, Types.INTEGER);
			callableStatement.registerOutParameter(17, OracleTypes.CURSOR);
			// The timeout is looked up per cabinet from the CabinetName tag.
			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlParserInput.getValueOf("CabinetName")));
			// Stays 0 unless the call fails with error 2627, and chooses which output branch is
			// built below.
			int sqlErrCode = 0;
			try
			{
				callableStatement.execute();
			}
			catch(SQLException e)
			{
				// SQL error 2627 is reported as status -50014 below
				sqlErrCode = e.getErrorCode();
				// Every other SQL error propagates to the outer catch and becomes -1003.
				if(sqlErrCode != 2627)
					throw e;
			}
			ResultSet rsetTemp = null;
			int iMainGroup = 0, iTargetUserIndex = 0, iHomeFolderIndex = 0, iUserInbox = 0, iUserSentItem = 0, iUserTrash = 0, iStartFolder = 0, iActionItemFolder = 0, iAttachmentFolderIndex = 0;

			String sSuperiorFlag = null, sSuperiorIndex = null, sGroupRoleIndex = null;
			sb = new StringBuffer(500);
			sb.append(generator.createOutputFile("NGORegisterUser"));
			// The out parameters are read only when execute() completed; after a swallowed 2627
			// error they are not touched.
			if (sqlErrCode == 0)
			{
			   int iOutStatus = callableStatement.getInt(16);
			   sb.append(generator.writeValueOf("Status", String.valueOf(iOutStatus)));
			   // The cursor is read only for a non-negative status; a negative status gets an
			   // Error message from JTSDBError instead.
			   if (iOutStatus >= 0)
			   {
				  rsetTemp = (ResultSet) callableStatement.getObject(17);
				  if (rsetTemp != null)
				  {
					 String tempStr = null;
					 // Each cursor row appends its own full set of elements, so several rows would
					 // repeat the same tag names in sequence.
					 while (rsetTemp.next())
					 {
						
						iMainGroup = rsetTemp.getInt(1);
						sb.append(generator.writeValueOf("MainGroupIndex", String.valueOf(iMainGroup)));
						iTargetUserIndex = rsetTemp.getInt(2);
						sb.append(generator.writeValueOf("TargetUserIndex", String.valueOf(iTargetUserIndex)));
						
						iHomeFolderIndex = rsetTemp.getInt(3);
						sb.append(generator.writeValueOf("HomeFolderIndex", String.valueOf(iHomeFolderIndex)));
						iUserInbox = rsetTemp.getInt(4);
						sb.append(generator.writeValueOf("UserInbox", String.valueOf(iUserInbox)));
						iUserSentItem = rsetTemp.getInt(5);
						sb.append(generator.writeValueOf("UserSentItem", String.valueOf(iUserSentItem)));
						iUserTrash = rsetTemp.getInt(6);
						sb.append(generator.writeValueOf("UserTrash", String.valueOf(iUserTrash)));
						iStartFolder = rsetTemp.getInt(7);
						sb.append(generator.writeValueOf("StartFolderIndex", String.valueOf(iStartFolder)));
						iActionItemFolder = rsetTemp.getInt(8);
						sb.append(generator.writeValueOf("ActionItemFolderIndex", String.valueOf(iActionItemFolder)));
						iAttachmentFolderIndex = rsetTemp.getInt(9);
						sb.append(generator.writeValueOf("AttachmentFolderIndex", String.valueOf(iAttachmentFolderIndex)));
						tempStr = rsetTemp.getString(10);
						// wasNull() is checked before trim(), so a NULL column is written as a
						// null value instead of throwing.
						sb.append(generator.writeValueOf("ParentGroupIndex", rsetTemp.wasNull() ? null : tempStr.trim() ));
						sSuperiorFlag = rsetTemp.getString(11);
						sb.append(generator.writeValueOf("SuperiorFlag", sSuperiorFlag.trim()));
						// When the trimmed flag equals "G" in any case, columns 12 and 13 are
						// written as SuperiorIndex and GroupRoleIndex; otherwise only column 12 is
						// written, as SuperiorIndex.
						if( sSuperiorFlag.trim().equalsIgnoreCase("G")){
							sSuperiorIndex = rsetTemp.getString(12);
							sb.append(generator.writeValueOf("SuperiorIndex", rsetTemp.wasNull() ? null : sSuperiorIndex.trim()));
							sGroupRoleIndex = rsetTemp.getString(13);
							sb.append(generator.writeValueOf("GroupRoleIndex", rsetTemp.wasNull() ? null : sGroupRoleIndex.trim()));
						}
				else{
							tempStr = rsetTemp.getString(12);
							sb.append(generator.writeValueOf("SuperiorIndex", rsetTemp.wasNull() ? null : tempStr.trim() ));
				}
			
					 }
					 rsetTemp.close();
				}
			}
    		else
				sb.append(generator.writeValueOf("Error", JTSDBError.getMessage(iOutStatus)));
    	}
		else
			{
				   // This status is produced locally for SQL error 2627 and is translated through
				   // JTSDBError like a procedure status.
				   int iOutStatus = -50014;
				   sb.append(generator.writeValueOf("Status", String.valueOf(iOutStatus)));
				   sb.append(generator.writeValueOf("Error", JTSDBError.getMessage(iOutStatus)));
			}	 
		               
			sb.append(generator.closeOutputFile("NGORegisterUser"));
			
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			// If the driver reports error code 0, the message comes from JTSSQLError for the SQL
			// state, for example "<text>(SQL State : 42000)"; otherwise the driver message is
			// used.
			if ((e.getErrorCode()) == 0)
                errMsg = (new JTSSQLError(e.getSQLState())).getMessage() + ("(SQL State : " + e.getSQLState()) + ")";
			else
				errMsg = e.getMessage();
		}
		catch(NumberFormatException E)
		{
			DatabaseTransactionServer.errorlog.debug("", E);
			// errMsg stays null for this code and for -1001.
			errCode = -1012;
		}
		catch(NullPointerException Np)
		{
			DatabaseTransactionServer.errorlog.debug("", Np);
			errCode = -1001;  
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errMsg = e.toString();
		}
		catch (Error err)
		{
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000;
			errMsg = err.toString();
		}
		finally
		{
		    try
    		{
			    // Closing happens before the error check, so the statement is released on both
			    // success and failure, and close errors are ignored.
			    if (callableStatement != null)
    			{
				    callableStatement.close();
				    callableStatement = null;
			     }
		    } catch (Exception e){}

			// Throwing inside finally means the return below is reached only when no error was
			// recorded, which is also when sb has been built.
			if(errCode != 0)
					throw new JTSException(errCode, errMsg);
		}

		return sb.toString();
	}
}
