/*
 * Runs the PRTGenerateMakerCheckerReport stored procedure with filter values read from the request
 * XML and turns the cursor it returns into an XML response. Each request field maps to a fixed
 * input position, and an empty value is bound as SQL NULL. The integer out parameter is the
 * status: when it is negative only an Error element is written, otherwise a ReportData element
 * lists the column names and then one Rows element per cursor row. Every failure is turned into a
 * JTSException with a numeric code, thrown from the finally block only after the cursor and
 * statement are closed.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class NGOGenerateMakerCheckerReport extends NGOServerInterface {

	@SuppressWarnings("deprecation")
	public String execute(Connection con, XMLParser xmlParserData,
			XMLGenerator xmlGen) throws JTSException {
		StringBuffer strBuff = null;
		CallableStatement cstmt = null;
		int errCode = 0;
		String errDesc = null;
		ServerProperty srvProp = null;
		ResultSet rs = null;
		String[] columnIndexToMap = null;
		try {
			// Positions 1 to 14 are inputs bound below in this order, 15 is the integer status and
			// 16 is the result cursor.
			cstmt = con
					.prepareCall("{call PRTGenerateMakerCheckerReport(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)}");
			String cabinetName = xmlParserData.getValueOf("CabinetName");
			int userId = Integer.parseInt(xmlParserData.getValueOf("UserDBId"));
			cstmt.setInt(1, userId);
			cstmt.setString(2, DatabaseTransactionServer.hostName);
			// For each optional filter an empty value is bound as a typed NULL rather than an
			// empty string; the one variable Makers is reused for every field.
			String Makers = xmlParserData.getValueOf("MakersList");
			if (Makers.equals(""))
				cstmt.setNull(3, Types.VARCHAR);
			else
				cstmt.setString(3, Makers);
			Makers = xmlParserData.getValueOf("CheckersList");
			if (Makers.equals(""))
				cstmt.setNull(4, Types.VARCHAR);
			else
				cstmt.setString(4, Makers);

			Makers = xmlParserData.getValueOf("OperationIdList");
			if (Makers.equals(""))
				cstmt.setNull(5, Types.VARCHAR);
			else
				cstmt.setString(5, Makers);
			Makers = xmlParserData.getValueOf("MakerOperation");
			if (Makers.equals(""))
				cstmt.setNull(6, Types.VARCHAR);
			else
				cstmt.setString(6, Makers);
			Makers = xmlParserData.getValueOf("CheckerOperation");
			if (Makers.equals(""))
				cstmt.setNull(7, Types.VARCHAR);
			else
				cstmt.setString(7, Makers);
			Makers = xmlParserData.getValueOf("RequestDateFrom");
			if (!Makers.equals(""))
				cstmt.setString(8, Makers);
			else
				cstmt.setNull(8, Types.CHAR);

			Makers = xmlParserData.getValueOf("RequestDateTo");
			if (!Makers.equals(""))
				cstmt.setString(9, Makers);
			else
				cstmt.setNull(9, Types.CHAR);

			Makers = xmlParserData.getValueOf("ActionDateFrom");
			if (!Makers.equals(""))
				cstmt.setString(10, Makers);
			else
				cstmt.setNull(10, Types.CHAR);

			Makers = xmlParserData.getValueOf("ActionDateTo");
			if (!Makers.equals(""))
				cstmt.setString(11, Makers);
			else
				cstmt.setNull(11, Types.CHAR);

			// NoOfDays must fit a short, so "abc" or "40000" throws NumberFormatException, which
			// is reported below as -1012.
			Makers = xmlParserData.getValueOf("NoOfDays");
			if (Makers.equalsIgnoreCase(""))
				cstmt.setNull(12, Types.SMALLINT);
			else
				cstmt.setShort(12, Short.parseShort(Makers));
			Makers = xmlParserData.getValueOf("StateList");
			if (Makers.equals(""))
				cstmt.setNull(13, Types.VARCHAR);
			else
				cstmt.setString(13, Makers);

			Makers = xmlParserData.getValueOf("Operator");
			if (Makers.equals(""))
				cstmt.setNull(14, Types.VARCHAR);
			else
				cstmt.setString(14, Makers);

			cstmt.registerOutParameter(15, Types.INTEGER);
			// The cursor type comes from the Oracle JDBC driver, and getObject(16) later reads
			// this parameter back as a ResultSet.
			cstmt.registerOutParameter(16, oracle.jdbc.OracleTypes.CURSOR);

			srvProp = ServerProperty.getReference();
			// The timeout is looked up for the cabinet named in the request.
			cstmt.setQueryTimeout(srvProp.getQueryTimeout(cabinetName));

			cstmt.execute();
			// The status is read before anything else because a negative value means the cursor is
			// not read at all.
			int MainCode = cstmt.getInt(15);
			/*
			 * Create output xml
			 */
			strBuff = new StringBuffer(500);
			strBuff.append(xmlGen.createOutputFile("NGOGenerateMakerCheckerReport"));
			strBuff.append(xmlGen.writeValueOf("Status", String.valueOf(MainCode)));
			
			if (MainCode < 0) {
				strBuff.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(MainCode, con, userId)));
			} else {
				strBuff.append("<ReportData>");
				
				ResultSetMetaData md = null;
				int colCount = 0;
				rs = (ResultSet) cstmt.getObject(16);
				md = rs.getMetaData();
				colCount = md.getColumnCount();
				if (md != null) {
					strBuff.append("<Columns>");
					// Column names are kept by position so that each row value can be written
					// under its column's name as the element name.
					columnIndexToMap = new String[colCount];
					for (int i = 0; i < colCount; i++) {
						columnIndexToMap[i] = md.getColumnName(i + 1);
						strBuff.append(xmlGen.writeValueOf("Column",
								md.getColumnName(i + 1)));
					}
					strBuff.append("</Columns>");
				}
				/*
				 * Create data part of output xml
				 */
				String strFieldValue = "";
				while (rs.next()) {
					strBuff.append("<Rows>");
					for (int i = 0; i < colCount; i++) {
						// String.valueOf turns a SQL NULL into the text "null", which is written
						// as an empty value; a stored value spelled "null" in any case is emptied
						// the same way.
						strFieldValue = String.valueOf(rs.getObject(i + 1)).trim();
						if (strFieldValue.equalsIgnoreCase("null"))
							strFieldValue = "";
						else
							strFieldValue = strFieldValue.trim();
						strBuff.append(xmlGen.writeValueOf(columnIndexToMap[i],strFieldValue));
					}
					strBuff.append("</Rows>");
				}
				strBuff.append("</ReportData>");
			}

			strBuff.append(xmlGen.closeOutputFile("NGOGenerateMakerCheckerReport"));

			// Only the local reference is cleared here; the connection itself is not closed.
			con = null;
			errDesc = null;
		}
		/*
		 * General exceptions
		 */

		catch (SQLException sqle) {
			// When the driver gives no vendor error code, the message comes from JTSSQLError for
			// the SQLState with that state appended; otherwise the driver's own message is used.
			DatabaseTransactionServer.errorlog.debug("", sqle);
			errCode = -1003;
			if (sqle.getErrorCode() == 0)
				errDesc = new JTSSQLError(sqle.getSQLState()).getMessage()+ "(SQL State : " + sqle.getSQLState() + ")";
			else
				errDesc = sqle.getMessage();
		} catch (NumberFormatException nfe) {
			// A non-numeric UserDBId or NoOfDays lands here, and no description is set.
			DatabaseTransactionServer.errorlog.debug("", nfe);
			errCode = -1012;
		} catch (NullPointerException npe) {
			DatabaseTransactionServer.errorlog.debug("", npe);
			errCode = -1001;
			errDesc = "Invalid license information";
		} catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			errCode = -1000;
			errDesc = e.toString();
		} catch (Error err) {
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000;
			errDesc = err.toString();
		} finally {
			// Close failures are ignored so they cannot replace the error recorded above, and the
			// JTSException is raised only after both resources are closed.
			try {
				if (rs != null)
					rs.close();
				
				if (cstmt != null)
					cstmt.close();
			} catch (Exception e) {
			}

			if (errCode != 0) {
				throw new JTSException(errCode, errDesc);
			}
		}
		// This is reached only when no handler set errCode, so strBuff has been built.
		return strBuff.toString();
	}
}
