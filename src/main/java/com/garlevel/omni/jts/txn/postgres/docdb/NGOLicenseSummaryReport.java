/*
 * Reports license usage, but only to administrators. PRTCheckUser resolves UserDBId into a status
 * and a user index. The user is then checked for membership in group 2 of PDBGROUPMEMBER, and only
 * a member gets the report. The report counts USERSECURITY rows per user type and pairs each count
 * with limits from PDBLICENSE (types F, E, I, S) and PDBCabinet (type U). Each type becomes a
 * License element with CreationLimit, ConcurrencyLimit and LicenseUsed inside Licenses. A
 * non-member gets status -50078, and a negative PRTCheckUser status is echoed; both come with a
 * JTSDBError message.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 *<p><code>NGOLicenseSummaryReport</code> gives the information about the license used and maximum limit allowed
 **/
public class NGOLicenseSummaryReport extends NGOServerInterface
{
	public String execute(Connection con, XMLParser parser,XMLGenerator gen) throws JTSException    
	{
		StringBuffer		outputXML =null;	
		// dbStatus starts at 0. If PRTCheckUser returns no row or no tokens, the code still goes
		// on to the group check with userIndex 0.
		int 				errorCode			= 0, dbStatus=0 ;
		String 				errorMsg			= null;	
		int					userIndex			= 0;
		// The counters start at 0, so a user type with no USERSECURITY rows reports zero licenses
		// used.
		int					superUsers			= 0;
		int					fixedUsers			= 0;
		int					externalUsers 		= 0;
		int					internalUsers 		= 0;
		int					cabinetUsers 		= 0;
		String				isAdmin				= "N";
		PreparedStatement 	pstmt				= null;
		ResultSet			resultset			= null;
   
		try
		{
			// There is no NumberFormatException handler here. A non-numeric UserDBId therefore
			// falls to the generic Exception handler and is reported as -1000.
			int UserDBId				= Integer.parseInt(parser.getValueOf("UserDBId"));
		
    		pstmt=con.prepareStatement("select PRTCheckUser(?,?)");
    		pstmt.setInt(1,UserDBId);
            pstmt.setString(2,DatabaseTransactionServer.hostName);
            pstmt.execute();
    		resultset=pstmt.getResultSet();
	   		StringTokenizer st	= null;
	   		String inputTempString = null ;
			if( resultset!=null)
			{
				if( resultset.next() )
    			{
    				// The first token is the status. The user index is read as the second token
    				// only when that status is not negative.
    				inputTempString = resultset.getString(1).trim();
    				st = new StringTokenizer(inputTempString, JTSConstant.Char255);
    				if( st.hasMoreTokens())
    				{
    					dbStatus = Integer.parseInt(st.nextToken().trim());
    					if( dbStatus >= 0 )
    						userIndex = Integer.parseInt(st.nextToken().trim());
    				}//if
    			}//if	
    			resultset.close();
    			resultset=null;
    		}//if
    		// Each statement is closed before pstmt is reassigned. Nulling it here means the
    		// finally block only has to close whichever statement is current when an exception
    		// interrupts.
    		pstmt.close();
    		pstmt=null;
    		
    		outputXML = new StringBuffer(500);
			outputXML.append(gen.createOutputFile("NGOLicenseSummaryReport"));
			if( dbStatus >= 0 )
			{
                ResultSet rs_tmp = null;
                pstmt=con.prepareStatement("SELECT USERINDEX  FROM PDBGROUPMEMBER WHERE GROUPINDEX = ? AND USERINDEX = ?");
				// administrators group
				pstmt.setInt(1,2);
				pstmt.setInt(2,userIndex);
				rs_tmp = pstmt.executeQuery();
				if( rs_tmp!= null)
				{
					// Any matching row marks the user as admin; the selected column itself is not
					// read.
					if( rs_tmp.next() )
						isAdmin ="Y";
					rs_tmp.close();
				}
				pstmt.close();
				
				if (isAdmin .equalsIgnoreCase("Y"))
				{
					pstmt=con.prepareStatement("SELECT USERTYPE,COUNT(*) FROM USERSECURITY GROUP BY USERTYPE");
	    			resultset = pstmt.executeQuery();
	    			if( resultset!=null)
	    			{
						while (resultset.next())
	    				{
	    					String sTmp	= resultset.getString(1);
	    					if( sTmp.equalsIgnoreCase("U") )
	    						cabinetUsers= resultset.getInt(2);
	    					if( sTmp.equalsIgnoreCase("F") )
	    						fixedUsers	= resultset.getInt(2);
	    					if( sTmp.equalsIgnoreCase("E") )
	    						externalUsers= resultset.getInt(2);
	    					if( sTmp.equalsIgnoreCase("I") )
	    						internalUsers= resultset.getInt(2);
	    					if( sTmp.equalsIgnoreCase("S") )
	    						superUsers	= resultset.getInt(2);
	    				}
		    			resultset.close();
		    		}
					pstmt.close();
					resultset = null;
					// The Licenses and License wrapper tags are written directly as text with
					// newlines, not through the generator.
					outputXML.append("<Licenses>\n");
					pstmt=con.prepareStatement("SELECT MAXNOOFFIXEDUSERS,MAXNOOFEXTERNALPORTALUSERS,MAXLOGINEXTERNALPORTALUSERS,MAXNOOFINTERNALPORTALUSERS,MAXLOGININTERNALPORTALUSERS,MAXNOOFSUSERS,MAXLOGINSUSERS,DEFAULTSYSTEMUSERS FROM PDBLICENSE");
		    		resultset=pstmt.executeQuery();
		    		if( resultset!=null)
		    		{
						if (resultset.next())
			    		{
				    			outputXML.append("<License>\n");
			    				outputXML.append(gen.writeValueOf("UserType", "F"));
								outputXML.append("\n");
			    				
			    				// Fixed users have one limit column, which fills both
			    				// CreationLimit and ConcurrencyLimit. For example, 25 gives 25 for
			    				// both.
			    				int ftUser = resultset.getInt(1);
			    				
								// CreationLimit starts here
								outputXML.append(gen.writeValueOf("CreationLimit", String.valueOf(ftUser)));
								outputXML.append("\n");
									
			    				// ConcurrencyLimit starts here
								outputXML.append(gen.writeValueOf("ConcurrencyLimit", String.valueOf(ftUser)));
								outputXML.append("\n");
			    				
			    				// LicenseUsed starts here
			    				outputXML.append(gen.writeValueOf("LicenseUsed", String.valueOf(fixedUsers)));
								outputXML.append("\n");
			    				outputXML.append("</License>\n");	
			    				
			    				outputXML.append("<License>\n");	
			    				outputXML.append(gen.writeValueOf("UserType", "E"));
								outputXML.append("\n");
			    				// CreationLimit starts here
								outputXML.append(gen.writeValueOf("CreationLimit", String.valueOf(resultset.getInt(2))));
								outputXML.append("\n");
									
			    				// ConcurrencyLimit starts here
								outputXML.append(gen.writeValueOf("ConcurrencyLimit", String.valueOf(resultset.getInt(3))));
								outputXML.append("\n");
			    					
								// LicenseUsed starts here
			    				outputXML.append(gen.writeValueOf("LicenseUsed", String.valueOf(externalUsers)));
								outputXML.append("\n");
								outputXML.append("</License>\n");	
			    				
								outputXML.append("<License>\n");	
			    				outputXML.append(gen.writeValueOf("UserType", "I"));
								outputXML.append("\n");
			    				// CreationLimit starts here
								outputXML.append(gen.writeValueOf("CreationLimit", String.valueOf(resultset.getInt(4))));
								outputXML.append("\n");
									
			    				// ConcurrencyLimit starts here
								outputXML.append(gen.writeValueOf("ConcurrencyLimit", String.valueOf(resultset.getInt(5))));
								outputXML.append("\n");
			    					
								// LicenseUsed starts here
			    				outputXML.append(gen.writeValueOf("LicenseUsed", String.valueOf(internalUsers)));
								outputXML.append("\n");
			    				outputXML.append("</License>\n");	
			    				
			    				outputXML.append("<License>\n");	
			    				outputXML.append(gen.writeValueOf("UserType", "S"));
								outputXML.append("\n");
			    			
			    				outputXML.append(gen.writeValueOf("CreationLimit", String.valueOf(resultset.getInt(6))));
								outputXML.append("\n");
									
								// The super user concurrency limit is column 7 plus column 8,
								// MAXLOGINSUSERS plus DEFAULTSYSTEMUSERS. For example, 10 and 2
								// give 12.
								outputXML.append(gen.writeValueOf("ConcurrencyLimit", String.valueOf(resultset.getInt(7)+resultset.getInt(8))));
								outputXML.append("\n");
			    				    			
								// LicenseUsed starts here
								outputXML.append(gen.writeValueOf("LicenseUsed", String.valueOf(superUsers)));
								outputXML.append("\n");
						        outputXML.append("</License>\n");
			    		}
			    		resultset.close();
			    	}
					pstmt.close();   	
					
					pstmt=con.prepareStatement("SELECT License,MaxNoOfLoginUsers FROM PDBCabinet");
					resultset=pstmt.executeQuery();
					if( resultset!=null)
			    	{
						// Only the first PDBCabinet row is used. Its License column becomes
						// CreationLimit, MaxNoOfLoginUsers becomes ConcurrencyLimit, and the U
						// count is reported as used.
						if (resultset.next())
						{
							outputXML.append("<License>\n");	
							outputXML.append(gen.writeValueOf("UserType", "U"));
							outputXML.append("\n");
							
							// CreationLimit starts here
							outputXML.append(gen.writeValueOf("CreationLimit", String.valueOf(resultset.getInt(1))));
							outputXML.append("\n");
							
							// ConcurrencyLimit starts here
							outputXML.append(gen.writeValueOf("ConcurrencyLimit", String.valueOf(resultset.getInt(2))));
							outputXML.append("\n");
							// LicenseUsed starts here
							outputXML.append(gen.writeValueOf("LicenseUsed", String.valueOf(cabinetUsers)));
							outputXML.append("\n");
							outputXML.append("</License>\n");	
						}//if
						resultset.close();	
			    	}//if
					pstmt.close();
					resultset = null;	
					outputXML.append("</Licenses>\n");
					
					// Status comes after Licenses. On this path it is the non-negative status
					// returned by PRTCheckUser.
					outputXML.append(gen.writeValueOf("Status", String.valueOf(dbStatus)));
		    		outputXML.append("\n");
		    		
		    	}//if is Admin
				else
	    		{
	    			dbStatus = -50078;
	    			outputXML.append(gen.writeValueOf("Status", String.valueOf(dbStatus)));
	        		outputXML.append(gen.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
	    		}
			}//if dbstatus
			else
    		{
    			// A negative PRTCheckUser status skips the group check, and the reply carries only
    			// Status and Error.
    			outputXML.append(gen.writeValueOf("Status", String.valueOf(dbStatus)));
        		outputXML.append(gen.writeValueOf("Error", JTSDBError.getMessage(dbStatus)));
    		}
			outputXML.append(gen.closeOutputFile("NGOLicenseSummaryReport"));
		}
		catch(SQLException se)
		{
			DatabaseTransactionServer.errorlog.debug("",se);
			errorCode  = -1003;
			errorMsg = se.getMessage();
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("",npe);
			errorCode  = -1001;
			errorMsg = npe.getMessage();
		}
		catch(Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode  = -1000;
			errorMsg = e.getMessage();
		}
		catch(Error e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode  = -1000;
			errorMsg = e.getMessage();
		}
		finally
		{
			// Separate try blocks mean a failure closing the result set still lets the statement
			// close. Cleanup failures are only logged and leave errorCode unchanged.
			try
			{
				if( resultset!=null )
					resultset.close();
			}
			catch(Exception E)
			{
				DatabaseTransactionServer.errorlog.debug("",E);
			}
			try
			{
				if( pstmt!=null )
					pstmt.close();
			}
			catch(Exception E)
			{
				DatabaseTransactionServer.errorlog.debug("",E);
			}
			// Throwing from finally takes the place of the return below, so the caller never sees
			// a partly built report.
			if( errorCode!=0 )
			{
				throw new JTSException(errorCode, errorMsg);
			}
		}//finally
		return outputXML.toString();
	}//end of method
}//end of class
