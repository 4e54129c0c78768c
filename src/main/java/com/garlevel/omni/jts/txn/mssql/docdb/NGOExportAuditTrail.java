/*
 * Exports rows of a cabinet's audit trail table, either as a row count or as a CSV file written
 * under a SystemReports folder in the working directory, and returns an XML reply. The single
 * execute method first runs a user check procedure, then a privilege check with the user index
 * that check returns. Only when both report a non-negative status does it build and run the query.
 * Filters from the request XML are appended to a fixed WHERE (1 = 1) clause. Any caught failure is
 * mapped to a negative code, the export file is deleted, and a JTSException is thrown instead of a
 * reply.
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
 * This class exports Audit Report to a file.
 * 
 * @param CabinetName
 * @param UserDBId
 * @param DisplayCount
 * @param Category 
 * @param DateFrom 
 * @param DateTo 
 * @param ActionId
 * @param ObjectType
 * @param ObjectId
 * @param GroupUserFlag
 * @param GroupUserIndex
 *  
 * @return Status 
 */

public class NGOExportAuditTrail extends NGOServerInterface
{
    
	/**
	 * Returns the XML reply as a string. Status holds the last procedure status, so a negative
	 * value means the user or privilege check refused the request and Error carries its message. A
	 * non-negative value is followed either by Count or by AuditReportFileName and
	 * NoOfRecordsFetched.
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
		StringBuffer headerbuffer = new StringBuffer(500);
		int nRecords = 0;
		// A 100000 byte buffer for the CSV stream, although rows are still flushed one at a time
		// below.
		int bufferSize = 100000;
		// The number of columns read from each result row, matching the 18 header names; columns 1
		// to 17 are written in the loop and column 18 after it.
		int nFetchRows = 18;
		String resultGap = ",";
		String resultLine = "\n";
        String sDispCount = null;
		String count = null;
		
		try {
			// check user
			cst = con.prepareCall("exec PRTCheckUser ?,?,?,?,?");
			// A non-numeric UserDBId makes parseInt throw NumberFormatException, which is reported
			// with code -1012.
			int UserDBId = Integer.parseInt(inputxml.getValueOf("UserDBId"));
			cst.setInt(1,UserDBId);
			cst.setString(2,DatabaseTransactionServer.hostName);
			cst.registerOutParameter(3,java.sql.Types.INTEGER);
			cst.registerOutParameter(4,java.sql.Types.INTEGER);
			cst.registerOutParameter(5,java.sql.Types.INTEGER);
			cst.execute();
			
			// Output 3 is the user index passed to the privilege check, and output 5 is the status
			// that decides whether to go on.
			int nUserIndex = cst.getInt(3);
			int nMinusOne = cst.getInt(4);
			int nRetVal = cst.getInt(5);
			if (cst != null) {
                cst.close();
            }
			// Only a non-negative status continues; otherwise nRetVal keeps the negative value and
			// goes straight into the reply.
			if (nRetVal >= 0) {
				statement = con.createStatement();
				// The privilege check receives the user index and the constant 12, and its output
				// 4 replaces nRetVal, so a refusal here also ends in an Error reply.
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
					// The bracket-quoted cabinet name serves as the database part of the table and
					// function names below.
					String cabinetRef = quoteIdentifier(CabinetName);

					StringBuffer qString;
					String ObjectType = null;

					String Category;
					String DateFrom;
					String DateTo;
					int cntr;
					
					sDispCount = inputxml.getValueOf("DisplayCount");
				
					String style = null;
					String valueFromDB;

					StringBuffer fileName = new StringBuffer(25);
					// A DisplayCount of Y, in any case, only counts matching rows; any other value
					// creates a new CSV file.
					if(!sDispCount.equalsIgnoreCase("Y")){
						
						fileName.append(System.getProperty("user.dir"));
						File fName = new File(fileName.toString(),"SystemReports");
						if (!fName.exists())
							fName.mkdir();
						fileName.append(File.separatorChar);
						fileName.append("SystemReports");
						fileName.append(File.separatorChar);
						GregorianCalendar cal = new GregorianCalendar();
						// Calendar.MONTH is zero-based, so 1 is added to it, and no field is
						// zero-padded. For example, March at 14:05:07 contributes -3-, then -14-5-7.
						String time = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE) + "-" + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);
						// UserDBId is part of the name, so different users exporting in the same
						// second get separate files; a numeric suffix is added when a file of that
						// name already exists.
						filename = fileName.toString() + "Audit_Report_" + time +"_"+UserDBId+ ".csv";
						// Tries suffixes 1, 2, and so on until a free name is found. For example,
						// if the base name and its _1 form both exist, the file ends in _2.csv.
						for (int suffix = 1; new File(filename).exists(); suffix++)
							filename = fileName.toString() + "Audit_Report_" + time +"_"+UserDBId+"_"+suffix+ ".csv";
						fos = new FileOutputStream(filename);
						bos = new BufferedOutputStream(fos, bufferSize);
					}

					// The count and the export share the FROM and WHERE parts appended next, so
					// both see the same filters.
					if(sDispCount.equalsIgnoreCase("Y"))
					{
						qString = new StringBuffer(100);
						qString.append(" SELECT count(*)");
					}
					else
					{
					qString = new StringBuffer(100);
					qString.append(" SELECT AuditLogIndex = CONVERT(varchar(10), AuditLogIndex),");
					qString.append(" ActionId = CONVERT(varchar(10), ActionId),");
					qString.append(" ActionName = (SELECT ActionName" + "\t" +"FROM PDBAuditAction WHERE ActionId = nadt.ActionId),");
					qString.append(" UserName,");
					qString.append(" Category = CASE Category WHEN 'C' THEN 'Cabinet' WHEN 'D' THEN 'Document' WHEN 'F' THEN 'Folder' WHEN 'A' THEN 'Action Item' END,");
					qString.append(" ActiveObjectType = " + cabinetRef + ".dbo.GetNameOrPath(ActiveObjectType, ActiveObjectId, ActionId, 'A'),");
					qString.append(" ActiveObjectId = CONVERT(varchar(10), ActiveObjectId),");
					qString.append(" ActiveObjectName = nadt.ActiveObjectName,");
					qString.append(" ActiveObjectPath = " + cabinetRef + ".dbo.GetNameOrPath(ActiveObjectType, ActiveObjectId, ActionId, 'P'),");
					qString.append(" SubsdiaryObjectType = " + cabinetRef + ".dbo.GetNameOrPath(SubsdiaryObjectType, SubsdiaryObjectId, ActionId, 'A'),");
					// A subsidiary id of -1 becomes NULL, so it is written as an empty CSV field.
					qString.append(" SubsdiaryObjectId = CASE SubsdiaryObjectId WHEN -1 THEN NULL ELSE CONVERT(varchar(10), SubsdiaryObjectId) END, ");
					qString.append(" SubsdiaryObjectName = nadt.SubsdiaryObjectName,");
					qString.append(" SubsdiaryObjectPath = " + cabinetRef + ".dbo.GetNameOrPath(SubsdiaryObjectType, SubsdiaryObjectId, ActionId, 'P'),");
					qString.append(" Comment,");
					qString.append(" DateTime = CONVERT(varchar(30),DateTime),");
					qString.append(" UserIndex = CONVERT(varchar(10),UserIndex),");
					qString.append(" OldValue ,");
					qString.append(" NewValue ");
					}
					qString.append(" FROM " + cabinetRef + "..PDBNewAuditTrail_Table nadt");
					qString.append(" WHERE (1 = 1)");

					Category = inputxml.getValueOf("Category");
					if(!Category.equals(""))
					{
						// Only the first character of the trimmed value is used, so Document gives
						// 'D'. A value of only spaces makes charAt throw and ends with code -1000.
						qString.append(" AND Category = '" + Category.trim().charAt(0) + "'");
					}
					DateFrom = inputxml.getValueOf("DateFrom");
					if(!DateFrom.equals(""))
					{
						// Single quotes are doubled so the value stays one string literal, e.g.
						// O'x becomes O''x.
						qString.append(" AND DateTime >= '" + DateFrom.trim().replace("'", "''") + "'");
					}
					DateTo = inputxml.getValueOf("DateTo");
					if(!DateTo.equals(""))
					{
						qString.append(" AND DateTime <= '" + DateTo.trim().replace("'", "''") + "'");
					}

					// Each ActionId is parsed to int before being appended, so only numbers enter
					// the IN list. For example, three fields 5, 7 and 9 give IN (5,7,9): the first
					// value is read, then cntr counts down from 3 to 1 while the next two are
					// read.
					cntr = inputxml.getNoOfFields("ActionId");
					if(cntr > 0)
					{
						qString.append(" AND ActionId IN ");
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
										
					ObjectType = inputxml.getValueOf("ObjectType");
					if(!ObjectType.equals(""))
					{
						// As with Category, only the first character of ObjectType is compared.
						qString.append(" AND ActiveObjectType = '" + ObjectType.trim().charAt(0) + "'");
					}
					// The variable is reused for ObjectId, which is compared as a quoted string
					// with its single quotes doubled and, unlike the date filters, is not trimmed.
					ObjectType = inputxml.getValueOf("ObjectId");
					if(!ObjectType.equals(""))
					{
						qString.append(" AND ActiveObjectId = '" + ObjectType.replace("'", "''") + "'");
					}

					/* If the condition to select all records of any user
					* defined group
					*/
					cntr = inputxml.getNoOfFields("GroupUserIndex");
					// The indexes are parsed to int and joined as (a,b,...). Flag U matches them
					// as user indexes and flag G matches the members of those groups. Any other
					// flag adds no user filter.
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
					if(!sDispCount.equalsIgnoreCase("Y")){
						// The header has no line break at its end; each data row starts with one
						// instead, so the file has no trailing newline.
						headerbuffer.append("AuditLogIndex,ActionId,ActionName,UserName,Category,ActiveObjectType,ActiveObjectId,ActiveObjectName,");
						headerbuffer.append("ActiveObjectPath,SubsdiaryObjectType,SubsdiaryObjectId,SubsdiaryObjectName,SubsdiaryObjectPath,Comment,DateTime,UserIndex,OldValue,NewValue");					
						bos.write(headerbuffer.toString().getBytes(DatabaseTransactionServer.charSet));
						bos.flush();
					}
					rs = statement.executeQuery(qString.toString());
					if(rs!= null)
					{
						// The count query yields one row, and if none comes back, count stays
						// null.
						if(sDispCount.equalsIgnoreCase("Y")){
                            if (rs.next()) {
                                count =  String.valueOf(rs.getInt(1));
                            }
                            
                         }
                        else{
						while(rs.next())
						{
							nRecords++;
							bos.write(resultLine.getBytes(DatabaseTransactionServer.charSet));
							for(cntr = 1;cntr <nFetchRows ;cntr++)
							{
								valueFromDB = rs.getString(cntr);
								// Nulls become empty fields. Other values are trimmed, wrapped in
								// double quotes and have inner quotes doubled, e.g. a"b becomes
								// "a""b". Every field, the last one too, is followed by a comma,
								// so data rows end in a comma that the header lacks.
								if (valueFromDB == null || rs.wasNull()) {
									style = "";
								} else {
									style = "\""+ valueFromDB.trim().replace("\"", "\"\"") + "\"";
								}
								bos.write(style.getBytes(DatabaseTransactionServer.charSet));
								bos.write(resultGap.getBytes(DatabaseTransactionServer.charSet));
							}
							valueFromDB = rs.getString(nFetchRows);
							if (valueFromDB == null || rs.wasNull()) {
								style = "";
							} else {
								style = "\""+ valueFromDB.trim().replace("\"", "\"\"") + "\"";
							}
							bos.write(style.getBytes(DatabaseTransactionServer.charSet));
							bos.write(resultGap.getBytes(DatabaseTransactionServer.charSet));
							// Flushing after each row pushes every record to the file as soon as
							// it is written.
							bos.flush();
							valueFromDB = null;
							style = null;
						}
                          }
						style = null;
					}
				}
			}
			// Built on every path that did not throw, including a refused check, where the reply
			// carries only Status and Error.
			output  = new StringBuffer(200);
			output.append(generatexml.createOutputFile("NGOExportAuditTrail"));
			output.append(generatexml.writeValueOf("Status",String.valueOf(nRetVal)));
			if (nRetVal < 0) {
				err = JTSDBError.getMessage(nRetVal, con, UserDBId);
				output.append(generatexml.writeValueOf("Error",err));
			}else{
	            if(sDispCount.equalsIgnoreCase("Y")){
	                output.append(generatexml.writeValueOf("Count", count));
	            }else{
	            	output.append(generatexml.writeValueOf("AuditReportFileName",filename));
	            	output.append(generatexml.writeValueOf("NoOfRecordsFetched", String.valueOf(nRecords))); 
	            }
			} 
			output.append(generatexml.closeOutputFile("NGOExportAuditTrail"));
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
				// A code set by any catch deletes the export file, if one was named, and is thrown
				// as a JTSException. This replaces the return below, so output is returned only
				// when nothing failed.
				if (sno != 0) {
					if (filename != null)
						new File(filename).delete();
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
