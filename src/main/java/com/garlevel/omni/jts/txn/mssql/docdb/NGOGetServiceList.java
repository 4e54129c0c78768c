/*
 * Builds the XML reply that lists registered services by joining PDBRegisteredService with
 * PDBServiceType, driven by fields read from the request parser. execute first checks the caller
 * through the PRTCheckUser procedure and a PDBGroupMember lookup, but only when UserDBId is given.
 * It then turns the filter, sort and paging fields into one WHERE clause and an ORDER BY clause.
 * Paging is keyed: the previous page's last sort value and ServiceId bound the next page. Rows are
 * written up to NoOfRecordsToFetch, and an optional count query adds the total number of matches.
 */
package com.garlevel.omni.jts.txn.mssql.docdb;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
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
import java.util.Date;

/**
 * Keeps no fields, so each call to execute depends only on its arguments and the static server
 * settings it reads.
 */
public class NGOGetServiceList extends NGOServerInterface
{
	public NGOGetServiceList()
	{
		super();
	}

    /**
     * Returns the finished reply, or an early reply carrying only Status and Error when the user
     * check fails. Every SQL, parse or runtime failure is turned into a JTSException in the
     * finally block.
     */
    public String execute(Connection con, XMLParser xmlParserObject, XMLGenerator xmlGeneratorObject) throws JTSException
    {
		StringBuffer outputXML = null; 
   		CallableStatement cstmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
        String sQuery = "";
        String sUserDbId = "";
        String sServiceId = "";
        String sServiceName = "";
        String sServiceType = "";
        String sSchedulerLoc = "";
        String sSchedulerName = "";
        String sServiceStatus = "";
        String sOrderBy = "";
        String sSortOrder = "";
        String sPreviousIndex = "";
		String sLastSortField = "";
		String sNoOfRecordsToFetch = ""; 
		String sMaximumHitCountFlag = ""; 
		String sCountQuery = "";
		int	mainCode = 0;
		String subError = null;
		int	iUserDbId = 0;
        int nStatus = 0;
		int i=0;
		int iPreviousIndex = 0;
		int orderBy = 0;
		int iPreviousHit = 0; 
		int iNoOfRecordsToFetch = 0;
		String sTemp = "";
		String sQuotedField = "";
		char cSortOrder = 'A';
		char cMaximumHitCountFlag = 'N'; 
		int nQueryRecords = 0;
		// The join condition opens the clause, so every filter below can be added with a leading
		// AND.
		StringBuffer sWhereClause = new StringBuffer("WHERE A.ServiceType = B.ServiceTypeId");

		try 
      	{
        	sUserDbId = xmlParserObject.getValueOf("UserDBId");
			outputXML = new StringBuffer(100);
			outputXML.append(xmlGeneratorObject.createOutputFile("NGOGetServiceList"));

            // With a blank UserDBId the user check is skipped, and nStatus stays 0 for the Status
            // written later.
            if(!sUserDbId.trim().equals(""))
			{
				iUserDbId = Integer.parseInt(sUserDbId);
				// Inputs are the user id and this server's host name. Only outputs 3 and 5 are
				// read: the user index used from here on, and the status.
				cstmt = con.prepareCall("{call PRTCheckUser(?,?,?,?,?)}");
				cstmt.setInt(1, iUserDbId);
				cstmt.setString(2, DatabaseTransactionServer.hostName);
				cstmt.registerOutParameter(3, Types.INTEGER);
				cstmt.registerOutParameter(4, Types.INTEGER);
				cstmt.registerOutParameter(5, Types.INTEGER);

            	cstmt.execute();

            	iUserDbId = cstmt.getInt(3);
            	nStatus = cstmt.getInt(5); 
                
            	// A negative status ends the request with that status and its message. The finally
            	// block still closes cstmt, and with mainCode at 0 it throws nothing.
            	if(nStatus<0)
            	{            		
            		outputXML.append(xmlGeneratorObject.writeValueOf("Status", String.valueOf(nStatus)));
            		outputXML.append(xmlGeneratorObject.writeValueOf("Error", JTSDBError.getMessage(nStatus)));
					outputXML.append(xmlGeneratorObject.closeOutputFile("NGOGetServiceList"));
					return outputXML.toString();
            	}

            	// The user passes only when a PDBGroupMember row exists for GroupIndex 2.
            	// Otherwise the fixed code in nUnAuthUser is returned as the status.
            	sQuery = "SELECT 1 FROM PDBGroupMember WHERE UserIndex = ? AND GroupIndex = 2";
				pstmt = con.prepareStatement(sQuery);
				pstmt.setInt(1, iUserDbId);
				rs = pstmt.executeQuery();

				if(rs != null)
				{
					if(!rs.next())
					{
						int nUnAuthUser = -50012;
						
						outputXML.append(xmlGeneratorObject.writeValueOf("Status", String.valueOf(nUnAuthUser)));
						outputXML.append(xmlGeneratorObject.writeValueOf("Error", JTSDBError.getMessage(nUnAuthUser)));
						outputXML.append(xmlGeneratorObject.closeOutputFile("NGOGetServiceList"));
						return outputXML.toString();				
					}
				
					// Closed here so that the same rs and pstmt variables can be reused for the
					// main query.
					rs.close();
					rs = null;
				}
				
				if(pstmt != null)
				{
					pstmt.close();
					pstmt = null;							
				}
			}
            
            //Where clause creation
            //ServiceId
			StringBuffer buffServiceIds = new StringBuffer();
			// getFirstValueOf is read before the loop and getNextValueOf at the end of each pass,
			// so the loop runs once per ServiceId field. Blank values are skipped, and
			// Integer.parseInt lets only whole numbers into the IN list. A non-number raises
			// NumberFormatException, which is reported as -1012.
			int noOfServiceIds = xmlParserObject.getNoOfFields("ServiceId");
			if(noOfServiceIds > 0)
			{
				sServiceId = xmlParserObject.getFirstValueOf("ServiceId");
				for(i = 1; i <= noOfServiceIds; i++)
				{
					if(!sServiceId.trim().equals(""))
					{
						buffServiceIds.append(", ");
						buffServiceIds.append(Integer.parseInt(sServiceId.trim()));
					}
					sServiceId = xmlParserObject.getNextValueOf("ServiceId");
				}
				// Each id is written with a leading ", ", so the first two characters are dropped.
				// For example, values "5", "", "7" give ", 5, 7", which becomes "5, 7".
				if(buffServiceIds.toString().trim().length() >= 2)
					buffServiceIds.delete(0, 2);
			}	
			sServiceId = buffServiceIds.toString();
			if(!sServiceId.trim().equalsIgnoreCase(""))
				sWhereClause.append(" AND A.ServiceId IN ("+sServiceId+")");
			
			//ServiceName
            sServiceName = xmlParserObject.getValueOf("ServiceName").trim();
			// An empty value or a lone "*" means no filter on this column.
			if(!sServiceName.equalsIgnoreCase("") && !sServiceName.equalsIgnoreCase("*"))
			{
				sServiceName = convertToSQLString(sServiceName);
				// After escaping, any "%" or "_" still present outside "[%]" and "[_]" can only
				// come from a "*" or "?" in the input. For example, "rep_1" becomes "rep[_]1" and
				// then "rep1" once the escapes are removed, so it is matched exactly against the
				// original value with only its quotes doubled. "rep*" becomes "rep%", so it goes
				// to LIKE.
				if(replaceString(sServiceName, "[%]", "").indexOf("%") < 0 && replaceString(sServiceName, "[_]", "").indexOf("_") < 0)
					sWhereClause.append(" AND A.Name = \'"+replaceString(xmlParserObject.getValueOf("ServiceName").trim(), "'", "''")+"\'");
				else
					sWhereClause.append(" AND A.Name LIKE \'"+sServiceName+"\'");
			}

			//ServiceType
			StringBuffer buffServiceTypes = new StringBuffer();
			int noOfServiceTypes = xmlParserObject.getNoOfFields("ServiceType");
			if(noOfServiceTypes > 0)
			{
				sServiceType = xmlParserObject.getFirstValueOf("ServiceType");
				for(i = 1; i <= noOfServiceTypes; i++)
				{
					if(!sServiceType.trim().equals(""))
					{
						buffServiceTypes.append(", ");
						buffServiceTypes.append(Integer.parseInt(sServiceType.trim()));
					}
					sServiceType = xmlParserObject.getNextValueOf("ServiceType");
				}
				if(buffServiceTypes.toString().trim().length() >= 2)
					buffServiceTypes.delete(0, 2);				
			}	
			sServiceType = buffServiceTypes.toString();
			if(!sServiceType.trim().equalsIgnoreCase(""))
				sWhereClause.append(" AND A.ServiceType IN ("+sServiceType+")");

			//SchedulerLoc
            sSchedulerLoc = xmlParserObject.getValueOf("SchedulerLoc").trim();
			if(!sSchedulerLoc.equalsIgnoreCase("") && !sSchedulerLoc.equalsIgnoreCase("*"))
			{
				sSchedulerLoc = convertToSQLString(sSchedulerLoc);
				if(replaceString(sSchedulerLoc, "[%]", "").indexOf("%") < 0 && replaceString(sSchedulerLoc, "[_]", "").indexOf("_") < 0)
					sWhereClause.append(" AND A.SchedulerLoc = \'"+replaceString(xmlParserObject.getValueOf("SchedulerLoc").trim(), "'", "''")+"\'");
				else
					sWhereClause.append(" AND A.SchedulerLoc LIKE \'"+sSchedulerLoc+"\'");
			}

   			//SchedulerName
            sSchedulerName = xmlParserObject.getValueOf("SchedulerName").trim();
			if(!sSchedulerName.equalsIgnoreCase("") && !sSchedulerName.equalsIgnoreCase("*"))
			{	
				sSchedulerName = convertToSQLString(sSchedulerName);
				if(replaceString(sSchedulerName, "[%]", "").indexOf("%") < 0 && replaceString(sSchedulerName, "[_]", "").indexOf("_") < 0)
					sWhereClause.append(" AND A.SchedulerName = \'"+replaceString(xmlParserObject.getValueOf("SchedulerName").trim(), "'", "''")+"\'");
				else
					sWhereClause.append(" AND A.SchedulerName LIKE \'"+sSchedulerName+"\'");
			}

            //ServiceStatus
            sServiceStatus = xmlParserObject.getValueOf("ServiceStatus").trim();
			// Unlike the other text filters, the exact match here uses the escaped pattern string
			// rather than the raw value.
			if(!sServiceStatus.equalsIgnoreCase("") && !sServiceStatus.equalsIgnoreCase("*"))
			{
				sServiceStatus = convertToSQLString(sServiceStatus);
				if(replaceString(sServiceStatus, "[%]", "").indexOf("%") < 0 && replaceString(sServiceStatus, "[_]", "").indexOf("_") < 0)
					sWhereClause.append(" AND A.Status = \'"+sServiceStatus+"\'");
				else
					sWhereClause.append(" AND A.Status LIKE \'"+sServiceStatus+"\'");
			}

            //OrderBy
            sOrderBy = xmlParserObject.getValueOf("OrderBy").trim();
			// With no OrderBy given, sorting is by name (case 2). Any number outside 1 to 9 falls
			// to the default, which matches case 2.
			if(sOrderBy.equals("")) 
				orderBy = 2;
			else 
				orderBy = Integer.parseInt(sOrderBy);

            //SortOrder
            sSortOrder = xmlParserObject.getValueOf("SortOrder").trim();
			// Only a first letter of 'A' gives ascending order, so "asc" or "a" ascend and any
			// other value descends.
			if(sSortOrder.equals("")) 
				cSortOrder = 'A';
			else 
				cSortOrder = sSortOrder.toUpperCase().charAt(0);

            //PreviousIndex
            sPreviousIndex = xmlParserObject.getValueOf("PreviousIndex").trim();
			if(sPreviousIndex.equals("")) 
				iPreviousIndex = 0;
			else 
				iPreviousIndex = Integer.parseInt(sPreviousIndex);

            //LastSortField
			sLastSortField = xmlParserObject.getValueOf("LastSortField").trim().toUpperCase();

            //NoOfRecordsToFetch
            sNoOfRecordsToFetch = xmlParserObject.getValueOf("NoOfRecordsToFetch");
			// An empty field means no limit. The value is not trimmed, so surrounding spaces make
			// parseInt fail.
			if(sNoOfRecordsToFetch.equals("")) 
				iNoOfRecordsToFetch = Integer.MAX_VALUE; 
			else 
				iNoOfRecordsToFetch = Integer.parseInt(sNoOfRecordsToFetch);

            //MaximumHitCountFlag
            sMaximumHitCountFlag = xmlParserObject.getValueOf("MaximumHitCountFlag").trim(); 
			if(sMaximumHitCountFlag.equals("")) 
				cMaximumHitCountFlag = 'N';
			else 
				cMaximumHitCountFlag = sMaximumHitCountFlag.toUpperCase().charAt(0);

			// The count query copies the WHERE clause before the paging conditions are added
			// below. MaximumHitCount therefore counts all matches, not just those after the
			// previous page.
			if(cMaximumHitCountFlag == 'Y')
				sCountQuery = "SELECT count(1) FROM PDBRegisteredService A, PDBServiceType B "+sWhereClause.toString();						
				
	  		String signCompare, operator;
			// Descending order flips the comparison, so the next page looks for smaller keys
			// instead of larger ones.
			if(cSortOrder == 'A')
			{
				signCompare = " > ";
				operator = " > ";
				sTemp = " ASC ";
			}
			else
			{
				signCompare = " < ";
				operator = " < ";
				sTemp = " DESC ";
			}	

			//Order By Clause creation			
			switch(orderBy)
			{
				// Sorting by ServiceId alone needs only the id bound, and a PreviousIndex of 0 or
				// less means the first page.
				case 1:						
					if(iPreviousIndex > 0)
						sWhereClause.append(" AND A.ServiceId"+signCompare+iPreviousIndex);		
					sOrderBy = " ORDER BY A.ServiceId" + sTemp;								
					break;
				// Keyed paging on a sort column plus ServiceId as a tie-breaker. For example, in
				// ascending order with LastSortField "BETA" and PreviousIndex 40, the next page
				// holds rows named 'BETA' with ServiceId above 40, then rows with any name above
				// 'BETA'. The compared value is the upper-cased LastSortField, with its quotes
				// doubled.
				case 2:
					if(!sLastSortField.equals(""))
					{
						sQuotedField = "\'" + replaceString(sLastSortField, "'", "''") + "\'";
						sWhereClause.append(" AND ((A.ServiceId"+signCompare+iPreviousIndex+" AND A.Name = "+sQuotedField+") OR (A.Name"+operator+sQuotedField+"))");
					}
					sOrderBy = " ORDER BY A.Name" + sTemp + ", A.ServiceId" + sTemp; 						
					break;
				// Numeric columns are parsed rather than quoted. A non-numeric LastSortField ends
				// the request with -1012.
				case 3:					
					if(!sLastSortField.equals(""))
					{
						int nLastServiceType = Integer.parseInt(sLastSortField);
						sWhereClause.append(" AND ((A.ServiceId"+signCompare+iPreviousIndex+" AND A.ServiceType = "+nLastServiceType+") OR (A.ServiceType"+operator+nLastServiceType+"))");
					}
					sOrderBy = " ORDER BY A.ServiceType" + sTemp + ", A.ServiceId" + sTemp;								
					break;
				case 4:
					if(!sLastSortField.equals(""))
					{
						sQuotedField = "\'" + replaceString(sLastSortField, "'", "''") + "\'";
						sWhereClause.append(" AND ((A.ServiceId"+signCompare+iPreviousIndex+" AND A.SchedulerLoc = "+sQuotedField+") OR (A.SchedulerLoc"+operator+sQuotedField+"))");
					}
					sOrderBy = " ORDER BY A.SchedulerLoc" + sTemp + ", A.ServiceId" + sTemp;						
					break;
				case 5:
					if(!sLastSortField.equals(""))
					{
						sQuotedField = "\'" + replaceString(sLastSortField, "'", "''") + "\'";						
						sWhereClause.append(" AND ((A.ServiceId"+signCompare+iPreviousIndex+" AND A.SchedulerName = "+sQuotedField+") OR (A.SchedulerName"+operator+sQuotedField+"))");				
					}
					sOrderBy = " ORDER BY A.SchedulerName" + sTemp + ", A.ServiceId" + sTemp;						
					break;
				case 6:
					if(!sLastSortField.equals(""))
					{
						sQuotedField = "\'" + replaceString(sLastSortField, "'", "''") + "\'";						
						sWhereClause.append(" AND ((A.ServiceId"+signCompare+iPreviousIndex+" AND A.Status = "+sQuotedField+") OR (A.Status"+operator+sQuotedField+"))");				
					}
					sOrderBy = " ORDER BY A.Status" + sTemp + ", A.ServiceId" + sTemp;						
					break;
				case 7:
					if(!sLastSortField.equals(""))
					{
						sQuotedField = "\'" + replaceString(sLastSortField, "'", "''") + "\'";						
						sWhereClause.append(" AND ((A.ServiceId"+signCompare+iPreviousIndex+" AND A.StartTime = "+sQuotedField+") OR (A.StartTime"+operator+sQuotedField+"))");				
					}
					sOrderBy = " ORDER BY A.StartTime" + sTemp + ", A.ServiceId" + sTemp;						
					break;
				case 8:
					if(!sLastSortField.equals(""))
					{
						// The duration is written into the SQL using Java's text form of the
						// double.
						double dLastDuration = Double.parseDouble(sLastSortField);
						sWhereClause.append(" AND ((A.ServiceId"+signCompare+iPreviousIndex+" AND A.Duration = "+dLastDuration+") OR (A.Duration"+operator+dLastDuration+"))");				
					}
					sOrderBy = " ORDER BY A.Duration" + sTemp + ", A.ServiceId" + sTemp;						
					break;
				case 9:
					if(!sLastSortField.equals(""))
					{
						sQuotedField = "\'" + replaceString(sLastSortField, "'", "''") + "\'";						
						sWhereClause.append(" AND ((A.ServiceId"+signCompare+iPreviousIndex+" AND B.Name = "+sQuotedField+") OR (B.Name"+operator+sQuotedField+"))");				
					}
					sOrderBy = " ORDER BY B.Name" + sTemp + ", A.ServiceId" + sTemp;						
					break;
				default:						
					if(!sLastSortField.equals(""))
					{
						sQuotedField = "\'" + replaceString(sLastSortField, "'", "''") + "\'";
						sWhereClause.append(" AND ((A.ServiceId"+signCompare+iPreviousIndex+" AND A.Name = "+sQuotedField+") OR (A.Name"+operator+sQuotedField+"))");
					}
					sOrderBy = " ORDER BY A.Name" + sTemp + ", A.ServiceId" + sTemp; 						
					break;
			}
		                        						
			// Query generation for fetching registered service data
			sQuery =  "SELECT A.ServiceId, A.Name, A.ServiceType, A.Description, A.SchedulerLoc, A.SchedulerName, A.StartTime, A.Duration, A.CronExpression, A.LastExecutionTime, A.Status, A.ServiceData, B.Name, B.Description, B.Class, B.CommonInfo, B.ClientData";
			// The ORDER BY always ends in ServiceId, which keeps the row order fixed when sort
			// values are equal. The keyed paging conditions above depend on that.
			sQuery = sQuery + " FROM PDBRegisteredService A, PDBServiceType B " + sWhereClause.toString() + sOrderBy;
						
			pstmt = con.prepareStatement(sQuery);				
			rs = pstmt.executeQuery();
			// This Status is 0, or the non-negative status from PRTCheckUser.
			outputXML.append(xmlGeneratorObject.writeValueOf("Status", String.valueOf(nStatus)));			

			// Traverse the record set and add them to XML
			if(rs != null)
			{
				// The loop adds one to the counter before comparing it, and only after rs.next()
				// has succeeded. With a limit of 10 and 25 matching rows, it writes 10 rows, reads
				// an 11th and stops with the counter at 11. With 7 matching rows, rs.next() fails
				// first, so the counter stays at 7.
				outputXML.append("\n<Services>\n");
				// While traversing records maintain a count of records retrieved and do not traverse more than
				// requested by the NoOfRecordsToFetch parameter.
				while(rs.next() && iNoOfRecordsToFetch >= ++nQueryRecords)
				{
					int nServiceId = 0;
					String sRowServiceName = "";
					int nServiceType = 0;
					String sServiceDescription = ""; 
					String sRowSchedulerLoc = ""; 
					String sRowSchedulerName = "";
					String sStartTime = "";
					double dDuration = 0.0;
					String sCronExpression = ""; 
					String sLastExecutionTime = "";
					String sRowServiceStatus = ""; 
					String sServiceData = ""; 
					String sServiceTypeName = ""; 
					String sServiceTypeDescription = ""; 
					String sClass = ""; 
					String sCommonInfo = ""; 
					String sClientData = ""; 
					Timestamp lastExecutionTime;

					outputXML.append("<ServiceInfo>\n");							
					
					nServiceId = rs.getInt(1);
					outputXML.append(xmlGeneratorObject.writeValueOf("ServiceId", String.valueOf(nServiceId)));							
					sRowServiceName = rs.getString(2);
					// wasNull refers to the column read just before it, so each getString must
					// come directly before its check. A NULL column is passed to writeValueOf as
					// null.
					outputXML.append(xmlGeneratorObject.writeValueOf("ServiceName", rs.wasNull() ? null : sRowServiceName.trim()));							
					nServiceType = rs.getInt(3);
					outputXML.append(xmlGeneratorObject.writeValueOf("ServiceTypeId", String.valueOf(nServiceType)));							
					sServiceDescription = rs.getString(4);
					outputXML.append(xmlGeneratorObject.writeValueOf("ServiceDescription", rs.wasNull() ? null : sServiceDescription.trim()));							
					sRowSchedulerLoc = rs.getString(5);						
					outputXML.append(xmlGeneratorObject.writeValueOf("SchedulerLoc", rs.wasNull() ? null : sRowSchedulerLoc.trim()));							
					sRowSchedulerName = rs.getString(6);
					outputXML.append(xmlGeneratorObject.writeValueOf("SchedulerName", rs.wasNull() ? null : sRowSchedulerName.trim()));							
					sStartTime = rs.getString(7);
					outputXML.append(xmlGeneratorObject.writeValueOf("StartTime", rs.wasNull() ? null : sStartTime.trim()));							
					dDuration = rs.getDouble(8);
					outputXML.append(xmlGeneratorObject.writeValueOf("Duration", String.valueOf(dDuration)));							
					sCronExpression = rs.getString(9);
					outputXML.append(xmlGeneratorObject.writeValueOf("CronExpression", rs.wasNull() ? null : sCronExpression.trim()));							
					// A non-null timestamp is formatted to seconds in the JVM's default time zone.
					// wasNull below reports on this getTimestamp call.
					lastExecutionTime = rs.getTimestamp(10);
					sLastExecutionTime = lastExecutionTime != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastExecutionTime.getTime())) : sLastExecutionTime;
					outputXML.append(xmlGeneratorObject.writeValueOf("LastExecutionTime", rs.wasNull() ? null : sLastExecutionTime.trim()));							
					sRowServiceStatus = rs.getString(11);
					outputXML.append(xmlGeneratorObject.writeValueOf("ServiceStatus", rs.wasNull() ? null : sRowServiceStatus.trim()));							
					sServiceData = rs.getString(12);
					outputXML.append(xmlGeneratorObject.writeValueOf("ServiceData", rs.wasNull() ? null : sServiceData.trim()));							
					sServiceTypeName = rs.getString(13);
					outputXML.append(xmlGeneratorObject.writeValueOf("ServiceTypeName", rs.wasNull() ? null : sServiceTypeName.trim()));							
					sServiceTypeDescription = rs.getString(14);
					outputXML.append(xmlGeneratorObject.writeValueOf("ServiceTypeDescription", rs.wasNull() ? null : sServiceTypeDescription.trim()));							
					sClass = rs.getString(15);
					outputXML.append(xmlGeneratorObject.writeValueOf("Class", rs.wasNull() ? null : sClass.trim()));							
					sCommonInfo = rs.getString(16);
					outputXML.append(xmlGeneratorObject.writeValueOf("CommonInfo", rs.wasNull() ? null : sCommonInfo.trim()));							
					sClientData = rs.getString(17);						
					outputXML.append(xmlGeneratorObject.writeValueOf("ClientData", rs.wasNull() ? null : sClientData.trim()));							
					
					outputXML.append("</ServiceInfo>\n");								
				}
				rs.close();
				rs = null;
				outputXML.append("</Services>\n");
				// The counter passes NoOfRecordsToFetch when more records were available
				if(nQueryRecords > iNoOfRecordsToFetch)
					outputXML.append(xmlGeneratorObject.writeValueOf("NoOfRecordsFetched", String.valueOf(iNoOfRecordsToFetch)));
				else
					outputXML.append(xmlGeneratorObject.writeValueOf("NoOfRecordsFetched", String.valueOf(nQueryRecords)));
				// TotalNoOfRecords is the loop counter, not a full count. In the example of 10
				// rows fetched from 25, it reads 11, one more than NoOfRecordsFetched, which shows
				// that more rows exist. MaximumHitCount gives the real total.
				outputXML.append(xmlGeneratorObject.writeValueOf("TotalNoOfRecords", String.valueOf(nQueryRecords)));
			}

			if(pstmt != null)
			{
				pstmt.close();
				pstmt = null;							
			}

			// The count runs after the main statement is closed, reusing pstmt and rs.
			if(cMaximumHitCountFlag == 'Y')
			{
				// Execute count query to fetch count of hits
				pstmt = con.prepareStatement(sCountQuery);				
				rs = pstmt.executeQuery();

				if(rs != null)
				{
					// A count query returns a single row, so MaximumHitCount is written once.
					while(rs.next())
					{
						// Get the count value.
						iPreviousHit = rs.getInt(1);
						outputXML.append(xmlGeneratorObject.writeValueOf("MaximumHitCount", String.valueOf(iPreviousHit)));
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
			
			outputXML.append(xmlGeneratorObject.closeOutputFile("NGOGetServiceList"));  

		} 
		catch (SQLException se) 
		{
            DatabaseTransactionServer.errorlog.debug("", se);
            mainCode = -1003;
            // An error code of 0 means the driver gave no vendor code, so the message is taken
            // from the SQL state instead.
            if(se.getErrorCode() == 0)
            	subError = new JTSSQLError( se.getSQLState()).getMessage() + "(SQL State : " +se.getSQLState()+")";
            else
            	subError = se.getMessage(); 					
		}
		catch (NumberFormatException nfe) 
		{
            DatabaseTransactionServer.errorlog.debug("", nfe);
            mainCode = -1012;
		} 
		catch (NullPointerException npe) 
		{
            DatabaseTransactionServer.errorlog.debug("", npe);
            mainCode = -1001;
		} 
		catch (Exception e)
		{
            DatabaseTransactionServer.errorlog.debug("", e);
            mainCode = -1000;
            subError = e.toString();
		}
		catch (Error err) 
		{
            DatabaseTransactionServer.errorlog.debug("", err);
            mainCode = -1000;
            subError = err.toString();
		}

		finally
		{
			// Each resource variable is set to null once closed, so only what is still open is
			// closed here. Failures while closing are ignored so that they cannot hide the error
			// code thrown below.
			try
			{
				if(cstmt != null)
				{
					cstmt.close();
					cstmt = null;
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
			catch(Exception e){}
		
			// Throwing from the finally block replaces the normal return whenever any catch set
			// mainCode.
			if(mainCode != 0)
				throw new JTSException(mainCode, subError);
		}
		
		return outputXML.toString();
	}

	/**
	 * Replaces every occurrence, scanning left to right. The search resumes after the inserted
	 * text, so a replacement that contains the searched text, such as "[" becoming "[[]", is not
	 * matched again. For example, "a[b" becomes "a[[]b".
	 */
	private String replaceString(String mainString, String substring, String replaceString)
	{
		int	nIndex = 0, nStart = 0;

		while(nIndex != -1)
		{
			nIndex = mainString.indexOf(substring, nStart);
			if(nIndex >= 0) 
			{
				mainString = mainString.substring(0, nIndex) + replaceString + mainString.substring(nIndex + substring.length());
				nStart = nIndex + replaceString.length();
			}
		}
		return mainString;
	}

	/**
	 * Converts a user pattern into T-SQL LIKE text. Quotes are doubled, the literal characters
	 * "[", "%" and "_" are wrapped in brackets, then "*" becomes "%" and "?" becomes "_". The
	 * order matters: the escapes must run before the wildcard mapping, or the new "%" and "_"
	 * would be escaped too. For example, "a_b*" becomes "a[_]b%".
	 */
	private String convertToSQLString(String patternString)
	{
		patternString = replaceString(patternString, "'", "''");
		patternString = replaceString(patternString, "[", "[[]");
		patternString = replaceString(patternString, "%", "[%]");
		patternString = replaceString(patternString, "_", "[_]");
		patternString = replaceString(patternString, "*", "%");
		return replaceString(patternString, "?", "_");
	}
}
