package com.garlevel.omni.jts.security;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * How the cabinet stores passwords. Algorithm PC1 (also an empty or null algorithm) is the
 * reversible encoding of encode(byte[]) and decode(byte[]): every byte is inverted, with no key
 * and no salt. Any other algorithm is a message digest (e.g. SHA-256) over the salt and the
 * password; a new salt is made when none is given, and getPasswordSaltOrKey gives it back for
 * storing. With sensitivity N the password is encoded in upper case.
 */
public class JTSSecurity
{
	private String passwordSaltOrKey;

	public byte[] encode(String password, String algorithm, String saltOrKey, String sensitivity, String charset)
	{
		passwordSaltOrKey = null;
		try
		{
			if ("N".equalsIgnoreCase(sensitivity))
				password = password.toUpperCase(Locale.ENGLISH);
			byte[] data = password.getBytes(charset);
			if (algorithm == null || algorithm.trim().equals("") || algorithm.trim().equalsIgnoreCase("PC1"))
				return encode(data);
			if (saltOrKey == null)
			{
				byte[] salt = new byte[16];
				new SecureRandom().nextBytes(salt);
				saltOrKey = EncodeImage.encodeImageData(salt).toString();
			}
			passwordSaltOrKey = saltOrKey;
			MessageDigest digest = MessageDigest.getInstance(algorithm.trim());
			digest.update(saltOrKey.getBytes(charset));
			return digest.digest(data);
		}
		catch (UnsupportedEncodingException | GeneralSecurityException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** The salt of the last encode, null for PC1. */
	public String getPasswordSaltOrKey()
	{
		return passwordSaltOrKey;
	}

	public static byte[] encode(byte[] data)
	{
		byte[] encoded = new byte[(data == null) ? 0 : data.length];
		for (int i = 0; i < encoded.length; i++)
			encoded[i] = (byte) ~data[i];
		return encoded;
	}

	public static byte[] decode(byte[] data)
	{
		return encode(data);
	}

	/** The decoded password as text; no stored password gives "". */
	public static String decode(byte[] data, String charset)
	{
		try
		{
			return new String(decode(data), charset);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
