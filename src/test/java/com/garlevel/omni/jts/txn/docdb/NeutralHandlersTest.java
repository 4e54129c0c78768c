/*
 * Runs the database-neutral handlers end to end. start points the inherited con at the cabinet,
 * adds the session row and starts the server through serve. Every test then sends option requests
 * through call and checks fragments of the XML answer and, through query, the rows left behind.
 * query ends each row with ';', joins columns with ',' and shows SQL NULL as null. Nothing here
 * resets the cabinet between tests, so the tests keep to distinct object, role, file-def and
 * process-instance numbers, and loanProcess adds the process definitions only once.
 */
package com.garlevel.omni.jts.txn.docdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetHandlers;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The database-neutral handlers (object notes, the saas handlers, WFCreateWorkItemInternal) as a
 * client meets them: framed requests to the transaction server (com.garlevel.wrapper.NGEjbClient,
 * started from a copy of conf/server), whose cabinet is made from cabinet.sql with a session row
 * (UserDBId 4321) made directly, as a licensed login leaves it.
 */
class NeutralHandlersTest extends CabinetHandlers
{
	static final String DB = "neutralhandlers";
	/**
	 * UserDBId 4321 matches the RandomNumber of the PDBConnection row that start inserts for user
	 * 1, so requests carrying these tags run as that user.
	 */
	static final String SESSION = "<CabinetName>" + DB + "</CabinetName><UserDBId>4321</UserDBId>";

	@BeforeAll
	static void start() throws Exception
	{
		// Sets the inherited con to this cabinet before any sql call below.
		con = WebContext.database(DB);
		// Without this row, requests with UserDBId 4321 would meet the refusal that the session-99
		// requests below get.
		sql("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (4321, 1, 'client')");
		// Ports run from 21000 to 30999 by process id; for example, pid 123456 gives 21000 + 3456
		// = 24456, so test processes running at once are likely to differ.
		serve(DB, 21000 + (int) (ProcessHandle.current().pid() % 10000));
	}

	/** One framed request (4-byte big-endian length, then the XML) and its answer. */
	static String call(String option, String body) throws Exception
	{
		// For example, call("X", "<A>1</A>") sends <X_Input><Option>X</Option><A>1</A></X_Input>
		// and returns the first element of the answers.
		return CabinetServer.send(port, "<" + option + "_Input><Option>" + option + "</Option>" + body + "</" + option + "_Input>")[0];
	}

	@Test
	void objectNotesAreAddedAndReadBack() throws Exception
	{
		// Two notes go on folder 0 in turn, and each answer must carry Status 0.
		for (String note : new String[] {"first", "second"})
			assertTrue(call("NGOProcessObjectNotes", SESSION + "<ProcessType>A</ProcessType><ObjectType>F</ObjectType><ObjectIndex>0</ObjectIndex>"
				+ "<CreatedBy>1</CreatedBy><Notes>" + note + " note</Notes><ActivityName>Review</ActivityName>").contains("<Status>0</Status>"));

		// Sorting descending and fetching one record returns only the later note, while
		// TotalNoOfRecords still counts both.
		String notes = call("NGOGetObjectNotes", SESSION + "<ObjectType>F</ObjectType><ObjectIndex>0</ObjectIndex><OrderBy>1</OrderBy>"
			+ "<SortOrder>D</SortOrder><NoOfRecordsToFetch>1</NoOfRecordsToFetch>");
		assertTrue(notes.contains("<CreatedByName>Supervisor</CreatedByName>") && notes.contains("<Notes>second note</Notes>")
			&& notes.contains("<ActivityName>Review</ActivityName>") && !notes.contains("first"), notes);
		assertTrue(notes.contains("<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>2</TotalNoOfRecords>"), notes);
		// The stored creation time of note 1, with the row separator removed, becomes the paging
		// key of the next request.
		String first = query("SELECT CreatedDateTime FROM PDBObjectNotes WHERE NoteIndex = 1").replace(";", "");
		// PreviousIndex and PreviousValue name the last row already seen, so the next page of one
		// holds the second note.
		String next = call("NGOGetObjectNotes", SESSION + "<ObjectType>F</ObjectType><ObjectIndex>0</ObjectIndex><NoOfRecordsToFetch>1</NoOfRecordsToFetch>"
			+ "<PreviousIndex>1</PreviousIndex><PreviousValue>" + first + "</PreviousValue>");
		assertTrue(next.contains("<Notes>second note</Notes>") && !next.contains("first"), next);
		// Each added note leaves one audit row with action 667 on object 0, so two notes give
		// exactly two rows.
		assertEquals("667,Note is attached to a folder;667,Note is attached to a folder;",
			query("SELECT ActionId, Comment FROM PDBNewAuditTrail_Table WHERE ActiveObjectId = 0"));
	}

	@Test
	void aNoteWithoutTextIsListed() throws Exception
	{
		// A note row inserted without Notes text must still be listed, with an empty Notes
		// element.
		sql("INSERT INTO PDBObjectNotes (NoteIndex, ObjectType, ObjectIndex, CreatedDateTime, CreatedBy) VALUES (100, 'F', 5, localtimestamp, 1)");
		String notes = call("NGOGetObjectNotes", SESSION + "<ObjectType>F</ObjectType><ObjectIndex>5</ObjectIndex><OrderBy>1</OrderBy>");
		assertTrue(notes.contains("<NoteIndex>100</NoteIndex>") && notes.contains("<Notes></Notes>")
			&& notes.contains("<NoOfRecordsFetched>1</NoOfRecordsFetched>"), notes);
	}

	@Test
	void locationTypesAndLocationsAreAddedAndListed() throws Exception
	{
		// Besides the top-level LocTypeName and LocLevel, the request carries two Type entries,
		// and the listing asserted next holds exactly those two, as LocId 1 and 2.
		assertTrue(call("NGSAddLocationType", SESSION + "<LocTypeName>Country</LocTypeName><LocLevel>1</LocLevel>"
			+ "<Type><LocTypeName>Country</LocTypeName><LocLevel>1</LocLevel></Type><Type><LocTypeName>City</LocTypeName><LocLevel>2</LocLevel></Type>")
			.contains("<Status>0</Status>"));
		String types = call("NGSGetLocationTypeList", SESSION);
		assertTrue(types.contains("<Locations><Location><LocId>1</LocId><LocLevel>1</LocLevel><LocTypeName>Country</LocTypeName></Location>"
			+ "<Location><LocId>2</LocId><LocLevel>2</LocLevel><LocTypeName>City</LocTypeName></Location></Locations>"), types);

		// India is the first location, so it takes LocId 1, the ParentLocId used for Delhi.
		call("NGSAddLocationDetails", SESSION + "<LocName>India</LocName><LocType>1</LocType><ParentLocId>0</ParentLocId>");
		// The padded name is stored trimmed, and the Field with Type Country and Value 1 fills the
		// Country column.
		assertTrue(call("NGSAddLocationDetails", SESSION + "<LocName> Delhi </LocName><LocType>2</LocType><ParentLocId>1</ParentLocId>"
			+ "<Description>capital</Description><Field><Type>Country</Type><Value>1</Value></Field>").contains("<Status>0</Status>"));
		String children = call("NGSGetChildLocations", SESSION + "<LocID>1</LocID>");
		assertTrue(children.contains("<TotalNoOfRecords>1</TotalNoOfRecords><Locations><Location><LocId>2</LocId><LocName>Delhi</LocName>"
			+ "<LocType>2</LocType><ParentLocId>1</ParentLocId><Description>capital</Description></Location></Locations>"), children);
		// The lookup by 'Delhi' finds the row, so the name was trimmed, and City stays null.
		assertEquals("1,null;", query("SELECT Country, City FROM SDBLocationDetails WHERE LocName = 'Delhi'"));
		// A second Delhi under the same parent is refused.
		assertTrue(call("NGSAddLocationDetails", SESSION + "<LocName>Delhi</LocName><LocType>2</LocType><ParentLocId>1</ParentLocId>")
			.contains("Location Already Exists"));
	}

	@Test
	void activitiesAreSetPerRoleAndReadBack() throws Exception
	{
		// Role 5 gets a row so its name Clerk appears in the listing.
		sql("INSERT INTO PDBRoles (RoleIndex, RoleName) VALUES (5, 'Clerk')");
		// The Role element is left open so that the refused request below can append a second
		// Activity before closing it.
		String role = "<FileDefId>3</FileDefId><Role><RoleId>5</RoleId><Activity><ActivityName>Scan</ActivityName><DesktopType>Web</DesktopType>"
			+ "<ActivityFolderId>7</ActivityFolderId><ActivityType>I</ActivityType></Activity>";
		// The first activity stored takes ActivityId 1.
		assertTrue(call("NGSAddActivity", SESSION + role + "</Role>").contains("<Status>0</Status>"));
		String activities = call("NGSGetActivitiesOfFileDef", SESSION + "<FileDefId>3</FileDefId>");
		assertTrue(activities.contains("<Role><RoleID>5</RoleID><RoleName>Clerk</RoleName><Activities><Activity><ActivityId>1</ActivityId>"
			+ "<ActivityName>Scan</ActivityName><DesktopType>Web</DesktopType><FileDefId>3</FileDefId><ActivityFolderId>7</ActivityFolderId>"
			+ "<ActivityType>I</ActivityType></Activity></Activities></Role></Roles><Status>0</Status>"), activities);

		// an activity without a name undoes the whole request, the deletion of the old ones too
		String refused = call("NGSAddActivity", SESSION + role + "<Activity><DesktopType>Web</DesktopType><ActivityFolderId>7</ActivityFolderId>"
			+ "</Activity></Role>");
		assertTrue(refused.contains("<Status>-1000</Status>") && refused.contains("No value specified for ActivityName"), refused);
		// The listing must equal the earlier answer exactly, so Scan keeps its id 1.
		assertEquals(activities, call("NGSGetActivitiesOfFileDef", SESSION + "<FileDefId>3</FileDefId>"));
	}

	@Test
	void rolesWithoutARowAndRefusedSessionsAreAnswered() throws Exception
	{
		// File def 8 is linked to role 9, which has no PDBRoles row, and to role 6, which has one.
		// The listing still shows role 9, with an empty RoleName.
		sql("INSERT INTO PDBRoles (RoleIndex, RoleName) VALUES (6, 'Auditor'); INSERT INTO SDBRoleFileDefTable VALUES (9, 8), (6, 8)");
		String roles = call("NGSGetActivitiesOfFileDef", SESSION + "<FileDefId>8</FileDefId>");
		assertTrue(roles.contains("<RoleID>9</RoleID><RoleName></RoleName>") && roles.contains("<RoleID>6</RoleID><RoleName>Auditor</RoleName>")
			&& roles.contains("<Status>0</Status>"), roles);

		// Session 99 has no PDBConnection row. Splitting on <Status> with limit -1 gives one more
		// part than there are tags (a<Status>b yields two), so the answer must hold exactly one
		// Status element.
		String refused = call("NGSGetFileDefList", "<CabinetName>" + DB + "</CabinetName><UserDBId>99</UserDBId><UserIndex>1</UserIndex>");
		assertEquals(1, refused.split("<Status>", -1).length - 1, refused);
	}

	/** Process Loan: 1 Introduction, 2 SubLoan (starts process Check), 3 Approve (queue 10), 5 Checked (done, goes on to 3). */
	static void loanProcess(String pinstId) throws Exception
	{
		// Definitions are inserted only while ProcessDefTable is empty, so whichever test calls
		// first adds them and later calls reuse them.
		if (query("SELECT 1 FROM ProcessDefTable").equals(""))
			sql("INSERT INTO ProcessDefTable (ProcessDefId, ProcessName) VALUES (1, 'Loan'), (2, 'Check');"
				+ "INSERT INTO ActivityTable (ProcessDefId, ActivityId, ActivityName, ActivityType, PrimaryActivity, TargetActivity) VALUES"
				+ " (1, 1, 'Introduction', 1, 'Y', NULL), (1, 2, 'SubLoan', 18, 'N', NULL), (1, 3, 'Approve', 1, 'N', NULL),"
				+ " (1, 5, 'Checked', 7, 'N', 3), (2, 1, 'Start', 1, 'Y', NULL);"
				+ "INSERT INTO ImportedProcessDefTable VALUES (1, 2, 'Check');"
				+ "INSERT INTO QueueDefTable (QueueId, QueueName) VALUES (10, 'ApproveQueue'), (20, 'CheckQueue');"
				+ "INSERT INTO QueueStreamTable (ProcessDefId, ActivityId, StreamId, QueueId) VALUES (1, 3, 0, 10), (2, 1, 0, 20)");
		// Each call adds an instance of process 1 with work item 1 at Introduction in state 6,
		// plus the QueueDataTable row the handler later writes attributes into.
		sql("INSERT INTO ProcessInstanceTable (ProcessInstanceId, ProcessDefId) VALUES ('" + pinstId + "', 1);"
			+ "INSERT INTO WorkInProcessTable (ProcessInstanceId, WorkItemId, ProcessName, ProcessVersion, ProcessDefId, ActivityName, ActivityId,"
			+ " EntryDateTime, CreatedDateTime, WorkItemState) VALUES ('" + pinstId + "', 1, 'Loan', 1, 1, 'Introduction', 1, localtimestamp,"
			+ " localtimestamp, 6); INSERT INTO QueueDataTable (ProcessInstanceId, WorkItemId) VALUES ('" + pinstId + "', 1)");
	}

	static String workItem(String pinstId, int activity, int type, String name) throws Exception
	{
		// The request carries no UserDBId, only CabinetName and EngineName, for work item 1 at the
		// given activity, with VAR_INT1 set to 42.
		return call("WFCreateWorkItemInternal", "<CabinetName>" + DB + "</CabinetName><EngineName>" + DB + "</EngineName><ProcessInstanceID>"
			+ pinstId + "</ProcessInstanceID><WorkItemID>1</WorkItemID><ActivityID>" + activity + "</ActivityID><ActivityType>" + type
			+ "</ActivityType><ActivityName>" + name + "</ActivityName><Attributes><Attribute><Name>VAR_INT1</Name><Value>42</Value>"
			+ "<Type>3</Type></Attribute></Attributes>");
	}

	@Test
	void subProcessActivityCreatesTheWorkItemOfANewInstance() throws Exception
	{
		loanProcess("Loan-1");
		// SubLoan, activity 2 of type 18, starts process Check.
		String answer = workItem("Loan-1", 2, 18, "SubLoan");
		// The answer names the parent node (Loan-1, work item 1, step 2, process 1), and the child
		// instance is named Check-000000001.
		assertTrue(answer.contains("<MainCode>0</MainCode>") && answer.contains("<Node><ProcInstance>Check-000000001</ProcInstance>"
			+ "<WorkItem>1</WorkItem><WorkStep>2</WorkStep><ProcDefId>1</ProcDefId></Node>"), answer);
		// The child's work item waits at Start in CheckQueue, the queue bound to process 2
		// activity 1.
		assertEquals("Check-000000001,1,Start,1,NOTSTARTED,20,CheckQueue;", query("SELECT ProcessInstanceId, WorkItemId, ActivityName, WorkItemState,"
			+ " Statename, Q_QueueId, Queuename FROM WorkListTable WHERE ProcessInstanceId LIKE 'Check%'"));
		// The parent stays pending at SubLoan as SUSPENDED, the link row pairs child with parent,
		// and the parent's queue data receives VAR_INT1 42 and the child's id.
		assertEquals("SubLoan,SUSPENDED;", query("SELECT ActivityName, Statename FROM PendingWorkListTable WHERE ProcessInstanceId = 'Loan-1'"));
		assertEquals("Check-000000001,Loan-1;", query("SELECT * FROM WFLinksTable"));
		assertEquals("42,Check-000000001;", query("SELECT VAR_INT1, ChildProcessInstanceId FROM QueueDataTable WHERE ProcessInstanceId = 'Loan-1'"));
	}

	@Test
	void doneWorkItemIsRoutedOnIntoTheQueueOfTheNextActivity() throws Exception
	{
		loanProcess("Loan-2");
		// Checked, activity 5, has TargetActivity 3, so the work item moves on to Approve.
		String answer = workItem("Loan-2", 5, 7, "Checked");
		assertTrue(answer.contains("<MainCode>0</MainCode>") && answer.contains("<RetTargetActivity>3</RetTargetActivity>"), answer);
		// It lands in ApproveQueue with Checked as the previous stage, and its WorkInProcessTable
		// row is removed.
		assertEquals("Approve,1,ApproveQueue,Checked;", query("SELECT ActivityName, WorkItemState, Queuename, PreviousStage FROM WorkListTable"
			+ " WHERE ProcessInstanceId = 'Loan-2'"));
		assertEquals("", query("SELECT * FROM WorkInProcessTable WHERE ProcessInstanceId = 'Loan-2'"));
	}

	@Test
	void missingTagsUnknownSessionsAndUnknownWorkItemsAreRefused() throws Exception
	{
		// Without FileDefId the answer is -1000 and names the missing tag.
		String noFileDef = call("NGSGetActivitiesOfFileDef", SESSION);
		assertTrue(noFileDef.contains("<Status>-1000</Status>") && noFileDef.contains("FileDefId"), noFileDef);
		// Unknown session 99 gives -50146 followed by an Error element.
		assertTrue(call("NGSGetLocationTypeList", "<CabinetName>" + DB + "</CabinetName><UserDBId>99</UserDBId>")
			.contains("<Status>-50146</Status><Error>"));
		// Without ProcessInstanceID the status is 400, naming that tag.
		String noInstance = call("WFCreateWorkItemInternal", "<CabinetName>" + DB + "</CabinetName><EngineName>" + DB + "</EngineName>"
			+ "<WorkItemID>1</WorkItemID><ActivityID>3</ActivityID>");
		assertTrue(noInstance.contains("<Status>400</Status>") && noInstance.contains("ProcessInstanceID"), noInstance);
		// For Loan-9, which loanProcess never added, the status is 6.
		assertTrue(workItem("Loan-9", 3, 1, "Approve").contains("<Status>6</Status>"));
	}
}
