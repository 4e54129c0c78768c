/*
 * Looks up a document count for one folder and document status by calling the database function
 * PRTGetCountOnDocStat in a transaction, then wraps its answer as XML. execute binds the request
 * fields and reads a single text value whose first separated token is a status and whose second is
 * a count. It writes Status, Error or Count elements and commits only on a non-negative status.
 * Every failure is logged and mapped to a numeric code, which the finally block raises as a
 * JTSException after it rolls back and closes the statement.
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

public class NGOGetDocStatusCount extends NGOServerInterface{

	public NGOGetDocStatusCount() {}

	public String execute(Connection con, XMLParser xmlParser, XMLGenerator xmlOutput) throws JTSException {

		PreparedStatement pstmtGetDocStatusCount = null;
		int outputResult = -1;
		StringBuffer outputXml             = null;
		ResultSet resultSet                = null;
		String sTemp                       = "";
		StringTokenizer stParam            = null;
		String sErrorDescription           = null;
		int nErrorFlag                     = 0;
		try{
			// This stored function gets the count of documents for the given document status.
			con.setAutoCommit(false);
			int  folderIndex = 0;
			pstmtGetDocStatusCount = con.prepareStatement("Select PRTGetCountOnDocStat(?,?,?,?,?)");
			pstmtGetDocStatusCount.setInt(1, Integer.parseInt(xmlParser.getValueOf("UserDBId")));
			pstmtGetDocStatusCount.setString(2, DatabaseTransactionServer.hostName);
			
			String sFolderIndex = xmlParser.getValueOf("FolderIndex");
			// An empty FolderIndex is sent as -1; any other text must parse as an int, or the
			// NumberFormatException ends in code -1012.
			if(sFolderIndex.equals("")) folderIndex = -1;
			else folderIndex = Integer.parseInt(sFolderIndex);
			pstmtGetDocStatusCount.setInt(3, folderIndex);
			
			String sDocStatus = xmlParser.getValueOf("DocStatus");
			// Only the first character of DocStatus is bound, so "AB" sends "A"; an empty value
			// binds a SQL NULL of type CHAR.
			char cDocStatus = '\0';
			if(sDocStatus.equals("")) cDocStatus = '\0';
			else cDocStatus = sDocStatus.charAt(0);
			if(cDocStatus != '\0')
				pstmtGetDocStatusCount.setString(4,String.valueOf(cDocStatus));
			else 
				pstmtGetDocStatusCount.setNull(4, Types.CHAR);
			if(xmlParser.getValueOf("PriorityFlag").equals("")){
				pstmtGetDocStatusCount.setNull(5, Types.CHAR);
			}
			else{
				pstmtGetDocStatusCount.setString(5, xmlParser.getValueOf("NoteColor"));
			}
			pstmtGetDocStatusCount.execute();
			// Starts at -1 so that an empty or missing result leaves a negative status, and the
			// transaction is then rolled back.
			outputResult  = -1; 
			sTemp="";
			outputXml = new StringBuffer(500);
			outputXml.append(xmlOutput.createOutputFile("NGOGetDocStatusCount"));
			resultSet=pstmtGetDocStatusCount.getResultSet();
			if(resultSet != null && resultSet.next()){
				sTemp = resultSet.getString(1);
				if(!sTemp.equals("")){
					// For a value made of 0, the separator and 17, the first token gives Status 0
					// and the second gives Count 17. A negative first token instead adds the Error
					// text from JTSDBError and skips Count.
					stParam	= new StringTokenizer(sTemp,JTSConstant.Char255);
					if(stParam.hasMoreTokens()){
						outputResult=Integer.parseInt(stParam.nextToken().trim());
						outputXml.append(xmlOutput.writeValueOf("Status", String.valueOf(outputResult)));
						if(outputResult<0) outputXml.append(xmlOutput.writeValueOf("Error",JTSDBError.getMessage(outputResult)));	
					} 
					if(outputResult>=0 && stParam.hasMoreTokens()){	
						outputXml.append(xmlOutput.writeValueOf("Count", String.valueOf(Integer.parseInt(stParam.nextToken().trim())))); 
					}	
				}
			}
			outputXml.append(xmlOutput.closeOutputFile("NGOGetDocStatusCount"));       
			if(outputResult>=0)
				con.commit();
			else
				con.rollback();
		}
		catch (SQLException sqlException) {	
			DatabaseTransactionServer.errorlog.debug("",sqlException);
			nErrorFlag = -1003;
			sErrorDescription = sqlException.getMessage();
		}
		catch(NumberFormatException n) {
			DatabaseTransactionServer.errorlog.debug("",n);
			nErrorFlag = -1012;
		}
		catch(NullPointerException n) {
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
		finally {
			// Rollback runs on every path; after a commit it has nothing left to undo, and the
			// inner finally still closes the statement if rollback throws. A failure here replaces
			// any earlier code with -1000.
			try {
				try {
					con.rollback();
				}
				finally {
					if(pstmtGetDocStatusCount!=null)
						pstmtGetDocStatusCount.close();
				}
			}
			catch (Exception exception) {
			DatabaseTransactionServer.errorlog.debug("",exception);
			nErrorFlag = -1000;
			sErrorDescription = exception.toString();
			}
			if(nErrorFlag != 0)	{
				throw new JTSException(nErrorFlag, sErrorDescription);
			}
			else return outputXml.toString();
		}
	}
}
