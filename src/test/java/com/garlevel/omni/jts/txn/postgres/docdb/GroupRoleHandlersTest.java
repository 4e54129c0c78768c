/*
 * Runs a PostgreSQL cabinet end to end: start seeds users, one extra group membership, three
 * sessions, two folders and a document, then starts the transaction server. Each test sends XML
 * requests through call, which wraps the option, the cabinet name and a session id in an envelope
 * and returns the server's reply text. value and status pull single tags out of that reply. The
 * inherited sql and query helpers set up or check rows directly. All tests share one database and
 * server, so each makes its own uniquely named groups and roles. Tests that add licence or
 * maker-checker rows delete them in a finally block so later tests run with maker-checker off.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetHandlers;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The group, role, rights and maker-checker transactions of a PostgreSQL cabinet as a client meets them, through
 * the transaction server. Sessions made directly: 4401 the Supervisor, 4402 bert (no supervisor), 4403 anna (a
 * second supervisor, who checks the Supervisor's requests).
 */
class GroupRoleHandlersTest extends CabinetHandlers
{
	/**
	 * Serves both as the database opened in start and as the CabinetName sent in every request, so
	 * the two always match.
	 */
	static final String DB = "cab_b_test";
	/**
	 * Each id is a RandomNumber inserted into PDBConnection in start: 4401 maps to UserIndex 1,
	 * 4402 to 3 and 4403 to 2.
	 */
	static final String SUPERVISOR = "4401", BERT = "4402", ANNA = "4403";

	@BeforeAll
	static void start() throws Exception
	{
		// The connection must be open before the seeding sql below runs.
		con = WebContext.database(DB);
		// Putting user 2 into group 2 is what lets the ANNA session act as a second supervisor and
		// checker. Folder 10 is owned by user 3 with access S, folder 11 by user 1 with access P,
		// and document 20 sits in folder 10.
		sql("INSERT INTO PDBUser (UserIndex, UserName) VALUES (2, 'anna'), (3, 'bert'), (4, 'carl');"
			+ "INSERT INTO PDBGroupMember VALUES (2, 2);"
			+ "INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (4401, 1, 'client'), (4402, 3, 'client'), (4403, 2, 'client');"
			+ "INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner, AccessType) VALUES (10, 0, 'Docs', 3, 'S'), (11, 0, 'Out', 1, 'P');"
			+ "INSERT INTO PDBDocument (DocumentIndex, Name, ParentFolderIndex, Owner, AccessType) VALUES (20, 'Letter', 10, 1, 'S')");
		// The port is 24100 plus the process id modulo 50, so it lies in 24100 to 24149; for
		// example, pid 12345 gives 24145.
		serve(DB, 24100 + (int) (ProcessHandle.current().pid() % 50));
	}

	/**
	 * The body is spliced in as raw text, so it must be well-formed XML and values are not
	 * escaped; only element 0 of the array from send is returned.
	 */
	static String call(String session, String option, String body) throws Exception
	{
		// For example, call("4402", "NGOGetGroupProperty", "<GroupIndex>5</GroupIndex>") sends
		// NGOGetGroupProperty_Input holding Option, CabinetName cab_b_test, UserDBId 4402 and then
		// the GroupIndex element.
		return CabinetServer.send(port, "<" + option + "_Input><Option>" + option + "</Option><CabinetName>" + DB + "</CabinetName><UserDBId>"
			+ session + "</UserDBId>" + body + "</" + option + "_Input>")[0];
	}

	static String value(String answer, String tag)
	{
		// The pattern [^<]* matches only elements holding plain text, so an element with children
		// never matches, and an empty element yields "". The tag is put into the regex unquoted.
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(answer);
		// Takes only the first occurrence and returns null when the tag is absent; a per-item
		// StatusCode never matches the tag Status.
		return m.find() ? m.group(1) : null;
	}

	static String status(String answer)
	{
		// Returns null when the reply has no Status element, which makes the assertEquals checks
		// fail.
		return value(answer, "Status");
	}

	static String addGroup(String session, String name) throws Exception
	{
		// The Comment is the name followed by " group", which the group test reads back as "Clerks
		// group". The result is null if the reply carries no GroupIndex.
		return value(call(session, "NGOAddGroup", "<GroupName>" + name + "</GroupName><Comment>" + name + " group</Comment>"), "GroupIndex");
	}

	static String addRole(String name) throws Exception
	{
		// Always sent by the SUPERVISOR session; ProcessType A adds a role, while the tests use M
		// to change one and D to delete one.
		return value(call(SUPERVISOR, "NGOProcessRoles", "<RoleInfo><RoleName>" + name + "</RoleName></RoleInfo><ProcessType>A</ProcessType>"), "RoleId");
	}

	static String groupRole(String group, String role) throws Exception
	{
		// The reply is ignored; the link id is read straight from PDBRoleGroup instead.
		call(SUPERVISOR, "NGOProcessRoleGroup", "<GroupRoles><GroupRole><GroupIndex>" + group + "</GroupIndex><RoleIndex>" + role
			+ "</RoleIndex></GroupRole></GroupRoles><OperationType>A</OperationType>");
		// query ends each row with ';', so a reply of "17;" becomes "17". If no link was made, the
		// result is "".
		return query("SELECT GroupRoleId FROM PDBRoleGroup WHERE GroupIndex = " + group + " AND RoleIndex = " + role).replace(";", "");
	}

	@Test
	void groupsAreAddedChangedFoundAndDeleted() throws Exception
	{
		// Supervisor creates the group, so the owner read back later is Supervisor.
		String group = addGroup(SUPERVISOR, "Clerks");
		// Renames the group and moves it under group 2; the reply echoes the new values.
		String changed = call(SUPERVISOR, "NGOChangeGroupProperty", "<GroupIndex>" + group + "</GroupIndex><GroupName>Typists</GroupName>"
			+ "<ParentGroupIndex>2</ParentGroupIndex>");
		assertTrue(changed.contains("<GroupName>Typists</GroupName>") && changed.contains("<ParentGroupIndex>2</ParentGroupIndex>"), changed);
		// Read through the BERT session, which is not a supervisor.
		String property = call(BERT, "NGOGetGroupProperty", "<GroupIndex>" + group + "</GroupIndex>");
		assertTrue(property.contains("<GroupName>Typists</GroupName>") && property.contains("<OwnerName>Supervisor</OwnerName>")
			&& property.contains("<Comment>Clerks group</Comment>"), property);
		// A second group of type X; only the group types given here as X are counted in the next
		// list.
		call(SUPERVISOR, "NGOAddGroup", "<GroupName>Typing pool</GroupName><GroupType>X</GroupType>");
		// StartPos 2 lies past the only type X group, so nothing is fetched, yet the total is
		// still 1 and the Groups element is empty.
		String list = call(SUPERVISOR, "NGOGetGroupList", "<GroupType>X</GroupType><StartPos>2</StartPos>");
		assertTrue(list.contains("<NoOfRecordsFetched>0</NoOfRecordsFetched><TotalNoOfRecords>1</TotalNoOfRecords><Groups>\n</Groups>"), list);
		// Filters by UserIndex 1, which returns the single group that user belongs to.
		list = call(SUPERVISOR, "NGOGetGroupList", "<UserIndex>1</UserIndex>");
		assertTrue(list.contains("<NoOfRecordsFetched>1</NoOfRecordsFetched>") && list.contains("<GroupName>Supervisors</GroupName>"), list);
		// With one record fetched in descending order on column 2, the test expects Typists and
		// not Supervisors.
		String ext = call(SUPERVISOR, "NGOGetGroupListExt", "<OrderBy>2</OrderBy><SortOrder>D</SortOrder><NoOfRecordsToFetch>1</NoOfRecordsToFetch>");
		assertTrue(ext.contains("<GroupName>Typists</GroupName>") && !ext.contains("Supervisors"), ext);
		// typ* matches both Typists and Typing pool regardless of case, giving a total of 2. Only
		// one is fetched, and it is the renamed group.
		String found = call(SUPERVISOR, "NGOSearchGroup", "<GroupName>typ*</GroupName><OrderBy>2</OrderBy><SortOrder>D</SortOrder><NoOfRecordsToFetch>1</NoOfRecordsToFetch>");
		assertTrue(found.contains("<GroupIndex>" + group + "</GroupIndex>") && found.contains("<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>2</TotalNoOfRecords>"), found);
		// After a successful delete, reading the same index gives -50074.
		assertEquals("0", status(call(SUPERVISOR, "NGODeleteGroup", "<GroupIndex>" + group + "</GroupIndex>")));
		assertEquals("-50074", status(call(SUPERVISOR, "NGOGetGroupProperty", "<GroupIndex>" + group + "</GroupIndex>")));
	}

	@Test
	void groupChangesNeedRightsAndFreeNames() throws Exception
	{
		// Session 99 has no PDBConnection row.
		assertEquals("-50146", status(call("99", "NGOAddGroup", "<GroupName>Ghosts</GroupName>")));
		// The BERT session may read groups but not add them.
		assertEquals("-50002", status(call(BERT, "NGOAddGroup", "<GroupName>Berts</GroupName>")));
		// Differs from the existing Supervisors group only in case and is still refused; -50243
		// also comes back for duplicate role names and for the Late request below.
		assertEquals("-50243", status(call(SUPERVISOR, "NGOAddGroup", "<GroupName>supervisors</GroupName>")));
		// Group 2 cannot be deleted, even by Supervisor.
		assertEquals("-50002", status(call(SUPERVISOR, "NGODeleteGroup", "<GroupIndex>2</GroupIndex>")));
		assertEquals("-50002", status(call(BERT, "NGOChangeGroupProperty", "<GroupIndex>2</GroupIndex><Comment>mine</Comment>")));
		String none = call(SUPERVISOR, "NGOSearchGroup", "<GroupName>nothing*</GroupName>");
		// Splitting on "<Status>" gives exactly 2 parts only when the reply holds one Status
		// element, so an empty search must not add a second status.
		assertTrue(none.contains("<TotalNoOfRecords>0</TotalNoOfRecords>") && none.split("<Status>").length == 2 && "0".equals(status(none)), none);
	}

	@Test
	void aGroupSearchWithABadIndexGetsItsOwnCode() throws Exception
	{
		// A non-numeric GroupIndex gets its own code, -1012, rather than a not-found code.
		assertEquals("-1012", status(call(SUPERVISOR, "NGOSearchGroup", "<GroupIndex>ten</GroupIndex>")));
	}

	@Test
	void rolesAreKeptAndGivenToGroups() throws Exception
	{
		String role = addRole("Head");
		// Same name as Head apart from case, so it is refused.
		assertEquals("-50243", status(call(SUPERVISOR, "NGOProcessRoles", "<RoleInfo><RoleName>HEAD</RoleName></RoleInfo><ProcessType>A</ProcessType>")));
		// ProcessType M with only RoleId, description and flag keeps the name Head, as the echoed
		// reply shows.
		String changed = call(SUPERVISOR, "NGOProcessRoles", "<RoleInfo><RoleId>" + role + "</RoleId><RoleDescription>leads</RoleDescription>"
			+ "<ManyUserFlag>N</ManyUserFlag></RoleInfo><ProcessType>M</ProcessType>");
		assertTrue(changed.contains("<RoleName>Head</RoleName><RoleDescription>leads</RoleDescription><ManyUserFlag>N</ManyUserFlag>"), changed);
		assertTrue(call(SUPERVISOR, "NGOGetRoleList", "<NoOfRecordsToFetch>50</NoOfRecordsToFetch>").contains("<RoleId>" + role + "</RoleId><RoleName>Head</RoleName>"));
		String group = addGroup(SUPERVISOR, "Desk");
		// Two links in one request: the real role is added, and role 999 fails only its own item
		// with a StatusCode while the rest goes through.
		String added = call(SUPERVISOR, "NGOProcessRoleGroup", "<GroupRoles><GroupRole><GroupIndex>" + group + "</GroupIndex><RoleIndex>" + role
			+ "</RoleIndex></GroupRole><GroupRole><GroupIndex>" + group + "</GroupIndex><RoleIndex>999</RoleIndex></GroupRole></GroupRoles>"
			+ "<OperationType>A</OperationType>");
		assertTrue(added.contains("<AddedGroupRole><GroupIndex>" + group + "</GroupIndex><RoleIndex>" + role + "</RoleIndex>")
			&& added.contains("<RoleIndex>999</RoleIndex><StatusCode>-50074</StatusCode>"), added);
		// Read by the BERT session with a fetch limit of 5, and then again below with no limit;
		// both must return the one linked role.
		String roles = call(BERT, "NGOGetGroupRoles", "<ObjectIndex>" + group + "</ObjectIndex><ObjectType>G</ObjectType><NoOfRecordsToFetch>5</NoOfRecordsToFetch>");
		assertTrue(roles.contains("<RoleId>" + role + "</RoleId><RoleName>Head</RoleName>") && roles.contains("<TotalNoOfRecords>1</TotalNoOfRecords>"), roles);
		roles = call(BERT, "NGOGetGroupRoles", "<ObjectIndex>" + group + "</ObjectIndex><ObjectType>G</ObjectType>");
		assertTrue(roles.contains("<RoleId>" + role + "</RoleId><RoleName>Head</RoleName>") && roles.contains("<NoOfRecordsFetched>1</NoOfRecordsFetched>"), roles);
		// DataAlsoFlag Y adds the groups holding the role to the reply.
		assertTrue(call(SUPERVISOR, "NGOGetRole", "<RoleId>" + role + "</RoleId><DataAlsoFlag>Y</DataAlsoFlag>")
			.contains("<Role>\n<GroupIndex>" + group + "</GroupIndex><GroupName>Desk</GroupName>"));
		assertEquals("0", status(call(SUPERVISOR, "NGOProcessRoles", "<RoleInfo><RoleId>" + role + "</RoleId></RoleInfo><ProcessType>D</ProcessType>")));
		assertEquals("-50074", status(call(SUPERVISOR, "NGOGetRole", "<RoleId>" + role + "</RoleId>")));
		// Deleting the role also removes its PDBRoleGroup rows; query returns "" when no rows
		// match.
		assertEquals("", query("SELECT * FROM PDBRoleGroup WHERE RoleIndex = " + role));
	}

	@Test
	void membersJoinGroupsAndHoldTheirRoles() throws Exception
	{
		String group = addGroup(SUPERVISOR, "Team"), other = addGroup(SUPERVISOR, "Crew"), role = addRole("Lead"), groupRole = groupRole(group, role);
		// User 2 joins with the role; user 99 does not exist and gets -50003 in its own item.
		String added = call(SUPERVISOR, "NGOAddMemberToGroup", "<GroupIndex>" + group + "</GroupIndex><User><UserIndex>2</UserIndex><RoleIndex>" + role
			+ "</RoleIndex></User><User><UserIndex>99</UserIndex></User>");
		assertTrue(added.contains("<UserIndex>2</UserIndex><RoleIndex>" + role + "</RoleIndex>") && added.contains("<UserIndex>99</UserIndex><StatusCode>-50003</StatusCode>"), added);
		// User 3 is named twice for other. The entry without a role is added with RoleIndex 0, and
		// the entry naming a role that was linked only to group gets -50074.
		String joined = call(SUPERVISOR, "NGOAddaMemberToGroups", "<UserIndex>3</UserIndex><Group><GroupIndex>" + other + "</GroupIndex></Group>"
			+ "<Group><GroupIndex>" + other + "</GroupIndex><RoleIndex>" + role + "</RoleIndex></Group>");
		assertTrue(joined.contains("<AddedGroup><GroupIndex>" + other + "</GroupIndex><RoleIndex>0</RoleIndex>") && joined.contains("<StatusCode>-50074</StatusCode>"), joined);
		// Adds user 3 to group under the role, and the reply lists that pair as the last added
		// user.
		assertTrue(call(SUPERVISOR, "NGOAddUsersToRole", "<RoleIndex>" + role + "</RoleIndex><Group><GroupIndex>" + group + "</GroupIndex><UserIndex>3</UserIndex></Group>")
			.contains("<User>\n<UserIndex>3</UserIndex><GroupIndex>" + group + "</GroupIndex></User>\n</AddedUsers>"));
		// Makes the group-role link user 3's superior directly in the table, with flag G.
		sql("UPDATE PDBUser SET SuperiorFlag = 'G', Superior = " + groupRole + " WHERE UserIndex = 3");
		String users = call(SUPERVISOR, "NGOGetUsersOfGroup", "<GroupIndex>" + group + "</GroupIndex>");
		// Two members are listed. For user 3, SuperiorIndex reports the group index while
		// GroupRoleIndex keeps the link id.
		assertTrue(users.contains("<Users>\n<User>\n<UserIndex>2</UserIndex><Name>anna</Name>") && users.contains("<NoOfUsers>2</NoOfUsers>")
			&& users.contains("<SuperiorFlag>G</SuperiorFlag><SuperiorIndex>" + group + "</SuperiorIndex><GroupRoleIndex>" + groupRole + "</GroupRoleIndex></User>\n</Users>")
			&& users.contains("<UserName>bert</UserName><GroupRoleId>" + groupRole + "</GroupRoleId><RoleId>" + role + "</RoleId><RoleName>Lead</RoleName>"), users);
		assertTrue(call(BERT, "NGOGetUsersForRole", "<UserIndex>3</UserIndex><RoleIndex>" + role + "</RoleIndex>")
			.contains("<UserIndex>3</UserIndex><UserName>bert</UserName><GroupIndex>" + group + "</GroupIndex><GroupName>Team</GroupName></User>\n</Users>\n</NGOGetUsersForRole_Output>"));
		// GroupRoleFlag Y selects the holders by link id instead of by group and role.
		String holders = call(SUPERVISOR, "NGOGetUsersForGroupAndRole", "<GroupRoleFlag>Y</GroupRoleFlag><GroupRoleIndex>" + groupRole + "</GroupRoleIndex><DataAlsoFlag>Y</DataAlsoFlag>");
		assertTrue(holders.contains("<GroupName>Team</GroupName><RoleName>Lead</RoleName><Users>") && holders.contains("<UserName>anna</UserName>")
			&& holders.contains("<UserName>bert</UserName>"), holders);
		// The first entry removes user 3's role in group; the second, for other, gets -50074
		// because user 3 was never given the role there.
		String deleted = call(SUPERVISOR, "NGODeleteUsersFromRoles", "<Role><GroupIndex>" + group + "</GroupIndex><UserIndex>3</UserIndex><RoleIndex>" + role
			+ "</RoleIndex></Role><Role><GroupIndex>" + other + "</GroupIndex><UserIndex>3</UserIndex><RoleIndex>" + role + "</RoleIndex></Role>");
		assertTrue(deleted.contains("<DeletedRoles>\n<Role>\n<GroupIndex>" + group) && deleted.contains("<StatusCode>-50074</StatusCode>"), deleted);
		assertEquals("0", status(call(SUPERVISOR, "NGODeleteMemberFromGroup", "<GroupIndex>" + group + "</GroupIndex><UserIndex>2</UserIndex>")));
		// Removing the same member a second time gives -50074.
		assertEquals("-50074", status(call(SUPERVISOR, "NGODeleteMemberFromGroup", "<GroupIndex>" + group + "</GroupIndex><UserIndex>2</UserIndex>")));
		// Only user 3 is left in group, and no PDBGroupRoles rows remain for it. The two query
		// results are joined, so the expected text is "3;0;".
		assertEquals("3;0;", query("SELECT UserIndex FROM PDBGroupMember WHERE GroupIndex = " + group) + query("SELECT count(*) FROM PDBGroupRoles WHERE GroupIndex = " + group));
	}

	@Test
	void aLicenceRowWithoutMakerCheckerFlagAddsAMemberToGroups() throws Exception
	{
		String group = addGroup(SUPERVISOR, "Porters");
		// A licence row whose IsMakerCheckerEnabled is left unset, so the addition below is
		// applied at once with Status 0 instead of being queued.
		sql("INSERT INTO PDBLicense (PwdSensitivity) VALUES ('Y')");
		try
		{
			assertTrue(call(SUPERVISOR, "NGOAddaMemberToGroups", "<UserIndex>4</UserIndex><Group><GroupIndex>" + group + "</GroupIndex></Group>")
				.contains("<Status>0</Status><AddedGroups>\n<AddedGroup><GroupIndex>" + group + "</GroupIndex>"));
		}
		finally
		{
			// Removes the licence row so that maker-checker is not seen as configured by later
			// tests.
			sql("DELETE FROM PDBLicense");
		}
	}

	@Test
	void aGroupDeleteWhoseRequestIsNotKeptFails() throws Exception
	{
		String group = addGroup(SUPERVISOR, "Drivers");
		// nextval advances the sequence to some N, and currval then returns N, so the rows take
		// ActionIds N+1 and N+2. These are the next ids the sequence will hand out, so recording
		// either request below collides with an existing row, and both calls give -1003.
		sql("INSERT INTO PDBGroupMember (GroupIndex, UserIndex) VALUES (" + group + ", 2);INSERT INTO PDBLicense (IsMakerCheckerEnabled) VALUES ('Y');"
			+ "INSERT INTO PDBMakerCheckerInfo (ActionId, OperationId, MakerId) VALUES (nextval('MakerCheckerActionId') + 1, 9, 1), (currval('MakerCheckerActionId') + 2, 9, 1)");
		try
		{
			assertEquals("-1003", status(call(SUPERVISOR, "NGODeleteGroup", "<GroupIndex>" + group + "</GroupIndex>")));
			assertEquals("-1003", status(call(SUPERVISOR, "NGODeleteMemberFromGroup", "<GroupIndex>" + group + "</GroupIndex><UserIndex>2</UserIndex>")));
		}
		finally
		{
			// Both tables are cleared so that later maker-checker tests start with no licence and
			// no requests.
			sql("DELETE FROM PDBLicense; DELETE FROM PDBMakerCheckerInfo");
		}
	}

	@Test
	void saasHandlersReadTheRolesUsersHold() throws Exception
	{
		String group = addGroup(SUPERVISOR, "Scanners"), role = addRole("Scanner");
		groupRole(group, role);
		call(SUPERVISOR, "NGOAddMemberToGroup", "<GroupIndex>" + group + "</GroupIndex><User><UserIndex>3</UserIndex><RoleIndex>" + role + "</RoleIndex></User>");
		// The activity row ties the role to the desktop tab and to folder 10. Users 3 and 4 are
		// both placed under the new group.
		sql("INSERT INTO SDBDesktopTable VALUES ('Web', 'Inbox'); INSERT INTO SDBActivityTable VALUES (1, 'Scan', 'Web', " + role + ", 10, 7, 'I');"
			+ "UPDATE PDBUser SET ParentGroupIndex = " + group + " WHERE UserIndex IN (3, 4)");
		// User 3 holds the role, so its tab lists the Scan activity.
		assertTrue(call(BERT, "NGSGetDesktopTabList", "<UserId>3</UserId>").contains("<Tab><TabName>Inbox</TabName><Activities><Activity><ActivityName>Scan</ActivityName>"));
		// The activity row refers to folder 10, which is returned under its name Docs.
		assertTrue(call(BERT, "NGSGetFileDefList", "<UserIndex>3</UserIndex><ActivityName>Scan</ActivityName>").contains("<File><FolderIndex>10</FolderIndex><FileName>Docs</FileName></File>"));
		// Only user 4 is listed, because user 3 holds a role.
		assertTrue(call(BERT, "NGSGetUserListWithNoRole", "").contains("<Users><User><UserIndex>4</UserIndex><UserName>carl</UserName><GroupName>Scanners</GroupName></User></Users>"));
	}

	@Test
	void rightsAreGivenToRolesUsersAndGroups() throws Exception
	{
		String role = addRole("Reader");
		// A lowercase object type f is accepted and is read back below as F. Document 99 does not
		// exist, so only that entry gets -50074.
		String given = call(SUPERVISOR, "NGOProcessRoleRights", "<RoleIndex>" + role + "</RoleIndex><RoleACLs><RoleACL><ObjectType>f</ObjectType><ObjectIndex>10</ObjectIndex>"
			+ "<Rights>0100000</Rights></RoleACL><RoleACL><ObjectType>D</ObjectType><ObjectIndex>99</ObjectIndex><Rights>1</Rights></RoleACL></RoleACLs>");
		assertTrue(given.contains("<ObjectIndex>10</ObjectIndex><RoleIndex>" + role) && given.contains("<ObjectIndex>99</ObjectIndex><RoleIndex>" + role
			+ "</RoleIndex><StatusCode>-50074</StatusCode>"), given);
		assertTrue(call(BERT, "NGOGetRoleRights", "<RoleIndex>" + role + "</RoleIndex><NoOfRecordsToFetch>5</NoOfRecordsToFetch>")
			.contains("<ObjectName>Docs</ObjectName><ObjectType>F</ObjectType><ObjectIndex>10</ObjectIndex><Rights>0100000</Rights>"));
		// Grants group 2 rights on folder 11.
		String acl = "<ObjectType>F</ObjectType><ObjectIndex>11</ObjectIndex><UserGroupACL><UserGroupType>G</UserGroupType><UserGroupIndex>2</UserGroupIndex>"
			+ "<Rights>0110000</Rights></UserGroupACL>";
		// The same ACL is refused for the BERT session and accepted for Supervisor.
		assertEquals("-50002", status(call(BERT, "NGOSetACL", acl)));
		assertEquals("0", status(call(SUPERVISOR, "NGOSetACL", acl)));
		// A direct user right for user 3, written straight to the table with a date-only FromDate.
		sql("INSERT INTO PDBRights (ObjectType, ObjectIndex, UserGroupType, UserGroupIndex, Rights, FromDate) VALUES ('F', 11, 'U', 3, '0100000', '2024-05-01')");
		String anna = call(ANNA, "NGOGetRights", "<ObjectType>F</ObjectType><ObjectIndex>11</ObjectIndex>");
		// The reply lists both the group entry and the user entry, and the date-only FromDate
		// comes back with a midnight time added.
		assertTrue(anna.contains("<UserGroupName>Supervisors</UserGroupName><UserGroupType>G</UserGroupType><Rights>0110000</Rights>")
			&& anna.contains("<UserGroupName>bert</UserGroupName><UserGroupType>U</UserGroupType><Rights>0100000</Rights><FromDateTime>2024-05-01 00:00:00"), anna);
		String bert = call(BERT, "NGOGetRights", "<ObjectType>F</ObjectType><ObjectIndex>11</ObjectIndex>");
		// For the BERT session, the last listed entry is expected to be a user entry whose rights
		// are all zeros.
		assertTrue(bert.contains("<UserGroupType>U</UserGroupType><Rights>0000000</Rights></UserGroupACL>\n</UserGroupACLs>"), bert);
		assertEquals("-50074", status(call(BERT, "NGOGetRights", "<ObjectType>F</ObjectType><ObjectIndex>77</ObjectIndex>")));
	}

	@Test
	void rightsOfAnUnknownRoleAreRefusedWithOneStatus() throws Exception
	{
		String refused = call(BERT, "NGOProcessRoleRights", "<RoleIndex>999</RoleIndex>");
		// One Status only, followed by Error, even though the role is unknown and the request came
		// from a non-supervisor.
		assertTrue(refused.contains("<Option>NGOProcessRoleRights</Option><Status>-50074</Status><Error>")
			&& refused.indexOf("<Status>") == refused.lastIndexOf("<Status>"), refused);
	}

	@Test
	void requestsAreListedWithOneStatus() throws Exception
	{
		String none = call(ANNA, "NGOGetRequests", "<RequestStatus>P</RequestStatus><IsMakerOrChecker>C</IsMakerOrChecker>");
		// The checker's list of pending requests must carry exactly one Status element.
		assertTrue(none.contains("<Status>0</Status>") && none.indexOf("<Status>") == none.lastIndexOf("<Status>"), none);
	}

	@Test
	void requestsWaitForAnotherSupervisor() throws Exception
	{
		// From here on, changes are queued as requests until another supervisor checks them.
		sql("INSERT INTO PDBLicense (IsMakerCheckerEnabled) VALUES ('Y')");
		try
		{
			String requested = call(SUPERVISOR, "NGOAddGroup", "<GroupName>Audit</GroupName>"), failing = call(SUPERVISOR, "NGOAddGroup", "<GroupName>Late</GroupName>");
			String action = value(requested, "ActionId"), other = value(failing, "ActionId");
			// Neither queued group exists yet; each reply carried only an ActionId.
			assertEquals("", query("SELECT * FROM PDBGroup WHERE GroupName IN ('Audit', 'Late')"));
			String requests = call(ANNA, "NGOGetRequests", "<RequestStatus>P</RequestStatus><IsMakerOrChecker>C</IsMakerOrChecker>");
			// The checker session sees both requests; a group add carries OperationId 7, the same
			// value sent below as OperationType.
			assertTrue(requests.contains("<IsChecker>Y</IsChecker>") && requests.contains("<ActionId>" + action + "</ActionId><OperationId>7</OperationId>")
				&& requests.contains("<GroupName>Late</GroupName>"), requests);
			// The BERT session is not a supervisor, so it cannot list requests as a checker.
			assertEquals("-50078", status(call(BERT, "NGOGetRequests", "<IsMakerOrChecker>C</IsMakerOrChecker>")));
			String approve = "<ActionId>" + action + "</ActionId><OperationStatus>A</OperationStatus><OperationType>7</OperationType><CheckerComments>fine</CheckerComments>";
			// The maker cannot approve their own request (-50228), a non-supervisor is refused
			// with -50226, and only the other supervisor succeeds.
			assertEquals("-50228", status(call(SUPERVISOR, "NGOProcessUserGroupRequest", approve)));
			assertEquals("-50226", status(call(BERT, "NGOProcessUserGroupRequest", approve)));
			assertTrue(call(ANNA, "NGOProcessUserGroupRequest", approve).contains("<GroupName>Audit</GroupName>"));
			// Approving the same action a second time gives -50227.
			assertEquals("-50227", status(call(ANNA, "NGOProcessUserGroupRequest", approve)));
			// Creating Late directly makes the second approval hit a name clash.
			sql("INSERT INTO PDBGroup (GroupName, Owner) VALUES ('Late', 1)");
			assertEquals("-50243", status(call(ANNA, "NGOProcessUserGroupRequest", "<ActionId>" + other + "</ActionId><OperationStatus>A</OperationStatus><OperationType>7</OperationType>")));
			// A role addition is also queued, which gives one more pending request.
			String pending = value(call(SUPERVISOR, "NGOProcessRoles", "<RoleInfo><RoleName>Auditor</RoleName></RoleInfo><ProcessType>A</ProcessType>"), "ActionId");
			// The refusal for the BERT session appears in the item's StatusCode.
			assertTrue(call(BERT, "NGODeletePendingRequests", "<RequestId>" + pending + "</RequestId>").contains("<StatusCode>-50002</StatusCode>"));
			// The pending role request is deleted, but the action already approved is reported
			// under FailedRequests.
			assertTrue(call(SUPERVISOR, "NGODeletePendingRequests", "<RequestId>" + pending + "</RequestId><RequestId>" + action + "</RequestId>")
				.contains("<DeletedRequest>\n<RequestId>" + pending + "</RequestId></DeletedRequest>\n</DeletedRequests>\n<FailedRequests>\n<FailedRequest>\n<RequestId>" + action));
			// The deleted request leaves no row. The approved row records status A, checker 2 and
			// its comments, and the clashing one records F with the error message as its comment.
			assertEquals(action + ",A,2,fine;" + other + ",F,2,Name already exists.;", query("SELECT ActionId, Status, CheckerId, Comments FROM PDBMakerCheckerInfo ORDER BY 1"));
			// The new group belongs to the maker, user 1, not to the approver.
			assertEquals("1;", query("SELECT Owner FROM PDBGroup WHERE GroupName = 'Audit'"));
			sql("INSERT INTO PDBUser (UserIndex, UserName) VALUES (9, 'dora')");
			String deletion = value(call(SUPERVISOR, "NGODeleteUser", "<UserIndex>9</UserIndex>"), "ActionId");
			// User deletion is queued too and is approved as OperationType 3; after approval, the
			// user row is gone.
			assertEquals("0", status(call(ANNA, "NGOProcessUserGroupRequest", "<ActionId>" + deletion + "</ActionId><OperationStatus>A</OperationStatus>"
				+ "<OperationType>3</OperationType>")));
			assertEquals("", query("SELECT * FROM PDBUser WHERE UserIndex = 9"));
		}
		finally
		{
			// PDBMakerCheckerInfo rows are left in place; only the licence row is removed.
			sql("DELETE FROM PDBLicense");
		}
	}

	@Test
	void actionItemKeepsEachOfItsTextFields() throws Exception
	{
		// The field table is named ddt_ followed by the data definition index, with one field_<n>
		// column per field index.
		sql("INSERT INTO PDBDataDefinition (DataDefIndex, DataDefName) VALUES (2, 'Memo');"
			+ "INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag) VALUES (7, 'Subject', 'T', 0, 'D'), (8, 'Body', 'T', 0, 'D');"
			+ "INSERT INTO PDBDataFieldsTable (DataDefIndex, DataFieldIndex) VALUES (2, 7), (2, 8);"
			+ "CREATE TABLE ddt_2 (FoldDocFlag char(1) NOT NULL, FoldDocIndex int NOT NULL, field_7 text, field_8 text, PRIMARY KEY (FoldDocFlag, FoldDocIndex));"
			+ "INSERT INTO PDBDocument (DocumentIndex, Name, ParentFolderIndex, Owner, AccessType) VALUES (22, 'Memo', 10, 1, 'S')");
		// No RightFlag is sent, so only the two field values are written.
		String operated = call(SUPERVISOR, "NGOOperateActionItemExt", "<DocumentIndex>22</DocumentIndex><DataDefIndex>2</DataDefIndex><DataDefinition>"
			+ "<Field><IndexId>7</IndexId><IndexType>T</IndexType><IndexValue>hello</IndexValue></Field>"
			+ "<Field><IndexId>8</IndexId><IndexType>T</IndexType><IndexValue>world</IndexValue></Field></DataDefinition>");
		assertEquals("0", status(operated), operated);
		// Both text fields land in the single row for document 22.
		assertEquals("hello,world;", query("SELECT field_7, field_8 FROM ddt_2"));
	}

	@Test
	void actionItemKeepsTheSystemRightsStoredInATextField() throws Exception
	{
		String rights = "<SystemRights><AccessType><ObjectType>F</ObjectType><ObjectIndex>10</ObjectIndex><OldAccessType>S</OldAccessType>"
			+ "</AccessType></SystemRights>";
		// The stored text starts with a SystemRights block followed by "sent".
		sql("INSERT INTO PDBDataDefinition (DataDefIndex, DataDefName) VALUES (3, 'Note');"
			+ "INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag) VALUES (9, 'Text', 'T', 0, 'D');"
			+ "INSERT INTO PDBDataFieldsTable (DataDefIndex, DataFieldIndex) VALUES (3, 9);"
			+ "CREATE TABLE ddt_3 (FoldDocFlag char(1) NOT NULL, FoldDocIndex int NOT NULL, field_9 text, PRIMARY KEY (FoldDocFlag, FoldDocIndex));"
			+ "INSERT INTO PDBDocument (DocumentIndex, Name, ParentFolderIndex, Owner, AccessType) VALUES (23, 'Note', 10, 1, 'S');"
			+ "INSERT INTO ddt_3 VALUES ('D', 23, '" + rights + "sent')");
		assertEquals("0", status(call(SUPERVISOR, "NGOOperateActionItemExt", "<DocumentIndex>23</DocumentIndex><DataDefIndex>3</DataDefIndex><DataDefinition>"
			+ "<Field><IndexId>9</IndexId><IndexType>T</IndexType><IndexValue>read</IndexValue></Field></DataDefinition>")));
		// Only the text after the SystemRights block is replaced; the block itself stays in front
		// of "read".
		assertEquals(rights + "read;", query("SELECT field_9 FROM ddt_3"));
	}

	@Test
	void actionItemKeepsItsFieldsRemindersAndAttachmentsAccess() throws Exception
	{
		sql("INSERT INTO PDBDataDefinition (DataDefIndex, DataDefName) VALUES (1, 'Invoice');"
			+ "INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag) VALUES (5, 'Amount', 'I', 4, 'D'), (6, 'Note', 'T', 0, 'D');"
			+ "INSERT INTO PDBDataFieldsTable (DataDefIndex, DataFieldIndex) VALUES (1, 5), (1, 6);"
			+ "CREATE TABLE ddt_1 (FoldDocFlag char(1) NOT NULL, FoldDocIndex int NOT NULL, field_5 int, field_6 text, PRIMARY KEY (FoldDocFlag, FoldDocIndex))");
		// Field 5 is an integer field and field 6 a text field.
		String fields = "<DataDefIndex>1</DataDefIndex><DataDefinition><Field><IndexId>5</IndexId><IndexType>I</IndexType><IndexValue>42</IndexValue></Field>"
			+ "<Field><IndexId>6</IndexId><IndexType>T</IndexType><IndexValue>sent</IndexValue></Field></DataDefinition>";
		// RightFlag Y moves the document to folder 11, names folder 10 as an attachment and
		// carries an untouched reminder for user 3.
		String operated = call(SUPERVISOR, "NGOOperateActionItemExt", "<DocumentIndex>20</DocumentIndex><RightFlag>Y</RightFlag>" + fields + "<FolderIndex>11</FolderIndex>"
			+ "<Attachments><Attachment><ObjectType>F</ObjectType><ObjectIndex>10</ObjectIndex></Attachment></Attachments>"
			+ "<Untouched><UserToBeReminded>3</UserToBeReminded><ReminderDateTime>2030-01-02 10:00:00</ReminderDateTime><Message>look</Message></Untouched>");
		// The reply names field 6 as Note, echoes the reminder under Untouched and has an empty
		// Completed element.
		assertTrue(operated.contains("<IndexId>6</IndexId><Indexname>Note</Indexname>") && operated.contains("<UsertoBeReminded>3</UsertoBeReminded>"
			+ "<ReminderDateTime>2030-01-02 10:00:00</ReminderDateTime><Message>look</Message></Untouched>\n<Completed>\n</Completed>"), operated);
		// The document now sits in folder 11 with data definition 1. The text field was given a
		// SystemRights block recording folder 10's old access type S in front of "sent".
		assertEquals("11,1;42,<SystemRights><AccessType><ObjectType>F</ObjectType><ObjectIndex>10</ObjectIndex><OldAccessType>S</OldAccessType>"
			+ "</AccessType></SystemRights>sent;", query("SELECT ParentFolderIndex, DataDefinitionIndex FROM PDBDocument WHERE DocumentIndex = 20")
			+ query("SELECT field_5, field_6 FROM ddt_1"));
		// Sets folder 10 to P and adds a reference so the next call has something to undo.
		sql("UPDATE PDBFolder SET AccessType = 'P' WHERE FolderIndex = 10; INSERT INTO PDBDocumentReference (ParentFolderIndex, DocumentIndex) VALUES (10, 20)");
		assertEquals("0", status(call(SUPERVISOR, "NGOOperateActionItemExt", "<DocumentIndex>20</DocumentIndex><DeleteAllReferences>Y</DeleteAllReferences>" + fields)));
		// After DeleteAllReferences Y, folder 10 is back to S and no references remain.
		assertEquals("S;0;", query("SELECT AccessType FROM PDBFolder WHERE FolderIndex = 10") + query("SELECT count(*) FROM PDBDocumentReference"));
		// The BERT session is refused for document 20, and the unknown document 21 gives -50074.
		assertEquals("-50002", status(call(BERT, "NGOOperateActionItemExt", "<DocumentIndex>20</DocumentIndex><DataDefIndex>0</DataDefIndex>")));
		assertEquals("-50074", status(call(SUPERVISOR, "NGOOperateActionItemExt", "<DocumentIndex>21</DocumentIndex><DataDefIndex>0</DataDefIndex>")));
	}
}
