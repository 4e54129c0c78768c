/*
 * Calls PRTChangeGlobalIndex to change a global index's name, type, length, flag and pickable
 * setting. It returns an XML response with the status and, on success, one Field element per row
 * of the result cursor. Empty text values are sent as SQL NULL, and the server's unicode setting
 * is passed as a Y/N flag. Failures become negative codes, thrown as JTSException after the
 * statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOChangeGlobalIndex extends NGOServerInterface
{

	public NGOChangeGlobalIndex()
	{
	}


	/**
	 * Slots 8 and 9 are outputs (status and cursor). The other nine are inputs in the procedure's
	 * order.
	 */
	public String execute(Connection connection, XMLParser xmlparser, XMLGenerator xmlGenerator)
	throws JTSException
	{
		int errCode = 0;
		StringBuffer xmlBuff = null;
		String errmessage = null;

		CallableStatement cstmt = null;

		try
		{
			cstmt = connection.prepareCall("{call PRTChangeGlobalIndex(?,?,?,?,?,?,?,?,?,?,?)}");

			int userDBId = Integer.parseInt(xmlparser.getValueOf("UserDBId"));
			cstmt.setInt(1, userDBId);

			cstmt.setString(2, DatabaseTransactionServer.hostName);
			// IndexId and IndexLength are parsed with no empty check, so a blank value throws
			// NumberFormatException and ends as -1012.
			cstmt.setInt(3, Integer.parseInt(xmlparser.getValueOf("IndexId")));

			String indexName = xmlparser.getValueOf("IndexName");
			if (indexName.equals(""))
				cstmt.setNull(4, Types.CHAR);
			else
				cstmt.setString(4, indexName);

			String indexType = xmlparser.getValueOf("IndexType");
			if (indexType.equals(""))
				cstmt.setNull(5, Types.CHAR);
			else
				cstmt.setString(5, indexType);

			cstmt.setInt(6, Integer.parseInt(xmlparser.getValueOf("IndexLength")));

			String indexFlag = xmlparser.getValueOf("IndexFlag");
			if(indexFlag.equals(""))
				cstmt.setNull(7, Types.CHAR);
			else
				cstmt.setString(7, indexFlag);

			cstmt.registerOutParameter(8, Types.INTEGER); // Status
			cstmt.registerOutParameter(9,oracle.jdbc.OracleTypes.CURSOR); // Refcursor for return fields

			if(DatabaseTransactionServer.unicodeFlag)
				cstmt.setString(10, "Y");
			else
				cstmt.setString(10, "N");

			String pickable = xmlparser.getValueOf("Pickable");
			// Pickable defaults to N when empty. Otherwise only its first character is sent, so
			// "Yes" sends Y.
			cstmt.setString(11, String.valueOf( pickable.equals("")?'N':pickable.charAt(0) ));

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(xmlparser.getValueOf("CabinetName")));

			// No auto-commit change is made here, so the connection's current commit mode decides
			// when the change is committed.
			cstmt.execute();

			int rCode = cstmt.getInt(8);
			xmlBuff = new StringBuffer(500);
			xmlBuff.append(xmlGenerator.createOutputFile("NGOChangeGlobalIndex"));
			xmlBuff.append(xmlGenerator.writeValueOf("Status", String.valueOf(rCode)));

			String tmpStr = null;
			if (rCode < 0) 
			{
				xmlBuff.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(rCode, connection, userDBId)));
			}
			else 
			{
				ResultSet rs = (ResultSet) cstmt.getObject(9);
				// Every cursor row becomes one Field element, so several rows give several Field
				// blocks in row order.
				while (rs.next())
				{
					xmlBuff.append("<Field>\n"); 
					xmlBuff.append(xmlGenerator.writeValueOf("IndexId", String.valueOf(rs.getInt(1))));

					tmpStr = rs.getString(2);
					xmlBuff.append(xmlGenerator.writeValueOf("IndexName", (rs.wasNull())? null: tmpStr.trim()));

					tmpStr = rs.getString(3);
					// A NULL column writes a null value, as for IndexName. IndexFlag and Pickable
					// use a char ternary, so a NULL there writes U+0000.
					xmlBuff.append(xmlGenerator.writeValueOf("IndexType", (rs.wasNull())? null: String.valueOf(tmpStr.charAt(0))));

					xmlBuff.append(xmlGenerator.writeValueOf("IndexLength", String.valueOf(rs.getInt(4))));

					tmpStr = rs.getString(5);
					xmlBuff.append(xmlGenerator.writeValueOf("IndexFlag", String.valueOf((rs.wasNull())?0:tmpStr.charAt(0))));

					tmpStr = rs.getString(6);
					xmlBuff.append(xmlGenerator.writeValueOf("Pickable", String.valueOf((rs.wasNull())?0:tmpStr.charAt(0))));

					xmlBuff.append("</Field>\n");
				}
			rs.close();
			}
			xmlBuff.append(xmlGenerator.closeOutputFile("NGOChangeGlobalIndex"));
		} 
		catch (SQLException e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1003;
			errmessage = e.getMessage();
		} 
		catch (NumberFormatException e) {
			// Only the SQLException branch logs. The other branches just set the code, and -1012
			// and -1001 carry no message.
			errCode = -1012;
		} 
		catch (NullPointerException e) {
			errCode = -1001;
		} 
		catch (Exception e) {
			errCode = -1000;
			errmessage = e.toString();
		} 
		catch (Error e) {
			errCode = -1000;
			errmessage = e.toString();
		}
		finally {
			try {
				if (cstmt != null) {
					cstmt.close();
					cstmt = null;
				}
			} 
			catch (Exception e) {
			}

			if (errCode != 0) {
				throw new JTSException(errCode, errmessage);
			}
		}
		
		// Reached only when errCode is 0, so xmlBuff has been built.
		return xmlBuff.toString();
	}

}
