/*
 * Records one audit-trail entry. execute binds thirteen request values to the
 * PRTGenerateAuditTrail database function, reads the status code from its first result row, and
 * writes that code into the XML response. It commits only when the status is not negative. Empty
 * request values are passed as SQL NULL of the matching type, and numeric ones are trimmed before
 * parsing. Any failure becomes a JTSException with a numeric code instead of a response.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * @purpose To insert Audit Trail details into the database through a
 *          function.
 */
public class NGOGenerateAuditTrail extends NGOServerInterface
{

	/**
	 * Parameter positions are fixed, so each bind index must match the order of the function's
	 * placeholders. Auto-commit is off so the function's work can be discarded.
	 */
	public String execute(Connection con, XMLParser inputParser, XMLGenerator outputGenerator) throws JTSException
	{
		int retCode = 0;
		int errorCode = 0;
		String outputResponse = null;
		String paramActionId = null;
		String paramCategory = null;
		String paramActiveObjectId = null;
		String paramActiveObjectType = null;
		String paramSubsdiaryObjectId = null;
		String paramSubsdiaryObjectType = null;
		String paramComment = null;
		String paramCurrentDateTime = null;
		String paramUserIndex = null;
		String paramOldValue = null;
		String paramNewValue = null;
		String paramUserDBId = null;
		StringBuffer outData = null;
		ResultSet resultSet = null;
		PreparedStatement callAPI = null;

		try
		{
			con.setAutoCommit(false);

			callAPI = con.prepareStatement("Select PRTGenerateAuditTrail(?,?,?,?,?,?,?,?,?,?,?,?,?)");

			paramUserDBId = inputParser.getValueOf("UserDBId");
			// Unlike the other inputs, UserDBId has no NULL fallback. An empty or non-numeric
			// value throws NumberFormatException, which lands in the general handler as -1000.
			callAPI.setInt(1, Integer.parseInt(paramUserDBId));

			//ServerIP Address.
			callAPI.setString(2, DatabaseTransactionServer.hostName);

			paramActionId = inputParser.getValueOf("ActionId");
			if(paramActionId.equals("")){
				callAPI.setNull(3, Types.INTEGER);
			}else{
				// Trimmed first so spaces around a number do not make parsing fail; the other
				// numeric inputs do the same.
				callAPI.setInt(3, Integer.parseInt(paramActionId.trim()));
			}

			paramCategory = inputParser.getValueOf("Category");
			if(paramCategory.equals("")){
				callAPI.setNull(4, Types.CHAR);
			}else{
				callAPI.setString(4, paramCategory);
			}

			paramActiveObjectId = inputParser.getValueOf("ActiveObjectId");
			if(paramActiveObjectId.equals("")){
				callAPI.setNull(5, Types.INTEGER);
			}else{
				callAPI.setInt(5, Integer.parseInt(paramActiveObjectId.trim()));
			}

			paramActiveObjectType = inputParser.getValueOf("ActiveObjectType");
			if(paramActiveObjectType.equals("")){
				callAPI.setNull(6, Types.CHAR);
			}else{
				callAPI.setString(6, paramActiveObjectType);
			}

			paramSubsdiaryObjectId = inputParser.getValueOf("SubsdiaryObjectId");
			if(paramSubsdiaryObjectId.equals("")){
				callAPI.setNull(7, Types.INTEGER);
			}else{
				callAPI.setInt(7, Integer.parseInt(paramSubsdiaryObjectId.trim()));
			}

			paramSubsdiaryObjectType = inputParser.getValueOf("SubsdiaryObjectType");
			if(paramSubsdiaryObjectType.equals("")){
				callAPI.setNull(8, Types.CHAR);
			}else{
				callAPI.setString(8, paramSubsdiaryObjectType);
			}

			paramComment = inputParser.getValueOf("Comment");
			if(paramComment.equals("")){
				callAPI.setNull(9, Types.CHAR);
			}else{
				callAPI.setString(9, paramComment);
			}

			paramCurrentDateTime = inputParser.getValueOf("CurrentDateTime");
			if(paramCurrentDateTime.equals("")){
				callAPI.setNull(10, Types.CHAR);
			}else{
				callAPI.setString(10, paramCurrentDateTime);
			}

			paramUserIndex = inputParser.getValueOf("UserIndex");
			if(paramUserIndex.equals("")){
				callAPI.setNull(11, Types.INTEGER);
			}else{
				callAPI.setInt(11, Integer.parseInt(paramUserIndex.trim()));
			}

			paramOldValue = inputParser.getValueOf("OldValue");
			if(paramOldValue.equals("")){
				callAPI.setNull(12, Types.CHAR);
			}else{
				callAPI.setString(12, paramOldValue);
			}

			paramNewValue = inputParser.getValueOf("NewValue");
			if(paramNewValue.equals("")){
				callAPI.setNull(13, Types.CHAR);
			}else{
				callAPI.setString(13, paramNewValue);
			}

			callAPI.execute();

			// Reset to -1 so a call that returns no row is treated as a failure and rolled back.
			// The response then holds no Status.
			retCode = -1;
			outData = new StringBuffer(100);
			String logName = new String("NGOGenerateAuditTrail");
			outData.append(outputGenerator.createOutputFile(logName));
			resultSet = callAPI.getResultSet();
			if(resultSet != null && resultSet.next()){
				// Column 1 of the first row is the status, and a negative one also gets an Error
				// text from JTSDBError.
				retCode = Integer.parseInt(resultSet.getString(1).trim());
				outData.append(outputGenerator.writeValueOf("Status",String.valueOf(retCode)));
				if(retCode<0)
					outData.append(outputGenerator.writeValueOf("Error", JTSDBError.getMessage(retCode)));				
			}
			outData.append(outputGenerator.closeOutputFile("NGOGenerateAuditTrail"));
			// Only a non-negative status keeps the inserted entry.
			if (retCode >= 0) {
				con.commit();
			} else {
				con.rollback();
			}
		} catch (SQLException exp)
		{
			DatabaseTransactionServer.errorlog.debug("", exp);
			errorCode = -1003;
			outputResponse = exp.getMessage();
		} catch (NullPointerException nullExp)
		{
			DatabaseTransactionServer.errorlog.debug("", nullExp);
			errorCode = -1001;
		} catch (Exception exp)
		{
			DatabaseTransactionServer.errorlog.debug("", exp);
			errorCode = -1000;
			outputResponse = exp.toString();
		} catch (Error e)
		{
			DatabaseTransactionServer.errorlog.debug("", e);
			errorCode = -1000;
			outputResponse = e.toString();
		} finally
		{
			try
			{
				// Runs on every path. After a commit it has nothing left to undo, and on failure
				// it discards the function's work. Errors during this cleanup are ignored and do
				// not change errorCode.
				con.rollback();
				if (callAPI != null)
				{
					callAPI.close();
				}
			} catch (Exception exp)
			{}

			if (errorCode != 0)
			{
				// The message is printed to standard error before the exception is thrown, and the
				// exception replaces the normal return.
				System.err.println("errorMsg :" + outputResponse);
				throw new JTSException(errorCode, outputResponse);
			}
		}
		return outData.toString();
	}
}
