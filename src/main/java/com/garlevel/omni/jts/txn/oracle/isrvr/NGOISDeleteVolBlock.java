/*
 * Deletes a volume block through ISOraVolumePkg.DBDeleteVolBlock and reports what the procedure
 * returns about it. execute binds VolumeIndex, SiteId and VolBlockIndex, registers four OUT
 * parameters and runs the call under the cabinet's timeout. It then writes Status, an Error text
 * for a nonzero status, Version, DiskId and OldVolumeId. Exceptions are mapped to JTSException
 * codes, thrown from finally after the statement closes.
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

public class NGOISDeleteVolBlock 
	extends NGOServerInterface
{
	public NGOISDeleteVolBlock()	{	}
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
			int flag=0;
			String cabinetName=xmlParserInput.getValueOf("CabinetName");
			String query = "{call ISOraVolumePkg.DBDeleteVolBlock(?,?,?,?,?,?,?)}";
			cstmt = docServiceConnnection.prepareCall(query);
	
			//IN Parameters
			cstmt.setShort(1, Short.parseShort(xmlParserInput.getValueOf("VolumeIndex")));
			cstmt.setShort(2, Short.parseShort(xmlParserInput.getValueOf("SiteId")));
			// VolBlockIndex is an int and the other two are shorts; bad text in any of them ends
			// as -1012.
			cstmt.setInt(3, Integer.parseInt(xmlParserInput.getValueOf("VolBlockIndex")));
			//OUT Parameters
			cs = null;
			// Parameter 7 holds the status, while 4 to 6 carry the version and two ids that are
			// read after it.
			cstmt.registerOutParameter(4,Types.CHAR);
			cstmt.registerOutParameter(5,Types.INTEGER);
			cstmt.registerOutParameter(6,Types.INTEGER);
			cstmt.registerOutParameter(7,Types.INTEGER);
			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cstmt.execute();


			output = new StringBuffer(500);
			output.append(xmlGenerator.createOutputFile("NGOISDeleteVolBlock"));

			// Status is written first, and a nonzero value only adds Error text; the other OUT
			// values are still written.
			int iStatus = cstmt.getInt(7);
			output.append( xmlGenerator.writeValueOf("Status", String.valueOf(iStatus)));

			if(  iStatus != 0 )
				output.append( xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(iStatus)) );

			String oVersion = cstmt.getString(4);
			// wasNull must come right after getString(4). A NULL version is written as an empty
			// string, and a set one is trimmed of its CHAR padding.
			if (cstmt.wasNull()){
				output.append(xmlGenerator.writeValueOf("Version",""));
			}
			else{
				oVersion=oVersion.trim();
				output.append(xmlGenerator.writeValueOf("Version",oVersion));
			}
			// Parameters 5 and 6 are registered as INTEGER and read with getShort; a NULL in
			// either reads as 0.
			output.append(xmlGenerator.writeValueOf("DiskId", String.valueOf(cstmt.getShort(5))));
			output.append(xmlGenerator.writeValueOf("OldVolumeId", String.valueOf(cstmt.getShort(6))));
			
			output.append(xmlGenerator.closeOutputFile("NGOISDeleteVolBlock"));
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
		return output.toString();
	}
}
