/*
 * Writes filtered rows of the system audit trail in PDBAuditTrail to a CSV report for a user that
 * passes two stored-procedure checks. execute runs PRTCheckUser and then PRTCheckPriviledge, and a
 * negative status from either skips the export. Otherwise it creates a timestamped file under
 * SystemReports in the working directory, builds a SELECT whose placeholders are appended in the
 * same order as their values in queryParams, and streams each row as a quoted CSV line. The XML
 * reply gives Status and either Error or the file name and row count; failures are logged, mapped
 * to negative codes and rethrown as JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class NGOExportSystemAuditTrail extends NGOServerInterface{
	
	public String execute(Connection con, XMLParser xmlParsedInput, XMLGenerator xmlGen) throws JTSException{
		StringBuffer outputXML = null;
		StringBuffer headerBuffer = new StringBuffer(500);
		CallableStatement callableStatement=null;
		int errorCode = 0;
		String errorMsg = null;
		Statement statement = null;
		ResultSet resultset = null;
		ServerProperty sp = null;
		int user=0;
		String cabinetName = null;
		String userName ="";
		String password="";
		String reportFileName = null;
		FileOutputStream fileOutStream=null;
		BufferedOutputStream bufOutputStream=null;
		int bufSize=100000;
		// Must equal the ten selected columns and the ten header names; the row loop writes
		// columns 1 to 9 and then column 10 on its own.
		int noOfColumns =10;
		String saperator=",";
		String newline="\n";
		int noOfRecords=0;
		
		sp = ServerProperty.getReference();		
		try{
			
			// Out parameters 3, 4 and 5 give a user index, a session tag and a status; a
			// non-numeric UserDBId raises NumberFormatException and ends with code -1012.
			callableStatement=con.prepareCall("{call PRTCheckUser (?,?,?,?,?)}");
			user=Integer.parseInt(xmlParsedInput.getValueOf("UserDBId"));
			callableStatement.setInt(1,user);
			callableStatement.setString(2,DatabaseTransactionServer.hostName);
			callableStatement.registerOutParameter(3,java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(4,java.sql.Types.INTEGER);
			callableStatement.registerOutParameter(5,java.sql.Types.INTEGER);
			callableStatement.execute();
			int userIdx = callableStatement.getInt(3);
			int sessionTag = callableStatement.getInt(4);
			int userExists= callableStatement.getInt(5);
			
			
			if(callableStatement!=null){
				callableStatement.close();
			}
			
			// The privilege check runs only after a non-negative user status, and its out
			// parameter 4 then replaces that status.
			if(userExists>=0){
				// This statement runs no query; it is closed and replaced by the prepared query
				// below so the shared close steps release that instead.
				statement = con.createStatement();
				callableStatement = con.prepareCall("{call PRTCheckPriviledge(?,?,?,?)}");
				callableStatement.setInt(1, userIdx);
				callableStatement.setInt(2, 12);
				callableStatement.registerOutParameter(3, java.sql.Types.CHAR);
				callableStatement.registerOutParameter(4, java.sql.Types.INTEGER);
			
				callableStatement.execute();
			
				// the privilege check result becomes the reported status
				userExists = callableStatement.getInt(4);
				if(userExists>=0)
				{
					StringBuffer queryBuffer = new StringBuffer(500);
					// bind values for the query placeholders, in order
					List<String> queryParams = new ArrayList<String>();
					cabinetName = xmlParsedInput.getValueOf("CabinetName");
					userName = sp.getUserId(cabinetName);
					password = sp.getUserPwd(cabinetName);
					//--------Creating the Csv report file-------------------------------------------------
					StringBuffer reportFilePath=new StringBuffer(25);
					// The report file is created before the query runs, so an empty result still
					// leaves a file holding only the header.
					reportFilePath.append(System.getProperty("user.dir"));
					File file=new File(reportFilePath.toString(), "SystemReports");
					if(!file.exists()) {																	
						// Creates SystemReports under the working directory when it is absent.
						file.mkdir();
					}
					file=null;
					reportFilePath.append(File.separatorChar);
					reportFilePath.append("SystemReports");
					reportFilePath.append(File.separatorChar);
					GregorianCalendar gCal = new GregorianCalendar();				
					
					// Fields are not zero-padded; Calendar.MONTH counts from 0, so 1 is added to
					// it.
					String dtStr = "" + gCal.get(Calendar.YEAR) + '-' + (gCal.get(Calendar.MONTH) + 1) + '-' + gCal.get(Calendar.DATE) + '-' + gCal.get(Calendar.HOUR_OF_DAY) + '-' + gCal.get(Calendar.MINUTE) + '-' + gCal.get(Calendar.SECOND);
					// A numeric suffix is added when a file of this name already exists.
					reportFileName = reportFilePath.toString()+"SystemAuditTrail_"+dtStr+"_"+user+".csv";
					// For user 7, an existing SystemAuditTrail_<time>_7.csv leads to _7_1.csv,
					// then _7_2.csv, until an unused name is found.
					for(int suffix = 1; new File(reportFileName).exists(); suffix++)
						reportFileName = reportFilePath.toString()+"SystemAuditTrail_"+dtStr+"_"+user+"_"+suffix+".csv";
					fileOutStream = new FileOutputStream(reportFileName);
					bufOutputStream = new BufferedOutputStream(fileOutStream, bufSize);
					queryBuffer.append(" SELECT TO_CHAR(ActionId) ActionId ,");
					queryBuffer.append(" TO_CHAR(ActionLogId) ActionLogId ,");
					// The action name and comment are looked up for each row in PDBActionLog by
					// ActionLogId.
					queryBuffer.append(" (SELECT ActionName FROM PDBActionLog WHERE ActionLogId = adt.ActionLogId) ActionName ,");
					queryBuffer.append(" UserName,");
					queryBuffer.append(" ObjectType,");
					queryBuffer.append(" TO_CHAR(ObjectIndex) ObjectId ,");
					queryBuffer.append(" ObjectName,");
					queryBuffer.append(" (SELECT Commnt FROM PDBActionLog WHERE ActionLogId = adt.ActionLogId) Commnt ,");
					queryBuffer.append(" TO_CHAR(ActionDateTime, 'YYYY-MM-DD HH24:MI:SS') ActionDateTime ,");
					queryBuffer.append(" TO_CHAR(UserIndex) UserIndex ");
					queryBuffer.append(" FROM PDBAuditTrail adt");
					// The (1 = 1) term lets each optional filter start with AND.
					queryBuffer.append(" WHERE (1 = 1)");

					String category = xmlParsedInput.getValueOf("Category");
					// Only the first character of the trimmed Category is bound and compared with
					// ObjectType; a value of only spaces makes charAt throw and ends with code
					// -1000.
					if(!category.equals("")){
						queryBuffer.append(" AND ObjectType = ?");
						queryParams.add(String.valueOf(category.trim().charAt(0)));
					}
					String dateFrom = xmlParsedInput.getValueOf("DateFrom");
					// Both bounds are inclusive and must follow the YYYY-MM-DD HH24:MI:SS pattern
					// given to TO_DATE.
					if(!dateFrom.equals("")){
						queryBuffer.append(" AND ActionDateTime >= TO_DATE(?, 'YYYY-MM-DD HH24:MI:SS')");
						queryParams.add(dateFrom.trim());
					}
					String dataTo = xmlParsedInput.getValueOf("DateTo");
					if(!dataTo.equals("")){
						queryBuffer.append(" AND ActionDateTime <= TO_DATE(?, 'YYYY-MM-DD HH24:MI:SS')");
						queryParams.add(dataTo.trim());
					}
					int noOfActionIds = xmlParsedInput.getNoOfFields("ActionId");
					// ActionId inputs filter the ActionLogId column with one placeholder each, so
					// two values give IN (?,?).
					if(noOfActionIds > 0){
						queryBuffer.append(" AND ActionLogId IN ");
						queryBuffer.append("("); // brace open
						queryBuffer.append("?");
						queryParams.add(xmlParsedInput.getFirstValueOf("ActionId",0));
						while(noOfActionIds > 1){
							queryBuffer.append(",");
							queryBuffer.append("?");
							queryParams.add(xmlParsedInput.getNextValueOf("ActionId"));
							noOfActionIds--;
						}
						queryBuffer.append(")"); // brace closed
					}
					
					int noOfGroupUsers = xmlParsedInput.getNoOfFields("GroupUserIndex");
					// Values join queryParams only together with the clause for flag U or G; any
					// other flag adds neither, so placeholders and bound values stay equal in
					// number.
					if(noOfGroupUsers>0)
					{
						StringBuffer userIndex=new StringBuffer(500);
						List<String> userIndexParams = new ArrayList<String>();
						userIndex.append("("); // braces open
						userIndex.append("?");
						userIndexParams.add(xmlParsedInput.getFirstValueOf("GroupUserIndex"));
						for(int j=1;j<noOfGroupUsers;j++)
						{
							userIndex.append(",");
							userIndex.append("?");
							userIndexParams.add(xmlParsedInput.getNextValueOf("GroupUserIndex"));
						}
						userIndex.append(")"); // braces closed
						String groupUserFlag = "";
						groupUserFlag = xmlParsedInput.getValueOf("GroupUserFlag");
						// U matches the listed user indexes directly; G matches every member of
						// the listed groups through PDBGroupMember.
						if(groupUserFlag.equalsIgnoreCase("U")){
							queryBuffer.append(" AND UserIndex IN "+userIndex.toString().trim());
							queryParams.addAll(userIndexParams);
						}else if(groupUserFlag.equalsIgnoreCase("G")){	
							queryBuffer.append(" AND UserIndex IN ( SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex IN "+userIndex.toString().trim()+" ) ");
							queryParams.addAll(userIndexParams);
						}
						userIndex=null;
					}
					headerBuffer.append("ActionId,ActionLogId,ActionName,UserName,ObjectType,ObjectId,ObjectName,Comment,");
					headerBuffer.append("ActionDateTime,UserIndex");
					// The header ends without a newline because each row writes its own leading
					// newline.
					bufOutputStream.write(headerBuffer.toString().getBytes(DatabaseTransactionServer.charSet));
					bufOutputStream.flush();
					statement.close();
					PreparedStatement queryStatement = con.prepareStatement(queryBuffer.toString());
					statement = queryStatement;
					// Asks the driver to fetch result rows ten at a time.
					queryStatement.setFetchSize(10);		
					for(int j=0;j<queryParams.size();j++){
						// JDBC parameters are 1-based, so queryParams index j binds placeholder j
						// + 1, all as strings.
						queryStatement.setString(j+1, queryParams.get(j));
					}
					resultset = queryStatement.executeQuery();
	                if (resultset != null)
	                { 
	                	while(resultset.next()){
	    					noOfRecords++;
	    					
	    					bufOutputStream.write(newline.getBytes(DatabaseTransactionServer.charSet));
	    					// Columns 1 to 9 are written here, each followed by the separator.
	    					for(int j=1;j<noOfColumns;j++)
	    					{
	    						String columnValueStr=resultset.getString(j);
	    						// NULL becomes an empty field; any other value is trimmed,
	    						// its double quotes doubled, and quoted.
	    						if(!resultset.wasNull())
	    						{
	    							// A value such as He said "hi" is written as "He said ""hi""".
	    							columnValueStr="\""+columnValueStr.trim().replace("\"", "\"\"")+"\"";
	    						}
	    						else
	    						{
	    							columnValueStr="";
	    						}
	    						bufOutputStream.write(columnValueStr.getBytes(DatabaseTransactionServer.charSet));
	    						bufOutputStream.write(saperator.getBytes(DatabaseTransactionServer.charSet));
	    					}
	    					// The tenth column, UserIndex, is written after the loop: NULL gives
	    					// an empty field, otherwise the trimmed value in quotes, followed by a
	    					// separator like the other fields.
	    					String columnValueStr=resultset.getString(noOfColumns);
	    					if(!resultset.wasNull())
							{
								columnValueStr="\""+columnValueStr.trim()+"\"";
							}
							else
							{
								columnValueStr="";
							}
	    					bufOutputStream.write(columnValueStr.getBytes(DatabaseTransactionServer.charSet));
							bufOutputStream.write(saperator.getBytes(DatabaseTransactionServer.charSet));
	    				}
	    				// Flushed so every buffered row reaches the file before the streams are
	    				// closed.
	    				bufOutputStream.flush();
	                }
				}
			}
			

			// The buffer collects the XML reply; Status is the privilege result once the user
			// check passed, else the user check's own negative status.
			outputXML = new StringBuffer(100);
			outputXML.append(xmlGen.createOutputFile("NGOExportSystemAuditTrail"));
			outputXML.append(xmlGen.writeValueOf("Status", String.valueOf(userExists)));
			
			if(userExists < 0){
				outputXML.append(xmlGen.writeValueOf("Error", JTSDBError.getMessage(userExists, con, user)));
			}
			else{
				outputXML.append(xmlGen.writeValueOf("SystemAuditReportFileName", reportFileName));
				outputXML.append(xmlGen.writeValueOf("NoOfRecordsFetched", String.valueOf(noOfRecords)));
			}
			outputXML.append(xmlGen.closeOutputFile("NGOExportSystemAuditTrail"));
			errorMsg = null;
			if(resultset != null){
				resultset.close();
			}
			if(statement != null){
				statement.close();
			}
			if(callableStatement!=null){
				callableStatement.close();
			}
			callableStatement.close();
			if(fileOutStream!=null){
				fileOutStream.close();
			}
			if(bufOutputStream!=null){
				bufOutputStream.close();
			}
		}catch(SQLException sqle){
			DatabaseTransactionServer.errorlog.debug("",sqle);
			errorCode = -1003;
			// A vendor error code of 0 takes its message from the SQL-state lookup; otherwise the
			// driver message is used.
			if(sqle.getErrorCode() == 0){
				errorMsg = new JTSSQLError(sqle.getSQLState()).getMessage() + "(SQL State : " +sqle.getSQLState()+")";
			}else {
				errorMsg = sqle.getMessage();
			}
			
		}catch (java.lang.NumberFormatException nf){
			DatabaseTransactionServer.errorlog.debug("",nf);
			// The -1012 and -1001 codes carry no message text, since errorMsg stays null.
			errorCode = -1012;
		}catch (java.lang.NullPointerException n){
			DatabaseTransactionServer.errorlog.debug("",n);
			errorCode = -1001;
		}catch(Exception exception){
			DatabaseTransactionServer.errorlog.debug("",exception);
			errorCode = -1000;
			errorMsg = exception.toString();
		}catch(Error error){
			DatabaseTransactionServer.errorlog.debug("",error);
			errorCode = -1000;
			errorMsg = error.toString();
		}
		finally{
			// Any exception from closing is swallowed so it cannot replace the recorded error
			// code.
			try{
				if(resultset != null){
					resultset.close();
				}
				if(statement != null){
					statement.close();
				}
				if(callableStatement!=null){
					callableStatement.close();
				}
				if(fileOutStream!=null){
					fileOutStream.close();
				}
				if(bufOutputStream!=null){
					bufOutputStream.close();
				}
			}catch(Exception e){}

			
			// A nonzero code means a catch ran; the code and message are rethrown as JTSException.
			if (errorCode != 0)
			{
				throw new JTSException(errorCode, errorMsg);
			}
		}
		// Reached only when no catch ran, so outputXML holds the finished reply.
		return outputXML.toString();
	}
}
