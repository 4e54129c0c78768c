/*
 * Checks message lookup by code in JTSDBError, JTSSQLError and WFSErrorMsg, where an unknown code
 * falls back to "Error " plus the code. It also checks that JTSException and WFSException carry
 * their code and message.
 */
package com.garlevel.omni.jts.excp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ErrorMessagesTest
{
	@Test
	void codesFindTheirMessagesAndOthersFallBack()
	{
		assertEquals("Password cannot be the same as the user, personal or family name.", JTSDBError.getMessage(-50214));
		// A locale or extra argument that finds no other text gives the same message as the plain
		// lookup.
		assertEquals(JTSDBError.getMessage(-50003), JTSDBError.getMessage(-50003, "fr_FR"));
		assertEquals(JTSDBError.getMessage(-50146), JTSDBError.getMessage(-50146, null, 12));
		assertEquals("Error -59999", JTSDBError.getMessage(-59999, ""));
		assertEquals("Communication link failure with the database.", new JTSSQLError("08S01").getMessage());
		assertEquals(JTSDBError.getMessage(-1042), new JTSSQLError("-1042").getMessage());
		assertEquals("Error ", new JTSSQLError(null).getMessage());
		assertEquals("Invalid option.", WFSErrorMsg.getMessage(105));
		assertEquals("Error 7", WFSErrorMsg.getMessage(7));

		JTSException plain = new JTSException(-50177);
		assertEquals(-50177, plain.getErrorCode());
		assertEquals(JTSDBError.getMessage(-50177), plain.getMessage());
		// The main code is reported, and subject and detail are joined by a spaced colon.
		JTSException workflow = new WFSException(400, 802, "TEMPORARY", "Subject", "detail");
		assertEquals(400, workflow.getErrorCode());
		assertEquals("Subject : detail", workflow.getMessage());
	}
}
