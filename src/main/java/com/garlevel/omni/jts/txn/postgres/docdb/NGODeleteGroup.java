/*
 * Deletes a group through the database function PRTDeleteGroup in one manual transaction and, when
 * maker-checker is enabled in PDBLicense, also files a pending maker-checker record for the
 * deletion. The flag is read first, then the procedure runs and the first returned column is
 * parsed into a status. Only a non-negative status with the flag set triggers the follow-up
 * lookups and insert, whose action id is added to the reply. The status picks commit or rollback,
 * the finally block always attempts a rollback and closes the statement, and exceptions become
 * JTSException main codes.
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
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGODeleteGroup extends NGOServerInterface
{

    public NGODeleteGroup()
    {
    }

	public String execute(Connection con, XMLParser sXMLParser, XMLGenerator sXMLGen) throws JTSException
    {
        int     nStatus             =   -1;
        int     nGroupIndex         =   0;
        
        StringBuffer    sOutputXml  =   null;
        PreparedStatement stmt      =   null;
        ResultSet       rs          = null;
        Statement           stmtStatement   = null;
        int     mainCode    =   0;
        String  subCode     =   null;
        int nActionId = -1;
		int nuserIndex=-1;
		String sReturn = new String();
		String sGroupName = new String();
		
        try
        {
				con.setAutoCommit(false);

				// Maker-checker stays off unless PDBLicense has a first row whose flag trims to Y,
				// compared case-insensitively; the inner catch only closes the cursor and
				// statement and does not rethrow the original error.
				String strIsMakerCheckerEnabled = "N";
				try
				{
					stmtStatement = con.createStatement();
					rs =stmtStatement.executeQuery("select IsMakerCheckerEnabled from PDBLicense");

					if(rs.next())
					{
						strIsMakerCheckerEnabled=rs.getString(1).trim();
						rs.close();
						stmtStatement.close();
					}
				}catch (Exception e) 
				{
					rs.close();
					stmtStatement.close();
				}
			
				String SQLString = "Select PRTDeleteGroup(?,?,?)";
        	stmt = con.prepareStatement(SQLString);
        	
        	
        	// STEP 1  PREPARE Fields
        	
        	nuserIndex = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
        	// The UserDBId is kept in nuserIndex because the maker-checker step later looks it up
        	// as a RANDOMNUMBER in PDBConnection and replaces it with the matching USERINDEX.
        	stmt.setInt(1, nuserIndex);
        	
        	stmt.setString(2, DatabaseTransactionServer.hostName);
        	
        	nGroupIndex = Integer.parseInt(sXMLParser.getValueOf("GroupIndex"));
        	// A zero or negative group index is sent as SQL NULL.
        	if(nGroupIndex > 0)
            {
                stmt.setInt(3, nGroupIndex);    
            }
            else
            {
                stmt.setNull(3, Types.INTEGER);
            }
        	
            // STEP 2  EXECUTE PROCEDURE
        	stmt.execute();
        	
        	
        	// STEP 3  PROCESS OUTPUT RESULT 
            sReturn = null;
            nStatus = -1;
            sOutputXml = new StringBuffer();
            sOutputXml.append(sXMLGen.createOutputFile(new String("NGODeleteGroup")));

            rs = stmt.getResultSet();

            // If no row or an empty string comes back, no Status element is written, nStatus stays
            // -1 and the work is rolled back; a SQL NULL string throws NullPointerException and
            // ends as -1001.
            if(rs != null && rs.next())
            {
    	        sReturn = rs.getString(1);
    	        if(!sReturn.equals(""))
    	        {
    		        // The value is split on JTSConstant.Char255 and only the first token is parsed
    		        // as the status; any further tokens are ignored.
    		        StringTokenizer st = new StringTokenizer(sReturn, JTSConstant.Char255);
    		        sReturn = st.nextToken();
    		        sReturn = sReturn.trim();

    		        nStatus = Integer.parseInt(sReturn.trim());
    		        sOutputXml.append(sXMLGen.writeValueOf("Status", String.valueOf(nStatus)));
    		        if(nStatus < 0)
    		        {
    		        	sOutputXml.append(sXMLGen.writeValueOf("Error",JTSDBError.getMessage(nStatus)));
    		        }
    		        else
    		        {
    		        	// The maker-checker record is written only for a non-negative status, so a
    		        	// failed delete never gets one.
    		        	if( strIsMakerCheckerEnabled.equalsIgnoreCase("Y") )
    		        	{
    		        			try{    		        				
    		        				String strGroupIndex = String.valueOf(nGroupIndex);
    		        				   		        				
    		        				//────────────────────────────────── RANDOM NUMBER  USER ID ─────────────────────────────────────────────── 
    		        				stmtStatement = con.createStatement();
    		        				// If no PDBConnection row matches, nuserIndex keeps the
    		        				// request's UserDBId value for the insert.
    		        				rs =stmtStatement.executeQuery("SELECT USERINDEX FROM PDBConnection WHERE RANDOMNUMBER = "+nuserIndex);
    		        				if(rs.next())
    		        				{
    		        					nuserIndex=rs.getInt(1);
    		        					rs.close();
    		        				}
    		        			//───────────────────────────── ACTION ID ─────────────────────────────────	
    		        				rs = stmtStatement.executeQuery("SELECT NEXTVAL('MakerCheckerActionId') AS DUAL");
    		        				// The action id comes from the MakerCheckerActionId sequence;
    		        				// if no row comes back it stays -1 and that value is inserted
    		        				// and returned.
    		        				if(rs.next())
    		    					{
    		        					nActionId =rs.getInt(1);
    		        					rs.close();
    		    					}	
    		        			//─────────────────────── Group Name ───────────────────────────────
    		        				rs = stmtStatement.executeQuery("SELECT GroupName FROM PDBGroup WHERE GroupIndex = "+nGroupIndex);
    		        				// A group with no PDBGroup row leaves sGroupName empty, which
    		        				// is stored as NULL below.
    		        				if(rs.next())
    		    					{
    		    						sGroupName =rs.getString(1);	   			
    		    						rs.close();
    		    					}
    		        				stmtStatement.close();
    		        				
    		        				// The row is inserted with the fixed code 9, state P and the
    		        				// current time. Because stmt is reassigned here, the finally
    		        				// block's close applies to this insert statement.
    		        				stmt = con.prepareStatement("INSERT INTO PDBMakerCheckerInfo VALUES (?, 9, ?, ?, NULL, NULL,'P',now(), NULL, ?, ?, ?, ?, ?, ?)");
    		    					stmt.setInt(1, nActionId);
    		    					String changedData = sXMLParser.toString();
    		    					// Stores the request XML from the first "<NGO" onward. If that
    		    					// marker is absent, substring(-1) throws and the call fails,
    		    					// keeping nothing.
    		    					stmt.setString(2, changedData.substring(changedData.indexOf("<NGO")));
    		    					stmt.setInt(3, nuserIndex);
    		    					stmt.setNull(4, Types.VARCHAR);
    		    					stmt.setNull(5, Types.VARCHAR);
    		    					
    		    					if(!strGroupIndex.equalsIgnoreCase(""))
    		    						stmt.setString(6, strGroupIndex);
    		    					else
    		    						stmt.setNull(6, Types.VARCHAR);
    		        									    				
    		    					if(!sGroupName.equalsIgnoreCase(""))
    		    						stmt.setString(7, sGroupName);
    				   				else
    				   				    stmt.setNull(7, Types.VARCHAR);
    			   				
    		    					stmt.setNull( 8, Types.VARCHAR);
    			   					stmt.setNull( 9, Types.VARCHAR);
    			   					
    		    					stmt.executeUpdate();
    		    					stmt.close();
    		        				// ActionId is added to the reply only after the insert
    		        				// succeeds.
    		        				sOutputXml.append(sXMLGen.writeValueOf("ActionId", String.valueOf(nActionId)));
    	    					}
    		        			catch (Exception e) 
    		        			{
    			        			// Any failure in the lookups or insert is logged, the cursor
    			        			// and statement are closed, and the error is rethrown. The
    			        			// outer handlers then map it to a main code, and with no
    			        			// commit reached the delete is rolled back.
    			        			DatabaseTransactionServer.errorlog.debug("", e);
					    			rs.close();
									stmtStatement.close();
									throw e;
    					        }    		        		
    					}  					  
    		        }
    	        }
    	    }
            sOutputXml.append(sXMLGen.closeOutputFile("NGODeleteGroup"));
            // Positive statuses commit; only negative ones, including the -1 left when no status
            // was read, roll back.
            if(nStatus >= 0)
            {
                con.commit();
            }
            else
            {
                con.rollback();
            }
        } // end of try
        catch (SQLException e)
        {
            DatabaseTransactionServer.errorlog.debug("", e);
            mainCode = -1003;
            subCode = e.getMessage();
        }
        catch (NumberFormatException nfe)
        {
            // A non-numeric UserDBId, GroupIndex or status token ends here as -1012 without being
            // logged.
            mainCode = -1012;
        }
        catch (NullPointerException npe)
        {
            DatabaseTransactionServer.errorlog.debug("", npe);
            mainCode = -1001;
        }
        catch (Exception expExp)
        {
            mainCode = -1000;
            subCode = expExp.toString();
        }
        catch (Error expErr)
        {
            mainCode = -1000;
            subCode = expErr.toString();
        }
        finally
        {
            try
            {
                // This rollback runs on every path. After a commit it has nothing left to undo,
                // and on a failure it discards the procedure's changes. If it or the close fails,
                // the call is reported as -1000 even when the delete itself succeeded.
                con.rollback();
                if(stmt != null)
                {
                    stmt.close();
                }
            }
            catch (Exception e)
            {
                DatabaseTransactionServer.errorlog.debug("", e);
                mainCode = -1000;
                subCode = e.toString();
            }
            if(mainCode != 0)
            {
                throw new JTSException(mainCode, subCode);
            }
            else
            {
                return sOutputXml.toString();
            }
        }
    } // end of Execute
}
