/*
 * Asks DBGetDocForRemoteAccess of ISOraDocPkg where a document stored on a volume lives on a
 * remote site, and returns the answer as a response XML string. execute binds volume index,
 * document index and an optional user index, registers eight outputs plus a status, applies the
 * cabinet's query timeout and runs the call. It then writes Status, an Error message for a
 * non-zero status, and the remote site id, address, port, volume block id and path, document
 * offset and size, and site name. Failures are logged, mapped to a negative code and rethrown as
 * JTSException after the statement is closed.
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

public class NGOISGetDocForRemoteAccess extends NGOServerInterface
{
	// argument list for formal arguments of stored procedure

	private static final int ARG_INVOLINDEX		= 1;
	/**
	 * Positions 1 to 3 are inputs, 4 to 11 are outputs, and position 12 holds the status code.
	 */
	private static final int ARG_DOCUMENTINDEX  = 2;
	private static final int ARG_USERINDEX		= 3;

	private static final int ARG_REMOTESITEID  	= 4;
	private static final int ARG_REMOTEADDRESS 	= 5;
	private static final int ARG_REMOTEPORTID 	= 6;
	private static final int ARG_REMOTEBLOCKID 	= 7;
	private static final int ARG_REMPATH 		= 8;
	private static final int ARG_DOCOFFSET 		= 9;
	private static final int ARG_DOCSIZE 		= 10;
	private static final int ARG_SITENAME 		= 11;

	private static final int ARG_RETURN	    	= 12;

	public String execute(Connection con,XMLParser inputXmlDoc,XMLGenerator outputXmlDoc) throws JTSException
	{
		short volIndex = 0;
		int docIndex  = 0;

    	int returnType = -1;
    	String cabinetName = null;

		int errcode = 0;
		String errorStr = null;
		StringBuffer strBuff = null;
		CallableStatement cs = null;

        try
        {
			//get required arguments here
			String sName = null;
			cabinetName = inputXmlDoc.getValueOf("CabinetName");

			cs = con.prepareCall("{call ISOraDocPkg.DBGetDocForRemoteAccess(?,?,?,?,?,?,?,?,?,?,?,?)}");
			// VolumeIndex must fit a short and DocumentIndex an int; "40000" would fail the first
			// and "3000000000" the second, each ending the call with -1012.
			volIndex = Short.parseShort(inputXmlDoc.getValueOf("VolumeIndex"));
			cs.setShort(ARG_INVOLINDEX,volIndex);
			docIndex = Integer.parseInt(inputXmlDoc.getValueOf("DocumentIndex"));
			cs.setInt(ARG_DOCUMENTINDEX,docIndex);

			// An empty UserIndex is sent as SQL NULL instead of an empty string. If getValueOf
			// returns null here, equals throws NullPointerException and the call ends with -1001.
			sName = inputXmlDoc.getValueOf("UserIndex");
			if (sName.equals(""))
				cs.setNull(ARG_USERINDEX, Types.CHAR);
			else
				cs.setString(ARG_USERINDEX, sName);

			sName=null;

			cs.registerOutParameter(ARG_REMOTESITEID 	, Types.SMALLINT);
			cs.registerOutParameter(ARG_REMOTEADDRESS 	, Types.CHAR);
			cs.registerOutParameter(ARG_REMOTEPORTID 	, Types.SMALLINT);
			cs.registerOutParameter(ARG_REMOTEBLOCKID 	, Types.INTEGER);
			cs.registerOutParameter(ARG_REMPATH 		, Types.CHAR);
			cs.registerOutParameter(ARG_DOCOFFSET 		, Types.INTEGER);
			cs.registerOutParameter(ARG_DOCSIZE 		, Types.INTEGER);
			cs.registerOutParameter(ARG_SITENAME        , Types.CHAR);

			cs.registerOutParameter(ARG_RETURN	     	, Types.INTEGER);
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cs.execute();

			strBuff = new StringBuffer(500);
			strBuff.append(outputXmlDoc.createOutputFile("NGOISGetDocForRemoteAccess"));
			// The status is written first, and every output value below is still written when it
			// is non-zero.
			returnType=cs.getInt(ARG_RETURN);
			strBuff.append(outputXmlDoc.writeValueOf("Status",String.valueOf(returnType)));
			if(returnType!=0)
			{
				strBuff.append(outputXmlDoc.writeValueOf("Error",JTSDBError.getMessage(returnType)));
			}

			// The numeric outputs are read straight from the statement and converted to text
			// without being kept in locals.
			strBuff.append(outputXmlDoc.writeValueOf("RemoteSiteId",String.valueOf(cs.getShort(ARG_REMOTESITEID))));
			sName=cs.getString(ARG_REMOTEADDRESS);
			// wasNull must directly follow this getString. Address and path keep a SQL NULL as
			// null, while the site name below turns it into an empty string; trim removes CHAR
			// padding from the non-null values.
			sName = cs.wasNull() ? null : sName.trim(); 
			strBuff.append(outputXmlDoc.writeValueOf("RemoteSiteAddress",sName));
			strBuff.append(outputXmlDoc.writeValueOf("RemotePortId",String.valueOf(cs.getShort(ARG_REMOTEPORTID))));
			strBuff.append(outputXmlDoc.writeValueOf("RemoteVolBlockId",String.valueOf(cs.getInt(ARG_REMOTEBLOCKID))));
			sName=cs.getString(ARG_REMPATH);
			sName = cs.wasNull() ? null : sName.trim(); 
			strBuff.append(outputXmlDoc.writeValueOf("RemoteVolBlockPath",sName));
			strBuff.append(outputXmlDoc.writeValueOf("DocumentOffset",String.valueOf(cs.getInt(ARG_DOCOFFSET))));			
			strBuff.append(outputXmlDoc.writeValueOf("DocumentSize",String.valueOf(cs.getInt(ARG_DOCSIZE))));			
			sName=cs.getString(ARG_SITENAME);
			// A NULL site name is written as an empty string, unlike the address and path above.
			sName = cs.wasNull() ? "" : sName.trim(); 
			strBuff.append(outputXmlDoc.writeValueOf("RemoteSiteName",sName));
						
			strBuff.append(outputXmlDoc.closeOutputFile("NGOISGetDocForRemoteAccess"));
        }// main try ends here
        // error handling code starts here
        catch(SQLException sqlError)
        {
        	// Each handler logs and records a code for the finally block; errorStr stays null for
        	// number and null-pointer failures.
        	ErrorLogger.getError(sqlError);
        	errcode = -1003;
        	errorStr = sqlError.getMessage();
        }
        catch(NumberFormatException conversionError)
        {
        	ErrorLogger.getError(conversionError);
            errcode = -1012;
        }
        catch(NullPointerException npe)
        {
        	ErrorLogger.getError(npe);
            errcode = -1001;
        }
        catch(Exception exception)
        {
        	ErrorLogger.getError(exception);
        	errcode = -1000;
        	errorStr = exception.toString();
        }
        catch(Error error)
        {
        	ErrorLogger.getError(error);
        	errcode = -1000;
        	errorStr = error.toString();
        }
        // exception handling code ends here.
        // closing the resources and returning the output xml
        finally
        {
        	// A failure to close the statement is ignored so it cannot replace the error code
        	// chosen above.
        	try
        	{
				if (cs != null)
				{
					cs.close();
					cs=null;
				}
        	}
        	catch(SQLException se)
        	{}
			// Throwing here means the return below runs only after a run with no error, when
			// strBuff holds the full response.
			if (errcode != 0)
            	throw new JTSException(errcode,errorStr);
        }
        return strBuff.toString();
	} // execute ends here
}
