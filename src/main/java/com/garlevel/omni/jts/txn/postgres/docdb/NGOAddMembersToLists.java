/*
 * Adds members to address lists by packing every AddressListMembers block of the request into one
 * delimited string. That string goes to the PRTAddMembersToLists database function along with the
 * session id and the host name. The function's first returned value holds a status, which is
 * written to the response XML, with an Error element when it is negative. The transaction is
 * committed for a non-negative status and rolled back otherwise.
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

public class NGOAddMembersToLists extends NGOServerInterface{
	
	public NGOAddMembersToLists(){
	}
	public String execute( Connection jtsConnection,XMLParser xmlParserObj,
			XMLGenerator xmlGeneratorObj)throws JTSException
	{
		int rc=0;
		String error_Desc=null;
		StringBuffer outputXML = null;
		PreparedStatement prstmtListOfLists = null;
		int status = -1;
		int userDBId=0;
		try{
			// Auto-commit is off, so the function's changes are kept only by the explicit commit
			// below.
			jtsConnection.setAutoCommit(false);
			prstmtListOfLists = jtsConnection.prepareStatement("select PRTAddMembersToLists(?,?,?)");
			userDBId=Integer.parseInt(xmlParserObj.getValueOf("UserDBId"));
			prstmtListOfLists.setInt(1, userDBId);
			prstmtListOfLists.setString(2,DatabaseTransactionServer.hostName);
			ResultSet rsSet = null;
			int fields = xmlParserObj.getNoOfFields("AddressListMembers");
			XMLParser xmlParserListMembers = null;
			outputXML = new StringBuffer(50);
			int listStartIndex = 0;
			int listLastIndex=0;
			
			// Each list is encoded as ListIndex, Char255, ListName, Char248, then its members,
			// then Char246. The search for the next block resumes from the previous block's end
			// index.
			for (int k = 0; k < fields; k++) {
				listStartIndex= xmlParserObj.getStartIndex("AddressListMembers", listLastIndex, 0);
				int startIndex = listStartIndex;
				listLastIndex=xmlParserObj.getEndIndex("AddressListMembers", listStartIndex, 0);
				int endIndex=listLastIndex;
				outputXML.append(xmlParserObj.getValueOf("ListIndex", startIndex, endIndex));
				outputXML.append(JTSConstant.Char255);
				outputXML.append(xmlParserObj.getValueOf("ListName",startIndex,endIndex));
				outputXML.append(JTSConstant.Char248);
			
				int noOfListUsers = xmlParserObj.getNoOfFields("Member",startIndex, endIndex);
				// The first member is read from startIndex and the rest with getNextValueOf, so
				// the loop runs noOfListUsers-1 times. A block without Member adds none.
				if (noOfListUsers > 0) {
				// A member is encoded as ObjectType, Char255, ObjectIndex, Char255, ObjectName,
				// Char252.
				outputXML.append(xmlParserObj.getFirstValueOf("ObjectType",startIndex));
				outputXML.append(JTSConstant.Char255);
				outputXML.append(xmlParserObj.getFirstValueOf("ObjectIndex", startIndex));
				outputXML.append(JTSConstant.Char255);
				outputXML.append(xmlParserObj.getFirstValueOf("ObjectName", startIndex));
				outputXML.append(JTSConstant.Char252);
				}
				for (int i = 0; i < noOfListUsers - 1; i++) {
					outputXML.append(xmlParserObj.getNextValueOf("ObjectType"));
					outputXML.append(JTSConstant.Char255);
					outputXML.append(xmlParserObj.getNextValueOf("ObjectIndex"));
					outputXML.append(JTSConstant.Char255);
					outputXML.append(xmlParserObj.getNextValueOf("ObjectName"));
					outputXML.append(JTSConstant.Char252);
				}
				outputXML.append(JTSConstant.Char246);
			} 		
			// With no AddressListMembers blocks the buffer stays empty and the argument becomes
			// SQL NULL.
			if (outputXML.length() == 0) 
				prstmtListOfLists.setNull(3, Types.LONGVARCHAR);
			else 
				prstmtListOfLists.setString(3, String.valueOf(outputXML));
			prstmtListOfLists.execute();
			status = -1;
			// The buffer is rebuilt for the response now that the packed lists have been sent.
			outputXML = new StringBuffer(100);
			outputXML.append(xmlGeneratorObj.createOutputFile("NGOAddMembersToLists"));
			rsSet = prstmtListOfLists.getResultSet();
			if (rsSet != null && rsSet.next()) {
				String errorMsg = rsSet.getString(1);
				if (!errorMsg.equals("")) {
					StringTokenizer st = new StringTokenizer(errorMsg,JTSConstant.Char255);
					status = Integer.parseInt(st.nextToken().trim());
					outputXML.append(xmlGeneratorObj.writeValueOf("Status",String.valueOf(status)));
					// Unlike the group call, only a negative status gets an Error element here.
					if (status < 0)
					{
						outputXML.append(xmlGeneratorObj.writeValueOf("Error",JTSDBError.getMessage(status)));
					}
				}
			}
			outputXML.append(xmlGeneratorObj.closeOutputFile("NGOAddMembersToLists"));
			prstmtListOfLists.close();
			prstmtListOfLists = null;
			rc=0;
			// An empty or missing reply leaves status at -1, which rolls back.
			if (status >= 0)
				jtsConnection.commit();
			else
				jtsConnection.rollback();
		}
		catch(SQLException e)
		{
			// Each failure type maps to its own code: -1003 for SQL, -1012 for a bad number, -1001
			// for a null, and -1000 otherwise.
			DatabaseTransactionServer.errorlog.debug("",e);
			rc=-1003;
			error_Desc=e.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			rc=-1012;
		}
		catch(NullPointerException ne)
		{
			rc=-1001;
		}
		catch (Exception e) 
		{
			rc=-1000;
			error_Desc=e.toString();
		}
		catch (Error ee)
		{
			rc=-1000;
			error_Desc=ee.toString();
		}
		finally
		{
			try
			{
				jtsConnection.rollback();
				if (prstmtListOfLists != null) 
				{
					prstmtListOfLists.close();
					prstmtListOfLists=null;
				}
			}
			catch(Exception exception)
			{
			}
			// A non-zero rc throws from finally, so the response is returned only on success.
			if(rc!=0)
				throw new JTSException(rc,error_Desc);
		}
		return outputXML.toString();

	}
}
