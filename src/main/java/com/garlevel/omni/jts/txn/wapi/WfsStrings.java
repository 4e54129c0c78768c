/*
 * Looks up display text in the "WfsString" resource bundle for the default locale, which is loaded
 * once when the class is initialised. The string lookup re-decodes each value from ISO-8859-1
 * bytes using the server's configured character set.
 */
package com.garlevel.omni.jts.txn.wapi;

import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.util.WFSUtil;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class WfsStrings
{
	public static ResourceBundle	localrb	= null;
	static
	{
		localrb = PropertyResourceBundle.getBundle( "WfsString",Locale.getDefault( ) );
	}

	public static String getMessage( int errorCode )
	{
		String result = "";
		// Only code 1 is mapped; any other code returns "".
		switch( errorCode )
		{
			case 1:
				result = localrb.getString( "MyQueue" );
				break;
		}
		return result;
	}

	public static String getMessage( String key )
	{
		String message = null;
		try
		{
			// Property bundles load as Latin-1, so the raw bytes are reinterpreted in the server
			// charset; on any failure the error is logged and null is returned.
			message = new String( localrb.getString( key )
					.getBytes( "ISO8859_1" ), ServerProperty.getReference( )
					.getCharacterSet( ) );
		}
		catch( Exception  e )
		{
			WFSUtil.printErr( "", e );
		}
		return message;
	}
}
