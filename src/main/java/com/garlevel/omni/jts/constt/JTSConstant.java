package com.garlevel.omni.jts.constt;

/**
 * Separator characters shared by the server and the stored procedures.
 */
public class JTSConstant
{
	public static final String Char255 = String.valueOf((char)255);
	public static final String Char252 = String.valueOf((char)252);
	public static final String Char248 = String.valueOf((char)248);
	public static final String Char246 = String.valueOf((char)246);
	public static final String Char22 = String.valueOf((char)22);
}
