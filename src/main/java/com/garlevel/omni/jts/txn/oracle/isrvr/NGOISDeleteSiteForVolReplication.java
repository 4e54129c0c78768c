/*
 * Removes a remote site from a volume's replication by calling
 * ISOraSitePkg.DBDeleteSiteForVolReplication with VolumeIndex and RemoteSite, and returns the
 * status from OUT parameter 3 as XML. A nonzero status is reported in the reply, not thrown. Only
 * exceptions become a JTSException, thrown from finally once the statement is closed.
 */
package com.garlevel.omni.jts.txn.oracle.isrvr;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.ErrorLogger;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISDeleteSiteForVolReplication
	extends NGOServerInterface
{
	public NGOISDeleteSiteForVolReplication()	{	}
	public String execute( Connection docServiceConnnection, XMLParser xmlParserInput, 
						   XMLGenerator xmlGenerator )
		throws JTSException
	{
		int jtsErrorNo = 0;
		String jtsVarchar = null;
		StringBuffer output = null;		
		CallableStatement cstmt=null;
		try
		{
			CallableStatement cs = null;
			int numAdded = 0;
			String cabinetName=xmlParserInput.getValueOf("CabinetName");
			String query = "{call ISOraSitePkg.DBDeleteSiteForVolReplication(?,?,?)}";
			cstmt = docServiceConnnection.prepareCall(query);

			cstmt.setShort(1,Short.parseShort(xmlParserInput.getValueOf("VolumeIndex")));
			// Both indexes are parsed as shorts, so an empty or non-numeric RemoteSite ends as
			// -1012 before the database is reached.
			cstmt.setShort(2,Short.parseShort(xmlParserInput.getValueOf("RemoteSite")));
			cs = null;
			cstmt.registerOutParameter(3,Types.INTEGER);
			// The timeout is looked up by CabinetName, which is read only for this purpose.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cstmt.execute();

			output = new StringBuffer(500);
			// The reply root is named NGOISDeleteSiteForVolumeReplication rather than after the
			// class, and closeOutputFile below must use the same name.
			output.append(xmlGenerator.createOutputFile("NGOISDeleteSiteForVolumeReplication"));

			int iStatus = cstmt.getInt(3);
			output.append( xmlGenerator.writeValueOf("Status", String.valueOf(iStatus)));
			if(  iStatus != 0 )
				output.append( xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(iStatus)) );

			output.append(xmlGenerator.closeOutputFile("NGOISDeleteSiteForVolumeReplication"));
		}
		catch ( SQLException sqlEx )
		{
			ErrorLogger.getError(sqlEx);
			jtsErrorNo = -1003;	// SQL error
			// The driver's message is kept as the JTSException text, while -1012 and -1001 carry a
			// null message.
			jtsVarchar = sqlEx.getMessage();
		}
		catch ( NumberFormatException nfEx )
		{
			ErrorLogger.getError(nfEx);
			jtsErrorNo = -1012;	// invalid number
		}
		catch ( NullPointerException npEx )
		{
			ErrorLogger.getError(npEx);
			jtsErrorNo = -1001;	// null pointer
		}
		catch ( Exception catchEx )
		{
			ErrorLogger.getError(catchEx);
			jtsErrorNo = -1000;	// general failure
			jtsVarchar = catchEx.toString();
		}
		catch ( Error err1)
		{
			ErrorLogger.getError(err1);
			jtsErrorNo = -1000;	// general failure
			jtsVarchar = err1.toString();			
		}
		finally
		{
			try
			{
				if ( cstmt != null )
				{
					cstmt.close();
					cstmt = null;
				}				
			}
			catch ( SQLException sqlEx )
			{
				// No Need for any handling
			}
			// Throwing here, after the close, means the statement is released before the caller
			// sees the error.
			if ( jtsErrorNo != 0 )
				throw new JTSException(  jtsErrorNo, jtsVarchar );
		}

		return output.toString();
	}
}
