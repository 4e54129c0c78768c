/*
 * Vets changes to user properties before they are applied. executeIn first checks whether the user
 * appears in the PDBLDAPNONDOMAINUSER table. It finds that table with a catalog query chosen by
 * the database vendor named in the JDBC URL. Users listed there pass unchanged. Any other user,
 * except supervisor and supervisor2, may not change a password or password expiry, and such a
 * request is refused through a status and message on hookObject. changeUserProperty fetches the
 * user's name from the JTS connection and forwards the change, with the cabinet's domain, to the
 * directory interface service.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.srvr.HookHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class HOOKChangeUserProperty extends HookHandler
{
	String m_strInputXml="";
	boolean m_Hook;
	final static Logger hookLogger = Logger.getLogger("HookLog");
	boolean m_DomainUser=false;
	XMLParse m_XMLParse=null;
	XMLResponse m_XMLResponse=null;
	InfoFromINI oLdapINI=null;
	
	public HOOKChangeUserProperty()
	{
		m_Hook=true;
		m_XMLParse = new XMLParse();
		m_XMLResponse = new XMLResponse();
		oLdapINI = new InfoFromINI();
	}

	public String executeOut(String strInputXml)
	{
		if(m_Hook==false)
			return strInputXml;

		String strDISConnection="";
		new XMLParse().getValueFromXml(strInputXml,"Status");
		return strInputXml;
	}

	public String executeIn(String strInputXml)
	{
		String hookEnabled=null;
		String USERNAME="";
		hookEnabled=m_XMLParse.getValueFromXml(strInputXml, "Hook");
		// All tags are read before the Hook check; UserIndex is parsed as an integer only later,
		// and only when a password is supplied.
		String password=m_XMLParse.getValueFromXml(strInputXml,"Password");
		String UserIndex=m_XMLParse.getValueFromXml(strInputXml,"UserIndex");
		String passwordExpiryTime=m_XMLParse.getValueFromXml(strInputXml,"PasswordExpiryTime");
		String passwordNeverExpire=m_XMLParse.getValueFromXml(strInputXml,"PasswordNeverExpire");
		
		hookLogger.debug("From HOOKChangeGroupProperty executein "); 
		if (hookEnabled!=null)
		{
			if(hookEnabled.equalsIgnoreCase("No"))
			{
				m_Hook=false;
				return strInputXml;
			}
		}
		// Name takes priority; a missing or empty Name falls back to UserName.
		USERNAME=m_XMLParse.getValueFromXml(strInputXml, "Name");
		if(USERNAME==null || USERNAME.compareToIgnoreCase("")==0)
			USERNAME=m_XMLParse.getValueFromXml(strInputXml, "UserName");
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		Statement objStmt = null;
		Connection con = null;
		boolean bRestoreAutoCommit = false;
		
		try
		{
			// The connection comes from hookObject, and this method never closes it; it closes
			// only the statements and result sets it opens.
			con = hookObject.getConnection();
			
			hookLogger.debug("value of con:"+con);
			
			String dbURL =con.getMetaData().getURL();

			hookLogger.debug(dbURL);
			
			// second token of the JDBC URL names the database vendor
			StringTokenizer st = new StringTokenizer(con.getMetaData().getURL(),":");
			String curr="";
			// The URL is split on colons and the first token is skipped, so "jdbc:oracle:thin:..."
			// yields "oracle" as the vendor.
			st.nextToken();
			curr=st.nextToken();		
		
					objStmt = con.createStatement();

			hookLogger.debug("Checking if the table exists");

			// Oracle is checked in USER_TABLES, and PostgreSQL by upper-cased name in PG_TABLES;
			// every other vendor falls back to INFORMATION_SCHEMA.tables.
			if(curr.compareToIgnoreCase("oracle")==0)

			{
				rs = objStmt.executeQuery("SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			}

			else if(curr.compareToIgnoreCase("POSTGRESQL")==0)
			{
				// Autocommit is off for PostgreSQL until the lookup ends, then an earlier autocommit is restored.
				bRestoreAutoCommit = con.getAutoCommit();
				con.setAutoCommit(false);
				hookLogger.info("Checking if the table exists postgres");
				rs = objStmt.executeQuery("SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'");
			}
			else
			{
				rs = objStmt.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			}			

			hookLogger.debug("Query has been run");

 			// A returned row means the table exists; only then is the user looked up in it.
 			if(rs!=null && rs.next())
			{
				hookLogger.debug("check domain membership");
				rs.close();
			 	String strQuery = "SELECT * FROM PDBLDAPNonDomainUser WHERE USERNAME = ?";
			 	ps = con.prepareStatement(strQuery );
			 	ps.setString(1, USERNAME);
				rs = ps.executeQuery();
				hookLogger.debug("query has been run");
			 	// A matching row marks a non-domain user, whose change returns at once and skips
			 	// every password check below; the finally block still closes the resources and
			 	// restores autocommit.
			 	if(rs != null && rs.next() )
				{
		            rs.close();
		            objStmt.close();
		            hookLogger.debug("Non-Domain user : "+USERNAME);
		            return strInputXml;
				}
				else
				{
		            hookLogger.debug("User does not exist in the table : "+USERNAME);
		    	}		 
			}
			else
			{
				hookLogger.debug("Table PDBLDAPNONDOMAINUSER does not exists");
			}
		
			// The commit ends the read transaction that began when autocommit was turned off for
			// PostgreSQL.
			if(curr.compareToIgnoreCase("POSTGRESQL")==0)
				con.commit();
	        
			if(rs!=null) 
		    {
		        rs.close();
		    }
		    if(objStmt!=null) 
		    {
		    	objStmt.close();
		    }
	  		}
  		catch(SQLException e)
		{
   			// A failed lookup sets status -7881 and returns, so the password checks below do not
   			// run.
   			hookObject.setStatus(-7881);
   			hookObject.setMessage("Error while retrieving Domain/Non-Domain status of the User.");
   			hookLogger.debug("Inside sql exception");
   			hookLogger.debug("Error while retrieving Domain/Non-Domain status of the User from PDBLDAPNONDOMAINUSER.");
    		hookLogger.debug("SQL Exception"+e.getMessage());
    		return strInputXml;
  		}
  		catch(Exception e)
		{
   			hookObject.setStatus(-7881);
   			hookObject.setMessage("Error while retrieving Domain/Non-Domain status of the User.");
   			hookLogger.debug("Inside exception");
   			hookLogger.debug("Error while retrieving Domain/Non-Domain status of the User from PDBLDAPNONDOMAINUSER.");
    		hookLogger.debug("Exception"+e.getMessage());
    		return strInputXml;
  		}
		finally 
		{
			// Each resource is closed in its own try, so a failure closing one does not stop the
			// others from closing.
			try 
			{
				if(rs!=null) 
				{
					rs.close();
				}
			} 
			catch(Exception e) {}
		    try 
		    {
		    	if(objStmt!=null) 
		    	{
		    		objStmt.close();
		    	}
		    } 
		    catch(Exception e) {}
		    try 
		    {
		    	if(ps!=null) 
		    	{
		    		ps.close();
		    	}
		    } 
		    catch(Exception e) {}
		    try 
		    {
		    	// Autocommit is switched back on only if it was on before the PostgreSQL branch
		    	// turned it off.
		    	if(bRestoreAutoCommit) 
		    	{
		    		con.setAutoCommit(true);
		    	}
		    } 
		    catch(Exception e) {}
		}
		hookLogger.debug("Change properties for Domain user");

		// The names supervisor and supervisor2, in any letter case, bypass all of the checks
		// below.
		if((USERNAME!=null && USERNAME.compareToIgnoreCase("supervisor")==0)||(USERNAME!=null && USERNAME.compareToIgnoreCase("supervisor2")==0))
		{
			hookLogger.debug("return from hook as supervisor user "); 
			return strInputXml;
		}
		hookLogger.info("Checking password tag");
		// A password other than JTSConstant.Char22 is refused with status -7776 unless UserIndex
		// is 1; the null test short-circuits, so UserIndex is parsed only when a password is
		// present.
		if(password!=null && !password.equalsIgnoreCase(JTSConstant.Char22) && Integer.parseInt(UserIndex)!=1)
		{
			hookObject.setStatus(-7776);
			hookObject.setMessage("Changes to a user password can only be done in Directory Service Domain");
			return strInputXml;
		}
		hookLogger.info("Checking PasswordNeverExpire tag :"+passwordNeverExpire);
		// The checks run in order and the first match returns; both PasswordNeverExpire=N and a
		// non-blank PasswordExpiryTime give status 666 with the same message.
		if(passwordNeverExpire!=null && passwordNeverExpire.equalsIgnoreCase("N"))
		{
			hookLogger.info("Checked PasswordNeverExpire tag");
			hookObject.setStatus(666);
			hookObject.setMessage("Changes to the User Password Expiry time can only be done through Directory Service Domain");
			return strInputXml;
		}
		hookLogger.info("Checking PasswordExpiryTime tag");
		hookLogger.info("PasswordExpiry issue :"+passwordExpiryTime);
		if(passwordExpiryTime!=null && !passwordExpiryTime.trim().equalsIgnoreCase("") )
		{
			hookLogger.info("Checked PasswordExpiryTime tag");
			hookObject.setStatus(666);
			hookObject.setMessage("Changes to the User Password Expiry time can only be done through Directory Service Domain");
			return strInputXml;
		}
		return strInputXml;
	}

	
	String changeUserProperty(String strInputXml)
	{
		Object objConnection = null;

		InfoFromINI oLdapINI = new InfoFromINI();
		XMLParse m_XMLParse = new XMLParse();
		XMLResponse objXMLResponse = new XMLResponse();

		try
		{
			String strCabinet = m_XMLParse.getValueFromXml(strInputXml, "CabinetName");
			String userDBId = m_XMLParse.getValueFromXml(strInputXml, "UserDBId");
			String UserIndex = m_XMLParse.getValueFromXml(strInputXml, "UserIndex");
			// With no domain name stored for the cabinet, the request returns unchanged before any
			// service is contacted.
			String DomainName = oLdapINI.getProperty(strCabinet);

			if(DomainName==null)
			{
				return strInputXml;
			}
			hookLogger.debug("From changeUserProperty : strCabinet "+strCabinet);

			// The JTS reply is looked up by cabinet, UserDBId and UserIndex, and its Name tag
			// supplies the user name sent to the directory service.
			String strJTSConnection = oLdapINI.getJTSConnection().sendXML(objXMLResponse.getJTSUserProperty(strCabinet, userDBId, UserIndex));

			String strUsername = m_XMLParse.getValueFromXml(strJTSConnection, "Name");
			hookLogger.debug("From changeUserProperty : strUsername "+strUsername);

			String strDISInputXml = objXMLResponse.AppendOutputXml(strInputXml, "CabinetName", "DomainName", DomainName, 1);
			// Two AppendOutputXml calls add the domain name next to CabinetName and the fetched
			// user name next to UserIndex.
			strDISInputXml = objXMLResponse.AppendOutputXml(strDISInputXml, "UserIndex", "Name", strUsername, 1);

			String	strDISConnection = oLdapINI.getDISConnection().sendXML(strDISInputXml);
			String strStatus = m_XMLParse.getValueFromXml(strDISConnection, "Status");
			// A status other than "0" is copied to hookObject with its ErrorDescription, while any
			// exception becomes status 999.
			if( !strStatus.equalsIgnoreCase("0"))
			{
				String strMessage = m_XMLParse.getValueFromXml(strDISConnection, "ErrorDescription");
				hookObject.setStatus(Integer.parseInt(strStatus));
				hookObject.setMessage(strMessage);	
			}
		}
		catch(Exception e)
		{
			hookObject.setStatus(999);
			hookObject.setMessage("The Directory Interface Service may be down.\n The requested changes could not be implemented in the domain.");	
		}
		return strInputXml;
	}
}
