/*
 * Moves one workitem of a process instance to its next step inside the caller's transaction and
 * answers with reply XML. execute passes only the WFCreateWorkItemInternal option to the main
 * static method. That method reads the request through the parser and picks one path: collect
 * removal, suspension, parking in the previous activity's default queue, spawning a sub-process,
 * or routing by target activity type. The private helpers move rows between WorkInProcessTable,
 * WorklistTable and PendingWorklistTable, mostly with an insert-select followed by a delete on the
 * same key, and treat a row-count mismatch as error 6. Helpers report errors by throwing
 * JTSException from their finally blocks, and the main method turns every failure into a
 * WFSException. No commit or rollback is issued anywhere in this code.
 */
package com.garlevel.omni.jts.util;

import com.garlevel.omni.jts.cache.CachedObjectCollection;
import com.garlevel.omni.jts.cmgr.NGXmlList;
import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.dataObject.WFCalAssocData;
import com.garlevel.omni.jts.dataObject.WFDuration;
import com.garlevel.omni.jts.dataObject.WMAttribute;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.excp.JTSSQLError;
import com.garlevel.omni.jts.excp.WFSErrorMsg;
import com.garlevel.omni.jts.excp.WFSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.srvr.WFFindClass;
import com.garlevel.omni.jts.txn.NGOServerInterface;
import com.garlevel.omni.jts.txn.wapi.WFParticipant;
import com.garlevel.omni.jts.txn.wapi.WfsStrings;
import com.garlevel.omni.util.cal.WFCalUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Declares no fields, so all state lives in the locals of the static methods and in the database
 * rows they read and move.
 */
public class WFCreateWorkitemInternal extends NGOServerInterface {

	/**
	 * Returns the reply XML for Option WFCreateWorkItemInternal. Any other Option gets an error
	 * reply from gen with code 105, type TEMPORARY and the matching WFSErrorMsg text instead of an
	 * exception.
	 */
	public String execute(Connection con, com.garlevel.omni.jts.cmgr.XMLParser parser,
			com.garlevel.omni.jts.cmgr.XMLGenerator gen) throws com.garlevel.omni.jts.excp.JTSException,
			com.garlevel.omni.jts.excp.WFSException {
		String option = parser.getValueOf("Option", "", false);
		String outputXml = null;

		if (option.equals("WFCreateWorkItemInternal")) {
			outputXml = WFCreateWorkItemInternal(con, parser, gen);
		}

		else {
			outputXml = gen.writeError("CreateWorkItem", 105, 0,
					WFSErrorMsg.getMessage(105), null, "TEMPORARY");
		}

		return outputXml;
	}

	/**
	 * Routes the workitem named by ProcessInstanceID and WorkItemID toward ActivityID and returns
	 * the reply XML. Error details gather in mainCode, subCode, subject, descr and errType. The
	 * finally block throws WFSException whenever mainCode is nonzero, so the final return runs
	 * only on success, after outputXML has been built.
	 */
	public static String WFCreateWorkItemInternal(Connection con, XMLParser parser, XMLGenerator gen) throws WFSException {
		// Start of the timing passed to writeLog; that log is written only when the try block ends
		// without an exception.
		long startTime = System.currentTimeMillis();
		StringBuffer outputXML = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		int mainCode = 0, subCode = 0;
		String subject = null;
		String descr = null, errType = "TEMPORARY";
		int procInstState = 0;
		String exitStr = "";
		boolean doneFlag = false;
		boolean commitFlag = false;
		int retTargetActivity = 0;

		try {
			// This only logs and then goes on. The insert-then-delete moves below depend on
			// auto-commit being off, so that each copy and its matching delete succeed or fail
			// together.
			if (con.getAutoCommit()) {
				WFSUtil.printErr("[WFCreateWorkItemInternal] WFCreateWorkItemInternal() CHECK CHECK CHECK con.getAutoCommit() is true in this method.. This should never be the same !! ");
			}
			int workItemID = parser.getIntOf("WorkItemID", 0, false);
			String pinstId = parser.getValueOf("ProcessInstanceID", "", false);
			int targetActivityID = parser.getIntOf("ActivityID", 0, false);
			// Starts as the requested target. In synchronous routing mode each routeWorkitem call
			// later overwrites it with the activity it reports.
			retTargetActivity = targetActivityID;
			// Read from the request and passed to the general createWorkitem as finStreamId, where
			// it selects the target activity's queue through QueueStreamTable.
			int streamId = parser.getIntOf("StreamID", 0, true);
			parser.getCharOf("Expired", '\0', true);
			String engine = parser.getValueOf("EngineName");

			// The database type chooses the SQL dialect that every WFSUtil helper below uses:
			// literals, dates, DATEDIFF, fetch limits and lock clauses.
			int dbType = ServerProperty.getReference().getDBType(engine);
			char suspensionFlag = parser.getCharOf("SuspensionFlag", 'N', true);
			// Reported as TotalWorkitemCount. It stays -1 unless a createWorkitem overload returns
			// a count.
			int count = -1;
			String retStr = "";
			int previousActivityId = parser.getIntOf("PrevActivityId", 0, true);
			// ProcessDefId comes from the request here. In the routing branch it is replaced by
			// the value stored on the workitem row.
			int procDefID = parser.getIntOf("ProcessDefId", 0, true);
			int prevActivityType = parser.getIntOf("PrevActivityType", 0, true);
			char collectFlag = parser.getCharOf("CollectFlag", 'N', true);
			// A missing DeleteOnCollectFlag tag defaults to 'Y', so collect also deletes
			// WorklistTable siblings unless the request sends another value.
			boolean deleteOnCollectFlag = (parser.getCharOf("DeleteOnCollectFlag", 'Y', true) == 'Y');
			int distWorkitemIds[] = null;
			boolean parentDoneFlag = false;
			int collParentWorkitemId = 0;
			WFParticipant participant = new WFParticipant(0, "INTERNAL_ROUTING_SERVER", 'P', "SERVER",
					Locale.getDefault().toString());
			if (participant != null) {
				// CollectFlag 'Y' only deletes the workitem and its data row. No logs are written,
				// and the reply carries the defaults: count -1, state 0, the requested target.
				if (collectFlag == 'Y') {
					removeWorkitemFromSystem(con, pinstId, workItemID, dbType);
				}

				else if (suspensionFlag != 'Y') {

					// Participant name used as the user in the escalation log entries written at
					// the end of the routing branch.
					String username = participant.getname();
					int prevActivityId = 0;

					String assgnToUser = "";

					int pworkItemID = 0;
					// Set Attributes

					int start = parser.getStartIndex("Attributes", 0, 0);
					int deadend = parser.getEndIndex("Attributes", start, 0);
					// Each Attribute is located by scanning from the end of the previous one, so
					// the loop walks the Attributes children in document order.
					int noOfAtt = parser.getNoOfFields("Attribute", start, deadend);

					// Keys are the trimmed names in upper case. Two attributes whose names differ
					// only in case therefore keep the later one. For example, Amount then AMOUNT
					// leaves one entry holding the second value.
					HashMap attributes = new HashMap();// Key : Name ;
					// Value : WMAttribute
					int end = start;

					String tempStr = "";

					for (int i = 0; i < noOfAtt; i++) {

						start = parser.getStartIndex("Attribute", end, 0);
						end = parser.getEndIndex("Attribute", start, 0);
						tempStr = parser.getValueOf("Name", start, end).trim();
						// Type must parse as an integer. A non-numeric Type throws
						// NumberFormatException, which the catch below turns into main code 400,
						// sub code 802.
						attributes.put(tempStr.toUpperCase(),
								new WMAttribute(tempStr, parser.getValueOf("Value", start, end), Integer.parseInt(parser.getValueOf("Type", start, end))));

						// The value of an attribute named AssignedUser, in any case, becomes the
						// user that the general createWorkitem looks up in WFUserView to assign
						// the workitem directly.
						if (tempStr.equalsIgnoreCase("AssignedUser"))
							assgnToUser = parser.getValueOf("Value", start, end);
					}

					// Only target 0 with a previous activity type other than 5 parks the item.
					// Target 0 after a type-5 activity falls to the routing branch instead.
					if (targetActivityID == 0 && prevActivityType != 5) {
						// No target activity: park the workitem as completed in the default queue of the previous activity
						String defaultQueueName = "";
						String defaultQueueType = "";
						int defaultQueueId = 0;
						String defaultFilterValue = "";
						int defaultStreamId = 0;
						// Finds the queue bound to the previous activity's stream whose name
						// compares equal to DEFAULT. If no row matches, the empty and zero
						// defaults are used and the insert below still runs with queue 0 and
						// stream 0.
						pstmt = con
								.prepareStatement(" SELECT a.QueueName as queueName, a.QueueType as queueType, a.QueueId as queueId, a.FILTERVALUE as filterValue, b.StreamId as streamId FROM QUEUEDEFTABLE a , QUEUESTREAMTABLE b "
										+ "WHERE a.QueueID =  b.QueueID "
										+ " AND b.streamId = (SELECT streamId FROM STREAMDEFTABLE "
										+ "WHERE processDefId = ? "
										+ " AND ActivityId = ? AND "
										+ WFSUtil.TO_STRING("StreamName", false, dbType)
										+ "="
										+ WFSUtil.TO_STRING("DEFAULT", true, dbType)
										+ ")"
										+ " AND b.ProcessDefID = ? "
										+ " AND b.ActivityID = ? ");

						// Both pairs take the same two values. The first pair feeds the
						// STREAMDEFTABLE subquery and the second filters QUEUESTREAMTABLE.
						pstmt.setInt(1, procDefID);
						pstmt.setInt(2, previousActivityId);
						pstmt.setInt(3, procDefID);
						pstmt.setInt(4, previousActivityId);

						rs = pstmt.executeQuery();
						// Only the first row is used if several queues share the default stream.
						if (rs != null && rs.next()) {
							defaultQueueName = rs.getString("QueueName");
							defaultQueueType = rs.getString("QueueType");
							defaultQueueId = rs.getInt("QueueId");
							defaultFilterValue = rs.getString("FilterValue");
							defaultStreamId = rs.getInt("StreamId");
						}
						if (rs != null) {
							rs.close();
							rs = null;
						}
						if (pstmt != null) {
							pstmt.close();
							pstmt = null;
						}

						// Copies the live row into PendingWorklisttable as state 6, COMPLETED,
						// with LockStatus N. The default stream, queue id, filter, queue name and
						// queue type replace the row's own values. Those values are built into the
						// SQL text, not bound as parameters.
						pstmt = con.prepareStatement("INSERT INTO PendingWorklisttable (ProcessInstanceId," + "WorkItemId, ProcessName,"
								+ "ProcessVersion,ProcessDefID," + "LastProcessedBy,ProcessedBy,"
								+ "ActivityName, ActivityId,EntryDateTime," + "ParentWorkItemId,AssignmentType,"
								+ "CollectFlag,PriorityLevel, ValidTill,"
								+ "Q_StreamId,Q_QueueId," + "Q_UserId,AssignedUser," + "FilterValue,CreatedDateTime, "
								+ "WorkItemState,Statename," + "ExpectedWorkitemDelay,PreviousStage,"
								+ "LockStatus, Queuename," + "Queuetype,NotifyStatus) Select "
								+ "ProcessInstanceId,WorkItemId, ProcessName,ProcessVersion,ProcessDefID,LastProcessedBy,ProcessedBy,"
								+ "ActivityName, ActivityId,EntryDateTime, ParentWorkItemId,"
								+ "AssignmentType,CollectFlag,PriorityLevel,"
								+ "ValidTill," + defaultStreamId + "," + defaultQueueId
								+ ",Q_UserId,"
								+ "AssignedUser," + WFSUtil.TO_STRING(defaultFilterValue == null ? "" : defaultFilterValue, true, dbType)
								+ "," + "CreatedDateTime," + "6," + WFSUtil.TO_STRING("COMPLETED", true, dbType)
								+ " ,"
								+ " ExpectedWorkitemDelay, PreviousStage," + WFSUtil.TO_STRING("N", true, dbType)
								+ ", "
								+ WFSUtil.TO_STRING(defaultQueueName == null ? "" : defaultQueueName, true, dbType)
								+ "," + WFSUtil.TO_STRING(defaultQueueType == null ? "" : defaultQueueType, true, dbType)
								+ "," + "NotifyStatus from WorkInProcessTable " + "where ProcessInstanceID = ?"
								+ " and WorkItemID = ? ");

						// Only the two key values are bound. Everything else in the statement is
						// literal text built above.
						WFSUtil.DB_SetString(1, pinstId, pstmt, dbType);
						pstmt.setInt(2, workItemID);
						int res = pstmt.executeUpdate();
						pstmt.close();

						// The delete must remove as many rows as the insert copied. For example, 1
						// copied and 1 deleted succeeds, while 1 copied and 0 deleted sets main
						// code 6, and the finally block then throws.
						if (res > 0) {
							pstmt = con.prepareStatement("Delete from  WorkInProcessTable where ProcessInstanceID = "
									+ "?" + " and WorkItemID = ? ");
							WFSUtil.DB_SetString(1, pinstId, pstmt, dbType);
							pstmt.setInt(2, workItemID);
							int f = pstmt.executeUpdate();
							pstmt.close();
							if (f != res) {
								mainCode = 6;
							}
						} else {
							// No WorkInProcessTable row for this key means there was nothing to
							// park, which is reported as main code 6.
							mainCode = 6;
						}
						// Sent in the reply only when mainCode is still 0.
						retStr = "<Comment>Invalid target activityId = 0</Comment>";
					}
					else {
						// A participant of type U reads the workitem from WorklistTable or
						// WorkInProcessTable through a UNION. Any other type reads
						// WorkInProcessTable only.
						if (participant.gettype() == 'U') {
							// Fourteen columns are read by position below. The third from last is
							// the database's current date as text, and the DATEDIFF values are
							// computed in the database against that same current date.
							pstmt = con.prepareStatement(" Select ProcessDefId,ActivityID,AssignmentType,ParentWorkItemId,"
									+ "CreatedDatetime,ActivityName,"
									+ WFSUtil.TO_STRING("Worklisttable", true, dbType)
									+ ",Q_QueueId,"
									+ WFSUtil.DATEDIFF(8, "ExpectedWorkitemDelay", WFSUtil.getDate(dbType), dbType)
									+ ","
									+ WFSUtil.DATEDIFF(8, "EntryDatetime", WFSUtil.getDate(dbType), dbType)
									+ ","
									+ WFSUtil.getDate(dbType)
									+ ","
									+ WFSUtil.DATEDIFF(8, "LockedTime", WFSUtil.getDate(dbType), dbType)
									+ ",processedBy,"
									+ WFSUtil.DATEDIFF(8, "CreatedDateTime", WFSUtil.getDate(dbType), dbType)
									+ " from Worklisttable "
									+ " where ProcessInstanceID = ? and WorkItemId = ? "
									+ " UNION Select ProcessDefId,ActivityID,AssignmentType,ParentWorkItemId,"
									+ "CreatedDatetime,ActivityName,"
									+ WFSUtil.TO_STRING("WorkinProcesstable", true, dbType)
									+ " ,Q_QueueId,"
									+ WFSUtil.DATEDIFF(8, "ExpectedWorkitemDelay", WFSUtil.getDate(dbType), dbType)
									+ ","
									+ WFSUtil.DATEDIFF(8, "EntryDatetime", WFSUtil.getDate(dbType), dbType)
									+ ","
									+ WFSUtil.getDate(dbType)
									+ ","
									+ WFSUtil.DATEDIFF(8, "LockedTime", WFSUtil.getDate(dbType), dbType)
									+ ",processedBy,"
									+ WFSUtil.DATEDIFF(8, "CreatedDateTime", WFSUtil.getDate(dbType), dbType)
									+ " from WorkinProcesstable "
									+ " where ProcessInstanceID = ? and WorkItemId = ? ");
							// Four parameters are needed because each half of the UNION has its
							// own ProcessInstanceID and WorkItemId filter.
							WFSUtil.DB_SetString(1, pinstId, pstmt, dbType);
							pstmt.setInt(2, workItemID);
							WFSUtil.DB_SetString(3, pinstId, pstmt, dbType);
							pstmt.setInt(4, workItemID);

						} else {
							pstmt = con.prepareStatement(" Select ProcessDefId,ActivityID,AssignmentType,ParentWorkItemId,"
									+ "CreatedDatetime,ActivityName,"
									+ WFSUtil.TO_STRING("WorkInProcessTable", true, dbType)
									+ " ,Q_QueueId,"
									+ WFSUtil.DATEDIFF(8, "ExpectedWorkitemDelay", WFSUtil.getDate(dbType), dbType)
									+ ","
									+ WFSUtil.DATEDIFF(8, "EntryDatetime", WFSUtil.getDate(dbType), dbType)
									+ ","
									+ WFSUtil.getDate(dbType)
									+ ","
									+ WFSUtil.DATEDIFF(8, "LockedTime", WFSUtil.getDate(dbType), dbType)
									+ ",processedBy,"
									+ WFSUtil.DATEDIFF(8, "CreatedDateTime", WFSUtil.getDate(dbType), dbType)
									+ " from WorkInProcessTable "
									+ " where ProcessInstanceID = ? and WorkItemId = ? ");
							WFSUtil.DB_SetString(1, pinstId, pstmt, dbType);
							pstmt.setInt(2, workItemID);
						}

						pstmt.execute();

						rs = pstmt.getResultSet();
						// No row means the workitem is in none of the searched tables. The else
						// branch at the end reports main code 6.
						if (rs.next()) {
							// The stored process definition and current activity replace the
							// request's values for everything that follows.
							procDefID = rs.getInt(1);
							prevActivityId = rs.getInt(2);
							retStr = rs.getString(3);

							// A null AssignmentType maps to 'Y'. Otherwise its first character is
							// taken. retStr is then reset so it can carry reply XML.
							char rState = rs.wasNull() ? 'Y' : retStr.charAt(0);
							retStr = "";

							pworkItemID = rs.getInt(4);

							String date = rs.getString(5);
							// The creation time is turned into a dialect date literal, or an empty
							// string when null. It reaches the general createWorkitem as
							// createddate, where the type-3 branch logs it through genLogTime.
							date = rs.wasNull() ? "" : WFSUtil.TO_DATE(date, true, dbType);

							String prevActName = rs.getString(6);

							rs.getString(7);
							rs.getInt(8);
							// Columns 9 to 14, in order: delay difference, entry-time difference,
							// current database date text, lock-time difference, processedBy and
							// creation-time difference. They are only forwarded to createWorkitem
							// for its log summaries.
							final int expectedWkDelay = rs.getInt(9);
							final int wkduration = rs.getInt(10);
							final String currentDate = rs.getString(11);
							final int processingTime = rs.getInt(12);
							final String processedBy = rs.getString(13);
							final int processTime = rs.getInt(14);

							// Both are closed but left non-null. The finally block closes them
							// again, which JDBC treats as a no-op for closed objects.
							rs.close();
							pstmt.close();

							int parentAtt = 0;

							// Set Parent Attributes
							HashMap pattributes = new HashMap();

							// Parent attributes are read only when the row has a parent workitem.
							// They use the same upper-case key rule as the workitem's own
							// attributes.
							if (pworkItemID > 0) {
								start = parser.getStartIndex("ParentAttributes", 0, 0);
								deadend = parser.getEndIndex("ParentAttributes", start, 0);
								parentAtt = parser.getNoOfFields("Attribute", start, deadend);

								end = start;

								tempStr = "";

								for (int i = 0; i < parentAtt; i++) {
									start = parser.getStartIndex("Attribute", end, 0);
									end = parser.getEndIndex("Attribute", start, 0);
									tempStr = parser.getValueOf("Name", start, end).trim();
									pattributes.put(tempStr.toUpperCase(),
											new WMAttribute(tempStr, parser.getValueOf("Value", start, end), Integer.parseInt(parser.getValueOf("Type", start, end))));
								}
							}

							// Target type, name and interfaces come from the request, not from the
							// activity definition in the database.
							int targetActivityType = parser.getIntOf("ActivityType", 0, true);

							String targetActName = parser.getValueOf("ActivityName", "", true);

							String cliIntrfc = parser.getValueOf("ClientInterface", "", true);
							String srvrIntrc = parser.getValueOf("ServerInterface", "", true);

							String appExecFlag = parser.getValueOf("AppExecutionFlag", null, true);
							appExecFlag = appExecFlag == null ? "W" : appExecFlag.trim();

							// Each Exception element is sent as a separate WFSetExternalData
							// request through WFFindClass on the same connection. A failure is
							// logged and swallowed, so a bad entry does not stop the routing.
							int iExceptionBegin = parser.getStartIndex("Exceptions", 0, Integer.MAX_VALUE), iExceptionEnd = parser
									.getEndIndex("Exceptions", 0, Integer.MAX_VALUE), iExcepCount = parser.getNoOfFields(
									"Exception", iExceptionBegin, iExceptionEnd);
							end = 0;
							XMLParser excepParser = new XMLParser();
							XMLGenerator excepGen = new XMLGenerator();
							for (int iCount = 0; iCount < iExcepCount; iCount++) {
								iExceptionBegin = parser.getStartIndex("Exception", end, 0);
								end = parser.getEndIndex("Exception", iExceptionBegin, 0);

								// The request identifies the workitem at its current step,
								// prevActivityId read from the database, not at the target
								// activity.
								StringBuffer inputXmlBuf = new StringBuffer(128);
								inputXmlBuf.append("<Option>WFSetExternalData</Option>");
								inputXmlBuf.append(new StringBuffer().append("<EngineName>").append(engine).append("</EngineName>")
										.toString());
								inputXmlBuf.append(new StringBuffer().append("<ProcessDefinitionID>").append(procDefID)
										.append("</ProcessDefinitionID>").toString());
								inputXmlBuf.append(new StringBuffer().append("<ActivityID>").append(prevActivityId)
										.append("</ActivityID>").toString());
								inputXmlBuf.append(new StringBuffer().append("<ProcessInstanceID>").append(pinstId)
										.append("</ProcessInstanceID>").toString());
								inputXmlBuf.append(new StringBuffer().append("<WorkItemID>").append(workItemID).append("</WorkItemID>")
										.toString());

								inputXmlBuf.append("<Exceptions>");
								inputXmlBuf.append("<Exception>");
								inputXmlBuf.append(new StringBuffer().append("<ExceptionDefIndex>")
										.append(parser.getValueOf("id", iExceptionBegin, end)).append("</ExceptionDefIndex>").toString());
								inputXmlBuf.append(new StringBuffer().append("<ExceptionDefName>")
										.append(parser.getValueOf("ExceptionName", iExceptionBegin, end)).append("</ExceptionDefName>")
										.toString());
								inputXmlBuf.append(new StringBuffer().append("<ExceptionComments>")
										.append(parser.getValueOf("Comments", iExceptionBegin, end)).append("</ExceptionComments>")
										.toString());
								// The Status sent is the text of the Exception's own Attribute
								// child.
								inputXmlBuf.append(new StringBuffer().append("<Status>")
										.append(parser.getValueOf("Attribute", iExceptionBegin, end)).append("</Status>").toString());
								inputXmlBuf.append("</Exception>");
								inputXmlBuf.append("</Exceptions>");
								try {
									excepParser.setInputXML(inputXmlBuf.toString());
									String strOUT = WFFindClass.getReference().execute("WFSetExternalData", engine, con, excepParser,
											excepGen);
									excepParser.setInputXML(strOUT);
									excepParser.getIntOf("SubCode", 400, true);
								} catch (Exception e) {
									WFSUtil.printErr("", e);
								}
							}

							HashMap opattr = null;

							// Loads the workitem's stored attribute values, then lays the request
							// attributes over them by upper-case name. For example, a stored
							// AMOUNT of 10 and a request Amount of 20 leave AMOUNT at 20 for the
							// routing helpers.
							opattr = WFSUtil.fetchAttributes(con, pinstId, workItemID, "", engine, dbType, gen, "", true,
									(participant.gettype() == 'P'), true);

							// Starts as "0". spawnProcess appends the child queue id to this same
							// buffer. The general createWorkitem reassigns only its own parameter,
							// so the caller's buffer is unchanged by it.
							StringBuffer queueId = new StringBuffer("0");

							Iterator iter = null;
							iter = attributes.values().iterator();

							WMAttribute iattr;

							while (iter.hasNext()) {
								iattr = (WMAttribute) iter.next();
								opattr.put(iattr.name.toUpperCase(), iattr);
							}

							// For previous types 7 and 20 and for distribution, attributes are
							// saved before routing under the previous activity's name. The test at
							// the later block is the exact negation, so each request saves them
							// exactly once.
							if (prevActivityType == 7 || prevActivityType == 20
									|| (prevActivityId == targetActivityID && prevActivityType == 5)) {
								// Set Attributes
								if (noOfAtt > 0) {
									WFSUtil.setAttributes(con, participant, attributes, engine, pinstId, workItemID, gen, prevActName,
											true);
								}
								// Set Attributes of parent workitem
								if (parentAtt > 0 && pworkItemID > 0)
									WFSUtil.setAttributes(con, participant, pattributes, engine, pinstId, pworkItemID, gen, null, true);
							}
							String res[] = null;

							// Type 18 starts a sub-process. The reply Node names the new instance
							// with workitem 1, the target step and this definition id. res[2] is
							// the helper's doneCheck as text.
							if (targetActivityType == 18) {
								res = spawnProcess(engine, con, pinstId, workItemID, targetActivityID, procDefID, targetActName,
										false, parser, opattr, procDefID, prevActivityId, null, queueId, currentDate);
								retStr = new StringBuffer().append("<Node><ProcInstance>").append(res[0]).append(
										"</ProcInstance><WorkItem>1</WorkItem><WorkStep>").append(targetActivityID).append(
										"</WorkStep><ProcDefId>").append(procDefID).append("</ProcDefId></Node>").toString();
								doneFlag = ((res[2]).equalsIgnoreCase("1")) ? true : false;

							} else if (!cliIntrfc.equals("") && srvrIntrc.startsWith("Y")) {
								// A non-empty ClientInterface with a ServerInterface starting with
								// Y uses the short overload. It completes the item in place at the
								// target and returns count 0 and doneCheck 1.
								int[] res2 = createWorkitem(parser, engine, con, workItemID, pinstId, targetActivityID, procDefID,
										prevActivityId, cliIntrfc, targetActName, targetActivityType, targetActName, false, opattr,
										null, streamId, currentDate);
								count = res2[0];
								doneFlag = ((res2[1]) == 1) ? true : false;
							} else {
								Object result[];
								// The general overload returns five values: count, doneCheck, the
								// ids of distributed children, parentDoneCheck, and the parent
								// workitem id used by a collect.
								result = createWorkitem(engine, con, parser, workItemID, pinstId, targetActivityID, procDefID,
										prevActivityId, prevActName, prevActivityType, date, targetActivityType, false, assgnToUser,
										streamId, false, opattr, pworkItemID, targetActName, null, expectedWkDelay, wkduration,
										currentDate, processingTime, processedBy, processTime, queueId,
										participant.gettype() == 'P' ? "System" : participant.getname(), participant.getid(),
										deleteOnCollectFlag, commitFlag);
								count = ((Integer) result[0]).intValue();
								doneFlag = (((Integer) result[1]).intValue() == 1) ? true : false;
								distWorkitemIds = (int[]) result[2];
								parentDoneFlag = ((Integer) result[3]).intValue() == 1 ? true : false;
								collParentWorkitemId = ((Integer) result[4]).intValue();
							}

							// Saves attributes after routing, under the target activity name, for
							// every case the earlier block skipped.
							if ((prevActivityType == 7 || prevActivityType == 20 || (prevActivityId == targetActivityID && prevActivityType == 5)) == false) {
								// Set Attributes
								if (noOfAtt > 0) {
									WFSUtil.setAttributes(con, participant, attributes, engine, pinstId, workItemID, gen, targetActName,
											true);
								}
								// Set Attributes of parent workitem
								if (parentAtt > 0 && pworkItemID > 0)
									WFSUtil.setAttributes(con, participant, pattributes, engine, pinstId, pworkItemID, gen, null, true);
							}

							// Only target types 2 and 3 change the instance state in
							// createWorkitem. The state is read from QueueHistoryTable first, then
							// from ProcessInstanceTable if history has no row.
							if (targetActivityType == 2
									|| targetActivityType == 3) {
								pstmt = con
										.prepareStatement("Select ProcessInstanceState from QueueHistoryTable "
												+ "where ProcessInstanceID = ?"
												+ " and WorkItemID = ?");
								WFSUtil.DB_SetString(1, pinstId, pstmt, dbType);
								pstmt.setInt(2, workItemID);
								pstmt.execute();

								rs = pstmt.getResultSet();
								if (rs.next()) {
									procInstState = rs.getInt(1);
									rs.close();
									pstmt.close();
								} else {
									if (rs != null)
										rs.close();
									pstmt.close();

									pstmt = con.prepareStatement("Select ProcessInstanceState from ProcessInstanceTable "
											+ "where ProcessInstanceID = ? ");
									WFSUtil.DB_SetString(1, pinstId, pstmt, dbType);
									pstmt.execute();

									rs = pstmt.getResultSet();
									if (rs.next()) {
										procInstState = rs.getInt(1);
									}
									if (rs != null)
										rs.close();
									pstmt.close();
								}
							}

							// States 6 and 5 are the values the type-2 and type-3 branches write.
							// If this instance is recorded as the child of another workitem, a
							// Root element naming that parent is added to the reply.
							if (procInstState == 6 || procInstState == 5) {
								String root = "";
								pstmt = con
										.prepareStatement("Select ProcessInstanceId,Workitemid from QueueDataTable where "
												+ "ChildProcessInstanceID = ?"
												+ " and ChildWorkItemID = ?");
								WFSUtil.DB_SetString(1, pinstId, pstmt, dbType);
								pstmt.setInt(2, workItemID);
								pstmt.execute();

								rs = pstmt.getResultSet();
								// The parent is found through the QueueDataTable row whose
								// ChildProcessInstanceID and ChildWorkItemID point at this
								// workitem. spawnProcess writes that link.
								if (rs.next()) {
									String parentpid = rs.getString(1);
									int parentwid = rs.getInt(2);

									root = new StringBuffer().append("<Root><ProcInstance>").append(parentpid).append("</ProcInstance>")
											.toString();
									root = new StringBuffer().append(root).append("<WorkItem>").append(parentwid).append("</WorkItem>")
											.toString();

									rs.close();
									pstmt.close();

									pstmt = con
											.prepareStatement("Select ProcessDefId,Activityid from PendingWorklistTable where "
													+ "ProcessInstanceID = ? and WorkItemID = ?");
									WFSUtil.DB_SetString(1, parentpid, pstmt, dbType);
									pstmt.setInt(2, parentwid);
									pstmt.execute();

									rs = pstmt.getResultSet();
									// Definition and step are added only if the parent workitem is
									// waiting in PendingWorklistTable.
									if (rs.next()) {
										root = new StringBuffer().append(root).append("<ProcDefId>").append(rs.getInt(1)).append(
												"</ProcDefId>").toString();
										root = new StringBuffer().append(root).append("<WorkStep>").append(rs.getInt(2)).append(
												"</WorkStep></Root>").toString();
									}
									if (rs != null)
										rs.close();
									pstmt.close();

								} else {
									if (rs != null)
										rs.close();
									pstmt.close();
								}
								exitStr = root;
							}
							// Each Escalate value under EscalationData is logged with action code
							// 72 against the target activity, using the internal participant's id
							// and name.
							NGXmlList escList = parser.createList("EscalationData", "Escalate");	
							String escData = null;
							escList.reInitialize();	
							while(escList.hasMoreElements())
							{
								escData = escList.getVal("Escalate");
								WFSUtil.genLog(engine, con, procDefID, pinstId, targetActivityID, targetActName, 72
										, participant.getid(), 0, escData, workItemID, username);
								escList.skip();
							}
						} else {
							if (rs != null)
								rs.close();
							pstmt.close();

							mainCode = 6;
							subCode = 0;

							subject = WFSErrorMsg.getMessage(mainCode);
							descr = WFSErrorMsg.getMessage(subCode);
							errType = "TEMPORARY";
						}
					}
				}

				else {
					suspendWorkItem(engine, con, participant, parser, pinstId, workItemID);
				}
			} else {
				mainCode = 11;
				subCode = 0;

				subject = WFSErrorMsg.getMessage(mainCode);
				descr = WFSErrorMsg.getMessage(subCode);
				errType = "TEMPORARY";

			}

			// The reply is built only on success. Any nonzero mainCode skips it and is thrown from
			// the finally block.
			if (mainCode == 0) {

				outputXML = new StringBuffer(500);
				outputXML.append(gen.createOutputFile("WFCreateWorkItemInternal"));
				outputXML.append("<Exception>\n<MainCode>0</MainCode>\n</Exception>\n");

				// Route the affected workitems right away when routing is synchronous
				if (doneFlag) {
					// A workitem completed in place (doneFlag) is routed again at once when
					// routing is synchronous. routeWorkitem's result becomes the reported target.
					if (WFSUtil.isSyncRoutingMode()) {
						retTargetActivity = WFRoutingUtil.routeWorkitem(con, pinstId, workItemID, procDefID, engine);
					}
				}

				// Each distributed child is routed in turn, and each result overwrites
				// retTargetActivity. For example, routes reporting 5, 8 and 9 leave 9 in the
				// reply.
				if (WFSUtil.isSyncRoutingMode() && (distWorkitemIds != null && distWorkitemIds.length > 0)) {
					if (WFSUtil.isSyncRoutingMode()) {
						for (int i = 0; i < distWorkitemIds.length; i++) {
							retTargetActivity = WFRoutingUtil.routeWorkitem(con, pinstId, distWorkitemIds[i], procDefID, engine);
						}

					}
				}
				// A parent that collect moved back into WorkInProcessTable is routed last, so its
				// result wins when present.
				if (WFSUtil.isSyncRoutingMode() && (parentDoneFlag && collParentWorkitemId > 0)) {
					retTargetActivity = WFRoutingUtil.routeWorkitem(con, pinstId, collParentWorkitemId, procDefID, engine);
				}
				// The count is -1 unless a createWorkitem overload returned one. The state is the
				// value read after a type-2 or type-3 move, otherwise 0.
				outputXML.append("<RetTargetActivity>" + retTargetActivity + "</RetTargetActivity>\n");
				outputXML.append("<TotalWorkitemCount>" + count + "</TotalWorkitemCount>");
				outputXML.append("<ProcessInstanceState>" + procInstState + "</ProcessInstanceState>");
				outputXML.append(retStr);
				outputXML.append(exitStr);
				outputXML.append(gen.closeOutputFile("WFCreateWorkItemInternal"));				
			}
			// Skipped when an exception is caught, so failures are not timed here.
			long endTime = System.currentTimeMillis();
			WFSUtil.writeLog("WFCreateWorkItemInternal", "WFCreateWorkItemInternal", startTime, endTime, 0);
			if (outputXML != null) {
				WFSUtil.writeLog(parser.toString(), outputXML.toString());
			}
		} catch (SQLException e) {
			WFSUtil.printErr("", e);
			mainCode = 15;
			subCode = 801;

			subject = WFSErrorMsg.getMessage(mainCode);
			errType = "FATAL";

			// With error code 0, a description is built only for SQL state 08S01. Any other state
			// leaves descr null in the thrown exception.
			if (e.getErrorCode() == 0) {
				if (e.getSQLState().equalsIgnoreCase("08S01")) {
					descr = new StringBuffer().append(new JTSSQLError(e.getSQLState()).getMessage()).append("(SQL State : ").append(e.getSQLState()).append(")").toString();
				}

			} else {
				descr = e.getMessage();
			}
		} catch (NumberFormatException e) {
			WFSUtil.printErr("", e);
			mainCode = 400;
			subCode = 802;

			subject = WFSErrorMsg.getMessage(mainCode);
			errType = "TEMPORARY";
			descr = e.toString();
		} catch (NullPointerException e) {
			WFSUtil.printErr("", e);
			mainCode = 400;
			subCode = 803;

			subject = WFSErrorMsg.getMessage(mainCode);
			errType = "TEMPORARY";
			descr = e.toString();
		} catch (JTSException e) {
			WFSUtil.printErr("", e);
			mainCode = 400;
			subCode = e.getErrorCode();

			subject = WFSErrorMsg.getMessage(mainCode);
			errType = "TEMPORARY";
			descr = e.getMessage();

		} catch (Exception e) {
			WFSUtil.printErr("", e);
			mainCode = 400;
			subCode = 804;

			subject = WFSErrorMsg.getMessage(mainCode);
			errType = "TEMPORARY";
			descr = e.toString();
		} catch (Error e) {
			WFSUtil.printErr("", e);
			mainCode = 400;
			subCode = 804;

			subject = WFSErrorMsg.getMessage(mainCode);
			errType = "TEMPORARY";
			descr = e.toString();
		}

		finally {
			// Closes what an early exit left open. Close failures are ignored so they cannot hide
			// the real error.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
			}
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception e) {
			}
			// Throwing from finally overrides the normal return, so a failed call never reaches
			// the return below.
			if (mainCode != 0) {
				throw new WFSException(mainCode, subCode, errType, subject, descr);
			}
		}

		// outputXML is non-null here, because mainCode 0 is the only way past the finally block
		// and that path always builds the reply.
		return outputXML.toString();

	}

	/**
	 * Moves the workitem to targetActivity by the rules of targetActivityType and returns {count,
	 * doneCheck, distributed ids, parentDoneCheck, parentWI}. doneCheck is 1 when the row is
	 * updated in place in WorkInProcessTable: types 7, 5, 20 on export success, and 1 with
	 * InitiateAlso. Errors are thrown as JTSException from finally.
	 */
	private static Object[] createWorkitem(String engine, Connection con, XMLParser parser, int wrkItemID, String procInstID,
			int targetActivity, int procDefId, int prevActivity, String prevActName, int prevActivityType, String createddate,
			int targetActivityType, boolean adhoc, String assgnToUser, int finStreamId, boolean returnCount, HashMap opattr,
			int parenbtWIId, String targetActName, String adhoctable, int expectedWkDelay, int wkduration, String currentDate,
			int processingTime, String processedBy, int processTime, StringBuffer queueid, String participantName,
			int participantId, boolean deleteOnCollectFlag, boolean commitFlag) throws com.garlevel.omni.jts.excp.JTSException {

		// count is not changed on any path in this method, so callers always receive -1 from it.
		int error = 0, count = -1;
		String errorMsg = "";
		Statement stmt = null;
		PreparedStatement pstmt = null;
		int doneCheck = 0;
		int parentDoneCheck = 0;
		int distWorkitemIds[] = null;

		int parentWI = 0;
		try {
			// Routing a type-5 activity to itself is distribution. Child workitems are created and
			// nothing else in this method runs.
			if (prevActivity == targetActivity && prevActivityType == 5) {
				distWorkitemIds = distributeWorkitem(engine, con, parser, wrkItemID, procInstID, prevActivity, prevActName, procDefId, opattr);

			} else {

				int dbType = ServerProperty.getReference().getDBType(engine);

				String queueName = "";
				String userName = "null";
				String actUserName = "";
				String queueType = "";
				String aType = "S";
				String emailnotify = "N";
				int finUserId = 0;
				int qId = 0;
				String filterValue = "null";
				ResultSet rs = null;

				String validTillColumn = "";
				String assignedUserColumn = "";
				String assignedUserValue = "";
				String filterValueColumn = "";
				String activtyTurnAroundColumn = "";

				StringBuffer updateInProcessQueryStr = new StringBuffer(100);

				stmt = con.createStatement();
				// Queue and user resolution runs only for types without their own branch below:
				// type 1 and the default Worklisttable insert. The other listed types never use a
				// queue or user.
				if (targetActivityType != 7
						&& targetActivityType != 2
						&& targetActivityType != 4
						&& targetActivityType != 3
						&& targetActivityType != 6
						&& targetActivityType != 5
						&& targetActivityType != 20) {

					// The queue is chosen by the request's stream for the target activity. If
					// nothing matches, queue name and type stay empty and qId stays 0.
					String queryStr = " Select a.QueueName, a.QueueType, a.QueueId, a.FILTERVALUE from QueueDefTable a , QueueStreamTable "
							+ "where StreamID = "
							+ finStreamId
							+ " and QueueStreamTable.QueueID =  a.QueueID and ProcessDefID = "
							+ procDefId
							+ " and ActivityID = " + targetActivity;

					rs = stmt.executeQuery(queryStr);
					if (rs.next()) {
						queueName = rs.getString(1);
						queueType = rs.getString(2);
						qId = rs.getInt(3);
						filterValue = rs.getString(4);
						// A null or empty filter becomes the text "null". That text is the marker
						// for "no filter" throughout the rest of the method.
						filterValue = rs.wasNull() ? "null" : filterValue;
						filterValue = filterValue.equals("") ? "null" : filterValue;
						boolean assgnTo = !assgnToUser.equals("");
						rs.close();

						if (!filterValue.equals("null")) {
							// The queue's FILTERVALUE is used as a column expression and evaluated
							// against this workitem's QueueDataTable row. If that row is missing,
							// filterValue keeps the expression text itself.
							rs = stmt.executeQuery("Select "
									+ filterValue
									+ " from QueueDataTable where ProcessInstanceID = "
									+ WFSUtil.TO_STRING(procInstID, true, dbType)
									+ " and WorkItemID = " + wrkItemID);
							if (rs.next()) {
								filterValue = rs.getString(1);
								filterValue = rs.wasNull() ? "null" : filterValue;
							}
							if (rs != null)
								rs.close();
						}

						// A named AssignedUser takes priority. Otherwise a queue type starting
						// with S picks a user from the queue's members.
						if (assgnTo) {
							rs = stmt
									.executeQuery(
											" SELECT UserName , UserIndex FROM WFUserView WHERE "
													+ WFSUtil.TO_STRING("UserName", false, dbType)
													+ " = "
													+ WFSUtil
															.TO_STRING(
																	WFSUtil.TO_STRING(assgnToUser,
																			true, dbType), false,
																	dbType));
							if (rs.next()) {
								userName = rs.getString(1);
								actUserName = userName;
								// userName becomes the dialect literal for use in SQL, while
								// actUserName keeps the raw name for logging. A null name leaves
								// the "null" marker.
								userName = rs.wasNull() ? "null" : WFSUtil.TO_STRING(userName.trim(),
										true, dbType);
								finUserId = rs.getInt(2);
							}
							if (rs != null)
								rs.close();
						} else if (queueType.startsWith("S")) {

							String qloadpart = "";

							qloadpart = " and AssignmentType = "
									+ WFSUtil.TO_STRING("F", true, dbType);

							// Picks the queue member with the fewest WorklistTable rows of
							// assignment type F, limited to one row by the fetch prefix and
							// suffix. For example, loads of 3 and 1 select the second user.
							rs = stmt.executeQuery("Select * from (Select "
									+ WFSUtil.getFetchPrefixStr(dbType, 1)
									+ " UserName,WFUserView.UserIndex, "
									+ " (Select Count(*) from WorklistTable where Q_Userid = UserIndex "
									+ qloadpart
									+ ")"
									+ " as UserLoad from WFUserView , QUserGroupView "
									+ " where WFUserView.UserIndex = QUserGroupView.UserId "
									+ " and QUserGroupView.QueueId = "
									+ qId
									+ " ORDER BY UserLoad asc ) q "
									+ WFSUtil.getFetchSuffixStr(dbType, 1, " Where "));
							if (rs.next()) {
								userName = rs.getString(1);
								actUserName = userName;
								userName = rs.wasNull() ? "null" : WFSUtil.TO_STRING(userName.trim(),
										true, dbType);
								finUserId = rs.getInt(2);

							}
							if (rs != null)
								rs.close();

						}
						// Applies only when a user was found. Its personal queue name is the
						// literal form of the name without its first two characters, followed by
						// message 1. The item is then marked queue type U, assignment F, queue id
						// 0.
						if ((assgnTo || queueType.startsWith("S")) && !userName.equals("null")) {
							queueName = userName.substring("N'".length()) + WfsStrings.getMessage(1);
							queueType = "U";
							aType = "F";

							qId = 0;
							rs = stmt
									.executeQuery("Select NotifyByEmail from UserPreferencesTable where UserID = "
											+ finUserId
											+ " and ObjectType = "
											+ WFSUtil.TO_STRING("U", true, dbType));
							// The user's e-mail preference becomes NotifyStatus. A missing row or
							// a null value gives N.
							if (rs.next()) {
								emailnotify = rs.getString(1);
								emailnotify = rs.wasNull() ? "N" : emailnotify;
							}
							if (rs != null)
								rs.close();

							// getDivert can redirect the item to another user id. The switch
							// happens only if that user exists in WFUserView; otherwise the
							// original user is kept.
							int tUserId = WFSUtil.getDivert(con, finUserId, dbType);
							if (tUserId != finUserId) {
								rs = stmt.executeQuery("Select UserName from WFUserView where "
										+ "userindex = " + tUserId);
								if (rs.next()) {
									finUserId = tUserId;
									userName = rs.getString(1);
									actUserName = userName;
									userName = rs.wasNull() ? "null" : WFSUtil.TO_STRING(
											userName.trim(), true, dbType);

									queueName = userName.substring("N'".length())
											+ WfsStrings.getMessage(1);
								}
								if (rs != null)
									rs.close();
							}

						}
					}

					else
						if (rs != null)
							rs.close();

				}

				// Expiry and turnaround values come from the request's ExpireData block, not from
				// the activity definition.
				int startIndexExp = parser.getStartIndex("ExpireData", 0, Integer.MAX_VALUE);
				int endIndexExp = parser.getEndIndex("ExpireData", 0, Integer.MAX_VALUE);

				String neverExpireFlag = parser.getValueOf("NeverExpireFlag", startIndexExp,
						endIndexExp);

				boolean expiryOp = true;
				try {
					expiryOp = Integer.parseInt(parser.getValueOf("ExpiryOperator", startIndexExp,
							endIndexExp).trim()) != 12;
				} catch (Exception e) {
					expiryOp = true;
				}

				int expDuration = 0;

				try {
					expDuration = Integer.parseInt(parser.getValueOf("ExpiryDuration",
							startIndexExp, endIndexExp));
				} catch (Exception e) {
					expDuration = 0;
				}

				String activityTurnAroundTime = parser.getValueOf("ExpectedWIDelay",
						startIndexExp, endIndexExp);

				// A NeverExpireFlag starting with N leaves ValidTill out. Otherwise ValidTill is
				// the request's ValidTill turned into a date literal.
				if (neverExpireFlag.startsWith("N"))
					neverExpireFlag = "";
				else {

					neverExpireFlag = parser.getValueOf("ValidTill", startIndexExp, endIndexExp);
					neverExpireFlag = WFSUtil.TO_DATE(neverExpireFlag, true, dbType);

					neverExpireFlag = new StringBuffer().append(neverExpireFlag).append(", ")
							.toString();
					validTillColumn = "ValidTill, ";
					// Each optional column holds its name plus ", " and its value plus ", ", so it
					// can sit before the fixed columns in inserts. An empty string drops both. The
					// same fragments build the SET prefix of the in-place updates.
					updateInProcessQueryStr.append(" ValidTill = ").append(neverExpireFlag);
				}

				// A blank ExpectedWIDelay leaves ExpectedWorkitemDelay out of every statement.
				if (activityTurnAroundTime.trim().equals(""))
					activityTurnAroundTime = "";
				else {
					activityTurnAroundTime = WFSUtil.TO_DATE(activityTurnAroundTime, true, dbType);
					activityTurnAroundTime = new StringBuffer().append(activityTurnAroundTime)
							.append(", ").toString();
					activtyTurnAroundColumn = "ExpectedWorkitemDelay, ";
					updateInProcessQueryStr.append(" ExpectedWorkitemDelay = ").append(
							activityTurnAroundTime);
				}

				// With the "null" marker the FilterValue column is omitted. Otherwise the
				// evaluated value is inserted as it stands.
				if (filterValue.equals("null"))
					filterValue = "";
				else {
					filterValueColumn = "FilterValue, ";
					filterValue = new StringBuffer().append(filterValue).append(", ").toString();
					updateInProcessQueryStr.append(" FilterValue = ").append(filterValue);
				}

				// Q_UserId and AssignedUser are written only when a user was resolved, meaning
				// finUserId is nonzero.
				if (finUserId != 0) {
					assignedUserColumn = "Q_UserId, AssignedUser, ";
					assignedUserValue = new StringBuffer().append(finUserId).append(", ").append(
							userName).append(", ").toString();
					updateInProcessQueryStr.append(" Q_UserId = ").append(finUserId).append(
							", AssignedUser = ").append(userName).append(", ");
				}

				// Type 7 completes the row in place with assignment R and sets doneCheck so the
				// caller routes it again. A previous activity also of type 7 keeps the existing
				// PreviousStage.
				if (targetActivityType == 7) {
					if (prevActivityType == 7) {
						stmt
								.execute("Update WorkInProcessTable set "
										+ updateInProcessQueryStr
										+ " ActivityName = "
										+ WFSUtil.TO_STRING(targetActName, true, dbType)
										+ ", ActivityId = "
										+ targetActivity
										+ ", EntryDateTime = "
										+ WFSUtil.getDate(dbType)
										+ " , AssignmentType = "
										+ WFSUtil.TO_STRING("R", true, dbType)
										+ ", WorkItemState = 6, Statename = " + WFSUtil.TO_STRING("COMPLETED", true, dbType)
										+ " where ProcessInstanceID = "
										+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
										+ " and WorkItemID = " + wrkItemID);
						doneCheck = 1;
					} else {
						stmt
								.execute("Update WorkInProcessTable set "
										+ updateInProcessQueryStr
										+ " ActivityName = "
										+ WFSUtil.TO_STRING(targetActName, true, dbType)
										+ ", ActivityId = "
										+ targetActivity
										+ ", EntryDateTime = "
										+ WFSUtil.getDate(dbType)
										+ " , AssignmentType = "
										+ WFSUtil.TO_STRING("R", true, dbType)
										+ ", WorkItemState = 6, Statename = "
										+ WFSUtil.TO_STRING("COMPLETED", true, dbType)
										+ ", PreviousStage = "
										+ WFSUtil.TO_STRING(prevActName, true, dbType)
										+ " where ProcessInstanceID = "
										+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
										+ " and WorkItemID = " + wrkItemID);
						doneCheck = 1;
					}

					WFSUtil.genLog(engine, con, procDefId, procInstID, prevActivity, prevActName, 4, 0, 0, targetActName, wrkItemID, "");
					WFSUtil.genLogsummary(con, engine, procDefId, targetActivity, targetActName, 4, 0, 0, null, 0, 0, currentDate, 0, 0, "" );
				} else if (targetActivityType == 2) {

					// Type 2 parks the row in PendingWorklisttable as state 6 COMPLETED and
					// deletes the live row. When that succeeds, the instance is set to state 6 and
					// both the move and the instance end are logged.
					int res = stmt
							.executeUpdate("Insert into PendingWorklisttable "
									+ "(ProcessInstanceId, WorkItemId, ProcessName, "
									+ "ProcessVersion, ProcessDefID, LastProcessedBy, ProcessedBy, "
									+ "ActivityName, ActivityId, EntryDateTime, "
									+ "ParentWorkItemId, AssignmentType, CollectFlag, PriorityLevel, "
									+ validTillColumn
									+ filterValueColumn
									+ "CreatedDateTime, WorkItemState, "
									+ "Statename, "
									+ activtyTurnAroundColumn
									+ " PreviousStage) Select "
									+ "ProcessInstanceId, WorkItemId, ProcessName, ProcessVersion, ProcessDefID, "
									+ "LastProcessedBy, ProcessedBy, "
									+ WFSUtil.TO_STRING(targetActName, true, dbType)
									+ ", "
									+ targetActivity
									+ ", "
									+ WFSUtil.getDate(dbType)
									+ ", ParentWorkItemId, "
									+ WFSUtil.TO_STRING("R", true, dbType)
									+ ", CollectFlag, PriorityLevel, "
									+ neverExpireFlag
									+ filterValue
									+ "CreatedDateTime, 6, "
									+ WFSUtil.TO_STRING("COMPLETED", true, dbType)
									+ ", "
									+ activityTurnAroundTime
									+ WFSUtil.TO_STRING(prevActName, true, dbType)
									+ " from WorkInProcessTable"
									+ " where ProcessInstanceID = "
									+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
									+ " and WorkItemID = " + wrkItemID);

					// Same copy-then-delete rule as elsewhere: nothing copied, or a different
					// number deleted, sets error 6 and skips the logs and state change.
					if (res > 0) {
						int f = stmt
								.executeUpdate("Delete from WorkInProcessTable "
										+ "where ProcessInstanceID = "
										+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
										+ " and WorkItemID = " + wrkItemID);
						if (f != res) {
							error = 6;
							errorMsg = WFSErrorMsg.getMessage(error);
						}
					} else {
						error = 6;
						errorMsg = WFSErrorMsg.getMessage(error);
					}

					if (error == 0) {
						WFSUtil.genLog(engine, con, procDefId, procInstID, prevActivity, prevActName, 4, 0,
								0, targetActName, wrkItemID, "");
						WFSUtil.genLogsummary(con, engine, procDefId, targetActivity, targetActName, 4, 0, 0, null, 0, 0, currentDate, 0, 0, ""); 
						stmt
								.execute(" Update ProcessInstanceTable Set "
										+ "ProcessInstanceState = 6 where ProcessInstanceID = "
										+ WFSUtil.TO_STRING(procInstID, true, dbType));
						// The instance's ExpectedProcessDelay difference replaces expectedWkDelay,
						// only for the summary written for action code 20.
						rs = stmt
								.executeQuery(" select "
										+ WFSUtil.DATEDIFF(8, "ExpectedProcessDelay", WFSUtil.getDate(dbType), dbType)
										+ " from processinstancetable where ProcessInstanceID= "
										+ WFSUtil.TO_STRING(procInstID, true, dbType));
						if (rs.next())
							expectedWkDelay = rs.getInt(1);
						if (rs != null)
							rs.close();
						WFSUtil.genLog(engine, con, procDefId, procInstID, targetActivity, targetActName, 20, 0, 0,
								null, wrkItemID, processedBy);
						WFSUtil.genLogsummary(con, engine, procDefId, targetActivity, targetActName, 20, 0, 0, processedBy, 0,
								expectedWkDelay, currentDate, processTime, 0, "", procInstID, wrkItemID);
					}
				}

				else if (targetActivityType == 3) {
					// Type 3 parks the row as state 5 ABORTED, sets the instance to state 5, and
					// logs the time spent at the previous activity through genLogTime and a
					// summary.
					int res = stmt
							.executeUpdate("Insert into PendingWorklisttable "
									+ "(ProcessInstanceId, WorkItemId, ProcessName, "
									+ "ProcessVersion, ProcessDefID, LastProcessedBy, ProcessedBy, "
									+ "ActivityName, ActivityId, EntryDateTime, "
									+ "ParentWorkItemId, AssignmentType, CollectFlag, PriorityLevel, "
									+ validTillColumn
									+ filterValueColumn
									+ "CreatedDateTime, WorkItemState, "
									+ "Statename,"
									+ activtyTurnAroundColumn
									+ "PreviousStage) Select "
									+ "ProcessInstanceId, WorkItemId, ProcessName, ProcessVersion, ProcessDefID, "
									+ "LastProcessedBy, ProcessedBy, "
									+ WFSUtil.TO_STRING(targetActName, true, dbType)
									+ ", "
									+ targetActivity
									+ ", "
									+ WFSUtil.getDate(dbType)
									+ ", ParentWorkItemId, "
									+ WFSUtil.TO_STRING("R", true, dbType)
									+ ", "
									+ "CollectFlag, PriorityLevel, "
									+ neverExpireFlag
									+ filterValue
									+ "CreatedDateTime, 5, "
									+ WFSUtil.TO_STRING("ABORTED", true, dbType)
									+ ","
									+ activityTurnAroundTime
									+ WFSUtil.TO_STRING(prevActName, true, dbType)
									+ " from "
									+ " WorkInProcessTable"
									+ " where ProcessInstanceID = "
									+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
									+ " and WorkItemID = " + wrkItemID);

					if (res > 0) {
						int f = stmt
								.executeUpdate("Delete from WorkInProcessTable "
										+ "where ProcessInstanceID = "
										+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
										+ " and WorkItemID = " + wrkItemID);
						if (f != res) {
							error = 6;
							errorMsg = WFSErrorMsg.getMessage(error);
						}
					} else {
						error = 6;
						errorMsg = WFSErrorMsg.getMessage(error);
					}

					if (error == 0) {
						WFSUtil.genLog(engine, con, procDefId, procInstID, prevActivity, prevActName, 4, 0, targetActivity,
								targetActName, wrkItemID, "");
						WFSUtil.genLogsummary(con, engine, procDefId, targetActivity, targetActName, 4, 0, 0, null, 0, 0, currentDate, 0, 0, ""); 
						stmt
								.execute(" Update ProcessInstanceTable Set "
										+ "ProcessInstanceState = 5 where ProcessInstanceID = "
										+ WFSUtil.TO_STRING(procInstID, true, dbType));
						WFSUtil.genLogTime(engine, con, procDefId, procInstID, prevActivity, prevActName, 3, 0, 0, wrkItemID, targetActName, createddate);
						WFSUtil.genLogsummary(con, engine, procDefId, prevActivity, prevActName, 3, 0, qId,  processedBy, wkduration, expectedWkDelay, currentDate, processingTime, 0, "", procInstID, wrkItemID);

					}
				} else if (targetActivityType == 4) {
					// Type 4 parks the row as state 3 SUSPENDED with assignment H. The instance
					// state is not changed, and the move is logged with user text [HOLD USER].
					int res = stmt
							.executeUpdate("Insert into PendingWorklisttable "
									+ "(ProcessInstanceId, WorkItemId, ProcessName, "
									+ "ProcessVersion, ProcessDefID, LastProcessedBy, ProcessedBy, "
									+ "ActivityName, ActivityId, EntryDateTime, "
									+ "ParentWorkItemId, AssignmentType, CollectFlag, PriorityLevel, "
									+ validTillColumn
									+ filterValueColumn
									+ "CreatedDateTime, WorkItemState, "
									+ "Statename, "
									+ activtyTurnAroundColumn
									+ "PreviousStage) Select "
									+ "ProcessInstanceId, WorkItemId, ProcessName, ProcessVersion, ProcessDefID, "
									+ "LastProcessedBy, ProcessedBy, "
									+ WFSUtil.TO_STRING(targetActName, true, dbType)
									+ ", "
									+ targetActivity
									+ ", "
									+ WFSUtil.getDate(dbType)
									+ ", ParentWorkItemId, "
									+ WFSUtil.TO_STRING("H", true, dbType)
									+ ", "
									+ "CollectFlag, PriorityLevel, "
									+ neverExpireFlag
									+ filterValue
									+ "CreatedDateTime, 3, "
									+ WFSUtil.TO_STRING("SUSPENDED", true, dbType)
									+ ", "
									+ activityTurnAroundTime
									+ WFSUtil.TO_STRING(prevActName, true, dbType)
									+ " from "
									+ "WorkInProcessTable"
									+ " where ProcessInstanceID = "
									+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
									+ " and WorkItemID = " + wrkItemID);

					if (res > 0) {
						int f = stmt
								.executeUpdate("Delete from WorkInProcessTable "
										+ "where ProcessInstanceID = "
										+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
										+ " and WorkItemID = " + wrkItemID);
						if (f != res) {
							error = 6;
							errorMsg = WFSErrorMsg.getMessage(error);
						}
					} else {
						error = 6;
						errorMsg = WFSErrorMsg.getMessage(error);
					}

					if (error == 0) {
						WFSUtil.genLog(engine, con, procDefId, procInstID, prevActivity, prevActName, 4, 0, 0,
								targetActName, wrkItemID, "[HOLD USER]");
						WFSUtil.genLogsummary(con, engine, procDefId, targetActivity, targetActName, 4, 0, 0, null, 0, 0, currentDate, 0, 0, ""); 
					}
				}

				else {
					// Type 6 is a collect point. Each arriving sibling is parked there, and the
					// parent workitem is restored once enough siblings have arrived.
					if (targetActivityType == 6) {
						String collectFlag = "";
						String tablename = "";
						Date expiryDate = null;
						int collected = 0;
						// NoOfInstances and PrimaryActivityId both default to 0 when absent. That
						// selects which collect rule applies below.
						int noOfCollect = parser.getIntOf("NoOfInstances", 0, true);
						String primActName = parser.getValueOf("PrimaryActivityName", "", true);
						int primaryAct = parser.getIntOf("PrimaryActivityId", 0, true);

						// Reads the parent id and collect flag under the dialect's row lock. If no
						// row is found, parentWI stays 0 and collectFlag and tablename stay empty.
						rs = stmt
								.executeQuery("Select ParentWorkItemID , CollectFlag from WorkInProcessTable"
										+ WFSUtil.getLockPrefixStr(dbType)
										+ " where ProcessInstanceid = "
										+ WFSUtil.TO_STRING(procInstID, true, dbType)
										+ " and Workitemid = "
										+ wrkItemID
										+ WFSUtil.getLockSuffixStr(dbType));
						if (rs.next()) {
							parentWI = rs.getInt(1);
							collectFlag = rs.getString(2);
							collectFlag = rs.wasNull() ? "" : collectFlag.trim();

							tablename = "WorkInProcessTable";
						}
						if (rs != null)
							rs.close();

						// Lock the parent workitem row
						StringBuffer strSelect = new StringBuffer(100);
						strSelect.append("Select * from PendingWorklistTable ");
						strSelect.append(WFSUtil.getLockPrefixStr(dbType));
						strSelect.append(" Where ProcessInstanceId = ? ");
						strSelect.append("and Workitemid = ? ");
						strSelect.append(WFSUtil.getLockSuffixStr(dbType));

						// The statement is executed only to take the lock. No row is read, and it
						// is closed at once.
						pstmt = con.prepareStatement(strSelect.toString());
						WFSUtil.DB_SetString(1, procInstID, pstmt, dbType);
						pstmt.setInt(2, parentWI);
						pstmt.execute();
						if (pstmt != null) {
							pstmt.close();
							pstmt = null;
						}

						// A workitem already marked collected is deleted with its data row instead
						// of being parked, and the instance is set to state 6.
						if (collectFlag.equals("Y")) {
							stmt.executeUpdate(" Delete from " + tablename
									+ " where  WorkItemID = " + wrkItemID + " and ProcessInstanceId = "
									+ WFSUtil.TO_STRING(procInstID, true, dbType));
							stmt.executeUpdate(" Delete from QueueDataTable where  WorkItemID = " + wrkItemID
									+ " and ProcessInstanceId = "
									+ WFSUtil.TO_STRING(procInstID, true, dbType));

							WFSUtil
									.printErr("Case of Collect in OraCreateWorkitem with problem for Workitem "
											+ procInstID);
							stmt
									.execute(" Update ProcessInstanceTable Set "
											+ "ProcessInstanceState = 6 where ProcessInstanceID = "
											+ WFSUtil.TO_STRING(procInstID, true, dbType));
						} else {
							// Counts siblings already parked at this collect activity under the
							// same parent. The count is taken before the current workitem is
							// parked by upDateWI.
							rs = stmt
									.executeQuery("Select count(*) from PendingWorklistTable where "
											+ "ProcessDefId ="
											+ procDefId
											+ " and "
											+ " ActivityID =  "
											+ targetActivity
											+ " "
											+ "and ParentWorkitemId = "
											+ parentWI
											+ " and ProcessInstanceId = "
											+ WFSUtil.TO_STRING(procInstID, true, dbType));

							if (rs.next())
								collected = rs.getInt(1);
							if (rs != null)
								rs.close();

							if (primaryAct == 0) {
								upDateWI(con, prevActName, targetActivity, targetActName, expiryDate, procInstID, wrkItemID, dbType,
										false, engine, procDefId, null);

								// The current arrival is not yet in the count, hence the minus
								// one. For example, NoOfInstances 3 with 2 siblings already parked
								// gives 2 >= 2, so this arrival triggers the collect.
								if (collected >= noOfCollect - 1) {
									collect(con, targetActivity, procInstID, parentWI, targetActName, false, engine, procDefId, wrkItemID, deleteOnCollectFlag);
									parentDoneCheck = 1;
								}
							} else {
								upDateWI(con, prevActName, targetActivity, targetActName, expiryDate, procInstID, wrkItemID, dbType,
										false, engine, procDefId, null);

								if (noOfCollect > 0) {
									// With a primary activity and a positive NoOfInstances, the
									// count must reach NoOfInstances and a parked sibling must
									// come from the primary activity, matched by PreviousStage
									// name.
									if (collected >= noOfCollect) {
										rs = stmt
												.executeQuery("Select ProcessDefID from PendingWorklisttable where "
														+ "ProcessInstanceID = "
														+ WFSUtil.TO_STRING(procInstID, true, dbType)
														+ " and ActivityID = "
														+ targetActivity
														+ " and PreviousStage = "
														+ WFSUtil.TO_STRING(primActName, true, dbType));
										if (rs.next()) {
											rs.close();
											collect(con, targetActivity, procInstID, parentWI, targetActName, false, engine, procDefId,
													wrkItemID, deleteOnCollectFlag);
											parentDoneCheck = 1;
										}
										if (rs != null)
											rs.close();

									}
								} else {
									// With NoOfInstances 0, only the arrival that comes from the
									// primary activity triggers the collect.
									if (primaryAct == prevActivity) {
										collect(con, targetActivity, procInstID, parentWI, targetActName, false, engine, procDefId, wrkItemID, deleteOnCollectFlag);
										parentDoneCheck = 1;
									}
								}
							}

							WFSUtil.genLog(engine, con, procDefId, procInstID, prevActivity, prevActName, 4, 0, 0,
									targetActName, wrkItemID, "");
							WFSUtil.genLogsummary(con, engine, procDefId, targetActivity, targetActName, 4, 0, 0, null, 0, 0, currentDate, 0, 0, ""); 
						}
					}

					else
						if (targetActivityType == 1) {
							// Type 1 with InitiateAlso Y keeps the row in WorkInProcessTable as
							// state 1 NOTSTARTED with assignment R and marks it done. Otherwise it
							// is moved into Worklisttable.
							boolean initiateAlso = false;

							if (parser.getValueOf("InitiateAlso", "N", true).equalsIgnoreCase("Y")) {
								initiateAlso = true;
								aType = "R";
							}

							if (initiateAlso) {
								stmt
										.execute("Update WorkInProcessTable "
												+ "set "
												+ updateInProcessQueryStr
												+ " ActivityName = "
												+ WFSUtil.TO_STRING(targetActName, true, dbType)
												+ ", ActivityId = "
												+ targetActivity
												+ ", EntryDateTime = "
												+ WFSUtil.getDate(dbType)
												+ " , AssignmentType = "
												+ WFSUtil.TO_STRING(aType, true, dbType)
												+ ", Q_StreamId = "
												+ finStreamId
												+ ", Q_QueueId = "
												+ qId
												+ ", WorkItemState = 1, Statename = "
												+ WFSUtil.TO_STRING("NOTSTARTED", true, dbType)
												+ ", PreviousStage = "
												+ WFSUtil.TO_STRING(prevActName, true, dbType)
												+ ", Queuename = "
												+ WFSUtil.TO_STRING(queueName, true, dbType)
												+ ", Queuetype = "
												+ WFSUtil.TO_STRING(queueType, true, dbType)
												+ ", NotifyStatus = "
												+ WFSUtil.TO_STRING(emailnotify, true, dbType)
												+ " where ProcessInstanceID = "
												+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
												+ " and WorkItemID = " + wrkItemID);

								doneCheck = 1;
							} else {
								// Uses the resolved stream, queue, user, filter and notification
								// settings. aType is S, or F when a user was assigned above.
								int res = stmt
										.executeUpdate("Insert into Worklisttable "
												+ "(ProcessInstanceId,WorkItemId, "
												+ "ProcessName, ProcessVersion, ProcessDefID, "
												+ "LastProcessedBy, ProcessedBy, "
												+ "ActivityName, ActivityId, EntryDateTime, "
												+ "ParentWorkItemId, AssignmentType, "
												+ "CollectFlag, PriorityLevel, "
												+ validTillColumn
												+ " Q_StreamId,Q_QueueId,"
												+ assignedUserColumn
												+ filterValueColumn
												+ "CreatedDateTime, WorkItemState, "
												+ "Statename, "
												+ activtyTurnAroundColumn
												+ "PreviousStage, Queuename, Queuetype, "
												+ "NotifyStatus) Select ProcessInstanceId, WorkItemId, "
												+ "ProcessName, ProcessVersion, ProcessDefID, "
												+ "LastProcessedBy, ProcessedBy, "
												+ WFSUtil.TO_STRING(targetActName, true, dbType)
												+ " , "
												+ targetActivity
												+ " , "
												+ WFSUtil.getDate(dbType)
												+ ", ParentWorkItemId, "
												+ WFSUtil.TO_STRING(aType, true, dbType)
												+ " ,CollectFlag, PriorityLevel, "
												+ neverExpireFlag
												+ finStreamId
												+ " , "
												+ qId
												+ " , "
												+ assignedUserValue
												+ filterValue
												+ "CreatedDateTime, 1, "
												+ WFSUtil.TO_STRING("NOTSTARTED", true, dbType)
												+ " , "
												+ activityTurnAroundTime
												+ WFSUtil.TO_STRING(prevActName, true, dbType)
												+ " , "
												+ WFSUtil.TO_STRING(queueName, true, dbType)
												+ " , "
												+ WFSUtil.TO_STRING(queueType, true, dbType)
												+ " , "
												+ WFSUtil.TO_STRING(emailnotify, true, dbType)
												+ " from "
												+ "WorkInProcessTable"
												+ " where ProcessInstanceID = "
												+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
												+ " and WorkItemID = " + wrkItemID);

								if (res > 0) {
									int f = stmt
											.executeUpdate("Delete from WorkInProcessTable "
													+ "where ProcessInstanceID = "
													+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
													+ " and WorkItemID = " + wrkItemID);
									if (f != res) {
										error = 6;
										errorMsg = WFSErrorMsg.getMessage(error);
									}
								} else {
									error = 6;
									errorMsg = WFSErrorMsg.getMessage(error);
								}

							}
							// Unlike the other branches, the instance state update and logs here
							// run even after error 6. The JTSException thrown from finally then
							// reports the mismatch.
							stmt.execute("Update ProcessInstancetable Set ProcessInstanceState = 1 where ProcessInstanceID = "
											+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType));
							WFSUtil.genLog(engine, con, procDefId, procInstID, prevActivity, prevActName, 38, participantId,
									qId, targetActName, wrkItemID, participantName);
							WFSUtil.genLogsummary(con, engine, procDefId, targetActivity, targetActName, 2, participantId, qId, participantName, 0, 0, currentDate, 0, 0,"",procInstID, wrkItemID); 
						} else
							if (targetActivityType == 5) {
								stmt.execute("Update WorkInProcessTable set "
										+ updateInProcessQueryStr
										+ " ActivityName = "
										+ WFSUtil.TO_STRING(targetActName, true, dbType)
										+ ", ActivityId = "
										+ targetActivity
										+ ", EntryDateTime = "
										+ WFSUtil.getDate(dbType)
										+ " , AssignmentType = "
										+ WFSUtil.TO_STRING("D", true, dbType)
										+ ", Q_StreamId = "
										+ finStreamId
										+ ", Q_QueueId = "
										+ qId
										+ ", WorkItemState = 6, Statename = "
										+ WFSUtil.TO_STRING("COMPLETED", true, dbType)
										+ ", PreviousStage = "
										+ WFSUtil.TO_STRING(prevActName, true, dbType)
										+ " where ProcessInstanceID = "
										+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
										+ " and WorkItemID = " + wrkItemID);
								doneCheck = 1;

								WFSUtil.genLog(engine, con, procDefId, procInstID, prevActivity, prevActName, 4,
										finUserId, qId, targetActName, wrkItemID, actUserName);
								WFSUtil.genLogsummary(con, engine, procDefId, targetActivity, targetActName, 4, 0, qId, null, 0, 0, currentDate, 0, 0, ""); 
							} else
								if (targetActivityType == 20) {
									int startIndex = parser.getStartIndex("ExportData", 0, 0);
									int endIndex = parser.getEndIndex("ExportData", startIndex, 0);
									String exportTable = parser.getValueOf("TableName", startIndex, endIndex);
									int ret = 0;
									// Type 20 completes the row in place only if MoveToExportTable
									// reports rows. It then logs action code 83 with the export
									// table name; zero rows gives error 6.
									ret = WFRoutingUtil.MoveToExportTable(con, parser, dbType, procDefId, targetActivity, procInstID,
											wrkItemID);
									if (ret > 0) {
										stmt.execute("Update WorkInProcessTable set "
												+ updateInProcessQueryStr
												+ " ActivityName = "
												+ WFSUtil.TO_STRING(targetActName, true, dbType)
												+ ", ActivityId = "
												+ targetActivity
												+ ", EntryDateTime = "
												+ WFSUtil.getDate(dbType)
												+ " , AssignmentType = "
												+ WFSUtil.TO_STRING("R", true, dbType)
												+ ", WorkItemState = 6, Statename = "
												+ WFSUtil.TO_STRING("COMPLETED", true, dbType)
												+ ", PreviousStage = "
												+ WFSUtil.TO_STRING(prevActName, true, dbType)
												+ " where ProcessInstanceID = "
												+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
												+ " and WorkItemID = " + wrkItemID);
										doneCheck = 1;
										WFSUtil.genLog(engine, con, procDefId, procInstID, targetActivity, targetActName, 83, 0, 0,
												exportTable, wrkItemID, "");
									} else {
										error = 6;
										errorMsg = WFSErrorMsg.getMessage(error);
									}
								}
								else {

									// Any other type moves the row into Worklisttable as state 1
									// NOTSTARTED, the same insert as type 1 without InitiateAlso.
									String debug = "Insert into Worklisttable "
											+ "(ProcessInstanceId, WorkItemId, "
											+ "ProcessName, ProcessVersion, ProcessDefID, "
											+ "LastProcessedBy, ProcessedBy, "
											+ "ActivityName, ActivityId, EntryDateTime, "
											+ "ParentWorkItemId, AssignmentType, "
											+ "CollectFlag, PriorityLevel, "
											+ validTillColumn
											+ " Q_StreamId, Q_QueueId, "
											+ assignedUserColumn
											+ filterValueColumn
											+ "CreatedDateTime, WorkItemState, "
											+ "Statename,"
											+ activtyTurnAroundColumn
											+ " PreviousStage, Queuename, Queuetype, NotifyStatus) Select "
											+ "ProcessInstanceId, WorkItemId, "
											+ "ProcessName, ProcessVersion, ProcessDefID, "
											+ "LastProcessedBy, ProcessedBy, "
											+ WFSUtil.TO_STRING(targetActName, true, dbType)
											+ ", "
											+ targetActivity
											+ ", "
											+ WFSUtil.getDate(dbType)
											+ ", ParentWorkItemId, "
											+ WFSUtil.TO_STRING(aType, true, dbType)
											+ ", "
											+ "CollectFlag, PriorityLevel, "
											+ neverExpireFlag
											+ finStreamId
											+ ", "
											+ qId
											+ ", "
											+ assignedUserValue
											+ filterValue
											+ "CreatedDateTime, 1, "
											+ WFSUtil.TO_STRING("NOTSTARTED", true, dbType)
											+ ", "
											+ activityTurnAroundTime
											+ WFSUtil.TO_STRING(prevActName, true, dbType)
											+ ", "
											+ WFSUtil.TO_STRING(queueName, true, dbType)
											+ ", "
											+ WFSUtil.TO_STRING(queueType, true, dbType)
											+ ", "
											+ WFSUtil.TO_STRING(emailnotify, true, dbType)
											+ " from WorkInProcessTable" + " where ProcessInstanceID = "
											+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
											+ " and WorkItemID = " + wrkItemID;

									int res = stmt.executeUpdate(debug);
									
									if (res > 0) {
										int f = stmt.executeUpdate("Delete from WorkInProcessTable "
												+ "where ProcessInstanceID = "
												+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
												+ " and WorkItemID = " + wrkItemID);
										if (f != res) {
											error = 6;
											errorMsg = WFSErrorMsg.getMessage(error);
										}
									} else {
										error = 6;
										errorMsg = WFSErrorMsg.getMessage(error);
									}

									// The move is logged with the resolved user and queue only
									// when the copy and delete counts matched.
									if (error == 0) {
										// actUserName may be null
										actUserName = (actUserName == null) ? "" : actUserName; 
										
										WFSUtil.genLog(engine, con, procDefId, procInstID, prevActivity, prevActName, 4, finUserId,
												qId, targetActName, wrkItemID, actUserName);
										WFSUtil.genLogsummary(con, engine, procDefId, targetActivity, targetActName, 4, 0, qId, null, 0, 0, currentDate, 0, 0 , "");
									}
								}
				}

				// Reassigns only the local parameter. The buffer passed by the caller is not
				// changed by this line.
				queueid = new StringBuffer(new StringBuffer().append(qId).append("").toString());
			}
		} catch (SQLException e) {
			WFSUtil.printErr("", e);
			error = 801;
			errorMsg = e.toString();
		} catch (Exception e) {
			WFSUtil.printErr("", e);
			error = 803;
			errorMsg = e.toString();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
			// Throwing here replaces the normal return, so callers get either the full result
			// array or an exception.
			if (error != 0)
				throw new JTSException(error, errorMsg);
		}
		return new Object[] {new Integer(count),new Integer(doneCheck),distWorkitemIds,new Integer(parentDoneCheck), new Integer(parentWI)};
	}

	/**
	 * Creates one child workitem for each DistributeActivity in the request, copying the parent's
	 * WorkInProcessTable and QueueDataTable rows under new ids. It then parks the parent in
	 * PendingWorklistTable with assignment R. It returns the child ids for the caller to route.
	 */
	private static int[] distributeWorkitem(String engine, Connection con, XMLParser parser, int wrkItemID, String procInstID,
			int prevActivity, String prevActName, int procDefId, HashMap opattr) throws com.garlevel.omni.jts.excp.JTSException {
		int error = 0;
		String errorMsg = "";
		Statement stmt = null;
		PreparedStatement pstmt = null;
		int[] distWorkitemIds = null;
		try {
			int dbType = ServerProperty.getReference().getDBType(engine);
			String targetActName = null;
			Vector target = new Vector();

			int start = parser.getStartIndex("DistributeActivities", 0, 0);
			int deadend = parser.getEndIndex("DistributeActivities", start, 0);
			int noOfActivities = parser.getNoOfFields("DistributeActivity", start, deadend);
			int end = 0;
			for (int i = 0; i < noOfActivities; i++) {
				start = parser.getStartIndex("DistributeActivity", end, 0);
				end = parser.getEndIndex("DistributeActivity", start, 0);
				// Each target is stored as "id#name". It is split at the first '#', so "12#Review"
				// gives activity 12 named Review. A non-numeric id ends the method with error 801.
				target.add(parser.getValueOf("DistributeActivityId", start, end).trim() + "#"
						+ parser.getValueOf("DistributeActivityName", start, end).trim());
			}

			stmt = con.createStatement();

			String queueName = "";
			String userName = "null";
			String queueType = "";
			int finUserId = 0;
			int qId = 0;
			String aType = "S";
			int finStreamId = 0;
			distWorkitemIds = new int[target.size()];
			// New ids start at one more than the highest WorkItemID in QueueDataTable for the
			// instance and go up by one per target. For example, a highest id of 4 and three
			// targets give 5, 6 and 7.
			int nWrkItemId = 2;
			for (int i = 0; i < target.size(); i++) {
				targetActName = (String) target.elementAt(i);
				int targetActivity = Integer.parseInt(targetActName.substring(0, targetActName
						.indexOf("#")));

				targetActName = targetActName.substring(targetActName.indexOf("#") + 1);
				ResultSet rs = null;
				String neverExpireFlag = "N";
				boolean expiryOp = true;
				int expDuration = 0;

				String expVar = "";

				neverExpireFlag = (neverExpireFlag == null) ? " null " : (neverExpireFlag
						.startsWith("N")) ? " null " : WFSUtil.DATEADD(6, (expiryOp ? ""
						: "-") + expDuration, expVar, dbType);

				String activityTurnAroundTime = " null ";

				if (i == 0) {
					rs = stmt.executeQuery("SELECT MAX(WorkItemID)+1 FROM queuedatatable "
							+ " WHERE ProcessInstanceid = "
							+ WFSUtil.TO_STRING(procInstID, true, dbType));
					if (rs.next())
						nWrkItemId = rs.getInt(1);
					if (rs != null)
						rs.close();
				} else {
					nWrkItemId = nWrkItemId + 1;
				}

				// The child row gets the parent's id as ParentWorkItemId, assignment D, stream and
				// queue 0 and LockStatus N, and keeps the parent's state and previous stage.
				int res1 = stmt
						.executeUpdate("Insert into WorkInProcessTable (ProcessInstanceId,"
								+ "WorkItemId,ProcessName,ProcessVersion,ProcessDefID,"
								+ "LastProcessedBy,ProcessedBy,ActivityName,ActivityId,"
								+ "EntryDateTime,ParentWorkItemId,AssignmentType,CollectFlag,"
								+ "PriorityLevel,Q_StreamId,Q_QueueId,"
								+ "CreatedDateTime,WorkItemState,PreviousStage,LockStatus) Select "
								+ "ProcessInstanceId,"
								+ nWrkItemId
								+ ",ProcessName,ProcessVersion,ProcessDefID,LastProcessedBy,"
								+ "ProcessedBy,"
								+ WFSUtil.TO_STRING(targetActName, true, dbType)
								+ ","
								+ targetActivity
								+ ","
								+ WFSUtil.getDate(dbType)
								+ ","
								+ wrkItemID
								+ ","
								+ WFSUtil.TO_STRING("D", true, dbType)
								+ ","
								+ "CollectFlag,PriorityLevel,0,0, "
								+ "CreatedDateTime,WorkItemState,PreviousStage,'N'"
								+ " from WorkInProcessTable"
								+ " where ProcessInstanceID = "
								+ WFSUtil.TO_STRING(procInstID, true, dbType)
								+ " and WorkItemID=" + wrkItemID);

				// Copy the workitem data for the distributed child workitem
				int res2 = stmt.executeUpdate("Insert into QueueDataTable"
						+ " ( PROCESSINSTANCEID, WORKITEMID, VAR_INT1, VAR_INT2, "
						+

						"VAR_INT3, VAR_INT4, VAR_INT5, VAR_INT6, VAR_INT7, VAR_INT8, "
						+ "VAR_FLOAT1, VAR_FLOAT2, VAR_DATE1, VAR_DATE2, VAR_DATE3, VAR_DATE4, "
						+ "VAR_LONG1, VAR_LONG2, VAR_LONG3, VAR_LONG4, VAR_STR1, VAR_STR2, "
						+ "VAR_STR3, VAR_STR4, VAR_STR5, VAR_STR6, VAR_STR7, VAR_STR8, VAR_REC_1, VAR_REC_2,"
						+ "VAR_REC_3, VAR_REC_4, VAR_REC_5, INSTRUMENTSTATUS, CHECKLISTCOMPLETEFLAG, "
						+ "SAVESTAGE, HOLDSTATUS, STATUS, REFERREDTO, REFERREDTONAME, REFERREDBY, "
						+ "REFERREDBYNAME, CHILDPROCESSINSTANCEID, CHILDWORKITEMID, PARENTWORKITEMID)"
						+ " Select PROCESSINSTANCEID, "
						+ nWrkItemId
						+ ", VAR_INT1, VAR_INT2, "
						+ "VAR_INT3, VAR_INT4, VAR_INT5, VAR_INT6, VAR_INT7, VAR_INT8, "
						+ "VAR_FLOAT1, VAR_FLOAT2, VAR_DATE1, "
						+ "VAR_DATE2, VAR_DATE3, VAR_DATE4, VAR_LONG1, VAR_LONG2, VAR_LONG3, VAR_LONG4, "
						+ "VAR_STR1, VAR_STR2, VAR_STR3, VAR_STR4, VAR_STR5, VAR_STR6, VAR_STR7, VAR_STR8, "
						+ "VAR_REC_1, VAR_REC_2,VAR_REC_3, VAR_REC_4, VAR_REC_5, INSTRUMENTSTATUS, "
						+ "CHECKLISTCOMPLETEFLAG, SAVESTAGE,"
						+ " HOLDSTATUS, STATUS, REFERREDTO, REFERREDTONAME, REFERREDBY, REFERREDBYNAME, "
						+ "CHILDPROCESSINSTANCEID, CHILDWORKITEMID, "
						+ wrkItemID
						+ " from QueueDataTable"
						+ " where ProcessInstanceID = "
						+ WFSUtil.TO_STRING(procInstID, true, dbType)
						+ " and WorkItemID=" + wrkItemID);

				// Both copies must insert the same, nonzero number of rows. Otherwise error 6
				// stops the loop, and the ids of unprocessed targets stay 0.
				if (res1 > 0 && (res1 == res2)) {
					userName = (userName.equals("null")) ? "" : userName;
					WFSUtil.genLog(engine, con, procDefId, procInstID, prevActivity, prevActName, 6,
							finUserId, qId, targetActName, wrkItemID, userName);

				} else {
					error = 6;
					errorMsg = WFSErrorMsg.getMessage(error);
					break;
				}
				distWorkitemIds[i] = nWrkItemId;
			}
			// The parent is parked only if every child was created. Its move uses the same
			// copy-then-delete count check.
			if (error == 0) {
				int res = stmt
						.executeUpdate("Insert into PendingWorklisttable (ProcessInstanceId,"
								+ "WorkItemId,ProcessName,ProcessVersion,ProcessDefID,"
								+ "LastProcessedBy,ProcessedBy,ActivityName,ActivityId,EntryDateTime,"
								+ "ParentWorkItemId,AssignmentType,CollectFlag,PriorityLevel,"
								+ "Q_StreamId,Q_QueueId,"
								+ "Q_UserId,CreatedDateTime,"
								+ "WorkItemState,Statename,PreviousStage,LockStatus) Select "
								+ "ProcessInstanceId,"
								+ "WorkItemId,"
								+ "ProcessName,"
								+ "ProcessVersion,"
								+ "ProcessDefID,"
								+ "LastProcessedBy,"
								+ "ProcessedBy, "
								+ "ActivityName, "
								+ "ActivityId, "
								+ WFSUtil.getDate(dbType)
								+ ","
								+ "ParentWorkItemId,"
								+ WFSUtil.TO_STRING("R", true, dbType)
								+ " ,"
								+ "CollectFlag,PriorityLevel,0,0,"
								+ " 0,CreatedDateTime,"
								+ "WorkItemState,Statename,PreviousStage,'N'"
								+ " from WorkInProcessTable"
								+ " where ProcessInstanceID = "
								+ WFSUtil.TO_STRING(procInstID, true, dbType)
								+ " and WorkItemID=" + wrkItemID);

				if (res > 0) {
					int f = stmt.executeUpdate("Delete from WorkInProcessTable "
							+ "where ProcessInstanceID = "
							+ WFSUtil.TO_STRING(procInstID.trim(), true, dbType)
							+ " and WorkItemID = " + wrkItemID);
					if (f != res) {
						error = 6;
						errorMsg = WFSErrorMsg.getMessage(error);
					}
				} else {
					error = 6;
					errorMsg = WFSErrorMsg.getMessage(error);
				}
			}

			// Even though it returns from the try block, the finally block still runs and throws
			// when error is nonzero, replacing this return.
			return distWorkitemIds;
		} catch (SQLException e) {
			// Both catches record error 801 and return, but the finally block then throws, so
			// callers see JTSException rather than the partial id array.
			WFSUtil.printErr("", e);
			error = 801;
			errorMsg = e.toString();

			return distWorkitemIds;
		} catch (Exception e) {
			WFSUtil.printErr("", e);
			error = 801;
			errorMsg = e.toString();

			return distWorkitemIds;

		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {

				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception e) {

				}
			}
			if (error != 0)
				throw new JTSException(error, errorMsg);

		}

	}

	/**
	 * Completes the workitem in place at targetActivity with assignment R, stream and queue 0, and
	 * state 6 COMPLETED. It applies the request's expiry and turnaround times and returns {0, 1},
	 * so the caller routes the item again.
	 */
	private static int[] createWorkitem(XMLParser parser, String engine, Connection con, int wrkItemID, String procInstID,
			int targetActivity, int procDefId, int activity, String cliIntrfc, String targetActName, int targetActivityType,
			String prevActName, boolean adhoc, HashMap opattr, String adhoctable, int finStreamId, String currentDate)
			throws com.garlevel.omni.jts.excp.JTSException {
		int error = 0;
		String errorMsg = "";
		Statement stmt = null;
		PreparedStatement pstmt = null;

		int count = 0, doneCheck = 0;
		try {
			StringBuffer updateInProcessQueryStr = new StringBuffer(100);

			stmt = con.createStatement();
			targetActivityType = 7;
			int dbType = ServerProperty.getReference().getDBType(engine);
			ResultSet rs = null;
			int startIndexExp = parser.getStartIndex("ExpireData", 0, Integer.MAX_VALUE);
			int endIndexExp = parser.getEndIndex("ExpireData", 0, Integer.MAX_VALUE);

			String neverExpireFlag = parser.getValueOf("NeverExpireFlag", startIndexExp, endIndexExp);

			boolean expiryOp = true;
			try {
				expiryOp = Integer.parseInt(parser.getValueOf("ExpiryOperator", startIndexExp, endIndexExp).trim()) != 12;
			} catch (Exception e) {
				expiryOp = true;
			}

			int expDuration = 0;
			try {
				expDuration = Integer.parseInt(parser.getValueOf("ExpiryDuration", startIndexExp, endIndexExp));
			} catch (Exception e) {
				expDuration = 0;
			}

			// HoldTillVariable picks the base time for expiry. ENTRYDATETIME, CURRENTDATETIME, a
			// blank value or an attribute without a value use the database's current date.
			// Otherwise the attribute's value from opattr is used.
			String expVar = parser.getValueOf("HoldTillVariable", startIndexExp, endIndexExp);
			expVar = (expVar == null || expVar.trim().equals("")) ? "" : expVar.trim().toUpperCase();

			if (!(expVar.equalsIgnoreCase("ENTRYDATETIME") || expVar.equalsIgnoreCase("CURRENTDATETIME"))) {
				WMAttribute attr = (WMAttribute) opattr.get(expVar.trim().toUpperCase());

				if (attr == null || attr.value == null || attr.value.equals(""))
					expVar = WFSUtil.getDate(dbType);
				else
					expVar = WFSUtil.TO_DATE(attr.value, true, dbType);

			} else
				expVar = WFSUtil.getDate(dbType);

			// ValidTill is the base date shifted by ExpiryDuration through DATEADD unit 6.
			// ExpiryOperator 12 makes the shift negative, so a duration of 3 becomes -3. A missing
			// flag or one starting with N leaves " null ".
			neverExpireFlag = (neverExpireFlag == null) ? " null " : (neverExpireFlag.startsWith("N")) ? " null " : WFSUtil.DATEADD(
					6, (expiryOp ? "" : "-") + expDuration, expVar, dbType);

			String activityTurnAroundTime = parser.getValueOf("ActivityTurnAroundTime", startIndexExp, endIndexExp);

			// A non-blank ActivityTurnAroundTime is added to the current database date with the
			// same DATEADD unit.
			activityTurnAroundTime = (activityTurnAroundTime == null || activityTurnAroundTime.trim().equals("")) ? " null " : WFSUtil
					.DATEADD(6, activityTurnAroundTime, WFSUtil.getDate(dbType), dbType);

			int qId = 0;

			// The queue id is looked up only so it can be logged. The update below sets Q_QueueId
			// to 0.
			String queryStr = " Select a.QueueId from QueueDefTable a , QueueStreamTable "
					+ "where StreamID = "
					+ finStreamId
					+ " and QueueStreamTable.QueueID =  a.QueueID and ProcessDefID = "
					+ procDefId
					+ " and ActivityID = " + targetActivity;

			rs = stmt.executeQuery(queryStr);
			if (rs.next())
				qId = rs.getInt(1);
			if (rs != null)
				rs.close();

			// The " null " marker is compared after trimming. Only real values add ValidTill or
			// ExpectedWorkitemDelay to the SET list.
			if (!neverExpireFlag.trim().equalsIgnoreCase("null")) {
				updateInProcessQueryStr.append(" ValidTill = ").append(neverExpireFlag).append(
						", ");
			}

			if (!activityTurnAroundTime.trim().equalsIgnoreCase("null")) {
				updateInProcessQueryStr.append(" ExpectedWorkitemDelay = ").append(
						activityTurnAroundTime).append(", ");
			}

			stmt
					.execute("Update WorkInProcessTable set "
							+ updateInProcessQueryStr
							+ " ActivityName = "
							+ WFSUtil.TO_STRING(targetActName, true, dbType)
							+ ", ActivityId = "
							+ targetActivity
							+ ", EntryDateTime = "
							+ WFSUtil.getDate(dbType)
							+ " , AssignmentType = "
							+ WFSUtil.TO_STRING("R", true, dbType)
							+ ", Q_StreamId = 0, Q_QueueId = 0, WorkItemState = 6, Statename = "
							+ WFSUtil.TO_STRING("COMPLETED", true, dbType)
							+ ", PreviousStage = "
							+ WFSUtil.TO_STRING(prevActName, true, dbType)
							+ " where ProcessInstanceID = "
							+ WFSUtil.TO_STRING(procInstID, true, dbType)
							+ " and WorkItemID=" + wrkItemID);

			doneCheck = 1;
			WFSUtil.genLog(engine, con, procDefId, procInstID, activity, prevActName, 4, 0, qId, targetActName,
					wrkItemID, "");
			WFSUtil.genLogsummary(con, engine, procDefId, targetActivity, targetActName, 4, 0, qId, null, 0, 0, currentDate, 0, 0, "");
		} catch (SQLException e) {
			WFSUtil.printErr("", e);
			error = 801;
			errorMsg = e.toString();
		} catch (Exception e) {
			WFSUtil.printErr("", e);
			error = 803;
			errorMsg = e.toString();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}

			if (error != 0)
				throw new JTSException(error, errorMsg);
		}

		return new int[] {count, doneCheck};

	}

	/**
	 * Starts a new instance of the latest enabled version of the process imported at
	 * targetActivityId, links it to the current instance, and parks the current workitem as
	 * SUSPENDED. If no child instance is created, the workitem is completed in place instead.
	 * Returns {child instance id or "", new definition id, doneCheck}.
	 */
	private static String[] spawnProcess(String engine, Connection con, String procInstId, int wrkItemId, int targetActivityId,
			int procDefID, String targetActName, boolean adhoc, XMLParser parser, HashMap opattr, int procDefId, int prevActivity,
			String adhoctable, StringBuffer queueid, String currentDate) throws com.garlevel.omni.jts.excp.JTSException {
		String pinstId = "";
		int error = 0;
		String errorMsg = "";
		Statement stmt = null;
		PreparedStatement pstmt = null;

		String activityTurnAroundTime = null;
		int count = 0, doneCheck = 0;
		String calFlag = "";
		int durationId = 0;

		int newProcDefId = 0;

		try {
			StringBuffer updateWorkDoneQueryStr = new StringBuffer(100);

			stmt = con.createStatement();
			int targetActivityType = 18;
			int dbType = ServerProperty.getReference().getDBType(engine);
			// If the previous activity is not in ActivityTable, nothing else runs and the result
			// is {"", "0", "0"}.
			pstmt = con.prepareStatement(" Select ActivityName from ActivityTable "
					+ " where ProcessDefId = ? and " + " ActivityID = ? ");
			pstmt.setInt(1, procDefId);
			pstmt.setInt(2, prevActivity);
			pstmt.execute();
			ResultSet rs = pstmt.getResultSet();
			if (rs.next()) {
				String prevActName = rs.getString(1);
				String username = "System";

				boolean success = false;
				if (rs != null)
					rs.close();
				pstmt.close();
				// Reads the target activity's turnaround duration id and calendar flag together
				// with the database's current time, which serves as the base for the due time.
				rs = stmt
						.executeQuery(" SELECT ActivityTurnAroundTime , TATCalFlag, "
								+ WFSUtil.getDate(dbType)
								+ " as CurrDateTime FROM ACTIVITYTABLE WHERE ProcessdefId = "
								+ procDefID
								+ " and ActivityID = "
								+ targetActivityId);
				Date currentDateTime = null;
				java.util.Calendar cal = null;
				if (rs.next()) {
					calFlag = rs.getString("TATCalFlag");

					durationId = rs.getInt(1);

					// A duration id of 0 or less means no ExpectedWorkitemDelay for the parked
					// workitem.
					if (durationId <= 0) {
						activityTurnAroundTime = "null";
					} else {
						// Durations are cached per process definition and keyed by the id as a
						// string. An unknown id also means no delay.
						HashMap map = (HashMap) CachedObjectCollection.getReference().getCacheObject(con, engine, procDefId,
								"com.garlevel.omni.jts.cache.WFDurationCache", "").getData();
						WFDuration duration = (WFDuration) map.get(durationId + "");
						if (duration != null) {
							String years = duration.getYears(), months = duration.getMonths(), days = duration.getDays(), hours = duration
									.getHours(), minutes = duration.getMinutes(), seconds = duration.getSeconds();

							currentDateTime = rs.getTimestamp("CurrDateTime");
							cal = java.util.Calendar.getInstance();

							// Without calendar flag Y, years, months, days, hours and minutes are
							// added to the database time as plain calendar time. For example, 1
							// day and 2 hours lands 26 hours later.
							if (calFlag == null || calFlag.equals("") || !calFlag.trim().equals("Y")) {
								cal.setTime(currentDateTime);
								cal.add(Calendar.YEAR, Integer.parseInt(years));
								cal.add(Calendar.MONTH, Integer.parseInt(months));
								cal.add(Calendar.DATE, Integer.parseInt(days));
								cal.add(Calendar.HOUR, Integer.parseInt(hours));
								cal.add(Calendar.MINUTE, Integer.parseInt(minutes));

								activityTurnAroundTime = WFSUtil.TO_DATE(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
										.format(cal.getTime()), true, dbType);
							} else {
								// With calendar flag Y, WFCalUtil advances days, hours and minutes
								// under the activity's calendar, and years and months are then
								// added plainly. Without a calendar association there is no delay.
								WFCalAssocData wfCalAssocData = (WFCalAssocData) CachedObjectCollection.getReference().getCacheObject(
										con, engine, procDefID, "com.garlevel.omni.jts.cache.WFCalCache", targetActivityId + "").getData();
								if (wfCalAssocData != null) {
									cal.setTime(WFCalUtil.getSharedInstance().getNextDateTime(currentDateTime,
											Integer.parseInt(days), Integer.parseInt(hours), Integer.parseInt(minutes),
											wfCalAssocData.getProcessDefId(), wfCalAssocData.getCalId()));
									cal.add(Calendar.YEAR, Integer.parseInt(years));
									cal.add(Calendar.MONTH, Integer.parseInt(months));

									activityTurnAroundTime = WFSUtil.TO_DATE(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
											.format(cal.getTime()), true, dbType);
								} else
									activityTurnAroundTime = "null";
							}

						} else {
							activityTurnAroundTime = "null";
						}
					}
					if (rs != null)
						rs.close();
					// Latest enabled version of the imported process
					pstmt = con
							.prepareStatement(" Select ProcessDefId,ProcessDefTable.ProcessName from ProcessDefTable,(Select ProcessDefTable.ProcessName,Max(VersionNo) as MaxVersion"
									+ " from IMPORTEDPROCESSDEFTABLE,ProcessDefTable "
									+ " where IMPORTEDPROCESSDEFTABLE.ProcessDefID = ?"
									+ " and ActivityID = ? "
									+ " and ImportedProcessName = ProcessName and "
									+ WFSUtil.TO_STRING("ProcessState", false, dbType)
									+ " = "
									+ WFSUtil.TO_STRING("ENABLED", true, dbType)
									+ " group By ProcessDefTable.ProcessName "
									+ " ) b where b.ProcessName = ProcessDefTable.ProcessName and MaxVersion = ProcessDefTable.VersionNo ");

					pstmt.setInt(1, procDefID);
					pstmt.setInt(2, targetActivityId);
					pstmt.execute();
					rs = pstmt.getResultSet();
					// If no enabled version is found, pinstId stays empty and the workitem is
					// completed in place below.
					if (rs.next()) {
						newProcDefId = rs.getInt(1);
						String newprocessName = rs.getString(2);
						rs.close();
						pstmt.close();
						int userID = 0;
						int queueId = 0;
						int streamId = 0;
						String queuename = "";
						// Finds the queue of the new definition's type-1 primary activity. Its
						// date column replaces currentDate for the new instance's log summary.
						pstmt = con
								.prepareStatement("Select QueueDeftable.QueueID , QueueName,"
										+ WFSUtil.getDate(dbType)
										+ " from QueueDeftable , "
										+ " QueueStreamTable where QueueDeftable.QueueID = QueueStreamTable.QueueID "
										+ " and ProcessDefID = ? and ActivityID = "
										+ "(Select Activityid from Activitytable where Processdefid = ? "
										+ "and ActivityType = "
										+ 1
										+ " and "
										+ WFSUtil.TO_STRING("primaryActivity", false, dbType)
										+ "="
										+ WFSUtil.TO_STRING("Y", true, dbType) + ")");
						pstmt.setInt(1, newProcDefId);
						pstmt.setInt(2, newProcDefId);
						pstmt.execute();
						rs = pstmt.getResultSet();
						if (rs.next()) {
							queueId = rs.getInt(1);
							queuename = rs.getString(2);
							currentDate = rs.getString(3);
						}
						if (rs != null)
							rs.close();

						pstmt.close();

						StringBuffer activityId = new StringBuffer("");
						StringBuffer activityName = new StringBuffer("");
						// createProcessInstance fills the two buffers with the starting activity.
						// A non-numeric activity id there fails parseInt, and the method ends with
						// error 803.
						pinstId = WFSUtil.createProcessInstance(con, newProcDefId, userID, username, streamId, queueId, queuename, dbType,
								activityId, activityName, true);
						// append changes the caller's own buffer, which started as "0", so the
						// queue id is added after that text.
						queueid = queueid.append(new StringBuffer().append(queueId).append("").toString());
						WFSUtil
								.genLog(engine, con, procDefID, procInstId, targetActivityId, targetActName, 44, userID,
										queueId, pinstId, 0, username);
						WFSUtil.genLog(engine, con, newProcDefId, pinstId, 0, "", 46, userID, queueId, procInstId, 0, username);
						WFSUtil.genLog(engine, con, newProcDefId, pinstId, 0, null, 1, userID, queueId, null, 0, username);
						WFSUtil.genLogsummary(con, engine, newProcDefId, Integer.parseInt(activityId.toString()), activityName.toString(), 1, userID, queueId, username, 0, 0,currentDate, 0, 0, "");

						// Inserts the pair of instance ids into WFLinkstable only when no matching
						// link row already exists. Action code 36 is logged only when a row was
						// actually inserted.
						pstmt = con.prepareStatement(" Insert into WFLinkstable Select "
								+ WFSUtil.TO_STRING(pinstId, true, dbType)
								+ " , "
								+ WFSUtil.TO_STRING(procInstId, true, dbType)
								+ WFSUtil.getDummyTableName(dbType)
								+ " where not exists ( Select * from WFLinkstable where "
								+ " ChildProcessInstanceID = ? and ParentProcessInstanceId = ? ) ");

						WFSUtil.DB_SetString(1, procInstId, pstmt, dbType);
						WFSUtil.DB_SetString(2, pinstId, pstmt, dbType);
						int res = pstmt.executeUpdate();
						if (res > 0) {
							WFSUtil.genLog(engine, con, procDefID, pinstId, targetActivityId, targetActName, 36, userID, 0,
									procInstId, 0, username);
						}

						pstmt.close();
						// Link the spawned child process to the parent workitem
						pstmt = con
								.prepareStatement("Update QueueDatatable Set "
										+ "ChildProcessInstanceID = ?, ChildWorkItemID = 1 "
										+ "where ProcessInstanceId = ? and Workitemid = ?");
						// Writes the child instance, with workitem 1, onto the parent's data row.
						// The main method looks up this link by ChildProcessInstanceID to report
						// the parent in a Root element.
						WFSUtil.DB_SetString(1, pinstId, pstmt, dbType);
						WFSUtil.DB_SetString(2, procInstId, pstmt, dbType);
						pstmt.setInt(3, wrkItemId);
						res = pstmt.executeUpdate();

					}
				} else {
					if (rs != null)
						rs.close();
					pstmt.close();
				}
				// With a child instance started, the workitem waits in PendingWorklistTable as
				// state 3 SUSPENDED, with ExpectedWorkitemDelay only when a due time was computed.
				if (pinstId != null && !pinstId.equals("")) {
					int res = stmt
							.executeUpdate("Insert into PendingWorklistTable "
									+ "(ProcessInstanceId,WorkItemId,ProcessName,"
									+ "ProcessVersion,ProcessDefID,LastProcessedBy,ProcessedBy,"
									+ "ActivityName,ActivityId,EntryDateTime,"
									+ "ParentWorkItemId,AssignmentType,CollectFlag,PriorityLevel,"
									+ "CreatedDateTime,WorkItemState,Statename,"
									+ (activityTurnAroundTime.trim().equalsIgnoreCase("null") ? "" : "ExpectedWorkitemDelay,")
									+ "PreviousStage) Select "
									+ "ProcessInstanceId,WorkItemId,ProcessName,ProcessVersion,ProcessDefID,"
									+ "LastProcessedBy,ProcessedBy,"
									+ WFSUtil.TO_STRING(targetActName, true, dbType)
									+ ","
									+ targetActivityId
									+ ","
									+ WFSUtil.getDate(dbType)
									+ ",ParentWorkItemId,"
									+ WFSUtil.TO_STRING("R", true, dbType)
									+ ", "
									+ "CollectFlag,PriorityLevel,"
									+ "CreatedDateTime,3,"
									+ WFSUtil.TO_STRING("SUSPENDED", true, dbType)
									+ ","
									+ (activityTurnAroundTime.trim().equalsIgnoreCase("null") ? "" : activityTurnAroundTime
											+ ",")
									+ " PreviousStage from WorkInProcessTable"
									+ " WHERE ProcessInstanceId = "
									+ WFSUtil.TO_STRING(procInstId, true, dbType)
									+ " AND WorkitemId = " + wrkItemId);

					if (res > 0) {
						int f = stmt
								.executeUpdate("Delete from WorkInProcessTable where ProcessInstanceID = "
										+ WFSUtil.TO_STRING(procInstId.trim(), true, dbType)
										+ " and WorkItemID = " + wrkItemId);
						if (f != res) {
							error = 6;
							errorMsg = WFSErrorMsg.getMessage(error);
						}
					} else {
						error = 6;
						errorMsg = WFSErrorMsg.getMessage(error);
					}

				} else {

					// When no child started, the workitem is completed in place with assignment Y
					// and doneCheck 1, so the caller routes it onward.
					if (!activityTurnAroundTime.trim().equalsIgnoreCase("null")) {
						updateWorkDoneQueryStr.append(" ExpectedWorkitemDelay = ").append(
								activityTurnAroundTime).append(", ");
					}

					stmt.execute("Update WorkInProcessTable set "
							+ updateWorkDoneQueryStr
							+ " ActivityName = "
							+ WFSUtil.TO_STRING(targetActName, true, dbType)
							+ ", ActivityId = "
							+ targetActivityId
							+ ", EntryDateTime = "
							+ WFSUtil.getDate(dbType)
							+ " , AssignmentType = "
							+ WFSUtil.TO_STRING("Y", true, dbType)
							+ ", WorkItemState = 6, Statename = "
							+ WFSUtil.TO_STRING("COMPLETED", true, dbType)
							+ " WHERE ProcessInstanceId = "
							+ WFSUtil.TO_STRING(procInstId, true, dbType) + " AND WorkitemId = "
							+ wrkItemId);

					doneCheck = 1;

				}
				WFSUtil.genLog(engine, con, procDefID, procInstId, prevActivity, prevActName, 4, 0, 0, targetActName,
						wrkItemId, "");
				WFSUtil.genLogsummary(con, engine, procDefID, targetActivityId, targetActName, 4, 0, 0, null,
						0, 0, currentDate, 0, 0 , "");
			} else {
				if (rs != null)
					rs.close();
				pstmt.close();
			}
		} catch (SQLException e) {
			WFSUtil.printErr("", e);
			error = 801;
			errorMsg = e.toString();
		} catch (Exception e) {
			WFSUtil.printErr("", e);
			error = 803;
			errorMsg = e.toString();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
			if (error != 0)
				throw new JTSException(error, errorMsg);
		}

		return new String[] {pinstId, String.valueOf(newProcDefId), String.valueOf(doneCheck)};
	}

	/**
	 * Parks the workitem at the collect activity as state 6 COMPLETED with assignment R. The copy
	 * is then deleted from WorkInProcessTable, and the copied row count is returned. A non-null
	 * expiry adds ValidTill as a date literal.
	 */
	private static int upDateWI(Connection con, String prevActName, int targetActivity, String targetActName, Date expiry,
			String pInstId, int wrkItemID, int dbType, boolean adhoc, String engine, int procDefId, String adhoctable)
			throws SQLException, JTSException {
		PreparedStatement pstmt = null;
		int res = 0, error = 0;
		String errorMsg = "";
		try {
			pstmt = con
					.prepareStatement("Insert into PendingWorklisttable (ProcessInstanceId, WorkItemId, ProcessName, "
							+ "ProcessVersion, ProcessDefID, LastProcessedBy, ProcessedBy, "
							+ "ActivityName, ActivityId, EntryDateTime, "
							+ "ParentWorkItemId, AssignmentType, CollectFlag, PriorityLevel, "
							+ (expiry == null ? "" : "ValidTill, ")
							+ "CreatedDateTime, WorkItemState, "
							+ "Statename, PreviousStage) Select "
							+ "ProcessInstanceId, WorkItemId, ProcessName, ProcessVersion, ProcessDefID, "
							+ "LastProcessedBy, ProcessedBy, "
							+ WFSUtil.TO_STRING(targetActName, true, dbType)
							+ ", "
							+ targetActivity
							+ ", "
							+ WFSUtil.getDate(dbType)
							+ ",ParentWorkItemId,"
							+ WFSUtil.TO_STRING("R", true, dbType)
							+ ", "
							+ "CollectFlag, PriorityLevel, "
							+ (expiry == null ? "" : WFSUtil.TO_DATE(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
									.format(expiry), true, dbType)) + "CreatedDateTime, 6, "
							+ WFSUtil.TO_STRING("COMPLETED", true, dbType) + ", "
							+ WFSUtil.TO_STRING(prevActName, true, dbType) + " from "
							+ "WorkInProcessTable"
							+ " where ProcessInstanceId = ? and WorkItemID = ? ");

			WFSUtil.DB_SetString(1, pInstId, pstmt, dbType);
			pstmt.setInt(2, wrkItemID);
			res = pstmt.executeUpdate();
			pstmt.close();

			// A copy count of 0, or a delete count that differs, gives error 6. Any exception is
			// re-reported as 803, and both are thrown from finally.
			if (res > 0) {
				pstmt = con.prepareStatement("Delete from WorkInProcessTable "
						+ "where ProcessInstanceID = ?" + " and WorkItemID = ? ");
				WFSUtil.DB_SetString(1, pInstId, pstmt, dbType);
				pstmt.setInt(2, wrkItemID);
				int f = pstmt.executeUpdate();
				pstmt.close();
				if (f != res) {
					error = 6;
					errorMsg = WFSErrorMsg.getMessage(error);
				}
			} else {
				error = 6;
				errorMsg = WFSErrorMsg.getMessage(error);
			}
		} catch (Exception e) {
			WFSUtil.printErr("", e);
			error = 803;
			errorMsg = e.toString();

		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception e) {
			}
			if (error != 0)
				throw new JTSException(error, errorMsg);
		}

		return res;
	}

	/**
	 * Sets ValidTill on every pending row of the instance at targetActivity and returns the count.
	 * Exceptions, including a null expiry, are logged and swallowed, returning 0.
	 */
	private static int upDateWI(Connection con, int targetActivity, Date expiry, String pInstId, int dbType) throws SQLException {
		PreparedStatement pstmt = null;
		int res = 0;
		try {
			pstmt = con.prepareStatement("Update PendingWorklistTable set " + "ValidTill = ? "
					+ "where ProcessInstanceId = ? and ActivityID = ?");
			pstmt.setTimestamp(1, new Timestamp(expiry.getTime()));
			WFSUtil.DB_SetString(2, pInstId, pstmt, dbType);
			pstmt.setInt(3, targetActivity);
			res = pstmt.executeUpdate();
			pstmt.close();

		} catch (Exception e) {
			WFSUtil.printErr("", e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			} catch (Exception e) {
			}
		}
		return res;
	}

	/**
	 * Ends a collect. Every sibling under parentWI is marked collected, the parked siblings at
	 * this activity and their data rows are deleted, and the parent is moved from
	 * PendingWorklistTable back into WorkInProcessTable as COMPLETED at the collect activity.
	 * Every statement runs in one batch.
	 */
	private static void collect(Connection con, int targetActivity, String pInstId, int parentWI, String targetActName, boolean adhoc, String engine, int procDefId, int wrkItemId, boolean deleteOnCollectFlag)
			throws SQLException, com.garlevel.omni.jts.excp.JTSException {

		Statement stmt = null;
		StringBuffer strBuff = new StringBuffer(100);
		int error = 0;
		String errorMsg = "";
		int dbType = ServerProperty.getReference().getDBType(engine);

		try {
			stmt = con.createStatement();

			// When deleteOnCollectFlag is set, WorklistTable siblings are deleted below instead of
			// being flagged. The flag therefore shifts the position of every later statement in
			// the batch by one.
			if (!deleteOnCollectFlag)
				stmt.addBatch("Update WorklistTable set CollectFlag = "
						+ WFSUtil.TO_STRING("Y", true, dbType)
						+ " where ProcessInstanceId = "
						+ WFSUtil.TO_STRING(pInstId, true, dbType)
						+ " and ParentWorkItemID = " + parentWI);

			stmt.addBatch("Update WorkinProcessTable "
					+ " set CollectFlag = "
					+ WFSUtil.TO_STRING("Y", true, dbType)
					+ " where ProcessInstanceId = "
					+ WFSUtil.TO_STRING(pInstId, true, dbType)
					+ " and ParentWorkItemID = " + parentWI);

			stmt.addBatch("Update WorkDoneTable "
					+ " set CollectFlag = "
					+ WFSUtil.TO_STRING("Y", true, dbType)
					+ " where ProcessInstanceId = "
					+ WFSUtil.TO_STRING(pInstId, true, dbType)
					+ " and ParentWorkItemID = " + parentWI);

			stmt.addBatch("Update WorkwithPSTable "
					+ " set CollectFlag = "
					+ WFSUtil.TO_STRING("Y", true, dbType)
					+ " where ProcessInstanceId = "
					+ WFSUtil.TO_STRING(pInstId, true, dbType)
					+ " and ParentWorkItemID = " + parentWI);

			// Parked rows at other activities are only flagged. Those at the collect activity are
			// deleted by the next two statements.
			stmt.addBatch("Update PendingWorklistTable "
					+ " set CollectFlag = "
					+ WFSUtil.TO_STRING("Y", true, dbType)
					+ " where ProcessInstanceId = "
					+ WFSUtil.TO_STRING(pInstId, true, dbType)
					+ " and ActivityID <> " + targetActivity
					+ " and ParentWorkItemID = " + parentWI);

			// Deletes data rows of the siblings parked at this activity, plus those of
			// WorklistTable siblings when deleteOnCollectFlag is set. This must run before those
			// rows are deleted, because the subqueries read them.
			strBuff.append("Delete from QueueDataTable "
					+ "where ParentWorkItemID = ");
			strBuff.append(parentWI);
			strBuff.append(" and ProcessInstanceId = ");
			strBuff.append(WFSUtil.TO_STRING(pInstId, true, dbType));
			strBuff.append(" and WorkItemID in (");

			strBuff.append("(Select WorkItemID ");
			strBuff.append("from PendingWorklistTable where ParentWorkItemID = ");
			strBuff.append(parentWI);
			strBuff.append(" and ProcessInstanceId = ");
			strBuff.append(WFSUtil.TO_STRING(pInstId, true, dbType));
			strBuff.append(" and ActivityID = ");
			strBuff.append(targetActivity);

			strBuff.append(")");

			if (deleteOnCollectFlag) {
				strBuff.append(" union all (Select WorkItemID ");
				strBuff.append(" from WorklistTable where ParentWorkItemID = ");
				strBuff.append(parentWI);
				strBuff.append(" and ProcessInstanceId = ");
				strBuff.append(WFSUtil.TO_STRING(pInstId, true, dbType));
				strBuff.append(")");
			}

			strBuff.append(")");

			stmt.addBatch(strBuff.toString());

			stmt.addBatch("Delete from PendingWorklistTable "
					+ "where ParentWorkItemID = " + parentWI
					+ " and ProcessInstanceId = "
					+ WFSUtil.TO_STRING(pInstId, true, dbType)
					+ " and ActivityID = " + targetActivity);

			if (deleteOnCollectFlag) {
				stmt.addBatch("Delete from WorkListTable "
						+ "where ProcessInstanceId = "
						+ WFSUtil.TO_STRING(pInstId, true, dbType)
						+ " and ParentWorkItemID = " + parentWI);
			}

			// The parent row goes back to WorkInProcessTable as COMPLETED with assignment Y. It
			// keeps its original EntryDateTime and takes the collect activity's id and name.
			stmt
					.addBatch("Insert into WorkInProcessTable "
							+ "(ProcessInstanceId,WorkItemId,ProcessName,ProcessVersion,ProcessDefID,"
							+ "LastProcessedBy,ProcessedBy,ActivityName,ActivityId,EntryDateTime,"
							+ "ParentWorkItemId,AssignmentType,CollectFlag,PriorityLevel,"
							+ "CreatedDateTime,WorkItemState,Statename,PreviousStage) Select "
							+ "ProcessInstanceId,WorkItemId,ProcessName,ProcessVersion,ProcessDefID,LastProcessedBy,"
							+ "ProcessedBy,"
							+ WFSUtil.TO_STRING(targetActName, true, dbType)
							+ ","
							+ targetActivity
							+ ",EntryDateTime,"
							+ "ParentWorkItemId,"
							+ WFSUtil.TO_STRING("Y", true, dbType)
							+ ","
							+ "CollectFlag,PriorityLevel,CreatedDateTime,6,"
							+ WFSUtil.TO_STRING("COMPLETED", true, dbType)
							+ ",PreviousStage from "
							+ "PendingWorkListtable"
							+ " where ProcessInstanceId = "
							+ WFSUtil.TO_STRING(pInstId, true, dbType)
							+ " and WorkItemID = " + parentWI);
			stmt
					.addBatch("Delete from PendingWorklistTable "
							+ "where ProcessInstanceId = "
							+ WFSUtil.TO_STRING(pInstId, true, dbType)
							+ " and WorkItemID = " + parentWI);

			// The result positions depend on the flag. Without it, index 5 (data delete) must
			// equal 6 (pending delete). With it, index 4 must equal 5 plus 6, for example 5 data
			// rows = 3 parked + 2 worklist. In both cases 7 (parent insert) must equal 8 (parent
			// delete).
			int[] res = stmt.executeBatch();
			stmt.close();

			// Deleted data rows must match the deleted child rows, and the parent must be moved exactly once
			if ((!deleteOnCollectFlag && (res[5] != res[6] || res[7] != res[8]))
					|| (deleteOnCollectFlag && (res[4] != (res[5] + res[6]) || res[7] != res[8]))) {

				error = 6;
				errorMsg = WFSErrorMsg.getMessage(error);
			}
		} catch (Exception e) {
			WFSUtil.printErr("", e);
			error = 803;
			errorMsg = e.toString();
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception e) {
			}

			if (error != 0)
				throw new JTSException(error, errorMsg);
		}
	}

	/**
	 * Parks the workitem in PendingWorklisttable as state 3 SUSPENDED with assignment R. Its
	 * queue, user, filter and expiry columns are kept, the live row is deleted, and the move is
	 * logged with action code 79 and the request's SuspensionCause.
	 */
	private static void suspendWorkItem(String engine, Connection con, WFParticipant participant, XMLParser parser, String pinstId, int wrkItmId)
			throws com.garlevel.omni.jts.excp.JTSException {
		int error = 0;
		String errorMsg = "";
		Statement stmt = null;
		ResultSet rs = null;
		int dbType = ServerProperty.getReference().getDBType(engine);

		String suspensionCause = parser.getValueOf("SuspensionCause");
		int prevActivityId = parser.getIntOf("PrevActivityId", 0, true);
		int procDefID = parser.getIntOf("ProcessDefId", 0, true);
		String prevActName = parser.getValueOf("PrevActivityName");

		try {
			stmt = con.createStatement();
			stmt
					.execute("Insert into PendingWorklisttable ( "
							+ "ProcessInstanceId, WorkItemId, ProcessName, "
							+ "ProcessVersion, ProcessDefID, LastProcessedBy, ProcessedBy, "
							+ "ActivityName, "
							+ "ActivityId, EntryDateTime, "
							+ "ParentWorkItemId, AssignmentType, CollectFlag, PriorityLevel, ValidTill, "
							+ "Q_StreamId, Q_QueueId, "
							+ "Q_UserId, AssignedUser, FilterValue, CreatedDateTime, WorkItemState, "
							+ "Statename, ExpectedWorkitemDelay, PreviousStage, "
							+ "Queuename, Queuetype, NotifyStatus) Select  "
							+ "ProcessInstanceId, WorkItemId, ProcessName, "
							+ "ProcessVersion, ProcessDefID, LastProcessedBy, ProcessedBy, "
							+ "ActivityName, "
							+ "ActivityId, EntryDateTime,"
							+ "ParentWorkItemId,"
							+ WFSUtil.TO_STRING("R", true, dbType)
							+ ", CollectFlag , PriorityLevel, ValidTill, "
							+ "Q_StreamId, Q_QueueId,"
							+ " Q_UserId, AssignedUser, FilterValue,"
							+ "CreatedDateTime, 3,"
							+ WFSUtil.TO_STRING("SUSPENDED", true, dbType)
							+ ","
							+ " ExpectedWorkitemDelay, PreviousStage, "
							+ "Queuename, Queuetype, NotifyStatus from WorkInProcessTable"
							+ " where ProcessInstanceID = "
							+ WFSUtil.TO_STRING(pinstId.trim(), true, dbType)
							+ " and WorkItemID = " + wrkItmId);
			stmt
					.executeUpdate("Delete from WorkInProcessTable "
							+ "where ProcessInstanceID = "
							+ WFSUtil.TO_STRING(pinstId.trim(), true, dbType)
							+ " and WorkItemID = " + wrkItmId);
			// The log user is System for a participant of type P, otherwise the participant's
			// name.
			WFSUtil.genLog(engine, con, procDefID, pinstId, prevActivityId, prevActName, 79,
					participant.getid(), 0, suspensionCause, wrkItmId, (participant
							.gettype() == 'P') ? "System" : participant
							.getname());

		} catch (SQLException e) {
			// Every failure, SQL or not, is reported as 801 through the JTSException thrown from
			// finally.
			WFSUtil.printErr("", e);
			error = 801;
			errorMsg = e.toString();
		} catch (Exception e) {
			WFSUtil.printErr("", e);
			error = 801;
			errorMsg = e.toString();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception e) {
				}
			}
			if (error != 0)
				throw new JTSException(error, errorMsg);
		}
	}

	/**
	 * Deletes the workitem's data row and its WorkInProcessTable row in one batch, without logs. A
	 * SQLException is not caught here and reaches the main method, which reports main code 15.
	 */
	private static void removeWorkitemFromSystem(Connection con, String pInstId, int wrkItemId, int dbType) throws SQLException {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			stmt.addBatch("Delete from QueueDataTable "
					+ "where ProcessInstanceId = "
					+ WFSUtil.TO_STRING(pInstId, true, dbType)
					+ " and WorkItemID = " + wrkItemId);
			stmt.addBatch("Delete from WorkInProcessTable "
					+ "where ProcessInstanceId = "
					+ WFSUtil.TO_STRING(pInstId, true, dbType)
					+ " and WorkItemID = " + wrkItemId);
			// The data row is deleted first, then the live row. Neither count is checked, so a
			// workitem that is already gone still counts as success.
			stmt.executeBatch();

			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}

			} catch (Exception e) {
			}
		}
	}

}
