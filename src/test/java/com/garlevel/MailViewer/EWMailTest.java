/*
 * Tests, against the cabinet database that WebContext makes once, how mail accounts are added,
 * checked and looked up. It does so both through EWMail and EWMessageUidList run inside
 * WebContext.in, and through LocalDatabase given a connection directly. Each test opens its own
 * connection with WebContext.cabinet, which rebuilds the database only on its first call in the
 * run, so rows from earlier tests stay. That is why each test uses its own user names and server
 * numbers.
 */
package com.garlevel.MailViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garlevel.MailViewer.checkmessages.LocalDatabase;
import com.garlevel.MailViewer.checkmessages.POP3ServerInfo;

import java.sql.Connection;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class EWMailTest
{
	@Test
	void anAccountIsAddedFoundAndGivenItsServer() throws Exception
	{
		Connection cabinet = WebContext.cabinet();
		// Runs the EWMail calls with the ini settings read afresh from WebContext's folder, whose
		// DBUrl names this same database.
		WebContext.in(() -> {
			// "1" means the name is free under that cabinet id; once jdoe is added under cabinet 1
			// it is reported as existing there but stays free under cabinet 2.
			assertEquals("1", EWMail.validateUser("jdoe", (short) 1));
			assertEquals("1", EWMail.addUser("jdoe", (short) 1, 7, 42));
			assertEquals("User already exists", EWMail.validateUser("jdoe", (short) 1));
			assertEquals("1", EWMail.validateUser("jdoe", (short) 2));
			// Gives jdoe the address, POP host, mailbox and password that validateLoginUser and
			// checkAccount read back below.
			assertEquals("1", EWMail.updatePOPAccForUser("jdoe", "jdoe@localhost", "127.0.0.1", "mailtest", "secret", (short) 1));

			EWMail account = new EWMail();
			assertEquals("true", account.validateLoginUser("jdoe", (short) 1));
			// Server 7 and attachment folder 42 come from addUser, the host, mailbox, password and
			// address from updatePOPAccForUser; deleteMsgs 0 and newMsgOnly 1 were given by
			// neither call.
			assertEquals(List.of(7, "jdoe", (short) 1, 42, "127.0.0.1", "mailtest", "secret", 0, 1, "jdoe@localhost"),
					List.of(account.serverNo, account.userName, account.cabinetId, account.attachmentFolderId, account.serverIp,
					account.mailId, account.mailPassword, account.deleteMsgs, account.newMsgOnly, account.emailId));
			assertEquals("false", new EWMail().validateLoginUser("nobody", (short) 1));
			// One-slot array used as an out parameter: the wrong mailbox gives "false", the right
			// one "true" and server 7 in the slot.
			long[] serverNo = {0};
			assertEquals("false", EWMail.checkAccount("jdoe", "127.0.0.1", "other", serverNo, (short) 1));
			assertEquals("true", EWMail.checkAccount("jdoe", "127.0.0.1", "mailtest", serverNo, (short) 1));
			assertEquals(7, serverNo[0]);
			return null;
		});
		cabinet.close();
	}

	@Test
	void anAccountWithoutItsPopSettingsIsNotFound() throws Exception
	{
		Connection cabinet = WebContext.cabinet();
		WebContext.in(() -> {
			assertEquals("1", EWMail.addUser("ivy", (short) 1, 11, 43));
			// ivy has no POP settings, so the host and mailbox that matched jdoe find nothing for
			// her.
			assertEquals("false", EWMail.checkAccount("ivy", "127.0.0.1", "mailtest", new long[1], (short) 1));
			return null;
		});
		cabinet.close();
	}

	@Test
	void fetchedMessageIdsAreKeptPerServer() throws Exception
	{
		Connection cabinet = WebContext.cabinet();
		WebContext.in(() -> {
			// The quote in "uid'1" checks that the id is stored and read back intact; 101 is then
			// removed by message number and server, so only uid'1 is left for server 8.
			assertEquals("1", EWMessageUidList.updateDbForMsgList(8, 100, "uid'1"));
			assertEquals("1", EWMessageUidList.updateDbForMsgList(8, 101, "uid2"));
			assertEquals("1", EWMessageUidList.updateDbForMsgList(9, 102, "uid3"));
			assertEquals("1", EWMessageUidList.deleteMsgIdFromDb(101, 8));
			Vector ids = new Vector(List.of("known"));
			// The ids are appended after what the vector already holds, and server 9's id is not
			// among them.
			assertEquals("1", EWMessageUidList.getAllMessageIds(8, ids));
			assertEquals(List.of("known", "uid'1"), ids);
			return null;
		});

		// Rows are put in with plain SQL; LocalDatabase reads through the connection it is given,
		// with no WebContext.in around it.
		cabinet.createStatement().execute("INSERT INTO Mail (ServerNo, UserName, ServerIp, MailId, MailPasswd) VALUES (3, 'ann', '127.0.0.1', 'mailtest', 'pw')"
				+ "; INSERT INTO MessageUidList VALUES (3, 1, 'a'), (3, 2, 'b'), (4, 3, 'c')");
		POP3ServerInfo[] accounts = LocalDatabase.getServAccounts(cabinet, "ann");
		assertEquals(List.of("1", 3L, "127.0.0.1", "mailtest", "pw"), List.of(accounts[0].sStatus, accounts[0].lServerNo,
				accounts[0].sServerIp, accounts[0].sMailId, accounts[0].sMailPasswd));
		// A user with no Mail row still gets an entry, whose status carries the error text.
		assertEquals("DB:No such record exists", LocalDatabase.getServAccounts(cabinet, "bob")[0].sStatus);
		Vector ids = new Vector();
		assertEquals("1", LocalDatabase.getAllMessageIds(cabinet, 3, ids));
		assertEquals(List.of("a", "b"), ids);
		cabinet.close();
	}

	@Test
	void aUserWithMoreThanTenMailServersGetsThemAll() throws Exception
	{
		Connection cabinet = WebContext.cabinet();
		// generate_series makes eleven Mail rows for lee, with server numbers 1 to 11, and all
		// eleven must come back.
		cabinet.createStatement().execute("INSERT INTO Mail (ServerNo, UserName) SELECT n, 'lee' FROM generate_series(1, 11) n");
		assertEquals(11, LocalDatabase.getServAccounts(cabinet, "lee").length);
		cabinet.close();
	}
}
