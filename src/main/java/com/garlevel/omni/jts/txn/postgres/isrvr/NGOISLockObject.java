/*
 * Reads site, volume, volume block, user and process values from the request and calls the
 * DBLockObject database function inside a manual transaction. It then turns the function's first
 * result string into output XML. That string is split on JTSConstant.Char255: the first token is a
 * status, and when the status is zero the lock holder's user and process may follow. A nonzero
 * status rolls back and writes an error message, while zero commits. Any failure ends as a
 * JTSException whose code depends on the exception type.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

 public class NGOISLockObject extends NGOServerInterface
 {
 		
    public String execute( Connection con, XMLParser objParser, XMLGenerator objGenerator ) throws JTSException
    {
		CallableStatement pstmt = null;
		int liMainCode = 0;
		int liSubCode = 0;
		String lsIntDB = null;
		StringBuffer sbfOutputXml = null;
		try
		{
	 		int	liStatus = 0;
			// Auto-commit is turned off so the commit or rollback below decides the outcome.
			con.setAutoCommit( false );

			pstmt = con.prepareCall("Select DBLockObject(?,?,?,?,?)");
			
			// (5) IN SHORT	SiteId
			pstmt.setShort( 1, Short.parseShort(objParser.getValueOf("SiteId")));

			// (5) IN SHORT	VolumeId
			pstmt.setShort( 2, Short.parseShort(objParser.getValueOf("VolumeId")));

			// (10) IN INTEGER VolBlockId
			pstmt.setInt( 3, Integer.parseInt(objParser.getValueOf("VolBlockId")));

			// (10) IN INTEGER UserIndex
			pstmt.setInt( 4, Integer.parseInt((objParser.getValueOf("UserIndex")) ));

			// (10) IN SHORT ProcessId
			pstmt.setShort( 5, Short.parseShort(objParser.getValueOf("ProcessId")));

			objParser.getValueOf("CabinetName");

			pstmt.execute();

			ResultSet rs1 = pstmt.getResultSet();

			sbfOutputXml = new StringBuffer(500);

			sbfOutputXml.append( objGenerator.createOutputFile("NGOISLockObject") );

			int liTempStatus = 0;
			String lsLockByUser = "";
			String lsLockForProcessId = "";

			// With no result set or no row, the output holds only the open and close tags, and no
			// commit or rollback is made.
			if (rs1 != null)
			{
				if ( rs1.next() )
				{
					String lsReturnString = rs1.getString(1);
					if ( lsReturnString != null )
					{
						StringTokenizer stDT1 = new StringTokenizer(lsReturnString, JTSConstant.Char255);
						// For example, the tokens "0", "12", "3" give Status 0, LockByUser 12 and
						// ForProcessId 3. A non-numeric token gives -1012.
						liStatus = Integer.parseInt(stDT1.nextToken().trim());

						sbfOutputXml.append( objGenerator.writeValueOf("Status", String.valueOf(liStatus)));

						if ( liStatus != 0 )
						{
							sbfOutputXml.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(liStatus)));
							con.rollback();
						}
						else
						{
							if(stDT1.hasMoreTokens())
							{
								// The tokens are parsed and printed again, so output values are
								// plain numbers without padding.
								sbfOutputXml.append( objGenerator.writeValueOf("LockByUser", String.valueOf(Integer.parseInt(stDT1.nextToken().trim()))));
								sbfOutputXml.append( objGenerator.writeValueOf("ForProcessId", String.valueOf(Short.parseShort(stDT1.nextToken().trim()))));
							}
							con.commit();
						}
					}
					else 
					{
						// A null return string rolls back without writing a Status.
						con.rollback();
					}

				}
			}
					
			sbfOutputXml.append( objGenerator.closeOutputFile("NGOISLockObject"));
		}
		catch (SQLException e)
		{
			ErrorLogger.getError(e);
		    // SQL failures give -1003 with the driver message. If the rollback also fails, the
		    // code becomes -1000.
		    liMainCode = -1003;
		    lsIntDB = e.getMessage();
		    try
		    {
		        con.rollback();
		    }
			catch(Exception f)
			{
				ErrorLogger.getError(f);
				liMainCode = -1000;
				lsIntDB = e.toString();
			}
		}
		catch (NumberFormatException e)
		{
			ErrorLogger.getError(e);
		    liMainCode = -1012;
		}
		catch (NullPointerException e)
		{
			ErrorLogger.getError(e);
		    liMainCode = -1001;
		}
	 	catch(Exception e)
	    {   
			ErrorLogger.getError(e);
		    liMainCode = -1000;
			lsIntDB = e.toString();
		}
		catch(Error e)
	    {
			ErrorLogger.getError(e);
		    liMainCode = -1000;
			lsIntDB = e.toString();
		}
		finally
		{
			try
			{
				if(pstmt!=null)
				{
				    pstmt.close();
				    pstmt=null;
				}
			}
			catch(SQLException e){}

			// The exception is thrown only after the statement is closed, so no XML is returned on
			// any failure.
			if(liMainCode != 0)
				throw  new JTSException (liMainCode, lsIntDB);
		}
		return sbfOutputXml.toString();
    }    
}
