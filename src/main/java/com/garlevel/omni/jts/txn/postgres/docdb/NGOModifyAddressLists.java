/*
 * Rewrites address lists through the database function PRTModifyAddressLists. It passes the user
 * id, the server host name and one packed string in which each list's members are nested inside
 * that list's record. Auto-commit is off, so the status returned by the function decides between
 * commit and rollback. An NGOModifyAddressLists output document carries that status and, when it
 * is negative, its error text. The finally block always rolls back and closes the statement, and
 * any caught failure is rethrown as a JTSException.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOModifyAddressLists extends NGOServerInterface
{
	public String execute(Connection con, XMLParser ip, XMLGenerator op) throws JTSException
	{	
		StringBuffer outputXml = null;	
		PreparedStatement pstmt = null;
		int retCode = 0;
		String message = null;
		try
		{
			ResultSet rs = null;
			int userDBId = Integer.parseInt(ip.getValueOf("UserDBId"));//UserDBId

			int count = ip.getNoOfFields("AddressListMembers");
			con.setAutoCommit(false);
			String sql = "select PRTModifyAddressLists(?,?,?)";
			pstmt = con.prepareStatement(sql);

			pstmt.setInt(1, userDBId);

			pstmt.setString(2, DatabaseTransactionServer.hostName);

			// Each list is written as ListIndex, Char255, ListName and Char248, then one
			// ObjectType Char255 ObjectIndex Char255 ObjectName Char252 record per User, and
			// finally Char246; a list with two users yields a header, two user records and one
			// terminator.
			StringBuffer addressLists = new StringBuffer();
			int index = 0;
			int lastIndex = 0;

			for(int i=0; i<count;i++)
			{
				// Starting from the previous element's end moves each pass on to the next
				// AddressListMembers element.
				index = ip.getStartIndex("AddressListMembers",lastIndex,0);
				lastIndex = ip.getEndIndex("AddressListMembers",index,0);
				addressLists.append(ip.getValueOf("ListIndex",index,lastIndex));
				addressLists.append(JTSConstant.Char255);
				addressLists.append(ip.getValueOf("ListName",index,lastIndex));
				addressLists.append(JTSConstant.Char248);

				// Users are counted only between index and lastIndex, so members of other lists
				// are not included in this list's record.
				int userCount = ip.getNoOfFields("User",index,lastIndex);
				int index2 = index;
				// Starting lastIndex2 at the list's own start makes the first User search begin
				// inside the current list.
				int lastIndex2 = index;

				for(int j=0; j<userCount; j++)
				{			
					index2 = ip.getStartIndex("User",lastIndex2,lastIndex);
					lastIndex2 = ip.getEndIndex("User",index2,lastIndex);
					addressLists.append(ip.getValueOf("ObjectType",index2,lastIndex2));
					addressLists.append(JTSConstant.Char255);
					addressLists.append(ip.getValueOf("ObjectIndex",index2,lastIndex2));
					addressLists.append(JTSConstant.Char255);
					addressLists.append(ip.getValueOf("ObjectName",index2,lastIndex2));
					addressLists.append(JTSConstant.Char252);
				}
				
				addressLists.append(JTSConstant.Char246);

			}

			//Set varchar value
			if(addressLists.length() == 0)
			{
				pstmt.setNull(3,Types.LONGVARCHAR);
			}
			else
			{
				pstmt.setString(3,String.valueOf(addressLists));
			}

			pstmt.execute();
			// Stays -1 if the function returns no row or an empty string, which forces the
			// rollback below.
			int result = -1;				
			outputXml = new StringBuffer(150);
			outputXml.append(op.createOutputFile("NGOModifyAddressLists"));
			rs = pstmt.getResultSet();
			if (rs != null && rs.next())
			{
				String recStr = rs.getString(1);
				if(!recStr.equals(""))
				{
					StringTokenizer st = new StringTokenizer(recStr, JTSConstant.Char255);
					result = Integer.parseInt(st.nextToken().trim());
					outputXml.append(op.writeValueOf("Status", String.valueOf(result)));
					if (result < 0)
					{
						String error = JTSDBError.getMessage(result);
						outputXml.append(op.writeValueOf("Error", error));
					}
				}
			}		
			outputXml.append(op.closeOutputFile("NGOModifyAddressLists"));
			
			pstmt.close();
			// Nulling the reference keeps the finally block from closing the statement a second
			// time.
			pstmt = null;
			
			if (result >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch (SQLException sqle)
		{
			DatabaseTransactionServer.errorlog.debug("", sqle);
			// SQL failures map to -1003; the other catches map NumberFormatException to -1012,
			// null references to -1001 and anything else to -1000, without logging.
			retCode = -1003;
			// Code 0 with SQL state 08S01 gets the mapped message; any other SQL failure carries the
			// driver's message.
			if(sqle.getErrorCode()==0 && "08S01".equalsIgnoreCase(sqle.getSQLState()))
			{
				message = new JTSSQLError(sqle.getSQLState()).getMessage()+"(SQL State : "+sqle.getSQLState()+")";
				
			}
			else
				message = sqle.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			retCode=-1012;
		}
		catch(NullPointerException npe)
		{
			retCode=-1001;
		}
		catch(Exception ex)
		{
			retCode=-1000;
			message = ex.toString();
		}
		catch(Error er)
		{
			retCode=-1000;
			message = er.toString();
		}
		finally
		{
			try{
				// Runs on every exit, after a commit as well; cleanup exceptions are swallowed so
				// the code set earlier is the one thrown.
				con.rollback();
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			}catch(Exception e ) {}
			if (retCode != 0)		
				throw new JTSException(retCode, message);
		}
		return outputXml.toString();
	}
}
