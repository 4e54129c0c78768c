/*
 * Runs a document replication request that has no volume block input. execute binds six numeric
 * request values as inputs 1 to 6 of a stored procedure call and registers fifteen outputs. It
 * runs the call under the cabinet's query timeout and turns the status and outputs into response
 * XML. Failures caught in the method are logged, the statement is closed, and a JTSException with
 * a code is thrown in place of a response.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISReplicateDocument extends NGOServerInterface
{
	/**
	 * Each call prepares, runs and closes its own statement on the given connection, and returns
	 * the response text only when nothing was thrown.
	 */
	public String execute(Connection con,XMLParser xmlParserObject,XMLGenerator xmlGeneratorObject) throws JTSException
	{
		// Local declarations
		int errCode = 0;
                String errDesc = null;
		String cabinetName = null;
                StringBuffer outputXmlString = null;
		CallableStatement cstmt = null;
		int status,queryTimeout;

		try // start of try for exception
		{
			// The cabinet name is used only to choose the query timeout below.
			cabinetName = xmlParserObject.getValueOf("CabinetName");
			// Prepare the callable statement for execution
			cstmt = con.prepareCall("{call ISOraDocPkg.DBReplicateDocument(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			// The setter indexes must match the procedure's input order. A value that does not
			// parse, or overflows short or int, raises NumberFormatException and the request fails
			// with -1012.
			cstmt.setShort(1,Short.parseShort(xmlParserObject.getValueOf("VolumeIndex")));
			cstmt.setInt(2,Integer.parseInt(xmlParserObject.getValueOf("DocumentIndex")));
			cstmt.setShort(3,Short.parseShort(xmlParserObject.getValueOf("ReplicationSite")));
			cstmt.setShort(4,Short.parseShort(xmlParserObject.getValueOf("CheckLock")));
			cstmt.setInt(5,Integer.parseInt(xmlParserObject.getValueOf("UserId")));
			cstmt.setShort(6,Short.parseShort(xmlParserObject.getValueOf("ProcessId")));
			// Outputs run from 7 to 21, and the getters below read them by these same indexes.
			cstmt.registerOutParameter(7,Types.INTEGER);
			cstmt.registerOutParameter(8,Types.CHAR);
			cstmt.registerOutParameter(9,Types.INTEGER);
			cstmt.registerOutParameter(10,Types.INTEGER);
			cstmt.registerOutParameter(11,Types.CHAR);
			cstmt.registerOutParameter(12,Types.CHAR);
			cstmt.registerOutParameter(13,Types.SMALLINT);
			cstmt.registerOutParameter(14,Types.CHAR);
			cstmt.registerOutParameter(15,Types.SMALLINT);
			cstmt.registerOutParameter(16,Types.CHAR);
			cstmt.registerOutParameter(17,Types.CHAR);
			cstmt.registerOutParameter(18,Types.SMALLINT);
			cstmt.registerOutParameter(19,Types.INTEGER);
			cstmt.registerOutParameter(20,Types.INTEGER);
			cstmt.registerOutParameter(21,Types.SMALLINT);


			// Execute the stored procedure
			queryTimeout = ServerProperty.getReference().getQueryTimeout(cabinetName);
			// The timeout is in seconds, and zero places no limit on the call.
			cstmt.setQueryTimeout(queryTimeout);
			cstmt.execute ();

			outputXmlString = new StringBuffer(500);
			// Generate the XML document containing the remaining parameters to be sent back to the client
			outputXmlString.append(xmlGeneratorObject.createOutputFile("NGOISReplicateDocument"));

			// Fetch the status from the callable statement
			status = cstmt.getInt(19);
			// The status is read from position 19 but written ahead of the other values. A
			// non-zero status adds an Error element with the matching message and still returns
			// every output.
			outputXmlString.append(xmlGeneratorObject.writeValueOf("Status",String.valueOf(status)));
			if(status != 0)
				outputXmlString.append(xmlGeneratorObject.writeValueOf("Error",JTSDBError.getMessage(status)));

			// Write the values of the out parameters
			outputXmlString.append(xmlGeneratorObject.writeValueOf("VolBlockIndex",String.valueOf(cstmt.getInt(7))));
			// Each getString is checked with wasNull straight away, because wasNull describes only
			// the last value read. NULL becomes null, and other CHAR values are trimmed of
			// padding.
			String volBlockPath = cstmt.getString(8);
			outputXmlString.append(xmlGeneratorObject.writeValueOf("VolBlockPath",cstmt.wasNull()?null:volBlockPath.trim()));
			outputXmlString.append(xmlGeneratorObject.writeValueOf("DocumentOffset",String.valueOf(cstmt.getInt(9))));
			outputXmlString.append(xmlGeneratorObject.writeValueOf("DocumentSize",String.valueOf(cstmt.getInt(10))));
			String docFlag = cstmt.getString(11);
			outputXmlString.append(xmlGeneratorObject.writeValueOf("DocumentFlag",cstmt.wasNull()?null:docFlag.trim()));
			String siteAddress = cstmt.getString(12);
			outputXmlString.append(xmlGeneratorObject.writeValueOf("SiteAddress",cstmt.wasNull()?null:siteAddress.trim()));
			outputXmlString.append(xmlGeneratorObject.writeValueOf("PortId",String.valueOf(cstmt.getShort(13))));
			String volumeName = cstmt.getString(14);
			outputXmlString.append(xmlGeneratorObject.writeValueOf("VolumeName",cstmt.wasNull()?null:volumeName.trim()));
			outputXmlString.append(xmlGeneratorObject.writeValueOf("VolBlockSize",String.valueOf(cstmt.getShort(15))));
			String replicateType = cstmt.getString(16);
			// A NULL replicate type is written as an empty string, while the other NULL strings
			// are written as null.
			outputXmlString.append(xmlGeneratorObject.writeValueOf("ReplicateType",cstmt.wasNull()?"":replicateType.trim()));
			String userIndex = cstmt.getString(17);
			outputXmlString.append(xmlGeneratorObject.writeValueOf("UserIndex",cstmt.wasNull()?null:userIndex.trim()));
			// HomeSite comes from position 18, while LockByUser and ProcessId come from 20 and 21;
			// position 19 holds the status read earlier.
			outputXmlString.append(xmlGeneratorObject.writeValueOf("HomeSite",String.valueOf(cstmt.getShort(18))));
			outputXmlString.append(xmlGeneratorObject.writeValueOf("LockByUser",String.valueOf(cstmt.getInt(20))));
			outputXmlString.append(xmlGeneratorObject.writeValueOf("ProcessId",String.valueOf(cstmt.getShort(21))));
			outputXmlString.append(xmlGeneratorObject.closeOutputFile("NGOISReplicateDocument"));
		} // end of try for exception
		catch(SQLException sqlExp)
		{
			ErrorLogger.getError(sqlExp);
			// SQL failures become code -1003 with the driver's message.
			errCode = -1003;
			errDesc = sqlExp.getMessage();
		} // end of catch(SQLException)
		catch(NumberFormatException numExp)
		{
			ErrorLogger.getError(numExp);
			// A parse failure carries code -1012 and a null description.
			errCode = -1012;
		} // end of catch(NumberFormatException numExp)
		catch(NullPointerException npExp)
		{
			ErrorLogger.getError(npExp);
			errCode = -1001;
		} // end of catch(NullPointerException)
		catch(Exception exp)
		{
			// The specific catches come first, so only exceptions they did not match reach this
			// -1000 case.
			ErrorLogger.getError(exp);
			errCode = -1000;
			errDesc = exp.toString();
		} // end of catch(Exception)
		catch(Error err)
		{
			ErrorLogger.getError(err);
			errCode = -1000;
			errDesc = err.toString();
		} // end of catch(Error err)
		finally
		{
			// The close runs before the rethrow so the statement is released on every path. A
			// close failure is ignored so the original error code survives.
			try
			{
			// to close statement
			if( cstmt != null )
			{
				cstmt.close();
				cstmt = null;
				}
			}
			catch(SQLException ignored){}
			// Any non-zero code leaves the method here, so the return below runs only after a
			// complete response has been built.
			if(errCode != 0)
				throw new JTSException(errCode, errDesc);
		} //end of finally
		return(outputXmlString.toString());
	} // end of execute method
} // end of class
