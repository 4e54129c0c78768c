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
 * This class is created in JTS-Postgres Connector to call function DBRecoverVolBlock,
 * which is used to recover a volume block.
 */


public class NGOISRecoverVolBlock extends NGOServerInterface
{
    /**
	* This method passes inputXml containing values for cabinetName, volumeIndex, 
	* volumeName(optional), preferredSiteId, volumePath(optional), replicateType, 
	* siteId, volBlockSize, volBlockpath(optional), volBlockIndex, currentOffset
    * to the function DBRecoverVolBlock which gives the output as a String.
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
			
			//////////////////// Input variables declaration \\\\\\\\\\\\\\\\\\\\\\\\\\
			short lsVolumeIndex = Short.parseShort(objParser.getValueOf("VolumeIndex")); 
			String lsVolumeName     = objParser.getValueOf("VolumeName");
			short lsPreferredSiteId = Short.parseShort(objParser.getValueOf("PreferredSiteId"));
			String lsVolumePath = objParser.getValueOf("VolumePath");
			// Only the first character of ReplicateType is used, so "AB" sends "A". An empty value
			// throws StringIndexOutOfBoundsException, which the generic handler reports as -1000.
			char lsReplicateType = objParser.getValueOf("ReplicateType").charAt(0);
			short lsSiteId = Short.parseShort(objParser.getValueOf("SiteId"));
			// VolBlockSize is a short, so a value above 32767 fails with -1012 before the
			// transaction starts.
			short lsVolBlockSize = Short.parseShort(objParser.getValueOf("VolBlockSize"));
			String lsVolBlockPath = objParser.getValueOf("VolBlockPath");
			int lsVolBlockIndex = Integer.parseInt(objParser.getValueOf("VolBlockIndex"));
			int lsCurrentOffset = Integer.parseInt(objParser.getValueOf("CurrentOffset"));
		

			// Autocommit is off so that the status returned by DBRecoverVolBlock decides between
			// commit and rollback.
			con.setAutoCommit(false);
			// The ten placeholders must follow the order set below.
			pstmt = con.prepareStatement("Select DBRecoverVolBlock(?,?,?,?,?,?,?,?,?,?)");

			pstmt.setShort(1, lsVolumeIndex);
			
			// Empty VolumeName, VolumePath and VolBlockPath values are sent as SQL NULL of type
			// CHAR. A null value gives -1001.
			if(lsVolumeName.equals(""))
				pstmt.setNull(2,Types.CHAR);
			else
				pstmt.setString(2, lsVolumeName);
			 
			pstmt.setShort(3, lsPreferredSiteId);
			 
			if(lsVolumePath.equals(""))
				pstmt.setNull(4,Types.CHAR);
			else
				pstmt.setString(4, lsVolumePath);

			pstmt.setString(5, String.valueOf(lsReplicateType));
			 
			pstmt.setShort(6, lsSiteId);
			 
			pstmt.setShort(7,lsVolBlockSize);
			
			if(lsVolBlockPath.equals(""))
				pstmt.setNull(8,Types.CHAR);
			else			 
				pstmt.setString(8, lsVolBlockPath);
			 
			pstmt.setInt(9, lsVolBlockIndex);
			 
			pstmt.setInt(10, lsCurrentOffset);

			
			//////////////// Calling Function \\\\\\\\\\\\\\\\\\\\\\
						
			pstmt.execute();

			rs = pstmt.getResultSet();
			String lsReturnString = null;
			if( rs != null )
			{
				if( rs.next() )
				lsReturnString  = rs.getString(1);
			}

			sbfOutputXml = new StringBuffer(500);
			
			sbfOutputXml.append( objGenerator.createOutputFile("NGOISRecoverVolBlock") );
			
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
			
			sbfOutputXml.append( objGenerator.closeOutputFile("NGOISRecoverVolBlock"));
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
