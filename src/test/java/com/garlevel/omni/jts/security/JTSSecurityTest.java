/*
 * Checks JTSSecurity password encoding. PC1 output can be decoded back and keeps no salt,
 * sensitivity N upper-cases the password first, and SHA-256 makes a salt that must be passed back
 * to reproduce the same bytes.
 */
package com.garlevel.omni.jts.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class JTSSecurityTest
{
	@Test
	void pc1PasswordsDecodeAndFollowTheSensitivity()
	{
		JTSSecurity security = new JTSSecurity();
		byte[] stored = security.encode("Secret1", "PC1", null, "Y", "ISO8859_1");
		// PC1 with a null third argument leaves getPasswordSaltOrKey null, so there is no salt to
		// store for this scheme.
		assertNull(security.getPasswordSaltOrKey());
		assertFalse(Arrays.equals("Secret1".getBytes(), stored));
		assertEquals("Secret1", JTSSecurity.decode(stored, "ISO8859_1"));
		// a case-insensitive cabinet keeps passwords in upper case, as NGOSetSensitivity rewrites them
		assertArrayEquals(JTSSecurity.encode("SECRET1".getBytes()), new JTSSecurity().encode("secret1", null, null, "N", "ISO8859_1"));
		// settings files keep such passwords as text, as the scheduler services read them back
		assertEquals("Secret1", new String(JTSSecurity.decode(EncodeImage.decodeImageData(EncodeImage.encodeImageData(stored).toString()))));
	}

	@Test
	void digestPasswordsMatchOnlyWithTheirSalt()
	{
		JTSSecurity security = new JTSSecurity();
		byte[] stored = security.encode("Secret1", "SHA-256", null, "Y", "UTF-8");
		String salt = security.getPasswordSaltOrKey();
		assertNotNull(salt);
		// The returned salt with the same password reproduces the bytes; another case or a fresh
		// salt does not.
		assertArrayEquals(stored, new JTSSecurity().encode("Secret1", "SHA-256", salt, "Y", "UTF-8"));
		assertFalse(Arrays.equals(stored, new JTSSecurity().encode("secret1", "SHA-256", salt, "Y", "UTF-8")));
		assertFalse(Arrays.equals(stored, new JTSSecurity().encode("Secret1", "SHA-256", null, "Y", "UTF-8")));
	}
}
