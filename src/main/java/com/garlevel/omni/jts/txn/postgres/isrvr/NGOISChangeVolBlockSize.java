/*
 * Changes a volume's block size through the database function DBChangeVolBlockSize and returns the
 * outcome as XML. execute parses the volume index, new block size and an optional compare flag,
 * then calls the function with auto-commit off. It splits the one-string reply on
 * JTSConstant.Char255. The first token becomes Status: zero commits and, when more tokens follow,
 * adds six volume-block fields, while nonzero adds Error and rolls back. Failures are mapped to
 * negative codes and thrown as JTSException from finally.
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

public class NGOISChangeVolBlockSize extends NGOServerInterface 
{
	public NGOISChangeVolBlockSize()
    {
    }

	public String execute(Connection con, XMLParser inputXML, XMLGenerator xmlGen)throws JTSException
	{      
		short volIndex			= 0;
		String cabName 			= null;
		String errMessage  		= null;
		short errCode         	= 0;
		int errCodeInt			= 0;
		short volBlockSize		= 0;
		int nCompareFlag 		= 0;
		StringTokenizer st;
		ResultSet rs			= null;
		StringBuffer outputXML 	= null;
		PreparedStatement ps	= null;
        try
        {
            cabName			= inputXML.getValueOf("CabinetName");
        	volIndex			= Short.parseShort(inputXML.getValueOf("VolumeIndex"));
			// Both values must fit a short; a block size such as 40000 or a non-numeric value
			// raises NumberFormatException, reported as -1012.
			volBlockSize = Short.parseShort(inputXML.getValueOf("NewVolumeBlockSize"));
			String sCompareFlag = inputXML.getValueOf("CompareFlag");
			
			// An empty CompareFlag defaults to 1; any other value is sent as parsed, so "0" sends
			// 0.
			nCompareFlag = (sCompareFlag.equals("")) ? 1 : Integer.parseInt(sCompareFlag);
			
			cabName = null;
			errCode = 0;
			errCodeInt 	  = 0;
			int userDBId = 0;

            con.setAutoCommit(false);
	        ps = con.prepareStatement("Select DBChangeVolBlockSize(?,?,?)");
	        ps.setShort(1,volIndex);
	        ps.setShort(2,volBlockSize);
			ps.setInt(3,nCompareFlag);
	
	        ps.execute();
            String errorMessage=null;
			
			rs = ps.getResultSet();
            // No row leaves errorMessage null, so the equals check below throws and the request
            // fails with -1001.
            if(rs != null && rs.next())
				errorMessage=rs.getString(1);
			
	        outputXML	= new StringBuffer(500);
	        outputXML = outputXML.append(xmlGen.createOutputFile("NGOISChangeVolBlockSize"));
 
			// An empty reply writes no Status element and returns just the opening and closing
			// envelope.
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
						if(st.hasMoreTokens())
						{
							// The six fields are read unconditionally once a second token exists;
							// a shorter reply makes nextToken throw NoSuchElementException, caught
							// as -1000.
							outputXML.append(xmlGen.writeValueOf("VolBlockId", (st.nextToken()).trim()));		
							outputXML.append(xmlGen.writeValueOf("VolBlockPath",(st.nextToken()).trim()));		
							outputXML.append(xmlGen.writeValueOf("OldVolBlockSize",(st.nextToken()).trim()));		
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
	       	outputXML.append(xmlGen.closeOutputFile("NGOISChangeVolBlockSize"));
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
            // Throwing here replaces the return below, so the caller gets XML only while errCode
            // is zero.
            if(errCode != 0)			
				throw new JTSException(errCode, errMessage);
        }
        return outputXML.toString(); 
	}
}
