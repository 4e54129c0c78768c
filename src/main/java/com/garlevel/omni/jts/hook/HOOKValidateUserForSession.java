/*
 * Intercepts a session-validation request on its way into and out of the server through the
 * HookHandler executeIn/executeOut pair, and sends users of cabinets that have a configured domain
 * through a directory authentication exchange. executeIn checks the Hook flag and the password,
 * maps UserDBId to a user index through PDBConnection and pdbuser, skips the two supervisor
 * accounts, and records in m_DomainUser whether the user is listed in PDBLDAPNonDomainUser. It
 * then either runs integratedAuthentication at once when SecurityCredentials were sent, or writes
 * the fixed PASSWORD value over the password of domain users. executeOut relies on m_Hook,
 * m_strCredential, m_DomainUser and m_strInputXml left by executeIn on the same instance, and
 * authenticates only after the server reports status 0. integratedAuthentication talks over a
 * socket from InfoFromINI and maps the reply status onto hookObject.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class HOOKValidateUserForSession extends HookHandler
{
    String m_strDISIP = "";
    String m_strDISPort = "";
    /**
     * Connection ID for the directory exchange, taken from the request or from a connect reply; it
     * is set to null after a successful authentication disconnects.
     */
    String m_strConnectionID = "";
    /**
     * Request saved by executeIn once the password check passes, so that executeOut can rebuild an
     * authentication request from it.
     */
    String m_strInputXml = "";
    /**
     * SecurityCredentials from the request, or null when absent; a non-null value makes executeOut
     * pass the reply through untouched.
     */
    String m_strCredential = "";
    InetAddress m_DISInetAddress = null;
    XMLParse m_XMLParse = null;
    XMLResponse m_XMLResponse = null;
    /**
     * Cleared for Hook=No or a supervisor user; nothing in this class sets it back to true, so the
     * cleared value holds for later calls on the same instance.
     */
    boolean m_Hook = true;
    /**
     * Maps an upper-cased cabinet name to its configured domain name.
     */
    InfoFromINI oLdapINI;
    /**
     * Written over the Password element for domain users when no credentials came in, before the
     * request goes on to the server.
     */
    final String PASSWORD = "<AUTHENTICATION_MANAGER_PASSWORD>";
    static final org.apache.log4j.Logger hookLogger=Logger.getLogger("HookLog");
    /**
     * Set false when the user index has a row in PDBLDAPNonDomainUser; non-domain users keep their
     * own password and skip authentication in executeOut.
     */
    boolean m_DomainUser = true;

    /**
     * The InfoFromINI constructor opens a socket to fetch synchronisation options, so building
     * this hook already does network work.
     */
    public HOOKValidateUserForSession()
    {
        m_XMLParse = new XMLParse();
        m_XMLResponse = new XMLResponse();
        oLdapINI = new InfoFromINI();
    }
    
    /**
     * Returns the request to pass on, possibly with a changed Password or UserName; rejections set
     * status 101 or -9999 on hookObject and return the input unchanged.
     */
    public String executeIn( String strInputXml )
    {
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        String strName = "";
        String strParamName = "";
        String strParamValue = "";
        String strFlag = "";
        String strInputIP = "";
        String strQuery = "";
        String strConnectionResponse = "";

        strFlag = m_XMLParse.getValueFromXml( strInputXml, "Hook" );
        strParamName = "";

        hookLogger.debug("in module ValidateUserForSession ");
        
        //check whether hook to be processed or not
        if ( (strFlag != null) && (strFlag.equalsIgnoreCase( "No" )) )
        {
            // A Hook value of No in any case disables the hook for both directions.
            m_Hook = false;
            return strInputXml;
        }
        
         //check whether password recieved by jts is blank or null or not. if it is blank or null 
        //return input xml to jts without processing
        String strPassword = m_XMLParse.getValueFromXml(strInputXml,"Password");
        // A password of only whitespace counts as blank, and the request is returned before any
        // database access.
        if (strPassword != null) strPassword = strPassword.trim();
        if (strPassword == null || strPassword.equalsIgnoreCase("")){
            hookLogger.debug (" password recieved blank or null , so xml returned to jts ");
            return strInputXml;
        }

        m_strInputXml = strInputXml;
        //get the securitycredential from inputxml
        m_strCredential = m_XMLParse.getValueFromXml( strInputXml, "SecurityCredentials");

        hookLogger.debug("security credential present : "+(m_strCredential != null));
        //get the Userdbid from inputxml
        strParamValue = m_XMLParse.getValueFromXml( strInputXml, "UserDBId" );

        hookLogger.debug("Hook database connection handling");
        con=null;
        try
        {
        	con=hookObject.getConnection ();
        	hookLogger.debug("value of con:"+con);
        	String url=con.getMetaData().getURL();        	
        	hookLogger.debug(url);
        	// The JDBC URL is split on colons and its second token taken as the database type; for
        	// example jdbc:oracle:thin gives oracle, which selects the catalogue query below.
        	StringTokenizer	st=new StringTokenizer(con.getMetaData().getURL(),":");
        	st.nextToken();
        	String dbtype=st.nextToken();
        
        	
            stmt = con.createStatement();
            hookLogger.debug("Getting UserIndex");
            //the session id is put into the query, so only a number is accepted
            if ( strParamValue == null || !strParamValue.trim().matches( "-?\\d+" ) )
            {
                // Reached when UserDBId is missing or not an optionally signed integer; because
                // the value is concatenated into the SQL below, only forms like 17 or -42 get
                // through.
                hookObject.setStatus( 101 );
                hookObject.setMessage( "InValid Session" );

                return strInputXml;
            }
            // Looks up the session row whose RANDOMNUMBER equals UserDBId; no row means an invalid
            // session.
            rs = stmt.executeQuery( "SELECT UserIndex FROM PDBConnection where RANDOMNUMBER = "+ strParamValue );
            hookLogger.debug("Query has been run");

            if (  (rs != null) && ( rs.next() ) )
            {
                // Despite its prefix this is an int, and it is concatenated into the later
                // queries.
                int strUserIndex = rs.getInt( 1 );
                hookLogger.debug("UserIndex :"+strUserIndex );
                rs.close();
                
                //check if supervisor user , if so then return wothout any hook processing
                rs = stmt.executeQuery("SELECT UserName FROM pdbuser WHERE USERINDEX="+strUserIndex);
                hookLogger.debug("Get UserName");
                if ( (rs != null) && ( rs.next() ) )
                {
                	String user = rs.getString( 1 );
                	hookLogger.debug(user);
                	
                	// supervisor and supervisor2, in any case, bypass directory authentication
                	// entirely; clearing m_Hook makes executeOut skip them too.
                	if (user != null && (user.compareToIgnoreCase("supervisor") == 0 || user.compareToIgnoreCase("supervisor2") == 0) ){
                		hookLogger.debug("return from hook as supervisor user " );
                		m_Hook = false;
                		return strInputXml;
                	}
                }
                else{
                	// A session that points at a missing user gets status -9999 instead of 101.
                	hookObject.setStatus( -9999 );
                	hookObject.setMessage("Specified user index does not exist in the cabinet."+strUserIndex);
                	hookLogger.debug("Specified user index does not exist in the cabinet."+strUserIndex );
                	return strInputXml; 
                }
                
                hookLogger.debug("Checking if the table exists" );
                
                // Each database type has its own catalogue view for checking that
                // PDBLDAPNONDOMAINUSER exists; any type other than oracle or postgresql uses
                // INFORMATION_SCHEMA.
                if(dbtype.compareToIgnoreCase("oracle")==0){
                	rs = stmt.executeQuery("SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'" );
                }
                else if(dbtype.compareToIgnoreCase("POSTGRESQL")==0){
                	rs = stmt.executeQuery("SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'" );
                }else {
                rs = stmt.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'" );
                }
                
                hookLogger.debug("Query has been run");
                if ( (rs != null) && ( rs.next() ) )
                {
//                	 check whether the user is local user or domain user
                    hookLogger.debug("check domain membership" );
                    
                    rs.close();
                    
                    // Any row for this user index marks the user as non-domain.
                    rs = stmt.executeQuery( "SELECT * FROM PDBLDAPNonDomainUser WHERE USERINDEX = "+strUserIndex );
                    
                    hookLogger.debug("query has been run");
                    
                    if ((rs != null) && (rs.next()))
                        m_DomainUser = false;
                    
                    hookLogger.debug("User does not exist in the table : "+strUserIndex);
                }
                else {
            
                    // Without the table the request passes through with no password change and no
                    // authentication, even for domain users.
                    hookLogger.debug("Table PDBLDAPNONDOMAINUSER does not exists" );
                    
                    return strInputXml;
                
                }
                
                if (rs != null)
                    rs.close();
                
                if (stmt != null)
                    stmt.close();
                
            }
            else{
                // No session row gives status 101 with the request unchanged.
                rs.close();
                hookObject.setStatus( 101 );
                hookObject.setMessage( "InValid Session" );

                return strInputXml;
            }

        }
        catch ( SQLException sqlErr )
        {
            // Both catch blocks return strName, which is still empty, so the caller receives an
            // empty string together with status 101.
            hookLogger.debug( "Inside sql exception" );
            hookLogger.debug( "InValid Session" );
            hookLogger.debug( "SQL Exception" + sqlErr.getMessage() );
            hookObject.setStatus( 101 );
            hookObject.setMessage( "InValid Session" );

            return strName;
        }
        catch ( Exception a_SysEx )
        {
            hookLogger.debug( "Inside exception" );
            hookLogger.debug( "InValid Session" );
            hookLogger.debug( "Exception" + a_SysEx.getMessage() );
            hookObject.setStatus( 101 );
            hookObject.setMessage( "InValid Session" );

            return strName;
        }
        finally
        {
            // The result set and the statement are closed in separate tries, so a failure closing
            // one still lets the other close.
            try
            {
                if ( rs != null )
                    rs.close();
            }
            catch ( Exception e )
            {
            }

            try
            {
                if ( stmt != null )
                    stmt.close();
            }
            catch ( Exception e )
            {
            }
        }

        // Reached only for a valid, non-supervisor session whose cabinet check passed; without a
        // configured domain the request goes on unchanged.
        String strOutXml = strInputXml;

        //hook processing begins

        String strCabinetName = new XMLParse().getValueFromXml( strInputXml, "CabinetName" );

        hookLogger.debug("cabinet name "+strCabinetName);
        //get the domain name configured for the cabinet
        String strDomainName = oLdapINI.getProperty( strCabinetName );

        hookLogger.debug("domain name "+strDomainName);
        // The lookup upper-cases the cabinet name, so a cabinet matches its Hook.ini key
        // regardless of case.
        if ( strDomainName != null )
        {
            // With SecurityCredentials present, authentication runs now, and executeOut later
            // returns the reply untouched.
            if ( m_strCredential != null )
            {
                hookLogger.debug("doing integrated authentication " );
                strOutXml = integratedAuthentication( strInputXml );
            }
            //password change
            else
            {
                // Without credentials only domain users get the fixed password, and the directory
                // check waits for executeOut.
                hookLogger.debug("changing password in jts " );
                //change the password to known value for authentication in jts
                if (m_DomainUser)
                    strOutXml = m_XMLResponse.changeValueInXml( strInputXml, "Password", PASSWORD, 1 );
            }

        }

        return strOutXml;
    }

    /**
     * Authenticates only when the hook is active, no credentials came in, the reply Status is 0
     * and the user is a domain user; the result of integratedAuthentication is discarded, so only
     * hookObject's status and message can change.
     */
    public String executeOut( String strOutputXml )
    {
        hookLogger.debug(" values of m_hook and credential in executeout : " + String.valueOf(m_Hook) +" : "+(m_strCredential != null));
        
        if ( !m_Hook || m_strCredential != null ){
            hookLogger.debug("no hook processing or strcredential is present");
            return strOutputXml;
        }
            
        String strStatus = m_XMLParse.getValueFromXml( strOutputXml, "Status" );
        hookLogger.debug("strStatus in executeout "+strStatus );
        
        //if jts raised error return to jts
        if ( !strStatus.equalsIgnoreCase( "0" ) )
            return strOutputXml;
//	To handle nonDomainUser functionality
        if (!m_DomainUser)
            return strOutputXml;

        // The UserName from the server reply is inserted next to Password in the saved request,
        // and that rebuilt request is authenticated.
        String strUserName = m_XMLParse.getValueFromXml( strOutputXml, "UserName" );
        hookLogger.debug("user name "+strUserName );
        integratedAuthentication( m_XMLResponse.AppendOutputXml( m_strInputXml, "Password", "UserName", strUserName, 1 ) );

        return strOutputXml;
    }
    /**
     * Sends NGODSAuthenticateUser for UserName@domain. Status 0 returns the input with the
     * directory's UserName and disconnects, 400 sets status 400 with a credentials fragment, other
     * codes are copied to hookObject, and exceptions give 101.
     */
    public String integratedAuthentication( String strInputXml )
    {
        String strOutXml;
        String strReturnCode = "";
        String strErrorMessage = "";
        String strUserName = "";
        String strLdapDN = "";
        String strResponse = "";
        String strCabinetName = "";
        String strDomainName = "";
        String strCredential = "";
        InfoFromINI oInfoFromINI = new InfoFromINI();

        try
        {
            hookLogger.debug("in integrated authentication" );

            strOutXml = strInputXml;
            //get cabinet name and domain name from inputxml
            strCabinetName = m_XMLParse.getValueFromXml( strInputXml, "CabinetName" );
            strUserName = m_XMLParse.getValueFromXml( strInputXml, "UserName" );
            strDomainName = oInfoFromINI.getProperty( strCabinetName );
            hookLogger.debug("cabinet name and domain name and user name "+strCabinetName+" "+strDomainName+" : "+strUserName );
            
            // A cabinet without a domain sends nothing.
            if ( strDomainName == null )
                return strOutXml;
            String strRequestXml = strInputXml;
            
            strCredential = m_XMLParse.getValueFromXml( strInputXml, "SecurityCredentials" );
            hookLogger.debug("strcredential present : "+(strCredential != null) );
            //form dn
            strLdapDN = strUserName + "@" + strDomainName;
            hookLogger.debug("dn "+strLdapDN );
            //append dsnmae and cablogin to input xml from jts

            strRequestXml = m_XMLResponse.AppendOutputXml( strRequestXml, "</NGOValidateUserForSession", "DomainName", strDomainName, 1 );
            strRequestXml = m_XMLResponse.AppendOutputXml( strRequestXml, "DomainName", "CabLogin", "true", 1 );
            // send authentication request to dis
            ClientSocket oClientSocket = oInfoFromINI.getDISConnection();
            //send connectdis request
            // get the connectionID
            m_strConnectionID = m_XMLParse.getValueFromXml( strInputXml, "ConnectionID" );
            // A ConnectionID carried in the request is reused; otherwise a connect request opens a
            // new one.
            if ( m_strConnectionID == null )
            {
                strResponse = m_XMLResponse.getConnectDISXml();
                //send that connection
                strResponse = oClientSocket.sendXML( strResponse );
                // get the connectionID
                m_strConnectionID = m_XMLParse.getValueFromXml( strResponse, "ConnectionID" );
            }
            //change option name
            strRequestXml = m_XMLResponse.changeValueInXml( strRequestXml, "Option", "NGODSAuthenticateUser", 1 );
            //build authentication request
            strRequestXml = m_XMLResponse.AppendOutputXml( strRequestXml, "CabinetName", "DistinguishedName", strLdapDN, 1 );
         
            //send authentication request
            strResponse = oClientSocket.sendXML( m_XMLResponse.AppendOutputXml( strRequestXml, "</NGOValidateUserForSession", "ConnectionID", m_strConnectionID, 1 ));
            
            // A null reply gives status 101 and the unchanged input.
            if (strResponse == null){
                hookObject.setStatus( 101 );
                hookObject.setMessage( "InValid Request" );
            
                return strInputXml;
            }
            
            // get error code from authentication response
            strReturnCode = m_XMLParse.getValueFromXml( strResponse, "Status" ).trim();
            //authentication needs security credentials
            if ( strReturnCode.compareToIgnoreCase( "400" ) == 0 )
            {
                //get security credentials from dis output
                strCredential = m_XMLParse.getValueFromXml( strResponse, "SecurityCredentials" );
                // return status 400 to jts
                hookObject.setStatus( 400 );
                // The message carries both values as XML fragments, for example
                // <SecurityCredentials>x</SecurityCredentials><ConnectionID>5</ConnectionID>, so a
                // follow-up request can supply them.
                String tempStrCredential = "<SecurityCredentials>"+strCredential+"</SecurityCredentials>";
                strErrorMessage = tempStrCredential+"<ConnectionID>"+m_strConnectionID+"</ConnectionID>" ;
                
                hookLogger.error("error message : security credentials requested by DIS" );
                hookObject.setMessage( strErrorMessage );

                return strInputXml;
            }

            // authentication successfull
            if ( strReturnCode.compareToIgnoreCase( "0" ) == 0 )
            {
                strUserName = m_XMLParse.getValueFromXml( strResponse, "UserName" );
                hookLogger.debug ( " username obtained from DIS : " + strUserName );

                // put jts username in outputxml
                strOutXml = m_XMLResponse.changeValueInXml( strOutXml, "UserName", strUserName, 1 );
                
                //send disconnection request and set connectionid as null
                strResponse = oClientSocket.sendXML( m_XMLResponse.getDisConnectDISXml( m_strConnectionID ) );
                // Cleared so that the next call opens a fresh connection unless its request
                // carries one.
                m_strConnectionID = null;

                // return the input xml with the jts username
                return strOutXml;
            }

            //error
            strErrorMessage = m_XMLParse.getValueFromXml( strResponse, "ErrorDescription" );
            hookLogger.error("error "+strErrorMessage );
            //return the status from dis to jts
            hookObject.setStatus(Integer.parseInt( strReturnCode ));
            hookObject.setMessage( strErrorMessage );
        }
        catch ( Exception e )
        {

            // Exceptions, including a reply without Status, give 101 and return the input
            // unchanged.
            hookObject.setStatus( 101 );
            hookObject.setMessage( "InValid Request" );
            e.printStackTrace();
            hookLogger.error( "Exception " + e +" : "+ e.getMessage()  );
            return strInputXml;
        }
        return strInputXml;
    }
    
   
}
