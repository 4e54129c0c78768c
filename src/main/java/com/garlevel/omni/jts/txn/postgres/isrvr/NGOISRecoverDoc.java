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
 * This class is created in JTS-Postgres Connector to call function DBRecoverDoc.
 */

 public class NGOISRecoverDoc extends NGOServerInterface
 {
	/**
	* This method passes inputXml containing values for  cabinetName 
	* volumeIndex, preferredSiteId, siteId, volBlockId, documentString1 
	* documentString2	to the function DBRecoverDoc which gives the output as a String.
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
			
			////////////////////////////////// Input variable declaration \\\\\\\\\\\\\\\\\\\\\\\\\\\
			short lsIVolumeIndex = Short.parseShort(objParser.getValueOf("VolumeIndex")); 
			// Numeric inputs are parsed before the transaction starts. Bad or absent numbers fail
			// with -1012, and the database function is not called.
			short lsPreferredSiteId = Short.parseShort(objParser.getValueOf("PreferredSiteId"));
			short lsSiteId = Short.parseShort(objParser.getValueOf("SiteId"));
			int lsVolBlockId = Integer.parseInt(objParser.getValueOf("VolBlockId"));
			String lsDocumentString1 = objParser.getValueOf("DocumentString1");
			String lsDocumentString2 = objParser.getValueOf("DocumentString2");
				
			// Autocommit is off so that the status returned by DBRecoverDoc decides between commit
			// and rollback.
			con.setAutoCommit(false);
			pstmt = con.prepareStatement("Select DBRecoverDoc(?,?,?,?,?,?)");

			pstmt.setShort(1, lsIVolumeIndex);
			 
			pstmt.setShort(2, lsPreferredSiteId);
			 
			pstmt.setShort(3, lsSiteId);
			 
			pstmt.setInt(4, lsVolBlockId);
			
			// Empty document strings are passed as SQL NULL of type CHAR. A null
			// value throws NullPointerException, which is reported as -1001.
			if(lsDocumentString1.equals(""))
				pstmt.setNull(5,Types.CHAR);
			else
				pstmt.setString(5, lsDocumentString1);
			
			if(lsDocumentString2.equals(""))
				pstmt.setNull(6,Types.CHAR);
			else
				pstmt.setString(6, lsDocumentString2);

			
			////////////////////////    Calling Function		////////////////////
			
			pstmt.execute();

			rs = pstmt.getResultSet();
			String lsReturnString = null;

			// If function returns rows then statement execution assigns an object of type 'ResultSet' to object rs and JDBC returns true.

			if( rs != null )
			{
				if( rs.next() )
 				lsReturnString  = rs.getString(1);
			}

			sbfOutputXml = new StringBuffer(500);
			
			sbfOutputXml.append( objGenerator.createOutputFile("NGOISRecoverDoc") );
			
			int liTempStatus = 0;
			// The reply is a single status number with no separators, parsed after trimming. A
			// null reply (no row) gives -1001, and an empty one leaves the output without Status
			// and without a commit or rollback.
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
						{
							con.commit();
						}
			}
					
			sbfOutputXml.append( objGenerator.closeOutputFile("NGOISRecoverDoc"));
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
