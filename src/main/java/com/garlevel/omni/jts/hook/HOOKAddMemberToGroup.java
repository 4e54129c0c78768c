/*
 * Hook handler for adding users to a group. executeIn runs first: it stores the group index,
 * cabinet name and user DB id from the request and looks the user up in pdbuser. It then uses an
 * optional PDBLDAPNONDOMAINUSER table to decide whether the user belongs to the directory domain,
 * and depending on that and the INI synchronisation flags it may set error -7773 on hookObject.
 * addMemberToGroup relies on those stored fields: it resolves the group name, collects each added
 * user's name over the JTS connection, sends one membership request to the directory service, and
 * on failure removes the added memberships again. A Hook value of No makes executeIn and
 * executeOut return at once.
 */
package com.garlevel.omni.jts.hook;

import com.garlevel.omni.jts.srvr.HookHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

public class HOOKAddMemberToGroup extends HookHandler
{
	String m_strGroupIndex = "";
	String strCabinet = "";
	String strUserDBId = "";
	boolean m_Hook;
	InfoFromINI oLdapINI = null;
	static final Logger hookLogger = Logger.getLogger("HookLog");
	boolean m_DomainUser;
	XMLParse m_XMLParse = null;
	XMLResponse m_XMLResponse = null;
	String strUserName = "";
	/**
	 * m_DomainUser starts true and is only ever set false in executeIn, so a user counts as a
	 * domain user unless a row for them is found in the non-domain table.
	 */
	public  HOOKAddMemberToGroup()
	{
		super();
		m_Hook = true;
		m_DomainUser = true;
		m_XMLParse = new com.garlevel.omni.jts.hook.XMLParse();
		m_XMLResponse = new com.garlevel.omni.jts.hook.XMLResponse();
		oLdapINI = new InfoFromINI();
	}

	public String executeIn(String hookXml)
	{
		String parameter;
		parameter  = m_XMLParse.getValueFromXml(hookXml,"Hook");
		if(parameter != null && parameter.equalsIgnoreCase("No"))
		{
			m_Hook = false;
			return hookXml;
		}
		hookLogger.debug(" in function HookAddMemberToGroup ");

		m_strGroupIndex = m_XMLParse.getValueFromXml(hookXml,"GroupIndex");
		hookLogger.debug(" group index found "+ m_strGroupIndex);
		strCabinet = m_XMLParse.getValueFromXml(hookXml,"CabinetName");
		strUserDBId = m_XMLParse.getValueFromXml(hookXml,"UserDBId");
		
		 long errCode = 0;
		String userIndex = m_XMLParse.getValueFromXml(hookXml,"UserIndex");
		String userName = "";
		hookLogger.debug("UserIndex :"+ userIndex);
		
			ResultSet rs = null;
			hookLogger.debug("Hook database connection handling");
			Connection con =null;
			Statement st = null;
			PreparedStatement pstmt = null;
			try
			{
				con = hookObject.getConnection();
				hookLogger.debug("value of con:" + con);
				String strjdbcdriver = con.getMetaData().getURL();
				hookLogger.debug(strjdbcdriver);
				StringTokenizer str=new StringTokenizer(con.getMetaData().getURL(),":");
				
				String strProduct = "";
				
				// Second token of the JDBC URL names the database product
				strProduct = str.nextToken();
				// Example: jdbc:oracle:thin:@db gives the tokens jdbc and then oracle. A URL with
				// fewer than two tokens throws here and ends in the generic catch with -7881.
				strProduct = str.nextToken();

				st = con.createStatement();
				/**
				 * Get UserName
				 */
				pstmt = con.prepareStatement("SELECT UserName FROM pdbuser WHERE USERINDEX = ?");
				// A non-numeric UserIndex makes parseInt throw and ends in the generic catch with
				// -7881.
				pstmt.setInt(1,Integer.parseInt(userIndex));
				rs = pstmt.executeQuery();
				hookLogger.debug("Get UserName");

				// No row means the index is unknown in the cabinet, so status -9999 is set and the
				// request goes no further.
				if(rs!=null && rs.next())
				{
					userName = rs.getString(1);
					hookLogger.debug(userName);

					// Supervisor accounts leave executeIn here without any status being set; the
					// finally block still closes the statements.
					if(userName != null && (userName.compareToIgnoreCase("supervisor")==0 || userName.compareToIgnoreCase("supervisor2")==0)) //supervisor users are not handled by the LDAP hook
					{
						hookLogger.debug("return from hook as supervisor user ");
						return hookXml;
					}
				}
				else{
					hookObject.setStatus(-9999);
					hookObject.setMessage("Specified user index does not exist in the cabinet." + userIndex);
					hookLogger.debug("Specified user index does not exist in the cabinet." + userIndex);
					return hookXml;
				}

				// Get the domain and check for PDBLDAPNONDOMAINUSER
				hookLogger.debug("Checking if the table exists");
				String strQuery = null;
				// The existence query depends on the product token: Oracle uses USER_TABLES,
				// PostgreSQL uses PG_TABLES with upper() so that a lower-case catalog name still
				// matches, and everything else uses INFORMATION_SCHEMA.
				if(strProduct.compareToIgnoreCase("oracle") == 0)
				{
					strQuery = "SELECT 1 FROM USER_TABLES WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'";
					rs = st.executeQuery(strQuery);
				}
				else if(strProduct.compareToIgnoreCase("POSTGRESQL") == 0)
				{
					strQuery = "SELECT 1 FROM PG_TABLES WHERE upper(TABLENAME) = 'PDBLDAPNONDOMAINUSER'";
					rs = st.executeQuery(strQuery);
					
				}
				else
				{
					strQuery = "SELECT 1 FROM INFORMATION_SCHEMA.tables WHERE TABLE_NAME = 'PDBLDAPNONDOMAINUSER'";
					rs = st.executeQuery(strQuery);
				}
				
				hookLogger.debug("Query has been run");
				// The user is looked up in the table only when the table exists; a row for this
				// index marks the user as non-domain.
				if(rs!= null && rs.next())
				{
					hookLogger.debug("check domain membership");
					rs.close();
					strQuery = new StringBuffer("SELECT * FROM PDBLDAPNonDomainUser WHERE USERINDEX = ").append(userIndex).toString();
					rs = st.executeQuery(strQuery);
					hookLogger.debug("query has been run");
					if(rs!=null && rs.next())
					{
						rs.close();
						st.close();
						m_DomainUser = false;
						hookLogger.debug("Non-Domain user : " + userIndex);
					}
					hookLogger.debug("User does not exist in the table : " + userIndex);
				}
				if(rs != null)
					rs.close();
				if(st != null)
					st.close();
			}
			catch(SQLException e)
			{
				// Any database failure reports -7881, and the second setMessage replaces the first
				// text.
				errCode = -7881;
				String errMsg="Error while retrieving Domain/Non-Domain status of the User.";
				hookObject.setStatus((int)errCode);
				hookObject.setMessage(errMsg);
				hookLogger.debug("Inside sql exception");
				errMsg="Error while retrieving Domain/Non-Domain status of the User in PDBLDAPNOMDOMAINUSER.";
				hookObject.setMessage(errMsg);
				hookLogger.debug("SQL Exception"+e.getMessage());
				return hookXml;
			}
			catch(Exception e)
			{
				errCode = -7881;
				String errMsg="Error while retrieving Domain/Non-Domain status of the User.";
				hookObject.setStatus((int)errCode);
				hookObject.setMessage(errMsg);
				hookLogger.debug("Inside exception");
				errMsg="Error while retrieving Domain/Non-Domain status of the User in PDBLDAPNOMDOMAINUSER.";
				hookObject.setMessage(errMsg);
				hookLogger.debug("Exception"+e.getMessage());
				return hookXml;
			}
			finally
			{
				try
				{
					if (rs != null)
						rs.close();
				}
				catch (Exception ri) {;}
				try
				{
					if (st != null)
						st.close();
				}
				catch (Exception r) {;}
				try
				{
					if (pstmt != null)
						pstmt.close();
				}
				catch (Exception rp) {;}
			}
			// Decision order: non-domain users and disabled synchronisation pass without error.
			// With group synchronisation off, only group index 2 is refused. With it on, every
			// membership change is refused with -7773.
			if(m_DomainUser == false)//Not a domain user
				return hookXml;

			//Domain user
			if(!oLdapINI.m_DoSynch) //LDAP/AD synchronisation is off
					return hookXml;

			if(!oLdapINI.m_GroupSynch) //Group synchronisation is off
			{
				if(m_strGroupIndex.equalsIgnoreCase("2")) //Supervisors Group
				{
						//Membership check shud be done in the domain
						errCode = -7773;
						String errMsg = "Membership of supervisors group can only be changed from Directory Service Domain";
						hookObject.setStatus((int)errCode);
						hookObject.setMessage(errMsg);
				}
				return hookXml;
			}
			//Group Synch is on.

			//Membership check shud be done in the domain
			errCode = -7773;
			String errMsg = "Membership of supervisors group can only be changed from Directory Service Domain";
			hookObject.setStatus((int)errCode);
			hookObject.setMessage(errMsg);

			return hookXml;
		}

		public String executeOut(String hookXml)
		{
			if(m_Hook == false)
				return hookXml;
			return hookXml;
		}



		/**
		 * Must run after executeIn, because it uses the fields m_strGroupIndex, strCabinet and
		 * strUserDBId set there; unlike executeIn, it does not check m_Hook.
		 */
		public String addMemberToGroup(String hookXml)
		{
			ClientSocket JTS = null;
			ClientSocket DIS = null;
			String strResponseXML = null;
			String strDisRespXML = "";
			String strUserDBID = "";
			String strCabinetName = "";
			String strDisCabName = "";
			String strGroupName = "";
			String strGroupIndex = "";
			String strUserIndex = "";
			String strCreatedUsers = "";
			String strGroupProprXML = "";
			String strDisReqXML = "";
			String strUserProprXML = "";
			int iUserCnt=1;
			StringBuffer sb = new StringBuffer();
			int i = 0;
			Vector vect = new Vector();
			XMLParse   parse = new XMLParse();
			XMLResponse xmlResponse = new XMLResponse();
			InfoFromINI oIni = new InfoFromINI();
		
			try
			{
					strDisCabName = oIni.getProperty(strCabinet);
					if(strDisCabName==null)
						return hookXml;
					strCreatedUsers = parse.getValueFromXml(hookXml,"AddedUsers");
					// Group index 3 returns early, before any connection is opened.
					if(m_strGroupIndex.equalsIgnoreCase("3")) //Everyone group
					{
						return hookXml;
					}
					JTS = oIni.getJTSConnection();
					if(m_strGroupIndex.equalsIgnoreCase("2")) //Supervisor Group
					{
						String val = oIni.getProperty(strCabinet + "_" + "DomainInfo");
						// The group name is the text between the first '=' and the first '&' of
						// the DomainInfo entry; for example, Name=Admins&x gives Admins.
						strGroupName = val.substring(val.indexOf('=')+1,val.indexOf('&'));
					}
					else
					{
						strGroupProprXML = xmlResponse.getJTSGroupProperty(strCabinet,strUserDBId,m_strGroupIndex);
						strDisRespXML = JTS.sendXML(strGroupProprXML);
						strGroupName = parse.getValueFromXml(strDisRespXML,"GroupName");
					}
					// Groups whose name contains SYSTEM_, in any letter case, are not sent to the
					// directory.
					if(strGroupName.toUpperCase().indexOf("SYSTEM_") >= 0)
						return hookXml;
					do
					{
						// Indices are read from AddedUsers starting at position 1 until none is
						// found. With two users, iUserCnt ends at 3, and that value is passed on
						// to getAddMemberToGroupXml.
						strUserIndex = parse.getValueFromXml(strCreatedUsers,"UserIndex",iUserCnt);
						if(strUserIndex == null)
							break;
						strUserProprXML = xmlResponse.getJTSUserProperty(strCabinet,strUserDBId,strUserIndex);
						// The index is recorded before the name lookup, so it is rolled back too
						// if that lookup fails.
						vect.add(strUserIndex);
						strDisRespXML = JTS.sendXML(strUserProprXML);
						String strUsrName = parse.getValueFromXml(strDisRespXML,"Name");
						xmlResponse.generateXML(sb,"Username",strUsrName);
						iUserCnt++;
					}
					while(strUserIndex != null);
					strDisReqXML = xmlResponse.getAddMemberToGroupXml(sb,strDisCabName,strGroupName,iUserCnt);
					DIS = oIni.getDISConnection();
					String strStatus=parse.getValueFromXml(DIS.sendXML(strDisReqXML),"Status");
					// A status other than 0 is turned into an exception so that the rollback below
					// runs.
					if(strStatus.equalsIgnoreCase("0"))	
						return hookXml;
					else
						throw new Exception();
			}
			catch(Exception e)
			{
					// Undo the memberships already added for this request
					for(i = 0; i < vect.size(); i++)
					{
						// Each recorded index is removed from the group in the cabinet through the
						// JTS connection, and then status 105 is set.
						strDisReqXML = xmlResponse.getJTSDeleteMemberFromGroupXml(strCabinet,strUserDBId,m_strGroupIndex,(String)vect.get(i));
						strResponseXML = JTS.sendXML(strDisReqXML);
					}
					hookObject.setStatus(105);
					hookObject.setMessage("The user(s) are not added to the requested group in the domain.");
			}
			return hookXml;

	}
}
