/*
 * Runs the SQLGetSitesForAllVolumes procedure for a cabinet and returns XML. The reply holds the
 * status from the first result set and, from a second result set, one ISVolReplica entry per row
 * giving volume, site, address, port and default path. Failures close the statement, are logged,
 * and are rethrown as a JTSException with a negative code instead of returning XML.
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

public class NGOISGetSitesForAllVolumes extends NGOServerInterface
{
	public NGOISGetSitesForAllVolumes()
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
			String inputCabinetName = parser.getValueOf("CabinetName");
			pstmt = con.prepareCall("exec SQLGetSitesForAllVolumes");
			queryTimeout = ServerProperty.getReference().getQueryTimeout(inputCabinetName);
			// The timeout is looked up by cabinet name and, per JDBC, is in seconds.
			pstmt.setQueryTimeout(queryTimeout);
			pstmt.execute();
			ResultSet rs = pstmt.getResultSet();
			tempSB = new StringBuffer(500);
			tempSB.append(gen.createOutputFile("NGOISGetSitesForAllVolumes"));
			int status = 0;
			if(rs != null)
			{
				// Only the first row's first column is read as status; if there is no row, no
				// Status element is written and status stays 0.
				if(rs.next())
				{
					status = rs.getInt(1);
					tempSB.append(gen.writeValueOf("Status", String.valueOf(status)));
				}
				if(status != 0)
				{
					// A non-zero status adds the matching error text, but processing still
					// continues to the replica rows.
					tempSB.append(gen.writeValueOf("Error", JTSDBError.getMessage(status)));
				}
			}
			// Returns true only when the next result is a result set; otherwise the VolumeReplicas
			// section is omitted entirely.
			if(pstmt.getMoreResults())
			{
				ResultSet rsReplicas = pstmt.getResultSet();
				tempSB.append("<VolumeReplicas>" + "\n");
				while(rsReplicas.next())
				{
					tempSB.append("<ISVolReplica>" + "\n");
					tempSB.append(gen.writeValueOf("VolumeIndex", String.valueOf(rsReplicas.getShort(1))));
					tempSB.append(gen.writeValueOf("SiteId", String.valueOf(rsReplicas.getShort(2))));
					String SiteAddr = rsReplicas.getString(3);
					// wasNull is checked right after getString so a NULL address becomes an empty
					// string instead of failing on trim.
					SiteAddr = (rsReplicas.wasNull() ? "" : SiteAddr.trim());
					tempSB.append(gen.writeValueOf("SiteAddress", SiteAddr));
					tempSB.append(gen.writeValueOf("PortId", String.valueOf(rsReplicas.getShort(4))));
					String DefaultVolumePath = rsReplicas.getString(5);
					DefaultVolumePath = (rsReplicas.wasNull() ? "" : DefaultVolumePath.trim());
					tempSB.append(gen.writeValueOf("DefaultVolumePath", DefaultVolumePath));
					tempSB.append("</ISVolReplica>" + "\n");
				}
				tempSB.append("</VolumeReplicas>" + "\n");
			}
			tempSB.append(gen.closeOutputFile("NGOISGetSitesForAllVolumes"));
		}
		catch(SQLException e)
		{
			ErrorLogger.getError(e);
			// SQL failures keep the driver message, while number and null-pointer failures are
			// thrown without one.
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
				throw new JTSException(err, errMsg);
			}
		}
		return tempSB.toString();
	}
}
