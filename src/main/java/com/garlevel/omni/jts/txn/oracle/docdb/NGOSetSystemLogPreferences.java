/*
 * Turns action logging on or off per action id in PDBActionLog, for a request made by a member of
 * group 2. After PRTCheckUser validates the session, a non-negative status leads to the membership
 * check, and a missing row sets -50078. Each ActionLog element is sorted into a Y list or an N
 * list of ids, and each non-empty list becomes one UPDATE with an IN clause. The response is built
 * after the updates, with Status, plus an Error element when status is negative.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/*****************************************************************************
*	Request DTD
*
*	<?xml version="1.0"?>
*	<NGOSetSystemLogPreferences>
*		<UserDBId>i</UserDBId>
*		<NoOfFields>i</NoofFields>
*               <ActionLog>
*      			<EnableLog>c</EnableLog>
*      			<ActionId>i</ActionId>
*    		</ActionLog>
*	</NGOSetSystemLogPreferences>
*
*	Response DTD
*
*	<?xml version="1.0"?>
*	<NGOSetSystemLogPreferences>
*		<Status>i</Status>
*		[<Error>ResponseError</Error>]
*	</NGOSetSystemLogPreferences>
*
*****************************************************************************/
public class NGOSetSystemLogPreferences extends NGOServerInterface
{
	public	String	execute(Connection con,XMLParser input,XMLGenerator xmlGen) throws JTSException
	{
		StringBuffer 		outputXml=null;
		CallableStatement	cstmt= null;
		int					exitCode=0;
		String				errMsg=null;		
		ResultSet           rs=null;
		Statement           stmt=null;
		
		int 				status=0;
		int 				userIndex;
		
		try
		{
			cstmt= con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");

	   		int userDBId = Integer.parseInt(input.getValueOf("UserDBId"));
	    
	    		cstmt.setInt(1,userDBId);
	    		cstmt.setString(2,DatabaseTransactionServer.hostName);
	    		cstmt.registerOutParameter(3,Types.INTEGER);
	   		cstmt.registerOutParameter(4,Types.INTEGER);
	    		cstmt.registerOutParameter(5,Types.INTEGER);
	    		cstmt.execute();

	    		userIndex=cstmt.getInt(3);
	    		cstmt.getInt(4);
	    		status=cstmt.getInt(5);

	    		// Any non-negative status proceeds to the membership check; a negative one skips
	    		// straight to the response.
	    		if(status>=0)	    
	    		{		
				stmt = con.createStatement(); 
				String userQuery2 = " SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = 2 AND UserIndex = " +userIndex;
				rs = stmt.executeQuery(userQuery2);
				if (!rs.next()) 
					status = -50078;
		
				if(rs!=null)
					rs.close();
			
				if(status >= 0)
				{	

					// With zero ActionLog elements no update runs, and the response still reports
					// the status.
					int oItemCnt=input.getNoOfFields("ActionLog");
					int ItemCnt,FromIndex=0,EndIndex=0;
	
					if (oItemCnt >0)	    
					{    

						char enableFlag;
					    
						StringBuffer	ids_Y=new StringBuffer(255);
						StringBuffer    ids_N=new StringBuffer(255);

					    	for(ItemCnt=0 ; ItemCnt < oItemCnt ; ItemCnt++)
					    	{
							// Each search begins at the end index of the element read in the
							// previous pass, which is 0 on the first pass.
							FromIndex=input.getStartIndex("ActionLog",EndIndex,0);
							EndIndex=input.getEndIndex("ActionLog",FromIndex,0);
								   
							// An empty EnableLog fails in charAt(0) and ends as exit code -1000;
							// any first character other than Y or y counts as N.
							enableFlag = input.getValueOf("EnableLog",FromIndex,EndIndex).trim().charAt(0);
							// ActionId is put into the SQL text, so only numbers are accepted
							int actionId = Integer.parseInt(input.getValueOf("ActionId",FromIndex,EndIndex).trim());
							if(enableFlag == 'Y' || enableFlag == 'y')
							{
								// Each id is prefixed with a comma; for entries (Y,3), (N,5) and
								// (y,7), the lists become ",3,7" and ",5".
								ids_Y.append(","+actionId);
							}
							else
								ids_N.append(","+actionId);
				    								
					    	}
						if(ids_Y.length() > 0)
						{
							// substring(1) drops the leading comma, so the first list above gives
							// IN (3,7); the length check keeps an empty IN () from being sent.
							String updatesql = "UPDATE PDBActionLog SET EnableLog = 'Y' WHERE ActionLogId IN (" 
								+ ids_Y.toString().substring(1) + ")";
							stmt.executeUpdate(updatesql);
						}
						if(ids_N.length() > 0)
						{
							String updatesql = "UPDATE PDBActionLog SET EnableLog = 'N' WHERE ActionLogId IN (" 
								+ ids_N.toString().substring(1) + ")";
							stmt.executeUpdate(updatesql);
						}
							    
					}
								
				}
			    
	    		}

	    		// The response is assembled only after the checks and updates, so a SQL failure
	    		// above discards it and the caller sees exit code -1003.
	    		outputXml= new StringBuffer(100);

	    		outputXml.append(xmlGen.createOutputFile("NGOSetSystemLogPreferences"));
	    		outputXml.append(xmlGen.writeValueOf("Status",String.valueOf(status)));

			if(status<0)
				outputXml.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(status,con,userDBId)));
		    
	    		outputXml.append(xmlGen.closeOutputFile("NGOSetSystemLogPreferences"));	
	    		errMsg=null;
			
			if(rs!=null)
				rs.close();
			if(stmt!=null)
				stmt.close();
			if(cstmt!=null)
				cstmt.close();
		}
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1003;
			
			if(e.getErrorCode()==0)
				errMsg=new JTSSQLError(e.getSQLState()).getMessage()+ "(SQL State : "+ e.getSQLState()+")";
			else
				errMsg=e.getMessage();
		}
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1001;
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1000;
			errMsg=e.toString();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			exitCode=-1000;
			errMsg=e.toString();
		}
		finally
		{
			try
			{
				if(rs != null) rs.close();
				if(stmt!=null) stmt.close();
				if(cstmt != null) cstmt.close(); 
			}
			catch(Exception e){}

			// The finally block here only closes resources; the response is complete before it
			// runs, and a nonzero exit code replaces it with a JTSException.
			if(exitCode!=0)
				throw new JTSException(exitCode,errMsg);
		}
		return outputXml.toString();		
	}
}
