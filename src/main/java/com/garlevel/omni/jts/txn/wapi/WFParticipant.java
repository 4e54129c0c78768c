/*
 * Immutable value holder for a participant's id, name, type, scope and locale, which trims the
 * name, scope and locale on construction and forces type 'U' whenever the scope is SYSTEM
 * (case-insensitive).
 */
package com.garlevel.omni.jts.txn.wapi;

public class WFParticipant
{
	private int		id;
	private String	name;
	private char	type;
	private String	scope;
	private String	locale;

	public WFParticipant( int i, String str, char ch, String strscope )
	{
		// The four-argument form passes an empty locale, so getlocale() returns "" rather than
		// null.
		this( i, str, ch, strscope, "" );
	}

	public WFParticipant( int i, String str, char ch, String strscope,
			String loc )
	{
		id = i;
		// A null name or scope throws NullPointerException here.
		name = str.trim();
		type = ch;
		scope = strscope.trim();
		// participants with SYSTEM scope are always treated as users
		type = ( ( scope.equalsIgnoreCase( "SYSTEM" ) ) ? 'U' : ch );
		// A null locale leaves the field null.
		if( loc != null )
		{
			locale = loc.trim();
		}

	}

	public int getid( )
	{
		return id;
	}

	public String getname( )
	{
		return name;
	}

	public char gettype( )
	{
		return type;
	}

	public String getscope( )
	{
		return scope;
	}

	public String getlocale( )
	{
		return locale;
	}
}
