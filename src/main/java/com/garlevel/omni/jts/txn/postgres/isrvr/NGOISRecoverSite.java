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
import java.sql.Types;

/**
 *
 * This class is created in JTS-Postgres Connector to call function DBRecoverSite,
 * which is used to re-register a site.
 */
public class NGOISRecoverSite extends NGOServerInterface
{
	/**
	* This method passes inputXml containing values for cabinetName, 
	* siteId, siteAddress, portId, SiteName(optional) to the function DBRecoverSite which gives the output as a String.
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


    public String execute( Connection con, XMLParser objParser, XMLGenerator objGenerator ) throws JTSException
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
			
			/////////////////////// Input variable declaration \\\\\\\\\\\\\\\\\\\\\\\\\\\\\
			short lsISiteId = Short.parseShort(objParser.getValueOf("SiteId")); 
			String lsVSiteAddress = objParser.getValueOf("SiteAddress");
			// PortId is parsed as a short, so a value such as 40000, above 32767, fails with
			// -1012.
			short lsPortId = Short.parseShort(objParser.getValueOf("PortId"));
			String lsVSiteName = objParser.getValueOf("SiteName");
					
			// Autocommit is off so that the status returned by DBRecoverSite decides between
			// commit and rollback.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select DBRecoverSite(?,?,?,?)");

			pstmt.setShort(1, lsISiteId);
			
			// An empty SiteAddress or SiteName is passed as SQL NULL of type CHAR. A null
			// value throws NullPointerException, which is reported as -1001.
			if(lsVSiteAddress.equals(""))
				pstmt.setNull(2,Types.CHAR);
			else
				pstmt.setString(2, lsVSiteAddress);

			pstmt.setShort(3, lsPortId);
			
			if(lsVSiteName.equals(""))
				pstmt.setNull(4,Types.CHAR);
			else
				pstmt.setString(4, lsVSiteName);

			
			////////////////////////    Calling Function  			////////////////////
			
			pstmt.execute();

			rs = pstmt.getResultSet();
			String lsReturnString = null;
			if( rs != null )
			{
				if( rs.next() )
 				lsReturnString  = rs.getString(1);
			}

			sbfOutputXml = new StringBuffer(500);
			
			sbfOutputXml.append( objGenerator.createOutputFile("NGOISRecoverSite") );
			
			int liTempStatus = 0;
			// The reply is only a status number, parsed after trimming. A null reply gives -1001,
			// and an empty one adds no Status and issues no commit or rollback.
			if( ! lsReturnString.equals("") )
			{		 
										
						liStatus = Integer.parseInt(lsReturnString.trim());
					
						sbfOutputXml.append( objGenerator.writeValueOf("Status", String.valueOf(liStatus)));
					
						if( liStatus != 0 )
						{
							sbfOutputXml.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(liStatus)));
							con.rollback();
						}
						else
							con.commit();
				
			}

			sbfOutputXml.append( objGenerator.closeOutputFile("NGOISRecoverSite"));
		}
		catch (SQLException e)
		{
		    // SQL failures report -1003 with the driver message. If the rollback also fails, the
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
