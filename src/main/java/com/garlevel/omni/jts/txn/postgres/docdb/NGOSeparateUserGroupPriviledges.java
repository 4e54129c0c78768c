/*
 * Sets the user-group privilege flag in PDBUserConfig after PRTCheckUser validates the calling
 * user. The check returns a Char255-separated string holding a status and a user index. For status
 * 0, the user must also be a row in PDBGroupMember with GroupIndex 2, or the status becomes
 * -50012. On a status of 0 or more, the requested flag (default 'N') is written, then read back
 * into the response, and the finally block appends Status and the closing tag. Only status 0
 * commits; any other status rolls back.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGOSeparateUserGroupPriviledges extends NGOServerInterface
{
		
	public NGOSeparateUserGroupPriviledges(){};	

	/*--------------------------------------------------------------------------------------------------------------------------------------
	// Name			:	Execute
	// Parameters   :	Con=Connection Object
						Parser=XMLParser Object
						Gen=XMLGenerator Object					  
	// Return Value	        :	String 
	// Description	        :This function separate User group priviledges		                      
	----------------------------------------------------------------------------------------------------------------------------------------*/
		
	
	public String execute(Connection Con, XMLParser Parser, XMLGenerator Gen) throws JTSException
	{
		// If a failure happens before this buffer is created, the append in finally throws on
		// null. That exception is swallowed, and the JTSException is still thrown.
		StringBuffer sTemp=null;
		CallableStatement cstmt=null;
		
		ResultSet crs=null;
		String errString = null;
		ResultSet rs=null;
		Statement stmt = null;
		int errCode = 0;
		// This status is written as Status in finally; it starts at 0, so a check that returns no
		// row reaches parseInt with a null StrIndex.
		int returnvalue = 0;
		int UserXIndex = 0;
		String StrIndex = null;
		
		try {
			
				Con.setAutoCommit(false);
				cstmt=Con.prepareCall("Select PRTCheckUser(?,?)");
				
				int UserDBId=Integer.parseInt(Parser.getValueOf("UserDBId"));
				String value = Parser.getValueOf("UserGroupPreviledgeFlag").trim();
				// The value is trimmed before the empty test, so an input of only spaces also
				// defaults to 'N'; otherwise its first character is used.
				char Flag = value.equals("") ? 'N' : value.charAt(0);			
				
				cstmt.setInt(1,UserDBId);
				 cstmt.setString(2,DatabaseTransactionServer.hostName);
				//-----------------SQL Query------------------//
				cstmt.execute();
				
				
				//---------End of Query----------------------//
								
				crs=cstmt.getResultSet(); 
				sTemp=new StringBuffer(100);
				
				sTemp.append(Gen.createOutputFile("NGOSeparateUserGroupPriviledges"));
			
				
		                if(crs!=null && crs.next())
		                {
					String result = crs.getString(1);
					if(!result.equals(""))
					{
						// The first token is the status and the second is the user index, so a
						// result string of "0", Char255, "17" gives status 0 and index 17.
						StringTokenizer tokenizer = new StringTokenizer(result,JTSConstant.Char255);
						if(tokenizer.hasMoreTokens())
						{

						    returnvalue = Integer.parseInt(tokenizer.nextToken().trim()); 
			                    	    
						   if(returnvalue < 0)
						    { 
								// The one-argument getMessage writes the error text here. StrIndex
								// stays null, which later keeps a second Error element from being
								// written.
								sTemp.append(Gen.writeValueOf("Error", JTSDBError.getMessage(returnvalue))); 
						     }	
															
						    else {
								if(tokenizer.hasMoreTokens()) {
									 StrIndex = tokenizer.nextToken().trim();
								}						
						     }					
						}			
			   	    }
			  }		
				
				crs.close();			
						
						// StrIndex stays null when the status is negative or the index token is
						// missing. A negative status is kept and not parsed; otherwise parseInt(null)
						// throws NumberFormatException, which becomes -1012.
						if(returnvalue >= 0)
							UserXIndex = Integer.parseInt(StrIndex);
						stmt = Con.createStatement();

						// Only a status of exactly 0 checks for membership of group 2; the index
						// is concatenated as an int, so the query holds only digits there.
						if(returnvalue == 0)//i.e. all data verified 
						{
							String strQuery1 = "SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = "+UserXIndex+" AND GroupIndex = 2";			
							
							
							rs = stmt.executeQuery(strQuery1);
							
							if(!(rs.next()))
								returnvalue = -50012;
							else								
								rs.close();
						}
					if(returnvalue < 0)
					{				
						// A failed user check wrote its Error above and left StrIndex null.
						if(StrIndex != null)
							sTemp.append(Gen.writeValueOf("Error", JTSDBError.getMessage(returnvalue, Con, UserDBId)));						
					}
					else {
							
							
							// The update has no WHERE clause, so it sets the flag on every row of
							// PDBUserConfig.
							PreparedStatement updStmt = Con.prepareStatement("Update PDBUserConfig set UserGroupPreviledgeFlag = ?");
							try {
								updStmt.setString(1, String.valueOf(Flag));
								updStmt.executeUpdate();
							} finally {
								updStmt.close();
							}

							// The flag is read back from the table's first row, so the response
							// shows the stored value rather than the request's.
							rs=stmt.executeQuery(" SELECT UserGroupPreviledgeFlag FROM PDBUserConfig ");

							if(rs.next()==true)		
								value = rs.getString(1);

							sTemp.append(Gen.writeValueOf("UserGroupPreviledgeFlag", String.valueOf(rs.wasNull()?0:value.charAt(0))));			
						}				
			
			
			// A positive status still runs the update, but the rollback undoes it.
			if(returnvalue == 0)
				Con.commit();			
			else
				Con.rollback();
			
			errString = null;
			if(rs!=null)
				rs.close();
			if(stmt!=null)
				stmt.close();
			if(cstmt!=null)
				cstmt.close();
	}//try
		
	catch (SQLException e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		errCode=-1003;
		if(e.getErrorCode()==0)
			errString=new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			else
			errString=e.getMessage();
	}
	catch (NumberFormatException e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		errCode=-1012;
	}
	catch (NullPointerException e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		errCode=-1001;
	}
	catch (Exception e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		errCode=-1000;
		errString=e.toString();
	}
	catch (Error e)
	{
		DatabaseTransactionServer.errorlog.debug("",e);
		errCode=-1000;
		errString=e.toString();
	}
	
	finally
	{
		try
		{
			if(rs!=null)
				rs.close();				
			if(stmt!=null)
				stmt.close();
			if(cstmt!=null)
				cstmt.close();
			// Status is appended even after an error, but then the JTSException is thrown and this
			// text is never returned.
			sTemp.append(Gen.writeValueOf("Status", String.valueOf(returnvalue)));	
			sTemp.append(Gen.closeOutputFile("NGOSeparateUserGroupPriviledges"));
		}
		catch (Exception e)
		{
		}
		if(errCode!=0)
			throw new JTSException(errCode,errString);
			
	}
			
	return sTemp.toString();
}
}
