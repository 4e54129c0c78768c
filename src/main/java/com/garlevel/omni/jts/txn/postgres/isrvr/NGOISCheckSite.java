/*
 * Checks a site through the database function DBCheckSite and returns its status, plus its address
 * and port on success, as XML. execute parses SiteId, calls the function and splits the returned
 * string on JTSConstant.Char255. It commits on status zero and rolls back otherwise. Java-side
 * errors map to negative codes; the finally block then rolls back once more and throws a
 * JTSException.
 */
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
import java.util.StringTokenizer;

public class NGOISCheckSite extends NGOServerInterface 
{
	public NGOISCheckSite()
    {

    }

	public String execute(Connection con, XMLParser inputXML, XMLGenerator xmlGen)throws JTSException
	{      
		short siteId			= -1;
		String cabName 			= null;
		String errMessage  		= null;
		short errCode         	= 0;
		int errCodeInt			= 0;
		StringTokenizer st;
		ResultSet rs			= null;
		StringBuffer outputXML 	= null;
		PreparedStatement ps	= null;
        try
        {
            // Auto-commit is turned off before the input is parsed, so the connection is already
            // in manual mode when a bad SiteId ends the request.
            con.setAutoCommit(false);
            cabName				= inputXML.getValueOf("CabinetName");
			// SiteId must parse as a short; an empty or non-numeric value gives -1012.
			siteId				= Short.parseShort(inputXML.getValueOf("SiteId"));
            cabName				= null;
			errCode				= 0;

	        ps = con.prepareStatement("select DBCheckSite(?)");
            ps.setShort(1,siteId);
	        ps.execute();
            String errorMessage=null;
			
			rs = ps.getResultSet();
			int sqlCount = 0;

            if(rs != null && rs.next())
				errorMessage=rs.getString(1);

            outputXML	= new StringBuffer(500);
			outputXML 	= outputXML.append(xmlGen.createOutputFile("NGOISCheckSite"));
			
			// A null errorMessage, left when no row came back, throws here and becomes -1001.
			if(!errorMessage.equals(""))
			{
				st = new StringTokenizer(errorMessage,JTSConstant.Char255);
				if(st.hasMoreTokens())
				{
					errCodeInt = Integer.parseInt(st.nextToken().trim());
					outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(errCodeInt)));

					if(errCodeInt != 0)
					{
						outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(errCodeInt)));
						con.rollback();
					}
					else
					{
						// A zero status with extra tokens expects address then port; a missing
						// port makes nextToken throw, reported as -1000.
						if(st.hasMoreTokens())
						{
							outputXML.append(xmlGen.writeValueOf("SiteAddress", (st.nextToken()).trim()));		
							outputXML.append(xmlGen.writeValueOf("PortId",(st.nextToken()).trim()));		
						}
						con.commit();
					}	
				}
				else
					con.rollback();
			}	
	       	outputXML.append(xmlGen.closeOutputFile("NGOISCheckSite"));
	    }//try
        catch(SQLException sqle)
        {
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
        { errCode = -1001; }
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

				ps = null;
            }
			catch(SQLException sqle){}

            // Each mapped failure rolls back again before the throw, ignoring any error from that
            // rollback.
            if(errCode != 0)
            {
				try
				{
					con.rollback();
				}
				catch(Exception e){}
				throw new JTSException(errCode, errMessage);
            }
        }
        return outputXML.toString(); 
	}
}
