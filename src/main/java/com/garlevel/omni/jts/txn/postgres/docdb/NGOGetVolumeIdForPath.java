/*
 * Finds the image volume index for a folder path by calling the PRTGetVolumeIdForPath function,
 * whose out parameter is a result set holding a status and, when the status is not negative, the
 * volume index. The RootFolderPath input has '/' replaced by the JTSConstant.Char252 separator and
 * is made to end with it. The success path has no commit; only errors trigger a rollback, and each
 * is rethrown as JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOGetVolumeIdForPath extends NGOServerInterface
{
	public String execute(Connection con, XMLParser inputParser, XMLGenerator outputGenerator)throws JTSException
	{
		StringBuffer outputXML= null;
		CallableStatement procStatement= null;
		int nError= 0;
		String sErrMsg= null;
		ResultSet rs= null;
		try
		{	  
			con.setAutoCommit(false);
			int nUserId= Integer.parseInt(inputParser.getValueOf("UserDBId"));
			procStatement= con.prepareCall("{? = CALL PRTGetVolumeIdForPath (?,?,?)}");
			// Types.OTHER lets the driver hand back the function's result as a ResultSet, read
			// through getObject below.
			procStatement.registerOutParameter(1, Types.OTHER);
			procStatement.setInt(2, nUserId);
			procStatement.setString(3, DatabaseTransactionServer.hostName);
			String sRootPath= inputParser.getValueOf("RootFolderPath");
			// An empty path is sent as a NULL CHAR value instead of a separator-only string.
			if (sRootPath.equals(""))
				procStatement.setNull(4, Types.CHAR);
			else
			{
				sRootPath= sRootPath.replace('/', JTSConstant.Char252.charAt(0));
				// The separator is appended only when missing, e.g. "a/b" becomes a, separator, b,
				// separator, while "a/b/" ends with one separator after the replace and gets no
				// extra one.
				if (sRootPath.charAt(sRootPath.length()- 1) != JTSConstant.Char252.charAt(0))
					sRootPath= sRootPath + JTSConstant.Char252;
				procStatement.setString(4, sRootPath);
			}
			procStatement.execute();
			int nVolId= 0;
			int nStatus= 0;
			outputXML= new StringBuffer(50);
			outputXML.append(outputGenerator.createOutputFile("NGOGetVolumeIdForPath"));
			rs= (ResultSet)procStatement.getObject(1);
			if(rs!= null && rs.next())
			{
				nStatus= rs.getInt(1);
				outputXML.append(outputGenerator.writeValueOf("Status", String.valueOf(nStatus)));
				// A negative status writes an Error message and no ImageVolumeIndex; a missing row
				// writes neither Status nor index.
				if(nStatus< 0)
				{
					outputXML.append(outputGenerator.writeValueOf("Error", JTSDBError.getMessage(nStatus)));
				}
				else
				{
					nVolId= rs.getInt(2);
					outputXML.append(outputGenerator.writeValueOf("ImageVolumeIndex", String.valueOf(nVolId)));
				}
			}
			outputXML.append(outputGenerator.closeOutputFile("NGOGetVolumeIdForPath"));
		}
		catch (SQLException se)
		{
			DatabaseTransactionServer.errorlog.debug("", se);
			nError= -1003;
			sErrMsg= se.getMessage();
		}
		catch (NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			nError= -1012;
			sErrMsg= nfe.getMessage();
		} 
		catch (NullPointerException npe)
		{	
			DatabaseTransactionServer.errorlog.debug("", npe);
			nError= -1001;
			sErrMsg= npe.getMessage();
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			nError= -1000;
			sErrMsg= e.getMessage();
		}
		catch (java.lang.Error e)
		{			
			DatabaseTransactionServer.errorlog.debug("", e);
			nError= -1000;
			sErrMsg= e.getMessage();
		}
		finally
		{ 
			
				// Each cleanup step has its own try, so a failing rollback or close neither stops
				// the others nor changes the error being reported.
				try { if (nError !=0) con.rollback();} catch (Exception e) {}	
				try { if (rs != null) rs.close();} catch (Exception e) {}
				try { if ( procStatement != null) procStatement.close();} catch (Exception e) {}		
			
			if (nError !=0)
				throw new JTSException(nError,sErrMsg);
		}
		return outputXML.toString();
	}
}
