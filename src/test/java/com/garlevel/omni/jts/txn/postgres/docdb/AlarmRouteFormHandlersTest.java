/*
 * Each test sends option requests through call, which adds the cabinet and session tags and checks
 * that the answer closes its root element. The test then checks answer fragments and, through
 * query, the rows left in the tables. start must run first: it sets con, makes user 5 and two
 * sessions, and stores the folder and document indexes that later requests use. All tests share
 * one database, so tests that expect exact row counts delete what they add, several of them in
 * finally blocks. New indexes are read back from answers with regular expressions rather than
 * assumed.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetHandlers;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The postgres handlers of alarms, reminders, diverts, address lists, routes, forms, services and tracking, through
 * the transaction server on a cabinet made from cabinet.sql. Sessions made directly: 4501 for Supervisor, 4505 for
 * ann (user 5, no supervisor). Folder Reports holds document Report.pdf.
 */
class AlarmRouteFormHandlersTest extends CabinetHandlers
{
	static final String DB = "cab_f_test";
	/**
	 * These hold the indexes of folder Reports and of document Report.pdf, filled by start from
	 * the RETURNING rows and used as object ids in alarms, reminders and tracking.
	 */
	static int folder, document;

	@BeforeAll
	static void start() throws Exception
	{
		con = WebContext.database(DB);
		// User 5 is ann. Session 4501 belongs to user 1, the Supervisor, and 4505 to ann, whose
		// requests bring out the -50002 refusals on others' objects.
		sql("INSERT INTO PDBUser (UserIndex, UserName) VALUES (5, 'ann');"
			+ "INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (4501, 1, 'client'), (4505, 5, 'client')");
		// query ends each row with ';', which is stripped before parsing; for example, "12;" gives
		// 12. The document is then made inside this folder.
		folder = Integer.parseInt(query("INSERT INTO PDBFolder (ParentFolderIndex, Name, Owner) VALUES (0, 'Reports', 1) RETURNING FolderIndex").replace(";", ""));
		document = Integer.parseInt(query("INSERT INTO PDBDocument (Name, ParentFolderIndex, Owner, DocumentType) VALUES ('Report.pdf', "
			+ folder + ", 1, 'N') RETURNING DocumentIndex").replace(";", ""));
		// The port is 24500 plus the process id modulo 90, so from 24500 to 24589; for example,
		// pid 1000 gives 24510.
		serve(DB, 24500 + (int) (ProcessHandle.current().pid() % 90));
	}

	/** The answer to the option with that body, sent in the session. */
	static String call(int session, String option, String body) throws Exception
	{
		// The body is wrapped with Option, CabinetName and UserDBId inside the option's _Input
		// element, so tags() output can be passed directly.
		String answer = CabinetServer.send(port, "<" + option + "_Input><Option>" + option + "</Option><CabinetName>" + DB
			+ "</CabinetName><UserDBId>" + session + "</UserDBId>" + body + "</" + option + "_Input>")[0];
		// The regex takes the element name after the XML declaration, and the answer must end with
		// its closing tag; <?xml ...?><A_Output>...</A_Output> passes. An answer without a
		// declaration is left unchanged by replaceAll and fails. (?s) lets .* cross newlines.
		assertTrue(answer.endsWith("</" + answer.replaceAll("(?s)<\\?xml[^>]*><(\\w+)>.*", "$1") + ">"), answer);
		return answer;
	}

	static String call(String option, String body) throws Exception
	{
		// Uses the Supervisor's session 4501.
		return call(4501, option, body);
	}

	static String tags(String... tagsAndValues)
	{
		StringBuilder xml = new StringBuilder();
		// Names and values are read in pairs: tags("A", "1", "B", "2") gives <A>1</A><B>2</B>.
		// Values are not escaped, and an odd count throws ArrayIndexOutOfBoundsException at i + 1.
		for (int i = 0; i < tagsAndValues.length; i += 2)
			xml.append("<").append(tagsAndValues[i]).append(">").append(tagsAndValues[i + 1]).append("</").append(tagsAndValues[i]).append(">");
		return xml.toString();
	}

	@Test
	void alarmsAreSetListedCountedAndFoundForMail() throws Exception
	{
		// Three alarms go in: one on folder Reports with action 4, one on user ann for user 5 with
		// GenerateAlarm Y, and one on document 999, which has no row.
		String set = call("NGOSetAlarms", "<Alarm>" + tags("Alarmtype", "A", "ObjectType", "F", "ObjectId", "" + folder, "ActionType", "4",
			"Comment", "watch") + "</Alarm><Alarm>" + tags("ObjectType", "U", "ObjectId", "5", "UserIndex", "5", "ActionType", "16",
			"GenerateAlarm", "Y") + "</Alarm><Alarm>" + tags("ObjectType", "D", "ObjectId", "999", "ActionType", "2") + "</Alarm>");
		// Alarms sent without GenerateAlarm show N. The document 999 alarm still comes back, with
		// an empty ObjectName, set for Supervisor.
		assertHas(set, "<Status>0</Status><SuccessAlarms>", "<ObjectName>Reports</ObjectName><UserIndex>1</UserIndex><ActionType>4</ActionType>"
			+ "<AlarmGenerated>N</AlarmGenerated>", "<ObjectName>ann</ObjectName><UserIndex>5</UserIndex><ActionType>16</ActionType>"
			+ "<AlarmGenerated>Y</AlarmGenerated>", "<UserName>Supervisor</UserName>", "<Alarms>\n<Alarm>\n<AlarmType>", "<ObjectType>D</ObjectType>"
			+ "<ObjectId>999</ObjectId><UserIndex>1</UserIndex><ActionType>2</ActionType><ObjectName></ObjectName><SetForUser>Supervisor</SetForUser>");

		// Among Supervisor's folder alarms only the Reports one is returned.
		String mine = call("NGOGetAlarms", tags("ObjectType", "F"));
		assertHas(mine, "<AlarmType>A</AlarmType><ObjectType>F</ObjectType><ObjectId>" + folder + "</ObjectId>", "<Comment>watch</Comment>");
		// The number of parts of split("<Alarm>"), less one, is the number of Alarm tags, here
		// exactly one.
		assertEquals(1, mine.split("<Alarm>").length - 1, mine);
		// Looking up by object type, index and action finds the alarm set for ann.
		assertHas(call("NGOGetAlarmsForMail", tags("ObjectType", "U", "ObjectIndex", "5", "ActionType", "16")), "<SetForUser>ann</SetForUser>");
		// The generated alarm on a user object is counted once, and no reminders are counted.
		assertHas(call("NGOGetAlarmReminderCount", tags("AlarmGenerated", "Y", "ObjectType", "U")), "<AlarmCount>1</AlarmCount><ReminderCount>0</ReminderCount>");
		// In ann's session the alarm set for her is counted. With CountType A a closing tag
		// follows AlarmCount directly, so no ReminderCount is sent.
		assertHas(call(4505, "NGOGetAlarmReminderCount", tags("CountType", "A")), "<Status>0</Status><AlarmCount>1</AlarmCount></");
		// ann may not read user 1's alarms.
		assertHas(call(4505, "NGOGetAlarms", tags("UserIndex", "1")), "<Status>-50002</Status>");
	}

	@Test
	void anAlarmDeletionThatFailsKeepsItsOwnCode() throws Exception
	{
		// A non-numeric AlarmIndex fails with -1003 from the deletion itself.
		assertHas(call("NGODeleteAlarms", tags("AlarmIndex", "first")), "<Status>-1003</Status>");
	}

	@Test
	void pendingRemindersShowAGlobalIndexWithoutTypeAsWellFormedXml() throws Exception
	{
		// Global index 96 is made without a type and given the value urgent for the document; the
		// reminder listing must still show it, with IndexType 0.
		sql("INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldLength) VALUES (96, 'Tag', 0);"
			+ "INSERT INTO PDBStringGlobalIndex VALUES (96, " + document + ", 'D', 'urgent')");
		assertHas(call("NGOSetReminder", "<Reminder>" + tags("DocumentIndex", "" + document, "ReminderDateTime", "2026-01-02 10:00:00",
			"ReminderType", "D") + "</Reminder>"), "<Status>0</Status>");
		// The reminder falls before CurrentDateTime, and DataAlsoFlag Y brings the document's
		// index values into the answer.
		String due = call("NGOGetPendingReminders", tags("CurrentDateTime", "2026-02-01 00:00:00", "NoOfRecordsToFetch", "10", "DataAlsoFlag", "Y"));
		// Rows are removed before asserting, so even a failure leaves no reminder for
		// remindersAreFoundForMail, which counts them exactly.
		sql("DELETE FROM PDBReminder; DELETE FROM PDBStringGlobalIndex WHERE DataFieldIndex = 96");
		assertHas(due, "<IndexName>Tag</IndexName><IndexType>0</IndexType><IndexLength>0</IndexLength><IndexFlag>0</IndexFlag>"
			+ "<IndexValue>urgent</IndexValue>");
	}

	@Test
	void remindersAreSetChangedAndDeleted() throws Exception
	{
		// Two reminders go in: one on the document with MailFlag Y, and one message for ann.
		String set = call("NGOSetReminder", "<Reminders><Reminder>" + tags("DocumentIndex", "" + document, "ReminderDateTime", "2026-01-02 10:00:00",
			"Comment", "read it", "ReminderType", "D", "MailFlag", "Y") + "</Reminder><Reminder>" + tags("UserIndex", "5", "ReminderDateTime",
			"2026-03-04 05:06:07", "ReminderType", "M") + "</Reminder></Reminders>");
		assertHas(set, "<Status>0</Status>", "<ReminderDateTime>2026-01-02 10:00:00</ReminderDateTime>");
		// The lazy .*? stops at the first ReminderIndex, and the greedy .* on the next line at the
		// last, giving the two reminders in answer order.
		String first = set.replaceAll("(?s).*?<ReminderIndex>(\\d+)</ReminderIndex>.*", "$1");
		String second = set.replaceAll("(?s).*<ReminderIndex>(\\d+)</ReminderIndex>.*", "$1");

		// Only Comment is sent; MailFlag Y, the owner and the document are kept.
		assertHas(call("NGOModifyReminder", "<Reminder>" + tags("ReminderIndex", first, "Comment", "read it now") + "</Reminder>"),
			"<Status>0</Status><Reminder>\n<ReminderIndex>" + first + "</ReminderIndex><UserIndex>1</UserIndex><DocumentIndex>" + document
			+ "</DocumentIndex><DocumentName>Report.pdf</DocumentName>", "<Comment>read it now</Comment>", "<MailFlag>Y</MailFlag>");
		// The Ext request moves the second reminder onto folder Reports, and the answer names the
		// folder and owner ann.
		assertHas(call("NGOModifyReminderExt", "<Reminder>" + tags("ReminderIndex", second, "ObjectIndex", "" + folder, "ObjectType", "F", "FaxFlag", "Y")
			+ "</Reminder>"), "<FolderIndex>" + folder + "</FolderIndex><FolderName>Reports</FolderName>", "<FaxFlag>Y</FaxFlag><UserName>ann</UserName>");
		// The second reminder never had a comment, so it reads null, and its object type is now F.
		assertEquals(first + ",read it now,D;" + second + ",null,F;", query("SELECT ReminderIndex, Comment, ObjectType FROM PDBReminder ORDER BY 1"));

		// One entry deletes by document and the other by reminder index; together they remove both
		// reminders.
		assertHas(call("NGODeleteReminderExt", "<Reminder>" + tags("DocumentIndex", "" + document) + "</Reminder><Reminder>" + tags("ReminderIndex", second)
			+ "</Reminder>"), "<Status>0</Status>");
		assertEquals("", query("SELECT * FROM PDBReminder"));
	}

	@Test
	void remindersOfOthersUnknownUsersAndMissingFieldsAreRefused() throws Exception
	{
		// This message reminder body is reused by the refusals below.
		String message = tags("ReminderDateTime", "2026-01-01", "ReminderType", "M");
		// ann may not set a reminder for user 1 (-50002). Supervisor is refused for unknown user
		// 77 (-50003), and for unknown document 999 or a reminder without a date (-50074).
		assertHas(call(4505, "NGOSetReminder", "<Reminder>" + tags("UserIndex", "1") + message + "</Reminder>"), "<Status>-50002</Status>");
		assertHas(call("NGOSetReminder", "<Reminder>" + tags("UserIndex", "77") + message + "</Reminder>"), "<Status>-50003</Status>");
		assertHas(call("NGOSetReminder", "<Reminder>" + tags("DocumentIndex", "999") + message + "</Reminder>"), "<Status>-50074</Status>");
		assertHas(call("NGOSetReminder", "<Reminder>" + tags("ReminderType", "M") + "</Reminder>"), "<Status>-50074</Status>");
		// Unknown reminder 999, and a deletion naming neither reminder nor document, also give
		// -50074.
		assertHas(call("NGOModifyReminderExt", "<Reminder>" + tags("ReminderIndex", "999") + "</Reminder>"), "<Status>-50074</Status>");
		assertHas(call("NGODeleteReminderExt", "<Reminder>" + tags("ReminderType", "M") + "</Reminder>"), "<Status>-50074</Status>");
		// Session 99 has no connection row, so the answer is -50146.
		assertHas(call(99, "NGOSetReminder", "<Reminder>" + message + "</Reminder>"), "<Status>-50146</Status>");
	}

	@Test
	void divertsAreSetReadAndDeleted() throws Exception
	{
		// This diverts data def 3 from user 1 to ann with a duration; FromDate has no time part.
		assertHas(call("NGOSetDivert", tags("DataDefIndex", "3", "DivertedUserIndex", "5", "DurationFlag", "Y", "FromDate", "2026-01-01",
			"ToDate", "2026-02-01 12:00:00", "LeaveCopy", "Y", "InformByEmail", "Y")), "<Status>0</Status>");
		// FromDate comes back with 00:00:00 added, and Confidential, which was not sent, is empty.
		assertHas(call("NGOGetDivert", tags("UserIndex", "1")), "<DivertAction>\n<DataDefIndex>3</DataDefIndex><UserIndex>1</UserIndex>"
			+ "<DivertedUserIndex>5</DivertedUserIndex><DurationFlag>Y</DurationFlag><FromDate>2026-01-01 00:00:00</FromDate>"
			+ "<ToDate>2026-02-01 12:00:00</ToDate><LeaveCopy>Y</LeaveCopy><Confidential></Confidential><InformByEmail>Y</InformByEmail>");
		// ann may not set user 1's divert (-50002), and unknown user 77 cannot be the target
		// (-50003).
		assertHas(call(4505, "NGOSetDivert", tags("UserIndex", "1", "DivertedUserIndex", "5")), "<Status>-50002</Status>");
		assertHas(call("NGOSetDivert", tags("DivertedUserIndex", "77")), "<Status>-50003</Status>");

		// Deleting by user and data def empties PDBDivertAction.
		assertHas(call("NGODeleteDivert", tags("UserIndex", "1", "DataDefIndex", "3")), "<Status>0</Status>");
		assertEquals("", query("SELECT * FROM PDBDivertAction"));
	}

	static String member(String type, String index, String name)
	{
		return tags("ObjectType", type, "ObjectIndex", index, "ObjectName", name);
	}

	@Test
	void addressListsAndTheirMembersAreKept() throws Exception
	{
		// Team starts with Supervisor; Readers starts empty.
		String added = call("NGOAddAddressLists", "<AddressListMembers><ListName>Team</ListName><User>" + member("U", "1", "Supervisor")
			+ "</User></AddressListMembers><AddressListMembers><ListName>Readers</ListName></AddressListMembers>");
		assertHas(added, "<Status>0</Status><AddressLists>", "<ListName>Team</ListName>", "<ListName>Readers</ListName>");
		// Each list's index is taken from the ListIndex element right before that list's name.
		String team = added.replaceAll("(?s).*<ListIndex>(\\d+)</ListIndex><ListName>Team.*", "$1");
		String readers = added.replaceAll("(?s).*<ListIndex>(\\d+)</ListIndex><ListName>Readers.*", "$1");

		// Supervisor is sent again for Team together with an E member, and ann is sent for
		// Readers.
		call("NGOAddMembersToLists", "<AddressListMembers>" + tags("ListIndex", team) + "<Member>" + member("U", "1", "Supervisor") + "</Member><Member>"
			+ member("E", "", "ann@x") + "</Member></AddressListMembers><AddressListMembers>" + tags("ListIndex", readers) + "<Member>"
			+ member("U", "5", "ann") + "</Member></AddressListMembers>");
		String members = call("NGOGetMembersOfLists", "<AddressList>" + tags("ListIndex", readers) + "</AddressList><AddressList>"
			+ tags("ListIndex", team) + "</AddressList>" + tags("OrderBy", "3"));
		// Team ends with two members, the E member numbered 2, so the repeated Supervisor is not
		// stored twice; the single Team row left after the deletion below confirms it.
		assertHas(members, "<ListName>Readers</ListName><Members>\n<Member>\n<ObjectType>U</ObjectType><ObjectIndex>5</ObjectIndex>"
			+ "<ObjectOrderNo>1</ObjectOrderNo><ObjectName>ann</ObjectName></Member>\n</Members>\n<NoOfRecordsFetched>1</NoOfRecordsFetched>",
			"<ListName>Team</ListName>", "<ObjectType>E</ObjectType><ObjectIndex></ObjectIndex><ObjectOrderNo>2</ObjectOrderNo>",
			"<NoOfRecordsFetched>2</NoOfRecordsFetched>");

		// Deletion names members inside one Members element per list.
		call("NGODeleteMembersFromLists", "<AddressListMembers>" + tags("ListIndex", team) + "<Members>" + member("E", "", "ann@x")
			+ "</Members></AddressListMembers><AddressListMembers>" + tags("ListIndex", readers) + "<Members>" + member("U", "5", "ann")
			+ "</Members></AddressListMembers>");
		// Only Team's Supervisor row remains.
		assertEquals(team + ",U,1;", query("SELECT ListIndex, ObjectType, ObjectIndex FROM PDBAddressListMember"));

		// Readers is renamed Friends and given ann.
		assertHas(call("NGOModifyAddressLists", "<AddressListMembers>" + tags("ListIndex", readers, "ListName", "Friends") + "<User>" + member("U", "5", "ann")
			+ "</User></AddressListMembers>"), "<Status>0</Status>");
		// With SortOrder D, Team comes before Friends.
		assertHas(call("NGOGetAddressLists", tags("OrderBy", "2", "SortOrder", "D")), "<ListName>Team</ListName></AddressList>\n<AddressList>\n"
			+ "<ListIndex>" + readers + "</ListIndex><ListName>Friends</ListName>");
		assertHas(call("NGODeleteAddressLists", "<AddressList>" + tags("ListIndex", team) + "</AddressList><AddressList>" + tags("ListIndex", readers)
			+ "</AddressList>"), "<Status>0</Status>");
		// Deleting both lists leaves no member rows either.
		assertEquals("", query("SELECT * FROM PDBAddressList") + query("SELECT * FROM PDBAddressListMember"));
	}

	@Test
	void addressListsOfOthersUnknownOnesAndTakenNamesAreRefused() throws Exception
	{
		// ann's own list Mine; its index is kept for the members check below.
		String mine = call(4505, "NGOAddAddressLists", "<AddressListMembers><ListName>Mine</ListName></AddressListMembers>")
			.replaceAll("(?s).*<ListIndex>(\\d+)</ListIndex>.*", "$1");
		// A second Mine for ann is refused with -50243, and an empty name with -50074.
		assertHas(call(4505, "NGOAddAddressLists", "<AddressListMembers><ListName>Mine</ListName></AddressListMembers>"), "<Status>-50243</Status><Error>");
		assertHas(call(4505, "NGOAddAddressLists", "<AddressListMembers><ListName></ListName></AddressListMembers>"), "<Status>-50074</Status>");
		// List 900 belongs to user 1, so ann may neither rename it nor read its members (-50002).
		sql("INSERT INTO PDBAddressList (ListIndex, ListName, Owner) VALUES (900, 'Board', 1)");
		assertHas(call(4505, "NGOModifyAddressLists", "<AddressListMembers>" + tags("ListIndex", "900", "ListName", "Mine") + "</AddressListMembers>"),
			"<Status>-50002</Status>");
		assertHas(call(4505, "NGOGetMembersOfLists", "<AddressList>" + tags("ListIndex", "900") + "</AddressList>"), "<Status>-50002</Status>");
		// ann's own list has no members, which gives -50112.
		assertHas(call(4505, "NGOGetMembersOfLists", "<AddressList>" + tags("ListIndex", mine) + "</AddressList>"), "<Status>-50112</Status>");
		// Unknown list 901 gives -50074.
		assertHas(call("NGODeleteAddressLists", "<AddressList>" + tags("ListIndex", "901") + "</AddressList>"), "<Status>-50074</Status>");
		// Once every list is gone, listing ann's lists also gives -50112.
		sql("DELETE FROM PDBAddressList");
		assertHas(call(4505, "NGOGetAddressLists", ""), "<Status>-50112</Status>");
	}

	@Test
	void anAddressListNameTooLongIsRefusedWithTheDatabaseMessage() throws Exception
	{
		// This list is renamed below and removed in finally whatever the outcome.
		String list = call("NGOAddAddressLists", "<AddressListMembers><ListName>Short</ListName></AddressListMembers>")
			.replaceAll("(?s).*<ListIndex>(\\d+)</ListIndex>.*", "$1");
		try
		{
			// A 300-character name is refused with -1003 and the database's message, which
			// contains "too long".
			String refused = call("NGOModifyAddressLists", "<AddressListMembers>" + tags("ListIndex", list, "ListName", "L".repeat(300)) + "</AddressListMembers>");
			assertHas(refused, "<Status>-1003</Status><Error>", "too long");
		}
		finally
		{
			sql("DELETE FROM PDBAddressList WHERE ListIndex = " + list);
		}
	}

	@Test
	void anAddressListWithoutMembersTakesNoneOfTheNextList() throws Exception
	{
		// Empty has no members; Full starts with ann.
		String added = call("NGOAddAddressLists", "<AddressListMembers><ListName>Empty</ListName></AddressListMembers><AddressListMembers>"
			+ "<ListName>Full</ListName><User>" + member("U", "5", "ann") + "</User></AddressListMembers>");
		String empty = added.replaceAll("(?s).*<ListIndex>(\\d+)</ListIndex><ListName>Empty.*", "$1");
		String full = added.replaceAll("(?s).*<ListIndex>(\\d+)</ListIndex><ListName>Full.*", "$1");
		try
		{
			// The first entry names Empty with no Member, so only Full may gain the Supervisor.
			assertHas(call("NGOAddMembersToLists", "<AddressListMembers>" + tags("ListIndex", empty) + "</AddressListMembers><AddressListMembers>"
				+ tags("ListIndex", full) + "<Member>" + member("U", "1", "Supervisor") + "</Member></AddressListMembers>"), "<Status>0</Status>");
			// Ordered by ObjectIndex, Full holds user 1 then user 5, and Empty holds nothing.
			assertEquals(full + ",U,1;" + full + ",U,5;", query("SELECT ListIndex, ObjectType, ObjectIndex FROM PDBAddressListMember WHERE ListIndex IN ("
				+ empty + ", " + full + ") ORDER BY ObjectIndex"));
		}
		finally
		{
			sql("DELETE FROM PDBAddressList WHERE ListIndex IN (" + empty + ", " + full + ")");
		}
	}

	@Test
	void routesAreAddedReadChangedAndDeleted() throws Exception
	{
		// Approval and Billing are added for Supervisor.
		assertHas(call("NGOProcessRoutes", tags("ProcessType", "A", "RouteName", "Approval", "RouteInfo", "1,5")), "<Status>0</Status>");
		call("NGOProcessRoutes", tags("ProcessType", "A", "RouteName", "Billing", "RouteInfo", "2,7"));
		// billing differs from Billing only in case, yet it is refused with -50243.
		assertHas(call("NGOProcessRoutes", tags("ProcessType", "A", "RouteName", "billing", "RouteInfo", "x")), "<Status>-50243</Status>");
		assertHas(call("NGOGetRoutesList", ""), "<NoOfRecordsFetched>2</NoOfRecordsFetched><TotalNoOfRecords>2</TotalNoOfRecords><Routes>\n"
			+ "<RouteName>Approval</RouteName><RouteName>Billing</RouteName></Routes>");
		// The lookup matches approval to Approval regardless of case, and TotalNoOfRecords still
		// counts both routes.
		assertHas(call("NGOGetRoutesInfo", tags("RouteName", "approval")), "<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>2</TotalNoOfRecords>"
			+ "<Routes>\n<RouteInfo>\n<RouteInfo>1,5</RouteInfo></RouteInfo>");
		assertHas(call("NGOGetRouteInfo", tags("RouteName", "Billing")), "<Status>0</Status><NoOfRecordsFetched>1</NoOfRecordsFetched>", "<RouteInfo>2,7</RouteInfo>");

		// Modify finds Billing by BILLING. The delete names approval and a route that does not
		// exist, and still answers 0.
		assertHas(call("NGOProcessRoutes", tags("ProcessType", "M", "RouteName", "BILLING", "RouteInfo", "2,8")), "<Status>0</Status>");
		assertHas(call("NGOProcessRoutes", tags("ProcessType", "D", "RouteName", "approval") + tags("RouteName", "none")), "<Status>0</Status>");
		// One row remains: owner 1, Billing and the new info. query joins columns with commas, so
		// the info 2,8 reads like two columns.
		assertEquals("1,Billing,2,8;", query("SELECT * FROM PDBPersonalRoutes"));
		// ann owns no routes, so 0 are fetched with status 0; changing Billing or reading route
		// info in her session gives -50188.
		assertHas(call(4505, "NGOGetRoutesList", ""), "<Status>0</Status><NoOfRecordsFetched>0</NoOfRecordsFetched>");
		assertHas(call(4505, "NGOProcessRoutes", tags("ProcessType", "M", "RouteName", "Billing", "RouteInfo", "x")), "<Status>-50188</Status>");
		assertHas(call(4505, "NGOGetRoutesInfo", ""), "<Status>-50188</Status>");
	}

	@Test
	void routesOfAnUnknownSessionAreRefusedWithTheirStatus() throws Exception
	{
		// Session 4599 has no connection row.
		assertHas(call(4599, "NGOGetRoutesList", ""), "<Status>-50146</Status><Error>");
	}

	@Test
	void formsAreRegisteredReadChangedListedAndDeleted() throws Exception
	{
		// Registering returns the form with owner 1 and Locked N.
		String registered = call("NGORegisterForm", tags("FormName", "Leave", "FormType", "H", "DataDefIndex", "7", "Comment", "leave form",
			"FormBuffer", "first body"));
		assertHas(registered, "<Status>0</Status><Form>", "<FormName>Leave</FormName><FormType>H</FormType><Owner>1</Owner>", "<Locked>N</Locked>");
		String form = registered.replaceAll("(?s).*<FormIndex>(\\d+)</FormIndex>.*", "$1");
		// The CurrentDateTime sent comes back as AccessedDateTime.
		assertHas(call("NGOGetForm", tags("FormIndex", form, "CurrentDateTime", "2026-03-04 05:06:07")), "<FormBuffer>first body</FormBuffer><FormIndex>"
			+ form + "</FormIndex><FormName>Leave</FormName>", "<AccessedDateTime>2026-03-04 05:06:07</AccessedDateTime>");

		// Renaming and replacing the buffer keeps the Comment given at registration.
		assertHas(call("NGOChangeFormProperty", tags("FormIndex", form, "FormName", "Leave 2", "FormBuffer", "new")), "<FormName>Leave 2</FormName>",
			"<Comment>leave form</Comment><DataDefName></DataDefName><UserName>Supervisor</UserName>");
		assertHas(call("NGOGetForm", tags("FormIndex", form)), "<FormBuffer>new</FormBuffer>");
		// Listing data def 7 from record 1 finds only this form.
		assertHas(call("NGOGetFormList", tags("DataDefIndex", "7", "StartFrom", "1", "NoOfRecordsToFetch", "5")), "<Forms>\n<Form>\n<FormIndex>" + form
			+ "</FormIndex><FormName>Leave 2</FormName>", "</Forms>\n<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>1</TotalNoOfRecords>");

		// FormBuffer holds the oid of a PostgreSQL large object, and after deletion no
		// pg_largeobject_metadata row may remain for it.
		String buffer = query("SELECT FormBuffer FROM PDBForm WHERE FormIndex = " + form).replace(";", "");
		assertHas(call("NGODeleteForm", tags("ObjectIndex", form)), "<Status>0</Status>");
		// Once deleted, the form is unknown (-50074) and the list is empty.
		assertHas(call("NGOGetForm", tags("FormIndex", form)), "<Status>-50074</Status>");
		assertHas(call("NGOGetFormList", tags("DataDefIndex", "7", "StartFrom", "1", "NoOfRecordsToFetch", "5")), "<Status>0</Status><NoOfRecordsFetched>0");
		assertEquals("", query("SELECT oid FROM pg_largeobject_metadata WHERE oid = " + buffer));
	}

	@Test
	void formsOfOthersLockedOnesAndTakenNamesAreRefused() throws Exception
	{
		// Claim is Supervisor's form; ann may not register the same name (-50243) or change the
		// form (-50002).
		String form = call("NGORegisterForm", tags("FormName", "Claim", "FormBuffer", "x")).replaceAll("(?s).*<FormIndex>(\\d+)</FormIndex>.*", "$1");
		assertHas(call(4505, "NGORegisterForm", tags("FormName", "Claim", "FormBuffer", "y")), "<Status>-50243</Status>");
		assertHas(call(4505, "NGOChangeFormProperty", tags("FormIndex", form, "Comment", "mine")), "<Status>-50002</Status>");
		// The form is locked by ann with a message, so Supervisor's deletion is refused with
		// -50021, the lock holder's name and the message.
		sql("UPDATE PDBForm SET Locked = 'Y', LockedBy = 5, LockMessage = 'editing' WHERE FormIndex = " + form);
		assertHas(call("NGODeleteForm", tags("ObjectIndex", form)), "<Status>-50021</Status><LockByUser>ann</LockByUser><LockMessage>editing</LockMessage>");
		// Unknown form 999 gives -50074.
		assertHas(call("NGOChangeFormProperty", tags("FormIndex", "999")), "<Status>-50074</Status>");
		// The form is unlocked and deleted so no Claim form stays behind.
		sql("UPDATE PDBForm SET Locked = 'N' WHERE FormIndex = " + form);
		call("NGODeleteForm", tags("ObjectIndex", form));
	}

	@Test
	void aFormWithoutTypeIsChangedIntoWellFormedXml() throws Exception
	{
		// The form is registered without FormType, the changed form must show an empty FormType
		// element, and it is deleted in finally.
		String form = call("NGORegisterForm", tags("FormName", "Memo", "FormBuffer", "x")).replaceAll("(?s).*<FormIndex>(\\d+)</FormIndex>.*", "$1");
		try
		{
			assertHas(call("NGOChangeFormProperty", tags("FormIndex", form, "Comment", "no type")), "<FormName>Memo</FormName><FormType></FormType>");
		}
		finally
		{
			call("NGODeleteForm", tags("ObjectIndex", form));
		}
	}

	@Test
	void servicesAndTrackingAreRegisteredBySupervisors() throws Exception
	{
		// Supervisor registers an image service, and the answer echoes its fields and index.
		String registered = call("NGORegisterServices", tags("ServiceType", "Image", "HostName", "127.0.0.1", "DBName", DB, "Comment", "images"));
		assertHas(registered, "<ServiceType>Image</ServiceType><HostName>127.0.0.1</HostName><DBName>" + DB + "</DBName><Comment>images</Comment>");
		String service = registered.replaceAll("(?s).*<ServiceIndex>(\\d+)</ServiceIndex>.*", "$1");
		assertHas(call("NGOModifyServices", tags("ServiceIndex", service, "HostName", "localhost")), "<Status>0</Status>");
		// ann sees the changed host in the listing but may not delete the service (-50002).
		assertHas(call(4505, "NGOGetServices", ""), "<Comment>images</Comment><ServiceIndex>" + service + "</ServiceIndex><ServiceType>Image</ServiceType>"
			+ "<HostName>localhost</HostName>", "<NoOfRecords>1</NoOfRecords>");
		assertHas(call(4505, "NGODeleteServices", tags("ServiceIndex", service)), "<Status>-50002</Status>");
		assertHas(call("NGODeleteServices", tags("ServiceIndex", service)), "<Status>0</Status>");
		// Changing the deleted service gives -50074.
		assertHas(call("NGOModifyServices", tags("ServiceIndex", service)), "<Status>-50074</Status>");

		// Tracking is registered for ann; ImageVolumeIndex, not sent, stays null, and
		// ActionItemFolderIndex, not sent, is stored as -2.
		assertHas(call("NGORegisterOmniTrack", tags("UserName", "ann", "MainGroupIndex", "2", "FolderIndex", "" + folder)), "<Status>0</Status>");
		assertEquals("ann,2," + folder + ",null,-2;", query("SELECT UserName, MainGroupIndex, FolderIndex, ImageVolumeIndex, ActionItemFolderIndex"
			+ " FROM PDBOmniTrack"));
		// Unknown user nobody gives -50003, and ann's session may not register tracking (-50002).
		assertHas(call("NGORegisterOmniTrack", tags("UserName", "nobody")), "<Status>-50003</Status>");
		assertHas(call(4505, "NGORegisterOmniTrack", tags("UserName", "ann")), "<Status>-50002</Status>");
		// TR-1 is found with its info, and TR-2 gives -50074.
		sql("INSERT INTO PDBTrackInfo VALUES ('TR-1', 'with ann')");
		assertHas(call("NGOGetTrackInfo", tags("TrackNumber", "TR-1")), "<Status>0</Status><TrackInfo>with ann</TrackInfo>");
		assertHas(call("NGOGetTrackInfo", tags("TrackNumber", "TR-2")), "<Status>-50074</Status>");
	}

	@Test
	void scheduledServicesAreListedByExactNameAndChanged() throws Exception
	{
		// night_run and nightXrun differ only where the first has an underscore, a character that
		// matches any single character in SQL LIKE.
		sql("INSERT INTO PDBServiceType (ServiceTypeId, Name) VALUES (7, 'Bulk');"
			+ "INSERT INTO PDBRegisteredService (ServiceId, Name, ServiceType, SchedulerLoc, SchedulerName, StartTime, Duration, CronExpression,"
			+ " LastExecutionTime) VALUES (71, 'night_run', 7, 'host_a', 'main', '00:00:00', 1, '0 0 1 * * ?', '2026-01-02 03:04:05'),"
			+ " (72, 'nightXrun', 7, 'host_b', 'main', '00:00:00', 1, '0 0 1 * * ?', NULL)");
		// The name must match exactly, so only service 71 comes back, not 72.
		String named = call("NGOGetServiceList", tags("ServiceName", "night_run", "SchedulerLoc", "host_a", "NoOfRecordsToFetch", "10"));
		assertHas(named, "<ServiceId>71</ServiceId>", "<NoOfRecordsFetched>1</NoOfRecordsFetched>");
		// Listing by type 7 returns both services.
		assertHas(call("NGOGetServiceList", tags("ServiceType", "7")), "<ServiceId>71</ServiceId>", "<ServiceId>72</ServiceId>",
			"<NoOfRecordsFetched>2</NoOfRecordsFetched>");

		// Char22 clears the last execution time; a type whose stored class is NULL cannot keep it on a modify
		assertHas(call("NGOProcessServices", "<ProcessType>M</ProcessType><ServiceInfo>" + tags("ServiceId", "71", "LastExecutionTime", "\u0016")
			+ "</ServiceInfo>"), "<Status>0</Status>");
		// LastExecutionTime of service 71 is now NULL.
		assertEquals("null;", query("SELECT LastExecutionTime FROM PDBRegisteredService WHERE ServiceId = 71"));
		assertHas(call("NGOProcessServiceTypes", "<ProcessType>M</ProcessType><ServiceTypeInfo>" + tags("ServiceTypeId", "7",
			"ServiceTypeDescription", "jobs") + "</ServiceTypeInfo>"), "<Status>-50074</Status>");
	}

	@Test
	void remindersAreFoundForMail() throws Exception
	{
		// Supervisor sets a document reminder and a message reminder for ann.
		String set = call("NGOSetReminder", "<Reminders><Reminder>" + tags("DocumentIndex", "" + document, "ReminderDateTime", "2026-05-06 07:08:09",
			"Comment", "mail me", "ReminderType", "D") + "</Reminder><Reminder>" + tags("UserIndex", "5", "ReminderDateTime", "2026-05-07 00:00:00",
			"ReminderType", "M") + "</Reminder></Reminders>");
		// The greedy match takes the last reminder's index, ann's.
		String second = set.replaceAll("(?s).*<ReminderIndex>(\\d+)</ReminderIndex>.*", "$1");
		try
		{
			// Without ReminderIndex all reminders come back, exactly two, which holds only because
			// the other reminder tests delete theirs.
			String all = call("NGOGetRemindersForMail", "");
			assertHas(all, "<DocumentName>Report.pdf</DocumentName><ReminderDateTime>2026-05-06 07:08:09</ReminderDateTime><Comment>mail me</Comment>",
				"<UserName>Supervisor</UserName><DocumentType>N</DocumentType>", "<ReminderIndex>" + second + "</ReminderIndex><UserIndex>5</UserIndex>");
			assertEquals(2, all.split("<Reminder>").length - 1, all);
			// By index, only ann's reminder comes back.
			String named = call("NGOGetRemindersForMail", tags("ReminderIndex", second));
			assertHas(named, "<ReminderIndex>" + second + "</ReminderIndex><UserIndex>5</UserIndex>", "<UserName>ann</UserName>");
			assertEquals(1, named.split("<Reminder>").length - 1, named);
			// ann's session gets exactly one reminder.
			assertEquals(1, call(4505, "NGOGetRemindersForMail", "").split("<Reminder>").length - 1);
		}
		finally
		{
			// Cleanup runs whatever the assertions do.
			sql("DELETE FROM PDBReminder");
		}
	}
}
