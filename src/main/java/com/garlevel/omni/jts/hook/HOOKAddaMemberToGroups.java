/*
 * Decides whether a request to add a user to groups may go ahead under directory synchronization,
 * using the user's name and the PDBLDAPNonDomainUser table. executeIn lets role assignments,
 * supervisor accounts, non-domain users and unsynchronized setups pass. Otherwise it rejects the
 * request through hookObject status -7771, except that with group synchronization off only group 2
 * is refused. The domain flag found in the database decides the outcome within the same call.
 * addaMemberToGroups resolves the user and group names through JTS and sends them in one request
 * to the directory service.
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

public class HOOKAddaMemberToGroups extends HookHandler {
  	String m_strUserIndex		=	""; //user index
	String strCabinet = ""; //cabinet name	
	String strUserDBId   = ""; 
	/**
	 * Cleared when the request carries Hook=No; executeOut returns its input in either case.
	 */
	boolean m_Hook		    ;
	
	InfoFromINI  oLdapINI =null;
	
    static final Logger hookLogger = Logger.getLogger("HookLog");   //Hook Log File
	/**
	 * Starts true and is cleared only when the user index is listed in PDBLDAPNonDomainUser, so
	 * users missing from that table count as domain users.
	 */
	boolean m_DomainUser; 
	XMLParse      m_XMLParse      =  null;
	XMLResponse   m_XMLResponse   =  null;
	String strUserName  = "";  
    public HOOKAddaMemberToGroups(){
        m_Hook =true;
		m_DomainUser = true;
		m_XMLParse      =  new XMLParse();
		m_XMLResponse   =  new XMLResponse();
		oLdapINI = new InfoFromINI();
    }   
    
    public String executeIn(String inputXml){
		hookLogger.debug("Hookaddamembertogroups executeIn");
	
    	String ldapDomain = "";

    	XMLParse       objParser	= new XMLParse();
       	// Hook=No, matched case-insensitively, skips every check.
       	String strHook = objParser.getValueFromXml(inputXml, "Hook");
        if(strHook != null && strHook.equalsIgnoreCase("No"))
        {
            hookLogger.debug("From Hookaddamembertogroups : Hooking - - - False" );
            m_Hook = false;
            return inputXml;
        }               
        
		String sGroupId="";

		sGroupId 	= objParser.getValueFromXml(inputXml,"GroupIndex");
				
		String strRoleIndex="";
		
		strRoleIndex = objParser.getValueFromXml(inputXml,"RoleIndex");
		
		if(strRoleIndex != null){
			strRoleIndex = strRoleIndex.trim();			
		}
			
		// A non-blank RoleIndex means the request assigns a role, which is allowed without any
		// database lookup or status.
		if(strRoleIndex != null && !strRoleIndex.equalsIgnoreCase("")){
			//return for roles
			hookLogger.debug(" return from the hook as role assignments is being done ");
			hookLogger.debug(" return input xml forHookAddaMemberToGroups ");
			return inputXml;
		}
		else{
				String sUserIndex = "";
				sUserIndex = m_XMLParse.getValueFromXml(inputXml,"UserIndex");
				hookLogger.debug("UserIndex :" + sUserIndex);  
				
				hookLogger.debug("Hook database connection handling");
					Connection con = null;
					
					Statement stmt = null;
					PreparedStatement pstmtUser = null;
					PreparedStatement pstmt = null;
					ResultSet rs = null;
										
					try{
						con = hookObject.getConnection();

						hookLogger.debug("value of con:" + con);
						
						String conStringCheck = con.getMetaData().getURL();
						hookLogger.debug(conStringCheck);
						// the database type is the second token of the JDBC URL
						StringTokenizer st = new StringTokenizer(con.getMetaData().getURL(),":"); 
						st.nextToken();
						String dbType = st.nextToken();
						stmt = con.createStatement();
						pstmtUser = con.prepareStatement("SELECT UserName FROM pdbuser WHERE USERINDEX = ?");
						// A missing or non-numeric UserIndex throws here and is reported as status
						// -7881 by the generic catch.
						pstmtUser.setInt(1, Integer.parseInt(sUserIndex));
						rs = pstmtUser.executeQuery();
						hookLogger.debug("Get UserName");
						// An unknown user index is rejected with status -7885 before the table
						// checks run.
						if( rs==null || !rs.next() )
						{
							hookObject.setStatus(-7885);
							hookObject.setMessage("Specified user index does not exist in the cabinet."+ sUserIndex);
							hookLogger.debug("Specified user index does not exist in the cabinet." + sUserIndex);
							return inputXml;	
						}
						// This local variable is separate from the strUserName field, which keeps
						// its initial value.
						String strUserName = rs.getString(1);	
						hookLogger.debug(strUserName);

						// The two supervisor accounts return here, bypassing the synchronization
						// rules below.
						if((strUserName != null) && (strUserName.compareToIgnoreCase("supervisor")==0 || strUserName.compareToIgnoreCase("supervisor2")==0))
						{
							hookLogger.debug("return from hook as supervisor user ");
							return inputXml;
						}														
						   String strqry = "";
					      
						     hookLogger.debug("Checking if the table exists");

							 // Table-existence checks follow the same per-dialect pattern as in
							 // HOOKAddUser, with the dialect taken from the second ':' token of
							 // the JDBC URL.
							 if(dbType.compareToIgnoreCase("oracle")==0){
								strqry = "SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'";
								 rs = stmt.executeQuery(strqry);
							 }
							 else  if(dbType.compareToIgnoreCase("POSTGRESQL")==0)
                            {
                                strqry = "SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'";
                                rs = stmt.executeQuery(strqry);
                            }
							 else{
								strqry = "SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'";
								rs = stmt.executeQuery(strqry);
							 }
							
							 hookLogger.debug("Query has been run");							                    
                            // The membership lookup runs only when the table exists; a matching
                            // row marks the user as non-domain.
                            if( (rs!=null) && (rs.next()) ){
								 hookLogger.debug("check domain membership");								
								 rs.close();
								 pstmt = con.prepareStatement("SELECT * FROM PDBLDAPNonDomainUser WHERE USERINDEX = ?");
								 pstmt.setInt(1, Integer.parseInt(sUserIndex));
								 rs = pstmt.executeQuery(); 
								 hookLogger.debug("query has been run");
								 	if(rs!=null && rs.next())
									{
										//a listed user is a non-domain user
										rs.close();
										stmt.close();
										m_DomainUser = false;
										hookLogger.debug("Non-Domain user : " + sUserIndex);
									}
								hookLogger.debug("User does not exist in the table : " + sUserIndex);
							}
                            
							if( rs != null )	
						 	  	rs.close();		
					   
							if( stmt != null )	
								stmt.close();
                    }
					catch(SQLException ee) 
					{
                        hookObject.setStatus(-7881);
                        hookObject.setMessage("Error while retrieving Domain/Non-Domain status of the User.");
						hookLogger.debug("Inside sql exception"); 
						hookObject.setMessage("Error while retrieving Domain/Non-Domain status of the User in PDBLDAPNONDOMAINUSER.");
                        hookLogger.debug("SQL Exception"+ee.getMessage());
                        return inputXml;
                    }
					catch(Exception e) 
					{
                        hookObject.setStatus(-7881);
                        hookObject.setMessage("Error while retrieving Domain/Non-Domain status of the User.");
						hookLogger.debug("Inside exception");
						hookObject.setMessage("Error while retrieving Domain/Non-Domain status of the User in PDBLDAPNONDOMAINUSER.");
                         hookLogger.debug("Exception"+e.getMessage());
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
                            if (pstmtUser != null )
                                pstmtUser.close();
                        }catch(Exception e1){}
                        try{
                            if (pstmt != null )
                                pstmt.close();
                        }catch(Exception e1){}
                    }					
			}
			
			// Non-domain users, and all users when synchronization is off, are allowed through.
			if(!m_DomainUser)
			{
				return inputXml;
			}
			else if(!oLdapINI.m_DoSynch)
			{
				return inputXml;
			}
			else if(!oLdapINI.m_GroupSynch){
				if(sGroupId.equalsIgnoreCase("2"))
				{
					hookObject.setStatus(-7771);
             		hookObject.setMessage("Membership to Supervisors  groups can only be changed from Directory Service Domain");			
					hookLogger.debug("Membership to Supervisors  groups can only be changed from Directory Service Domain");			
   		        
					return inputXml;

				}
				else
				{
					return inputXml;
				}
			}
			else
			{
				hookObject.setStatus(-7771);
             		hookObject.setMessage("Member to a groups can only be added in Directory Service Domain");			
					hookLogger.debug("Member to a groups can only be added in Directory Service Domain");			
   		        
				return inputXml;
			}
    }
	
    /**
     * Returns its input unchanged on both paths.
     */
    public String executeOut(String inputXml){
       	if( !m_Hook )
			return inputXml;
		return inputXml;
    }

    	/**
    	 * Relies on the strCabinet, strUserDBId and m_strUserIndex fields. A missing domain ID or
    	 * a missing AddedGroups element returns without contacting any service.
    	 */
    	public String addaMemberToGroups(String strInputXml){
    	
    		String strReturnXml 	= ""; //for return xml
    		String ldapDomain = "";
			String sUserIndex = "";
			String strGroupName = "";
    		
    		String sGroupId   = "";
    		String strNxtRec = "1";			
			int nIndex = 1;
			
			StringBuffer strBuffuser = new StringBuffer();

   			XMLParse       objParser	= new XMLParse();
			XMLResponse    objResponse  = new XMLResponse();
			InfoFromINI    objInfoIni	= new InfoFromINI();
    		try	{  					
    		    String strDomainID = objInfoIni.getProperty(strCabinet);
    					
    			if(strDomainID == null)
    				return strInputXml;

    			String strAddedGroups = objParser.getValueFromXml(strInputXml,"AddedGroups");
    			if(strAddedGroups == null)
    				return strInputXml;

    			ClientSocket objJTS = objInfoIni.getJTSConnection();
    			// The user's display name comes from the JTS user-property reply.
    			String strUser = objParser.getValueFromXml(objJTS.sendXML(objResponse.getJTSUserProperty(strCabinet, strUserDBId, m_strUserIndex)),"Name");

    			//collect the names of all added groups
    			do {
    				// GroupIndex entries are read by position starting at 1 until one is missing.
    				// Each index is turned into a GroupName element through a JTS group-property
    				// request.
    				sGroupId = objParser.getValueFromXml(strAddedGroups,"GroupIndex",nIndex);
    				if(sGroupId == null)
    					break;
    				objResponse.generateXML(strBuffuser,"GroupName",
    						objParser.getValueFromXml(objJTS.sendXML(objResponse.getJTSGroupProperty(strCabinet, strUserDBId, sGroupId)),"GroupName"));
    				nIndex++;
    			} while(sGroupId != null);

    			// nIndex ends one past the last group found: with two groups it reaches 3 on the
    			// failed lookup, so nIndex - 1 passes a count of 2.
    			strReturnXml = objInfoIni.getDISConnection().sendXML(objResponse.getAddaMemberToGroupsXml(strBuffuser, strDomainID, strUser, nIndex - 1));
    			String strStatus = objParser.getValueFromXml(strReturnXml,"Status");
    			// A non-zero directory status is copied into hookObject together with its
    			// ErrorDescription; a non-numeric status throws and is reported as 999.
    			if(!strStatus.equalsIgnoreCase("0")){
    				String strError = objParser.getValueFromXml(strReturnXml,"ErrorDescription");
    				hookObject.setStatus(Integer.parseInt(strStatus));
    				hookObject.setMessage(strError);
    			}
		 	return strInputXml;
		
          }catch(Exception WE)
			{
				// Any failure in the lookups or the directory call, including connection errors,
				// yields status 999 and returns the input unchanged.
				hookObject.setStatus(999);
				hookObject.setMessage("The Directory Interface Service may be down.\n The requested changes could not be implemented in the domain.");
			}
		return strInputXml;
	}
}
