/*
 * Returns the cabinet's build version after two database checks. PRTCheckUser1 validates the
 * requesting user and returns a status and a user id in one string split on JTSConstant.Char255.
 * The cabinet's ACL flag and ACL from PDBCabinet are then passed to PRTCheckRights, whose third
 * token must start with '1' before BUILDVERSION is read. A failing step writes Status and Error
 * instead, using -50110 when PDBCabinet has no row and -50002 when the right is missing. The
 * connection commits whenever the try block completes, then is rolled back and closed in finally.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

/**
* Gets the build version of the database.
*/
public class NGOGetBuildVersion extends NGOServerInterface
{
	public String execute(Connection con,XMLParser parser,XMLGenerator gen)throws JTSException
	{
		StringBuffer outputBuffer=null;
		PreparedStatement p=null;
		int sVal=0;
		int mainCode=0;
		String subError=null;
		ResultSet r = null;
		Statement s = null;
		try
		{
			con.setAutoCommit(false);
			// A non-numeric UserDBId ends with -1000, because this method has no separate
			// NumberFormatException branch.
			int iUserID = Integer.parseInt(parser.getValueOf("UserDBId")); 
			p=con.prepareStatement("SELECT PRTCheckUser1(?,?)");
			
			p.setInt(1,iUserID);
    		p.setString(2,DatabaseTransactionServer.hostName);
    		p.execute();
    		r = p.getResultSet();
    		outputBuffer=new StringBuffer(500);
    		outputBuffer.append(gen.createOutputFile("NGOGetBuildVersion"));
    		 
    		if(r!=null)
    		{
				String QueryRes ="";             
				if (r.next()){
    				String tempString = r.getString(1);
				  	// The first token is the status and the second is the user id used for the
				  	// rights check.
				  	StringTokenizer st = new StringTokenizer(tempString,JTSConstant.Char255);                
				  	if(st.hasMoreTokens()){					
				  		sVal = Integer.parseInt(st.nextToken().trim());
				    }
				  	if(sVal >= 0)  
					{					
						// This id, not the request's UserDBId, goes to PRTCheckRights; error
						// messages still use the request's id.
						int iUserId = Integer.parseInt(st.nextToken().trim());	

						// ACL settings of the cabinet
						char chACLMoreFlag = '\0';
						String szACL = "";
						s = con.createStatement();
						r = s.executeQuery("SELECT ACLMoreFlag,ACL from PDBCabinet");
						if(r!=null)
						{
							if(!r.next())
							{
								int iNoCabinetError = -50110;
								outputBuffer.append(gen.writeValueOf("Status",String.valueOf(iNoCabinetError)));
								outputBuffer.append(gen.writeValueOf("Error", JTSDBError.getMessage(iNoCabinetError,con,iUserID)));
								outputBuffer.append(gen.closeOutputFile("NGOGetBuildVersion"));
								// Returning here still runs finally, which rolls back and closes
								// the statements, so this path never commits.
								return outputBuffer.toString();
							}
							QueryRes = r.getString(1);
							// Only the first character of ACLMoreFlag is kept. NULL maps to '\0',
							// which is later sent as a CHAR NULL.
							chACLMoreFlag = r.wasNull() ? '\0' : QueryRes.charAt(0);
							QueryRes = r.getString(2);
							szACL = r.wasNull() ? null : QueryRes.trim();
						}

						// Parameters 3 and 4 are fixed at 0 and 2, parameters 5 and 6 are always
						// NULL, and the object type is "C" padded with one space.
						int iRightsForBuildVersion = 2;
						int isRightsCompulsory = 0;		
						// Closing the first statement before reusing p also closes the
						// PRTCheckUser1 result set.
						p.close();
						p=con.prepareStatement("SELECT PRTCheckRights(?,?,?,?,?,?,?,?)");
						
						p.setInt(1,iUserId);	
						p.setString(2,String.valueOf('C') + " ");								
						p.setInt(3,isRightsCompulsory);					
						p.setInt(4,iRightsForBuildVersion);				
						p.setNull(5,Types.SMALLINT);
            			p.setNull(6,Types.CHAR);	            				        		
        				if(chACLMoreFlag!='\0'){
                			p.setString(7, String.valueOf(chACLMoreFlag)+"");
                		}
                		else{
                			p.setNull(7,Types.CHAR);
                		}
                		if(szACL!=null){
                			p.setString(8,szACL);
                		}
                		else{
                			p.setNull(8,Types.CHAR);
                		}
        				p.execute();
						r = p.getResultSet();
						if(r!=null && r.next())
						{
							tempString = r.getString(1);
							StringTokenizer st1 = new StringTokenizer(tempString,JTSConstant.Char255);                
						  	sVal = Integer.parseInt(st1.nextToken().trim());
							if(sVal < 0)
							{
								outputBuffer.append(gen.writeValueOf("Status",String.valueOf(sVal)));
								outputBuffer.append(gen.writeValueOf("Error", JTSDBError.getMessage(sVal,con,iUserID)));
							}
							if(sVal >=0)
							{
								// The second token is skipped. The first character of the third
								// token decides the outcome: '1' reads the build version, and
								// anything else reports -50002.
								QueryRes = st1.nextToken().trim();
								QueryRes = st1.nextToken().trim();
								
								char[] cData = new char[QueryRes.length()];
								QueryRes.getChars(0, QueryRes.length(), cData, 0);
								
								if(cData[0] == '1')
								{
									// The cabinet-query statement is closed and replaced before
									// the BUILDVERSION query.
									s.close();
									s = con.createStatement();
									r = s.executeQuery("SELECT BUILDVERSION FROM PDBCABINET");
									if(r!=null)
									{								
										if (r.next()){
											String szBuildVersion = "";
											QueryRes = "";
											szBuildVersion = r.getString(1);
											outputBuffer.append(gen.writeValueOf("Status",String.valueOf(sVal)));
											outputBuffer.append("\n");
											outputBuffer.append(gen.writeValueOf("BuildVersion",(r.wasNull() ? null : szBuildVersion.trim())));
										}
									}	
								}
								else
								{
									sVal = -50002;
									outputBuffer.append(gen.writeValueOf("Status",String.valueOf(sVal)));
									outputBuffer.append(gen.writeValueOf("Error", JTSDBError.getMessage(sVal,con,iUserID)));
								}						
							}
						}
						else
						{
							// Reached when PRTCheckRights returns no row, so sVal still holds the
							// PRTCheckUser1 status.
							outputBuffer.append(gen.writeValueOf("Status",String.valueOf(sVal)));
							outputBuffer.append(gen.writeValueOf("Error", JTSDBError.getMessage(sVal,con,iUserID)));
						}
						outputBuffer.append("\n");
			    		outputBuffer.append(gen.closeOutputFile("NGOGetBuildVersion"));
					 }
					else
						outputBuffer.append(gen.writeValueOf("Status",String.valueOf(sVal))+gen.writeValueOf("Error", JTSDBError.getMessage(sVal,con,iUserID))+gen.closeOutputFile("NGOGetBuildVersion"));
				}			
    		}//if(r!=null) ends
    		// Runs even when a negative status was written, because no status check guards it.
    		con.commit();
		} //try block ends
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1003;
			// With an error code of 0, the message is built from the SQL state and ends with "(SQL
			// State : " followed by that state.
			if(e.getErrorCode()==0)
			{
				subError = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() +")";
			}
			else
				subError = e.getMessage();
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subError = e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			mainCode = -1000;
			subError = e.toString();
		}
		finally
		{
			try
			{
				con.rollback();
				if(p!=null)
				{
					p.close();
					p = null;
				}
				if(r!=null)
				{
					r.close();
					r = null;
				}
				if(s!=null)
				{
					s.close();
					s = null;
				}
			}
			catch(Exception e){}
			if(mainCode!=0)
			{
				throw new JTSException(mainCode,subError);
			}
		}
		return outputBuffer.toString();
	}
}
