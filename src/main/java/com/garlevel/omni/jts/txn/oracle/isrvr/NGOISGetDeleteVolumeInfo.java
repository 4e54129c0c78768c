/*
 * Runs the database procedure DBGetDeleteVolumeInfo of ISOraReportPkg for one volume index read
 * from the request XML, and turns its output parameters into a response XML string. execute binds
 * the index, registers six output parameters, sets a per-cabinet query timeout and runs the call.
 * It then writes Status, an Error message when the status is non-zero, HomeSite, SiteAddress,
 * PortId and NoOfBlocks. Only a zero status makes it walk the returned cursor, writing one
 * ISIdPath element per row. Any failure is logged, mapped to a negative code and rethrown as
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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class NGOISGetDeleteVolumeInfo extends NGOServerInterface
{
	// argument list for formal arguments of stored procedure
	private static final int ARG_VOLUMEINDEX	= 1;
	private static final int ARG_HOMESITENUM	= 2;
	private static final int ARG_SITEADDRESS	= 3;
	private static final int ARG_PORTID      	= 4;
	private static final int ARG_NOOFBLOCKS		= 5;
	private static final int ARG_VOLBLOCKLIST	= 6;
	private static final int ARG_RETURN	    	= 7;

	public String execute(Connection con,XMLParser inputXmlDoc,XMLGenerator outputXmlDoc) throws JTSException
	{
		short volIndex = 0;

    	int returnType = -1;
    	String cabinetName = null;
		short nSite = 0;
		short portId = 0;
		int nBlocks	= 0;

		int errcode = 0;
		String errorStr = null;
		StringBuffer strBuff = null;
		CallableStatement cs = null;
        try
        {
			//get required arguments here
			ResultSet rs = null;
			String sName = null;
			cabinetName = inputXmlDoc.getValueOf("CabinetName");
			cs = con.prepareCall("{call ISOraReportPkg.DBGetDeleteVolumeInfo(?,?,?,?,?,?,?)}");
			// Short.parseShort rejects a missing, non-numeric or out-of-range value, for example
			// "40000" is above 32767, and the NumberFormatException handler below turns that into
			// code -1012.
			volIndex = Short.parseShort(inputXmlDoc.getValueOf("VolumeIndex"));
			cs.setShort(ARG_VOLUMEINDEX,volIndex);
			sName=null;
			cs.registerOutParameter(ARG_HOMESITENUM			, Types.INTEGER);
			cs.registerOutParameter(ARG_SITEADDRESS			, Types.CHAR);
			cs.registerOutParameter(ARG_PORTID				, Types.SMALLINT);
			cs.registerOutParameter(ARG_NOOFBLOCKS			, Types.INTEGER);
			cs.registerOutParameter(ARG_VOLBLOCKLIST        , oracle.jdbc.OracleTypes.CURSOR);
			cs.registerOutParameter(ARG_RETURN		     	, Types.INTEGER);
			// The timeout is looked up by cabinet name and has to be set before execute for it to
			// apply to this call.
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cs.execute();
        	strBuff = new StringBuffer(500);
			strBuff.append(outputXmlDoc.createOutputFile("NGOISGetDeleteVolumeInfo"));
			// The status is written before any other value, and the remaining output values are
			// still written when it is non-zero.
			returnType=cs.getInt(ARG_RETURN);
			strBuff.append(outputXmlDoc.writeValueOf("Status",String.valueOf(returnType)));
			if(returnType!=0)
			{
				strBuff.append(outputXmlDoc.writeValueOf("Error",JTSDBError.getMessage(returnType)));
			}
			nSite=cs.getShort(ARG_HOMESITENUM);
			strBuff.append(outputXmlDoc.writeValueOf("HomeSite"			,String.valueOf(nSite)));
			sName=cs.getString(ARG_SITEADDRESS);
			// wasNull has to follow the getString for the same parameter; a SQL NULL stays null,
			// otherwise trim strips the blank padding of the fixed-width CHAR value.
			sName = cs.wasNull() ? null : sName.trim(); 
			strBuff.append(outputXmlDoc.writeValueOf("SiteAddress",sName));
			portId=cs.getShort(ARG_PORTID);
			strBuff.append(outputXmlDoc.writeValueOf("PortId"				,String.valueOf(portId)));
			nBlocks=cs.getInt(ARG_NOOFBLOCKS);
			strBuff.append(outputXmlDoc.writeValueOf("NoOfBlocks"			,String.valueOf(nBlocks)));

			// The cursor is read only on success, so a non-zero status gives a response with no
			// ISIdPath elements.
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
						// A NULL path becomes an empty string rather than null, unlike SiteAddress
						// above.
						sName = (rs.wasNull() ? "" : sName.trim()); 
						strBuff.append(outputXmlDoc.writeValueOf("Path",sName));
						strBuff.append("</ISIdPath>\n");
					}
					rs.close();
				}
			}
			strBuff.append(outputXmlDoc.closeOutputFile("NGOISGetDeleteVolumeInfo"));
        }// main try ends here
        // error handling code starts here
        catch(SQLException sqlError)
        {
        	// Each handler logs the failure and sets errcode, which the finally block throws, so
        	// the partly built strBuff is dropped. SQL and general failures carry a message, while
        	// number and null-pointer failures leave errorStr null.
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
        	// Close failures are swallowed so they cannot replace the error code chosen above.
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
			// Because the exception is thrown here, the return below is reached only after a run
			// with no error, when strBuff has been built all the way to the closing tag.
			if (errcode != 0)
            	throw new JTSException(errcode,errorStr);
        }

        return strBuff.toString();
	} // execute ends here
}
