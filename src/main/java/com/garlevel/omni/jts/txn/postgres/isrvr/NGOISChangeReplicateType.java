/*
 * Changes a volume's replicate type by calling the database function DBChangeReplicateType and
 * turns its delimited reply into XML. execute reads the request and runs the call with auto-commit
 * off. It writes Status and, on success, six volume-block fields, then commits or rolls back by
 * the returned status. Any failure inside the method becomes a negative code that the finally
 * block throws as a JTSException.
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

public class NGOISChangeReplicateType extends NGOServerInterface 
{
	public NGOISChangeReplicateType()
    {
    }

	public String execute(Connection con, XMLParser inputXML, XMLGenerator xmlGen)throws JTSException
	{      
		short volIndex			= 0;
		int errCode         	= 0;
		char replicateType		= '1';
		String cabName 			= null,errMessage  		= null;
		StringTokenizer st;
		ResultSet rs			= null;
		StringBuffer outputXML 	= null;
		PreparedStatement ps	= null;
        try
        {
            cabName	= inputXML.getValueOf("CabinetName");
        	volIndex	= Short.parseShort(inputXML.getValueOf("VolumeIndex"));
			// Only the first character of NewReplicateType is sent; an empty value makes charAt
			// throw, which the generic catch reports as -1000.
			replicateType = inputXML.getValueOf("NewReplicateType").charAt(0);
            cabName = null;
			errCode = 0;
			int userDBId = 0;

            // Auto-commit is off so the function's changes can be committed or rolled back below
            // according to the status it reports.
            con.setAutoCommit(false);
			
	        ps = con.prepareStatement("Select DBChangeReplicateType(?,?)");
	        ps.setShort(1,volIndex);
	        ps.setString(2,String.valueOf(replicateType));
            ps.execute();
    		String errorMessage=null;
    		

			rs = ps.getResultSet();
            // If the call yields no row, errorMessage stays null and the equals check below throws
            // NullPointerException, reported as -1001.
            if(rs != null && rs.next())
				errorMessage=rs.getString(1);
			
	        outputXML	= new StringBuffer(500);
	        outputXML 	= outputXML.append(xmlGen.createOutputFile("NGOISChangeReplicateType"));
			if(!errorMessage.equals(""))
			{
				// The first token is the status: a reply starting with 0 takes the success branch,
				// while any other number, such as -5, writes Status -5 plus its Error text and
				// rolls back without throwing.
				st = new StringTokenizer(errorMessage,JTSConstant.Char255);
				if(st.hasMoreTokens())
				{
					errCode = Integer.parseInt(st.nextToken().trim());
					outputXML.append(xmlGen.writeValueOf("Status",String.valueOf(errCode)));

					if(errCode != 0)
					{
						outputXML.append(xmlGen.writeValueOf("Error",JTSDBError.getMessage(errCode)));
						con.rollback();
					}
					else
					{
						if(st.hasMoreTokens())
						{
							// Once a second token exists all six are read in this order; a shorter
							// reply makes nextToken throw NoSuchElementException, caught as -1000.
							outputXML.append(xmlGen.writeValueOf("VolBlockId", (st.nextToken()).trim()));		
							outputXML.append(xmlGen.writeValueOf("VolBlockPath",(st.nextToken()).trim()));		
							outputXML.append(xmlGen.writeValueOf("OldReplicateType",(st.nextToken()).trim()));		
							outputXML.append(xmlGen.writeValueOf("HomeSite",(st.nextToken()).trim()));		
							outputXML.append(xmlGen.writeValueOf("SiteAddress",(st.nextToken()).trim()));		
							outputXML.append(xmlGen.writeValueOf("PortId",(st.nextToken()).trim()));		
						}
						con.commit();
					}	
				}
				else
					con.rollback();
			}	
			else
				con.rollback();
			outputXML.append(xmlGen.closeOutputFile("NGOISChangeReplicateType"));
        }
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
        { errCode = -1012; }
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
            // Throwing here replaces the return below, so XML comes back only when errCode is
            // still zero.
            if(errCode != 0)			
				throw new JTSException(errCode, errMessage);
        }
        return outputXML.toString(); 
	}
}
