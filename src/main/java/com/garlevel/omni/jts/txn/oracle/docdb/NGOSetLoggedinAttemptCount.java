/*
 * Sets the login attempt limit in PDBUserConfig and echoes back the stored value. UserDBId and the
 * host name go to PRTCheckUser, whose third output is taken as the user index and fifth as the
 * status. A zero status triggers the group 2 membership check, whose failure sets -50012. On a
 * non-negative status the limit is written and read back; on a negative one an Error element
 * replaces it. Status is appended last, in the finally block.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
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

public class NGOSetLoggedinAttemptCount extends NGOServerInterface 
{
	public String execute(Connection con, XMLParser parser,XMLGenerator generator) throws JTSException 
	{
		StringBuffer outputXML=null;
		CallableStatement cstmt=null;
		String sMessage = null;
		String sInput = null;		
		ResultSet rs=null; 		
		Statement stmt = null;
		XMLParser xmlParser=null;
		short nLoggedinAttemptCount = 0;
		int nUserDBId=0;
		int nError = 0;
		int err = 0;
		int sUserIndex=0;
		try
		{			
			cstmt=con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			nUserDBId=Integer.parseInt(parser.getValueOf("UserDBId"));
			sInput=parser.getValueOf("LoggedinAttemptCount").trim();
			// The input is trimmed, so " 7 " becomes 7, and a blank value defaults to 5. A number
			// outside the short range, such as 40000, throws NumberFormatException before the
			// procedure runs, and the handler maps it to -1012.
			nLoggedinAttemptCount=(sInput.equals(""))?5:Short.parseShort(sInput);
			cstmt.setInt(1,nUserDBId);
			cstmt.setString(2,DatabaseTransactionServer.hostName);			
			cstmt.registerOutParameter(3,Types.INTEGER);
			cstmt.registerOutParameter(4,Types.INTEGER);
			cstmt.registerOutParameter(5,Types.INTEGER);
			cstmt.execute();
			sUserIndex=cstmt.getInt(3);
			err = cstmt.getInt(5);
			outputXML=new StringBuffer(100);
			outputXML.append(generator.createOutputFile("NGOSetLoggedinAttemptCount"));			
			stmt = con.createStatement();
			// Only a zero status is checked for group membership. A positive status skips the
			// check and reaches the update.
			if(err==0)
			{				
				rs=stmt.executeQuery("SELECT UserIndex FROM PDBGroupMember WHERE UserIndex = " + sUserIndex + " AND GroupIndex = 2" );
				if (!rs.next())
					err = -50012;                                  // User not Supervisor
				else
					rs.close();
			}
			if(err<0)
				outputXML.append(generator.writeValueOf("Error", com.garlevel.omni.jts.excp.JTSDBError.getMessage(err,con,nUserDBId)));
			else			
			{
				// No WHERE clause, so every PDBUserConfig row gets the new limit.
				stmt.executeUpdate("Update PDBUserConfig set LoggedinAttemptCount = "+ nLoggedinAttemptCount);
				// Reading back the first row makes the reply show what is stored. If the table has
				// no row, the requested value is echoed unchanged.
				rs=stmt.executeQuery(" SELECT LoggedinAttemptCount FROM PDBUserConfig ");
				if (rs.next()) 
					nLoggedinAttemptCount = rs.getShort(1);
				outputXML.append(generator.writeValueOf("LoggedinAttemptCount", String.valueOf(nLoggedinAttemptCount)));
			}
			xmlParser = null;						
			sMessage=null;
			if(rs!=null) rs.close();
			if(stmt!=null) stmt.close();
			if(cstmt!=null) cstmt.close();
		} 
		catch (SQLException e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1003;
			if(e.getErrorCode()==0)
				sMessage = new JTSSQLError(e.getSQLState()).getMessage()+"(SQL State : "+e.getSQLState()+")";
			else
				sMessage = e.getMessage();
		} 
		catch (NumberFormatException e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			// NumberFormatException is a subtype of Exception, so its clause must come first or it
			// would be unreachable and fail to compile.
			nError=-1012;
		} 
		catch (NullPointerException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1001; 
		}
		catch (Exception e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1000; 
			sMessage = e.toString();
		}
		catch (Error e) 
		{ 	DatabaseTransactionServer.errorlog.debug("",e);
			nError=-1000; 
			sMessage = e.toString();
		} 
		finally
		{	  	  	  	  	  	  	  	  
			try
			{
				if(rs!=null) rs.close();
				if(stmt!=null) stmt.close();				
				if(cstmt!=null) cstmt.close();	
				// Status reports err, not nError. It is written after the closes, and the
				// JTSException below discards the output when nError is set.
				outputXML.append(generator.writeValueOf("Status", String.valueOf(err)));
				outputXML.append(generator.closeOutputFile("NGOSetLoggedinAttemptCount"));
			}
			catch(Exception ex){}  			
			if(nError != 0) 
				throw new JTSException(nError, sMessage);
		}
		return outputXML.toString();
	}
}
