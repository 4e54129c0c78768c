/*
 * Removes one volume block for a client site through ISOraVolumePkg.DBDeleteCreatedVolBlock and
 * returns an XML reply with Status and, when Status is nonzero, its Error text. execute binds
 * VolumeIndex, ClientSite and VolBlockIndex and reads the status from OUT parameter 4 after the
 * call. It closes the statement in finally before throwing any mapped JTSException.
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

public class NGOISDeleteCreatedVolBlock 
	extends NGOServerInterface
{
	public NGOISDeleteCreatedVolBlock()
	{
	}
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
			int flag  = 0;
			int numAdded = 0;

			String cabinetName=xmlParserInput.getValueOf("CabinetName");
			String query = "{call ISOraVolumePkg.DBDeleteCreatedVolBlock(?,?,?,?)}";
			cstmt = docServiceConnnection.prepareCall(query);
	
			cstmt.setShort(1, Short.parseShort(xmlParserInput.getValueOf("VolumeIndex")));
			cstmt.setShort(2, Short.parseShort(xmlParserInput.getValueOf("ClientSite")));
			// VolBlockIndex is parsed as an int and the two indexes before it as shorts; bad text
			// in any of them ends as -1012.
			cstmt.setInt(3, Integer.parseInt(xmlParserInput.getValueOf("VolBlockIndex")));
			cstmt.registerOutParameter(4, Types.INTEGER);
			cs = null;
			
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cstmt.execute();


			output = new StringBuffer(500);
			// The reply root is named NGOISDeleteCreatedvolBlock in both the open and the close
			// call, and the two names must match.
			output.append(xmlGenerator.createOutputFile("NGOISDeleteCreatedvolBlock"));
			int iStatus = cstmt.getInt(4);
			output.append( xmlGenerator.writeValueOf("Status", String.valueOf(iStatus)));
			if(  iStatus != 0 )
				output.append( xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(iStatus)) );
			output.append(xmlGenerator.closeOutputFile("NGOISDeleteCreatedvolBlock"));
		}
		catch ( SQLException sqlEx )
		{
			// Unlike the NumberFormatException case, this handler and the null-pointer, general
			// and Error handlers set the code without calling ErrorLogger.getError.
			jtsErrorNo = -1003;	// SQL error
			jtsVarchar = sqlEx.getMessage();
		}
		catch ( NumberFormatException numEx )
		{
			ErrorLogger.getError(numEx);
			jtsErrorNo = -1012;	// invalid number
		}
		catch ( NullPointerException npEx )
		{
			jtsErrorNo = -1001;	// null pointer
		}
		catch ( Exception catchEx )
		{	
			jtsErrorNo = -1000;	// general failure
			jtsVarchar = catchEx.toString();
		}
		catch ( Error err1)
		{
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
			// The exception is thrown from finally after the close, so output is returned only
			// when no handler ran.
			if ( jtsErrorNo != 0 )
				throw new JTSException(  jtsErrorNo, jtsVarchar );
		}
		return output.toString();
	}
}
