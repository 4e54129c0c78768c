/*
 * Runs the user, session and password transactions of one PostgreSQL cabinet end to end, mostly as
 * XML requests sent through the transaction server and checked against the expected status and
 * fields. Users are added, and one login path is exercised, by calling the database functions
 * directly through the shared connection. Every test uses the same database, the two sessions made
 * in start and the users added so far, and JUnit does not fix their order. For that reason, counts
 * are checked as ranges and changed settings are reset in finally blocks.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetHandlers;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;
import com.garlevel.omni.jts.constt.JTSConstant;
import com.garlevel.omni.jts.security.JTSSecurity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The user, session and password transactions of a PostgreSQL cabinet as a client meets them, through the
 * transaction server. Users are added by PRTAddUser directly, since NGOAddUser answers its licence status without a
 * licence. Sessions made directly: 4501 the Supervisor, 4502 the clerk dora (added in start).
 */
class UserHandlersTest extends CabinetHandlers
{
	/**
	 * Names both the database opened in start and the cabinet named in each request.
	 */
	static final String DB = "cab_a_users";
	/**
	 * These are RandomNumber values of PDBConnection rows, sent as UserDBId; the server reads them
	 * as session ids.
	 */
	static final String SUPERVISOR = "4501", DORA = "4502";

	/**
	 * The order is fixed: the Supervisor's session 4501 must exist before addUser, which calls
	 * PRTAddUser with it. Dora's session is tied to UserIndex 2, so dora is expected to get index
	 * 2, which the list test also checks. The server starts last, once the data is in place. Its
	 * port is 24000 plus pid modulo 50 (pid 12345 gives 24045), a range of 24000 to 24049.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		con = WebContext.database(DB);
		sql("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (4501, 1, 'client')");
		addUser("dora", "dora#pass1");
		sql("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (4502, 2, 'client')");
		serve(DB, 24000 + (int) (ProcessHandle.current().pid() % 50));
	}

	/** PRTAddUser for the Supervisor's session: its answer with chr(255) shown as '|'. */
	static String addUser(String name, String password) throws Exception
	{
		// The four fixed NULL runs and the literal names fill PRTAddUser's positional arguments.
		// Only the name, the encoded password and the third parameter vary between calls.
		PreparedStatement add = con.prepareStatement("SELECT replace(PRTAddUser(4501, 'client', NULL, ?, ?, 'Pers', 'Fam', NULL, NULL, "
			+ "NULL, NULL, NULL, NULL, ?, 'mail@x', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'U'), chr(255), '|')");
		add.setString(1, name);
		// The password is sent as bytes from JTSSecurity.encode of its UTF-8 form, the same way
		// the login helper sends it.
		add.setBytes(2, JTSSecurity.encode(password.getBytes("UTF-8")));
		add.setString(3, "9" + JTSConstant.Char255 + JTSConstant.Char252);
		ResultSet answer = add.executeQuery();
		answer.next();
		return answer.getString(1);
	}

	/**
	 * Wraps the body in an <Option>_Input element with the option, cabinet and session, and
	 * returns the first string of the server's answer.
	 */
	static String call(String session, String option, String body) throws Exception
	{
		return CabinetServer.send(port, "<" + option + "_Input><Option>" + option + "</Option><CabinetName>" + DB + "</CabinetName><UserDBId>"
			+ session + "</UserDBId>" + body + "</" + option + "_Input>")[0];
	}

	@Test
	void addedUsersAreListedSearchedAndNamed() throws Exception
	{
		// The answer fields are split by '|' (chr(255) in the raw answer). Several indexes vary
		// between runs and so are matched as \d+.
		assertTrue(addUser("erik", "erik#pass1").matches("0\\|0\\|\\d+\\|\\d+\\|\\d+\\|\\d+\\|0\\|0\\| \\|9#0#-50074"));
		// A name that differs only in case from an existing user is refused with this status
		// rather than added.
		assertEquals("-50243", addUser("ERIK", "x"));
		// As the expected strings show, query ends each row with ';' and joins columns with ','.
		// Stripping ';' leaves the bare index of a one-row answer.
		String erik = query("SELECT UserIndex FROM PDBUser WHERE UserName = 'erik'").replace(";", "");
		assertEquals("Inbox;Sent Items;Trash;", query("SELECT F.Name FROM PDBFolder F JOIN PDBUser U ON F.FolderIndex IN (U.InboxFolderIndex,"
			+ " U.SentItemFolderIndex, U.TrashFolderIndex) AND F.Owner = U.UserIndex WHERE U.UserName = 'erik' ORDER BY 1"));

		// With PreviousIndex 1 and one record asked for, the list starts after the Supervisor
		// (index 1), so it must hold dora (index 2). The total is only checked as 2 to 9 because
		// other tests may already have added users.
		String list = call(SUPERVISOR, "NGOGetUserListExt", "<GroupIndex>0</GroupIndex><OrderBy>1</OrderBy><SortOrder>A</SortOrder>"
			+ "<PreviousIndex>1</PreviousIndex><NoOfRecordsToFetch>1</NoOfRecordsToFetch>");
		assertHas(list, "<Users>\n<User>\n<UserIndex>2</UserIndex><Name>dora</Name>", "<NoOfRecordsFetched>1</NoOfRecordsFetched>");
		assertTrue(list.matches("(?s).*<TotalNoOfRecords>[2-9]</TotalNoOfRecords>.*"), list);
		// The pattern E* matches erik despite the case difference, and only erik, since no other
		// user here starts with e.
		assertHas(call(SUPERVISOR, "NGOSearchUser", "<UserName>E*</UserName><StartFrom>1</StartFrom><NoOfRecordsToFetch>5</NoOfRecordsToFetch>"),
			"<Status>0</Status><NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>1</TotalNoOfRecords>", "<UserName>erik</UserName>");
		assertHas(call(SUPERVISOR, "NGOSearchUser", "<UserName>zz*</UserName><StartFrom>1</StartFrom><NoOfRecordsToFetch>5</NoOfRecordsToFetch>"),
			"<Option>NGOSearchUser</Option><Status>0</Status><NoOfRecordsFetched>0</NoOfRecordsFetched>");
		// In a mixed request, the found index is answered in full and the missing one is listed
		// apart. If every index is missing, the test expects -50003 instead.
		assertHas(call(DORA, "NGOGetShortUserProperty", "<UserIndex>" + erik + "</UserIndex><UserIndex>88</UserIndex>"),
			"<UserIndex>" + erik + "</UserIndex><Name>erik</Name><PersonalName>Pers</PersonalName>", "<UsersNotFound><UserNotFound>88</UserNotFound>");
		assertHas(call(DORA, "NGOGetShortUserProperty", "<UserIndex>88</UserIndex>"), "<Status>-50003</Status>");
		assertHas(call(DORA, "NGOGetIDFromName", "<ObjectType>U</ObjectType><ObjectName>ERIK</ObjectName>"), "<ObjectIndex>" + erik + "</ObjectIndex>");
		assertHas(call(DORA, "NGOGetNameFromId", "<ObjectType>F</ObjectType><ObjectIndex>0</ObjectIndex>"), "<ObjectName>" + DB + "</ObjectName>");
		assertHas(call(DORA, "NGOGetUserLicenseInfo", ""), "<UserIndex>" + erik + "</UserIndex><UserName>erik</UserName><UserType>U</UserType>");
		assertHas(call(DORA, "NGOIsAdmin", ""), "<IsAdmin>N</IsAdmin>");
		// Session 999 has no PDBConnection row.
		assertHas(call("999", "NGOIsAdmin", ""), "<Status>-50146</Status>");
	}

	@Test
	void badNumbersGetTheirOwnCode() throws Exception
	{
		// A non-numeric StartFrom and a non-numeric session id both get -1012, separate from the
		// codes for unknown sessions.
		assertHas(call(SUPERVISOR, "NGOSearchUser", "<StartFrom>one</StartFrom><NoOfRecordsToFetch>5</NoOfRecordsToFetch>"), "<Status>-1012</Status>");
		assertHas(call("x", "NGOProcessSupervisorAuth", ""), "<Status>-1012</Status>");
	}

	@Test
	void passwordsChangeWithTheOldOneAndNotBackToOneKept() throws Exception
	{
		addUser("fred", "fred#pass1");
		// Keeps the last two passwords. The password test below sets the same count, so it does
		// not matter which of them runs first.
		assertHas(call(SUPERVISOR, "NGOChangePasswordHistoryCount", "<PasswordHistoryCount>2</PasswordHistoryCount>"),
			"<PasswordHistoryCount>2</PasswordHistoryCount>");
		// Dora's session is not the Supervisor's, and the same call is refused.
		assertHas(call(DORA, "NGOChangePasswordHistoryCount", "<PasswordHistoryCount>5</PasswordHistoryCount>"), "<Status>-50002</Status>");
		String change = "<Name>fred</Name><Password>%s</Password><OldPassword>%s</OldPassword>";
		// Dora changes fred's password only by giving fred's current one. The sequence is pass1 to
		// pass2, a wrong old password (refused), pass2 to pass3, then back to pass2, which is
		// refused while pass2 is among the two kept.
		assertHas(call(DORA, "NGOChangeUserPassword", String.format(change, "fred#pass2", "fred#pass1")),
			"<Status>0</Status><User>\n<UserIndex>", "<Name>fred</Name>");
		assertHas(call(DORA, "NGOChangeUserPassword", String.format(change, "fred#pass3", "wrong#pass")), "<Status>-50012</Status>");
		assertHas(call(DORA, "NGOChangeUserPassword", String.format(change, "fred#pass3", "fred#pass2")), "<Status>0</Status>");
		assertHas(call(DORA, "NGOChangeUserPassword", String.format(change, "fred#pass2", "fred#pass3")), "<Status>-50209</Status>");
		// The old password is right here, so this refusal comes from the new one, "short".
		assertHas(call(DORA, "NGOChangeUserPassword", String.format(change, "short", "fred#pass3")), "<Status>-50210</Status>");
	}

	@Test
	void aNewPasswordIsCheckedAsItIsKeptWithoutSurroundingSpaces() throws Exception
	{
		addUser("henrietta", "hen#pass1");
		assertHas(call(SUPERVISOR, "NGOChangePasswordHistoryCount", "<PasswordHistoryCount>2</PasswordHistoryCount>"),
			"<PasswordHistoryCount>2</PasswordHistoryCount>");
		String change = "<Name>henrietta</Name><Password>%s</Password><OldPassword>%s</OldPassword>";
		assertHas(call(DORA, "NGOChangeUserPassword", String.format(change, "hen#pass2", "hen#pass1")), "<Status>0</Status>");
		assertHas(call(DORA, "NGOChangeUserPassword", String.format(change, "hen#pass3", "hen#pass2")), "<Status>0</Status>");
		// The new password is trimmed before the checks. "hen#pass2 " becomes the kept pass2 and
		// hits the history, "henrietta " becomes the user's own name, and " short   " becomes
		// "short".
		assertHas(call(DORA, "NGOChangeUserPassword", String.format(change, "hen#pass2 ", "hen#pass3")), "<Status>-50209</Status>");
		assertHas(call(DORA, "NGOChangeUserPassword", String.format(change, "henrietta ", "hen#pass3")), "<Status>-50214</Status>");
		assertHas(call(DORA, "NGOChangeUserPassword", String.format(change, " short   ", "hen#pass3")), "<Status>-50210</Status>");
	}

	@Test
	void aUserChangesHimselfAndASupervisorAnyUser() throws Exception
	{
		// The Supervisor edits another user. The lock flag is also checked in UserSecurity, not
		// only in the answer.
		assertHas(call(SUPERVISOR, "NGOChangeUserProperty", "<UserIndex>2</UserIndex><Comment>clerk</Comment><Fax>123</Fax><UserLock>N</UserLock>"),
			"<Status>0</Status>", "<Comment>clerk</Comment>", "<Fax>123</Fax>");
		assertEquals("N;", query("SELECT UserLocked FROM UserSecurity WHERE UserIndex = 2"));
		// Dora changes her own password. The wrong old password is refused, and the right one
		// changes it to dora#pass2 along with the mail id; the answer spells the tag MailID.
		assertHas(call(DORA, "NGOChangeUserProperty", "<UserIndex>2</UserIndex><Password>dora#pass2</Password><OldPassword>wrong#1</OldPassword>"),
			"<Status>-50012</Status>");
		assertHas(call(DORA, "NGOChangeUserProperty", "<UserIndex>2</UserIndex><Password>dora#pass2</Password><OldPassword>dora#pass1</OldPassword>"
			+ "<MailId>dora@x</MailId>"), "<Status>0</Status>", "<MailID>dora@x</MailID>");
		// Dora may not change her own privileges or touch user 1 at all.
		assertHas(call(DORA, "NGOChangeUserProperty", "<UserIndex>2</UserIndex><Privileges>1111111111111111</Privileges>"), "<Status>-50002</Status>");
		assertHas(call(DORA, "NGOChangeUserProperty", "<UserIndex>1</UserIndex><Comment>x</Comment>"), "<Status>-50002</Status>");
		assertHas(call(SUPERVISOR, "NGOChangeUserProperty", "<UserIndex>77</UserIndex><Comment>x</Comment>"), "<Status>-50003</Status>");
	}

	@Test
	void aChangeOfAnotherUserWaitsForTheCheckerUnderMakerChecker() throws Exception
	{
		// Turns maker-checker on. The finally block removes this row and any pending entries, so
		// tests run later on this database are not under it.
		sql("INSERT INTO PDBLicense (IsMakerCheckerEnabled) VALUES ('Y')");
		try
		{
			assertHas(call(SUPERVISOR, "NGOChangeUserProperty", "<UserIndex>2</UserIndex><Comment>audited</Comment>"), "<Status>0</Status><ActionId>");
			// The change is parked as one pending row with maker 1 and is not applied to PDBUser.
			assertEquals("2,1;", query("SELECT OperationId, MakerId FROM PDBMakerCheckerInfo WHERE Status = 'P'"));
			assertTrue(!query("SELECT Comment FROM PDBUser WHERE UserIndex = 2").contains("audited"));
		}
		finally
		{
			sql("DELETE FROM PDBLicense; DELETE FROM PDBMakerCheckerInfo");
		}
	}

	@Test
	void aRegisteredUserIsDeletedWithHisSystemFolders() throws Exception
	{
		// NGORegisterUser adds gina to the Supervisors group, whose index is expected to be 2.
		String registered = call(SUPERVISOR, "NGORegisterUser", "<UserName>Supervisor</UserName><TargetUserName>gina</TargetUserName>"
			+ "<TargetUserPassword>gina#pass1</TargetUserPassword><MainGroupName>Supervisors</MainGroupName><ImageVolumeIndex>0</ImageVolumeIndex>");
		assertHas(registered, "<Status>0</Status><MainGroupIndex>2</MainGroupIndex><TargetUserIndex>");
		String user = query("SELECT UserIndex FROM PDBUser WHERE UserName = 'gina'").replace(";", "");
		// Reads gina's inbox and its parent folder as one row, "inbox,parent;". Splitting on ','
		// or ';' yields the two indexes.
		String folders = query("SELECT InboxFolderIndex || ',' || ParentFolderIndex FROM PDBUser JOIN PDBFolder ON FolderIndex = InboxFolderIndex"
			+ " WHERE UserIndex = " + user);
		String inbox = folders.split("[,;]")[0], home = folders.split("[,;]")[1];
		assertHas(call(SUPERVISOR, "NGORegisterUser", "<UserName>Supervisor</UserName><TargetUserName>GINA</TargetUserName>"
			+ "<MainGroupName>Supervisors</MainGroupName><ImageVolumeIndex>0</ImageVolumeIndex>"), "<Status>-50243</Status>");

		assertHas(call(DORA, "NGODeleteUser", "<UserIndex>" + user + "</UserIndex>"), "<Status>-50002</Status>");
		assertHas(call(SUPERVISOR, "NGODeleteUser", "<UserIndex>" + user + "</UserIndex>"), "<Status>0</Status>");
		// After the delete, only one of the two folders is left; it is named gina and owned by
		// user 1.
		assertEquals("gina,1;", query("SELECT Name, Owner FROM PDBFolder WHERE FolderIndex IN (" + inbox + ", " + home + ")"));
		assertEquals("", query("SELECT 1 FROM PDBGroupMember WHERE UserIndex = " + user));
		// A second delete of the same index finds no user.
		assertHas(call(SUPERVISOR, "NGODeleteUser", "<UserIndex>" + user + "</UserIndex>"), "<Status>-50003</Status>");
	}

	@Test
	void theConnectionHistoryIsReadBetweenTwoTimes() throws Exception
	{
		// Logins on the 5th of January, February and March. Only the February one falls inside the
		// range asked for below.
		sql("INSERT INTO PDBConnectionHistory (UserIndex, UserName, UserType, LoginTime) VALUES (2, 'dora', 'U', '2026-01-05 09:00:00'),"
			+ " (2, 'dora', 'U', '2026-02-05 09:00:00'), (2, 'dora', 'U', '2026-03-05 09:00:00')");
		String history = call(SUPERVISOR, "NGOGetConnectionHistory", "<UserIndex>2</UserIndex><FromDateTime>2026-02-01 00:00:00</FromDateTime>"
			+ "<ToDateTime>2026-02-28 00:00:00</ToDateTime>");
		assertHas(history, "<LoginTime>2026-02-05 09:00:00</LoginTime>");
		assertTrue(!history.contains("2026-01-05") && !history.contains("2026-03-05"), history);
		// For an unknown user, the output closes right after the status, with no records.
		assertHas(call(SUPERVISOR, "NGOGetConnectionHistory", "<UserIndex>99</UserIndex>"), "<Status>-50003</Status></NGOGetConnectionHistory_Output>");
		assertHas(call("999", "NGOGetConnectionHistory", "<UserIndex>2</UserIndex>"), "<Error>Session does not exist.</Error><Status>-50146</Status>");
	}

	@Test
	void theLoginAnswersItsLicenceStatusAndItsFunctionCountsFailures() throws Exception
	{
		// These calls are expected to answer a licence status rather than do their work.
		assertHas(call("0", "NGOConnectCabinet", "<UserName>dora</UserName><UserPassword>dora#pass1</UserPassword>"), "<Status>-50199</Status>");
		assertHas(call(SUPERVISOR, "NGOAddUser", "<Name>hank</Name><Password>hank#pass1</Password>"), "<Status>-50177</Status>");
		assertHas(call(SUPERVISOR, "NGOProcessUserLicense", "<UserType>S</UserType><UserList>2</UserList>"), "<Status>-50199</Status>");

		addUser("ivan", "ivan#pass1");
		// Sets the attempt limit to 2. The finally block sets it back to 0, so the limit does not
		// carry over to later tests.
		sql("UPDATE PDBUserConfig SET LoggedinAttemptCount = 2");
		try
		{
			// The name is given as IVAN, so the login also matches case-insensitively. Parameter 1
			// is the encoded password and parameter 2 the session number.
			String login = "SELECT replace(PRTConnectCabinet('IVAN', ?, NULL, NULL, ?, 'client', 0, 'U', NULL, NULL, NULL), chr(255), '|')";
			assertTrue(login(login, "ivan#pass1", 4600).matches("0\\|2\\|\\d+\\|U\\|0{16}\\| \\|N\\|0\\|0{7}\\|\\d+\\| \\| \\|0\\|N\\|N\\|N\\|N\\| "));
			// Logging in again with session 4600, which is already in use, is refused. The answer
			// also carries a trailing 2.
			assertEquals("-50141|2", login(login, "ivan#pass1", 4600));
			assertHas(call(SUPERVISOR, "NGOGetConnectionHistory", "<UserIndex>" + query("SELECT UserIndex FROM PDBUser WHERE UserName = 'ivan'")
				.replace(";", "") + "</UserIndex>"), "<UserName>ivan</UserName><UserType>U</UserType>");
			// With the limit at 2, each wrong password lowers the remaining count: 1, then 0.
			// After that, even the right password is refused with 0 left.
			assertEquals("-50208|1", login(login, "wrong", 4601));
			assertEquals("-50208|0", login(login, "wrong", 4601));
			assertEquals("-50231|0", login(login, "ivan#pass1", 4601));
			assertEquals("-50003", login(login.replace("IVAN", "nobody"), "x", 4601));
		}
		finally
		{
			sql("UPDATE PDBUserConfig SET LoggedinAttemptCount = 0");
		}
	}

	/**
	 * Runs a login statement with the encoded password and the session number, and returns the
	 * first column of its single row.
	 */
	static String login(String login, String password, int session) throws Exception
	{
		PreparedStatement statement = con.prepareStatement(login);
		statement.setBytes(1, JTSSecurity.encode(password.getBytes("UTF-8")));
		statement.setInt(2, session);
		ResultSet answer = statement.executeQuery();
		answer.next();
		return answer.getString(1);
	}

	@Test
	void anUnknownSessionIsValidatedWithItsOwnStatus() throws Exception
	{
		assertHas(call("999", "NGOValidateUserForSession", "<Password>x</Password>"), "<Status>-50146</Status>");
	}

	@Test
	void sessionsAreListedAndKeptAliveByTheirServer() throws Exception
	{
		// Dora, who is not a supervisor, may list logged-in users. Only containment is checked,
		// since sessions from other tests may also be listed.
		assertHas(call(DORA, "NGOGetListOfLogInUser", "<OrderBy>1</OrderBy><NoOfRecordsToFetch>10</NoOfRecordsToFetch>"),
			"<UserIndex>1</UserIndex><Name>Supervisor</Name>", "<UserIndex>2</UserIndex><Name>dora</Name>", "</NGOGetListOfLogInUser_Output>");
		// Adds a session of dora's last used two hours ago, under another host.
		sql("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName, AccessDateTime) VALUES (4509, 2, 'gone', localtimestamp - interval '2 hours')");
		assertHas(call(DORA, "NGOUpdateConnection", "<Duration>30</Duration>"), "<Status>0</Status>");
		// After NGOUpdateConnection with a 30 duration, the stale 4509 is gone and the two start
		// sessions remain. The range excludes 4600 and 4601, which the login test may have added.
		assertEquals("4501;4502;", query("SELECT RandomNumber FROM PDBConnection WHERE RandomNumber BETWEEN 4501 AND 4509 ORDER BY 1"));
	}

	@Test
	void supervisorsSetTheAuthorizationFlagAndMakeUserTables() throws Exception
	{
		// The flag is stored and stays Y afterwards. Dora can read it with an empty body but
		// cannot set it.
		assertHas(call(SUPERVISOR, "NGOProcessSupervisorAuth", "<AuthorizationFlag>Y</AuthorizationFlag>"),
			"<Status>0</Status><AuthorizationFlag>Y</AuthorizationFlag></");
		assertHas(call(DORA, "NGOProcessSupervisorAuth", ""), "<AuthorizationFlag>Y</AuthorizationFlag>");
		assertHas(call(DORA, "NGOProcessSupervisorAuth", "<AuthorizationFlag>N</AuthorizationFlag>"), "<Status>-50002</Status>");

		// The second field has length 40, NOT NULL and the default n/a, so the insert of Id alone
		// must fill Name with n/a.
		String table = "<TableName>Visitors</TableName><Field><Name>Id</Name><Type>int</Type><Attribute>PRIMARY KEY</Attribute></Field>"
			+ "<Field><Name>Name</Name><Type>varchar</Type><FieldLength>40</FieldLength><Attribute>NOT NULL</Attribute><Default>n/a</Default></Field>";
		assertHas(call(SUPERVISOR, "NGOCreateUserTable", table), "<Status>0</Status>");
		sql("INSERT INTO Visitors (Id) VALUES (1)");
		assertEquals("1,n/a;", query("SELECT Id, Name FROM Visitors"));
		// Creating a table whose name already exists gets the same status as a duplicate user
		// name.
		assertHas(call(SUPERVISOR, "NGOCreateUserTable", table), "<Status>-50243</Status>");
		assertHas(call(DORA, "NGOCreateUserTable", table.replace("Visitors", "Other")), "<Status>-50002</Status>");
	}
}
