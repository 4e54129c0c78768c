/*
 * Runs the SQLGetPreCompactionInfo procedure for a cabinet and builds an XML reply listing each
 * volume's total size and, if a second result set follows, its free size, both rounded up to
 * megabytes. Status is always written as 0. Any failure instead closes the statement, is logged,
 * and is rethrown as a JTSException with a negative code, so partial XML is never returned.
 */
package com.garlevel.omni.jts.txn.mssql.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGOISGetPreCompactionInfo extends NGOServerInterface
{
	public NGOISGetPreCompactionInfo()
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
			pstmt = con.prepareCall("exec SQLGetPreCompactionInfo");
			queryTimeout = ServerProperty.getReference().getQueryTimeout(inputCabinetName);
			pstmt.setQueryTimeout(queryTimeout);
			pstmt.execute();
			tempSB = new StringBuffer(500);
			tempSB.append(gen.createOutputFile("NGOISGetPreCompactionInfo"));
			int status = 0;
			// Fixed at 0, because the procedure returns no status row to read here.
			tempSB.append(gen.writeValueOf("Status", String.valueOf(status)));


			int NoOfRecForTotalCount = 0;
			// Read without a null check, so the procedure's first result must be a result set, not
			// an update count.
			ResultSet rsTotalSize = pstmt.getResultSet();
			tempSB.append("<VolsTotalSizeInfo>" + "\n");
			while(rsTotalSize.next())
			{
				tempSB.append("<VolTotalSizeInfo>" + "\n");
				tempSB.append(gen.writeValueOf("SiteId", String.valueOf(rsTotalSize.getShort(1))));
				tempSB.append(gen.writeValueOf("VolumeId", String.valueOf(rsTotalSize.getShort(2))));
				String TotalSize = rsTotalSize.getString(3);
				// A NULL size becomes an empty string, which Long.parseLong rejects, so the
				// request fails with -1012.
				TotalSize = (rsTotalSize.wasNull() ? "" : TotalSize.trim());
				// bytes to megabytes
				TotalSize = String.valueOf((int)Math.ceil((Long.parseLong(TotalSize)/(double)1024)/(double)1024));
				tempSB.append(gen.writeValueOf("TotalSize", String.valueOf(TotalSize)));
				tempSB.append("</VolTotalSizeInfo>" + "\n");
				NoOfRecForTotalCount++;
			}
			tempSB.append("</VolsTotalSizeInfo>" + "\n");
			tempSB.append(gen.writeValueOf("NoOfRecordsforTotalSize", String.valueOf(NoOfRecForTotalCount)));
			// Closes the total-size rows and returns true only if the next result is a result set;
			// otherwise the free-size section and its count are left out.
			if(pstmt.getMoreResults())
			{
				int NoOfRecForFreeCount = 0;
				ResultSet rsFreeSize = pstmt.getResultSet();				
				tempSB.append("<VolsFreeSizeInfo>" + "\n");
				while(rsFreeSize.next())
				{
					tempSB.append("<VolFreeSizeInfo>" + "\n");
					tempSB.append(gen.writeValueOf("SiteId", String.valueOf(rsFreeSize.getShort(1))));
					tempSB.append(gen.writeValueOf("VolumeId", String.valueOf(rsFreeSize.getShort(2))));
					String FreeSize = rsFreeSize.getString(3);
					FreeSize = (rsFreeSize.wasNull() ? "" : FreeSize.trim());
					FreeSize = String.valueOf((int)Math.ceil((Long.parseLong(FreeSize)/(double)1024)/(double)1024));
					tempSB.append(gen.writeValueOf("FreeSize", String.valueOf(FreeSize)));
					tempSB.append("</VolFreeSizeInfo>" + "\n");	
					NoOfRecForFreeCount++;				
				}
				tempSB.append("</VolsFreeSizeInfo>" + "\n");
				tempSB.append(gen.writeValueOf("NoOfRecordsforFreeSize", String.valueOf(NoOfRecForFreeCount)));
			}

			tempSB.append(gen.closeOutputFile("NGOISGetPreCompactionInfo"));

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
			// This code, like -1001 below, is thrown with a null message.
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
					// Runs on every path, and a close failure is ignored so the original error
					// code is kept.
					pstmt.close();
					pstmt = null;
				}
			}
			catch(SQLException e)
			{
			}
			if(err != 0)
			{
				// Thrown from finally, this replaces the return, so callers get either the full
				// XML or an exception.
				throw new JTSException(err, errMsg);
			}
		}
		return tempSB.toString();
	}
}
