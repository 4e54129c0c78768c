/*
 * Updates a site's properties through the database function DBChangeSiteProperty and reports the
 * result as XML. The function takes four optional inputs and returns a cursor name. The rows are
 * then read with FETCH and released with CLOSE on a second statement on the same connection. The
 * first fetched row carries a status and, when it is zero, the stored site id, address, port and
 * name. Only a zero status commits; every other outcome rolls back, and failures in Java become a
 * JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class NGOISChangeSiteProperty extends NGOServerInterface 
{
	public NGOISChangeSiteProperty()
    {
    }

	public String execute(Connection con, XMLParser inputXML, XMLGenerator xmlGen)throws JTSException
	{      
		int errCode         	= 0,result		    	= -1;
		String cabinetName		= "",errMessage		= null;
		StringBuffer outputXML 	= null;
		PreparedStatement ps	= null;
		ResultSet	rs = null;
		Statement stmt = null;
		{
			try
            {
				cabinetName	= inputXML.getValueOf("CabinetName");
				con.setAutoCommit(false);
				ps = con.prepareStatement("select  DBChangeSiteProperty(?,?,?,?)");

				String siteIdTemp = inputXML.getValueOf("SiteId");
				// An empty SiteId is bound as SQL NULL; otherwise it is parsed as a short, so a
				// value like 40000 fails with NumberFormatException (-1012) even though it is
				// bound as an int.
				if(siteIdTemp.equals(""))
                	ps.setNull(1,Types.INTEGER);
				else
					ps.setInt( 1 ,Short.parseShort(siteIdTemp));
																		 
                String siteAddressTemp=inputXML.getValueOf("SiteAddress");
                // Address and name likewise become NULL when empty and are passed through
                // unchanged otherwise.
                if(siteAddressTemp.equals(""))
                	ps.setNull(2,Types.CHAR);
				else
					ps.setString(2,siteAddressTemp);

				String portIdTemp = inputXML.getValueOf("PortId");
				// PortId follows the same rule as SiteId: empty means NULL, anything else must fit
				// a short.
				if(portIdTemp.equals(""))
                	ps.setNull(3,Types.INTEGER);
				else
					ps.setInt( 3 ,Short.parseShort(portIdTemp));
                															 

				String siteNameTemp = inputXML.getValueOf("SiteName");

				if(siteNameTemp.equals(""))
                	ps.setNull(4,Types.CHAR);
				else
                    ps.setString(4,siteNameTemp);
				  															 
                 
				rs = null;
				ps.execute();
				result 			= -1;
				outputXML		= new StringBuffer(500);
				outputXML 		= outputXML.append(xmlGen.createOutputFile("NGOISChangeSiteProperty"));
				rs = ps.getResultSet();
				stmt = con.createStatement();
				// Auto-commit was switched off above because a PostgreSQL cursor returned by a
				// function exists only inside the open transaction; the name is trimmed and
				// double-quoted so it is used as an exact, case-sensitive identifier.
				if(rs != null && rs.next())
				{
					
				// the function returns a cursor name; its rows are fetched separately
				ResultSet cursorRs = stmt.executeQuery("FETCH ALL IN " + " \"" + rs.getString(1).trim() + "\"" );
				
				if(cursorRs==null) {}
				else if(cursorRs.next())
				{
					String errorMessage=cursorRs.getString(1);
					// An empty status leaves result at -1, so no Status element is written and the
					// transaction is rolled back below.
					if(errorMessage.equals(""))
						;
					else {	
						result=Integer.parseInt((errorMessage.trim()));					
						outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(result)));
						if(result!=0)														
							outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(result)));
						 else
						 {
						 	// Columns 2 to 5 carry the stored site values and are read only on a
						 	// zero status.
						 	outputXML.append(xmlGen.writeValueOf("SiteId",String.valueOf(cursorRs.getInt(2))));
                        	outputXML.append(xmlGen.writeValueOf("SiteAddress",cursorRs.getString(3)));
	                        outputXML.append(xmlGen.writeValueOf("PortId",String.valueOf(cursorRs.getInt(4))));
							outputXML.append(xmlGen.writeValueOf("SiteName",cursorRs.getString(5)));
						 }//else
					}//else
				}//if
				// The cursor is closed explicitly while the transaction is still open, before
				// commit or rollback.
				stmt.execute( "CLOSE" + " \"" + rs.getString(1).trim() + "\"" );
				stmt.close(); stmt = null;
				cursorRs.close();
				}//if
				
				
				
				outputXML.append(xmlGen.closeOutputFile("NGOISChangeSiteProperty"));
				// result is still -1 when no row or an empty status came back, so only an explicit
				// zero commits.
				if(result==0)
					con.commit();
				else
					con.rollback();
			if(rs!=null) { rs.close(); rs = null; }
			}//try
            catch(SQLException sqle)
            {
				ErrorLogger.getError(sqle);
                errCode = -1003;
                errMessage = sqle.getMessage();
				try
				{
					con.rollback();
				}
				catch(Exception e)
				{
					ErrorLogger.getError(e);
					errCode = -1000;
					errMessage = sqle.toString();
				}
            }
            catch(NumberFormatException nfe)
            { ErrorLogger.getError(nfe);errCode = -1012; }
            catch(NullPointerException npe)
            { ErrorLogger.getError(npe);errCode = -1001; }
			catch(Exception e)
			{ 	
				ErrorLogger.getError(e);
				errCode = -1000;
				errMessage = e.toString();
			}
			catch(Error err)
			{
				ErrorLogger.getError(err);
				errCode = -1000;
				errMessage = err.toString();
			}
            finally
            {
                // A failure while closing here is reported as -1000 and thrown, after the commit
                // or rollback above has already run.
                try
                {
                    if(ps!=null)
						ps.close();
					ps = null;
					if(stmt!=null)
						stmt.close();
					stmt = null;
                }
				catch(Exception e)
				{
					ErrorLogger.getError(e);
					errCode = -1000;
					errMessage = e.toString();
				}
                if(errCode != 0)			
					throw new JTSException(errCode, errMessage);
					
            }
        }
        return outputXML.toString(); 
	}
}
