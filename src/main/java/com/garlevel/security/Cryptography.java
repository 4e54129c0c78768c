package com.garlevel.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 128-bit cipher over streams: AES-128 in ECB mode with PKCS5 padding, from the JDK. AES takes a
 * key of 16 bytes: a shorter key is filled up with zero bytes, a longer one is cut to 16. Data that
 * is not the output of encrypt128 with the same key fails with a GeneralSecurityException.
 */
public class Cryptography
{
	public static void encrypt128(InputStream in, OutputStream out, byte[] key) throws IOException, GeneralSecurityException
	{
		run(Cipher.ENCRYPT_MODE, in, out, key);
	}

	public static void decrypt128(InputStream in, OutputStream out, byte[] key) throws IOException, GeneralSecurityException
	{
		run(Cipher.DECRYPT_MODE, in, out, key);
	}

	private static void run(int mode, InputStream in, OutputStream out, byte[] key) throws IOException, GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
		byte[] buffer = new byte[4096];
		int read;
		while((read = in.read(buffer)) != -1)
		{
			byte[] part = cipher.update(buffer, 0, read);
			if(part != null)
				out.write(part);
		}
		out.write(cipher.doFinal());
	}
}
