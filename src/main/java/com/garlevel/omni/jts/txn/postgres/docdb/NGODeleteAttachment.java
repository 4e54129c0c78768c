/*
 * Deletes attachments through PRTDeleteAttachment, sending the user id, the server host name, the
 * document index, the page number and every AttachmentName value joined with JTSConstant.Char255.
 * The function returns one string split on the same separator: the first token is the status and
 * the second is an optional table name. When the status is zero or more and a table is named, each
 * row of that table is written as an ISIndex element from its first two int columns. The table is
 * then emptied, all inside the transaction that commits at the end. A negative status writes an
 * Error element and rolls back, and exceptions map to the same JTSException codes as the other
 * delete classes.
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
import java.sql.Statement;
import java.util.StringTokenizer;

public class NGODeleteAttachment extends NGOServerInterface {

    /**
     * Returns the response XML text, and leaves auto-commit off on the caller's connection.
     */
    public String execute(Connection connection, XMLParser inputXMLParser, XMLGenerator outputXMLGen) throws JTSException {

        PreparedStatement preparedStatement = null;
        Statement stmt1 = null;
        StringBuffer outputXMLBuffer = null;
        int returnCode = 0;
        String sqlExcp = null;
      	String attachInfo;
      	String tableName;
      	String versionIndex = null;
      	int recordIdx;
		int volumeIdx;
	
        try {
		
	/*1-userDbId,2-userName,3-DocumentIndex,4-PageNo,5-AttachmentName. */
     
		int    documentIndex = -1;
		int    pageNo = -1;
		int    Status = -1;

		connection.setAutoCommit(false); 
	    
		preparedStatement = connection.prepareStatement("Select PRTDeleteAttachment(?,?,?,?,?)");
		
		StringTokenizer str;
				
		//UserDbId 
        preparedStatement.setInt(1, Integer.parseInt(inputXMLParser.getValueOf("UserDBId"))); 
        
        //UserName  
		preparedStatement.setString(2, DatabaseTransactionServer.hostName); 

		//DocumentIndex  		 	
		String documentIndexStr = inputXMLParser.getValueOf("DocumentIndex");
        // Any parsed DocumentIndex is bound, including zero or a negative value, unlike the
        // annotation delete.
        if(!(documentIndexStr).equals("")){
        	documentIndex = Integer.parseInt(documentIndexStr);
        	preparedStatement.setInt(3, documentIndex);
        } else {
        	preparedStatement.setNull(3, java.sql.Types.INTEGER);
        }

		//PageNo
		String pageNoStr = inputXMLParser.getValueOf("PageNo");
        if(!pageNoStr.equals("")){
        	pageNo = Integer.parseInt(pageNoStr);
        	preparedStatement.setInt(4, pageNo);
        } else {
          	preparedStatement.setNull(4, java.sql.Types.INTEGER);       
        }
	      
		//AttachmentName 
		int len = inputXMLParser.getNoOfFields ("AttachmentName");
		StringBuffer attachNames = new StringBuffer();
		attachNames.append(inputXMLParser.getFirstValueOf("AttachmentName"));
		// A separator follows every name, the last one included, so the names "a" and "b" are sent
		// as "a", separator, "b", separator.
		attachNames.append(JTSConstant.Char255); 
		for(int i = 1; i < len; i++) {
			attachNames.append(inputXMLParser.getNextValueOf("AttachmentName"));
			attachNames.append(JTSConstant.Char255); 
		}	
		String attachmentNames = attachNames.toString();
		if(attachmentNames.equals("")) {
        	preparedStatement.setNull(5, java.sql.Types.CHAR);
		} else {
        	preparedStatement.setString(5, attachmentNames);
        }
	       
		preparedStatement.execute();
		
		attachInfo = "";
		
		ResultSet rs = preparedStatement.getResultSet();
		outputXMLBuffer = new StringBuffer(500);
		outputXMLBuffer.append(outputXMLGen.createOutputFile ("NGODeleteAttachment"));
	
		if ( rs != null){
 			// If there is no result set or no row, attachInfo stays empty, no Status element is
 			// written, and Status stays -1, which forces a rollback.
 			if(rs.next()) {
				attachInfo = rs.getString(1);
					}
				}
			
		if(!attachInfo.equals("")){
			// StringTokenizer treats each character of Char255 as a delimiter and skips empty
			// tokens.
			str = new StringTokenizer(attachInfo, JTSConstant.Char255);
			if(str.hasMoreTokens()) {
				Status = Integer.parseInt(str.nextToken().trim());
				outputXMLBuffer.append(outputXMLGen.writeValueOf("Status", String.valueOf(Status) ));
			}
					
			if(Status < 0) {
					outputXMLBuffer.append(outputXMLGen.writeValueOf("Error", JTSDBError.getMessage(Status)));
			} else if (str.hasMoreTokens()) {
				// The table name is read only when the status is zero or more and a second token
				// exists.
				tableName = str.nextToken();
				
				if(!tableName.equals("")) {
				stmt1 = connection.createStatement();
				// The table the function named is read with a plain Statement, and its first two
				// columns are taken as the volume index and the record index.
				ResultSet rs1 = stmt1.executeQuery("SELECT * FROM " + tableName);
				// Each row writes its own ISIndex: rows (1,5) and (2,7) write "1#5#" and "2#7#".
				if ( rs1 != null) {
					while(rs1.next()) {
						StringBuffer ISIndex = new StringBuffer();
						volumeIdx = rs1.getInt(1);
						ISIndex.append(volumeIdx);
						ISIndex.append("#");
						recordIdx = rs1.getInt(2);
						ISIndex.append(recordIdx);
						ISIndex.append("#");
						outputXMLBuffer.append(outputXMLGen.writeValueOf("ISIndex",ISIndex.toString()));
					}
				}
				rs1.close();
				// The rows are deleted after they are reported, in the same transaction, so they
				// stay deleted only if the commit below runs.
				stmt1.execute("Delete from " + tableName);
				stmt1.close();
				}
			}
		} // End of if attachInfo is not empty.
		
		outputXMLBuffer.append(outputXMLGen.closeOutputFile("NGODeleteAttachment"));
		
		// The commit depends only on the status, not on whether a table was read.
		if(Status >= 0) {
			connection.commit();	
		} else {
			connection.rollback();
		}
        } catch (SQLException psception) {
             DatabaseTransactionServer.errorlog.debug("", psception);
             returnCode = -1003;
             sqlExcp = psception.getMessage();  
        } catch (NumberFormatException nfe) {
            DatabaseTransactionServer.errorlog.debug("", nfe);
            returnCode = -1012;
        } catch (NullPointerException npe) {
            DatabaseTransactionServer.errorlog.debug("", npe);
            returnCode = -1001;
        } catch (Exception e) {
            DatabaseTransactionServer.errorlog.debug("", e);
            returnCode = -1000;
            sqlExcp = e.toString();
        } catch (Error error) {
            DatabaseTransactionServer.errorlog.debug("", error);
            returnCode = -1000;
            sqlExcp = error.toString();
        } finally {
			try {
				// The rollback runs on every path, and closing stmt1 again after the close above
				// has no effect under JDBC.
				connection.rollback();
				if (stmt1 != null)
					stmt1.close();
				if (preparedStatement != null)
					preparedStatement.close();
			} catch (Exception se) {
				DatabaseTransactionServer.errorlog.debug("", se);
				returnCode = -1000;
				sqlExcp = se.toString();
			}
			// A non-zero code replaces the response with a JTSException, carrying a message only
			// for SQL, general and cleanup failures.
			if (returnCode != 0) {
				throw new JTSException(returnCode, sqlExcp);
			} 
			return outputXMLBuffer.toString();
        }
	}
}
