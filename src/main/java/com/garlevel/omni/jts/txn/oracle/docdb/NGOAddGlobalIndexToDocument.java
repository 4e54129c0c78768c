/*
 * Adds global index values to one document through the stored procedure
 * PRTAddGlobalIndexToDocument and returns the outcome as an XML response string. Index entries
 * from the request are packed into one delimited argument: each id is followed by Char255, then
 * its value, then Char252. Entries of type T send a single space to the procedure, and their real
 * text is gathered into a second string. Only when the procedure reports status 0 is that text
 * written to PDBTEXTGLOBALINDEX.TEXTVALUE. Every failure becomes a negative code, thrown as
 * JTSException from the finally block.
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

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOAddGlobalIndexToDocument extends NGOServerInterface {

	/**
	 * Builds the response from out parameter 7 (status) and, for lock statuses, parameters 10 and
	 * 11; on any error the caller gets a JTSException instead of the string.
	 */
	public String execute(Connection aConnection, XMLParser aXMLParser,
			XMLGenerator aXMLGenerator) throws JTSException {

		CallableStatement proc = null;
		// Codes carried by the thrown JTSException: -1003 for SQL errors, -1000 for other
		// exceptions and Errors, -1001 for null pointers, -1012 for number parse failures.
		final int SQLEXCEP_RETURN_VALUE = -1003;
		final int EXCEP_RETURN_VALUE = -1000;
		final int NULLPOINT_RETURN_VALUE = -1001;
		final int CASTEXCEP_RETURN_VALUE = -1012;

		int nReturnValue = 0;
		String errorMsg = null;
		StringBuffer omOutputBuffer = null;
		int userDbId = 0; 

		try {

			proc = aConnection
					.prepareCall("{call PRTAddGlobalIndexToDocument(?,?,?,?,?,?,?,?,?,?,?)}");

            // UserDBId is kept for the JTSDBError message lookups below; a non-numeric value ends
            // in code -1012.
            userDbId = Integer.parseInt(aXMLParser.getValueOf("UserDBId"));
			proc.setInt(1, userDbId);
			proc.setString(2, DatabaseTransactionServer.hostName);
			// convert docIndex into an int;
			String docIndexStr = aXMLParser.getValueOf("DocumentIndex");
			// docIndex is reused as the DOCUMENTINDEX key of every TEXTVALUE update after the
			// procedure call.
			int docIndex=Integer.parseInt(docIndexStr);
			
			if(docIndexStr!=null){
			proc.setInt(3,docIndex);
			}else{
				proc.setNull(3,Types.INTEGER);
			}
			// local variables
			String iIndexId = null;
			String iIndexType = null;
			// text indexes collected for the separate TEXTVALUE update
			String iGIndexStr=new String();
			int iNoOfFields = 0;
			StringBuffer iIndexBuf = null;

			// The IndexId count drives the loop, and IndexType and IndexValue are read through the
			// same first/next cursor, so all three lists must appear in the same order and length.
			iNoOfFields = aXMLParser.getNoOfFields("IndexId");
			if (iNoOfFields > 0) {
				proc.setInt(4, iNoOfFields);
				iIndexBuf = new StringBuffer(255);
				// Example: id 5 of type S with value abc, then id 7 of type T with value long
				// text, gives 5 Char255 abc Char252 7 Char255 space Char252 for the procedure, and
				// 7 Char255 long text Char252 in iGIndexStr.
				iIndexId = aXMLParser.getFirstValueOf("IndexId");
				iIndexBuf.append(iIndexId);
				iIndexBuf.append(JTSConstant.Char255);
				iIndexType = aXMLParser.getFirstValueOf("IndexType");
				// The type comparison trims and ignores case, so t and T both take the text path.
				if (iIndexType.trim().equalsIgnoreCase("T")) {
					iIndexBuf.append(" ");
					iGIndexStr +=iIndexId;
					iGIndexStr += JTSConstant.Char255;
					iGIndexStr +=aXMLParser.getFirstValueOf("IndexValue");
					iGIndexStr +=JTSConstant.Char252;					

				} else {
					iIndexBuf.append((aXMLParser.getFirstValueOf("IndexValue")));
				}
				iIndexBuf.append(JTSConstant.Char252);
				for (int i = 1; i < iNoOfFields; i++) {
					iIndexId = aXMLParser.getNextValueOf("IndexId");
					iIndexBuf.append(iIndexId);
					iIndexBuf.append(JTSConstant.Char255);
					iIndexType = aXMLParser.getNextValueOf("IndexType");
					if (iIndexType.trim().equalsIgnoreCase("T")) {
						iIndexBuf.append(" ");
						iGIndexStr +=iIndexId;
						iGIndexStr += JTSConstant.Char255;
						iGIndexStr += aXMLParser.getNextValueOf("IndexValue");
						iGIndexStr +=JTSConstant.Char252;

					} else {
						iIndexBuf
								.append((aXMLParser.getNextValueOf("IndexValue")));
					}
					iIndexBuf.append(JTSConstant.Char252);
				}

				proc.setString(5, iIndexBuf.toString());
				
			} else {
				// With no IndexId fields, both the count and the packed list are sent as NULL.
				proc.setNull(4, Types.INTEGER);
				proc.setNull(5, Types.LONGVARCHAR);
			}
			proc.setString(6, "Y");
			// Parameter 7 returns the status; 10 and 11 return the lock holder and lock message
			// read below.
			proc.registerOutParameter(7, Types.INTEGER);
			String cssdatetime = aXMLParser.getValueOf("CurrentDateTime");
			// An empty CurrentDateTime is sent as NULL rather than as an empty string.
			if (!cssdatetime.equals("")) {
				proc.setString(8, cssdatetime);
			} else {
				proc.setNull(8, Types.CHAR);
			}

			String rightsFlag = aXMLParser.getValueOf("RightsFlag");
			// An empty RightsFlag defaults to Y; otherwise the trimmed request value is sent.
			if (rightsFlag.equals("")) {
				proc.setString(9, "Y");
			} else {
				proc.setString(9, rightsFlag.trim());
			}
			
			proc.registerOutParameter(10, Types.INTEGER);
			proc.registerOutParameter(11, Types.CHAR);
			// The query timeout is looked up per cabinet name from the server properties.
			proc.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(aXMLParser.getValueOf("CabinetName")));
			proc.execute();

			omOutputBuffer = new StringBuffer(500);
			omOutputBuffer.append(aXMLGenerator
					.createOutputFile("NGOAddGlobalIndexToDocument"));
			// Status
			int iStatus = 0;
			iStatus = proc.getInt(7);
			omOutputBuffer
					.append(aXMLGenerator.writeValueOf("Status", String.valueOf(iStatus)));
			// Status

			// lock related status codes
			if ((iStatus == -50021)
					|| (iStatus == -50026)
					|| (iStatus == -50147)
					|| (iStatus == -50192)) {
				// For these four lock statuses, the response also carries the lock holder and
				// message; a non-null lock message replaces the looked-up error text.
				int iLockedByUser = 0;
				// LockedByUser
				iLockedByUser = proc.getInt(10);
				omOutputBuffer.append(aXMLGenerator.writeValueOf(
						"LockByUser", String.valueOf(iLockedByUser)));
				// LockedByUser
				// LockMsg
				String iLockMsg = null;
				iLockMsg = proc.getString(11);
				omOutputBuffer.append(aXMLGenerator.writeValueOf("LockMessage", iLockMsg));
				// LockMsg
				// Error
				if (iLockMsg == null) {
					omOutputBuffer.append(aXMLGenerator.writeValueOf("Error",
							JTSDBError.getMessage(iStatus, aConnection,userDbId)));
				} else {
					omOutputBuffer
							.append(aXMLGenerator.writeValueOf("Error", iLockMsg));
				}
				// Error
			} else if (iStatus < 0) {
				omOutputBuffer.append(aXMLGenerator.writeValueOf("Error",
						JTSDBError.getMessage(iStatus, aConnection,userDbId)));
			}
			omOutputBuffer
					.append(aXMLGenerator.closeOutputFile("NGOAddGlobalIndexToDocument"));
			// Closing and nulling proc here keeps the finally block from closing it a second time.
			proc.close();
			proc = null;
			// The text update runs only if at least one T entry was collected and the procedure
			// returned 0; a lock or error status leaves PDBTEXTGLOBALINDEX untouched.
			if(!iGIndexStr.equals("") && iStatus==0){
				
				StringTokenizer gIdx=new StringTokenizer(iGIndexStr,JTSConstant.Char252);
				StringTokenizer pIdx=null;
			    int DFIndex=0;
			    String textValue="";
			    PreparedStatement prStmt;
			    prStmt=aConnection.prepareStatement("UPDATE PDBTEXTGLOBALINDEX SET TEXTVALUE = ? WHERE " +
				  "DOCUMENTINDEX = ?  AND DATAFIELDINDEX = ?");
			    
			    try {
			    while(gIdx.hasMoreTokens()){
			    	// Each entry splits on Char255 into data field index and text. StringTokenizer
			    	// skips empty tokens, so an entry with empty text yields only the index, and
			    	// textValue stays empty.
			    	pIdx=new StringTokenizer(gIdx.nextToken(),JTSConstant.Char255);
			    	textValue="";
			    	if(pIdx.hasMoreTokens())
			    		DFIndex=Integer.parseInt(pIdx.nextToken());
			    	if(pIdx.hasMoreTokens())
			    		textValue=pIdx.nextToken();
			    	// Non-empty text is bound as a character stream sized to its length; empty
			    	// text is stored as a CLOB NULL.
			    	if(!textValue.equals(""))
			    	    prStmt.setCharacterStream(1, new StringReader(textValue), textValue.length());
			    	else
			    	    prStmt.setNull(1, Types.CLOB);
			    	prStmt.setInt(2, docIndex);
	                prStmt.setInt(3, DFIndex);
	                prStmt.executeUpdate();
			    }
				
			    } finally {
				// Closes the statement even when an update throws; the exception still reaches the
				// outer catch blocks.
				if(prStmt!=null){
					prStmt.close();
					prStmt=null;
				}
			    }
			}
			

		} catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			nReturnValue = SQLEXCEP_RETURN_VALUE;
			// With vendor code 0, only SQL state 08S01 gets a message built from JTSSQLError;
			// other states leave errorMsg null.
			if (e.getErrorCode() == 0) {
				String stateString = e.getSQLState();
				if (stateString.equalsIgnoreCase("08S01"))
					errorMsg = new JTSSQLError(stateString).getMessage()
							+ "(SQL State : " + stateString + ")";
			} else
				errorMsg = e.getMessage();

		} catch (NumberFormatException e) {
			nReturnValue = CASTEXCEP_RETURN_VALUE;
		} catch (NullPointerException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			nReturnValue = NULLPOINT_RETURN_VALUE;
		} catch (Exception e) {
			nReturnValue = EXCEP_RETURN_VALUE;
			errorMsg = e.toString();
		} catch (java.lang.Error e) {
			nReturnValue = EXCEP_RETURN_VALUE;
			errorMsg = e.toString();
		} finally {
			try {
				if (proc != null) {
					proc.close();
					proc = null;
				}
			} catch (Exception e) {
			}

			// Throwing here replaces the normal return, so the caller gets either the complete XML
			// or a JTSException.
			if (nReturnValue != 0) {
				throw new JTSException(nReturnValue, errorMsg);
			}

		}
		return omOutputBuffer.toString();
	}
}
