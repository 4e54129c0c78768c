package com.garlevel.omni.jts.txn;

import java.security.SecureRandom;

/**
 * The cabinet's password rules: a least length and a least number of special characters (any
 * character that is neither a letter nor a digit).
 */
public class CheckPasswdStr
{
	static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	static final String DIGITS = "0123456789";
	static final String SPECIAL = "!#$%()*+-=?@[]^_{}~";

	private String password;

	public CheckPasswdStr(String password)
	{
		this.password = password;
	}

	/** 0 for a strong enough password, -50210 when it is too short, -50211 with too few special characters. */
	public int checkPasswordStrength(int minLength, int minSpecialChars)
	{
		if (password.length() < minLength)
			return -50210;
		int special = 0;
		for (int i = 0; i < password.length(); i++)
			if (!Character.isLetterOrDigit(password.charAt(i)))
				special++;
		return (special < minSpecialChars) ? -50211 : 0;
	}

	/**
	 * A random password of length characters holding at least the given numbers of upper-case
	 * letters, lower-case letters, digits and special characters; with repeat 'N' no character
	 * appears twice.
	 */
	public static String generatePassword(int length, int upper, int lower, int digits, int special, char repeat)
	{
		SecureRandom random = new SecureRandom();
		StringBuffer password = new StringBuffer(length);
		String[] pools = {UPPER, LOWER, DIGITS, SPECIAL, UPPER + LOWER + DIGITS + SPECIAL};
		int[] counts = {upper, lower, digits, special, length - upper - lower - digits - special};
		for (int i = 0; i < pools.length; i++)
		{
			while (counts[i] > 0)
			{
				char next = pools[i].charAt(random.nextInt(pools[i].length()));
				if (repeat != 'N' || password.indexOf(String.valueOf(next)) < 0)
				{
					password.insert(random.nextInt(password.length() + 1), next);
					counts[i]--;
				}
			}
		}
		return password.toString();
	}
}
