/*
 * Checks that DISSecurity.decode gives back what encode took for plain, empty and non-ASCII text,
 * that encoding changes the text, and that strings never made by encode decode to the empty
 * string.
 */
package com.garlevel.DISSecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class DISSecurityTest
{
	@Test
	void decodeGivesBackWhatEncodeHid()
	{
		String encoded = DISSecurity.encode("1234567");
		assertNotEquals("1234567", encoded);
		assertEquals("1234567", DISSecurity.decode(encoded));
		assertEquals("", DISSecurity.decode(DISSecurity.encode("")));
		assertEquals("p\u00e4ssw\u00f6rd", DISSecurity.decode(DISSecurity.encode("p\u00e4ssw\u00f6rd")));
	}

	@Test
	void textThatWasNeverEncodedDecodesToEmpty()
	{
		assertEquals("", DISSecurity.decode("1234567"));
		assertEquals("", DISSecurity.decode("0123456789abcdef"));
	}
}
