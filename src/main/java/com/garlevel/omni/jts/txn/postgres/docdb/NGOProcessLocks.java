/*
 * Calls the PostgreSQL function PRTProcessLocks with request values read from the XML and turns
 * its single delimited result string into a Status reply. The reply carries either an Error with
 * lock details, or the returned Type. Work is committed only when the returned status is zero or
 * more. Any failure is mapped to a numeric JTS error code and rethrown as a JTSException from the
 * finally block.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.StringTokenizer;

/** 
    Object for Process Locks Server Transaction.
*/

public class NGOProcessLocks extends NGOServerInterface
{
	public String execute(Connection dbConnection,
                          XMLParser xmlParser,
                          XMLGenerator xmlGenerator)
				throws JTSException 
    {	
		int errorCode = 0;
		String errorDescription = null;
		PreparedStatement preparedProcessLocks = null;
		ResultSet mainResultSet = null;		
		StringBuffer outputXmlString = null;
		int result = -1;
		
		// process the XML input	  
		try
		{
			// Autocommit is switched off so the function's changes can be committed or rolled back
			// below; the earlier mode is not restored here.
			dbConnection.setAutoCommit(false); // Start a new transaction

			//------------ prepare the function call -------------------------------------------------------------------------------
			preparedProcessLocks = dbConnection.prepareStatement("Select PRTProcessLocks(?,?,?,?,?,?,?,?)"); // for execution using JDBC 

			preparedProcessLocks.setInt(1, Integer.parseInt(xmlParser.getValueOf("UserDBId")));

			preparedProcessLocks.setString(2, DatabaseTransactionServer.hostName);

			// if CurrentDateTime is received then use that otherwise pass null
			if(!xmlParser.getValueOf("CurrentDateTime").equals(""))
				preparedProcessLocks.setString(3, xmlParser.getValueOf("CurrentDateTime"));
			else
				preparedProcessLocks.setNull(3, Types.CHAR);

			String versionNoTemp = xmlParser.getValueOf("VersionNo");
			// Keeps at most one digit after the decimal point before converting. For example
			// "2.345" has its dot at 1, so it is cut at min(3, 5) = 3, giving "2.3". "7" passes
			// unchanged, and an empty value becomes "0.0".
			String versionS = versionNoTemp.equals("")?"0.0":(versionNoTemp.indexOf('.') < 0 ? versionNoTemp : versionNoTemp.substring(0,Math.min(versionNoTemp.indexOf('.')+2, versionNoTemp.length())));	

			// the version number is passed as a decimal
			preparedProcessLocks.setBigDecimal(4, new BigDecimal(versionS));
			
		
			String typeS = xmlParser.getValueOf("Type");
			// Only the first character is sent, and 0x0 marks an absent value that is sent as SQL
			// null. A value starting with a NUL character is therefore also sent as null.
			char type = typeS.equals("")?0x0:typeS.charAt(0);
			if(type!=0x0)
				preparedProcessLocks.setString(5, String.valueOf(type));
			else
				preparedProcessLocks.setNull(5, Types.CHAR);

			String objectTypeS = xmlParser.getValueOf("ObjectType");
			char objectType = objectTypeS.equals("")?0x0:objectTypeS.charAt(0);
			if(objectType!=0x0) {
				preparedProcessLocks.setString(6, String.valueOf(objectType));
			}
			else
				preparedProcessLocks.setNull(6, Types.CHAR);

			// A non-numeric ObjectIndex throws NumberFormatException, which is reported as -1012.
			if(!xmlParser.getValueOf("ObjectIndex").equals("")) 
				preparedProcessLocks.setInt(7,Integer.parseInt(xmlParser.getValueOf("ObjectIndex")));
			else
				preparedProcessLocks.setNull(7, Types.INTEGER);

			preparedProcessLocks.setString(8, xmlParser.getValueOf("LockMessage"));

			preparedProcessLocks.execute();
			
			// process the outputs
			String processName = new String("NGOProcessLocks");
			outputXmlString = new StringBuffer();
			outputXmlString.append(xmlGenerator.createOutputFile(processName));
			
			String valueString = new String();
			String outString = null;

			mainResultSet = preparedProcessLocks.getResultSet();
			if(mainResultSet != null && mainResultSet.next()) {
				valueString = mainResultSet.getString(1);
				if(!valueString.equals("")) {
					// Fields are separated by JTSConstant.Char255, and the first field is the
					// status. A first token that is not an integer ends in -1012; a string with no
					// tokens ends in -1000.
					StringTokenizer stValueString = new StringTokenizer(valueString, JTSConstant.Char255);
					result = Integer.parseInt(stValueString.nextToken().trim());				
					outputXmlString.append(xmlGenerator.writeValueOf("Status", String.valueOf(result)));

					if(result < 0) { // the process has resulted in an error
						outputXmlString.append(xmlGenerator.writeValueOf("Error", JTSDBError.getMessage(result))); 
						// these lock error codes carry the locking user and the lock message as extra fields
						if(	result == -50021 || 
							result == -50026 ||
							result == -50147 ||
							result == -50190 || 
							result == -50192) {												

							// For these codes two more tokens are read in order, user then
							// message. If the string holds fewer tokens, NoSuchElementException is
							// thrown and reported as -1000.
							outString = stValueString.nextToken();
							outputXmlString.append(xmlGenerator.writeValueOf("LockByUser", outString.equals("")?null:outString.trim()));								
							outString = stValueString.nextToken().trim();
							outputXmlString.append(xmlGenerator.writeValueOf("LockMessage", outString.equals("")?null:outString.trim()));
						}
					} else {
						// On success the second token is written as Type, so a string carrying
						// only the status ends in -1000.
						outString = stValueString.nextToken();
						outputXmlString.append(xmlGenerator.writeValueOf("Type", outString.equals("")?null:outString.trim()));	
					}

				}
			}
			outputXmlString.append(xmlGenerator.closeOutputFile(processName));

			// result stays -1 when no row or an empty first column comes back. The transaction is
			// then rolled back, and the reply has no Status element.
			if(result >= 0) {
				dbConnection.commit(); // End the open transaction with a commit command
			} else {
				dbConnection.rollback();
			}

		}
		catch(SQLException sqle){
			DatabaseTransactionServer.errorlog.debug("",sqle);
			errorCode = -1003;
			errorDescription = sqle.getMessage();
		}
		catch(NumberFormatException nfe) {
			DatabaseTransactionServer.errorlog.debug("",nfe);
			errorCode = -1012;
		}
		catch(NullPointerException npe){
			DatabaseTransactionServer.errorlog.debug("",npe);
			errorCode = -1001;
		}
		catch(Exception e){
			DatabaseTransactionServer.errorlog.debug("",e);
			errorCode = -1000;
			errorDescription = e.toString();
		}
		catch(Error er){
			DatabaseTransactionServer.errorlog.debug("",er);
			errorCode = -1000;
			errorDescription = er.toString();
		}
		finally{		
			try{
				// Runs on every path, including after a successful commit, where no uncommitted
				// work remains to undo. A failure here, or while closing, overwrites any earlier
				// error code with -1000.
				dbConnection.rollback();			// roll back the current transaction

				if(preparedProcessLocks != null) { 	// close the statement
					preparedProcessLocks.close();
				}
			} catch(Exception e) {
				DatabaseTransactionServer.errorlog.debug("",e);
				errorCode = -1000;
				errorDescription = e.toString();
			}

			// The exception is thrown from finally, so the caller gets no XML. The codes -1012 and
			// -1001 carry a null description.
			if(errorCode!=0){
				throw new JTSException(errorCode, errorDescription);
			}
		}
		
        return outputXmlString.toString();
    }	
	
}
