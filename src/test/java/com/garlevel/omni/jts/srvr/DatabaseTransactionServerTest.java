/*
 * Checks that removePasswordTag cuts whole elements of exactly the given tag name, text included,
 * and leaves tags that merely contain that name.
 */
package com.garlevel.omni.jts.srvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DatabaseTransactionServerTest
{
	@Test
	void removePasswordTagCutsEveryElementOfThatNameOnly()
	{
		String xml = "<X_Input><UserName>a</UserName><Password>p1</Password><UserPassword>u</UserPassword><Password>p2</Password></X_Input>";
		// Both Password elements go, so each occurrence is cut, not just the first.
		assertEquals("<X_Input><UserName>a</UserName><UserPassword>u</UserPassword></X_Input>",
			DatabaseTransactionServer.removePasswordTag(xml, "Password"));
		assertEquals("<X_Input><UserName>a</UserName><Password>p1</Password><Password>p2</Password></X_Input>",
			DatabaseTransactionServer.removePasswordTag(xml, "UserPassword"));
		// an element left open is cut to the end; no XML (a closed connection's answer) stays null
		assertEquals("<X><A>1</A>", DatabaseTransactionServer.removePasswordTag("<X><A>1</A><Password>secret", "Password"));
		assertNull(DatabaseTransactionServer.removePasswordTag(null, "Password"));
	}
}
