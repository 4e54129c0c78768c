/*
 * Deletes a data definition by calling PRTDeleteDataDefinition with the user id, the server host
 * name, DataDefIndex and DeleteFlag. Empty numeric fields are sent as SQL NULL. The status text in
 * the first result column becomes a Status element, plus an Error element when it is negative. The
 * transaction commits only for a status of zero or more. Exceptions map to JTSException codes
 * -1003, -1012, -1001 and -1000, though the number-format, general and Error paths are not logged.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NGODeleteDataDefinition extends NGOServerInterface {

    /**
     * Returns the response XML text, and leaves auto-commit off on the caller's connection.
     */
    public String execute(Connection connection, XMLParser inputXMLParser, XMLGenerator outputXMLGen) throws JTSException {
		
        PreparedStatement preparedStatement = null;
        StringBuffer outputXMLBuffer = null;
        int returnCode = 0;
        String sqlExcp = null;
		
        try {
		
	/*1-userDbId,2-userName,3-DataDefIndex, 4-DeleteFlag,*/
     
		String userDbId ;
		int DataDefIndex = -1;
		int DeleteFlag = -1;

		// Auto-commit is turned off so the function's changes can be undone when the status is
		// negative.
		connection.setAutoCommit(false); 
	    
		preparedStatement = connection.prepareStatement("select PRTDeleteDataDefinition(?,?,?,?)");
		
    	//UserDbId       
        userDbId = inputXMLParser.getValueOf("UserDBId");
        preparedStatement.setInt(1, Integer.parseInt(userDbId)); 
        	       
        //UserName  
	    	preparedStatement.setString(2, DatabaseTransactionServer.hostName); 
      
    		String DataDefIndexStr = inputXMLParser.getValueOf("DataDefIndex"); 	
    		if(!DataDefIndexStr.equals(""))
	    		 {
				// Any integer is bound with no range check, and non-numeric text is reported as
				// -1012.
				DataDefIndex = Integer.parseInt(DataDefIndexStr);
				preparedStatement.setInt(3, DataDefIndex);
			 } else {
				  preparedStatement.setNull(3, java.sql.Types.INTEGER);
				 }
			
		 //DeleteFlag
			 String DeleteFlagStr = inputXMLParser.getValueOf("DeleteFlag");
			 if (!DeleteFlagStr.equals("")) 
			 {	
				 // DeleteFlag is passed through as a plain integer, so its meaning is decided by
				 // the database function.
				 DeleteFlag = Integer.parseInt(DeleteFlagStr);
				 preparedStatement.setInt(4, DeleteFlag);
			 } else {
				 preparedStatement.setNull(4, java.sql.Types.INTEGER); 		
				 }
		 
			preparedStatement.execute();
			// Status starts at -1, so when no row or an empty status comes back, the transaction
			// is rolled back with no Status element written.
			int Status = -1;
			
			String functionName = new String("NGODeleteDataDefinition");

			outputXMLBuffer = new StringBuffer();
			outputXMLBuffer.append(outputXMLGen.createOutputFile(functionName));
			
			ResultSet resultSet = preparedStatement.getResultSet();
			
			if (resultSet != null) {
				if (resultSet.next()) {
					String StatusStr = resultSet.getString(1);
					if (!StatusStr.equals("")) {
						// Trimming lets padded status text such as " 0" parse, and a non-numeric
						// status falls into the -1012 path.
						Status = Integer.parseInt(StatusStr.trim());
						outputXMLBuffer.append(outputXMLGen.writeValueOf("Status", String.valueOf(Status)));
						if (Status < 0) {
							String errorMessage=JTSDBError.getMessage(Status);
							outputXMLBuffer.append(outputXMLGen.writeValueOf("Error", errorMessage));
						}
					}
				}
			}
				
			outputXMLBuffer.append(outputXMLGen.closeOutputFile("NGODeleteDataDefinition"));
			
			// Only a non-negative status commits the function's changes.
			if(Status >= 0) {
				connection.commit();
				} else {
				connection.rollback();
				}                
				        } catch (SQLException psception) {
    	         DatabaseTransactionServer.errorlog.debug("", psception);
				 returnCode = -1003;
				 sqlExcp = psception.getMessage();  	
		    }catch (NumberFormatException nfe) {
			  	 returnCode = -1012;
	        } catch (NullPointerException npe) {
				 DatabaseTransactionServer.errorlog.debug("", npe);
  	             returnCode = -1001;
            }
			    catch (Exception e) {
				 returnCode = -1000;
                 sqlExcp = e.toString();
            }
            catch (Error error) {
				 returnCode = -1000;
                 sqlExcp = error.toString();
            }
            finally {
				try {   
					   // The rollback runs on every path. After a commit it has nothing left to
					   // undo, and after a failure it discards partial work.
					   connection.rollback();   
					   if (preparedStatement != null)
							preparedStatement.close();
				} catch (Exception se) {
					 DatabaseTransactionServer.errorlog.debug("", se);
				     returnCode = -1000;
					 sqlExcp = se.toString();
				}
				// A non-zero code replaces the normal XML with a JTSException, whose message is
				// null for the number-format and null-pointer paths.
				if (returnCode != 0) 
					throw new JTSException(returnCode, sqlExcp);
				return outputXMLBuffer.toString();
				} 
}
}
