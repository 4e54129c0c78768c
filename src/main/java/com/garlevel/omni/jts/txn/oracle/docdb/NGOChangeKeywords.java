/*
 * Sends a keyword list to PRTChangeKeywords and returns an XML response with the status and, on
 * success, the keyword index the procedure returns. All Keyword fields are joined into one string
 * with JTSConstant.Char255 after each one. FinalKeyword has its first single quote doubled before
 * it is sent. SQL errors with a zero vendor code get a message built from the SQL state. Failures
 * are thrown as JTSException after the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOChangeKeywords extends NGOServerInterface
{

	public NGOChangeKeywords()
	{
	}

	/**
	 * Slots 8 and 9 are integer outputs; slots 1 to 7 are inputs.
	 */
	public String execute(Connection connection, XMLParser xmlparser, XMLGenerator xmlGenerator)
	throws JTSException
	{
		int keywordIndex;
		int returnCode;
		int cntr = 0;
		int errCode = 0;
		StringBuffer xmlBuff = null;
		String errmessage = null;

		CallableStatement cstmt = null;

		try
		{

			String tmpIndex;
			String tmp1Index;
			char authFlag;

			int userDBId = Integer.parseInt(xmlparser.getValueOf("UserDBId"));
			int keywordCount = xmlparser.getNoOfFields("Keyword");

			tmpIndex = xmlparser.getValueOf("GroupIndex");
			// An empty GroupIndex sends 0.
			keywordIndex = (tmpIndex.equals("") ? 0 : Integer.parseInt(tmpIndex));
			// An empty AuthorizationFlag makes charAt throw StringIndexOutOfBoundsException, which
			// ends as -1000.
			authFlag = xmlparser.getValueOf("AuthorizationFlag").charAt(0);

			cstmt = connection.prepareCall("{call PRTChangeKeywords(?,?,?,?,?,?,?,?,?)}");

			cstmt.setInt(1, userDBId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			cstmt.setInt(3, keywordCount);
			cstmt.setInt(4, keywordIndex);

			// Replaced only when Keyword fields exist. With none, slot 5 gets the GroupIndex text
			// as read.
			String parameter = tmpIndex;
			if (keywordCount>0)
			{
				tmpIndex = xmlparser.getFirstValueOf("Keyword");
				parameter = tmpIndex.trim() + JTSConstant.Char255;

				// For each further keyword, the keyword is appended, the whole string is trimmed,
				// and Char255 is added. Keywords "a" and "b" thus give a, Char255, b, Char255.
				for (int i = 1;i<keywordCount;i++)
				{
					tmp1Index = xmlparser.getNextValueOf("Keyword");
					tmpIndex = (parameter + tmp1Index);
					parameter = (tmpIndex.trim() + JTSConstant.Char255);
				}
			}

			cstmt.setString(5, parameter);

			tmpIndex = xmlparser.getValueOf("FinalKeyword");

			cntr = 0;
			try{
				// Only the first single quote is doubled: O'Brien becomes O''Brien, and any later
				// quotes are left unchanged.
				cntr = tmpIndex.indexOf("'");
				if(cntr != -1)
					tmpIndex = tmpIndex.substring(0, cntr) + "''" + tmpIndex.substring(cntr + 1, tmpIndex.length());
			}catch(StringIndexOutOfBoundsException se){ }
			if (tmpIndex.length() != 1)
			{
				cstmt.setString(6, tmpIndex);
			}
			else
			{
				cstmt.setString(6, tmpIndex);
			}

			cstmt.setString(7, String.valueOf(authFlag));

			cstmt.registerOutParameter(8, Types.INTEGER); 
			cstmt.registerOutParameter(9, Types.INTEGER); 

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlparser.getValueOf("CabinetName")));

			cstmt.execute();

			// Slot 8 is the status and slot 9 the keyword index. The index is reported only when
			// the status is not negative.
			returnCode = cstmt.getInt(8);
			keywordIndex = cstmt.getInt(9); 

			xmlBuff = new StringBuffer(500);
			xmlBuff.append(xmlGenerator.createOutputFile("NGOChangeKeywords"));
			xmlBuff.append(xmlGenerator.writeValueOf("Status", String.valueOf(returnCode)));

			if (returnCode < 0)
			{
				xmlBuff.append(xmlGenerator.writeValueOf("Error",JTSDBError.getMessage(returnCode,connection,userDBId)));
			}
			else 
			{
				xmlBuff.append(xmlGenerator.writeValueOf("KeywordIndex", String.valueOf(keywordIndex)));
			}

			xmlBuff.append(xmlGenerator.closeOutputFile("NGOChangeKeywords"));
		} 
		catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode =-1003;
			// With a zero vendor error code, the message comes from JTSSQLError for the SQL state,
			// followed by that state in brackets.
			if(e.getErrorCode() ==0)
			{
				errmessage =(new JTSSQLError(e.getSQLState())).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			}
			else
			{
				errmessage =e.getMessage();
			}
		} 
		catch (NumberFormatException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode =-1012;
		} 
		catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode =-1001;
		} 
		catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode =-1000;
			errmessage =e.toString();
		} 
		catch (Error e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode =-1000;
			errmessage =e.toString();
		}
		finally {
			try {
				if (cstmt !=null) {
					cstmt.close();
					cstmt =null;
				}
			} 
			catch (Exception e) {
			}

			if (errCode !=0) {
				throw new JTSException(errCode, errmessage);
			}
		}

		// Reached only when errCode is 0, so xmlBuff has been built.
		return xmlBuff.toString();
	}

}
