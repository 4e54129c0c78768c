/*
 * Entry point that reads Alarm.ini, loads the shared mailer configuration and then starts one
 * polling thread per configured cabinet. main sets the file name and calls
 * readCabinetsListFromFile before startServer; startServer only sees the cabinets the first call
 * added to m_vCabinetsList. If the configuration step returns anything but 1, no cabinets are read
 * and startServer starts nothing. Exceptions reaching main or startServer are swallowed without
 * output.
 */
package com.garlevel.alarmmailer;

import com.garlevel.DISSecurity.DISSecurity;
import com.garlevel.dmsapi.DMSXmlList;
import com.garlevel.dmsapi.DMSXmlResponse;
import com.garlevel.omni.jts.security.EncodeImage;

import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Vector;

public class ODAlarmMailer
{	
	/**
	 * Filled by readCabinetsListFromFile in file order, and startServer walks it in that same
	 * order.
	 */
	private Vector m_vCabinetsList = new Vector( );
	private String m_strFileName = "";
	
	public static void main( String argv[] )
	{	
		try
		{
			ODAlarmMailer oODAlarmMailer = new ODAlarmMailer( );
			oODAlarmMailer.setFileName( "Alarm.ini" );
			
			
			oODAlarmMailer.readCabinetsListFromFile( );
			oODAlarmMailer.startServer( );
		}
		catch( Exception e )
		{
		}
	}
	
	public void setFileName( String sFileName )
	{
		m_strFileName = sFileName;
	}

	public void readCabinetsListFromFile( )
	{
		try
		{
			//Read the Services for Cabinets from the Configuration File
			RandomAccessFile rafServicesFile = new RandomAccessFile( m_strFileName, "r" );
			// The whole file is read into memory and decoded as ISO-8859-1, for which "8859_1" is
			// a Java charset alias.
			byte[] servicesFileData = new byte[ (int)rafServicesFile.length( ) ];
			rafServicesFile.readFully( servicesFileData );
			rafServicesFile.close( );
			String fileContent = new String( servicesFileData, "8859_1" );
			servicesFileData = null;
			DMSXmlResponse xmlServices = new DMSXmlResponse( fileContent );

			AlarmMailerConfiguration oConfig = new AlarmMailerConfiguration();
			// The configuration has to succeed before any cabinet is read, because ODAlarmThread
			// receives it through a static setter before any thread exists.
			if (oConfig.initializeConfig(xmlServices)!=1)
			{
				return;
			}
			
			ODAlarmThread.setConfigurations(oConfig);

			
			DMSXmlList cabinetsList = xmlServices.createList( "Cabinets", "Cabinet" );
			String serviceName = null, className = null, strPassword = "";
			
			//Assign all the Entries read to the Cabinets Description
			CabinetDescription cabDescription = null;
			cabinetsList.reInitialize( true );
			while ( cabinetsList.hasMoreElements( true ) )
			{
				strPassword = cabinetsList.getVal( "password" );
				// The stored password passes through two decoding steps, EncodeImage first and
				// then DISSecurity, and the cabinet keeps only the final result.
				strPassword = new String( EncodeImage.decodeImageData( strPassword ), "ISO-8859-1" );
				strPassword = DISSecurity.decode( strPassword );
				
				// parseInt throws on a missing or non-numeric jtsport. The outer catch then ends
				// the loop, so cabinets already added remain and later ones are skipped.
				cabDescription = new CabinetDescription( cabinetsList.getVal( "cabinetname" ),
					 					 			  	 cabinetsList.getVal( "jtsip" ),
					 					 			  	 Integer.parseInt( cabinetsList.getVal( "jtsport" ) ),
					 					 			  	 cabinetsList.getVal( "user" ),
					 					 			  	 strPassword,
					 					 			  	 cabinetsList.getVal( "polltime" ),
					 					 			  	 "ISO-8859-1",
					 					 			  	 null );				
				//Put the CabinetDescription to the Vector List
				m_vCabinetsList.add( cabDescription );
				cabinetsList.skip( true );
			}
		}
		catch( Exception e )
		{
			System.err.println( "Failed to read the cabinets list from " + m_strFileName + ": " + e );
			e.printStackTrace( );
		}
	}
		
	
	private void startServer( )
	{	
		Enumeration enumCabinets = null;
		
		try
		{
			
			enumCabinets = m_vCabinetsList.elements( );
			// Starts at -1 and is incremented before the inner try, so it matches the element's
			// position even when an earlier cabinet's thread failed to start.
			int nIndex = -1;
			CabinetDescription cabDescription = null;
			//For Each Cabinet we need to start a separate Thread to Poll
			while ( enumCabinets.hasMoreElements( ) )
			{
				cabDescription = ( CabinetDescription )enumCabinets.nextElement( );
				nIndex++;
				
				// A failure for one cabinet is swallowed and the loop moves on, so the remaining
				// cabinets still get their threads.
				try
				{
					ODAlarmThread thAlarmThread = new ODAlarmThread( cabDescription );
					cabDescription.setCabinetHandlerThread( thAlarmThread );
					m_vCabinetsList.setElementAt( cabDescription, nIndex );
					
					thAlarmThread.start( );
				}
				catch( Exception e )
				{
				}
			}
		}
		catch( Exception e )
		{
		}
		finally
		{
			enumCabinets = null;
			System.gc( );
		}
	}
}
