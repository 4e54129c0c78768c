/*
 * Looks up the numeric index of a data definition by its name through the database function
 * PRTGetDataDefIdForName, and returns the answer as XML. The request supplies UserDBId and
 * DataDefName, and the server host name is bound between them. The function returns one delimited
 * string: the first token is a status and the second is the index. Work is committed when the
 * status is zero or more and rolled back otherwise. Any failure is logged and rethrown as a
 * JTSException with a numeric code.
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
import java.util.StringTokenizer;

public class NGOGetDataDefIdForName extends NGOServerInterface {
	public String execute(Connection con, XMLParser objXmlParser, XMLGenerator objXmlGen)
			throws JTSException {
		
		StringBuffer outputXml = null;
		PreparedStatement psmt = null;
		ResultSet resultSet = null;
		int psmtIndex = 0;
		String objOPParam = null;

		int mainCode = 0;
		String subError = null;

		// Starting at -1 means an absent row or an empty result string leaves no Status element
		// and causes a rollback.
		int output = -1;
		String errorDescription = "";

		try {
			con.setAutoCommit(false);

			psmt = con.prepareStatement("select PRTGetDataDefIdForName(?,?,?)");

			psmtIndex = 0;
			// A non-numeric UserDBId raises NumberFormatException, which is reported as code
			// -1012.
			psmt.setInt(++psmtIndex, Integer.parseInt(objXmlParser.getValueOf("UserDBId")));

			psmt.setString(++psmtIndex, DatabaseTransactionServer.hostName);

			psmt.setString(++psmtIndex, objXmlParser.getValueOf("DataDefName"));

			psmt.execute();

			outputXml = new StringBuffer(500);
			outputXml.append(objXmlGen.createOutputFile("NGOGetDataDefIdForName"));

			resultSet = psmt.getResultSet();
			if ((resultSet != null) && (resultSet.next()))
			{
				objOPParam = resultSet.getString(1);
				// A null column value makes this equals call throw NullPointerException, reported
				// as -1001.
				if (!objOPParam.equals(""))
				{
					StringTokenizer stValues = new StringTokenizer(objOPParam, JTSConstant.Char255);
					if (stValues.hasMoreTokens())
					{
						// For example, a result of "-3", a separator and "9" writes Status -3 and
						// an Error message, and the index token is then ignored.
						output = Integer.parseInt(stValues.nextToken().trim());
						outputXml.append(objXmlGen.writeValueOf("Status", String.valueOf(output)));

						if (output < 0)
						{
							outputXml.append(objXmlGen.writeValueOf("Error", JTSDBError.getMessage(output)));
						}
					}

					if ((output >= 0) && (stValues.hasMoreTokens()))
					{
						
						// The index is parsed and printed again, so a non-numeric token fails with
						// -1012 instead of being copied through.
						outputXml.append(objXmlGen.writeValueOf("DataDefIndex", String.valueOf(Integer.parseInt(stValues.nextToken().trim()))));
					}
				}

			}

			outputXml.append(objXmlGen.closeOutputFile("NGOGetDataDefIdForName"));

			if (output >= 0)
			{
				con.commit();
			}
			else
			{
				con.rollback();
			}
		}
		catch (SQLException sqle) {
			DatabaseTransactionServer.errorlog.debug("", sqle);
			mainCode = -1003;
			subError = sqle.getMessage();
		}
		catch (NumberFormatException nfe)
		{
			DatabaseTransactionServer.errorlog.debug("", nfe);
			mainCode = -1012;
		}
		catch (NullPointerException npe)
		{
			DatabaseTransactionServer.errorlog.debug("", npe);
			mainCode = -1001;
		}
		catch (Exception e) {
			DatabaseTransactionServer.errorlog.debug("", e);
			mainCode = -1000;
			subError = e.toString();
		} catch (Error error) {
			DatabaseTransactionServer.errorlog.debug("", error);
			mainCode = -1000;
			subError = error.toString();
		} finally {
			// Rollback runs on every path: after a commit it has nothing left to undo, and after
			// an exception it discards pending work. The statement is closed even if rollback
			// throws, and a failure here replaces any earlier code with -1000.
			try {
				try {
					con.rollback();
				} finally {
					if (psmt != null) {
						psmt.close();
						psmt = null;
					}
				}
			} catch (Exception e) {
				DatabaseTransactionServer.errorlog.debug("", e);
				mainCode = -1000;
				subError = e.toString();
			}
			if (mainCode != 0) {
				throw new JTSException(mainCode, subError);
			}

		}
		return outputXml.toString();
	}

	
	
}
