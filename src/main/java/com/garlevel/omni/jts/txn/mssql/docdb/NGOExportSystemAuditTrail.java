/*
 * Exports rows of a cabinet's system audit table to a CSV file under a SystemReports folder in the
 * working directory, and returns an XML reply naming the file and the row count. The single
 * execute method first runs a user check procedure, then a privilege check with the user index
 * that check returns. Only when both give a non-negative status is the file created and the query
 * built and run. Request filters are appended to a fixed WHERE (1 = 1) clause. Caught failures are
 * mapped to negative codes and thrown as a JTSException instead of a reply.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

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
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class exports System Audit Report to a file.
 * 
 * @param CabinetName
 * @param UserDBId
 * @param Category
 * @param DateFrom
 * @param DateTo
 * @param ActionId
 * @param GroupUserFlag
 * @param GroupUserIndex
 *  
 * @return Status 
 */

public class NGOExportSystemAuditTrail extends NGOServerInterface
{
    
	/**
	 * Status in the reply holds the last procedure status. A negative one adds Error; otherwise
	 * SystemAuditReportFileName and NoOfRecordsFetched follow.
	 */
	public String execute(Connection con,
						  XMLParser inputxml,
						  XMLGenerator generatexml)
									   throws JTSException
    {
		StringBuffer output = null;
		CallableStatement cst = null;
		int sno = 0;
		String err = null;
		ResultSet rs = null;
		Statement statement = null;
		ServerProperty property = ServerProperty.getReference();
		String userID = null;
		String filename = null;
		String password = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		StringBuffer headerbuffer = new StringBuffer();
		int nRecords = 0;
		int bufferSize = 100000;
		// The column count of both the query and the header; columns 1 to 9 are written in the
		// loop and column 10 after it.
		int nFetchRows = 10;
		String resultGap = ",";
		String resultLine = "\n";
		try {
			// check user
			cst = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			// A non-numeric UserDBId makes parseInt throw, which ends with code -1012.
			int UserDBId = Integer.parseInt(inputxml.getValueOf("UserDBId"));
			cst.setInt(1,UserDBId);
			cst.setString(2,DatabaseTransactionServer.hostName);
			cst.registerOutParameter(3,java.sql.Types.INTEGER);
			cst.registerOutParameter(4,java.sql.Types.INTEGER);
			cst.registerOutParameter(5,java.sql.Types.INTEGER);
			cst.execute();
			
			int nUserIndex = cst.getInt(3);
			int nMinusOne = cst.getInt(4);
			int nRetVal = cst.getInt(5);
			if (cst != null) {
                cst.close();
            }
			// A negative user check status skips the export and becomes the reply's Status.
			if (nRetVal >= 0) {
				statement = con.createStatement();
				// The privilege check gets the user index and the constant 12, and its output 4
				// becomes the new status.
				cst = con.prepareCall("exec PRTCheckPriviledge ?,?,?,?");
				cst.setInt(1,nUserIndex);
				cst.setInt(2,12);
				cst.registerOutParameter(3,java.sql.Types.CHAR);
				cst.registerOutParameter(4,java.sql.Types.INTEGER);
				cst.execute();
				nRetVal = cst.getInt(4);
				
				if (nRetVal >= 0) {
					output = new StringBuffer(500);
					String CabinetName = inputxml.getValueOf("CabinetName");
					userID = property.getUserId(CabinetName);
					password = property.getUserPwd(CabinetName);
					// The bracket-quoted cabinet name is used as the database part of the table
					// name.
					String cabinetRef = quoteIdentifier(CabinetName);

					StringBuffer qString = new StringBuffer(100);

					String Category;
					String DateFrom;
					String DateTo;
					int cntr;
					
					String style = null;
					String valueFromDB;

					// The file is created as soon as both checks pass, before the query is built
					// or run.
					StringBuffer fileName = new StringBuffer(25);
					fileName.append(System.getProperty("user.dir"));
					File fName = new File(fileName.toString(),"SystemReports");
					if (!fName.exists())
						fName.mkdir();
					fileName.append(File.separatorChar);
					fileName.append("SystemReports");
					fileName.append(File.separatorChar);
					GregorianCalendar cal = new GregorianCalendar();
					// MONTH is zero-based, so 1 is added to it, and fields are not padded. For
					// example, March gives -3-.
					String time = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE) + "-" + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);
					filename = fileName.toString() + "SystemAuditTrail_" + time +"_"+UserDBId+ ".csv";
					// Adds _1, _2 and so on until no file has that name. For example, when the
					// base name and its _1 form exist, the _2 name is used.
					for (int suffix = 1; new File(filename).exists(); suffix++)
						filename = fileName.toString() + "SystemAuditTrail_" + time +"_"+UserDBId+"_"+suffix+ ".csv";
					fos = new FileOutputStream(filename);
					bos = new BufferedOutputStream(fos, bufferSize);

					qString.append(" SELECT ActionId = CONVERT(varchar(10), ActionId),");
					qString.append(" ActionLogId = CONVERT(varchar(10), ActionLogId),");
					// ActionName and Comment are looked up in PDBActionLog by each row's
					// ActionLogId.
					qString.append(" ActionName = (SELECT ActionName FROM PDBActionLog WHERE ActionLogId = adt.ActionLogId),");
					qString.append(" UserName = UserName,");
					qString.append(" ObjectType = ObjectType,");
					qString.append(" ObjectIndex = CONVERT(varchar(10), ObjectIndex),");
					qString.append(" ObjectName = ObjectName,");
					qString.append(" Comment = (SELECT Comment FROM PDBActionLog WHERE ActionLogId = adt.ActionLogId),");
					qString.append(" ActionDateTime = CONVERT(varchar(30),ActionDateTime),");
					qString.append(" UserIndex = CONVERT(varchar(10),UserIndex)");
					qString.append(" FROM " + cabinetRef + "..PDBAuditTrail adt ");
					qString.append(" WHERE (1 = 1)");

					Category = inputxml.getValueOf("Category");
					if(!Category.equals(""))
					{
						// Category filters the ObjectType column by the first character of the
						// trimmed value. A value of only spaces makes charAt throw and gives
						// -1000.
						qString.append(" AND ObjectType = '" + Category.trim().charAt(0) + "'");
					}
					DateFrom = inputxml.getValueOf("DateFrom");
					if(!DateFrom.equals(""))
					{
						// Single quotes are doubled so the date text stays inside its literal,
						// e.g. O'x becomes O''x.
						qString.append(" AND ActionDateTime >= '" + DateFrom.trim().replace("'", "''") + "'");
					}
					DateTo = inputxml.getValueOf("DateTo");
					if(!DateTo.equals(""))
					{
						qString.append(" AND ActionDateTime <= '" + DateTo.trim().replace("'", "''") + "'");
					}
					
					// ActionId values filter the ActionLogId column. Each is parsed to int, so
					// fields 4 and 8 give IN (4,8), and a non-numeric one gives -1012.
					cntr = inputxml.getNoOfFields("ActionId");
					if(cntr > 0)
					{
						qString.append(" AND ActionLogId IN ");
						qString.append("(");
						qString.append(Integer.parseInt(inputxml.getFirstValueOf("ActionId",0).trim()));
						while(cntr > 1)
						{
							qString.append(",");
							qString.append(Integer.parseInt(inputxml.getNextValueOf("ActionId").trim()));
							cntr--;
						}
						qString.append(")");
					}

					/* If the condition to select all records of any user
					* defined group
					*/
					cntr = inputxml.getNoOfFields("GroupUserIndex");
					// The parsed indexes form (a,b,...). U matches them as user indexes, G matches
					// the members of those groups, and any other flag adds no user filter.
					if(cntr > 0)
					{
						StringBuffer User_Group = new StringBuffer(500);
						User_Group.append("(");
						User_Group.append(Integer.parseInt(inputxml.getFirstValueOf("GroupUserIndex").trim()));
						for(int i = 1; i < cntr; i ++)
						{
							User_Group.append(",");
							User_Group.append(Integer.parseInt(inputxml.getNextValueOf("GroupUserIndex").trim()));
						}
						User_Group.append(")");
						String GroupUserFlag = inputxml.getValueOf("GroupUserFlag");
						if(GroupUserFlag.equalsIgnoreCase("U"))
						{
							qString.append(" AND UserIndex IN " + User_Group.toString().trim());
						}
						else if(GroupUserFlag.equalsIgnoreCase("G"))
						{
							qString.append(" AND UserIndex IN ( SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex IN " + User_Group.toString().trim() + " ) ");
						}
						User_Group = null;
					}

					// Generate CSV file
					headerbuffer.append("ActionId,ActionLogId,ActionName,UserName,ObjectType,ObjectId,ObjectName,Comment,");
					headerbuffer.append("ActionDateTime,UserIndex");
					
					// The header ends without a line break; each data row below starts with one,
					// so the file has no trailing newline.
					bos.write(headerbuffer.toString().getBytes(DatabaseTransactionServer.charSet));
					bos.flush();
					// Asks the driver to fetch 10 rows at a time.
					statement.setFetchSize(10);
					rs = statement.executeQuery(qString.toString());

					// Null columns become empty fields, and other values are trimmed and
					// double-quoted. Every field, the last one included, is followed by a comma,
					// so data rows end in a comma the header lacks.
					while(rs.next())
					{
						nRecords++;
						bos.write(resultLine.getBytes(DatabaseTransactionServer.charSet));
						for(cntr = 1;cntr <nFetchRows ;cntr++)
						{
							valueFromDB = rs.getString(cntr);
							if (valueFromDB == null || rs.wasNull()) {
								style = "";
							} else {
								// Inner double quotes are doubled, e.g. a"b becomes "a""b".
								style = "\""+ valueFromDB.trim().replace("\"", "\"\"") + "\"";
							}
							bos.write(style.getBytes(DatabaseTransactionServer.charSet));
							bos.write(resultGap.getBytes(DatabaseTransactionServer.charSet));
						}
						valueFromDB = rs.getString(nFetchRows);
						if (valueFromDB == null || rs.wasNull()) {
							style = "";
						} else {
							style = "\""+ valueFromDB.trim() + "\"";
						}
						bos.write(style.getBytes(DatabaseTransactionServer.charSet));
						bos.write(resultGap.getBytes(DatabaseTransactionServer.charSet));
					}
					// Rows are flushed once after the loop rather than after each row.
					bos.flush();
				}
			}
			// Built on every path that did not throw, including a refused check, where only Status
			// and Error are written.
			output  = new StringBuffer(200);
			output.append(generatexml.createOutputFile("NGOExportSystemAuditTrail"));
			output.append(generatexml.writeValueOf("Status",String.valueOf(nRetVal)));
			if (nRetVal < 0) {
				err = JTSDBError.getMessage(nRetVal, con, UserDBId);
				output.append(generatexml.writeValueOf("Error",err));
			} else {
				output.append(generatexml.writeValueOf("SystemAuditReportFileName",filename));
				output.append(generatexml.writeValueOf("NoOfRecordsFetched", String.valueOf(nRecords))); 
			} 
			output.append(generatexml.closeOutputFile("NGOExportSystemAuditTrail"));
			err = null;
			if (rs != null) {
				rs.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (cst != null) {
				cst.close();
			}
			if (fos != null){
				fos.close();
			}
			if (bos != null){
				bos.close();
			}
		} catch (SQLException e) {
	    	DatabaseTransactionServer.errorlog.debug("",e);
			// SQL failures use code -1003. When the driver's error code is 0, the message comes
			// from JTSSQLError for the SQL state, with the state appended.
			sno = -1003;
			if ( e.getErrorCode() == 0 )
		    {
				err = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
		    }
		    else
		    	err = e.getMessage();
		} catch(NumberFormatException e) {
	    	DatabaseTransactionServer.errorlog.debug("",e);
			// Parse failures give -1012 and null values give -1001, neither with a message.
			sno = -1012;
		} catch(NullPointerException e) {
	    	DatabaseTransactionServer.errorlog.debug("",e);
			sno = -1001;
		} catch(Exception e) {
	    	DatabaseTransactionServer.errorlog.debug("",e);
			// Any other exception or error gives -1000, with its toString as the message.
			sno = -1000;
			err = e.toString();
		} catch(Error e) {
	    	DatabaseTransactionServer.errorlog.debug("",e);
			sno = -1000;
			err = e.toString();
		}	finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (statement != null) {
					statement.close();
				}
				if (cst != null) {
					cst.close();
				}
				if (fos != null){
					fos.close();
				}
				if (bos != null){
					bos.close();
				}
			} catch(Exception e) {
				// failures while closing are ignored
			} finally {
				// A code set by any catch is thrown as a JTSException, replacing the return below,
				// so output is returned only when nothing failed.
				if (sno != 0) {
					throw new JTSException(sno, err);
				}
			}
		}
		return output.toString();
    }

	/**
	 * Wraps a name in square brackets and doubles any closing bracket inside it, e.g. a]b becomes
	 * [a]]b], so the name stays one SQL Server identifier.
	 */
	private static String quoteIdentifier(String name)
	{
		return "[" + name.replace("]", "]]") + "]";
	}
}
