/*
 * Sets the password-sensitivity flag PWDSENSITIVITY in PDBLICENSE after PRTCheckUser validates the
 * session. A zero status is then checked for group 2 membership, and a missing membership gives
 * -50012. Turning sensitivity off can also rewrite the stored passwords: when the license is
 * currently sensitive and uses the PC1 algorithm, every PDBUSER password is decoded, trimmed,
 * upper-cased, re-encoded and saved before the flag changes. The response holds an Error element
 * for a negative status and ends with Status, written in finally.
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/*****************************************************************************
*	Request DTD
*
*	<?xml version="1.0"?>
*	<NGOSetSensitivity>
*		<UserDBId>i</UserDBId>
*		<Sensitivity>s</Sensitivity>
*	</NGOSetSensitivity>
*
*	Response DTD
*
*	<?xml version="1.0"?>
*	<NGOSetSensitivity>
*		<Status>i</Status>
*		[<Error>ResponseError</Error>]
*	</NGOSetSensitivity>
*
*****************************************************************************/
public class NGOSetSensitivity extends NGOServerInterface
{
	public	String	execute(Connection con,XMLParser input,XMLGenerator xmlGen) throws JTSException
	{
		StringBuffer 		outputXml=null;
		CallableStatement	cstmt=null;
		String				errMsg=null;
		int					exitCode=0;
		ResultSet           rs=null,rs2=null;
		Statement           stmt=null;
		
		int 				status=0;
		int 				userIndex;
		String				sensitivity;				
		
		
		try
		{
			cstmt=con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			
			int 				userDBId = Integer.parseInt(input.getValueOf("UserDBId"));
			// Anything other than N becomes Y, so an empty or misspelled value turns sensitivity
			// on; for example " n " gives N and "no" gives Y.
			sensitivity 		= ((input.getValueOf("Sensitivity")).trim()).toUpperCase();	

			if(!(sensitivity.equalsIgnoreCase("N")))
				sensitivity = "Y";
				
			
			
			
			cstmt.setInt(1,userDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);
			cstmt.registerOutParameter(3,Types.INTEGER);
			cstmt.registerOutParameter(4,Types.INTEGER);
			cstmt.registerOutParameter(5,Types.INTEGER);
			cstmt.execute();
			
			userIndex=cstmt.getInt(3);
			status=cstmt.getInt(5);
			
			outputXml= new StringBuffer(100);
			outputXml.append(xmlGen.createOutputFile("NGOSetSensitivity"));
			stmt = con.createStatement(); 
			
			if(status==0)
			{
				String userQuery2= "SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = " + userIndex + " AND GroupIndex = 2";
				 rs2 = stmt.executeQuery(userQuery2);
				if (!rs2.next()) 
				{
					status = -50012;
				} 
				else 
				{
					rs2.close();
				}
			}			
			
			
			if(status<0)
				outputXml.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
			else
			{					
				if(sensitivity.equalsIgnoreCase("N"))
				{
					// Both current settings are read from the first PDBLICENSE row; with no row,
					// nothing is updated and the response reports the status alone.
					String pwd_algo= "SELECT PWDSENSITIVITY, PasswordAlgorithm FROM PDBLICENSE";

					rs = stmt.executeQuery(pwd_algo);
					if(rs != null){
					if(rs.next())
					{
						String passwordSensitivity=rs.getString(1);
						String passwordAlgorithm=rs.getString(2);
						// wasNull reports on the last column read, here PasswordAlgorithm, so a
						// NULL algorithm is treated as PC1 and a NULL sensitivity as Y.
						if(rs.wasNull())	//can occur when Algorithm value is Null
							passwordAlgorithm="PC1";
						if(passwordSensitivity == null)	//can occur when PasswordSensitivity value is Null
							passwordSensitivity = "Y";
						passwordSensitivity=(passwordSensitivity.trim()).toUpperCase();
						
						rs.close();
						// Only the sensitive-and-PC1 case rewrites passwords. An already
						// insensitive license just stores N, and a sensitive license with another
						// algorithm falls through both branches without an update.
						if(passwordSensitivity.equalsIgnoreCase("Y") && passwordAlgorithm.equalsIgnoreCase("PC1"))
						{
						
						PreparedStatement psmt = null;                        
						String pwd="";                         
 						// The server character set is used both to decode the stored bytes and to
 						// turn the upper-cased text back into bytes, so both conversions use the
 						// same encoding.
 						String characterSet=ServerProperty.getReference().getCharacterSet();                        
 						String userQuery="SELECT USERINDEX , PASSWORD FROM PDBUSER";
						rs=stmt.executeQuery(userQuery);

							psmt=con.prepareStatement("Update PDBUSER set password = ? where userindex =?");

							// Re-store every password in upper case
							try {
							// Each row is rewritten by user index; for example, a stored password
							// decoding to "Secret " is saved as the encoding of "SECRET".
							while (rs.next())                			
							{
								int	uIndex=rs.getInt(1);
 								byte[] p=rs.getBytes(2);
 								pwd=JTSSecurity.decode(p,characterSet);
 								byte[] b1=(pwd.trim()).toUpperCase().getBytes(characterSet);

								byte[] passwordBuffer = JTSSecurity.encode(b1);	

								// A password that decodes to an empty string is stored as NULL
								// instead of as an encoded empty buffer.
								if(pwd.equals(""))	
									psmt.setNull(1,Types.VARBINARY);	
								else	
									psmt.setBytes(1, passwordBuffer);
 						
								psmt.setInt(2, uIndex);
									psmt.execute();
							}
							} finally {
								// Closing in finally releases the update statement even if one row
								// fails; the SQLException then reaches the handler below before
								// the flag is written.
								psmt.close();
							}

							rs.close();
							psmt.close();


							// The flag is written after the password loop finishes, so a failure
							// during the loop leaves PWDSENSITIVITY at its old value.
							stmt.executeUpdate("Update PDBLICENSE set PWDSENSITIVITY = '"+sensitivity + "'");
							
						
						}
						else if(!passwordSensitivity.equalsIgnoreCase("Y"))
							stmt.executeUpdate("Update PDBLICENSE set PWDSENSITIVITY = '"+sensitivity+ "'");
					}
					}
				}
				else
				{
					// Turning sensitivity on changes only the flag; stored passwords are left as
					// they are.
					stmt.executeUpdate("Update PDBLICENSE set PWDSENSITIVITY = '"+sensitivity+ "'");
				}	
			}
			
			errMsg=null;
		
			
			if(rs2 != null)
				rs2.close();
			if(rs!=null)
				rs.close();
			if(stmt !=null)
				stmt.close();
			if(cstmt != null)
				cstmt.close();
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1003;
			
			if(e.getErrorCode()==0)
				errMsg=new JTSSQLError(e.getSQLState()).getMessage()+ "(SQL State : "+ e.getSQLState()+")";
			else
				errMsg=e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1000;
			errMsg=e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1000;
			errMsg=e.toString();
		}
		finally
		{
			try
			{
				if(rs2 != null) rs2.close();
				if(rs != null) rs.close();
				if(stmt!=null) stmt.close();
				if(cstmt != null) cstmt.close(); 
				outputXml.append(xmlGen.writeValueOf("Status",String.valueOf(status)));		
				outputXml.append(xmlGen.closeOutputFile("NGOSetSensitivity"));
			}
			catch(Exception e){}

			if(exitCode!=0)
				throw new JTSException(exitCode,errMsg);
		}
		return outputXml.toString();		
	}
}
