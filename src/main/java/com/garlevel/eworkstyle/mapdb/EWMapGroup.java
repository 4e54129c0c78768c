package com.garlevel.eworkstyle.mapdb;

import com.garlevel.eworkstyle.supportbeans.EWException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class EWMapGroup
{
	/**
	 * Changes the space a group uses in a cabinet (table NDGroup) by size: mode 1 gives the space
	 * back, as when a document is deleted; any other mode takes it.
	 */
	public static void setUsedSpace(short cabinetId, int groupIndex, int size, int mode) throws EWException
	{
		EWNewConnection theConnection = null;
		PreparedStatement stmt = null;
		try
		{
			theConnection = (EWNewConnection) EWMapCabinet.ConnManager.getNConnection("EWMapGroup: setUsedSpace()");
			stmt = theConnection.conn.prepareStatement("UPDATE NDGroup SET UsedSpace = UsedSpace "
					+ (mode == 1 ? "-" : "+") + " ? WHERE CabinetId = ? AND GroupIndex = ?");
			stmt.setInt(1, size);
			stmt.setShort(2, cabinetId);
			stmt.setInt(3, groupIndex);
			stmt.executeUpdate();
		}
		catch(SQLException e)
		{
			throw new EWException(e.getMessage());
		}
		finally
		{
			try
			{
				if(stmt != null)
					stmt.close();
			}
			catch(SQLException e)
			{
			}
			EWMapCabinet.ConnManager.freeNConnection(theConnection);
		}
	}
}
