/*
 * Deletes a document's copy at a client site by calling ISOraDocPkg.DBDeleteDocFromRemoteSite with
 * VolumeIndex, DocumentIndex and ClientSite, and reports the status from OUT parameter 4 as XML.
 * Parameter positions in the call string are fixed, so the request values must be bound to
 * positions 1 to 3 in that order. Failures become a JTSException, thrown from finally after the
 * statement is closed.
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

public class NGOISDeleteDocFromRemoteSite 
	extends NGOServerInterface
{
	public NGOISDeleteDocFromRemoteSite()	{	}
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
			int flag =0;			
			String cabinetName=xmlParserInput.getValueOf("CabinetName");			
			String query = "{call ISOraDocPkg.DBDeleteDocFromRemoteSite(?,?,?,?)}";
			cstmt = docServiceConnnection.prepareCall(query);

			cstmt.setShort(1,Short.parseShort(xmlParserInput.getValueOf("VolumeIndex")));
			cstmt.setInt(2,Integer.parseInt(xmlParserInput.getValueOf("DocumentIndex")));
			// ClientSite must fit a short: "-1" is accepted, while "32768" ends as -1012.
			cstmt.setShort(3,Short.parseShort(xmlParserInput.getValueOf("ClientSite")));
			cs = null;
			cstmt.registerOutParameter(4,Types.INTEGER);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cstmt.execute();

			output = new StringBuffer(500);
			output.append(xmlGenerator.createOutputFile("NGOISDeleteDocFromRemoteSite"));

			// A status of 0 yields only Status; any other value adds an Error element with the
			// text JTSDBError.getMessage gives for it, and the reply still returns normally.
			int iStatus = cstmt.getInt(4);
			output.append( xmlGenerator.writeValueOf("Status", String.valueOf(iStatus)));
			if( iStatus != 0 )
				output.append( xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(iStatus)) );

			output.append(xmlGenerator.closeOutputFile("NGOISDeleteDocFromRemoteSite"));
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
			// toString keeps the exception class name in the JTSException message, whereas the SQL
			// case uses only getMessage.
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
			if ( jtsErrorNo != 0 )
				throw new JTSException(  jtsErrorNo, jtsVarchar );
		}
		// Reached only when no handler set an error code, so output is set here.
		return output.toString();
	}
}
