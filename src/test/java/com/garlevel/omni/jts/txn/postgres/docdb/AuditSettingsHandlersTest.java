/*
 * Tests the cabinet's user settings, audit trail, system log, reports and cabinet properties
 * through a running transaction server, with each request sent as XML and the answer checked as
 * text. start seeds users, sessions, audit actions, folders, documents and a data-definition
 * table, and only then starts the server. call wraps an option and its body in the envelope every
 * request needs, and file reads the export file whose path an answer names. The tests share one
 * cabinet, so those that change seeded rows put them back in finally blocks. Tests that need a
 * particular setting make it themselves rather than rely on another test having run first.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetHandlers;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The cabinet's user settings, the audit trail, the system log and the reports of a PostgreSQL cabinet as a client
 * meets them, through the transaction server. Sessions made directly: 4701 the Supervisor, 4702 the clerk dora. The
 * actions of the trails are made directly, as no transaction makes them.
 */
class AuditSettingsHandlersTest extends CabinetHandlers
{
	/**
	 * Cabinet database opened for seeding and named in the CabinetName element of every request.
	 */
	static final String DB = "cab_a_audit";
	/**
	 * Session numbers matching the RandomNumber rows seeded in start: 4701 maps to UserIndex 1 and
	 * 4702 to UserIndex 2, dora.
	 */
	static final String SUPERVISOR = "4701", DORA = "4702";

	@BeforeAll
	static void start() throws Exception
	{
		con = WebContext.database(DB);
		// Seed rows that later counts depend on. Document sizes 100 and 50 give the cabinet
		// DataSize of 150. Only document 20 has FTSFlag Y, which gives one FTS'd and one un-FTS'd
		// document. Folder 11 lies under folder 10, which makes the export path /DB/Docs/Sub.
		sql("INSERT INTO PDBUser (UserIndex, UserName) VALUES (2, 'dora');"
			+ "INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (4701, 1, 'client'), (4702, 2, 'client');"
			+ "INSERT INTO PDBAuditAction VALUES (101, 'Folder added', 'F', 'Y', NULL), (102, 'Folder deleted', 'F', 'Y', NULL);"
			+ "INSERT INTO PDBActionLog VALUES (1, 'C', 'User added', 'Y', NULL), (2, 'C', 'User deleted', 'Y', NULL);"
			+ "INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner) VALUES (10, 0, 'Docs', 1), (11, 10, 'Sub', 2);"
			+ "INSERT INTO PDBDocument (DocumentIndex, Name, ParentFolderIndex, Owner, DocumentSize, FTSFlag, DataDefinitionIndex)"
			+ " VALUES (20, 'Letter', 10, 1, 100, 'Y', 5), (21, 'Note', 11, 2, 50, NULL, 5);"
			+ "CREATE TABLE DDT_5 (FoldDocFlag char(1), FoldDocIndex int, Field_7 varchar(50));"
			+ "INSERT INTO DDT_5 VALUES ('D', 20, 'red'), ('D', 21, 'blue')");
		// Port is 24050 plus the process id modulo 50, so it falls in 24050–24099. A pid of 12345
		// gives 12345 % 50 = 45 and port 24095, which keeps parallel runs in separate processes
		// mostly apart.
		serve(DB, 24050 + (int) (ProcessHandle.current().pid() % 50));
	}

	static String call(String session, String option, String body) throws Exception
	{
		// Session and cabinet are placed in the envelope before the body, and only the first
		// element of the array that send returns is used.
		return CabinetServer.send(port, "<" + option + "_Input><Option>" + option + "</Option><CabinetName>" + DB + "</CabinetName><UserDBId>"
			+ session + "</UserDBId>" + body + "</" + option + "_Input>")[0];
	}

	/** The content of the file an answer names in the element tag. */
	static String file(String answer, String tag) throws Exception
	{
		// Without DOTALL the group matches within one line, and being greedy it runs to the last
		// closing tag of that name on that line.
		Matcher name = Pattern.compile("<" + tag + ">(.*)</" + tag + ">").matcher(answer);
		// If the tag is absent, the failure message shows the whole answer instead of a later
		// IOException on a bogus path.
		assertTrue(name.find(), answer);
		return Files.readString(Path.of(name.group(1)));
	}

	@Test
	void userSettingsAreWrittenAndReadBack() throws Exception
	{
		// A set answer echoes the stored value ahead of its status, which the expected text checks
		// in that order.
		assertHas(call(SUPERVISOR, "NGOSetPasswordLength", "<PasswordLength>10</PasswordLength>"), "<PasswordLength>10</PasswordLength><Status>0</Status>");
		assertHas(call(SUPERVISOR, "NGOSetSpecialCharacterCount", "<SpecialCharacterCount>2</SpecialCharacterCount>"), "<Status>0</Status>");
		assertHas(call(SUPERVISOR, "NGOSetLoggedinAttemptCount", "<LoggedinAttemptCount>3</LoggedinAttemptCount>"), "<Status>0</Status>");
		assertHas(call(SUPERVISOR, "NGOSetWarnTimeForPasswordExpiry", "<ExpiryWarnTime>7</ExpiryWarnTime>"), "<Status>0</Status>");
		assertHas(call(SUPERVISOR, "NGOSetPasswordDisableFlag", "<PasswordDisableFlag>Y</PasswordDisableFlag><PasswordDisableTime>90</PasswordDisableTime>"),
			"<Status>0</Status>");
		assertHas(call(SUPERVISOR, "NGOSetDisableIdleUser", "<DisableIdleUser>Y</DisableIdleUser><LoginPeriod>30</LoginPeriod>"), "<Status>0</Status>");
		assertHas(call(SUPERVISOR, "NGOSetDormantWarningTime", "<DormantWarnTime>5</DormantWarnTime><DormantWarnTimeFlag>N</DormantWarnTimeFlag>"),
			"<DormantWarnTime>5</DormantWarnTime><DormantWarnTimeFlag>N</DormantWarnTimeFlag><Status>0</Status>");
		// A DormantWarnTime of 30 is refused with -50074, and the read-back below still shows 5,
		// so the refusal writes nothing.
		assertHas(call(SUPERVISOR, "NGOSetDormantWarningTime", "<DormantWarnTime>30</DormantWarnTime><DormantWarnTimeFlag>N</DormantWarnTimeFlag>"),
			"<Status>-50074</Status>");
		assertHas(call(SUPERVISOR, "NGOChangePasswordHistoryCount", "<PasswordHistoryCount>4</PasswordHistoryCount>"), "<Status>0</Status>");
		// Read by dora rather than the supervisor, which shows that reading needs no special
		// rights. Newlines are stripped so that all the settings compare as one run.
		assertHas(call(DORA, "NGOGetConfigurationInfoForUsers", "").replace("\n", ""), "<PasswordLength>10</PasswordLength>"
			+ "<PasswordHistoryCount>4</PasswordHistoryCount><LoggedinAttemptCount>3</LoggedinAttemptCount><SpecialCharacterCount>2</SpecialCharacterCount>"
			+ "<ExpiryWarnTime>7</ExpiryWarnTime><PasswordDisableFlag>Y</PasswordDisableFlag><PasswordDisableTime>90</PasswordDisableTime>"
			+ "<DisableIdleUser>Y</DisableIdleUser><LoginPeriod>30</LoginPeriod><DormantWarnTime>5</DormantWarnTime><DormantWarnTimeFlag>N</DormantWarnTimeFlag>");

		assertHas(call(SUPERVISOR, "NGOSetAutoPassword", "<AutoPassword>Y</AutoPassword>"), "<AutoPassword>Y</AutoPassword><Status>0</Status>");
		assertHas(call(SUPERVISOR, "NGOSeparateUserGroupPriviledges", "<UserGroupPreviledgeFlag>Y</UserGroupPreviledgeFlag>"), "<Status>0</Status>");
		assertHas(call(DORA, "NGOGetUserGroupPrivilegeFlag", ""), "<UserGroupPreviledgeFlag>Y</UserGroupPreviledgeFlag>");
		// query yields columns joined by commas, with each row ended by ';'.
		assertEquals("Y,Y;", query("SELECT AutoPassword, UserGroupPreviledgeFlag FROM PDBUserConfig"));

		assertHas(call(DORA, "NGOSetPasswordLength", "<PasswordLength>4</PasswordLength>"), "<Error>");
		assertHas(call(DORA, "NGOSetAutoPassword", "<AutoPassword>N</AutoPassword>"), "<Status>-50012</Status>");
		assertHas(call("999", "NGOGetConfigurationInfoForUsers", ""), "<Status>-50146</Status>");
		// After dora's refused changes and the unknown-session read, the length is still 10 and
		// AutoPassword still Y.
		assertEquals("10,Y;", query("SELECT PasswordLen, AutoPassword FROM PDBUserConfig"));
	}

	@Test
	void settingsOfAnUnknownSessionAreRefusedWithItsOneError() throws Exception
	{
		for (String option : new String[] {"NGOSeparateUserGroupPriviledges", "NGOSetDisableIdleUser", "NGOSetPasswordLength",
			"NGOSetSpecialCharacterCount", "NGOSetLoggedinAttemptCount", "NGOSetWarnTimeForPasswordExpiry"})
		{
			String answer = call("999", option, "");
			// Splitting with limit -1 gives one part more than the number of matches, so 2 means
			// the error text appears exactly once.
			assertEquals(2, answer.split("<Error>Session does not exist.</Error>", -1).length, answer);
			// Rules out a second, generic failure status being added next to the session error.
			assertTrue(!answer.contains("<Status>-10"), answer);
		}
	}

	@Test
	void thePasswordSensitivityIsSetInARewrittenTableAndRefusedWithOneStatus() throws Exception
	{
		sql("INSERT INTO PDBLicense (PwdSensitivity) VALUES ('N')");
		try
		{
			// VACUUM FULL rewrites the table just after the insert, and setting the sensitivity
			// must still work on the rewritten table.
			sql("VACUUM FULL PDBLicense");
			assertHas(call(SUPERVISOR, "NGOSetSensitivity", "<Sensitivity>Y</Sensitivity>"), "<Status>0</Status>");
			assertEquals("Y;", query("SELECT PwdSensitivity FROM PDBLicense"));
			String refused = call(DORA, "NGOSetSensitivity", "<Sensitivity>N</Sensitivity>");
			// Two parts from the split means exactly one Status element in the refusal.
			assertEquals(2, refused.split("<Status>", -1).length, refused);
			assertHas(refused, "<Status>-50012</Status>");
		}
		finally
		{
			// Leaves PDBLicense empty again whether or not the assertions passed.
			sql("DELETE FROM PDBLicense");
		}
	}

	@Test
	void logPreferencesAreSetAndReadBack() throws Exception
	{
		assertHas(call(SUPERVISOR, "NGOSetLogPreferences", "<ActionLog><ActionId>102</ActionId><EnableLog>N</EnableLog></ActionLog>"), "<Status>0</Status>");
		// The get answer lists the action with its name and category, followed by a count of 1 for
		// the single requested id.
		assertHas(call(SUPERVISOR, "NGOGetLogPreferences", "<ActionId>102</ActionId>"),
			"<ActionId>102</ActionId><ActionName>Folder deleted</ActionName><Category>F</Category><EnableLog>N</EnableLog>",
			"<NoOfRecordsFetched>1</NoOfRecordsFetched>");
		assertHas(call(SUPERVISOR, "NGOSetSystemLogPreferences", "<ActionLog><ActionId>2</ActionId><EnableLog>N</EnableLog></ActionLog>"),
			"<Status>0</Status>");
		assertHas(call(SUPERVISOR, "NGOGetSystemLogPreferences", "<ActionId>2</ActionId>"),
			"<ActionId>2</ActionId><Category>C</Category><ActionName>User deleted</ActionName><EnableLog>N</EnableLog>");
		// Without privileges, dora is refused reading with -50002 and writing with -50078.
		assertHas(call(DORA, "NGOGetLogPreferences", ""), "<Status>-50002</Status>");
		assertHas(call(DORA, "NGOSetLogPreferences", "<ActionLog><ActionId>102</ActionId><EnableLog>Y</EnableLog></ActionLog>"), "<Status>-50078</Status>");
		// Gives dora a privilege string under which the read succeeds, and the finally block puts
		// back the all-zero string.
		sql("UPDATE PDBUser SET Privileges = '0000000000010000' WHERE UserIndex = 2");
		try
		{
			assertHas(call(DORA, "NGOGetLogPreferences", "<ActionId>101</ActionId>"), "<Status>0</Status>", "<ActionName>Folder added</ActionName>");
		}
		finally
		{
			sql("UPDATE PDBUser SET Privileges = '0000000000000000' WHERE UserIndex = 2");
		}
	}

	@Test
	void logPreferencesOfAnUnknownSessionAreRefusedWithAStatus() throws Exception
	{
		// Even a refused session answer keeps the Option element ahead of the Status and the
		// Error.
		assertHas(call("999", "NGOGetLogPreferences", ""), "<Option>NGOGetLogPreferences</Option><Status>-50146</Status><Error>");
		assertHas(call("999", "NGOGetSystemLogPreferences", ""), "<Option>NGOGetSystemLogPreferences</Option><Status>-50146</Status><Error>");
	}

	@Test
	void theAuditTrailIsWrittenFetchedExportedAndPurged() throws Exception
	{
		// The update runs before the insert, so actions 101 and 102 become Y while 103 is added
		// afterwards with N, making 103 the one action that goes unrecorded.
		sql("UPDATE PDBAuditAction SET EnableLog = CASE ActionId WHEN 103 THEN 'N' ELSE 'Y' END;"
			+ "INSERT INTO PDBAuditAction VALUES (103, 'Folder moved', 'F', 'N', NULL)");
		// Template with the action id and the comment as placeholders; every entry targets folder
		// 11.
		String entry = "<ActionId>%d</ActionId><Category>F</Category><ActiveObjectId>11</ActiveObjectId><ActiveObjectType>F</ActiveObjectType>"
			+ "<Comment>%s</Comment>";
		assertHas(call(DORA, "NGOGenerateAuditTrail", String.format(entry, 101, "made")), "<Status>0</Status>");
		assertHas(call(DORA, "NGOGenerateAuditTrail", String.format(entry, 103, "moved")), "<Status>0</Status>");
		assertHas(call(SUPERVISOR, "NGOGenerateAuditTrail", String.format(entry, 102, "gone")), "<Status>0</Status>");

		// Entries for object 11 are 101 by dora and 102 by the supervisor, because 103 is
		// disabled. The total is therefore 2, and a page of one returns 101 with its comment and
		// user.
		String first = call(DORA, "NGOFetchAuditTrail", "<ObjectIndex>11</ObjectIndex><NoOfRecordsToFetch>1</NoOfRecordsToFetch>");
		assertHas(first, "<ActionId>101</ActionId><Category>F</Category><ActiveObjectId>11</ActiveObjectId><ActiveObjectType>F</ActiveObjectType>"
			+ "<ActiveObjectName>Sub</ActiveObjectName>", "<Comment>made</Comment>", "<UserName>dora</UserName>",
			"<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>2</TotalNoOfRecords>");
		// DOTALL lets the pattern span the answer's lines; the capture is the audit log id used as
		// the paging position.
		String id = first.replaceAll("(?s).*<AuditLogId>(\\d+)</AuditLogId>.*", "$1");
		// Fetching after the first entry leaves only the supervisor's 102 entry, so the total
		// drops to 1.
		assertHas(call(DORA, "NGOFetchAuditTrail", "<ObjectIndex>11</ObjectIndex><AuditLogIndex>" + id + "</AuditLogIndex>"
			+ "<NoOfRecordsToFetch>5</NoOfRecordsToFetch>"), "<Comment>gone</Comment>", "<TotalNoOfRecords>1</TotalNoOfRecords>");

		String export = call(SUPERVISOR, "NGOExportAuditTrail", "<ObjectId>11</ObjectId>");
		assertHas(file(export, "AuditReportFileName"), "\"101\",\"Folder added\",\"dora\",\"Folder\",\"Folder\",\"11\",\"Sub\",\"/" + DB
			+ "/Docs/Sub\",,,,,\"made\",");
		// DisplayCount Y returns the number of rows the export would hold, 2 here, in a Count
		// element.
		assertHas(call(SUPERVISOR, "NGOExportAuditTrail", "<ObjectId>11</ObjectId><DisplayCount>Y</DisplayCount>"), "<Count>2</Count>");

		assertHas(call(DORA, "NGOPurgeAuditTrail", "<ActionId>101</ActionId>"), "<Status>-50002</Status>");
		assertHas(call(SUPERVISOR, "NGOPurgeAuditTrail", "<ActionId>101</ActionId>"), "<Status>0</Status>");
		// Dora's purge is refused and the supervisor's removes action 101, so only 102 remains for
		// object 11.
		assertEquals("102;", query("SELECT ActionId FROM PDBNewAuditTrail_Table WHERE ActiveObjectId = 11"));
	}

	@Test
	void anExportedCommentKeepsItsDoubleQuotes() throws Exception
	{
		// Enables 101 here, because this test can run before the trail test that sets it.
		sql("UPDATE PDBAuditAction SET EnableLog = 'Y' WHERE ActionId = 101");
		assertHas(call(SUPERVISOR, "NGOGenerateAuditTrail", "<ActionId>101</ActionId><Category>F</Category><ActiveObjectId>10</ActiveObjectId>"
			+ "<ActiveObjectType>F</ActiveObjectType><Comment>the \"final\" copy</Comment>"), "<Status>0</Status>");
		// CSV export doubles each double quote inside a quoted field.
		assertHas(file(call(SUPERVISOR, "NGOExportAuditTrail", "<ObjectId>10</ObjectId>"), "AuditReportFileName"), ",\"the \"\"final\"\" copy\",");
	}

	@Test
	void theSystemLogIsFetchedExportedAndPurged() throws Exception
	{
		// Rows 901 and 902 are by user 1 and row 903 by dora; 901 and 903 use action log 1, and
		// 902 uses action log 2.
		sql("INSERT INTO PDBAuditTrail (ActionId, ActionLogId, UserIndex, UserName, ObjectType, ObjectIndex, ObjectName) VALUES"
			+ " (901, 1, 1, 'Supervisor', 'U', 2, 'dora'), (902, 2, 1, 'Supervisor', 'F', 11, 'Sub'), (903, 1, 2, 'dora', 'D', 21, 'Note')");
		// User 1 has two entries, 901 and 902, so a page of one with TotalCountFlag returns 901
		// and a total of 2.
		String page = call(SUPERVISOR, "NGOFetchLog", "<GroupUserIndex>1</GroupUserIndex><GroupUserFlag>U</GroupUserFlag>"
			+ "<NoOfRecordsToFetch>1</NoOfRecordsToFetch><TotalCountFlag>Y</TotalCountFlag>");
		assertHas(page, "<ActionId>901</ActionId><ActionLogId>1</ActionLogId><ObjectIndex>2</ObjectIndex><ObjectType>U</ObjectType>"
			+ "<ObjectName>dora</ObjectName>", "<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>2</TotalNoOfRecords>");
		// Entry 902 is on folder 11 and 903 on document 21 inside 11, both within folder 10's
		// tree. Starting after 902 leaves only 903.
		assertHas(call(SUPERVISOR, "NGOFetchLog", "<FolderIndex>10</FolderIndex><IncludeSubFolders>Y</IncludeSubFolders><PreviousActionIndex>902"
			+ "</PreviousActionIndex><NoOfRecordsToFetch>5</NoOfRecordsToFetch>"), "<ActionId>903</ActionId>", "<TotalNoOfRecords>1</TotalNoOfRecords>");
		assertHas(call(DORA, "NGOFetchLog", "<NoOfRecordsToFetch>5</NoOfRecordsToFetch>"), "<Status>-50002</Status>");

		// Exporting action log 2 yields row 902, with the action name taken from PDBActionLog.
		String export = call(SUPERVISOR, "NGOExportSystemAuditTrail", "<ActionId>2</ActionId>");
		assertHas(file(export, "SystemAuditReportFileName"), "\"902\",\"2\",\"User deleted\",\"Supervisor\",\"F\",\"11\",\"Sub\",");

		assertHas(call(DORA, "NGOPurgeLog", "<ActionLogId>1</ActionLogId>"), "<Status>-50002</Status>");
		// Purging action log 1 for user 2 removes only 903, because 901 is also log 1 but belongs
		// to user 1. That leaves 901 and 902.
		assertHas(call(SUPERVISOR, "NGOPurgeLog", "<ActionLogId>1</ActionLogId><GroupUserIndex>2</GroupUserIndex><GroupUserFlag>U</GroupUserFlag>"),
			"<Status>0</Status>");
		assertEquals("901;902;", query("SELECT ActionId FROM PDBAuditTrail WHERE ActionId > 900 ORDER BY 1"));
	}

	@Test
	void aSystemLogEntryWithoutObjectTypeOrNameIsFetchedWithoutThem() throws Exception
	{
		sql("INSERT INTO PDBAuditTrail (ActionId, ActionLogId, UserIndex, UserName, ObjectType, ObjectIndex, ObjectName) VALUES"
			+ " (861, 2, 2, 'dora', NULL, 77, NULL)");
		// A NULL type comes back as 0 and a NULL name as an empty element.
		assertHas(call(SUPERVISOR, "NGOFetchLog", "<ObjectIndex>77</ObjectIndex><NoOfRecordsToFetch>5</NoOfRecordsToFetch>"),
			"<ObjectIndex>77</ObjectIndex><ObjectType>0</ObjectType><ObjectName></ObjectName>");
	}

	@Test
	void aSystemLogExportDoublesTheQuotesOfItsValues() throws Exception
	{
		// Adds action log 3 so that the export below holds only the row with the quoted name.
		sql("INSERT INTO PDBActionLog VALUES (3, 'C', 'User renamed', 'Y', NULL);"
			+ "INSERT INTO PDBAuditTrail (ActionId, ActionLogId, UserIndex, UserName, ObjectType, ObjectIndex, ObjectName) VALUES"
			+ " (851, 3, 2, 'dora', 'U', 2, 'dora \"the clerk\"')");
		String export = call(SUPERVISOR, "NGOExportSystemAuditTrail", "<ActionId>3</ActionId>");
		assertHas(file(export, "SystemAuditReportFileName"), "\"851\",\"3\",\"User renamed\",\"dora\",\"U\",\"2\",\"dora \"\"the clerk\"\"\",");
	}

	@Test
	void exportsAreNamedByTheRealMonthAndKeptApart() throws Exception
	{
		java.time.LocalDate today = java.time.LocalDate.now();
		// Year, month and day without leading zeros, each followed by '-', as the file names use
		// them.
		String day = today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth() + "-";
		// Each entry holds the option, its body, the answer tag naming the file, and the file name
		// prefix.
		for(String[] export : new String[][] {{"NGOExportSystemAuditTrail", "<ActionId>2</ActionId>", "SystemAuditReportFileName", "SystemAuditTrail_"},
			{"NGOExportAuditTrail", "<ObjectId>11</ObjectId>", "AuditReportFileName", "Audit_Report_"}})
		{
			String tag = "(?s).*<" + export[2] + ">(.*)</" + export[2] + ">.*";
			String first = call(SUPERVISOR, export[0], export[1]).replaceAll(tag, "$1");
			String second = call(SUPERVISOR, export[0], export[1]).replaceAll(tag, "$1");
			assertHas(first, export[3] + day);
			// Two exports made back to back must get different file names, so the second does not
			// overwrite the first.
			assertTrue(!first.equals(second), second);
		}
	}

	@Test
	void reportsCountTheCabinetItsFoldersAndRequests() throws Exception
	{
		// The seed gives 2 folders, 2 documents, 2 users and 100 + 50 = 150 bytes of data.
		assertHas(call(SUPERVISOR, "NGOGetCabinetReport", ""), "<NoOfFolders>2</NoOfFolders><NoOfDocuments>2</NoOfDocuments>",
			"<NoOfUsers>2</NoOfUsers>", "<DataSize>150</DataSize>");
		assertHas(call(SUPERVISOR, "NGOGetCabinetReport", "<FTSInfoFlag>Y</FTSInfoFlag>"),
			"<NoOfFTSedDocuments>1</NoOfFTSedDocuments><TotalNoOfDocuments>2</TotalNoOfDocuments><NoOfUnftsedDocuments>1</NoOfUnftsedDocuments>");
		assertHas(call(DORA, "NGOGetCabinetReport", ""), "<Status>-50002</Status>");
		// Folder 10 has one subfolder and, counting its subtree, documents 20 and 21 and data
		// definition 5.
		assertHas(call(SUPERVISOR, "NGOGetFolderReport", "<FolderIndex>10</FolderIndex>"),
			"<NoOfFolders>1</NoOfFolders><NoOfDocuments>2</NoOfDocuments><NoOfDataDefinitions>1</NoOfDataDefinitions>", "<NoOfUsers>2</NoOfUsers>");
		assertHas(call(DORA, "NGOGetFolderReport", "<FolderIndex>10</FolderIndex>"), "<Status>-50002</Status>");
		assertHas(call(SUPERVISOR, "NGOGetFolderReport", "<FolderIndex>99</FolderIndex>"), "<Status>-50074</Status>");

		// Documents under folder 10 including subfolders are 20 and 21. The file lists them with
		// their parent folders and owner names.
		String report = call(SUPERVISOR, "NGOGenerateReport", "<ObjectType>D</ObjectType><LookInFolder>10</LookInFolder><IncludeSubFolder>Y</IncludeSubFolder>");
		assertHas(report, "<NoOfRecordsFetched>2</NoOfRecordsFetched>");
		assertHas(file(report, "ReportFileName"), "\"D\",\"20\",\"Letter\",\"10\",\"Supervisor\",", "\"D\",\"21\",\"Note\",\"11\",\"dora\",");
		// Summary rows count only direct children: folder 10 holds subfolder 11 and document 20.
		assertHas(call(SUPERVISOR, "NGOGenerateSummaryReport", "<LookInFolder>10</LookInFolder>"), "<Rows><folderindex>10</folderindex>"
			+ "<foldername>Docs</foldername><nooffolders>1</nooffolders><noofdocuments>1</noofdocuments></Rows>");
		// Field 7 of data definition 5 equals 'red' only for document 20, so the count is 1.
		assertHas(call(SUPERVISOR, "NGOGetCustomReport", "<ReportType>DDFCR</ReportType><ReportDistribution>T</ReportDistribution><DataDefCriterion>"
			+ "<DataDefCriteria><DataDefIndex>5</DataDefIndex><IndexId>7</IndexId><IndexValue>red</IndexValue></DataDefCriteria></DataDefCriterion>"),
			"<DataDefIndex>5</DataDefIndex><IndexId>7</IndexId><IndexValue>red</IndexValue><Count>1</Count>");
		assertHas(call(SUPERVISOR, "NGOGetCustomReport", "<ReportType>NODDF</ReportType><LookInFolder>11</LookInFolder>"), "<Count>1</Count>");

		// One pending request and one in state A. The stored UserName 'erik' differs from user 1's
		// name.
		sql("INSERT INTO PDBMakerCheckerInfo (ActionId, OperationId, MakerId, Status, UserName) VALUES (801, 1, 1, 'P', 'erik'), (802, 3, 2, 'A', 'x')");
		String requests = call(SUPERVISOR, "NGOGenerateMakerCheckerReport", "<StateList>'P'</StateList>");
		// The maker name comes from the user table, Supervisor, rather than the UserName stored on
		// the request.
		assertHas(requests, "<actionid>801</actionid><operationid>1</operationid><makerid>1</makerid><makername>Supervisor</makername>");
		assertTrue(!requests.contains("802"), requests);
	}

	@Test
	void aReportDoublesTheQuotesOfItsValues() throws Exception
	{
		sql("UPDATE PDBDocument SET Name = 'Letter \"A\"' WHERE DocumentIndex = 20");
		try
		{
			assertHas(file(call(SUPERVISOR, "NGOGenerateReport", "<ObjectType>D</ObjectType><LookInFolder>10</LookInFolder>"), "ReportFileName"),
				"\"D\",\"20\",\"Letter \"\"A\"\"\",\"10\",");
		}
		finally
		{
			// Restores the name that other tests' expected report lines contain.
			sql("UPDATE PDBDocument SET Name = 'Letter' WHERE DocumentIndex = 20");
		}
	}

	@Test
	void aReportFileIsNamedByTheDayItIsMade() throws Exception
	{
		// The day is taken before the call so it can be compared after it.
		LocalDate day = LocalDate.now();
		String report = call(SUPERVISOR, "NGOGenerateReport", "<ObjectType>F</ObjectType>");
		// The second condition lets the test pass if the date changed during the call, so a run
		// across midnight does not fail.
		assertTrue(report.contains("Omni_Report_" + day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth() + "-")
			|| !day.equals(LocalDate.now()), report);
	}

	@Test
	void theCabinetsPropertiesAreChangedBySupervisors() throws Exception
	{
		// The change answer returns the status followed by the full cabinet block with the new
		// values.
		assertHas(call(SUPERVISOR, "NGOChangeCabinetProperty", "<VersionFlag>Y</VersionFlag><SecurityLevel>2</SecurityLevel>"
			+ "<FTSDatabasePath>/fts</FTSDatabasePath>"), "<Status>0</Status><Cabinet>\n<CabinetName>" + DB + "</CabinetName><CabinetType>N"
			+ "</CabinetType><SecurityLevel>2</SecurityLevel><VersionFlag>Y</VersionFlag>", "<FTSDatabasePath>/fts</FTSDatabasePath>");
		assertHas(call(DORA, "NGOGetCabinetProperty", ""), "<VersionFlag>Y</VersionFlag><SecurityLevel>2</SecurityLevel><FTSDatabasePath>/fts</FTSDatabasePath>");
		assertHas(call(DORA, "NGOChangeCabinetProperty", "<SecurityLevel>0</SecurityLevel>"), "<Status>-50002</Status>");
		assertHas(call("999", "NGOChangeCabinetProperty", "<SecurityLevel>0</SecurityLevel>"), "<Status>-50146</Status>");
		// Dora's and the unknown session's refusals left the level at 2.
		assertEquals("2;", query("SELECT SecurityLevel FROM PDBCabinet"));
	}
}
