/*
 * Returns the cabinet's build version after checking the caller's session and rights. execute
 * first calls PRTCheckUser to get a session index and a return code. It then reads the ACL flag
 * and ACL from PDBCabinet and passes both, with the session, to PRTCheckRights. Only when the
 * rights character that call returns is '1' does it select buildversion from PDBCabinet. A stage
 * that ends on a negative code writes Status and Error into the XML instead of going on, and the
 * finally block closes the handles and throws JTSException when a catch block set a code.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/*
** This function gets the cabinet Build Version 
*/
public class NGOGetBuildVersion extends NGOServerInterface 
{
	public String execute(Connection con,XMLParser xmlparser,XMLGenerator xmlgen)
				throws JTSException 
    {

	    StringBuffer out = null; 
	    CallableStatement cstmt = null;
	    // dbErrFound holds the code from the latest stage and is overwritten at each one.
	    int  osErrFound = 0, dbErrFound = 0;
	    String osErrMsg = null;
	    ResultSet rs = null;
		Statement stmt = null ; 

	    try 
	    {
			int dbid =0;
			// The rights flag sent to PRTCheckRights, which is then replaced by the rights
			// character that call returns.
			char rightsFlag= 'C';
			int sessionIndex=0;
	        // There is no NumberFormatException handler here, so a non-numeric UserDBId falls to
	        // the generic Exception handler and gives code -1000 with the exception text.
	        dbid = Integer.parseInt(xmlparser.getValueOf("UserDBId"));
	
			// Parameter 3 returns the session index used later by PRTCheckRights, and parameter 5
			// returns the code; parameter 4 is registered but not read.
			cstmt = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
			cstmt.setInt(1,dbid);
		 	cstmt.setString(2,DatabaseTransactionServer.hostName);
	 		cstmt.registerOutParameter(3,java.sql.Types.INTEGER);  //InSVDRSessionId
	 		cstmt.registerOutParameter(4,java.sql.Types.INTEGER);
	 		cstmt.registerOutParameter(5,java.sql.Types.INTEGER);
	
	        cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlparser.getValueOf("CabinetName")));
			cstmt.execute();
		 	rs = cstmt.getResultSet();

		 	sessionIndex = cstmt.getInt(3); //SessionId
			dbErrFound = cstmt.getInt(5); //RetCode2
	
	        if(rs != null) 
				rs.close();
			
			// Closed now because cstmt is reassigned for PRTCheckRights, and the finally block
			// closes only the last statement held.
			if (cstmt != null) 
				cstmt.close();

		 	out = new StringBuffer(500);
	        out.append(xmlgen.createOutputFile("NGOGetBuildVersion"));
	        // Status is written inside each branch rather than before it.
	        if (dbErrFound < 0)
	        {
				out.append(xmlgen.writeValueOf("Status", String.valueOf(dbErrFound)));
				out.append(xmlgen.writeValueOf("Error", JTSDBError.getMessage(dbErrFound, con, dbid )));
	        }
	        else
	        {
			    stmt = con.createStatement();
			    // Only the first row of PDBCabinet is used.
			    rs = stmt.executeQuery("SELECT ACLMoreFlag,ACL from PDBCabinet");
				char	ACLMoreFlag = '\0';
				String ACL = "";
	            if(rs != null)
	            {
					if (rs.next())
					{
		 	    		String tmpval = "";
						// A NULL flag is stored as the '\0' marker and a NULL ACL as null, and
						// both are later bound as SQL NULL; an empty but non-null flag makes
						// charAt(0) throw, which gives -1000.
						tmpval = rs.getString(1);		ACLMoreFlag = rs.wasNull()?'\0':tmpval.charAt(0);
			            tmpval = rs.getString(2);		ACL = rs.wasNull()?null:tmpval.trim();
					}
					else
					{
						// With no PDBCabinet row the method reports -50110 and returns early, but
						// the finally block still runs and closes the handles.
						dbErrFound=-50110;

						out.append(xmlgen.writeValueOf("Status", String.valueOf(dbErrFound)));
						out.append(xmlgen.writeValueOf("Error", JTSDBError.getMessage(dbErrFound, con, dbid )));
						out.append("\n");
						out.append(xmlgen.closeOutputFile("NGOGetBuildVersion"));
						return out.toString();
					}
					rs.close();
	            }
	
				if (stmt != null)
					stmt.close();
		
				// Eleven parameters: the session, the rights flag, the inputs 0 and 2, an output
				// at 5, two NULL inputs, the ACL flag and the ACL, and outputs at 10 and 11.
				cstmt = con.prepareCall("{call PRTCheckRights(?,?,?,?,?,?,?,?,?,?,?)}");
	
				cstmt.setInt(1,sessionIndex);
				// The flag is padded with one space, so 'C' is bound as "C ".
				cstmt.setString(2,(String.valueOf(rightsFlag)+" "));
				cstmt.setInt(3,0);
				cstmt.setInt(4,2);
				cstmt.registerOutParameter(5,java.sql.Types.CHAR);  
				cstmt.setNull(6,java.sql.Types.SMALLINT);
				cstmt.setNull(7,java.sql.Types.CHAR);
				if(ACLMoreFlag == '\0')			cstmt.setNull(8,java.sql.Types.CHAR); else 	cstmt.setString(8,(String.valueOf(ACLMoreFlag)+""));
				if(ACL == null)					cstmt.setNull(9,java.sql.Types.CHAR); else 	cstmt.setString(9,ACL);
				cstmt.registerOutParameter(10,java.sql.Types.CHAR);  //OrLoginUserRights
		 		cstmt.registerOutParameter(11,java.sql.Types.INTEGER); //OrRetCode
	
	            cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlparser.getValueOf("CabinetName")));
				cstmt.execute();
			 	rs = cstmt.getResultSet();
				// The rights character is taken from parameter 5, not parameter 10; a null value
				// there raises NullPointerException and code -1001.
				rightsFlag = (cstmt.getString(5)).charAt(0); //OrLoginUserRights
				dbErrFound = cstmt.getInt(11); //RetCode					
		        if(rs != null) 
					rs.close();
	
		        if (cstmt != null)  
					cstmt.close(); 
			    if (dbErrFound < 0)
			    {
					out.append(xmlgen.writeValueOf("Status", String.valueOf(dbErrFound)));
					out.append(xmlgen.writeValueOf("Error", JTSDBError.getMessage(dbErrFound, con, dbid )));
		        }
		        if (dbErrFound >= 0)
		        {
		        	// only users holding the right may read the build version
		        	if (rightsFlag == '1')
		        	{
						stmt = con.createStatement();
						// If this select returns no row, neither Status nor BuildVersion is
						// written, and the output holds only the open and close markers.
						rs = stmt.executeQuery("SELECT buildversion FROM pdbcabinet");
			            if(rs != null) 
			            {
		    				if (rs.next())
		    				{
		                		String tmpval = "";
								tmpval = rs.getString(1); 
								out.append(xmlgen.writeValueOf("Status", String.valueOf(dbErrFound)));
								out.append("\n");
						        out.append(xmlgen.writeValueOf("BuildVersion", (rs.wasNull() ? null : tmpval.trim())));
		    				}
							rs.close();
			            }
		        	}
			        else
			        {
						// Any rights character other than '1' is reported as -50002, with the
						// message JTSDBError gives for that code.
						out.append(xmlgen.writeValueOf("Status", String.valueOf(-50002)));
						out.append(xmlgen.writeValueOf("Error", JTSDBError.getMessage(-50002, con, dbid )));
			        }
		        }
			}
		 	out.append("\n");
		 	out.append(xmlgen.closeOutputFile("NGOGetBuildVersion"));
	    }
	    catch(SQLException ex)
	    {
			DatabaseTransactionServer.errorlog.debug("", ex);
	    	osErrFound = -1003;
	    	if ( ex.getErrorCode()==0 )
				osErrMsg = (new JTSSQLError(ex.getSQLState())).getMessage() + "(SQL State : " + ex.getSQLState() + ")" ;
	    	else
				osErrMsg = ex.getMessage();
	    }
	    catch(NullPointerException ex)
	    {
			DatabaseTransactionServer.errorlog.debug("", ex);
	    	osErrFound = -1001;
	    }
	    catch(Exception ex)
	    {
			DatabaseTransactionServer.errorlog.debug("", ex);
	    	osErrFound = -1000;
	    	osErrMsg = ex.toString();
	    }
	    catch(Error err)
	    {
			DatabaseTransactionServer.errorlog.debug("", err);
	    	osErrFound = -1000;
	    	osErrMsg = err.toString();
	    }
		finally
	    {
	        // Closing here also covers exits by exception or by the early return; on the normal
	        // path cstmt and rs may already be closed.
	        try
	        {
				if (cstmt != null) 
					cstmt.close();
				if (rs != null) 
					rs.close();
				if (stmt != null) 
					stmt.close();
	        }
	        catch(Exception e){}

	        if(osErrFound != 0)
	            throw new JTSException(osErrFound, osErrMsg);
	    }
	    return out.toString();
	}
}
