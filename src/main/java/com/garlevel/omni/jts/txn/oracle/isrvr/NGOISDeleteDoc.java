/*
 * Deletes one document from a volume by calling ISOraDocPkg.DBDeleteDoc with VolumeIndex and
 * DocumentIndex. It wraps the status from OUT parameter 3 in an XML reply and adds the JTSDBError
 * text when that status is nonzero. Parse, SQL and runtime failures are each mapped to a
 * JTSException code, which finally throws once the statement is closed.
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

public class NGOISDeleteDoc extends NGOServerInterface
{
	public NGOISDeleteDoc()		{	}
	public String execute(Connection docServiceConnnection, XMLParser xmlParserInput, XMLGenerator xmlGenerator) throws JTSException
	{
		int jtsErrorNo = 0;
		String jtsVarchar = null;
		StringBuffer outputXML=null;
		CallableStatement cstmt=null;
		try
		{
			CallableStatement cs = null;
			int numAdded = 0;
			int flag = 0;
			String cabinetName=xmlParserInput.getValueOf("CabinetName"); 
			String query = "{call ISOraDocPkg.DBDeleteDoc(?,?,?)}";
			cstmt = docServiceConnnection.prepareCall(query);

			cstmt.setShort(1,Short.parseShort(xmlParserInput.getValueOf("VolumeIndex")));
			// DocumentIndex is an int while VolumeIndex is a short, so a value such as "70000" is
			// accepted here but would end as -1012 for VolumeIndex.
			cstmt.setInt(2,Integer.parseInt(xmlParserInput.getValueOf("DocumentIndex")));
			cs = null;
			cstmt.registerOutParameter(3,Types.INTEGER);
			// The timeout comes from ServerProperty for the request's CabinetName, and it must be
			// set before execute to apply to this call.
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cstmt.execute();


			outputXML=new StringBuffer(500);
			outputXML.append(xmlGenerator.createOutputFile("NGOISDeleteDoc"));

			// Status must be read before the statement is closed in finally.
			int iStatus = cstmt.getInt(3);
			outputXML.append( xmlGenerator.writeValueOf("Status", String.valueOf(iStatus)));
			if( iStatus != 0 )
				outputXML.append( xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(iStatus)) );
			outputXML.append(xmlGenerator.closeOutputFile("NGOISDeleteDoc"));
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
		catch( Error err1)
		{
			ErrorLogger.getError(err1);
			jtsErrorNo = -1000;	// general failure
			jtsVarchar = err1.toString();
		}
		finally
		{
			try
			{
				// A failing close is ignored, so it cannot replace the error code set by the
				// handlers.
				if ( cstmt != null )	{	cstmt.close();	cstmt = null;	}
			}
			catch ( SQLException sqlEx )
			{
				// No Need for any handling
			}
			if ( jtsErrorNo != 0 )
				throw new JTSException(  jtsErrorNo, jtsVarchar );
		}
		return outputXML.toString();
	}	
}
