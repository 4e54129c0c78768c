/*
 * Applies directory-synchronization rules around user creation and records non-domain users in a
 * side table once the server has created them. executeIn parses the request and rejects it with
 * status -7774 when the synchronization settings forbid this kind of user. For a domain user it
 * instead rewrites the Password and PasswordNeverExpire values. It keeps the user name, the hook
 * switch and the domain flag in fields. executeOut reads those fields, so both calls must run on
 * one instance and in that order; after a successful non-domain creation it inserts the new
 * UserIndex and name into PDBLDAPNonDomainUser, creating that table first if needed. addUser sends
 * the user and its groups to the directory service and, if the directory call fails, sends a
 * delete request for the local user.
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

public class HOOKAddUser extends HookHandler {
	String m_strPassword 	=  ""; //stores password
	String m_strUsername 	=  ""; //name of the user
	String m_strCabinetName	=  ""; //cabinet name
    /**
     * Request XML that addUser forwards to the directory service; addUser also reads GroupIndex
     * and UserDBId from it.
     */
    String m_strInputXml	=  "";
    String m_strConnectionID=  "";
    /**
     * Set to false when the request carries Hook=No, which makes executeOut pass its input through
     * untouched.
     */
    boolean m_Hook		    ;
    static final Logger hookLogger = Logger.getLogger("HookLog");  
	XMLParse      m_XMLParse      =  null;
	XMLResponse   m_XMLResponse   =  null;
    /**
     * Set by executeIn from the DomainUser tag and read by executeOut, which records only
     * non-domain users.
     */
    boolean m_DomainUser; 
    /**
     * Source of the m_DoSynch and m_NonDomainSupport flags that decide which users may be added
     * outside synchronization.
     */
    InfoFromINI  oLdapINI =null;
	/**
	 * Both flags start true and keep that value until executeIn overwrites them.
	 */
	public HOOKAddUser(){
        m_Hook = true;
		m_DomainUser = true;
		m_XMLParse      =  new XMLParse();
		m_XMLResponse   =  new XMLResponse();
		oLdapINI = new InfoFromINI();
	}
	
	public String executeIn(String inputXml)
		{
			String strReturn  = ""; //for return xml
			hookLogger.debug("In HookAddUser executein : ");
			// The name is kept for the table insert in executeOut and for the name check in
			// addUser.
			m_strUsername = m_XMLParse.getValueFromXml(inputXml,"Name");	
			hookLogger.debug("User Name : " + m_strUsername);
			String strHook = m_XMLParse.getValueFromXml(inputXml, "Hook");
            // Hook=No is matched case-insensitively and returns before DomainUser is read, so
            // m_DomainUser keeps its constructor value.
            if(strHook != null && (strHook.equalsIgnoreCase("No")))
            {
                m_Hook = false;
                return inputXml;
            }

			String DomainUser = m_XMLParse.getValueFromXml(inputXml, "DomainUser");	
			hookLogger.debug("Domain User : " + DomainUser);
			//DomainUser contains "Yes" if the user to be created is domain user.
			if((DomainUser != null) && (DomainUser.compareToIgnoreCase("Yes") == 0))
				m_DomainUser = true;
			else
				m_DomainUser = false;
						
			hookLogger.debug("Hook Add User :  oLdapINI.m_DoSynch : " + oLdapINI.m_DoSynch + " oLdapINI.m_NonDomainSupport : " + oLdapINI.m_NonDomainSupport); 
			// With synchronization on and non-domain support off, every user is rejected. With
			// both on, only domain users are rejected (next branch). With synchronization off,
			// everyone passes. A rejection returns the request unchanged and signals only through
			// status -7774.
			if((oLdapINI.m_DoSynch) && (!oLdapINI.m_NonDomainSupport)) {
					hookLogger.debug("Returning from hook as User can only be added through Directory Service Synchronization ");
					hookObject.setStatus(-7774);
					hookObject.setMessage("  User can only be added through Directory Service Synchronization");			
					return inputXml;
			} else if(oLdapINI.m_DoSynch && m_DomainUser) { 					
					hookLogger.debug("Returning from hook as User can only be added through Directory Service Synchronization ");
					hookObject.setStatus(-7774);
					hookObject.setMessage(" Domain user can only be added through Directory Service Synchronization" );			
					return inputXml;
			}

			
			if(m_DomainUser){
				hookLogger.debug("Domain user : changing the password" );
					
					// A position above 0 means a Password element already exists, so its first
					// occurrence is overwritten; otherwise a Password element is appended after
					// PersonalName. Every domain user gets the same fixed value.
					int retVal = m_XMLParse.getTagPosition(inputXml,"<Password>", 1);
					hookLogger.info("retVal :" + retVal);
					if(retVal >0 ){
						strReturn = m_XMLResponse.changeValueInXml(inputXml, "Password","OmniDocs_Authentication_Manager_0123456789_!@#$%&*", 1);
					}else{
						strReturn = m_XMLResponse.AppendOutputXml(inputXml,"PersonalName","Password","OmniDocs_Authentication_Manager_0123456789_!@#$%&*",1);
					}
					
					//Changing the Password Never Expire option
					retVal = m_XMLParse.getTagPosition(strReturn,"PasswordNeverExpire", 1);
					hookLogger.debug("Domain user : changing the password" + retVal);
					if(retVal >0 ){
						inputXml = m_XMLResponse.changeValueInXml(strReturn, "PasswordNeverExpire","Y", 1);
					}else{
						inputXml = m_XMLResponse.AppendOutputXml(strReturn,"PersonalName","PasswordNeverExpire","Y",1);
					}					
					hookLogger.debug("Domain user : changing the password" );
			}else{			
				hookLogger.debug("Adding a non domain user.");
			}
		// Non-domain users and requests that passed the checks leave here; only domain-user
		// requests have been modified.
		return inputXml;
	}

	public String executeOut(String inputXml){
		// Mirrors the Hook=No early return in executeIn.
		if( !m_Hook )
			return inputXml;
		hookLogger.debug("In HookAddUser executeOut");
		String strUserIndex =  m_XMLParse.getValueFromXml(inputXml,"UserIndex");
		hookLogger.debug("UserIndex :" + strUserIndex);
            // Domain users need no record, so only non-domain users reach the database code.
            if(!m_DomainUser) {
				if(strUserIndex == null){
					hookLogger.debug("UserIndex is null, can't add this user into PDBLDAPNONDOMAINUSER table");
					return inputXml;
                }
                else
                {
					// The row is written only when the server reported Status 0 for the creation.
					if((m_XMLParse.getValueFromXml(inputXml,"Status").compareToIgnoreCase("0") == 0) && (m_DomainUser != true)) {
						hookLogger.debug("Hook database connection handling");
						Connection con = null;
                        Statement stmt = null;
                        PreparedStatement pstmt = null;
                        ResultSet rs = null;
                        // True only when a PostgreSQL connection had autocommit on, so the finally
                        // block knows to restore it.
                        boolean bResetAutoCommit = false;
						try {
                            int nRet = 0;

                            con = hookObject.getConnection();

							hookLogger.debug("value of con:" + con);                           
							String conStringCheck = con.getMetaData().getURL();
							hookLogger.debug(conStringCheck);
							// the database type is the second token of the JDBC URL
							StringTokenizer st = new StringTokenizer(con.getMetaData().getURL(),":"); 
							st.nextToken();
							String dbType = st.nextToken();
							stmt = con.createStatement();
							hookLogger.info("Checking if the table exists for DBType : " + dbType );


                            if(dbType.compareToIgnoreCase("POSTGRESQL")==0)
                            {
                                bResetAutoCommit = con.getAutoCommit();
                                // Autocommit is turned off so that the table creation and the
                                // insert commit together at the end.
                                con.setAutoCommit(false);
                                String strQry =  "";
								hookLogger.info("Checking if the table exists postgres" );
                                // PostgreSQL keeps unquoted names in lower case, so the name is
                                // upper-cased before comparing.
                                strQry ="SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'";
                                rs = stmt.executeQuery(strQry);
                            }

							else if(dbType.compareToIgnoreCase("oracle")==0){
								String strQry = "";
								 hookLogger.debug("Checking if the table exists oracle" );
								// Oracle keeps unquoted names in upper case, which is why the
								// literal here is upper case.
								strQry = "SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'";
								 rs = stmt.executeQuery(strQry);
							}

                            else
                            {
								String strQry = "";
								 hookLogger.debug("Checking if the table exists sql" );
								strQry = "SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNonDomainUser'";
                                rs = stmt.executeQuery(strQry);
                            }

							hookLogger.debug("Query has been run resultset : " + rs);
                            // Any returned row means the table is already present; otherwise it is
                            // created with column types chosen for the dialect.
                            if( (rs!=null) && (rs.next()) )
                                hookLogger.debug("Table PDBLDAPNonDomainUser already exists");
							else
                            {
								hookLogger.debug("Table PDBLDAPNonDomainUser does not exists");
                                String strQry =  "";

                                 if(dbType.compareToIgnoreCase("oracle")==0){
										strQry = "CREATE TABLE PDBLDAPNonDomainUser(UserIndex NUMBER(5), UserName varchar2(256))";
										hookLogger.debug("strQry oracle " + strQry );
								 }
                                 else if(dbType.compareToIgnoreCase("POSTGRESQL")==0){
                                     strQry = "CREATE TABLE PDBLDAPNonDomainUser(UserIndex INTEGER, UserName varchar(256))";
									 hookLogger.info("strQry POSTGRESQL " + strQry );
                                 }
                                 else{
                                     strQry= "CREATE TABLE PDBLDAPNonDomainUser(UserIndex smallint, UserName nvarchar(64))";
									 hookLogger.debug("strQry else case " + strQry );
                                 }
							    stmt.executeUpdate(strQry);
                            }
							
							hookLogger.debug("Insert the User to be added");
                            // A non-numeric UserIndex throws NumberFormatException here, which the
                            // generic catch turns into status -7884.
                            int UserIndex = Integer.parseInt(strUserIndex);
							          
							String strQry = "INSERT INTO PDBLDAPNonDomainUser(UserIndex, UserName) VALUES ( ? , ? )";
							hookLogger.debug("Insert the User strQry : " + strQry );
							
							pstmt = con.prepareStatement(strQry);
							pstmt.setInt(1, UserIndex);
							pstmt.setString(2, m_strUsername);
							// The row count is only logged; nothing checks it.
							nRet = pstmt.executeUpdate();  //if nRet <= 0 then could not insert user
							hookLogger.debug(" insert user query executed result : " + String.valueOf(nRet));
							                          
                            // An explicit commit is needed only for PostgreSQL, because only there
                            // was autocommit switched off; other databases keep the connection's
                            // own commit mode.
                            if(dbType.compareToIgnoreCase("POSTGRESQL")==0)
                               con.commit();                            
																					
							if(rs!=null)
                                rs.close();
							if(stmt!=null)
                                stmt.close();							
                        }catch(SQLException ee) {
                            hookObject.setStatus(-7884);
                            hookObject.setMessage("Error while setting Domain/Non-Domain status of the User.");
							hookLogger.debug("Inside sql exception");
							hookLogger.debug("Error while setting Domain/Non-Domain status of the User in PDBLDAPNonDomainUser.");
                            hookLogger.debug("SQL Exception"+ee.getMessage());
                            return inputXml;
                        }catch(Exception e) {
                            hookObject.setStatus(-7884);
                            hookObject.setMessage("Error while setting Domain/Non-Domain status of the User.");
							hookLogger.debug("Inside exception");
							hookLogger.debug("Error while setting Domain/Non-Domain status of the User in PDBLDAPNonDomainUser.");
                            hookLogger.debug("SQL Exception"+e.getMessage());
                            return inputXml;
                        }
                        finally{
                            try{
                                if (rs != null )
                                    rs.close();
                            }catch(Exception e1){}

                            try{
                                if (stmt != null )
                                    stmt.close();
                            }catch(Exception e1){}

                            try{
                                if (pstmt != null )
                                    pstmt.close();
                            }catch(Exception e1){}

                            try{
                                // After a commit the rollback finds nothing pending. After a
                                // failure it discards the uncommitted table creation and insert,
                                // and then autocommit is switched back on.
                                if (bResetAutoCommit) {
                                    con.rollback();
                                    con.setAutoCommit(true);
                                }
                            }catch(Exception e1){}
                        }
                    }
				}
			}
			
		return inputXml;	
		}
		
	
	/**
	 * Depends on m_strCabinetName, m_strInputXml and m_strUsername having been filled. Failures
	 * are reported through hookObject statuses 101, 102 and 103, while the output XML is always
	 * returned as received.
	 */
	public String addUser(String strOutputXml)	
	{
		String strInput  = "";
		String strReturn = "";
        String strServerLogin   =	"" ;
		String strDomainID = "";
		String strCabinetName = "";
		String strUserDBId = ""; 
		String strUser  = "";
		String strUserIndex = "";
		ClientSocket objDIS = null;
		ClientSocket objJTS = null;
		
		XMLParse       objParser	= new XMLParse();
		XMLResponse    objResponse  = new XMLResponse();
		InfoFromINI    objInfoIni	= new InfoFromINI();

		strUser   =objParser.getValueFromXml(strOutputXml,"Name");
		
		// The cabinet name is the key for the domain ID; with no entry the method returns without
		// setting any status.
		strDomainID = objInfoIni.getProperty(m_strCabinetName);
					
		if(strDomainID == null)
			return strOutputXml;
		if(strUser == null){
			hookObject.setStatus(101);
			hookObject.setMessage("Username or password is null");
			return strOutputXml;
		}
		else
			if(strUser.compareToIgnoreCase(m_strUsername) != 0){
				hookObject.setStatus(102);
				hookObject.setMessage("User is not created in Directory Service");
				return strOutputXml;
			}
		try{	
     		objDIS		     = objInfoIni.getDISConnection();	
     		objJTS			 = objInfoIni.getJTSConnection();		
    		// A DomainName element carrying the domain ID is added after CabinetName before the
    		// request goes to the directory service.
    		strInput		 = objResponse.AppendOutputXml(m_strInputXml,"CabinetName","DomainName",strDomainID,1);
    		strReturn 		 = objDIS.sendXML(strInput);
    		String strStatus = objParser.getValueFromXml(strReturn,"Status");
			//Anything other than successfully created or user name already exists is a failure
    		if(!strStatus.equals("0") && !strStatus.equals("611"))
    			throw new Exception();
    	 }
    			catch(Exception e){
				hookLogger.error(" error caught : " + e + " : " + e.getMessage()); 
                
				//Directory Interface may be down, user may exist locally
				hookObject.setStatus(102);
				hookObject.setMessage("User is not created in Directory Service"); 	          
				strUserIndex = objParser.getValueFromXml(strReturn,"UserIndex");
				strUserDBId  = objParser.getValueFromXml(m_strInputXml,"UserDBId");
     			// The JTS delete request is built from the cabinet, the UserDBId of the stored
     			// request and the UserIndex read from the directory reply, and is sent only if a
     			// JTS connection was obtained.
     			if(objJTS != null)
     				objJTS.sendXML(objResponse.getJTSDeleteUser(m_strCabinetName,strUserDBId,strUserIndex));	
    			return strOutputXml;
    	}
    	
    	
    	try {    
			String strGroups = objParser.getValueFromXml(m_strInputXml,"GroupIndex");										
			if((strGroups != null) && (strGroups.length() > 0)) {
				// Group membership is delegated to a new HOOKAddaMemberToGroups, run with its
				// executeIn and then executeOut, on the output XML with CabinetName inserted after
				// Status.
				HOOKAddaMemberToGroups objHookaMemberToGroups = new HOOKAddaMemberToGroups ();						
				String strInputXml = objResponse.AppendOutputXml(strOutputXml,"Status","CabinetName",m_strCabinetName,1);
    		 	objHookaMemberToGroups.executeIn(strInputXml);
				objHookaMemberToGroups.executeOut(strInputXml);				
			}
			
		}
		catch(Exception e) {  
		
			hookLogger.error(" error caught : " + e + " : " + e.getMessage()); 
			//user is added to the domain but he is not added to the groups requested 				
			hookObject.setStatus(103);
			hookObject.setMessage("User is added to the domain but he is not added to the groups requested.   " ); 	          				    	
    		return strOutputXml;
    	}

		try{
			//add the user to the group named after '=' in the last '&' part of the cabinet's domain info
	    	String nDomainID = objInfoIni.getProperty(m_strCabinetName + "_DomainInfo");
	    	String dmDomain = nDomainID.substring(nDomainID.lastIndexOf('&'));
	    	String strGroupName = dmDomain.substring(dmDomain.indexOf('=') + 1);
			String strUserNameToLDAP = "<UserName>" + strUser + "</UserName>";
			objDIS.sendXML(objResponse.getAddMemberToGroupXml(new StringBuffer(strUserNameToLDAP), strDomainID, strGroupName, 2));
		}
		catch(Exception e){
			hookLogger.error(" error caught : " + e + " : " + e.getMessage()); 
		}
		return strOutputXml;
	}
}
