/*
 * Runs SQLGetVolBlockInfo with a volume index, client site and block id, and returns XML with the
 * status from the first row. When that status is 0, it also adds the block's version, header, disk
 * id and old volume id from the same row. Failures close the statement and are rethrown as a
 * JTSException.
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

public class NGOISGetVolBlockInfo extends NGOServerInterface
{
	public NGOISGetVolBlockInfo()
	{
	}
	public String execute(Connection con, XMLParser parser, XMLGenerator gen) throws JTSException
	{
		CallableStatement pstmt = null;
		int err=0;
		String errMsg = null;
		StringBuffer tempSB = null;
		try
		{
			int queryTimeout = 0;
			short volumeIndex = 0;
			short clientSiteId = 0;
			int volBlockId = 0;
			String inputCabinetName = parser.getValueOf("CabinetName");
			pstmt = con.prepareCall("exec SQLGetVolBlockInfo ?,?,?");
			// Inputs are parsed in call-parameter order. VolumeIndex and ClientSite must fit a
			// short, so "40000" throws NumberFormatException and yields -1012.
			volumeIndex = Short.parseShort(parser.getValueOf("VolumeIndex"));
			pstmt.setShort(1, volumeIndex);
			clientSiteId = Short.parseShort(parser.getValueOf("ClientSite"));
			pstmt.setShort(2, clientSiteId);
			volBlockId = Integer.parseInt(parser.getValueOf("VolBlockId"));
			pstmt.setInt(3, volBlockId);
			queryTimeout = ServerProperty.getReference().getQueryTimeout(inputCabinetName);
			pstmt.setQueryTimeout(queryTimeout);
			pstmt.execute();
			ResultSet rs = pstmt.getResultSet();
			tempSB = new StringBuffer(500);
			tempSB.append(gen.createOutputFile("NGOISGetVolBlockInfo"));
			int status = 0;
			// Tracks whether rs.next succeeded, since status alone cannot tell an empty result
			// from a success row.
			boolean hasRow = false;
			if(rs != null) {
				if(rs.next()) {
					hasRow = true;
					status = rs.getInt(1);
					tempSB.append(gen.writeValueOf("Status", String.valueOf(status)));
				}
				if(status != 0) {
					tempSB.append(gen.writeValueOf("Error",JTSDBError.getMessage(status)));
				}
			}
			// Details are read only from a real row with status 0. A non-zero status gives Status
			// and Error without them, and no row gives neither.
			if(hasRow && status == 0) {
				String Version = rs.getString(2);
				// A NULL version becomes an empty string, and any other value is trimmed.
				Version = (rs.wasNull() ? "" : Version.trim());
				tempSB.append(gen.writeValueOf("Version", Version));
				tempSB.append(gen.writeValueOf("VolBlockHeader", String.valueOf(rs.getShort(3))));
				tempSB.append(gen.writeValueOf("DiskId", String.valueOf(rs.getShort(4))));
				tempSB.append(gen.writeValueOf("OldVolumeId", String.valueOf(rs.getShort(5))));
			}
			tempSB.append(gen.closeOutputFile("NGOISGetVolBlockInfo"));
		}
		catch(SQLException e)
		{
			ErrorLogger.getError(e);
			// SQL failures pass the driver message on to the JTSException.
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
			if(err != 0) {
				throw new JTSException(err, errMsg);
			}
		}
		return (tempSB.toString());
	}
}
