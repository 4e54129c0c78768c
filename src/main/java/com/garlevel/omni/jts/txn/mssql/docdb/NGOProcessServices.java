/*
 * Creates, modifies or deletes rows in PDBRegisteredService and answers with an XML reply built
 * through the generator. The single execute method first turns off auto-commit. When a user id is
 * sent, it checks that user through PRTCheckUser and membership of group 2. It then reads
 * ProcessType and the nested ServiceInfo block and branches to add, modify or delete. Each
 * rejection rolls back and writes Status and Error. Each success commits, and for add and modify
 * it re-reads the row joined with its service type to echo it back. Failures map to negative codes
 * that the finally block throws as JTSException after restoring auto-commit and closing
 * statements.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

/**
 * Declares no fields, so everything a request needs lives in locals of execute.
 */
public class NGOProcessServices extends NGOServerInterface {
	
	// To create & maintain Services.
	
	public String execute(Connection con,XMLParser p,XMLGenerator g) throws JTSException {
		StringBuffer outputXML=null;
		CallableStatement cStmt=null;
		PreparedStatement pStmt=null;
		ResultSet rs=null;
		int rc=0;
		String errDesc=null;
		String userDBId=null;
		// Starts as 'X' so that a blank ProcessType falls through to the invalid-type rejection
		// below.
		char processType='X';
		boolean commitFlag=false;

		try
		{
			// Remembers whether auto-commit was on so the finally block turns it back on only in
			// that case; commit and rollback are still issued on the caller's connection when it
			// was already off.
			commitFlag=con.getAutoCommit();
			if(commitFlag==true)
			{
				con.setAutoCommit(false);
				commitFlag=true;
			}

			outputXML=new StringBuffer(100);

			outputXML.append(g.createOutputFile("NGOProcessServices"));

			userDBId=p.getValueOf("UserDBId");
			// A blank UserDBId skips both the user check and the group check; the rest of the
			// request runs either way.
			if(userDBId.trim().equals("")==false)
			{
				int userIndex=0;
				{
					// A non-numeric id throws NumberFormatException, which the handler below
					// reports as -1012.
					int nUserDBId=Integer.parseInt(userDBId);
					int retCode=0;
					
					// Passes the user id and this server's host name; out parameter 3 gives the
					// user index and 5 the return code, while 4 is registered but never read.
					cStmt=con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
					cStmt.setInt(1,nUserDBId);
					cStmt.setString(2,DatabaseTransactionServer.hostName);
					
					 cStmt.registerOutParameter(3,java.sql.Types.INTEGER);  // user index
					 cStmt.registerOutParameter(4,java.sql.Types.INTEGER);
					 cStmt.registerOutParameter(5,java.sql.Types.INTEGER);  // return code
					 cStmt.execute();
					 userIndex = cStmt.getInt(3);
					 retCode = cStmt.getInt(5);
	
					// A negative code from the procedure stops the request; its message is looked
					// up with the connection and user id, unlike the later lookups that pass only
					// the code.
					if(retCode < 0)
					{
						con.rollback();
						outputXML.append(g.writeValueOf("Status",String.valueOf(retCode)));
						outputXML.append(g.writeValueOf("Error",JTSDBError.getMessage(retCode,con,nUserDBId)));
						outputXML.append(g.closeOutputFile("NGOProcessServices"));
						return outputXML.toString();
					}
					
					
					pStmt=con.prepareStatement("SELECT 1 FROM PDBGroupMember WHERE UserIndex = ? AND GroupIndex = 2");  // TO CHECK WHETHER USER IS CABINET ADMINISTRATOR OR NOT
					pStmt.setInt(1,userIndex);

					rs=pStmt.executeQuery();
					if(rs!=null)
					{
						// No row means the user is not a member of group 2, so the request ends
						// with status -50012.
						if(rs.next()==false)
						{
							int ec=-50012;
							con.rollback();

							outputXML.append(g.writeValueOf("Status",String.valueOf(ec)));
							outputXML.append(g.writeValueOf("Error",JTSDBError.getMessage(ec,con,nUserDBId)));
							outputXML.append(g.closeOutputFile("NGOProcessServices"));
							return outputXML.toString();
						}
						rs.close(); rs=null;
					}
					if(pStmt!=null)
					{
						pStmt.close(); pStmt=null;
					}
				}
			}
			
			// GET PROCESS TYPE FROM PARSER
			String strProcessType=p.getValueOf("ProcessType").trim();
			// Only the first character of the upper-cased text counts, so "add" gives 'A' and
			// "delete" gives 'D', while "x" or a blank value is rejected with -50074.
			strProcessType=strProcessType.toUpperCase();
			if(strProcessType.equals("")==false)
				processType=strProcessType.charAt(0);
			if(processType!='A' && processType!='M' && processType!='D')
			{	int errCode=-50074;	
				con.rollback();
			
				outputXML.append(g.writeValueOf("Status",String.valueOf(errCode)));
				outputXML.append(g.writeValueOf("Error",JTSDBError.getMessage(errCode)));
				outputXML.append(g.closeOutputFile("NGOProcessServices"));
				return outputXML.toString();
			}

			int serviceId=0; String serviceName=null; String serviceDescription=null;
			int serviceTypeId=0; String schedulerLoc=null; String schedulerName=null;
			String startTime=null; double duration=-1.0; String cronExpression=null;
			Timestamp lastExecutionTime=null; String serviceData=null;
			String serviceStatus=null; String lastExecutionTimeText=null;

			//Getting the value from this one big tag only.
			String serInfo = p.getValueOf("ServiceInfo");
			// ServiceInfo is parsed again as its own document so the nested tags can be read by
			// name.
			XMLParser serviceInfoParser=new XMLParser(serInfo);
			
			String strServiceId = serviceInfoParser.getValueOf("ServiceId");
			// A blank ServiceId becomes 0; add replaces it with the generated key, while modify
			// and delete look it up like any other id.
			if(strServiceId.equals("")) strServiceId="0";
			serviceId=Integer.parseInt(strServiceId);
			
			serviceName= serviceInfoParser.getValueOf("ServiceName");
			String strServiceTypeId = serviceInfoParser.getValueOf("ServiceType");
			if(strServiceTypeId.equals("")) strServiceTypeId="0";
			// ServiceType 0 marks "not supplied": add rejects it and modify takes the stored value
			// instead.
			if(strServiceTypeId.equals(JTSConstant.Char255)) strServiceTypeId="0";
			serviceTypeId=Integer.parseInt(strServiceTypeId);

			serviceDescription= serviceInfoParser.getValueOf("ServiceDescription");
			schedulerLoc= serviceInfoParser.getValueOf("SchedulerLoc");
			schedulerName= serviceInfoParser.getValueOf("SchedulerName");
			startTime= serviceInfoParser.getValueOf("StartTime");
			
			String strDuration=serviceInfoParser.getValueOf("Duration");
			// Duration -1.0 is the "not supplied" marker, so a blank value fails the add check and
			// takes the stored duration on modify; a request that really sends -1 is treated the
			// same way.
			if(strDuration.equals("")) strDuration="-1.0";
			if(strDuration.equals(JTSConstant.Char255)) strDuration="-1.0";
			duration=Double.parseDouble(strDuration);

			cronExpression= serviceInfoParser.getValueOf("CronExpression");

			{
				// Text that does not match this pattern throws ParseException, which reaches the
				// generic Exception handler as -1000; the raw text is kept because the modify
				// branch decides on it rather than on the parsed value.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				lastExecutionTimeText=serviceInfoParser.getValueOf("LastExecutionTime");
				if((lastExecutionTimeText.equals("")==false) && (lastExecutionTimeText.equals(JTSConstant.Char255)==false)
					&& (lastExecutionTimeText.equals(JTSConstant.Char22)==false))
				{
					java.util.Date date=sdf.parse(lastExecutionTimeText);
					long temp=date.getTime();
					lastExecutionTime=new Timestamp(temp);
				}
			}
			serviceStatus=serviceInfoParser.getValueOf("ServiceStatus");			
			serviceData=serviceInfoParser.getValueOf("ServiceData");

			switch(processType)
			{
				case 'A': // Service Create
					// Name, type, scheduler location and name, start time, duration and cron
					// expression are required for a create; description, last execution time,
					// status and data may be empty.
					if((serviceName.trim().equals("")) || (serviceTypeId==0)
						|| (schedulerLoc.trim().equals(""))
						|| (schedulerName.trim().equals(""))
						|| (startTime.trim().equals("")) 
						|| (duration==-1.0)
						|| (cronExpression.trim().equals("")) )
					{
						int errCode=-50074;	
						con.rollback();
					
						outputXML.append(g.writeValueOf("Status",String.valueOf(errCode)));
						outputXML.append(g.writeValueOf("Error",JTSDBError.getMessage(errCode)));
						outputXML.append(g.closeOutputFile("NGOProcessServices"));
						return outputXML.toString();
					}

					// An exact name match on any existing row rejects the create with -50245.
					pStmt=con.prepareStatement("SELECT 1 FROM PDBRegisteredService WHERE Name = ?");
					pStmt.setString(1,serviceName);
					rs=pStmt.executeQuery();
					
					
					
					if(rs!=null)
					{
						if(rs.next()==true)
						{
							int errCode=-50245;	
							con.rollback();
						
							outputXML.append(g.writeValueOf("Status",String.valueOf(errCode)));
							outputXML.append(g.writeValueOf("Error",JTSDBError.getMessage(errCode)));
							outputXML.append(g.closeOutputFile("NGOProcessServices"));
							return outputXML.toString();
						}
						else
						{
							rs.close(); rs=null;
						}
					}
					if(pStmt!=null)
					{
						pStmt.close(); pStmt=null;
					}

					// CHECK WHETHER SERVICE-TYPE EXISTS OR NOT
					pStmt=con.prepareStatement("SELECT 1 FROM PDBServiceType WHERE ServiceTypeId = ?");
					pStmt.setInt(1,serviceTypeId);
					rs=pStmt.executeQuery();
					if(rs!=null)
					{
						if(rs.next()==false)
						{
							int ec=-50244;
							con.rollback();
							outputXML.append(g.writeValueOf("Status",String.valueOf(ec)));
							outputXML.append(g.writeValueOf("Error",JTSDBError.getMessage(ec)));
							outputXML.append(g.closeOutputFile("NGOProcessServices"));
							return outputXML.toString();
						}
						rs.close(); rs=null;
					}
					if(pStmt!=null)
					{
						pStmt.close(); pStmt=null;
					}

					// NOCOUNT suppresses the insert's row count so the first result seen by
					// executeQuery is the SELECT @@IDENTITY row, whose value becomes serviceId for
					// the read-back below.
					pStmt=con.prepareStatement("SET NOCOUNT ON; INSERT INTO PDBRegisteredService (Name, ServiceType, Description, SchedulerLoc, SchedulerName, StartTime, Duration, CronExpression, LastExecutionTime, Status, ServiceData) VALUES(?,?,?,?,?,?,?,?,?,?,?); SELECT @@IDENTITY");
					pStmt.setString(1,serviceName);
					pStmt.setInt(2,serviceTypeId);

					pStmt.setString(3,serviceDescription);
					pStmt.setString(4,schedulerLoc);

					pStmt.setString(5,schedulerName);
					pStmt.setString(6,startTime);
					pStmt.setDouble(7,duration);
					pStmt.setString(8,cronExpression);

					// A missing timestamp is bound as a typed NULL.
					if(lastExecutionTime!=null)
						pStmt.setTimestamp(9,lastExecutionTime);
					else
						pStmt.setNull(9,Types.TIMESTAMP);
					pStmt.setString(10,serviceStatus);

					pStmt.setString(11,serviceData);

					rs=pStmt.executeQuery();	//Returning the identity value
					if(rs!=null)
					{
						if(rs.next())
						{
							serviceId=rs.getInt(1);
						}
						
						rs.close(); rs=null;
					}

					if(pStmt!=null)
					{
						pStmt.close(); pStmt=null;
					}

					rc=0;
					
					// Commits before the read-back, so the echoed values come from the stored row.
					con.commit();
					
					outputXML.append(g.writeValueOf("Status",String.valueOf(rc)));

					break;

				case 'M': // Service Modify
					{
						// CHECKING WHETHER Service-ID EXITS OR NOT
						pStmt=con.prepareStatement("SELECT Name, ServiceType, Description, SchedulerLoc, SchedulerName, StartTime, Duration, CronExpression, LastExecutionTime, Status, ServiceData FROM PDBRegisteredService WHERE ServiceId = ?");
						pStmt.setInt(1,serviceId);
						rs=pStmt.executeQuery();
						if(rs!=null)
						{
							if(rs.next()==false)
							{
								int ec=-50246;
								con.rollback();
								outputXML.append(g.writeValueOf("Status",String.valueOf(ec)));
								outputXML.append(g.writeValueOf("Error",JTSDBError.getMessage(ec)));
								outputXML.append(g.closeOutputFile("NGOProcessServices"));
								return outputXML.toString();
							}
							// Blank or Char255 keeps the stored value, Char22 clears it
							if((serviceName.equals("")==false) && (serviceName.equals(JTSConstant.Char255)==false))
							{
								if(serviceName.equals(JTSConstant.Char22))
									serviceName = null;
							}else
								serviceName=rs.getString(1);
							// Numeric fields have no clear marker; 0 for the type and -1.0 for the
							// duration take the stored values.
							if (serviceTypeId == 0)
								serviceTypeId=rs.getInt(2);
							if((serviceDescription.equals("")==false)&&(serviceDescription.equals(JTSConstant.Char255)==false))
							{	
								if(serviceDescription.equals(JTSConstant.Char22))
									serviceDescription = null;
							}else
								serviceDescription=rs.getString(3);
							if((schedulerLoc.equals("")==false)&&(schedulerLoc.equals(JTSConstant.Char255)==false))
							{
								if(schedulerLoc.equals(JTSConstant.Char22))
									schedulerLoc = null;
							}else
								schedulerLoc=rs.getString(4);
							if((schedulerName.equals("")==false)&&(schedulerName.equals(JTSConstant.Char255)==false))
							{
								if(schedulerName.equals(JTSConstant.Char22))
									schedulerName = null;
							}else
								schedulerName=rs.getString(5);
							if((startTime.equals("")==false)&&(startTime.equals(JTSConstant.Char255)==false))
							{
								if(startTime.equals(JTSConstant.Char22))
									startTime = null;
							}else
								startTime=rs.getString(6);
							if (duration ==  -1.0)
								duration=rs.getDouble(7);
							if((cronExpression.equals("")==false)&&(cronExpression.equals(JTSConstant.Char255)==false))
							{
								if(cronExpression.equals(JTSConstant.Char22))
									cronExpression = null;
							}else
								cronExpression=rs.getString(8);
							// Decides on the raw text because the parsed timestamp is null both
							// when nothing was sent and when Char22 was sent.
							if((lastExecutionTimeText.equals("")==false)&&(lastExecutionTimeText.equals(JTSConstant.Char255)==false))
							{
								if(lastExecutionTimeText.equals(JTSConstant.Char22))
									lastExecutionTime = null;
							}else
								lastExecutionTime=rs.getTimestamp(9);					
							if((serviceStatus.equals("")==false)&&(serviceStatus.equals(JTSConstant.Char255)==false))
							{							
								// Unlike the other fields, a cleared status becomes an empty
								// string rather than null.
								if(serviceStatus.equals(JTSConstant.Char22))
									serviceStatus = "";
							}else
								serviceStatus=rs.getString(10);	
							if((serviceData.equals("")==false)&&(serviceData.equals(JTSConstant.Char255)==false))
							{
								if(serviceData.equals(JTSConstant.Char22))
									serviceData = null;
							}else
								serviceData=rs.getString(11);
							if( // ALL FIELDS CAN'T BE BLANK/NULL/EXCEPTIONSTRING IN CASE OF MODIFY
								(serviceName==null || serviceName.trim().equals("")) || (serviceTypeId==0)
								||(schedulerLoc==null || schedulerLoc.trim().equals("")) 
								||(schedulerName==null || schedulerName.trim().equals("")) 
								||(startTime==null || startTime.trim().equals(""))
								||(duration==-1.0)
								||(cronExpression==null || cronExpression.trim().equals("")))
							{
								int errCode=-50074;	
								con.rollback();
							
								outputXML.append(g.writeValueOf("Status",String.valueOf(errCode)));
								outputXML.append(g.writeValueOf("Error",JTSDBError.getMessage(errCode)));
								outputXML.append(g.closeOutputFile("NGOProcessServices"));
								return outputXML.toString();
							}				
							// Reached only when validation passes; the early returns above leave
							// rs and pStmt for the finally block to close.
							rs.close(); rs=null;
						}
						if(pStmt!=null)
						{
							pStmt.close(); pStmt=null;
						}

						// Checking the name of the service is present in the system or not...
						// Service Name must be unique in the system.
					
						pStmt=con.prepareStatement("SELECT 1 FROM PDBRegisteredService WHERE Name = ? AND ServiceId <> ?");
						pStmt.setString(1,serviceName);
						pStmt.setInt(2,serviceId);
						rs=pStmt.executeQuery();
						if(rs!=null)
						{
							if(rs.next()==true)
							{
								int errCode=-50245;	
								con.rollback();											
								outputXML.append(g.writeValueOf("Status",String.valueOf(errCode)));
								outputXML.append(g.writeValueOf("Error",JTSDBError.getMessage(errCode)));
								outputXML.append(g.closeOutputFile("NGOProcessServices"));
								return outputXML.toString();
							}
							else
							{
								rs.close(); rs=null;
							}
						}
						if(pStmt!=null)
						{
							pStmt.close(); pStmt=null;
						}
						
						// CHECK WHETHER SERVICE-TYPE EXISTS OR NOT
						pStmt=con.prepareStatement("SELECT 1 FROM PDBServiceType WHERE ServiceTypeId = ?");
						pStmt.setInt(1,serviceTypeId);
						rs=pStmt.executeQuery();
						if(rs!=null)
						{
							if(rs.next()==false)
							{
								int ec=-50244;
								con.rollback();
								outputXML.append(g.writeValueOf("Status",String.valueOf(ec)));
								outputXML.append(g.writeValueOf("Error",JTSDBError.getMessage(ec)));
								outputXML.append(g.closeOutputFile("NGOProcessServices"));
								return outputXML.toString();
							}
							rs.close(); rs=null;
						}
						if(pStmt!=null)
						{
							pStmt.close(); pStmt=null;
						}

						// UPDATE ALL THE FIELDS
						pStmt=con.prepareStatement("UPDATE PDBRegisteredService SET Name = ?, ServiceType = ?, Description = ?, SchedulerLoc = ?, SchedulerName = ?, StartTime = ?, Duration = ?, CronExpression = ?, LastExecutionTime = ?, Status = ?, ServiceData = ? WHERE ServiceId = ?");
						pStmt.setString(1,serviceName);
						pStmt.setInt(2,serviceTypeId);

						// Only the description is bound with an explicit typed NULL; the other
						// nullable strings go through setString.
						if (serviceDescription!=null)
							pStmt.setString(3,serviceDescription);
						else
							pStmt.setNull(3,Types.CHAR);
						pStmt.setString(4,schedulerLoc);

						pStmt.setString(5,schedulerName);
						pStmt.setString(6,startTime);
						pStmt.setDouble(7,duration);
						pStmt.setString(8,cronExpression);

						if(lastExecutionTime!=null)
							pStmt.setTimestamp(9,lastExecutionTime);
						else
							pStmt.setNull(9,Types.TIMESTAMP);
						
						pStmt.setString(10,serviceStatus);
						
						pStmt.setString(11,serviceData);

						pStmt.setInt(12,serviceId);

						pStmt.execute();

						if(pStmt!=null)
						{
							pStmt.close(); pStmt=null;
						}
						
						rc=0;
						
						con.commit();
						
						
						outputXML.append(g.writeValueOf("Status",String.valueOf(rc)));
					}
					break;
					
				case 'D':
					// CHECKING WHETHER Service-ID EXITS OR NOT
					pStmt=con.prepareStatement("SELECT 1 FROM PDBRegisteredService WHERE ServiceId = ?");
					pStmt.setInt(1,serviceId);
					rs=pStmt.executeQuery();
					if(rs!=null)
					{
						if(rs.next()==false)
						{
							int ec=-50246;
							con.rollback();

							outputXML.append(g.writeValueOf("Status",String.valueOf(ec)));
							outputXML.append(g.writeValueOf("Error",JTSDBError.getMessage(ec)));
							outputXML.append(g.closeOutputFile("NGOProcessServices"));
							return outputXML.toString();
						}
						rs.close(); rs=null;
					}
					if(pStmt!=null)
					{
						pStmt.close(); pStmt=null;
					}

					// No ServiceInfo is written after a delete, since the read-back below is
					// skipped for 'D'.
					pStmt=con.prepareStatement("DELETE FROM PDBRegisteredService WHERE ServiceId = ?");
					pStmt.setInt(1,serviceId);
					pStmt.execute();

					if(pStmt!=null)
					{
						pStmt.close(); pStmt=null;
					}

					rc=0;
					
					con.commit();
					
					outputXML.append(g.writeValueOf("Status",String.valueOf(rc)));

					break;
			}


			// Joins on the service type; if no joined row is found, the reply still carries Status
			// 0 but has no ServiceInfo element.
			if(processType!='D')
			{
				// FILLING UP THE AVAILABLE VALUES
				pStmt=con.prepareStatement("SELECT A.Name, A.ServiceType, A.Description, A.SchedulerLoc, A.SchedulerName, A.StartTime, A.Duration, A.CronExpression, A.LastExecutionTime, A.Status, A.ServiceData, B.Name, B.Description, B.Class, B.CommonInfo, B.ClientData FROM PDBRegisteredService A, PDBServiceType B WHERE A.ServiceId = ? AND A.ServiceType = B.ServiceTypeId");
				pStmt.setInt(1,serviceId);
				rs=pStmt.executeQuery();
				if(rs!=null)
				{
					// i is the column index advanced with ++i, so the order of the writes must
					// stay in step with the 16 selected columns.
					String temp; int i=0;
					int nDummyInteger=0;
					double nDummyDouble=0.0;
					if(rs.next()==true)
					{
						outputXML.append("<ServiceInfo>\n");

						outputXML.append(g.writeValueOf("ServiceId",String.valueOf(serviceId)));

						temp=rs.getString(++i);
						// wasNull refers to the column read just before it, so each getString must
						// directly precede its check.
						outputXML.append(g.writeValueOf("ServiceName",	rs.wasNull()==true?null:temp.trim()));
						outputXML.append(g.writeValueOf("ServiceTypeId",	String.valueOf(rs.getInt(++i))));
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("ServiceDescription",rs.wasNull()==true?null:temp.trim()));
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("SchedulerLoc",rs.wasNull()==true?null:temp.trim()));
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("SchedulerName",rs.wasNull()==true?null:temp.trim()));
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("StartTime",rs.wasNull()==true?null:temp.trim()));
						outputXML.append(g.writeValueOf("Duration",String.valueOf(rs.getDouble(++i))));
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("CronExpression",rs.wasNull()==true?null:temp.trim()));

						SimpleDateFormat sdf=null;
						java.util.Date dt=null;
						// Formats the stored time back into the input pattern; when the column is
						// null, wasNull is true and the earlier value left in temp is not used.
						lastExecutionTime=rs.getTimestamp(++i);
						if(lastExecutionTime!=null)
						{
							sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							dt=new java.util.Date(lastExecutionTime.getTime());
							temp=sdf.format(dt); sdf=null; dt=null;
						}
						outputXML.append(g.writeValueOf("LastExecutionTime",rs.wasNull()==true?null:temp.trim()));

						
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("ServiceStatus",rs.wasNull()==true?null:temp.trim()));
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("ServiceData",rs.wasNull()==true?null:temp.trim()));
						
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("ServiceTypeName",rs.wasNull()==true?null:temp.trim()));//getting name from ServiceType
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("ServiceTypeDescription",rs.wasNull()==true?null:temp.trim()));//getting description from ServiceType
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("Class",rs.wasNull()==true?null:temp.trim()));
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("CommonInfo",rs.wasNull()==true?null:temp.trim()));
						temp=rs.getString(++i);
						outputXML.append(g.writeValueOf("ClientData",rs.wasNull()==true?null:temp.trim()));
					
						outputXML.append("</ServiceInfo>\n");
					}
					rs.close(); rs=null;
				}
				if(pStmt!=null)
				{
					pStmt.close(); pStmt=null;
				}
			}
			outputXML.append(g.closeOutputFile("NGOProcessServices"));
			return outputXML.toString(); 
		}
		catch(SQLException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			// SQL failures report -1003; a driver error code of 0 yields a message built from the
			// SQLState instead of the driver text.
			rc=-1003;
			int errno=ex.getErrorCode();
			if(errno==0)
				errDesc=(new JTSSQLError(ex.getSQLState())).getMessage()+"(SQL State : "+ex.getSQLState()+")";
			else
				errDesc=ex.getMessage();
		}
		catch(NumberFormatException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			// No description is set here, so the exception carries only the code.
			rc=-1012;
		}
		catch(NullPointerException ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			rc=-1001;
		}
		catch(Exception ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			rc=-1000;
			errDesc=ex.toString();
		}
		catch(Error ex)
		{
			DatabaseTransactionServer.errorlog.debug("",ex);
			rc=-1000;
			errDesc=ex.toString();
		}
		finally
		{
			try
			{
				// Restores auto-commit and closes whatever the early returns left open, ignoring
				// close errors so they cannot replace the reported code.
				if(commitFlag==true)
					con.setAutoCommit(true);
				if(cStmt!=null) { cStmt.close(); cStmt=null; }
				if(rs!=null) { rs.close(); rs=null; }
				if(pStmt!=null) { pStmt.close(); pStmt=null; }
			}catch(Exception ex){}
			// Every catch sets a nonzero code, so any caught failure ends here as a JTSException,
			// while returns from the try block with rc 0 pass through unchanged.
			if(rc!=0) throw new JTSException(rc,errDesc);
		}
		return outputXML.toString();
	}	
}
