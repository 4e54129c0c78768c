/*
 * Eager singleton that, while the class initialises, reads Omniflow_Configurations.xml from the
 * directory holding this class's code source. Each Location element's Name and Path are stored in
 * a static table under the trimmed, upper-cased name. Paths get a trailing separator and platform
 * separators. getPath then resolves a log name to its directory, returning "" when nothing
 * matches.
 */
package com.garlevel.omni.jts.util;

import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.srvr.OmniConfigLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Hashtable;

public final class WFConfigurationLocator
{
	/**
	 * This runs before the later static fields, so hTable, filePath and
	 * wfConfigurationLocatorClass must keep having no initialisers, or they would overwrite what
	 * loadProperty set.
	 */
	private static WFConfigurationLocator	configInstance	= new WFConfigurationLocator( );
	private static final String				configFileName	= "Omniflow_Configurations.xml";
	private static Hashtable				hTable;
	private static String					filePath;

	private WFConfigurationLocator( )
	{
		try
		{
			loadProperty( );
		}
		catch( Exception e )
		{
			e.printStackTrace( );
		}

	}

	public static WFConfigurationLocator getSharedInstance( )
	{
		return configInstance;
	}

	@SuppressWarnings("rawtypes")
	private void loadProperty( )
	{
		URL filelocUrl = null;

		// The Class object is looked up once and cached; a missing class surfaces as
		// NoClassDefFoundError.
		Class classType = wfConfigurationLocatorClass == null ? ( wfConfigurationLocatorClass = classForName( "com.garlevel.omni.jts.util.WFConfigurationLocator" ) )
				: wfConfigurationLocatorClass;
		filelocUrl = classType.getProtectionDomain( ).getCodeSource( )
				.getLocation( );
		String locPath = OmniConfigLocator.decodedPath( filelocUrl );

		// on non-Unix systems the URL path starts with a slash before the drive letter
		if( File.separatorChar == '/' )
		{
			// Example: "/opt/app/lib/omni.jar" gives "/opt/app/lib/".
			filePath = locPath.substring( 0, locPath.lastIndexOf( '/' ) + 1 );
		}
		else
		{
			// Example: "/C:/app/lib/omni.jar" gives "C:/app/lib/".
			filePath = locPath.substring( 1, locPath.lastIndexOf( '/' ) + 1 );
		}

		XMLParser configParser = null;
		String strpath = null;
		int noofpaths = 0;
		String fileContent = new String( );
		File file = new File( ( new StringBuffer( ) ).append( filePath ).append(	configFileName ).toString( ) );
		if( file.exists( ) )
		{
			try
			{
				fileContent = readFile( file );
				// The table exists only when the file is found, so otherwise getPath sees null and
				// returns "".
				hTable = new Hashtable( );
				configParser = new XMLParser( fileContent.toString( ) );
				noofpaths = configParser.getNoOfFields( "Location" );
				strpath = configParser.getFirstValueOf( "Location" );
				populateHTable( strpath );
				// The first Location is already stored, so the loop fetches the remaining count
				// minus one.
				while( noofpaths > 1 )
				{
					strpath = configParser.getNextValueOf( "Location" );
					populateHTable( strpath );
					noofpaths--;
				}
			}
			catch( Exception exception )
			{
				exception.printStackTrace( );
			}
		}
		else
		{
			System.out.println( (new StringBuffer( ) ).append(configFileName).append(" does not exist at ").append(filePath).toString( ));
		}
	}

	public String getPath( String logName )
	{
		String str = "";
		String temp = "";
		if( logName != null )
		{
			// Keys are stored trimmed and upper-cased, so lookups ignore case and surrounding
			// spaces.
			temp = logName.trim( ).toUpperCase( );
			if( hTable != null && hTable.containsKey( temp ) )
			{
				str = (String) hTable.get( temp );
			}
		}
		return str;
	}

	private void populateHTable( String strprop )
	{
		XMLParser tparser = new XMLParser( strprop );
		String propName = tparser.getValueOf( "Name" );
		String propPath = tparser.getValueOf( "Path" );
		// Entries with an empty Name are skipped, and a repeated name overwrites the earlier path.
		if( !propName.equals( "" ) )
		{
			if( !propPath.equals( "" ) && !( propPath.endsWith( ( new StringBuffer( ) )
							.append( "" ).append( File.separatorChar ).toString( ) ) ) )
			{
				// Example on Unix: "logs//app" becomes "logs//app/", and setFileSeprator turns it
				// into "logs/app/".
				propPath = ( new StringBuffer( propPath ) ).append( File.separatorChar ).toString( );
			}
			propPath = setFileSeprator( propPath );
			hTable.put( new String( propName.trim( ).toUpperCase( ) ),new String( propPath.trim( ) ) );
		}
	}

	private String setFileSeprator( String filePath )
	{
		String replacementStr;
		if( File.separatorChar == '/' )
		{
			replacementStr = ( new StringBuffer( ) ).append( "" )
					.append( File.separatorChar ).toString( );
		}
		else
		{
			// The replacement is two backslashes because replaceAll treats one backslash as an
			// escape; the result inserts a single backslash.
			replacementStr = ( new StringBuffer( ) ).append( "\\" )
					.append( File.separatorChar ).toString( );
		}

		filePath = filePath.replaceAll( "//", replacementStr ).replaceAll( "/",
				replacementStr ).replaceAll( "\\\\", replacementStr );
		return filePath;
	}

	private static String readFile( File file )
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream( );
		FileInputStream fIn = null;
		byte buffer[] = null;
		int read = 0;
		try
		{
			fIn = new FileInputStream( file );
			buffer = new byte[ 1024 ];
			if( ( read = fIn.read( buffer ) ) > 0 )
			{
				do
				{
					// The bytes are collected and decoded once with the platform default charset.
					bytes.write( buffer, 0, read );
				}
				while( ( read = fIn.read( buffer ) ) > 0 );
			}
		}
		catch( Exception ex )
		{
			System.err
					.println( (new StringBuffer( ) ).append("\n\nreadFile() Exception while reading file ").append(ex.getMessage( )).toString( ));
		}
		finally
		{
			try
			{
				if( fIn != null )
				{
					fIn.close( );
					fIn = null;
				}
			}
			catch( Exception e )
			{
			}
		}
		return bytes.toString( );
	}
	
	@SuppressWarnings("rawtypes")
	static Class wfConfigurationLocatorClass;
	
	@SuppressWarnings("rawtypes")
	static Class classForName(String s)
	{
		try{
			return Class.forName(s);
		} catch(ClassNotFoundException classnotfoundexception){
			// The checked exception becomes an Error, so loadProperty's callers need no throws
			// clause.
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
}
