/*
 * Adds field definitions to an existing data definition by calling the PRTAddFieldListToDDI stored
 * procedure with 14 parameters, then turns the procedure's result sets into an XML reply. Each
 * input Field element is flattened into one record: its values are separated by
 * JTSConstant.Char255 and the record ends with JTSConstant.Char252. Records are packed into string
 * chunks that fill parameters 5 to 14 in order. After execution, the first result set gives a
 * status, the second the data definition header and the third its field list. The statement is
 * closed before any failure is rethrown as a JTSException code.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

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

public class NGOAddFieldToDataDefinition extends NGOServerInterface {
	
	
	@Override
	public String execute(Connection con,XMLParser sXMLParser,XMLGenerator sXMLGenerator) throws JTSException {
		
		CallableStatement proc = null;
		ResultSet  res = null;

		int mainCode = 0;
		String subCode = null;
		StringBuffer outputXml = null;

		try {
			// The 14 placeholders are: user DB id, host name, data definition index, field count,
			// then ten chunk parameters (5 to 14) for packed field records. Throughout the method,
			// i tracks the next placeholder still to be bound.
			String query="exec PRTAddFieldListToDDI ?,?,?,?,?,?,?,?,?,?,?,?,?,?";

			proc = con.prepareCall(query);
			int i =1;

			String s = null;
			int userDBId = Integer.parseInt(sXMLParser.getValueOf("UserDBId"));
			proc.setInt(i++, userDBId);
			proc.setString(i++,DatabaseTransactionServer.hostName);
			s = sXMLParser.getValueOf("DataDefIndex");

			// An empty DataDefIndex is sent as SQL NULL. A non-numeric value throws
			// NumberFormatException, which is reported as -1012.
			if (s.equals(""))
				proc.setNull(i++, java.sql.Types.INTEGER);
			else
				proc.setInt(i++, Integer.parseInt(s));

			int fieldCount = sXMLParser.getNoOfFields("Field");

			// With no Field elements the count is sent as NULL and the packing block is skipped,
			// so the trailing loop sets all ten chunk parameters to NULL.
			if (fieldCount > 0)
				proc.setInt(i++, fieldCount);
			else
				proc.setNull(i++, Types.INTEGER);

			if (fieldCount > 0) {

                outputXml = new StringBuffer(255);
                // prevIndex and currIndex bound the current Field element in the parser. currIndex
                // carries over between iterations, so each search starts after the previous
                // Field's end.
                int prevIndex = 0, currIndex = 0;
                int outputXmlLength = outputXml.length();

                StringBuffer sInputFields = null;

                for (int fc = 0; fc < fieldCount; fc++) {
                    sInputFields = new StringBuffer(50);
                    prevIndex = sXMLParser.getStartIndex("Field", currIndex, 0);
                    currIndex = sXMLParser.getEndIndex("Field", prevIndex, 0);

                    // Values are appended in a fixed order: IndexId, IndexName, IndexType,
                    // IndexLength, IndexFlag, IndexAttribute, UsefulInfoFlag, UsefulInfoSize,
                    // UserUpdatable, Pickable.
                    sInputFields.append(sXMLParser.getValueOf("IndexId", prevIndex, currIndex));
                    sInputFields.append(JTSConstant.Char255);
                    sInputFields.append(sXMLParser.getValueOf("IndexName", prevIndex, currIndex));
                    sInputFields.append(JTSConstant.Char255);
                    sInputFields.append(sXMLParser.getValueOf("IndexType", prevIndex, currIndex));
                    sInputFields.append(JTSConstant.Char255);
                    sInputFields.append(sXMLParser.getValueOf("IndexLength", prevIndex, currIndex));
                    sInputFields.append(JTSConstant.Char255);
                    sInputFields.append(sXMLParser.getValueOf("IndexFlag", prevIndex, currIndex));
                    sInputFields.append(JTSConstant.Char255);
                    sInputFields.append(sXMLParser.getValueOf("IndexAttribute", prevIndex, currIndex));
                    sInputFields.append(JTSConstant.Char255);
                    sInputFields.append(sXMLParser.getValueOf("UsefulInfoFlag", prevIndex, currIndex));
                    sInputFields.append(JTSConstant.Char255);
                    sInputFields.append(sXMLParser.getValueOf("UsefulInfoSize", prevIndex, currIndex));
                    sInputFields.append(JTSConstant.Char255);
					// An empty UserUpdatable value is replaced by the default Y.
					String sUserUpdatable=sXMLParser.getValueOf("UserUpdatable", prevIndex, currIndex).trim();
					if(sUserUpdatable==null || sUserUpdatable.equalsIgnoreCase(""))
						sUserUpdatable="Y";
					sInputFields.append(sUserUpdatable);
                    sInputFields.append(JTSConstant.Char255);
					// An empty Pickable value is replaced by the default N.
					String sPickable=sXMLParser.getValueOf("Pickable", prevIndex, currIndex).trim();
					if(sPickable==null || sPickable.equalsIgnoreCase(""))
						sPickable="N";
					sInputFields.append(sPickable);
                    // Char252 ends the record, so records packed into the same chunk stay
                    // distinguishable from one another.
                    sInputFields.append(JTSConstant.Char252);

					// Example: if the current chunk holds 240 characters and this record is 30,
					// then 270 exceeds 255. The chunk is sent as parameter i, and a new chunk
					// starts with this record, at length 30.
					int sInputFieldsLength = sInputFields.length();

                    // each parameter holds at most 255 characters of field data
                    if ((outputXmlLength + sInputFieldsLength) <= 255) {
                        outputXml.append(sInputFields);
                        outputXmlLength += sInputFieldsLength;
                    } else {
                        // Parameter 14 is kept for the final chunk, which is set after the loop.
                        // When i reaches 14, the loop stops, and the record in hand and any later
                        // Field elements are not added.
                        if (i == 14)
                            break;
                        proc.setString(i++, outputXml.toString());
                        outputXml = new StringBuffer(255);
                        outputXml.append(sInputFields);
                        outputXmlLength = sInputFieldsLength;
                    }
                }

                // Sends the last chunk, which may be partly filled, at index i (at most 14).
                proc.setString(i++, outputXml.toString());
            }

			// if some more columns are left
			// untouched, set them as null
			for (; i <= 14; i++) {
				// Every chunk placeholder not yet set gets NULL, so all 14 parameters are bound
				// before execute.
				proc.setNull(i, Types.CHAR);
			}

			// The timeout is looked up for the cabinet named in the request.
			int queryTimeOut = ServerProperty.getReference().getQueryTimeout(sXMLParser.getValueOf("CabinetName"));
			proc.setQueryTimeout(queryTimeOut);
			proc.execute();

            outputXml = new StringBuffer(500);

            outputXml.append(sXMLGenerator.createOutputFile("NGOAddFieldToDataDefinition"));

            int status = 0;
            res = proc.getResultSet();

            if (res != null) {

                // The first result set's first row carries the status. Zero means success, and any
                // non-zero status adds an Error message looked up for this user DB.
                if (res.next()) {
                    status = res.getInt(1);
                    outputXml.append(sXMLGenerator.writeValueOf("Status", String.valueOf(status)));
                }
                if (status != 0) {
                    outputXml.append(sXMLGenerator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
                }
                // The header and field result sets are read only when the status is not negative.
                // getMoreResults moves to the next result set and closes the current one.
                if (status >= 0 && proc.getMoreResults()) {
                    res = proc.getResultSet();
                    outputXml.append("<DataDefinition>\n");
                    if (res.next()) {
                        outputXml.append(sXMLGenerator.writeValueOf("DataDefIndex", res.getString(1)));
                        s = res.getString(2);
                        // wasNull is checked after getString, so a NULL column writes null instead
                        // of calling trim on a null string.
                        outputXml.append(sXMLGenerator.writeValueOf("DataDefName", res.wasNull() ? null : s.trim()));
                        s = res.getString(3);
                        outputXml.append(sXMLGenerator.writeValueOf("Comment", res.wasNull() ? null : s.trim()));
                        s = res.getString(4);
                        outputXml.append(sXMLGenerator.writeValueOf("Type", res.wasNull() ? null : s.trim()));
                        outputXml.append(sXMLGenerator.writeValueOf("GroupId", res.getString(5)));
                        s = res.getString(6);
                        outputXml.append(sXMLGenerator.writeValueOf("Extra", res.wasNull() ? null : s.trim()));
                    }

                    if (proc.getMoreResults()) {

                        res = proc.getResultSet();
                        outputXml.append("<Fields>\n");
                        // Each row of the third result set becomes one Field element, with columns
                        // 1 to 10 written in the order shown.
                        while (res.next()) {
                            outputXml.append("<Field>\n");
                            outputXml.append(sXMLGenerator.writeValueOf("IndexId", res.getString(1)));
                            s = res.getString(2);
                            outputXml.append(sXMLGenerator.writeValueOf("IndexName", res.wasNull() ? null : s.trim()));
                            s = res.getString(3);
                            outputXml.append(sXMLGenerator.writeValueOf("IndexType", res.wasNull() ? null : s.trim()));
                            outputXml.append(sXMLGenerator.writeValueOf("IndexLength", res.getString(4)));
                            s = res.getString(5);
                            outputXml.append(sXMLGenerator.writeValueOf("IndexFlag", res.wasNull() ? null : s.trim()));
                            s = res.getString(6);
                            outputXml.append(sXMLGenerator.writeValueOf("UsefulInfoFlag", res.wasNull() ? null : s.trim()));
                            outputXml.append(sXMLGenerator.writeValueOf("UsefulInfoSize", res.getString(7)));
                            outputXml.append(sXMLGenerator.writeValueOf("IndexAttribute", res.getString(8)));
							outputXml.append(sXMLGenerator.writeValueOf("UserUpdatable", res.getString(9)));
							outputXml.append(sXMLGenerator.writeValueOf("Pickable", res.getString(10)));
							outputXml.append("</Field>\n");
                        }
                        outputXml.append("</Fields>\n");
                    }
                    outputXml.append("</DataDefinition>\n");
                }
            }
            outputXml.append(sXMLGenerator.closeOutputFile("NGOAddFieldToDataDefinition"));
		} catch (SQLException sqlEx) {
			DatabaseTransactionServer.errorlog.debug("",sqlEx);
			mainCode = -1003;

			// A non-zero vendor error code makes the driver message the subcode. Otherwise only
			// SQL state 08S01 gets a text, so subCode stays null for other states.
			if (sqlEx.getErrorCode() != 0) {
				subCode = sqlEx.getMessage();
			} else {
				if (sqlEx.getSQLState().equalsIgnoreCase("08S01"))
					subCode = new JTSSQLError(sqlEx.getSQLState()).getMessage()+"(SQL State : "+sqlEx.getSQLState()+")";
			}
		} catch (NumberFormatException nFEx) {
			DatabaseTransactionServer.errorlog.debug("",nFEx);
			// Covers non-numeric numeric input such as UserDBId or DataDefIndex; no subcode is
			// set.
			mainCode = -1012;
		} catch (NullPointerException nPEx) {
			DatabaseTransactionServer.errorlog.debug("",nPEx);
			// A null reference anywhere in the try block ends up here, with no subcode.
			mainCode = -1001;
		} catch (Exception exc) {
			DatabaseTransactionServer.errorlog.debug("",exc);
			mainCode = -1000;
			subCode = exc.toString();
		} catch (Error err) {
			mainCode = -1000;
			subCode = err.toString();
		} finally {
			// Runs on every path. Close errors are swallowed so they cannot replace the result or
			// the pending error code.
			try {
				if (proc != null) {
					proc.close();
					proc = null;
				}
			} catch (Exception exc) {
			}
		}
		// The error is thrown only after cleanup. On success, outputXml holds the complete reply.
		if (mainCode != 0)
			throw new JTSException(mainCode, subCode);

		return outputXml.toString();
	}
}
