/*
 * Looks up the stored size of one document on one volume through DBGetDocSize of ISOraReportPkg
 * and returns it in a response XML string. execute parses the volume and document indexes from the
 * request, binds them, registers the status and size outputs, sets the cabinet's query timeout and
 * runs the call. It writes Status, an Error message when the status is non-zero, and DocumentSize.
 * Any failure is logged, mapped to a negative code and thrown as JTSException after the statement
 * is closed.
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

public class NGOISGetDocSize extends NGOServerInterface
{
	// argument list for formal arguments of stored procedure

	private static final int ARG_INVOLINDEX		= 1;
	private static final int ARG_DOCUMENTINDEX	= 2;
	/**
	 * Here the status is position 3 and the size position 4, matching the order of the four
	 * placeholders in the call text.
	 */
	private static final int ARG_RETURN	    	= 3;
	private static final int ARG_DOCSIZE	    	= 4;

	// main method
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
			cabinetName = inputXmlDoc.getValueOf("CabinetName");
			cs = con.prepareCall("{call ISOraReportPkg.DBGetDocSize(?,?,?,?)}");

			// VolumeIndex must fit a short (-32768 to 32767) and DocumentIndex an int; a missing
			// or non-numeric value ends the call with code -1012.
			volIndex = Short.parseShort(inputXmlDoc.getValueOf("VolumeIndex"));
			cs.setShort(ARG_INVOLINDEX,volIndex);
			docIndex = Integer.parseInt(inputXmlDoc.getValueOf("DocumentIndex"));
			cs.setInt(ARG_DOCUMENTINDEX,docIndex);

			cs.registerOutParameter(ARG_RETURN	    		, Types.INTEGER);
			cs.registerOutParameter(ARG_DOCSIZE	    		, Types.INTEGER);
			// The timeout comes from the cabinet named in the request and must be set before
			// execute.
			cs.setQueryTimeout(ServerProperty.getReference().getQueryTimeout(cabinetName));
			cs.execute();

			strBuff = new StringBuffer(500);
			strBuff.append(outputXmlDoc.createOutputFile("NGOISGetDocSize"));
			int nIndex=0;

			returnType=cs.getInt(ARG_RETURN);
			strBuff.append(outputXmlDoc.writeValueOf("Status",String.valueOf(returnType)));
			if(returnType!=0)
			{
				strBuff.append(outputXmlDoc.writeValueOf("Error",JTSDBError.getMessage(returnType)));
			}

			// DocumentSize is written even when the status is non-zero, so callers should check
			// Status before trusting it.
			strBuff.append(outputXmlDoc.writeValueOf("DocumentSize",String.valueOf(cs.getInt(ARG_DOCSIZE))));			
			strBuff.append(outputXmlDoc.closeOutputFile("NGOISGetDocSize"));
        }// main try ends here
        // error handling code starts here
        catch(SQLException sqlError)
        {
        	// Each handler logs and sets errcode; the SQL and general handlers also keep a message
        	// for the exception thrown in finally.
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
        	// Close failures are swallowed so they cannot replace the error code.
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
			// Thrown from finally, so the return is reached only when no handler fired and strBuff
			// is complete.
			if (errcode != 0)
            	throw new JTSException(errcode,errorStr);
        }
        return strBuff.toString();
	} // main method ends here
}
