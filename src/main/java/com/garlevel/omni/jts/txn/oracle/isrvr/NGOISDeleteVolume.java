/*
 * Deletes a whole volume by calling ISOraVolumePkg.DBDeleteVolume with VolumeIndex and returns the
 * status from OUT parameter 2 as XML, adding the JTSDBError text when that status is nonzero. The
 * statement is closed in finally, and any exception caught along the way becomes a JTSException
 * thrown there. A caller therefore gets either the reply or the exception.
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

public class NGOISDeleteVolume 
	extends NGOServerInterface
{

	public NGOISDeleteVolume()	{	}
	public String execute( Connection docServiceConnnection, XMLParser xmlParserInput, 
						   XMLGenerator xmlGenerator )
		throws JTSException
	{
		int jtsErrorNo = 0;
		String jtsVarchar = null;
		StringBuffer output = null;
		CallableStatement cstmt = null;
		try
		{
			CallableStatement cs = null;
			int numAdded = 0;
			int flag=0;
			String cabinetName=xmlParserInput.getValueOf("CabinetName");
			String query = "{call ISOraVolumePkg.DBDeleteVolume(?,?)}";
			cstmt = docServiceConnnection.prepareCall(query);

			// VolumeIndex is the only input; text that does not parse as a short ends as -1012
			// before the call runs.
			cstmt.setShort(1,Short.parseShort(xmlParserInput.getValueOf("VolumeIndex")));
			cs = null;
			cstmt.registerOutParameter(2,Types.INTEGER);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cstmt.execute();

			output = new StringBuffer(500);

			output.append(xmlGenerator.createOutputFile("NGOISDeleteVolume"));

			// Status is read after execute and before the close in finally, and it is written even
			// when it is nonzero.
			int iStatus = cstmt.getInt(2);
			output.append( xmlGenerator.writeValueOf("Status", String.valueOf(iStatus)));
			if(  iStatus != 0 )
				output.append( xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(iStatus)) );

			output.append(xmlGenerator.closeOutputFile("NGOISDeleteVolume"));
		}
		catch ( SQLException sqlEx )
		{
			ErrorLogger.getError(sqlEx);
			jtsErrorNo = -1003;	// SQL error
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
		catch ( Error err1 )
		{
			// Errors such as OutOfMemoryError are caught here too and reported as -1000 with the
			// error's text.
			ErrorLogger.getError(err1);
			jtsErrorNo = -1000;	// general failure
			jtsVarchar = err1.toString();
		}
		finally
		{
			try
			{
				if ( cstmt != null )	{	cstmt.close();	cstmt = null;	}
			}
			catch ( SQLException sqlEx )
			{
				// No Need for any handling
			}
			if ( jtsErrorNo != 0 )
				throw new JTSException(  jtsErrorNo, jtsVarchar );
		}
		// Reached only when jtsErrorNo stayed 0.
		return output.toString();
	}
}
