/* Stands in for the maker's imaging library (com.garlevel.niplj): the version of the running Java. */
package com.garlevel.niplj.generic;

public class Defaults
{
	public static String m_jreVersion = System.getProperty("java.version");
}
