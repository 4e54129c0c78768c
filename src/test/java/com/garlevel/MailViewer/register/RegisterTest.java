/*
 * Tests Register.registerUserWithMailViewer against the transaction server that CabinetServer.port
 * starts on the cabinet database. The session bean is connected to that server under a
 * PDBConnection row inserted first. Registering makes an attachments folder, its rights and an
 * NDMail row. A second registration of the same name, and one with a too-long name, both throw
 * EWException and leave no extra folder or mail row.
 */
package com.garlevel.MailViewer.register;

import static com.garlevel.MailViewer.WebContext.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;
import com.garlevel.eworkstyle.supportbeans.EWException;
import com.garlevel.eworkstyle.supportbeans.EWSessionBean;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

class RegisterTest
{
	@Test
	void aRegisteredUserGetsItsFolderRightsAndMailAccount() throws Exception
	{
		Connection cabinet = WebContext.cabinet();
		int port = CabinetServer.port();
		// The row whose RandomNumber is the session's userDbId set below, under user index 1.
		cabinet.createStatement().execute("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (5101, 1, 'test')");
		EWSessionBean session = WebContext.in(() -> new EWSessionBean());
		session.cabinetName = "mailviewer";
		session.userDbId = "5101";
		session.mainGroupId = 2;
		session.groupIndex = 2;
		session.imageVolId = "1";
		// 0 means the session reached the server on that port.
		assertEquals(0, session.connectToServer("127.0.0.1", port));

		// The returned value is the new folder's index, which the queries below look up.
		int folder = WebContext.in(() -> Register.registerUserWithMailViewer("5101", "0", "kim", "Mail of kim", (short) 1, session));

		assertEquals(List.of("0|User_Attachments_kim|Mail of kim"),
				rows(cabinet, "SELECT ParentFolderIndex || '|' || Name || '|' || Comment FROM PDBFolder WHERE FolderIndex = " + folder));
		// Group 2, the session's group, gets 011111 and user 3 gets 011101; ORDER BY 1 puts the G
		// row before the U row.
		assertEquals(List.of("G|2|011111", "U|3|011101"), rows(cabinet, "SELECT UserGroupType || '|' || UserGroupIndex || '|' || Rights "
				+ "FROM PDBRights WHERE ObjectType = 'F' AND ObjectIndex = " + folder + " ORDER BY 1"));
		assertEquals(List.of("2|1|" + folder), rows(cabinet, "SELECT ServerNo || '|' || CabinetId || '|' || AttachmentFolderId FROM NDMail WHERE UserName = 'kim'"));

		// Registering kim again fails while adding the folder, as the message prefix shows.
		EWException again = assertThrows(EWException.class, () -> WebContext.in(() -> Register.registerUserWithMailViewer("5101", "0", "kim", "", (short) 1, session)));
		assertTrue(again.getMessage().startsWith("JTS:add folder failed"));
		// A 70-character name must fail without leaving a folder or an NDMail row, so only kim's
		// row is counted.
		String tooLong = "x".repeat(70);
		assertThrows(EWException.class, () -> WebContext.in(() -> Register.registerUserWithMailViewer("5101", "0", tooLong, "", (short) 1, session)));
		assertFalse(rows(cabinet, "SELECT Name FROM PDBFolder").contains("User_Attachments_" + tooLong));
		assertEquals(1, rows(cabinet, "SELECT UserName FROM NDMail WHERE UserName = 'kim' OR UserName = '" + tooLong + "'").size());
		cabinet.close();
	}
}
