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
 *
 * This class is created in JTS-Postgres Connector to call function DBMoveVolumeBlock,
 * which is used for moving a particular volume block.
 */

public class NGOISMoveVolumeBlock extends NGOServerInterface
{

	/**
	* This method passes inputXML string containing values for cabinetName, volumeIndex,
	* clientSite, volBlockId, newVolBlockPath, userId and processId to function DBMoveVolumeBlock
	* which gives the output as a String.
	*
	* This outputString is made as XML using <I>XMLGenerator</I> class.
	* The XML is returned as the return parameter of this method.
	*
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
			int   liStatus;
			String lsDBStr=null;
			String lsCabinetName = objParser.getValueOf("CabinetName");
			// All numeric inputs are parsed before the transaction starts. Bad or absent numbers
			// fail with -1012 before anything reaches the database.
			short lsIVolumeIndex = Short.parseShort(objParser.getValueOf("VolumeIndex")); 
			short lsClientSite = Short.parseShort(objParser.getValueOf("ClientSite"));
			int lsVolBlockId = Integer.parseInt(objParser.getValueOf("VolBlockId"));
			String lsNewVolBlockPath = objParser.getValueOf("NewVolBlockPath");
			int lsUserId = Integer.parseInt(objParser.getValueOf("UserId")); 
			short lsProcessId = Short.parseShort(objParser.getValueOf("ProcessId"));

			/////////////////////////////////////  Getting input values \\\\\\\\\\\\\\\\\
	
			lsDBStr = null;

			// Autocommit is off so that the status returned by DBMoveVolumeBlock decides between
			// commit and rollback.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select DBMoveVolumeBlock(?,?,?,?,?,?)");

			pstmt.setShort(1, lsIVolumeIndex);
			
			pstmt.setShort(2, lsClientSite);
			
			pstmt.setInt(3, lsVolBlockId);
			
			// An empty path is sent as SQL NULL of type CHAR. A null path throws
			// NullPointerException, which is reported as -1001.
			if(lsNewVolBlockPath.equals(""))
			 	pstmt.setNull(4, Types.CHAR);
			else			 
				pstmt.setString(4, lsNewVolBlockPath);
			 
			pstmt.setInt(5, lsUserId);
			 
			pstmt.setShort(6, lsProcessId);

			
			////////////////////////    Calling Function        ////////////////////
						
			pstmt.execute();

			rs = pstmt.getResultSet();
			String lsReturnString = null;
			
			// If function returns rows then statement execution assigns an object of type 'ResultSet' to object rs and JDBC returns true.

			if( rs != null )
			{
				if( rs.next() )
				lsReturnString = rs.getString(1);
			}

			sbfOutputXml = new StringBuffer(500);
			
			sbfOutputXml.append( objGenerator.createOutputFile("NGOISMoveVolumeBlock") );
			
			StringTokenizer stDT13 = null;
			// lsReturnString stays null when no row comes back, which ends in -1001. An empty
			// reply leaves the output without Status, and no commit or rollback is issued.
			if( ! lsReturnString.equals("") )
			{		
					stDT13 = new StringTokenizer(lsReturnString,JTSConstant.Char255);

					// Fields are separated by JTSConstant.Char255. A reply with no field at all is
					// rolled back.
					if(stDT13.hasMoreTokens())
					{
						liStatus = Integer.parseInt(stDT13.nextToken().trim());

						sbfOutputXml.append( objGenerator.writeValueOf("Status", String.valueOf(liStatus)));

						if( liStatus != 0 )
						{
							sbfOutputXml.append(objGenerator.writeValueOf("Error", JTSDBError.getMessage(liStatus)));
							con.rollback();
						}
					
						else
						{
							// On success, the holder's user and process id follow as text and are
							// copied without any numeric check.
							if(stDT13.hasMoreTokens())
							{
								sbfOutputXml.append(objGenerator.writeValueOf("LockByUser", (stDT13.nextToken().trim())));
								sbfOutputXml.append(objGenerator.writeValueOf("ProcessId", (stDT13.nextToken().trim())));
							}
					
							con.commit();
						}
					}
					else con.rollback();
			}

			sbfOutputXml.append( objGenerator.closeOutputFile("NGOISMoveVolumeBlock"));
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
