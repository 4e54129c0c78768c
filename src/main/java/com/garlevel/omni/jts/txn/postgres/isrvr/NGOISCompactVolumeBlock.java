/*
 * Compacts a volume block through the database function DBCompactVolumeBlock and reports the
 * resulting status as XML. execute parses five numeric request values, binds them in order and
 * runs the call with auto-commit off. The single string that comes back is the status alone, with
 * no delimited fields. Zero commits; anything else adds Error and rolls back. Failures are mapped
 * to negative codes and rethrown from finally as a JTSException.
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

public class NGOISCompactVolumeBlock extends NGOServerInterface 
{
	public NGOISCompactVolumeBlock()
    {
    }

	public String execute(Connection con, XMLParser inputXML, XMLGenerator xmlGen)throws JTSException
	{      
		short 	volIndex			= 0;
		short 	siteId				= 0;
		short 	processId			= 0;
		int	 	volBlockIndex		= 0;
		int  	userId				= 0;
		short 	errCode           	= 0;
		int 	errCodeInt			= 0;
		String  cabinetName			= null;
		String  errMessage			= null;	
		StringBuffer outputXML		= null;
		String query				= "";		
		ResultSet rs				= null;

        PreparedStatement ps	= null;
		
        try
        {
            cabinetName	= inputXML.getValueOf("CabinetName");
        	// VolumeIndex, SiteId and ProcessId must fit a short while VolBlockIndex and UserId
        	// are ints; any value that does not parse gives -1012.
        	volIndex		= Short.parseShort(inputXML.getValueOf("VolumeIndex"));
        	siteId			= Short.parseShort(inputXML.getValueOf("SiteId"));
			volBlockIndex	= Integer.parseInt(inputXML.getValueOf("VolBlockIndex"));
        	userId			= Integer.parseInt(inputXML.getValueOf("UserId"));
        	processId		= Short.parseShort(inputXML.getValueOf("ProcessId"));
            
			cabinetName			= null;
			errCode				= 0;
			errCodeInt			= 0;
            
            con.setAutoCommit(false);         
			query = "Select DBCompactVolumeBlock(?,?,?,?,?)";
            ps = con.prepareStatement(query);
			// Parameters are positional, so this order (volume, site, block, user, process) has to
			// match the function's argument list.
			ps.setShort(1,volIndex);
			ps.setShort(2,siteId);
			ps.setInt(3,volBlockIndex);
			ps.setInt(4,userId);
			ps.setShort(5,processId);
	        ps.execute();//All entities from request msg forming parameters to the procedure
	        
			String  errorMessage=null;
			rs = ps.getResultSet();					
            if(rs != null && rs.next())
				errorMessage=rs.getString(1);
			
	       	outputXML	= new StringBuffer(500);
	       	outputXML 	= outputXML.append(xmlGen.createOutputFile("NGOISCompactVolumeBlock"));   
			
			if(!errorMessage.equals(""))
			{
				// The whole reply is trimmed and parsed: " 0 " gives 0 and a commit, while a
				// non-numeric reply throws NumberFormatException and ends as -1012.
				errCodeInt = Integer.parseInt(errorMessage.trim());
				outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(errCodeInt)));
				if(errCodeInt != 0)
				{
					outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(errCodeInt)));
					con.rollback();					
				}
				else
					con.commit();					
			}
			outputXML.append(xmlGen.closeOutputFile("NGOISCompactVolumeBlock"));
		}
        catch(SQLException sqle)
        {
			ErrorLogger.getError(sqle);
			errCode=-1003;
            errMessage=sqle.getMessage();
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
        {
			// This path and the NullPointerException one roll back before finally throws; a null
			// reply, left when no row came back, takes the NullPointerException path as -1001.
			errCode=-1012;
			try
			{
				con.rollback();
			}
			catch(Exception e){}
		}
		catch(NullPointerException npe)
		{
			errCode=-1001;	
			try
			{
				con.rollback();
			}
			catch(Exception e){}
		}
		catch(Exception e)
		{ 
			errCode = -1000;
			errMessage = e.toString();
		}
		catch(Error err)
		{
			errCode = -1000;
			errMessage = err.toString();
		}
        finally
        {
            try
            {
                if(ps!=null)
					ps.close();
				ps=null;
            }
			catch(SQLException sqle){}
            // Throwing here pre-empts the return, so outputXML, still null after an early failure,
            // is not read.
            if(errCode != 0)
				throw new JTSException(errCode, errMessage);
        }
		return outputXML.toString();
    }
}
