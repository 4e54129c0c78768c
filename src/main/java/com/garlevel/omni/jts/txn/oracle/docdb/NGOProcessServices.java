/*
 * Handles one request that adds, deletes or modifies a row in PDBRegisteredService. The input is
 * read through XMLParser and the reply is built with XMLGenerator. If a UserDBId is given, execute
 * first checks the user through a stored procedure and a group-membership query. It then validates
 * the process type, parses the nested ServiceInfo fragment and runs the add, delete or modify
 * branch, each with its own checks, a write and a commit. Add and modify then re-read the saved
 * row, joined with its service type, into the reply. Auto-commit is turned off for the call and
 * restored in finally, where any caught failure is rethrown as a JTSException.
 */
package com.garlevel.omni.jts.txn.oracle.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds no fields, so each call to execute works only from its own locals and the connection it is
 * given.
 */
public class NGOProcessServices extends NGOServerInterface
{
	/**
	 * Every early exit appends Status and Error, closes the document and returns it itself, while
	 * the normal path closes it at the end of the try. Exceptions produce no document: they set
	 * subCode and the finally block throws instead.
	 */
	public String execute(	Connection con,
							XMLParser parser,
							XMLGenerator generator)
		throws  JTSException
	{
		StringBuffer		outputXml		= null;
		CallableStatement	mStmt			= null;
		PreparedStatement	pstmt			= null;
		ResultSet			rs				= null;
		// subCode stays 0 unless a catch block sets it, and finally throws only when it is
		// non-zero.
		int					subCode			= 0, 
							status			= 0, 
							userIndex		= 0,
							serviceId		= 0,
							serviceType		= 0,
							userDBId		= 0;
		// names is reused as a scratch string for many parsed values and column reads, so only its
		// latest assignment matters at any point.
		String				subMessage		= null,
							names			= null,
							serviceName		= null,
							serviceDescription	= null,
							schedulerLoc	= null,
							schedulerName	= null,
							startTime		= null,
							cronExpression	= null,
							strLastExecutionTime	= null,
							serviceStatus	= null,
							serviceData		= null,
							tempStr			= null;
		Object				obj				= null;
		boolean				autocommit		= false;
		// Stays 'X' when ProcessType is empty, which the check below then rejects.
		char				processType		= 'X';
		char				temp[]			= null;
		double				duration		= 0.0;
		Reader				reader			= null;
		StringBuffer		buffer			= null;
		Timestamp			lastExecutionTime	= null;
		SimpleDateFormat	df				= null;

		try
		{
			// The original setting is kept so finally switches auto-commit back on only if it was
			// on, while every path in between commits or rolls back explicitly.
			autocommit = con.getAutoCommit();
			if(autocommit)
				con.setAutoCommit(false);
			
			outputXml = new StringBuffer(100);
			
			outputXml.append(generator.createOutputFile("NGOProcessServices"));
			
			tempStr = parser.getValueOf("UserDBId");
			
			// A blank UserDBId skips the user and group checks entirely and goes straight to the
			// process type.
			if(!tempStr.trim().equals(""))
			{
				// A non-numeric id throws NumberFormatException, which is reported as -1012.
				userDBId = Integer.parseInt(tempStr);

				// The procedure takes the database id and this server's host name, and only out
				// parameters 3 (user index) and 5 (status) are read afterwards.
				mStmt = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");

				mStmt.setInt(1, userDBId);
				mStmt.setString(2, DatabaseTransactionServer.hostName);
				mStmt.registerOutParameter(3, Types.INTEGER);
				mStmt.registerOutParameter(4, Types.INTEGER);
				mStmt.registerOutParameter(5, Types.INTEGER);
				mStmt.execute();

				userIndex = mStmt.getInt(3);
				status = mStmt.getInt(5);

				// A negative status from the procedure is returned unchanged, with its message
				// looked up through the three-argument getMessage that also takes the connection
				// and the id.
				if(status < 0)
				{
					con.rollback();
				
					outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
					outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
					outputXml.append(generator.closeOutputFile("NGOProcessServices"));
					
					return outputXml.toString();
				}

				// The user must have a membership row with GroupIndex 2, otherwise the call ends
				// with -50012.
				pstmt = con.prepareStatement("SELECT 1 FROM PDBGroupMember WHERE UserIndex = ? AND GroupIndex = 2");
				pstmt.setInt(1,userIndex);
				rs = pstmt.executeQuery();
				if(rs != null)
				{
					boolean blnSIGroup = rs.next();
					if(blnSIGroup == false)
					{
						//User is not a System Integrater.
						status = -50012;
						
						con.rollback();
				
						outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
						outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status, con, userDBId)));
						outputXml.append(generator.closeOutputFile("NGOProcessServices"));

						return outputXml.toString();
					}
					// Closing here lets rs and pstmt be reused for the next query, while anything
					// left open by an early return is closed in finally.
					rs.close();
					rs = null;
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}										
			}			
			
			// Only the first character of the upper-cased value counts, so "add", "Add" and "A"
			// all select 'A'.
			names = parser.getValueOf("ProcessType").trim().toUpperCase();
			
			if(!names.equals("") )
			{
				processType = names.charAt(0);
			}
			
			// Any letter other than A, M or D gives -50074, the same status used for missing
			// mandatory fields.
			if(processType != 'A' && processType != 'M' && processType != 'D')
			{
				status = -50074;
				con.rollback();

				outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
				outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
				outputXml.append(generator.closeOutputFile("NGOProcessServices"));

				return outputXml.toString();				
			}
			
			names = parser.getValueOf("ServiceInfo");

			// ServiceInfo is a nested XML fragment with its own parser, and every service field
			// below comes from it.
			XMLParser serviceInfo = new XMLParser(names);

			names = serviceInfo.getValueOf("ServiceId");
			// An empty ServiceId becomes 0. Add replaces it from the sequence, and delete or
			// modify with 0 succeed only if a row with id 0 exists.
			if(names.equals(""))
			{
				names = "0";
			}
			
			serviceId = Integer.parseInt(names);
			
			serviceName = serviceInfo.getValueOf("ServiceName");
			

         
			names = serviceInfo.getValueOf("ServiceType");
			if(names.equals(""))
			{
				names = "0";
			}
			
			// Empty or Char255 both become 0, which add rejects as missing and modify treats as
			// "keep the stored type".
			if(names.equals(JTSConstant.Char255))
			{
				names = "0";
			}
			
			serviceType = Integer.parseInt(names);

			serviceDescription	= serviceInfo.getValueOf("ServiceDescription");
			
			schedulerLoc	= serviceInfo.getValueOf("SchedulerLoc");
			schedulerName	= serviceInfo.getValueOf("SchedulerName");
			startTime		= serviceInfo.getValueOf("StartTime");


           
			names 		= serviceInfo.getValueOf("Duration");
			
			// -1.0 is the absent marker for duration: add rejects it and modify keeps the stored
			// value, so "2.5" is written as 2.5 while an empty value becomes -1.0.
			if(names.equals(""))
				names = "-1.0";
			if(names.equals(JTSConstant.Char255))
				names = "-1.0";
			
			duration	= Double.parseDouble(names);

			cronExpression	= serviceInfo.getValueOf("CronExpression");
			
			strLastExecutionTime	= serviceInfo.getValueOf("LastExecutionTime");
			// Empty, Char255 and Char22 all give null here, and the modify branch later decides
			// between keeping and clearing by comparing the raw string again.
			if(strLastExecutionTime.equals("") || strLastExecutionTime.equals(JTSConstant.Char255) || strLastExecutionTime.equals(JTSConstant.Char22))
			{
				lastExecutionTime = null;
			}
			else
			{
				// Text that does not match yyyy-MM-dd HH:mm:ss throws ParseException, which the
				// generic handler reports as -1000 with the exception text.
				df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				lastExecutionTime = new Timestamp(df.parse(strLastExecutionTime).getTime());
			}
			
			serviceStatus	= serviceInfo.getValueOf("ServiceStatus");
			serviceData		= serviceInfo.getValueOf("ServiceData");

			if(processType == 'A')
			{
				// Description, status and data are optional for add, and every other field must be
				// present, with type non-zero and duration not -1.0.
				if(serviceName.trim().equals("") || serviceType == 0 || schedulerLoc.trim().equals("") ||
				   schedulerName.trim().equals("") || startTime.trim().equals("") || duration == -1.0 ||
				   cronExpression.trim().equals("") )
				{
					//Missing mandatory parameter(s).
					status = -50074;
					
					con.rollback();

					outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
					outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
					outputXml.append(generator.closeOutputFile("NGOProcessServices"));
					
					return outputXml.toString();
				}
				
				// Names are compared in upper case, so a name differing from an existing one only
				// in letter case counts as a duplicate.
				pstmt = con.prepareStatement("SELECT 1 FROM PDBRegisteredService WHERE UPPER(Name) = ?");
				pstmt.setString(1,serviceName.toUpperCase());
				rs = pstmt.executeQuery();
				if(rs != null)
				{
					boolean blnServiceNameExists = rs.next();
					if(blnServiceNameExists == true)
					{
						//Service Name already exists.
						status = -50245;
						
						con.rollback();
				
						outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
						outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
						outputXml.append(generator.closeOutputFile("NGOProcessServices"));

						return outputXml.toString();
					}
					rs.close();
					rs = null;
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}										

				// The type must already exist in PDBServiceType, otherwise -50244 is returned
				// before any id is drawn.
				pstmt = con.prepareStatement("SELECT 1 FROM PDBServiceType WHERE ServiceTypeId = ?");
				pstmt.setInt(1,serviceType);
				rs = pstmt.executeQuery();
				if(rs != null)
				{
					boolean blnServiceTypeExists = rs.next();
					if(blnServiceTypeExists == false)
					{
						//Service type does not exist.
						status = -50244;
						
						con.rollback();
				
						outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
						outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
						outputXml.append(generator.closeOutputFile("NGOProcessServices"));

						return outputXml.toString();
					}
					rs.close();
					rs = null;
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}										

				// The new id comes from the ServiceId sequence and overrides any id in the
				// request, but if no row comes back the parsed value is kept.
				pstmt = con.prepareStatement("SELECT ServiceId.NextVal FROM DUAL");
				rs = pstmt.executeQuery();
				if(rs != null)
				{
					if(rs.next())
					{
						//Service Id got.
						serviceId = rs.getInt(1);
					}
					rs.close();
					rs = null;
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}										
				
				pstmt = con.prepareStatement("INSERT INTO PDBRegisteredService (ServiceId, Name, ServiceType, Description, " +
																"SchedulerLoc, SchedulerName, StartTime, Duration, " +
																"CronExpression, LastExecutionTime, Status, ServiceData) " +
												"VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
				
				pstmt.setInt(1,serviceId);
				pstmt.setString(2, serviceName);
				pstmt.setInt(3, serviceType);
				pstmt.setString(4, serviceDescription);
				pstmt.setString(5, schedulerLoc);
				pstmt.setString(6, schedulerName);
				pstmt.setString(7, startTime);
				pstmt.setDouble(8, duration);
				pstmt.setString(9, cronExpression);
				// setNull is used so a missing time is stored as SQL NULL rather than left
				// unbound.
				if(lastExecutionTime != null)
				{
					pstmt.setTimestamp(10, lastExecutionTime);
				}
				else
				{
					pstmt.setNull(10, Types.TIMESTAMP);
				}
				pstmt.setString(11, serviceStatus);
				// ServiceData is bound as a character stream of its own length, and a null value
				// would raise NullPointerException here, reported as -1001.
				reader = new StringReader(serviceData);
				pstmt.setCharacterStream(12, reader, serviceData.length());
				pstmt.execute();
				
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				
				status = 0;
				// The commit comes before the final SELECT, so the reply reflects the committed
				// row.
				con.commit();				

				reader.close();				
				
				outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));

			}
			else if(processType == 'D')
			{
				// Existence is checked first so an unknown id reports -50246 instead of silently
				// deleting nothing, and delete returns no ServiceInfo block.
				pstmt = con.prepareStatement("SELECT 1 FROM PDBRegisteredService WHERE ServiceId = ?");
				pstmt.setInt(1,serviceId);
				rs = pstmt.executeQuery();
				if(rs != null)
				{
					boolean blnServiceIdExists = rs.next();
					if(blnServiceIdExists == false)
					{
						//Service Id does not exist.
						status = -50246;
						
						con.rollback();
				
						outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
						outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
						outputXml.append(generator.closeOutputFile("NGOProcessServices"));

						return outputXml.toString();
					}
					rs.close();
					rs = null;
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}										
				
				pstmt = con.prepareStatement("DELETE FROM PDBRegisteredService WHERE ServiceId = ?");
				pstmt.setInt(1, serviceId);
				pstmt.execute();
				
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				
				status = 0;
				con.commit();				

				outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
			}
			else
			{
				// Modify loads the stored row so omitted fields can be merged in. An empty or
				// Char255 value keeps the stored column, Char22 clears it, and anything else
				// replaces it. For example, an empty ServiceName with "Backup" stored keeps
				// "Backup".
				pstmt = con.prepareStatement("SELECT Name, ServiceType, Description, SchedulerLoc, SchedulerName, " +
												   "StartTime, Duration, CronExpression, LastExecutionTime, Status, ServiceData " +
												   "FROM PDBRegisteredService WHERE ServiceId = ?");
				pstmt.setInt(1,serviceId);
				rs = pstmt.executeQuery();
				if(rs != null)
				{
					if(!rs.next())
					{
						//Service Id does not exist.
						status = -50246;
						
						con.rollback();
				
						outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
						outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
						outputXml.append(generator.closeOutputFile("NGOProcessServices"));

						return outputXml.toString();
					}
					else
					{
						//Service data with the given ServiceId exists.						
						names = serviceName;

						if(names.equals("") || names.equals(JTSConstant.Char255))
						{
							serviceName = rs.getString(1);
						}
						else if(names.equals(JTSConstant.Char22))
						{
							serviceName = null;
						}
						
						
						
						// Type 0 means the request gave no type, so the stored type is used.
						if(serviceType == 0)
						{
							serviceType = rs.getInt(2);
						}						
						
						
						names = serviceDescription;

						if(names.equals("") || names.equals(JTSConstant.Char255))
						{
							serviceDescription = rs.getString(3);
						}
						else if(names.equals(JTSConstant.Char22))
						{
							serviceDescription = null;
						}						
						
						
						
						names = schedulerLoc;

						if(names.equals("") || names.equals(JTSConstant.Char255))
						{
							schedulerLoc = rs.getString(4);
						}
						else if(names.equals(JTSConstant.Char22))
						{
							schedulerLoc = null;
						}						
												
						
						names = schedulerName;

						if(names.equals("") || names.equals(JTSConstant.Char255))
						{
							schedulerName = rs.getString(5);
						}
						else if(names.equals(JTSConstant.Char22))
						{
							schedulerName = null;
						}						
												
						
						names = startTime;
						if(names.equals("") || names.equals(JTSConstant.Char255))
						{
							startTime = rs.getString(6);
						}
						else if(names.equals(JTSConstant.Char22))
						{
							startTime = null;
						}												
						
					
						// The -1.0 marker from parsing means no duration was sent, so the stored
						// one is kept.
						if(duration == -1.0)
						{
							duration = rs.getDouble(7);
						}
						
						
						names = cronExpression;
						if(names.equals("") || names.equals(JTSConstant.Char255))
						{
							cronExpression = rs.getString(8);
						}
						else if(names.equals(JTSConstant.Char22))
						{
							cronExpression = null;
						}						
						
						names = strLastExecutionTime;
						// Any other input keeps the timestamp already parsed from the request.
						if(names.equals("") || names.equals(JTSConstant.Char255))
						{
							lastExecutionTime = rs.getTimestamp(9);
						}
						else if(names.equals(JTSConstant.Char22))
						{
							lastExecutionTime = null;
						}
						
						names = serviceStatus;
						if(names.equals("") || names.equals(JTSConstant.Char255))
						{
							serviceStatus = rs.getString(10);
						}
						else if(names.equals(JTSConstant.Char22))
						{
							// Unlike the other fields, Char22 clears the status to an empty string
							// rather than null.
							serviceStatus = "";
						}						
						
						names = serviceData;
						// The stored CLOB is read in 512-character chunks until read returns -1
						// and is then trimmed, and a null stream yields an empty string.
						if(names.equals("") || names.equals(JTSConstant.Char255))
						{
							reader = rs.getCharacterStream(11);
							buffer = new StringBuffer();
							if(reader!=null)
							{
								while(true)
								{
									
									temp = new char[512];
									int count = reader.read(temp);
									if(count == -1)
									{
										reader.close();
										break;
									}
									buffer.append(temp, 0, count);								
								}
							}
							serviceData = buffer.toString().trim();
						}
						else
						if (names.equals(JTSConstant.Char22))
						{
							serviceData = null;
						}						
						
						// After merging, the add rules are checked again, plus null checks because
						// Char22 may have cleared a field, so clearing a mandatory field is
						// rejected with -50074.
						if(serviceName == null || serviceName.trim().equals("") || serviceType == 0 || 
						   schedulerLoc == null || schedulerLoc.trim().equals("") || schedulerName == null || 
						   schedulerName.trim().equals("") || startTime == null || startTime.trim().equals("") || 
						   duration == -1.0 || cronExpression == null || cronExpression.trim().equals(""))
						{
							//Missing mandatory parameter(s).
							status = -50074;
						
							con.rollback();

							outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
							outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
							outputXml.append(generator.closeOutputFile("NGOProcessServices"));
							
							return outputXml.toString();
						}
						rs.close();
						rs = null;
					}
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}										

				// The row being modified is excluded, so keeping its own name passes the check
				// while taking another service's name does not.
				pstmt = con.prepareStatement("SELECT 1 FROM PDBRegisteredService WHERE UPPER(Name) = ? AND ServiceId <> ?");
				pstmt.setString(1,serviceName.toUpperCase());
				pstmt.setInt(2,serviceId);
				rs = pstmt.executeQuery();
				if(rs != null)
				{
					boolean blnServiceNameExists = rs.next();
					if(blnServiceNameExists == true)
					{
						//Service Name already exists.
						status = -50245;
						
						con.rollback();
				
						outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
						outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
						outputXml.append(generator.closeOutputFile("NGOProcessServices"));

						return outputXml.toString();
					}
					rs.close();
					rs = null;
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}										

				pstmt = con.prepareStatement("SELECT 1 FROM PDBServiceType WHERE ServiceTypeId = ?");
				pstmt.setInt(1,serviceType);
				rs = pstmt.executeQuery();
				if(rs != null)
				{
					boolean blnServiceTypeExists = rs.next();
					if(blnServiceTypeExists == false)
					{
						//Service type does not exist.
						status = -50244;
						
						con.rollback();
				
						outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
						outputXml.append(generator.writeValueOf("Error", JTSDBError.getMessage(status)));
						outputXml.append(generator.closeOutputFile("NGOProcessServices"));

						return outputXml.toString();
					}
					rs.close();
					rs = null;
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}										
				
				// All columns are rewritten from the merged values, so fields the request left out
				// are written back unchanged.
				pstmt = con.prepareStatement("UPDATE PDBRegisteredService SET Name = ?, ServiceType = ?, Description = ?, " +
															"SchedulerLoc = ?, SchedulerName = ?, StartTime = ?, " +
															"Duration = ?, CronExpression = ?, LastExecutionTime = ?, "  +
															"Status = ?, ServiceData = ? WHERE ServiceId = ?");
				pstmt.setString(1, serviceName);
				pstmt.setInt(2, serviceType);
				
				if(serviceDescription!=null)
				{
					pstmt.setString(3, serviceDescription);
				}
				else
				{
					// A cleared description is bound as a typed NULL, as is a cleared ServiceData
					// below as a CLOB NULL.
					pstmt.setNull(3,Types.CHAR);
				}

				pstmt.setString(4, schedulerLoc);
				pstmt.setString(5, schedulerName);
				pstmt.setString(6, startTime);
				pstmt.setDouble(7, duration);
				pstmt.setString(8, cronExpression);
				if(lastExecutionTime != null)
				{
					pstmt.setTimestamp(9, lastExecutionTime);
				}
				else
				{
					pstmt.setNull(9, Types.TIMESTAMP);
				}
				
				pstmt.setString(10, serviceStatus);
				if(serviceData != null)
				{
					reader = new StringReader(serviceData);
					pstmt.setCharacterStream(11, reader, serviceData.length());
				}
				else
				{
					pstmt.setNull(11, Types.CLOB);
				}
				pstmt.setInt(12, serviceId);
				pstmt.execute();
				
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
				
				status = 0;
				con.commit();				
				
				// reader holds whichever reader was last assigned: the new StringReader, or the
				// one used to read the stored CLOB.
				if(reader != null)
					reader.close();
				outputXml.append(generator.writeValueOf("Status", String.valueOf(status)));
			}
			
			// Add and modify both re-read the row joined with its service type, and the reply's
			// ServiceInfo element holds the stored values, not the request's.
			if(processType != 'D')
			{
				pstmt = con.prepareStatement("SELECT A.Name, A.ServiceType, A.Description, A.SchedulerLoc, A.SchedulerName, " +
												   "A.StartTime, A.Duration, A.CronExpression, A.LastExecutionTime, A.Status, " +
												   "A.ServiceData, B.Name, B.Description, B.Class, B.CommonInfo, B.ClientData " +
												   "FROM PDBRegisteredService A, PDBServiceType B " +
												   "WHERE A.ServiceId = ? AND A.ServiceType = B.ServiceTypeId");
				pstmt.setInt(1,serviceId);
				rs = pstmt.executeQuery();
				if(rs != null)
				{				
					if(rs.next())
					{
						outputXml.append("<ServiceInfo>\n");
						outputXml.append(generator.writeValueOf("ServiceId", String.valueOf(serviceId)));						
						names = rs.getString(1);										 
						// wasNull refers to the column just read, so a NULL column writes null
						// instead of calling trim on it.
						outputXml.append(generator.writeValueOf("ServiceName", rs.wasNull()?null:names.trim()));
						outputXml.append(generator.writeValueOf("ServiceTypeId", String.valueOf(rs.getInt(2))));
						names = rs.getString(3);
						
						outputXml.append(generator.writeValueOf("ServiceDescription", rs.wasNull()?null:names.trim()));
						names = rs.getString(4);										 
						outputXml.append(generator.writeValueOf("SchedulerLoc", rs.wasNull()?null:names.trim()));
						names = rs.getString(5);										 
						outputXml.append(generator.writeValueOf("SchedulerName", rs.wasNull()?null:names.trim()));
						names = rs.getString(6);										 
						outputXml.append(generator.writeValueOf("StartTime", rs.wasNull()?null:names.trim()));
						outputXml.append(generator.writeValueOf("Duration", String.valueOf(rs.getDouble(7))));
						names = rs.getString(8);										 
						outputXml.append(generator.writeValueOf("CronExpression", rs.wasNull()?null:names.trim()));
						obj = rs.getTimestamp(9);
						if(obj != null)
						{
							// Formatted with the same pattern the input is parsed with, so the
							// value can be sent back as LastExecutionTime unchanged.
							df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							names = df.format(new Date(((Timestamp)(obj)).getTime()));
						}
						outputXml.append(generator.writeValueOf("LastExecutionTime", rs.wasNull()?null:names.trim()));
						names = rs.getString(10);										 
						outputXml.append(generator.writeValueOf("ServiceStatus", rs.wasNull()?null:names.trim()));
						// The CLOB is read in the same 512-character chunks as in the modify
						// branch, but this result is not trimmed until it is written.
						reader = rs.getCharacterStream(11);										 							
						buffer = new StringBuffer();
						if(reader != null)
						{
							while(true)
							{								
								temp = new char[512];
								int count = reader.read(temp);
								if(count == -1)
								{
									reader.close();
									break;
								}
								buffer.append(temp, 0, count);								
							}
							names = buffer.toString();
						}
						else
						{
							names = null;
						}
						
						outputXml.append(generator.writeValueOf("ServiceData", rs.wasNull()?null:names.trim()));
						names = rs.getString(12);										 
						outputXml.append(generator.writeValueOf("ServiceTypeName", rs.wasNull()?null:names.trim()));
						names = rs.getString(13);										 
						outputXml.append(generator.writeValueOf("ServiceTypeDescription", rs.wasNull()?null:names.trim()));
						names = rs.getString(14);										 
						outputXml.append(generator.writeValueOf("Class", rs.wasNull()?null:names.trim()));
						names = rs.getString(15);										 
						outputXml.append(generator.writeValueOf("CommonInfo", rs.wasNull()?null:names.trim()));
						names = rs.getString(16);										 
						outputXml.append(generator.writeValueOf("ClientData", rs.wasNull()?null:names.trim()));
						outputXml.append("</ServiceInfo>\n");
					}
					rs.close();
					rs = null;
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
			}
			outputXml.append(generator.closeOutputFile("NGOProcessServices"));			
		}//End try
		catch(SQLException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			
			subCode = -1003;
			// An error code of 0 means the driver gave no vendor code, so the message is built
			// from the SQLState through JTSSQLError. Otherwise the driver's own message is used.
			if(e.getErrorCode() == 0)
			{
				subMessage = new JTSSQLError(e.getSQLState()).getMessage() + "(SQL State : " + e.getSQLState() + ")";
			}
			else
			{
				
				subMessage = e.getMessage();
			}
		}//End SQLException
		catch(NumberFormatException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			// Raised by parsing UserDBId, ServiceId, ServiceType or Duration, and reported as
			// -1012 with no message.
			subCode = -1012;
		}
		catch(NullPointerException e)
		{
			DatabaseTransactionServer.errorlog.debug("",e);
			subCode = -1001;
		}//End NullPointerException
		catch(Exception e)
		{
			// Any other exception, such as a bad LastExecutionTime format, is reported as -1000
			// with its text.
			DatabaseTransactionServer.errorlog.debug("",e);
			
			subCode = -1000;
			subMessage = e.toString();
		}//End Exception
		catch(Error e)
		{
			// Errors are caught too, so they also surface as a JTSException with -1000 and are not
			// propagated as they are.
			DatabaseTransactionServer.errorlog.debug("",e);
			
			subCode = -1000;
			subMessage = e.toString();
		}//End Error
		finally
		{
			// Auto-commit is restored before the statements are closed, and exceptions from this
			// cleanup are swallowed so they cannot replace the sub-code set by a catch.
			try
			{
				if(autocommit)
					con.setAutoCommit(true);
				if(mStmt != null)
				{
					mStmt.close();
					mStmt = null;
				}
				if(rs != null)
				{
					rs.close();
					rs = null;
				}
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;
				}
			}
			catch(Exception ex){}

			// Every catch block sets a non-zero code, so this throws after any caught failure and
			// never after a normal or early return.
			if(subCode != 0)
				throw new JTSException(subCode,subMessage);
		}//End Finally

		// Reached only when the try finished without an exception, with the document already
		// closed inside it.
		return outputXml.toString();
	}//End Method
}//End Class
