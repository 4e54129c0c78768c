/*
 * Runs DBGetDeleteVolumeReplicaInfo of ISOraReportPkg for a volume index and a replication site
 * number, both read from the request XML, and builds a response XML string from the results.
 * execute binds the two inputs, registers five outputs, applies the cabinet's query timeout and
 * executes. It writes Status, an Error message for a non-zero status, NoOfBlocks,
 * RemoteSiteAddress and PortId. On a zero status it also emits one ISIdPath element per cursor
 * row. Failures are logged, coded and rethrown as JTSException once the cursor and statement are
 * closed.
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISGetDeleteVolumeReplicaInfo extends NGOServerInterface
{
	// argument list for formal arguments of stored procedure
	private static final int ARG_VOLUMEINDEX	= 1;
	/**
	 * Positions 1 and 2 are inputs; positions 3 to 7 are outputs, the last one being the status
	 * code.
	 */
	private static final int ARG_REMOTESITENUM	= 2;
	private static final int ARG_NOOFBLOCKS		= 3;
	private static final int ARG_REMOTEADDRESS	= 4;
	private static final int ARG_PORTID      	= 5;
	private static final int ARG_VOLBLOCKLIST	= 6;
	private static final int ARG_RETURN	    	= 7;

	public String execute(Connection con,XMLParser inputXmlDoc,XMLGenerator outputXmlDoc) throws JTSException
	{
		short volIndex = 0;

    	int returnType = -1;
    	String cabinetName = null;
		short portId = 0;
		short remoteSite = 0;
		int nBlocks	= 0;

		int errcode = 0;
		String errorStr = null;
		StringBuffer strBuff = null;
		CallableStatement cs = null;
		// Declared outside the try so the finally block can still close the cursor when reading a
		// row throws part way through the loop.
		ResultSet rs = null;
        try
        {
			//get required arguments here
			String sName = null;
			cabinetName = inputXmlDoc.getValueOf("CabinetName");
			cs = con.prepareCall("{call ISOraReportPkg.DBGetDeleteVolumeReplicaInfo(?,?,?,?,?,?,?)}");
			// Both inputs must fit a short; a value such as "-40000" or a non-numeric string
			// raises NumberFormatException and ends the call with code -1012.
			volIndex = Short.parseShort(inputXmlDoc.getValueOf("VolumeIndex"));
			cs.setShort(ARG_VOLUMEINDEX,volIndex);
			remoteSite = Short.parseShort(inputXmlDoc.getValueOf("ReplicationSite"));
			cs.setShort(ARG_REMOTESITENUM,remoteSite);
			sName=null;
			cs.registerOutParameter(ARG_NOOFBLOCKS			, Types.INTEGER);
			cs.registerOutParameter(ARG_REMOTEADDRESS		, Types.CHAR);
			cs.registerOutParameter(ARG_PORTID				, Types.SMALLINT);
			cs.registerOutParameter(ARG_VOLBLOCKLIST		, oracle.jdbc.OracleTypes.CURSOR);
			cs.registerOutParameter(ARG_RETURN		     	, Types.INTEGER);
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cs.execute();
        	strBuff = new StringBuffer(500);
			strBuff.append(outputXmlDoc.createOutputFile("NGOISGetDeleteVolumeReplicaInfo"));
			// The status decides whether the cursor is read, but the scalar outputs below are
			// written either way.
			returnType=cs.getInt(ARG_RETURN);
			strBuff.append(outputXmlDoc.writeValueOf("Status",String.valueOf(returnType)));
			if(returnType!=0)
			{
				strBuff.append(outputXmlDoc.writeValueOf("Error",JTSDBError.getMessage(returnType)));
			}
			nBlocks=cs.getInt(ARG_NOOFBLOCKS);
			strBuff.append(outputXmlDoc.writeValueOf("NoOfBlocks"			,String.valueOf(nBlocks)));
			sName=cs.getString(ARG_REMOTEADDRESS);
			// A NULL remote address stays null; otherwise trim removes the blank padding of the
			// CHAR value. wasNull must come straight after this getString.
			sName = cs.wasNull() ? null : sName.trim(); 
			strBuff.append(outputXmlDoc.writeValueOf("RemoteSiteAddress",sName));
			portId=cs.getShort(ARG_PORTID);
			strBuff.append(outputXmlDoc.writeValueOf("PortId"				,String.valueOf(portId)));

			if(returnType==0)
			{
				rs=(ResultSet)cs.getObject(ARG_VOLBLOCKLIST);
	
				if(rs!=null)
				{
					while(rs.next())
					{
						strBuff.append("<ISIdPath>\n");
						strBuff.append(outputXmlDoc.writeValueOf("Id"		,String.valueOf(rs.getInt(1))));
						sName=rs.getString(2);
						// A NULL path is written as an empty string.
						sName = (rs.wasNull() ? "" : sName.trim()); 
						strBuff.append(outputXmlDoc.writeValueOf("Path",sName));
						strBuff.append("</ISIdPath>\n");
					}
					rs.close();
					// Clearing rs after closing it stops the finally block from closing the same
					// cursor a second time.
					rs = null;
				}
			}
			strBuff.append(outputXmlDoc.closeOutputFile("NGOISGetDeleteVolumeReplicaInfo"));
        }// main try ends here
        // error handling code starts here
        catch(SQLException sqlError)
        {
        	// Each handler logs and sets errcode for the finally block to throw; only the SQL and
        	// general handlers also keep a message in errorStr.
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
        	// The cursor is closed before the statement that produced it, each in its own try, so
        	// a failure closing one does not keep the other open or hide the error code.
        	try
        	{
				if (rs != null)
				{
					rs.close();
					rs=null;
				}
        	}
        	catch(SQLException se)
        	{}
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
			// Throwing here means the return below runs only when no handler fired and strBuff is
			// complete.
			if (errcode != 0)
            	throw new JTSException(errcode,errorStr);
        }

        return strBuff.toString();
	} // execute ends here
}
