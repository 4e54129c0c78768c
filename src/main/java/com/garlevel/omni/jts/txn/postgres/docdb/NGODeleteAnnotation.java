/*
 * Deletes annotations by calling the database function PRTDeleteAnnotation and returns its status
 * in an NGODeleteAnnotation XML response. The request fields UserDBId, DocumentIndex, PageNo,
 * AnnotationGroupName and VersionNo are bound in that order, with the server host name as the
 * second parameter. Auto-commit is switched off, so the work commits only when the returned status
 * is zero or more and rolls back otherwise. Exceptions become JTSException codes: -1003 for SQL
 * errors, -1012 for unparsable numbers, -1001 for nulls and -1000 for anything else, including a
 * failure during cleanup.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGODeleteAnnotation extends NGOServerInterface {

    /**
     * Returns the response XML text, and leaves the caller's connection with auto-commit switched
     * off.
     */
    public String execute(Connection connection, XMLParser inputXMLParser, XMLGenerator outputXMLGen) throws JTSException {
		
        PreparedStatement preparedStatement = null;
        StringBuffer outputXMLBuffer = null;
        int returnCode = 0;
        String sqlExcp = null;
    	
        try {
		
	/*1-userDbId,2-userName,3-DocumentIndex,4-PageNo,5-AnnotationGroupName,6-VersionNo. */
     
				String userDbId ;
				int    documentIndex = -1;
		   		int    pageNo = -1;
		   		String annotationGroupName = null;
		   		String versionNo = "";

				// With auto-commit off, the function's changes can be kept or undone as one unit
				// once the returned status is known.
				connection.setAutoCommit(false); 
	    
				preparedStatement = connection.prepareStatement("Select PRTDeleteAnnotation(?,?,?,?,?,?)");
						 
				//UserDbId 
		        userDbId = inputXMLParser.getValueOf("UserDBId");
		        // A non-numeric or empty UserDBId throws NumberFormatException here, which is
		        // reported as -1012.
		        preparedStatement.setInt(1, Integer.parseInt(userDbId)); 
		        
		        //UserName  
				preparedStatement.setString(2, DatabaseTransactionServer.hostName); 

				//DocumentIndex  
		        if(!((inputXMLParser.getValueOf("DocumentIndex")).equals(""))){
		        	documentIndex = Integer.parseInt(inputXMLParser.getValueOf("DocumentIndex"));
		        	if(documentIndex > 0) {
		        		preparedStatement.setInt(3, documentIndex);
		        	}
		        } else {
		        	// An empty DocumentIndex is sent as SQL NULL.
		        	preparedStatement.setNull(3, java.sql.Types.INTEGER);
		        }

				//PageNo		
		        if(!((inputXMLParser.getValueOf("PageNo")).equals(""))){
		        	pageNo = Integer.parseInt(inputXMLParser.getValueOf("PageNo"));
		        	// Page 0 is bound as given, while a negative page is sent as NULL, the same as
		        	// an empty field.
		        	if(pageNo >= 0) {
		        		preparedStatement.setInt(4, pageNo);
		        	} else {
		        		preparedStatement.setNull(4, java.sql.Types.INTEGER);
		        	}
		        } else {
		        	preparedStatement.setNull(4, java.sql.Types.INTEGER); 
		        }
			       
				//AnnotationGroupName 
				annotationGroupName = inputXMLParser.getValueOf("AnnotationGroupName");
				// A null value from the parser raises NullPointerException here, which is reported
				// as -1001.
				if(annotationGroupName.equals("")) {
		        	preparedStatement.setNull(5, java.sql.Types.VARCHAR);
				} else {
		        	preparedStatement.setString(5, annotationGroupName);
                }
				
				//version No
				versionNo = inputXMLParser.getValueOf("VersionNo");
				if(versionNo.equals("")){
					// An empty version is sent as the decimal 0.0.
					versionNo = "0.0";
				} else {
					// Keeps one digit after the first dot, e.g. "2.35" becomes "2.3". With no dot,
					// the value is kept whole, e.g. "12" stays "12".
					if (versionNo.indexOf('.') >= 0) {
						// Math.min covers a trailing dot: for "3." the index plus two is 3, which
						// is past the length of 2, so the value stays "3." and BigDecimal reads it
						// as 3.
						versionNo = versionNo.substring(0, Math.min(versionNo.length(), versionNo.indexOf('.') + 2));
					}
				}
				// A version that BigDecimal cannot parse, such as "abc", throws
				// NumberFormatException, which is reported as -1012.
				preparedStatement.setBigDecimal(6, new BigDecimal(versionNo));
				
				preparedStatement.execute();
				// Status starts at -1, so a missing result set, a missing row or an empty status
				// string all lead to a rollback.
				int Status = -1;
				String AnnotAttrInfo = "";
				String VersionNo = "";
				
				outputXMLBuffer = new StringBuffer();
				outputXMLBuffer.append(outputXMLGen.createOutputFile(new String("NGODeleteAnnotation")));
		
				ResultSet resultSet = preparedStatement.getResultSet();
				if (resultSet != null) {
					if (resultSet.next()) {
						AnnotAttrInfo = resultSet.getString(1);
						if (!AnnotAttrInfo.equals("")) {
							// The function's first column holds the status as text, and trim lets
							// padded values such as " 0" parse.
							Status = Integer.parseInt(AnnotAttrInfo.trim());
							outputXMLBuffer.append(outputXMLGen.writeValueOf("Status", String.valueOf(Status)));
							if (Status < 0) {
								// Only a negative status adds an Error element, using the message
								// that JTSDBError holds for that code.
								outputXMLBuffer.append(outputXMLGen.writeValueOf("Error", JTSDBError.getMessage(Status)));
							}
						}
					}
				}
				outputXMLBuffer.append(outputXMLGen.closeOutputFile("NGODeleteAnnotation"));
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
				// This rollback runs on every path: after a commit it has nothing left to undo,
				// and after an exception it discards any partial work.
				connection.rollback();
				if (preparedStatement != null)
					preparedStatement.close();
			} catch (Exception se) {
				DatabaseTransactionServer.errorlog.debug("", se);
				returnCode = -1000;
				sqlExcp = se.toString();
			}
			// A non-zero code replaces the normal result with a JTSException. The number-format
			// and null paths carry no message text.
			if (returnCode != 0) {
				throw new JTSException(returnCode, sqlExcp);
			} 
			return outputXMLBuffer.toString();
        }
	}
}
