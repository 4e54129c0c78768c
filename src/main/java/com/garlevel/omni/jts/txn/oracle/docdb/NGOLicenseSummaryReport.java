/*
 * Builds an XML license summary for the calling user. PRTCheckUser first validates the user; a
 * negative status from it ends the work with that status and its error text. When the status is
 * non-negative, the user must be a member of group index 2 in PDBGROUPMEMBER. For such a member,
 * per-type user counts from USERSECURITY are paired with the limits in PDBLICENSE and PDBCabinet
 * to emit one License element each for types F, E, I, S and U. Any exception becomes a numeric
 * code, which is thrown as JTSException after the statements are closed.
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
import java.sql.Statement;
import java.sql.Types;

/**
 The class <code>NGOLicenseSummaryReport</code>
 Builds the license summary report (limits and used licenses per user type)
 for members of the administrators group.
 */

public class NGOLicenseSummaryReport extends NGOServerInterface
{
	public String execute(Connection connObj,XMLParser inputParser,XMLGenerator xmlGen) throws JTSException
	{
		StringBuffer	outputXML		= null;
		CallableStatement	callableStatement	= null;
		int			mainCode		= 0;
		String 		subCode			= null;
		ResultSet   resultSet		= null;
		Statement prepStmt				= null;
		// The *Created counters and systemLicenceUsed receive per-type row counts and are written
		// as LicenseUsed; the other *LicenceUsed variables receive limits read from the license
		// tables.
		int fixedLicenceCreated		= 0;
		int externalLicenceCreated	= 0;
		int internalLicenceCreated	= 0;
		int cabinetCreated			= 0;
		int fixedLicenceUsed		= 0;
		int externalLicenceUsed		= 0;
		int internalLicenceUsed		= 0;
		int cabinetLicenceUsed		= 0;
		int systemLicenceUsed		= 0;
		// Becomes "Y" only when the group membership query returns a row, which gates the whole
		// report.
		String 		m_LicenseSummary = "N"; 
		String userIndex = null;
		try
		{
			int userDbId= Integer.parseInt(inputParser.getValueOf("UserDBId"));
			// Check if the UserRight is Available for the User
			callableStatement	= connObj.prepareCall("{call " + "PRTCheckUser(?,?,?,?,?)}");
			callableStatement.setInt(1,userDbId);
			callableStatement.setString(2,DatabaseTransactionServer.hostName);
			callableStatement.registerOutParameter(3,Types.INTEGER);
			callableStatement.registerOutParameter(4,Types.INTEGER);
			callableStatement.registerOutParameter(5,Types.INTEGER);
			// The query timeout is looked up from server properties by the request's cabinet name.
			callableStatement.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(inputParser.getValueOf("CabinetName")));
			callableStatement.execute();
			resultSet = callableStatement.getResultSet();
			// Out parameter 3 is read as an int, so userIndex is its decimal text and is spliced
			// straight into the membership query below.
			userIndex=String.valueOf(callableStatement.getInt(3));
			// Out parameter 5 carries the check status; a negative value selects the error branch
			// at the end.
			int mainCode1 = callableStatement.getInt(5);
			outputXML = new StringBuffer(500);
			outputXML.append(xmlGen.createOutputFile("NGOLicenseSummaryReport"));		
			if(mainCode1 >= 0)
			{
				//checking for admin group
				prepStmt=	connObj.createStatement();
				String getLicenceSummary = "SELECT USERINDEX "
					+ " FROM PDBGROUPMEMBER WHERE GROUPINDEX = 2 AND "
					+ "USERINDEX =" + userIndex;
				resultSet = prepStmt.executeQuery(getLicenceSummary);
				if(resultSet != null)
				{
					if(resultSet.next())
						m_LicenseSummary = "Y";
					resultSet.close();
				}
				if(m_LicenseSummary.equalsIgnoreCase("Y"))
				{
					//get the number of created users from table UserSecurity
					getLicenceSummary = "SELECT USERTYPE,COUNT(*) FROM USERSECURITY GROUP BY USERTYPE";
					resultSet = prepStmt.executeQuery(getLicenceSummary);
					if(resultSet != null)
					{
						while(resultSet.next())
						{
							String m_USERTYPE = resultSet.getString(1);

							if(m_USERTYPE.equalsIgnoreCase("U"))
								cabinetCreated = resultSet.getInt(2);
							if(m_USERTYPE.equalsIgnoreCase("F"))
								fixedLicenceCreated = resultSet.getInt(2);
							if(m_USERTYPE.equalsIgnoreCase("E"))
								externalLicenceCreated = resultSet.getInt(2);
							if(m_USERTYPE.equalsIgnoreCase("I"))
								internalLicenceCreated = resultSet.getInt(2);
							if(m_USERTYPE.equalsIgnoreCase("S"))
								systemLicenceUsed = resultSet.getInt(2);
						}
						resultSet.close();
					}
					outputXML.append("<Licenses>\n") ;
					//Fetch the limits from the license table for Fixed, External, Internal & System users
					getLicenceSummary = "SELECT MAXNOOFFIXEDUSERS,MAXNOOFEXTERNALPORTALUSERS,MAXLOGINEXTERNALPORTALUSERS,MAXNOOFINTERNALPORTALUSERS,MAXLOGININTERNALPORTALUSERS,MAXNOOFSUSERS,MAXLOGINSUSERS,DEFAULTSYSTEMUSERS FROM PDBLICENSE";
					resultSet = prepStmt.executeQuery(getLicenceSummary);
					if(resultSet != null)
					{
						if(resultSet.next())
						{
							outputXML.append("<License>\n");
							outputXML.append(xmlGen.writeValueOf("UserType", "F")).append("\n");
							fixedLicenceUsed = resultSet.getInt(1);
							outputXML.append(xmlGen.writeValueOf("CreationLimit", String.valueOf(fixedLicenceUsed))).append("\n");
							// Fixed users have a single limit column, so the same value is
							// reported as both creation and concurrency limit.
							outputXML.append(xmlGen.writeValueOf("ConcurrencyLimit", String.valueOf(fixedLicenceUsed))).append("\n");
							outputXML.append(xmlGen.writeValueOf("LicenseUsed", String.valueOf(fixedLicenceCreated))).append("\n");
							outputXML.append("</License>\n");
							//External
							outputXML.append("<License>\n");
							outputXML.append(xmlGen.writeValueOf("UserType", "E")).append("\n");
							externalLicenceUsed = resultSet.getInt(2) ;
							outputXML.append(xmlGen.writeValueOf("CreationLimit", String.valueOf(externalLicenceUsed))).append("\n");
							externalLicenceUsed = resultSet.getInt(3) ;
							outputXML.append(xmlGen.writeValueOf("ConcurrencyLimit", String.valueOf(externalLicenceUsed))).append("\n");
							outputXML.append(xmlGen.writeValueOf("LicenseUsed", String.valueOf(externalLicenceCreated))).append("\n");
							outputXML.append("</License>\n");
							//Internal
							outputXML.append("<License>\n");
							outputXML.append(xmlGen.writeValueOf("UserType", "I")).append("\n");
							internalLicenceUsed = resultSet.getInt(4) ;
							outputXML.append(xmlGen.writeValueOf("CreationLimit", String.valueOf(internalLicenceUsed))).append("\n");
							internalLicenceUsed = resultSet.getInt(5) ;
							outputXML.append(xmlGen.writeValueOf("ConcurrencyLimit", String.valueOf(internalLicenceUsed))).append("\n");
							outputXML.append(xmlGen.writeValueOf("LicenseUsed", String.valueOf(internalLicenceCreated))).append("\n");
							outputXML.append("</License>\n");
							//System User
							outputXML.append("<License>\n");
							outputXML.append(xmlGen.writeValueOf("UserType", "S")).append("\n");
							outputXML.append(xmlGen.writeValueOf("CreationLimit", String.valueOf(resultSet.getInt(6)))).append("\n");
							// The system concurrency limit is the sum of columns 7 and 8, e.g.
							// MAXLOGINSUSERS 10 plus DEFAULTSYSTEMUSERS 2 gives 12.
							outputXML.append(xmlGen.writeValueOf("ConcurrencyLimit", String.valueOf(resultSet.getInt(7) + resultSet.getInt(8)))).append("\n");
							outputXML.append(xmlGen.writeValueOf("LicenseUsed", String.valueOf(systemLicenceUsed))).append("\n");
							outputXML.append("</License>\n");
						}
						resultSet.close();
					}
					//Cabinet User
					getLicenceSummary = "SELECT License,MaxNoOfLoginUsers FROM PDBCabinet";
					resultSet = prepStmt.executeQuery(getLicenceSummary);
					if(resultSet != null)
					{
						// Only the first PDBCabinet row supplies the U limits; the U count comes
						// from the USERSECURITY loop above.
						if(resultSet.next())
						{
							outputXML.append("<License>\n");
							outputXML.append(xmlGen.writeValueOf("UserType", "U")).append("\n");
							cabinetLicenceUsed = resultSet.getInt(1)  ;
							outputXML.append(xmlGen.writeValueOf("CreationLimit", String.valueOf(cabinetLicenceUsed))).append("\n");
							cabinetLicenceUsed = resultSet.getInt(2)   ;
							outputXML.append(xmlGen.writeValueOf("ConcurrencyLimit", String.valueOf(cabinetLicenceUsed))).append("\n");
							outputXML.append(xmlGen.writeValueOf("LicenseUsed",String.valueOf(cabinetCreated))).append("\n");
							outputXML.append("</License>\n");
						}
						resultSet.close();
					}

					outputXML.append("</Licenses>\n") ;
					// On success the Status is the non-negative code returned by PRTCheckUser.
					outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(mainCode1))).append("\n");


				}
				else 
				{
					// Non-members get the fixed status -50078 and its message, looked up for this
					// user's database id.
					outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(-50078)));
					outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(-50078,connObj,userDbId)));
				}
				// The same Statement ran every query in turn, so it is closed only after all
				// result sets are done.
				resultSet.close();
				prepStmt.close();
			}
			else
			{
				// The negative PRTCheckUser status is passed through with its message, and no
				// Licenses element is written.
				outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(mainCode1)));
				outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(mainCode1,connObj,userDbId)));
			}	
			outputXML.append(xmlGen.closeOutputFile("NGOLicenseSummaryReport"));
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			// Every SQLException maps to -1003; when the driver gives no vendor error code, the
			// detail comes from the SQL state.
			mainCode = -1003;
			if(e.getErrorCode() == 0)
				subCode = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : "+e.getSQLState()+ ")";
			else
				subCode = e.getMessage();
		}
		catch(NullPointerException npex)
		{
			DatabaseTransactionServer.errorlog.debug("",npex);
			// A failed parseInt of UserDBId throws NumberFormatException, which is not caught here
			// but falls to the generic handler as -1000.
			mainCode = -1001;
		}
		catch (Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			mainCode = -1000;
			subCode = ex.toString();
		}
		catch (Error err)
		{
			DatabaseTransactionServer.errorlog.debug("",err);
			mainCode = -1000;
			subCode = err.toString();
		}
		
		finally
		{
			// Close failures are swallowed so that they cannot replace the status code computed
			// above.
			try
			{
				if(callableStatement != null)
					callableStatement.close();
				if(resultSet != null)
					resultSet.close();
				if(prepStmt != null)
					prepStmt.close();
	
			}catch(Exception e){}
			
	
			// The exception is thrown from finally, so the return below is reached only when no
			// error code was set.
			if(mainCode!=0)
				throw new JTSException(mainCode,subCode);
		}
		return outputXML.toString();
	}
}
