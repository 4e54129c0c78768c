/*
 * Adds a DomainUser element, anchored at ParentGroupIndex, to the get-user-property output. The
 * value is No for the names supervisor and supervisor2 and for users listed by name in
 * PDBLDAPNONDOMAINUSER, and Yes otherwise. executeIn passes the input through, and no state is
 * carried between the two phases, so executeOut works only from the output XML and a database
 * lookup. On failure, status -7881 is set and the output is returned without the element.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/* 
*********************************************************************
Hook Name : Get User property
Purpose   : Adds a DomainUser tag telling whether the user is a
			domain user or a non-domain user.
*********************************************************************
*/ 
public class HOOKGetUserProperty extends HookHandler
{
	String m_strInputXml = "";
	boolean m_Hook		=true; 
	static final Logger hookLogger= Logger.getLogger("HookLog");
	XMLParse m_XMLParse = null;
	XMLResponse m_XMLResponse = null;
	
	/*
	*********************************************************************
	Constructor Name : HOOKGetUserProperty
	Purpose   : Constructor Definition, override HookHandler Class method
	*********************************************************************
	*/ 
	public HOOKGetUserProperty()
	{
		m_Hook		=true; 
    	m_XMLParse = new XMLParse();
    	m_XMLResponse = new XMLResponse();
	}

	/*
	*********************************************************************
	Method Name : executeIn
	Purpose   : Returns the input unchanged
	*********************************************************************
	*/ 
	public String executeIn(String pStrInputXml)
	{

		// Nothing is checked before the call; all work happens in executeOut.
		return pStrInputXml;
	}
	
	/*
	*********************************************************************
	Method Name : executeOut
	Purpose   : Appends the domain membership of the user to the output
	*********************************************************************
	*/ 
	public String executeOut(String pStrInputXml)
	{
		
		String strUserName="";
		
		strUserName = m_XMLParse.getValueFromXml(pStrInputXml,"Name");
		Statement stmt=null;
		ResultSet rs = null;
		PreparedStatement pstmt=null;
		
		// The two supervisor names are compared case-insensitively and answered No without
		// touching the database.
		if( strUserName != null && strUserName.compareToIgnoreCase("supervisor")==0)
		{
			hookLogger.debug("return from hook ");
			return (m_XMLResponse.AppendOutputXml(pStrInputXml,"ParentGroupIndex","DomainUser","No",1));
		}
		if( strUserName != null && strUserName.compareToIgnoreCase("supervisor2")==0)
		{
			hookLogger.debug("return from hook ");
			return (m_XMLResponse.AppendOutputXml(pStrInputXml,"ParentGroupIndex","DomainUser","No",1));
		}
		try {
			java.sql.Connection con= hookObject.getConnection();
			hookLogger.debug("value of con:" + con);
			//con must be valid to avoid nullpointer exception while calling con.getMetaData()
			DatabaseMetaData dmd = con.getMetaData();
			hookLogger.debug(dmd.getURL());
			
			// The second colon token of the JDBC URL, e.g. oracle from jdbc:oracle:thin:..., picks
			// the catalog query; any other name than oracle or POSTGRESQL uses INFORMATION_SCHEMA.
			StringTokenizer tstr = new StringTokenizer(con.getMetaData().getURL(), ":");
			tstr.nextToken();
			String strDBName = tstr.nextToken();		
			stmt= con.createStatement();
			
			
			hookLogger.debug("Checking if the table exists");
			
			if(strDBName.compareToIgnoreCase("oracle")== 0)
				rs= stmt.executeQuery("SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			else if(strDBName.compareToIgnoreCase("POSTGRESQL")== 0)
				rs= stmt.executeQuery("SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'");
			else 
			rs= stmt.executeQuery("SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'");
			hookLogger.debug("Query has been run");
			// If the table is absent the lookup is skipped and the user falls through to Yes.
			if (rs != null && rs.next()){
				rs.close();
			
				hookLogger.debug("check domain membership");
				
				// Matched by user name here, unlike the delete hook, which matches on user index.
				pstmt= con.prepareStatement("SELECT * FROM PDBLDAPNonDomainUser WHERE USERNAME = ?");
				pstmt.setString(1,strUserName);		
				
				rs= pstmt.executeQuery();
				
				hookLogger.debug("query has been run");
				
				
				if (rs != null && rs.next()){
					
					hookLogger.debug("Non-Domain user : "+strUserName);
					pStrInputXml = (m_XMLResponse.AppendOutputXml(pStrInputXml,"ParentGroupIndex","DomainUser","No",1));
					rs.close();
					stmt.close();
					// Returning inside the try still runs the finally block, which closes the
					// prepared statement.
					return pStrInputXml;
				}
				
				hookLogger.debug("User does not exist in the table : "+strUserName);
			
			}
			else{
				
				hookLogger.debug("Table PDBLDAPNONDOMAINUSER does not exists");
				
			}
			
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
		}catch(java.sql.SQLException e){
			// Both catches leave the XML unchanged, so callers get no DomainUser element, only
			// status -7881 and its message.
			hookObject.setStatus(-7881);
			hookObject.setMessage("Error while retrieving Domain/Non-Domain status of the User.");
			hookLogger.debug("Inside sql exception");
			hookLogger.debug("Error while retrieving Domain/Non-Domain status of the User from PDBLDAPNONDOMAINUSER.");
			hookLogger.debug("SQL Exception"+e.getMessage());
			return pStrInputXml;	
		}catch(Exception e){
			hookObject.setStatus(-7881);
			hookObject.setMessage("Error while retrieving Domain/Non-Domain status of the User.");
			hookLogger.debug("Inside exception");
			hookLogger.debug("Error while retrieving Domain/Non-Domain status of the User from PDBLDAPNONDOMAINUSER.");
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
			
			try{
				if(pstmt != null)
					pstmt.close();
			}catch(Exception ignore){};
			
		}
		
		// Reached when the table is missing or has no row for the name.
		return (m_XMLResponse.AppendOutputXml(pStrInputXml,"ParentGroupIndex","DomainUser","Yes",1));
	}
}
