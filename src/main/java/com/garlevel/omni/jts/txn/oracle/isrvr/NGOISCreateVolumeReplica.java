/*
 * Asks the database to set up a volume replica at a remote site and reports the result as XML.
 * execute binds VolumeIndex, RemoteSite and RemotePath from the request and runs
 * ISOraVolumePkg.DBCreateVolumeReplica under the cabinet's query timeout. It then writes Status,
 * an Error text for a nonzero status, RemoteSiteAddress and PortId. Any thrown failure becomes a
 * JTSException once the statement is closed, so no XML is returned in that case.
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

public class NGOISCreateVolumeReplica extends NGOServerInterface 
{
	public NGOISCreateVolumeReplica()	{	}
	public String execute(Connection docServiceConnnection, XMLParser xmlParserInput , XMLGenerator xmlGenerator ) throws JTSException
	{
		int jtsErrorNo = 0;
		String jtsVarchar = null;
		StringBuffer outputXmlBuffer=null;
		CallableStatement cstmt=null;
		try
		{
			CallableStatement cs = null;
			int option = 0;
			int flag =0;
			String cabinetName=xmlParserInput.getValueOf("CabinetName");
			
			cstmt= docServiceConnnection.prepareCall("{call ISOraVolumePkg.DBCreateVolumeReplica(?,?,?,?,?,?)}");
			//IN Parameters
			cstmt.setShort(1,Short.parseShort(xmlParserInput.getValueOf("VolumeIndex")));
			// Text outside the short range, such as "40000", makes Short.parseShort throw
			// NumberFormatException, which ends as -1012 with a null message.
			cstmt.setShort(2,Short.parseShort(xmlParserInput.getValueOf("RemoteSite")));
			String remotePath = xmlParserInput.getValueOf("RemotePath");
			// An empty RemotePath is sent as SQL NULL rather than as an empty string.
			if(remotePath.equals(""))
				cstmt.setNull(3,Types.CHAR);
			else
				cstmt.setString(3,remotePath);
			//OUT Parameters
			cs = null;
			cstmt.registerOutParameter(4,Types.CHAR);
			cstmt.registerOutParameter(5,Types.SMALLINT);
			cstmt.registerOutParameter(6,Types.INTEGER);

			cstmt.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cstmt.execute();


			outputXmlBuffer= new StringBuffer(500);
			outputXmlBuffer.append(xmlGenerator.createOutputFile("NGOISCreateVolumeReplica"));

			// A nonzero status is only reported in the XML, with its text from
			// JTSDBError.getMessage; it does not raise JTSException.
			int iStatus = cstmt.getInt(6);
			outputXmlBuffer.append( xmlGenerator.writeValueOf("Status", String.valueOf(iStatus)));
			if(  iStatus != 0 )
				outputXmlBuffer.append( xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(iStatus)) );

			String RemoteSiteAddress = cstmt.getString(4);
			// wasNull refers to the last value read, so it must follow getString(4) directly; a
			// non-null CHAR value is trimmed of its padding.
			if (cstmt.wasNull()){
				outputXmlBuffer.append(xmlGenerator.writeValueOf("RemoteSiteAddress",null));
			}
			else
			{
				RemoteSiteAddress=RemoteSiteAddress.trim();
				outputXmlBuffer.append(xmlGenerator.writeValueOf("RemoteSiteAddress",RemoteSiteAddress));
			}	

			// A NULL port reads as 0 through getShort.
			outputXmlBuffer.append( xmlGenerator.writeValueOf("PortId", String.valueOf(cstmt.getShort(5))));

			outputXmlBuffer.append(xmlGenerator.closeOutputFile("NGOISCreateVolumeReplica"));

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
		catch ( Error err1)
		{
			ErrorLogger.getError(err1);
			jtsErrorNo = -1000;	// general failure
			jtsVarchar = err1.toString();			
		}
		finally
		{
			// The statement is closed before the error check, so it is released on both the
			// success and the failure path; a failing close is ignored.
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
	return outputXmlBuffer.toString();
	}
}
