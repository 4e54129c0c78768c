/*
 * Guards user deletion for directory-linked cabinets. executeIn decides whether the delete may go
 * ahead, and executeOut removes the user's row from PDBLDAPNONDOMAINUSER after a successful
 * delete. executeIn reads the maker-checker flag from PDBLICENSE and checks, by user index,
 * whether the user is listed as non-domain. It records the index, the flag and the domain result
 * in fields that executeOut reads, so the two must run in that order on the same instance. A
 * rejection is reported through hookObject's status and message, and the XML is returned
 * unchanged.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class HOOKDeleteUser extends HookHandler
{
String strCabinet="";
String strUserName="";
/**
 * Cleared when the input carries Hook=No; executeOut then returns its input untouched.
 */
boolean m_Hook=true;
static final Logger hookLogger = Logger.getLogger("HookLog");
/**
 * Starts true and becomes false only when a PDBLDAPNONDOMAINUSER row matches the user index, so a
 * missing table or row leaves the user treated as a domain user.
 */
boolean m_DomainUser=true;
XMLParse m_XMLParse = null;
XMLResponse m_XMLResponse = null;
InfoFromINI oLdapINI = null;
/**
 * Set from the UserIndex tag in executeIn and parsed as an int in both phases; a non-numeric value
 * makes Integer.parseInt throw, which lands in the generic catch with status -7882.
 */
String strUserIndex="";
/**
 * True when PDBLICENSE reports Y in any case; executeOut then skips the row removal.
 */
boolean ISMakerCheckerEnabled=false;
public HOOKDeleteUser()
{
m_XMLParse = new XMLParse();
m_XMLResponse = new XMLResponse();
oLdapINI = new InfoFromINI();
}
public String executeIn(String pStrInputXml)
{	
	
	String strHook="N";
	strHook=m_XMLParse.getValueFromXml(pStrInputXml,"Hook");
	if(strHook!= null && strHook.equalsIgnoreCase("No"))
		{
			m_Hook=false;
			return pStrInputXml;
		}
	
	hookLogger.debug("In HookDeleteUser executein : ");
	strUserIndex = m_XMLParse.getValueFromXml(pStrInputXml,"UserIndex");

			// Without an index neither lookup can run, so the call stops here with status -9999
			// before any database work.
			if(strUserIndex == null)
			{
				hookObject.setStatus(-9999);
				hookObject.setMessage("User Index not passed");
				hookLogger.debug("User Index not passed");
				return pStrInputXml;
			}
			hookLogger.debug("UserIndex :"+strUserIndex);
		
		hookLogger.debug("Hook database connection handling");

		java.sql.ResultSet rs= null;
		java.sql.Connection con= null;
		java.sql.Statement stmt = null;
		PreparedStatement pstmt = null;
		try{
			con = hookObject.getConnection();
			hookLogger.debug("value of con:" + con);
			DatabaseMetaData dmd = con.getMetaData();
			hookLogger.debug(dmd.getURL());
			StringTokenizer tstr = new StringTokenizer(con.getMetaData().getURL(), ":");
			tstr.nextToken();
			String strDBName = tstr.nextToken();
			stmt= con.createStatement();
			
			
			//************CHECK MAKER CHECKER*************** 
			hookLogger.debug("Checking if maker checker enabled");
			// Both branches issue the same query; only the first column of the first row is read.
			if(strDBName.compareToIgnoreCase("oracle")== 0)
				rs= stmt.executeQuery("SELECT IsMakerCheckerEnabled FROM PDBLICENSE");
			else
				rs= stmt.executeQuery("SELECT IsMakerCheckerEnabled FROM PDBLICENSE");
			
			hookLogger.debug("Query to check maker checker has been run");
			
			
			if (rs != null && rs.next()){
				
				String strMakerCheckerEnabled = rs.getString(1);
				
				
				hookLogger.debug("maker checker enabled : "+strMakerCheckerEnabled);
				
				
				if(strMakerCheckerEnabled.equalsIgnoreCase("Y")){
					
					ISMakerCheckerEnabled=true;
					
				}
				
			}
						
			hookLogger.debug("Checking if the table exists");
			String sqlTableCheck = null;
			if(strDBName.compareToIgnoreCase("oracle")== 0)
				rs= stmt.executeQuery("SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			else if(strDBName.compareToIgnoreCase("POSTGRESQL")== 0){
				// Auto-commit is switched off only on PostgreSQL, so the later DELETE stays
				// uncommitted until executeOut commits.
				con.setAutoCommit(false);
				rs= stmt.executeQuery("SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'");
			}
			else
				rs= stmt.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			hookLogger.debug("Query has been run");
			// Any row means the table exists; only then is the user looked up, otherwise
			// m_DomainUser stays true.
			if (rs != null && rs.next()){
				
				hookLogger.debug("check domain membership");
				rs.close();
				pstmt= con.prepareStatement("SELECT * FROM PDBLDAPNonDomainUser WHERE USERINDEX = ?");
				pstmt.setInt(1,Integer.parseInt(strUserIndex));
				rs= pstmt.executeQuery();
				hookLogger.debug("query has been run");
				// A matching row marks the user as non-domain.
				if (rs != null && rs.next()){
					
					rs.close();
					
					stmt.close();
					
					m_DomainUser=false;
					// Non-Domain User
					hookLogger.debug("Non-Domain user : "+strUserIndex);
				}
				hookLogger.debug("User does not exist in the table : "+strUserIndex);
			}
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			
		}
		catch(java.sql.SQLException e){
			// Both catch blocks report status -7882; the second setMessage overwrites the first,
			// so the table-specific text is what the caller sees.
			hookObject.setStatus(-7882);
			hookObject.setMessage("Error while removing Domain/Non-Domain status of the User.");
			hookLogger.debug("Inside sql exception");
			hookObject.setMessage("Error while removing Domain/Non-Domain status of the User in PDBLDAPNONDOMAINUSER.");
			hookLogger.debug("SQL Exception"+e.getMessage());
			return pStrInputXml;	
		}catch(Exception e){
			hookObject.setStatus(-7882);
			hookObject.setMessage("Error while removing Domain/Non-Domain status of the User.");
			hookLogger.debug("Inside exception");
			hookObject.setMessage("Error while removing Domain/Non-Domain status of the User in PDBLDAPNONDOMAINUSER.");
			hookLogger.debug("Exception"+e.getMessage());
			return pStrInputXml;	
		}finally{
			
			try{
				if(rs != null)
					rs.close();
			}catch(Exception ignore){};
			
			try{
				if(pstmt != null)
					pstmt.close();
			}catch(Exception ignore){};
			
			try{
				if(stmt != null)
					stmt.close();
			}catch(Exception ignore){};
			
		}
		// Outcomes: a non-domain user with non-domain support on passes through. A domain user,
		// including one with no table or row, gets -7882. A non-domain user with support off and
		// synchronisation on gets -7883. Otherwise the call is logged and passes through.
		if( !m_DomainUser  && oLdapINI.m_NonDomainSupport)
		{
					return pStrInputXml;
		}
		else if(m_DomainUser){
			hookObject.setStatus(-7882);
			hookObject.setMessage("User can only be deleted from Directory Service Domain");
			hookLogger.debug("User can only be deleted from Directory Service Domain");
			return pStrInputXml;
		}
		else if(oLdapINI.m_DoSynch)
		{
			hookObject.setStatus(-7883);
			hookObject.setMessage("User can only be deleted from Directory Service Domain");
			hookLogger.debug("User can only be deleted from Directory Service Domain");
			return pStrInputXml;
		}
		hookLogger.debug("Delete the user.");
		return pStrInputXml;
}

/**
 * Runs after the server has performed the delete; the row is removed only for a non-domain user
 * when the hook is active, maker-checker is off and the output Status is 0.
 */
public String executeOut(String pStrInputXml)
{
	if(!m_Hook)
		return pStrInputXml;
	
	if(ISMakerCheckerEnabled){
		hookLogger.debug("returning from hook deleteuser executeOut becauser maker checker is enabled");
		
		return pStrInputXml;
	}

			 
	hookLogger.debug("In HookDeleteUser executeOut");

	if(m_DomainUser)
	{
				return pStrInputXml;		
	}
	//if only non-domain user and local mode
	//need to delete user from the table
	String  l_strReturnCode = m_XMLParse.getValueFromXml(pStrInputXml, "Status");
	// Status 0 signals the delete succeeded; any other value leaves the table untouched.
	if(l_strReturnCode.compareToIgnoreCase("0")==0)
	{
		hookLogger.debug("Hook database connection handling");
		
		java.sql.ResultSet rs= null;
		java.sql.Connection con= null;
		java.sql.Statement stmt = null;
		
		try{
			con= hookObject.getConnection();

			hookLogger.debug("value of con:" + con);
			DatabaseMetaData dmd = con.getMetaData();
			hookLogger.debug(dmd.getURL());
			StringTokenizer tstr = new StringTokenizer(con.getMetaData().getURL(), ":");
			tstr.nextToken();
			String strDBName = tstr.nextToken();
			stmt= con.createStatement();
						
			hookLogger.debug("Checking if the table exists");
			
			String sqlTableCheck = null;
			if(strDBName.compareToIgnoreCase("POSTGRESQL")== 0){				
				rs= stmt.executeQuery("SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'");
			}else if(strDBName.compareToIgnoreCase("oracle")== 0)
				rs= stmt.executeQuery("SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			else
				rs= stmt.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			hookLogger.debug("Query has been run");
			if (rs != null && rs.next()){
							
				hookLogger.debug("check domain membership and Delete the user");
				// Removes the user's entry by the index saved in executeIn; deleting no row is not
				// treated as an error.
				PreparedStatement pstmtDelete= con.prepareStatement("DELETE FROM PDBLDAPNONDOMAINUSER WHERE USERINDEX = ?");
				pstmtDelete.setInt(1,Integer.parseInt(strUserIndex));
				boolean pri= pstmtDelete.execute();
				pstmtDelete.close();
				hookLogger.debug("query has been run"+pri);
				
			}
			else{
				
				hookLogger.debug("Table PDBLDAPNONDOMAINUSER does not exists");
				
			}
			// auto-commit was switched off for PostgreSQL in executeIn
			if(strDBName.compareToIgnoreCase("POSTGRESQL")== 0){
				// Commits the DELETE on PostgreSQL, where executeIn turned auto-commit off; other
				// databases get no explicit commit here.
				con.commit();
			}
  		
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
			
		}
		catch(java.sql.SQLException e){
			hookObject.setStatus(-7882);
			hookObject.setMessage("Error while removing Domain/Non-Domain status of the User.");
			hookLogger.debug("Inside sql exception");
			hookObject.setMessage("Error while removing Domain/Non-Domain status of the User in PDBLDAPNONDOMAINUSER.");
			hookLogger.debug("SQL Exception"+e.getMessage());
			return pStrInputXml;	
		}catch(Exception e){
			hookObject.setStatus(-7882);
			hookObject.setMessage("Error while removing Domain/Non-Domain status of the User.");
			hookLogger.debug("Inside exception");
			hookObject.setMessage("Error while removing Domain/Non-Domain status of the User in PDBLDAPNONDOMAINUSER.");
			hookLogger.debug("Exception"+e.getMessage());
			return pStrInputXml;	
		}finally{
			
			try{
				if(rs != null)
					rs.close();
			}catch(Exception ignore){};
			
			try{
				if(stmt != null)
					stmt.close();
			}catch(Exception ignore){};
			
		}
	}

	return pStrInputXml;
}
}
