/*
 * Runs SQLGetSitesForVolume for one volume index and returns XML with the status and site count
 * from the first result set. It then adds an ISSite entry for each row of the second result set,
 * with id, path, port and default path. Failures close the statement and are rethrown as a
 * JTSException whose code depends on the exception type.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISGetSitesForVolume extends NGOServerInterface
{
	public NGOISGetSitesForVolume()
	{
	}
	public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException
	{
		CallableStatement pstmt = null;
		int err = 0;
		String errMsg = null;
		StringBuffer tempSB = null;
		try
		{
			int queryTimeout = 0;
			int volumeIndex = 0;
			String inputCabinetName = parser.getValueOf("CabinetName");
			pstmt = con.prepareCall("exec SQLGetSitesForVolume ?");
			// Parsed as a short, so a value outside -32768..32767 or a non-numeric one throws
			// NumberFormatException and the request fails with -1012 before the call runs.
			volumeIndex = Short.parseShort(parser.getValueOf("VolumeIndex"));
			pstmt.setShort(1, (short)volumeIndex);
			queryTimeout = ServerProperty.getReference().getQueryTimeout(inputCabinetName);
			pstmt.setQueryTimeout(queryTimeout);
			pstmt.execute();
			ResultSet rs = pstmt.getResultSet();
			tempSB = new StringBuffer(500);
			tempSB.append(gen.createOutputFile("NGOISGetSitesForVolume"));
			int status = 0;
			if(rs != null)
			{
				if(rs.next())
				{
					status = rs.getInt(1);
					tempSB.append(gen.writeValueOf("Status", String.valueOf(status)));
				}
				// A non-zero status adds an error text, but the site rows are still emitted.
				if(status != 0)
				{
					tempSB.append(gen.writeValueOf("Error",JTSDBError.getMessage(status)));
				}
			}
			// The site count is column 2 of the same status row, read after the status block on
			// that cursor.
			tempSB.append(gen.writeValueOf("NoOfSites", String.valueOf(rs.getInt(2))));
			if(pstmt.getMoreResults())
			{
				ResultSet rsSites = pstmt.getResultSet();
				// Entries are appended directly with no enclosing list element, unlike
				// NGOISGetSitesList.
				while(rsSites.next())
				{
					tempSB.append("<ISSite>" + "\n");
					tempSB.append(gen.writeValueOf("Id", String.valueOf(rsSites.getShort(1))));
					String Path = rsSites.getString(2);
					// A NULL path becomes an empty string, and a non-NULL value has its
					// surrounding whitespace trimmed.
					Path = (rsSites.wasNull() ? "" : Path.trim());
					tempSB.append(gen.writeValueOf("Path", Path));
					tempSB.append(gen.writeValueOf("PortId", String.valueOf(rsSites.getShort(3))));
					String DefaultVolPath = rsSites.getString(4);
					DefaultVolPath = (rsSites.wasNull() ? "" : DefaultVolPath.trim());
					tempSB.append(gen.writeValueOf("DefaultVolPath", DefaultVolPath));
					tempSB.append("</ISSite>" + "\n");
				}
			}
			tempSB.append(gen.closeOutputFile("NGOISGetSitesForVolume"));
		}
		catch(SQLException e)
		{
			ErrorLogger.getError(e);
			err = -1003;
			errMsg = e.getMessage();
		}
		catch(NumberFormatException nfe)
		{
			ErrorLogger.getError(nfe);
			err = -1012;
		}
		catch(NullPointerException npe)
		{
			ErrorLogger.getError(npe);
			err = -1001;
		}
		catch(Exception e)
		{
			ErrorLogger.getError(e);
			err = -1000;
			errMsg = e.toString();
		}
		catch(Error e)
		{
			ErrorLogger.getError(e);
			err = -1000;
			errMsg = e.toString();
		}
		finally
		{
			try
			{
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
			}
			catch(SQLException e)
			{
			}
			if(err != 0)
			{
				// Reached only after the statement is closed; when no error code is set, the built
				// XML is returned instead.
				throw new JTSException(err, errMsg);
			}
		}
		return tempSB.toString();
	}
}
