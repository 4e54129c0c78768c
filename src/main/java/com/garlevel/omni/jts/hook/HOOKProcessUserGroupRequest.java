/*
 * Records which users are non-domain users in a maker-checker flow by keeping rows in
 * PDBLDAPNonDomainUser. executeIn reads the approved operation from the request XML and sets
 * instance flags. For a delete it also reads the user index from the pdbmakercheckerinfo row.
 * executeOut then acts on those flags once the response shows Status 0, inserting the added user
 * or deleting the recorded one. The two calls share state only through the fields, so executeIn
 * must run on the same instance before executeOut. Errors go to hookObject status and message, and
 * the XML is always returned unchanged.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class HOOKProcessUserGroupRequest extends HookHandler
{

	String m_strPassword = "";
	String m_strUsername = "";
	String m_strCabinetName = "";
	String m_strInputXml = "";
	String m_strConnectionID = "";
	/**
	 * Set by executeIn for an approved add (OperationType 1) or an approved delete (OperationType
	 * 3); executeOut writes to the table only when the matching flag is true.
	 */
	boolean m_callAdduser;
	boolean m_callDeleteuser;
	boolean m_Hook;
	static final Logger hookLogger = Logger.getLogger("HookLog");

	XMLParse m_XMLParse = null;
	XMLResponse m_XMLResponse = null;
	/**
	 * Starts true and is cleared only by an approved add or delete in executeIn, so both
	 * executeOut branches also require it to be false.
	 */
	boolean m_DomainUser;
	InfoFromINI oLdapINI = null;
	/**
	 * User index read from the maker-checker OperationXML during an approved delete; it stays null
	 * otherwise, and executeOut's delete binds it as the key.
	 */
	String strUserIndex;

	public HOOKProcessUserGroupRequest()
	{
		m_Hook = true;
		m_DomainUser = true;
		m_XMLParse = new XMLParse();
		m_XMLResponse = new XMLResponse();
		oLdapINI = new InfoFromINI();
		m_callAdduser = false;
		m_callDeleteuser= false;
		strUserIndex = null;
	}

	public String executeIn(String strInputXml)
	{
		hookLogger.debug("In HOOKProcessUserGroupRequest executein : ");
		String strHook = "";
		// A Hook value of No (any case) turns the hook off: m_Hook is cleared and the request
		// passes through with both operation flags still false, so executeOut then does nothing
		// for it.
		if (strInputXml.indexOf("<Hook>")>-1)
		{
			strHook = m_XMLParse.getValueFromXml(strInputXml, "Hook");
			hookLogger.info("Xml in HOOKProcessUserGroupRequest is :"+strInputXml);
			if (strHook.equalsIgnoreCase("No"))
			{
				hookLogger.debug("From HOOKProcessUserGroupRequest : Hooking - - - False");
				m_Hook = false;
				hookLogger.debug("Hooking - - - False so is a domainuser");
				return strInputXml;
			}
		}

		hookLogger.debug("in HOOKProcessUserGroupRequest inputxml doesn't contains <hook> tag so assuming this call for nondomain user");

		String strOperationType = m_XMLParse.getValueFromXml(strInputXml, "OperationType");
		String strOperationStatus = m_XMLParse.getValueFromXml(strInputXml, "OperationStatus");
		String strActionID = m_XMLParse.getValueFromXml(strInputXml, "ActionId");
		hookLogger.info(" strOperationStatus : " + strOperationStatus +" strOperationType : " + strOperationType + " strActionID : " + strActionID );
		// Both checks ignore case, so a status of a or A counts as approved; any other type and
		// status pair leaves every flag at its default.
		if (strOperationType.equalsIgnoreCase("1") && strOperationStatus.equalsIgnoreCase("A")) // when approval is done for adduser
		{
			hookLogger.debug("this operation is for adduser and accepted by checker");
			m_callAdduser = true;
			m_DomainUser=false;
			hookLogger.info(" user will added as nondomain user ");
		}
		else if (strOperationType.equalsIgnoreCase("3") && strOperationStatus.equalsIgnoreCase("A")) // when approval is done for deleteuser so considering this user as non-domain user
		{
			hookLogger.debug("this operation is for deleteuser and accepted by checker");
			m_callDeleteuser = true;
			m_DomainUser=false;
			hookLogger.info(" nondomain user will be deleted");

			// Fetch the index of the user to be deleted from the maker-checker entry
			hookLogger.debug("Hook database connection handling");
			Connection con = null;
			Statement stmt = null;
			PreparedStatement p_stmt = null;
			java.sql.ResultSet rs = null;
			try
			{
				con = hookObject.getConnection();
				hookLogger.debug("value of con:" + con);
				String strURL = con.getMetaData().getURL();
				hookLogger.debug(strURL);
				StringTokenizer stDBType = new StringTokenizer(con.getMetaData().getURL(),":");
				stDBType.nextToken();
				stDBType.nextToken();
				stmt = con.createStatement();

				hookLogger.debug("getting optionxml from makerchecker table");
				String strQry = "select OperationXML from pdbmakercheckerinfo where ActionId =?";
				p_stmt = con.prepareStatement(strQry);
				// ActionId must parse as an int; a non-numeric value throws NumberFormatException,
				// which the generic catch below turns into status -7880.
				p_stmt.setInt(1,Integer.parseInt(strActionID));
				rs = p_stmt.executeQuery();
				hookLogger.debug("Query to fetch operatioanlxml has been run");			
				if(rs!=null)
				{
					// Only the first matching row is read; when no row matches, strUserIndex stays
					// null and the later delete removes nothing.
					if(rs.next())
					{
						String strOperationXML = rs.getString(1);
						hookLogger.debug("strOperationalXML : " + strOperationXML);
						strUserIndex = m_XMLParse.getValueFromXml(strOperationXML, "UserIndex");
						hookLogger.debug("strUserIndex : " + strUserIndex);	

					}
				}				

				if(rs!=null)
					rs.close();
				if(stmt!=null)
					stmt.close();
			}
			catch(SQLException sqlEx)
			{
				// On a database failure the request XML is still returned, and the error travels
				// only through the status and message set on hookObject.
				hookObject.setStatus(-7881);
				hookObject.setMessage(" sql Error while removing getting userindex");
				hookLogger.debug("Inside sql exception");
				hookObject.setMessage("Error while removing getting userindex of the User in PDBmakercheckerinfo.");
				hookLogger.debug("SQL Exception"+sqlEx.getMessage());
				return strInputXml;
			}
			catch(Exception e)
			{
				hookObject.setStatus(-7880);
				hookObject.setMessage("Error while removing getting userindex");
				hookLogger.debug("Inside exception");
				hookObject.setMessage("Error while removing getting userindex of the User in PDBmakercheckerinfo");
				hookLogger.debug("Exception"+e.getMessage());
				return strInputXml;
			}
			finally
			{
				try
				{
					if(p_stmt!=null)
						p_stmt.close();
				}
				catch(Exception ll){}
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
			}

		}
		else
		{
			hookLogger.debug("hook tag is null so considering this user as a nondomainuser");
		}


		return strInputXml;
	}

	public String executeOut(String strOutputXml)
	{
		hookLogger.debug("In HOOKProcessUserGroupRequest executeOut");

		// This local shadows the field: the insert below uses the UserIndex returned in the
		// response XML, while the delete path uses this.strUserIndex from executeIn.
		String strUserIndex = m_XMLParse.getValueFromXml(strOutputXml, "UserIndex");
		hookLogger.debug("UserIndex :" +strUserIndex);

		hookLogger.info("m_callAdduser "+ m_callAdduser);
		hookLogger.info("m_callDeleteuser "+ m_callDeleteuser);

		if(m_callAdduser && !m_DomainUser)
		{
			m_strUsername = m_XMLParse.getValueFromXml(strOutputXml, "Name");
			String strUserStatus = m_XMLParse.getValueFromXml(strOutputXml, "Status");
			// Status 0 in the response means the add succeeded; any other status skips recording
			// the user.
			if(strUserStatus.compareToIgnoreCase("0") == 0 && !m_DomainUser)
			{
				// Record the added user as a non-domain user
				hookLogger.debug("Hook database connection handling");
				Connection con = null;
				Statement stmt = null;
				PreparedStatement p_stmt = null;
				java.sql.ResultSet rs = null;
				boolean bResetAutoCommit = false;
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
					hookLogger.debug("Checking if the table PDBLDAPNONDOMAINUSER exists");
					String strQry = "";
					if(strDBType.compareToIgnoreCase("oracle")==0)
						rs = stmt.executeQuery("SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
					else if(strDBType.compareToIgnoreCase("POSTGRESQL")==0)
					{
						// Keeps the original auto-commit setting so the finally block can restore
						// it, then runs the table check, the create and the insert as one
						// transaction that is committed below.
						bResetAutoCommit = con.getAutoCommit();
						con.setAutoCommit(false);
						rs = stmt.executeQuery("SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'");
					}
					else
						rs = stmt.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNonDomainUser'");
					hookLogger.debug("Query  to check table status has been run");
					// No row from the catalog query means the table is missing, so it is created
					// with a column layout for that database before the insert.
					if(rs!=null && rs.next())
						hookLogger.debug("Table PDBLDAPNonDomainUser already exists");
					else
					{
						hookLogger.debug("Table PDBLDAPNonDomainUser does not exists, Creating Table PDBLDAPNonDomainUser ");
						strQry = "";
						if(strDBType.compareToIgnoreCase("oracle")==0)
							strQry = "CREATE TABLE PDBLDAPNonDomainUser(UserIndex NUMBER(5), UserName varchar2(256))";
						else if(strDBType.compareToIgnoreCase("POSTGRESQL")==0)
						{
							strQry = "CREATE TABLE PDBLDAPNonDomainUser(UserIndex INTEGER, UserName varchar(256))";
							hookLogger.info("strQry POSTGRESQL "+ strQry);
						}
						else
							strQry = "CREATE TABLE PDBLDAPNonDomainUser(UserIndex smallint, UserName nvarchar(64))";

						boolean bResultSet = stmt.execute(strQry);
						hookLogger.debug("Create Table executed" + bResultSet);
					}
					hookLogger.debug("Insert the User to be added");
					strQry = "INSERT INTO PDBLDAPNonDomainUser(UserIndex, UserName) VALUES ( ? , ? )";

					p_stmt = con.prepareStatement(strQry);
					// The response's UserIndex must parse as an int; otherwise the generic catch
					// sets status -7885.
					p_stmt.setInt(1,Integer.parseInt(strUserIndex));
					p_stmt.setString(2,m_strUsername);
					int iResult = p_stmt.executeUpdate();
					hookLogger.debug("query to add user entry into table PDBLDAPNonDomainUser has been run" + iResult);
					if(rs!=null)
						rs.close();
					if(stmt!=null)
						stmt.close();
					// Only PostgreSQL needs an explicit commit, because only that branch turned
					// auto-commit off.
					if(strDBType.compareToIgnoreCase("POSTGRESQL")==0)
						con.commit();
				}
				catch(SQLException sqlEx)
				{
					hookObject.setStatus(-7884);
					hookObject.setMessage("Error while setting Domain/Non-Domain status of the User.");
					hookLogger.debug("Inside sql exception");
					hookLogger.debug("Error while setting Domain/Non-Domain status of the User in PDBLDAPNonDomainUser.");
					hookLogger.debug("SQL Exception"+sqlEx.getMessage());
					return strOutputXml;
				}
				catch(Exception e)
				{
					hookObject.setStatus(-7885);
					hookObject.setMessage("Error while setting Domain/Non-Domain status of the User.");
					hookLogger.debug("Inside exception");
					hookLogger.debug("Error while setting Domain/Non-Domain status of the User in PDBLDAPNonDomainUser.");
					hookLogger.debug("SQL Exception"+e.getMessage());
					return strOutputXml;
				}
				finally
				{
					try
					{
						if(p_stmt!=null)
							p_stmt.close();
					}
					catch(Exception ll){}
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
						// Runs only when auto-commit was originally on. After a successful commit
						// the rollback has nothing to undo, and after a failure it discards the
						// partial work. Auto-commit is then switched back on.
						if(bResetAutoCommit)
						{
							con.rollback();
							con.setAutoCommit(true);
						}
					}
					catch(Exception ll){}
				}
			}
		}

		//used for delete nondomain user
		if(m_callDeleteuser && !m_DomainUser)
		{

			String strUserStatus = m_XMLParse.getValueFromXml(strOutputXml, "Status");
			// The table row is removed only when the response reports Status 0 for the delete.
			if(strUserStatus.compareToIgnoreCase("0") == 0)
			{
				hookLogger.debug("Hook database connection handling");
				Connection con = null;
				Statement stmt = null;
				PreparedStatement p_stmt = null;
				java.sql.ResultSet rs = null;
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
					if(strDBType.compareToIgnoreCase("oracle")==0)
						rs = stmt.executeQuery("SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
					else if(strDBType.compareToIgnoreCase("POSTGRESQL")==0)
					{
						con.setAutoCommit(false);
						hookLogger.info("Checking if the table exists postgres");
						rs = stmt.executeQuery("SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'");
					}
					else
						rs = stmt.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNonDomainUser'");
					hookLogger.debug("Query has been run");
					// The delete runs only if the table exists; a missing table is logged and
					// treated as nothing to remove.
					if(rs!=null && rs.next())
					{
						hookLogger.debug("check domain membership and Delete the user");
						// the user index was read from the maker-checker entry in executeIn
						p_stmt = con.prepareStatement("DELETE FROM PDBLDAPNonDomainUser WHERE USERINDEX = ?");
						// A null index is bound as SQL NULL; since USERINDEX = NULL is never true
						// in SQL, no row is deleted.
						if(this.strUserIndex == null)
							p_stmt.setNull(1, Types.INTEGER);
						else
							p_stmt.setInt(1, Integer.parseInt(this.strUserIndex.trim()));
						boolean bResultSet = p_stmt.execute();
						hookLogger.debug("query has been run" + bResultSet);
					}
					else
						hookLogger.debug("Table PDBLDAPNONDOMAINUSER does not exists");
					if(rs!=null)
						rs.close();
					if(stmt!=null)
						stmt.close();
					if(strDBType.compareToIgnoreCase("POSTGRESQL")==0)
						con.commit();
				}
				catch(SQLException sqlEx)
				{
					hookObject.setStatus(-7882);
					hookObject.setMessage("Error while removing Domain/Non-Domain status of the User.");
					hookLogger.debug("Inside sql exception");
					hookObject.setMessage("Error while removing Domain/Non-Domain status of the User in PDBLDAPNONDOMAINUSER.");
					hookLogger.debug("SQL Exception"+sqlEx.getMessage());
					return strOutputXml;
				}
				catch(Exception e)
				{
					hookObject.setStatus(-7882);
					hookObject.setMessage("Error while removing Domain/Non-Domain status of the User.");
					hookLogger.debug("Inside exception");
					hookObject.setMessage("Error while removing Domain/Non-Domain status of the User in PDBLDAPNONDOMAINUSER.");
					hookLogger.debug("Exception"+e.getMessage());
					return strOutputXml;
				}
				finally
				{
					try
					{
						if(p_stmt!=null)
							p_stmt.close();
					}
					catch(Exception ll){}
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
				}
			}
		}
		//used for delete nondomain user(ends here)


		return strOutputXml;

	}
}
