/*
 * Deletes one document version through the database function PRTDeleteDocVersion and returns the
 * XML reply. The request's UserDBId, DocumentIndex, VersionNo and DeleteOlder values are bound,
 * with the server host name, and run inside a manual transaction. The function's single text
 * result is split on JTSConstant.Char255 into a status and two comma-wrapped index lists, which
 * become Status, Error or ImageVolumeIndex entries. The work is committed only for a non-negative
 * status, and any failure becomes a JTSException with a fixed code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGODeleteDocumentVersion extends NGOServerInterface
{
	public NGODeleteDocumentVersion()
	{
	}

	public String execute(Connection con, XMLParser parser,
			XMLGenerator outputXML) throws JTSException
	{
		PreparedStatement callstmt = null;
		int errCode = 0;
		String errString = null;
		ResultSet results = null;
		StringBuffer response = null;
		try
		{
			con.setAutoCommit(false);
			callstmt = con
					.prepareStatement("Select PRTDeleteDocVersion(?,?,?,?,?)");
			callstmt.setInt(1, Integer.parseInt(parser.getValueOf("UserDBId")));
			callstmt.setString(2, DatabaseTransactionServer.hostName);
			callstmt.setInt(3, Integer.parseInt(parser
					.getValueOf("DocumentIndex")));

			// keep one digit after the decimal point
			String sVersionNo = parser.getValueOf("VersionNo");
			// Cuts the version to at most one fractional digit before it is bound: "1.25" gives
			// iDot 1 and substring(0, 3), which is "1.2". A value with no dot, such as "2", is
			// left as it is.
			int iDot = sVersionNo.indexOf('.');
			if (iDot >= 0)
				sVersionNo = sVersionNo.substring(0, Math.min(sVersionNo.length(), iDot + 2));
			callstmt.setBigDecimal(4, new BigDecimal(sVersionNo));

			String sDeleteOlder = parser.getValueOf("DeleteOlder");
			// An empty DeleteOlder is sent as SQL NULL of type CHAR, not as an empty string.
			if (!sDeleteOlder.equals(""))
				callstmt.setString(5, sDeleteOlder);
			else
				callstmt.setNull(5, Types.CHAR);

			callstmt.execute();
			String delRet = "";
			int iStatus = -1;
			StringTokenizer st = null;
			results = callstmt.getResultSet();

			response = new StringBuffer(500);
			response.append(outputXML.createOutputFile("NGODeleteDocumentVersion"));

			// With no row, delRet stays empty and iStatus stays -1, so the reply holds only the
			// envelope and the work is rolled back. A null column value would make the equals call
			// throw, which is reported as -1001.
			if (results != null && results.next())
				delRet = results.getString(1);

			if (!delRet.equals(""))
			{
				// The expected tokens are a status, then the image index list, then the volume
				// index list.
				st = new StringTokenizer(delRet, JTSConstant.Char255);
				if (st.hasMoreTokens())
				{
					iStatus = Integer.parseInt(st.nextToken().trim());
					response.append(outputXML.writeValueOf("Status", String.valueOf(iStatus)));
				}
				if (iStatus<0)
					response.append(outputXML.writeValueOf("Error", JTSDBError.getMessage(iStatus)));
				else if (st.hasMoreTokens())
				{
					String sDeleteImages = st.nextToken().trim();
					// A second list token is assumed once a first one exists; if it is absent, the
					// resulting exception is reported as -1000.
					String sDeleteVolumes = st.nextToken().trim();
					StringTokenizer innStr = null;
					// Only the text between the first and last comma is used: ",5,7," gives
					// substring(1, 4), "5,7", written as "5," and "7,". A list with fewer than two
					// commas writes nothing.
					int startIndex = sDeleteImages.indexOf(",");
					int tempIndex = sDeleteImages.lastIndexOf(",");
					if (tempIndex > startIndex)
					{
						innStr = new StringTokenizer(sDeleteImages.substring(startIndex + 1, tempIndex), ",");
						while (innStr.hasMoreTokens())
							response.append(outputXML.writeValueOf("ImageVolumeIndex", innStr.nextToken() + ","));
					}
					startIndex = sDeleteVolumes.indexOf(",");
					tempIndex = sDeleteVolumes.lastIndexOf(",");
					if (tempIndex > startIndex)
					{
						// Volume indexes are written under the same ImageVolumeIndex tag as image
						// indexes.
						innStr = new StringTokenizer(sDeleteVolumes.substring(startIndex + 1, tempIndex), ",");
						while (innStr.hasMoreTokens())
							response.append(outputXML.writeValueOf("ImageVolumeIndex", innStr.nextToken() + ","));
					}
				}
			}
			response.append(outputXML.closeOutputFile("NGODeleteDocumentVersion"));

			// The -1 left by an empty result also leads to a rollback.
			if (iStatus >= 0)
				con.commit();
			else
				con.rollback();
		}
		catch (SQLException sqlex)
		{
			DatabaseTransactionServer.errorlog.debug("", sqlex);
			errCode = -1003;
			errString = sqlex.getMessage();
		}
		catch (NumberFormatException nfex)
		{
			DatabaseTransactionServer.errorlog.debug("", nfex);
			// errString stays null here and for -1001, so those exceptions carry only their code.
			// NumberFormatException covers both parseInt and the BigDecimal constructor.
			errCode = -1012;
		}
		catch (NullPointerException npex)
		{
			DatabaseTransactionServer.errorlog.debug("", npex);
			errCode = -1001;
		}
		catch (Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("", ex);
			errCode = -1000;
			errString = ex.toString();
		}
		catch (Error err)
		{
			DatabaseTransactionServer.errorlog.debug("", err);
			errCode = -1000;
			errString = err.toString();
		}
		finally
		{
			try
			{
				// This rollback runs on every path; after a commit there is nothing left for it to
				// undo.
				con.rollback();
				if (callstmt != null)
				{

					callstmt.close();
					callstmt = null;
				}
			}
			catch (Exception ex)
			{
				DatabaseTransactionServer.errorlog.debug("", ex);
				errCode = -1000;
				errString = ex.toString();
			}
			// The exception is thrown only after cleanup, so the response is returned only when no
			// error code was set.
			if (errCode != 0)
				throw new JTSException(errCode, errString);
		}
		return response.toString();
	}
}
