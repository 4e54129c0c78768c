/*
 * Sets PasswordLen in every row of PDBUserConfig after checking the session and, for status 0, the
 * caller's membership in group 2, then returns the stored length as XML. PRTCheckUser1 runs first
 * with the user id and host name; its first token is a status and its second a login index. A
 * missing group membership turns the status into -50012. The update and its read-back share one
 * transaction, which the finally block commits only when the status is non-negative and nothing
 * was caught. Every other outcome rolls back, and a caught exception is rethrown as JTSException
 * with its code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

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
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOSetPasswordLength extends NGOServerInterface 
{
	/**
	* Sets the minimum password length in PDBUserConfig; only members of group 2 may change it.
	*/
	public String execute(Connection Connec, XMLParser XMLParser, XMLGenerator XMLGenerator)
		throws  JTSException
	{
		StringBuffer InputBuffer	= null;
		CallableStatement statement	= null ;
		String pingInfo				= null;
		
		// Status returned by PRTCheckUser1
		int h = 0;
		ResultSet rs = null;
		Statement stmt = null;
		PreparedStatement pingStmt = null;
		int sqlCode = 0;
        			
		String sqlPing = null;
		String loginIndex	= null;
	
		try
		{  
			// Auto-commit is off so that the update is kept or undone as one unit by the finally
			// block.
			Connec.setAutoCommit(false);
			
			sqlPing = "select PRTCheckUser1(?,?)";

			pingStmt = Connec.prepareStatement(sqlPing);
			
			// A non-numeric UserDBId or PasswordLength ends the call with code -1012 through the
			// NumberFormatException handler.
			int userDbId = Integer.parseInt((XMLParser.getValueOf("UserDBId")));
			String tempStr =XMLParser.getValueOf("PasswordLength").trim();
			// An empty or zero length falls back to 8
			short passLen = 0;
			if(tempStr.equals(""))
				passLen = 8;
			else
				passLen = Short.parseShort(tempStr);
			
			// Example: "" gives 8 without parsing, "0" parses to 0 and becomes 8 here, and "12"
			// stays 12.
			if(passLen==0)
				passLen = 8;
			pingStmt.setInt(1, userDbId);
			pingStmt.setString(2,DatabaseTransactionServer.hostName);

			pingStmt.execute();

			rs = pingStmt.getResultSet();
			InputBuffer=new StringBuffer(100);
			InputBuffer.append(XMLGenerator.createOutputFile("NGOSetPasswordLength"));
			
			if (rs!= null)
			{

			  if (rs.next())
			  {
				pingInfo = rs.getString (1);
				
				if (!pingInfo.equals(""))
				{

					StringTokenizer pingInfoTokens = new StringTokenizer (pingInfo, 
																			JTSConstant.Char255);
					String dateTimeStr = "";

					// Tokens are split on JTSConstant.Char255: first the status, then on success
					// the login index and a date-time value. A second token without a third makes
					// nextToken throw, which ends as code -1000.
					if (pingInfoTokens.hasMoreTokens())
					{
						h = Integer.parseInt (pingInfoTokens.nextToken().trim());

						if (h<0)
						{							
						   InputBuffer.append(XMLGenerator.writeValueOf("Error", JTSDBError.getMessage(h)));
						}
						else
						{
							if (pingInfoTokens.hasMoreTokens())
							{
								loginIndex= pingInfoTokens.nextToken();
								dateTimeStr= pingInfoTokens.nextToken();
							}
						}	
					}
				}
			  }
			  }
				// loginIndex is set only when the check returned a non-negative status and a
				// second token. For a negative status UserIndex stays 0; otherwise a missing token
				// makes trim throw NullPointerException and the call ends with code -1001.
				int UserIndex = h < 0 ? 0 : Integer.parseInt(loginIndex.trim());
				stmt = Connec.createStatement();
				// Only status 0 is checked against PDBGroupMember; a positive status goes straight
				// to the update.
				if(h == 0)
				{
					rs = stmt.executeQuery("SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = "+UserIndex+" AND GroupIndex = 2");
					if(!rs.next())
					h = -50012;
					else
					rs.close();
				}
				if(h < 0)
				{
					// A failed user check wrote its Error above and left loginIndex null.
					if(loginIndex != null)
						InputBuffer.append(XMLGenerator.writeValueOf("Error", JTSDBError.getMessage(h,Connec,userDbId)));
				} 
				else
				{
					
					// The SELECT reads back the first row returned, so the response reports the
					// stored value.
					stmt.executeUpdate("Update PDBUserConfig set PasswordLen = " + passLen);
					
					rs = stmt.executeQuery(" SELECT PasswordLen FROM PDBUserConfig " );
					if (rs.next())
					{ passLen = rs.getShort(1);}
					InputBuffer.append(XMLGenerator.writeValueOf("PasswordLength", String.valueOf(passLen)));
				  }
			  pingInfo                  = null;
			
			if(rs != null)
			rs.close();

			if(stmt != null)
			stmt.close();

			if (statement != null)
			statement.close();
			//Configuration Ping sql call over.
		}
		catch(SQLException sqlExcp)
        {
			DatabaseTransactionServer.errorlog.debug("",sqlExcp);
			
			sqlCode = -1003; 
			// With error code 0 the text comes from JTSSQLError for the SQLState, with the state
			// appended; otherwise the driver's own message is used.
			if(sqlExcp.getErrorCode() == 0 )
			{
				JTSSQLError jtsSQLError	= new JTSSQLError(sqlExcp.getSQLState());
				pingInfo				= jtsSQLError.getMessage() + "(SQL State : " + sqlExcp.getSQLState() + ")";
			}			
			else
			{
				pingInfo = sqlExcp.getMessage();
			}            
        }
        catch(NumberFormatException nfe)
        {
			DatabaseTransactionServer.errorlog.debug("",nfe);
			
			sqlCode = -1012; 							
        }
        catch(NullPointerException npe)
		{ 
			DatabaseTransactionServer.errorlog.debug("",npe);
			
			sqlCode	= -1001; 
		}
        catch(Exception e)
		{ 	
			DatabaseTransactionServer.errorlog.debug("",e);
			
			sqlCode		= -1000; 
            pingInfo	= e.toString();
		}
		catch(Error e)
		{ 
			DatabaseTransactionServer.errorlog.debug("",e);
			
			sqlCode		= -1000; 
            pingInfo	= e.toString();
		}
		finally
		{
			try
			{
				if(rs != null)
				rs.close();

				if(stmt != null)
				stmt.close();

				if (statement != null)
				statement.close();

				if (pingStmt != null)
				pingStmt.close();
			
				// Status is written only together with the commit. A negative status without an
				// exception returns the Error element and no Status, and a caught exception is
				// rethrown below, so the built XML is discarded.
				if(h >= 0 && sqlCode == 0)
				{
				Connec.commit();
				InputBuffer.append(XMLGenerator.writeValueOf("Status", String.valueOf(h)));
				InputBuffer.append(XMLGenerator.closeOutputFile("NGOSetPasswordLength"));
				}
				else
				{
				Connec.rollback();
				InputBuffer.append(XMLGenerator.closeOutputFile("NGOSetPasswordLength"));
				}
			} 
			catch(Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("",e);
				// A failure while closing or committing becomes -1000 only if nothing failed
				// earlier, so the first error's code is kept.
				if(sqlCode == 0 && h >= 0)
				{
					sqlCode		= -1000;
					pingInfo	= e.toString();
				}
			}
			
			if(sqlCode!=0)
			{
				throw new JTSException(sqlCode, pingInfo);
			}
		}
				
		return InputBuffer.toString();

	}
}
