package com.garlevel.omni.jts.security;

import java.util.Base64;

/**
 * Binary data as text for XML and settings files: Base64. Decoding skips line breaks.
 */
public class EncodeImage
{
	public static StringBuffer encodeImageData(byte[] data)
	{
		return new StringBuffer(Base64.getEncoder().encodeToString(data));
	}

	public static byte[] decodeImageData(String data)
	{
		return Base64.getMimeDecoder().decode(data);
	}
}
