/*
 * Adds a domain-membership flag to a user-search response by checking the name against
 * PDBLDAPNonDomainUser. executeIn passes requests through untouched. executeOut returns the
 * response unchanged when the search failed or found nothing. Otherwise it appends DomainUser No
 * for the supervisor and supervisor2 accounts or for names found in the table, and DomainUser Yes
 * when the name is absent or the table does not exist. A database error leaves the response
 * without the flag and sets status -7881 on hookObject.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class HOOKSearchUser extends HookHandler
{
	String m_strInputXml;
	boolean m_Hook;
	InfoFromINI oLdapINI = null;
	static final Logger hookLogger = Logger.getLogger("HookLog");
	XMLParse m_XMLParse = null;
	XMLResponse m_XMLResponse = null;

	public HOOKSearchUser()
	{
		m_Hook = true;
		m_XMLParse = new XMLParse();
		m_XMLResponse = new XMLResponse();
		oLdapINI = new InfoFromINI();
	}

	public String executeIn(String strInputXml)
	{
		return strInputXml;
	}
	
	public String executeOut(String strOutputXml)
	{
		Connection con = null;
		Statement stmt = null;
		PreparedStatement p_stmt = null;
		java.sql.ResultSet rs = null;
		String strStatus = "";
		String strChk;
		strStatus = m_XMLParse.getValueFromXml(strOutputXml, "Status");
		hookLogger.info("Hooking , in HOOKSearchUser");
		
		// Any Status other than exactly 0 means the search failed, so no membership check is made.
		if(!strStatus.equals("0"))
		{
			hookLogger.info("user not found, return from hook ");
			return strOutputXml;
		}
		
			strChk = m_XMLParse.getValueFromXml(strOutputXml, "NoOfRecordsFetched");	
			// A NoOfRecordsFetched of "0" (no user found) returns the response unchanged.
			if(strChk.equals("0"))
			{
				hookLogger.info("user not found, return from hook ");
				return strOutputXml;
				
			}
		
		String strUserName = m_XMLParse.getValueFromXml(strOutputXml, "UserName");
		//no need to make another entry so returning from here itself
		if(strUserName!=null && strUserName.compareToIgnoreCase("supervisor")==0)
		{
			hookLogger.debug("return from hook ");
			return m_XMLResponse.AppendOutputXml(strOutputXml, "ParentGroupIndex", "DomainUser", "No", 1);
		}

		if(strUserName!=null && strUserName.compareToIgnoreCase("supervisor2")==0)
		{
			hookLogger.debug("return from hook ");
			return m_XMLResponse.AppendOutputXml(strOutputXml, "ParentGroupIndex", "DomainUser", "No", 1);
		}
		
	try
		{
			con = hookObject.getConnection();
			hookLogger.debug("value of con:" + con);
			String strURL = con.getMetaData().getURL();
			hookLogger.debug(strURL);
			StringTokenizer stDBType = new StringTokenizer(con.getMetaData().getURL(),":");
			stDBType.nextToken();
			String strDBType = stDBType.nextToken();
			stmt = con.createStatement();
			hookLogger.debug("Checking if the table exists");
			String strQry = "";
			if(strDBType.compareToIgnoreCase("oracle")==0)
				rs = stmt.executeQuery("SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			else if(strDBType.compareToIgnoreCase("POSTGRESQL")==0)
				rs = stmt.executeQuery("SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'");
			else
				rs = stmt.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			hookLogger.debug("Query has been run");
			if(rs!=null)
			{
				if(rs.next())
				{
					// The catalog result is closed before rs is reused for the name lookup, so the
					// finally block closes only the second result set.
					rs.close();
					
					hookLogger.debug("check domain membership");
					strQry = "SELECT * FROM PDBLDAPNonDomainUser WHERE USERNAME = ?";
					p_stmt = con.prepareStatement(strQry);
					p_stmt.setString(1,strUserName);
					rs = p_stmt.executeQuery();
					hookLogger.debug("query has been run");
					if(rs!=null)
					{
						// Any matching row makes the user non-domain; the result set and statement
						// are closed before the early return, and finally then also closes p_stmt.
						if(rs.next())//no need to make another entry so returning from here itself
						{
							hookLogger.debug("Non-Domain user : "+ strUserName);
							String str = m_XMLResponse.AppendOutputXml(strOutputXml, "ParentGroupIndex", "DomainUser", "No", 1);
							rs.close();
							stmt.close();
							return str;
						}
						else
						{
							hookLogger.debug("User does not exist in the table : "+strUserName);
						}
					}
				}
				else
					hookLogger.debug("Table PDBLDAPNONDOMAINUSER does not exists");
			}
			if(rs!=null)
				rs.close();
			if(stmt!=null)
				stmt.close();
		}
		catch(SQLException sqlEx)
		{
			hookObject.setStatus(-7881);
			hookObject.setMessage("Error while retrieving Domain/Non-Domain status of the User.");
			hookLogger.debug("Inside sql exception");
			hookLogger.debug("Error while retrieving Domain/Non-Domain status of the User from PDBLDAPNONDOMAINUSER.");
			hookLogger.debug("SQL Exception"+sqlEx.getMessage());
			return strOutputXml;
		}
		catch(Exception e)
		{
			hookObject.setStatus(-7881);
			hookObject.setMessage("Error while retrieving Domain/Non-Domain status of the User.");
			hookLogger.debug("Inside exception");
			hookLogger.debug("Error while retrieving Domain/Non-Domain status of the User from PDBLDAPNONDOMAINUSER.");
			hookLogger.debug("Exception"+e.getMessage());
			return strOutputXml;
		}
		finally
		{
			try
			{
				if(rs!=null)
					rs.close();
			}
			catch(Exception ll){}
			try
			{
				if(stmt!=null)
					stmt.close();
			}
			catch(Exception ll){}
			try
			{
				if(p_stmt!=null)
					p_stmt.close();
			}
			catch(Exception ll){}
		} 	
		// Reached when the table is missing or holds no row for the name, so such users are
		// reported as domain users.
		return m_XMLResponse.AppendOutputXml(strOutputXml, "ParentGroupIndex", "DomainUser", "Yes", 1);
	}
	
}
