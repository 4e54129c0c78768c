/*
 * Links notes to objects by calling the database function PRTLinkObjects with three arguments: the
 * user id, the server host name and one packed string built from every LinkObject element of the
 * request XML. The function's status is then wrapped in an NGOLinkObjects output document.
 * Auto-commit is switched off so that a non-negative status commits and a negative one rolls back.
 * The finally block rolls back again and closes the statement. Any caught failure is logged and
 * rethrown as a JTSException whose code depends on the kind of exception.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOLinkObjects extends NGOServerInterface 
{
	/**
	 * Returns the output XML; failures reach the caller only as a JTSException, so the final
	 * return runs only while retCode is still 0.
	 */
	public String execute(Connection con, XMLParser ip, XMLGenerator op) throws JTSException
	{
		PreparedStatement pstmt = null;
		int retCode = 0;
		String message = null;
		StringBuffer outputXml = null;	
		try
		{
			pstmt = con.prepareStatement(" select PRTLinkObjects(?,?,?)");
			con.setAutoCommit(false);
			
			//Fetch the inputs from ip class object
			int userDBId = Integer.parseInt(ip.getValueOf("UserDBId"));
			pstmt.setInt(1, userDBId);
			
			pstmt.setString(2, DatabaseTransactionServer.hostName);
			
			int linkObjectCount = 0;
			linkObjectCount = ip.getNoOfFields("LinkObject");
			if(linkObjectCount > 0)
			{
				// Each LinkObject becomes NoteIndex, ObjectIndex, ObjectType and NoteNo separated
				// by Char255, ending in Char252; two links give four fields, Char252, then four
				// more fields and Char252.
				StringBuffer linkobjbuf = new StringBuffer(500);
				int startIndex=0,endIndex=0,k=0;
				for(int i=0;i<linkObjectCount;i++)
				{
					// Searching from the previous endIndex moves the window to the next LinkObject
					// element, so the four lookups below read only that element's fields.
					startIndex = ip.getStartIndex("LinkObject",endIndex,k);
					endIndex = ip.getEndIndex("LinkObject",startIndex,k);
					linkobjbuf.append(ip.getValueOf("NoteIndex",startIndex,endIndex));
					linkobjbuf.append(JTSConstant.Char255);
					linkobjbuf.append(ip.getValueOf("ObjectIndex",startIndex,endIndex));
					linkobjbuf.append(JTSConstant.Char255);
					linkobjbuf.append(ip.getValueOf("ObjectType",startIndex,endIndex));
					linkobjbuf.append(JTSConstant.Char255);
					linkobjbuf.append(ip.getValueOf("NoteNo",startIndex,endIndex));
					linkobjbuf.append(JTSConstant.Char252);
				}
				pstmt.setString(3,linkobjbuf.toString());
			}
			else
			{
				// With no LinkObject elements the third argument is SQL NULL rather than an empty
				// string.
				pstmt.setNull(3, Types.LONGVARCHAR);
			}
			pstmt.execute();
			ResultSet rs = null;
			// Stays -1 when no row or an empty string comes back, which leads to a rollback even
			// though no Status element is written.
			int result = -1;
			outputXml = new StringBuffer(200);
			outputXml.append(op.createOutputFile("NGOLinkObjects"));
			rs = pstmt.getResultSet();
			if (rs != null && rs.next())
			{
				String recStr = rs.getString(1);
				if(!recStr.equals(""))
				{
					// Only the first Char255-separated token, the status, is used here; any later
					// tokens are ignored.
					StringTokenizer st = new StringTokenizer(recStr, JTSConstant.Char255);
					result = Integer.parseInt(st.nextToken().trim());//result
					outputXml.append(op.writeValueOf("Status", String.valueOf(result)));
					if (result < 0)
					{
						String error = JTSDBError.getMessage(result);
						outputXml.append(op.writeValueOf("Error", error));
					}
				}
			}
			outputXml.append(op.closeOutputFile("NGOLinkObjects"));
			if(rs != null){
			rs.close();
			}
			rs = null;
			if (result >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch (SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);
			// SQL failures map to -1003 with the driver's message, NumberFormatException (such as
			// a non-numeric UserDBId or status) to -1012, null references to -1001 and anything
			// else to -1000.
			retCode = -1003;
			message = sqle.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			retCode = -1012;
		}
		catch(NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			DatabaseTransactionServer.errorlog.debug("", npe);
			retCode = -1001;
		}
		catch (Exception e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			retCode = -1000;
			message = e.toString();
		}
		catch(Error er)
		{
			DatabaseTransactionServer.errorlog.debug("", er);
			retCode = -1000;
			message = er.toString();
		}
		finally 
		{
			try 
			{
				//Close the resources
				try
				{
					// Runs on every exit: after a commit there is nothing left to undo, and after
					// a failure it discards partial work before the statement is closed.
					con.rollback();
				}
				finally
				{
					if(pstmt != null)
					{
						pstmt.close();
						pstmt = null;
					}
				}
			}
			catch (Exception e)
			{
				DatabaseTransactionServer.errorlog.debug("", e);
				// A failure while rolling back or closing replaces any earlier code and message
				// with -1000.
				retCode = -1000;
				message = e.toString();
			}
			// Throwing from inside finally means the return below is reached only when every step
			// succeeded.
			if (retCode != 0)		
				throw new JTSException(retCode, message);
		}
		return outputXml.toString();
	}
}
