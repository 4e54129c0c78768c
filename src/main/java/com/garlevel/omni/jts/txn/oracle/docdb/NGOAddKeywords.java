/*
 * Adds keywords to a group through the stored procedure PRTAddkeywords and returns an XML
 * response. All Keyword values in the request are joined into one string, each followed by
 * Char255, and passed with their count and the group index. When the status is not negative, each
 * row of the returned cursor is echoed as keywordIndex, groupId, keywordValue and
 * authorizationFlag. Every failure becomes a negative code, thrown as JTSException from the
 * finally block.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;

public class NGOAddKeywords extends NGOServerInterface{

	public String execute(Connection aConnection, XMLParser aXMLParser, XMLGenerator aXMLGenerator) throws JTSException {
		CallableStatement proc=null;
		// Codes carried by the thrown JTSException: -1003 for SQL errors, -1000 for other
		// exceptions and Errors, -1001 for null pointers, -1012 for number parse failures.
		final int SQLEXCEP_RETURN_VALUE = -1003;
		final int EXCEP_RETURN_VALUE = -1000;		
		final int NULLPOINT_RETURN_VALUE = -1001;
		final int CASTEXCEP_RETURN_VALUE = -1012;

		int nReturnValue = 0;
		String errorMsg = null;
		StringBuffer omOutputBuffer=null;
		
		try {
			String cabinetName = aXMLParser.getValueOf("CabinetName");
			int userDbId = Integer.parseInt(aXMLParser.getValueOf("UserDBId"));

			// Only the first character of AuthorizationFlag is used; an empty value throws
			// StringIndexOutOfBoundsException, which ends in code -1000.
			char authorFlag = aXMLParser.getValueOf("AuthorizationFlag").charAt(0);
			String cssGroupIndex = aXMLParser.getValueOf("GroupIndex");
			// An empty GroupIndex is sent as group 0.
			int groupIndex = cssGroupIndex.equals("")?0:Integer.parseInt(cssGroupIndex);
			String keywordVal = null;
			int nRows = aXMLParser.getNoOfFields("Keyword");
			proc = aConnection.prepareCall("{call PRTAddkeywords(?,?,?,?,?,?,?,?)}");
			proc.setInt(1,userDbId);
			proc.setString(2, DatabaseTransactionServer.hostName);

			// With no Keyword fields, the count is sent as NULL.
			if (nRows > 0)
				proc.setInt(3, nRows);
			else
				proc.setNull(3, Types.INTEGER);

			proc.setInt(4,groupIndex);
			
			// If the request holds no Keyword fields, argument 5 carries the raw GroupIndex text
			// instead of a keyword list.
			keywordVal = new String(cssGroupIndex); 
			if (nRows > 0) {
				// Example: keywords alpha and beta give alpha Char255 beta Char255, with a
				// separator after every value, including the last.
				keywordVal = aXMLParser.getFirstValueOf("Keyword");
				keywordVal = keywordVal + JTSConstant.Char255;
				for(int i = 1; i<nRows; i++) {
					keywordVal += aXMLParser.getNextValueOf("Keyword");
					keywordVal += JTSConstant.Char255;
				}
			}

			proc.setString(5, keywordVal);

			// authorFlag is a character from the request, so the NULL branch applies only when
			// that character is U+0000.
			if (authorFlag != 0)
				proc.setString(6, String.valueOf(authorFlag));
			else
				proc.setNull(6,Types.CHAR);

			// Parameter 7 returns the status; 8 returns an Oracle REF CURSOR with the keyword
			// rows.
			proc.registerOutParameter(7, Types.INTEGER);
			proc.registerOutParameter(8, OracleTypes.CURSOR);

			proc.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(aXMLParser.getValueOf("CabinetName")));
			
			proc.execute(); 

			// Status
			int iStatus = 0;

			iStatus = proc.getInt(7);
			
			// keywordIndex groupId keywordValue authorizationFlag
			omOutputBuffer = new StringBuffer(500);
			omOutputBuffer.append(aXMLGenerator.createOutputFile("NGOAddKeywords")); Object aObject=null;

			aObject=null; ResultSet rs=null;String cssKeywordIndex=new String();

			// Status
			omOutputBuffer.append(aXMLGenerator.writeValueOf("Status", String.valueOf(iStatus)));

			// On a negative status, only the error text is written and the cursor is not read.
			if (iStatus < 0) // Error
				omOutputBuffer.append(aXMLGenerator.writeValueOf("Error",JTSDBError.getMessage(iStatus, aConnection,userDbId)));
			else{
				aObject = proc.getObject(8);
				if(aObject!=null) 
				{
					rs= (java.sql.ResultSet)aObject;
					while(rs.next() )
					{
						cssKeywordIndex = rs.getString(1);
						// wasNull is checked right after each getString, so a NULL column writes
						// null instead of calling trim on it.
						omOutputBuffer.append(aXMLGenerator.writeValueOf("keywordIndex",rs.wasNull()? null : cssKeywordIndex.trim()));
						cssGroupIndex = rs.getString(2);
						omOutputBuffer.append(aXMLGenerator.writeValueOf("groupId",rs.wasNull()? null : cssGroupIndex.trim()));
						keywordVal = rs.getString(3);
						omOutputBuffer.append(aXMLGenerator.writeValueOf("keywordValue",rs.wasNull()? null : keywordVal.trim()));	
						keywordVal = rs.getString(4);
						omOutputBuffer.append(aXMLGenerator.writeValueOf("authorizationFlag",rs.wasNull()? null : keywordVal.trim()));
					} 
					rs.close();
				}
			}
			omOutputBuffer.append(aXMLGenerator.closeOutputFile("NGOAddKeywords"));
			aObject = null;
		} 
		catch (SQLException e) 
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			nReturnValue = SQLEXCEP_RETURN_VALUE;
			// Vendor code 0 builds the message from the SQL state through JTSSQLError; any other
			// code uses the driver message.
			if(e.getErrorCode() == 0)
				errorMsg = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			else
				errorMsg = e.getMessage();
		}
		catch(NumberFormatException e) { 
			DatabaseTransactionServer.errorlog.debug("",e);
			nReturnValue=CASTEXCEP_RETURN_VALUE;
		}
		catch (NullPointerException e) { 
			DatabaseTransactionServer.errorlog.debug("",e);
			nReturnValue = NULLPOINT_RETURN_VALUE;
		}
		catch (Exception e) { 
			DatabaseTransactionServer.errorlog.debug("",e);
			nReturnValue = EXCEP_RETURN_VALUE;
			errorMsg = e.toString();
		}
		catch (java.lang.Error e) {
			DatabaseTransactionServer.errorlog.debug("",e);
			nReturnValue = EXCEP_RETURN_VALUE;
			errorMsg = e.toString();
		}
		finally 
		{
			try {
				if (proc != null) {
					proc.close();
					proc = null;
				}
			} catch (Exception e){ }
			// Throwing here replaces the normal return, so the caller gets either the complete XML
			// or a JTSException.
			if(nReturnValue != 0)
				throw new JTSException(nReturnValue, errorMsg);
		}
		return omOutputBuffer.toString();
	}

}
