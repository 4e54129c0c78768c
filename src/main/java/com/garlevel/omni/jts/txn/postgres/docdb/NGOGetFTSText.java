/*
 * Answers the NGOGetFTSText request with an XML document holding only a Status of 0, and turns any
 * failure while building it into a JTSException carrying a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class NGOGetFTSText extends NGOServerInterface{

	public NGOGetFTSText() {}
	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlOutput) throws JTSException {
		PreparedStatement pstmtGetFTSText=null;
		StringBuffer outputXml             = null;
		String sErrorDescription           = null;
		// Zero means success; each catch sets a negative code, and only the general Exception and
		// Error cases also keep the exception text as the description.
		int nErrorFlag                     = 0;
		try {
			// Always reports a success status without querying the database.
			outputXml = new StringBuffer(500);
			outputXml.append(xmlOutput.createOutputFile("NGOGetFTSText"));
			outputXml.append(xmlOutput.writeValueOf("Status", String.valueOf(0)));
			outputXml.append(xmlOutput.closeOutputFile("NGOGetFTSText"));
		}
		catch(NumberFormatException n) 
		{
			DatabaseTransactionServer.errorlog.debug("",n);
			nErrorFlag = -1012;
		}
		catch(NullPointerException n) 
		{
			DatabaseTransactionServer.errorlog.debug("",n);
			nErrorFlag = -1001;
		}
		catch (Exception exception) {
			DatabaseTransactionServer.errorlog.debug("",exception);
			nErrorFlag = -1000;
			sErrorDescription = exception.toString();								
		}
		catch (Error error) {
			DatabaseTransactionServer.errorlog.debug("",error);
			nErrorFlag = -1000;
			sErrorDescription = error.toString();								
		}
		finally
		{
			try 
			{    
				// Rollback runs only when a catch has set the error flag; if it or the close
				// throws, the code becomes -1000.
				if(nErrorFlag!=0)
					con.rollback();
				if(pstmtGetFTSText!=null)pstmtGetFTSText.close();
			}
			catch (Exception exception) {
				DatabaseTransactionServer.errorlog.debug("",exception);
			    nErrorFlag = -1000;
			  	sErrorDescription = exception.toString();
			}
			// Deciding here in finally means the caller receives either the XML or a JTSException
			// built from the flag and description.
			if(nErrorFlag != 0)
				throw new JTSException(nErrorFlag, sErrorDescription);
			else return outputXml.toString();
		}
	}
}
