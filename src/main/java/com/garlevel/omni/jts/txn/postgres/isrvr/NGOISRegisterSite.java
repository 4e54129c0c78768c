package com.garlevel.omni.jts.txn.postgres.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

/**
 * This class is created in JTS-Postgres Connector to call function DBRegisterSite,
 * which is used to register a site. 
 */

 public class NGOISRegisterSite extends NGOServerInterface
 {
 	/**
	* This method passes inputXml containing values for cabinetName, 
	* siteAddress, portId, siteName(optional) to the function DBRegisterSite which gives the output as a String.
	*
	* This outputString is made as XML using <I>XMLGenerator</I> class.
	* The XML is returned as the return parameter of this method.
	* @param con
	*				holds the connection   
	* @param objParser
	*				object of <I>XMLParser</I>
	* @param objGenerator
	*				object of <I>XMLGenerator</I>
	* @throws <I>JTSException</I>
	*				throws object of <I>JTSException</I> with error code and error description
	* @return string containing output XML
	*/
	
    public String execute(Connection con, XMLParser objParser, XMLGenerator objGenerator ) throws JTSException
    {
		int liMainCode = 0;
		String lsIntDB = null;
		StringBuffer sbfOutputXml = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
        try
        {
			int    liStatus;

			String lsCabinetName = objParser.getValueOf("CabinetName");

			//////////////////////// Input variable declaration \\\\\\\\\\\\\\\\\\\\\\\\\\\

			String  lsVSiteAddress = objParser.getValueOf("SiteAddress");
			// PortId is parsed as a short, so a value such as 40000 fails with -1012 before the
			// transaction starts.
			short   lsPortId = Short.parseShort(objParser.getValueOf("PortId"));
			String lsVSiteName = objParser.getValueOf("SiteName");
				
			// Autocommit is off so that the status returned by DBRegisterSite decides between
			// commit and rollback.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement(" Select DBRegisterSite(?,?,?)");

			// An empty SiteAddress or SiteName is sent as SQL NULL of type CHAR. A null
			// value gives -1001.
			if(lsVSiteAddress.equals(""))
				pstmt.setNull(1,Types.CHAR);
			else
				pstmt.setString(1, lsVSiteAddress);

			pstmt.setShort(2 , lsPortId);
			
			if(lsVSiteName.equals(""))
				pstmt.setNull(3,Types.CHAR);
			else
				pstmt.setString(3, lsVSiteName);
			
			//////////////////////////	Calling Function ///////////////////////////////// 

			pstmt.execute();
			String lsReturnString = null;
			StringTokenizer stDT11 = null;
			rs = pstmt.getResultSet();
			
			// If function returns rows then statement execution assigns an object of type 'ResultSet' to object rs and JDBC returns true.

			if( rs != null ) 
			{
				if( rs.next() )
				{
 					lsReturnString  = rs.getString(1);
				}
			}
			sbfOutputXml = new StringBuffer(500);
			
			sbfOutputXml.append( objGenerator.createOutputFile("NGOISRegisterSite") );
			
			int liTempStatus = 0;
			if( rs != null ) 
			{
 				if( rs.next() )
					lsReturnString  = rs.getString(1);
			}
			// A null reply gives -1001. An empty reply adds no Status and issues no commit or
			// rollback.
			if( ! lsReturnString.equals("") )
			{		
					 // The reply fields are separated by JTSConstant.Char255: first the status,
					 // then on success the id of the registered site.
					 stDT11 = new StringTokenizer(lsReturnString,JTSConstant.Char255);

						// A reply with no field at all is rolled back and carries no Status.
						if(stDT11.hasMoreTokens())
						{
				 			liStatus = Integer.parseInt(stDT11.nextToken().trim());
					 
							sbfOutputXml.append( objGenerator.writeValueOf("Status", String.valueOf(liStatus)));

							if( liStatus != 0 )
							{
						 		sbfOutputXml.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(liStatus)));
								con.rollback();
							}
							else
							{
								StringTokenizer st1=null;
							 	
								if(stDT11.hasMoreTokens())
									sbfOutputXml.append(objGenerator.writeValueOf("SiteId", stDT11.nextToken().trim()));   
				 			
								con.commit();
							}
						 }
						else
							con.rollback();
					}
					
			sbfOutputXml.append( objGenerator.closeOutputFile("NGOISRegisterSite"));
		}

		catch (SQLException e)
		{
		    // SQL failures report -1003 with the driver message. If the rollback also fails, the
		    // code becomes -1000 with the original exception's text.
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
		    liMainCode = -1001;
		}
	 	catch(Exception e)
	    {
		    liMainCode = -1000;
			lsIntDB = e.toString();
		}
		catch(Error e)
	    {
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

			if(liMainCode != 0)
				throw  new JTSException (liMainCode, lsIntDB);
		}
		return sbfOutputXml.toString();
    }    
}
