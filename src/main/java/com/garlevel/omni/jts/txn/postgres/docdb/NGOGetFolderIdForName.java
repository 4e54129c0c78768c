/*
 * Resolves a folder name, optionally under a parent folder, to its folder index by calling the
 * database function PRTGetFolderIdForName inside a transaction. execute binds the user id, the
 * server host name, the parent index and the name, then splits the single text result into a
 * status and an index and writes them as XML. A non-negative status commits; otherwise the work is
 * rolled back, and every failure becomes a JTSException with a numeric code.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

public class NGOGetFolderIdForName extends NGOServerInterface
{
	public NGOGetFolderIdForName ()
	{
	}	

	public String execute (Connection con, XMLParser xmlParser,	XMLGenerator xmlOutput) throws JTSException
	{
		int nErrorFlag = 0, nMainCode=0;
		String sErrorMsg=null, sText = "";
		StringBuffer outputXml = null;
		PreparedStatement pstmtGetFolderIdForName = null;
		ResultSet rs=null;
		StringTokenizer stParam=null;
		try 
		{	
			con.setAutoCommit (false);
			pstmtGetFolderIdForName=con.prepareStatement("select PRTGetFolderIdForName(?,?,?,?)");
			pstmtGetFolderIdForName.setInt(1,Integer.parseInt (xmlParser.getValueOf ("UserDBId")));
			pstmtGetFolderIdForName.setString(2, DatabaseTransactionServer.hostName);
			// An empty ParentFolderIndex binds SQL NULL as an integer; any other value must parse
			// as an int.
			if ( ! (xmlParser.getValueOf ("ParentFolderIndex").equals("")) )
				pstmtGetFolderIdForName.setInt(3,Integer.parseInt ( (xmlParser.getValueOf ("ParentFolderIndex"))));
			else pstmtGetFolderIdForName.setNull(3,Types.INTEGER);
			pstmtGetFolderIdForName.setString(4, xmlParser.getValueOf ("FolderName"));
			pstmtGetFolderIdForName.execute();
			rs=pstmtGetFolderIdForName.getResultSet();
			// Preset to -1 so that a missing or empty result set writes no Status and leads to
			// rollback.
			nMainCode=-1;
			String outputFile = new String ("NGOGetFolderIdForName");
			outputXml = new StringBuffer();
			outputXml.append(xmlOutput.createOutputFile(outputFile));
			if(rs!=null && rs.next())
			{
				// Result holds the status code, then the folder index, separated by Char255.
				sText=rs.getString(1);
				stParam=new StringTokenizer(sText,JTSConstant.Char255);
				nMainCode=Integer.parseInt(stParam.nextToken().trim());
				outputXml.append(xmlOutput.writeValueOf("Status", String.valueOf(nMainCode)));
				// For a result made of 0, the separator and 42, this writes Status 0 and
				// FolderIndex 42; a negative status writes the Error text instead. A missing
				// second token throws NoSuchElementException, which the general catch maps to
				// -1000.
				if(nMainCode<0)
					outputXml.append(xmlOutput.writeValueOf("Error",JTSDBError.getMessage(nMainCode)));
				else
					outputXml.append(xmlOutput.writeValueOf("FolderIndex", String.valueOf(Integer.parseInt(stParam.nextToken().trim()))));
			}
			outputXml.append(xmlOutput.closeOutputFile("NGOGetFolderIdForName"));
			if(nMainCode>=0)
				con.commit();
			else
				con.rollback();
		}
		catch (SQLException sqlException)  
		{
			DatabaseTransactionServer.errorlog.debug("",sqlException);
			nErrorFlag = -1003;
			sErrorMsg = sqlException.getMessage();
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
		catch (Exception exception) 
		{
			DatabaseTransactionServer.errorlog.debug("",exception);
			nErrorFlag = -1000;
			sErrorMsg = exception.toString ();	
		}
		catch (Error error) 
		{
			DatabaseTransactionServer.errorlog.debug("",error);
			nErrorFlag = -1000;
			sErrorMsg = error.toString ();	
		}
		finally 
		{
			try 
			{    
				// Rolls back even after a commit, where nothing is pending; a failure here or in
				// close overrides any earlier code with -1000.
				con.rollback();
				if(pstmtGetFolderIdForName!=null) 
					pstmtGetFolderIdForName.close(); 
			}
			catch (Exception exception) 
			{
				DatabaseTransactionServer.errorlog.debug("",exception);
				nErrorFlag = -1000;
				sErrorMsg = exception.toString ();
			}
			if ( nErrorFlag != 0 ) 
			{
				throw new JTSException (nErrorFlag, sErrorMsg);
			}
			else
				return (outputXml.toString ());
		}
	}
}
