/*
 * Checks the strength codes CheckPasswdStr gives three fixed passwords, then checks that fifty
 * generated 15-character passwords repeat no character and pass checkPasswordStrength(8, 2).
 */
package com.garlevel.omni.jts.txn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CheckPasswdStrTest
{
	@Test
	void strengthRulesAndGeneratedPasswordsPassThem()
	{
		// A four-character password checked against 8 gives -50210. A nine-character one with a
		// single '#' gives -50211 under (8, 2).
		assertEquals(-50210, new CheckPasswdStr("ab#1").checkPasswordStrength(8, 1));
		assertEquals(-50211, new CheckPasswdStr("abcdefg#1").checkPasswordStrength(8, 2));
		assertEquals(0, new CheckPasswdStr("abcdef#!").checkPasswordStrength(8, 2));
		// NGOAddUser's automatic password: minimum length + 5 + special characters, then checked
		for (int i = 0; i < 50; i++)
		{
			String password = CheckPasswdStr.generatePassword(8 + 5 + 2, 1, 1, 1, 2, 'N');
			assertEquals(15, password.length());
			// The distinct count equals the length only when no character repeats.
			assertEquals(15, password.chars().distinct().count());
			assertEquals(0, new CheckPasswdStr(password).checkPasswordStrength(8, 2));
		}
	}
}
