package com.garlevel.thumbnailmanager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Timer;

/**
 * Starts the thumbnail manager from the folder holding thm.ini and cabinets: the window when [UI]
 * is enabled, the scheduled pass every [SCHEDULER] sleeptime milliseconds when it is enabled, and
 * the notification port ([GENERAL] serverport, backlog maxconnections) when [NOTIFICATION SINK] is
 * enabled. Shutdown on the port ends the program; Restart reads thm.ini again and starts the
 * scheduler and the port anew.
 */
public class ThumbnailManager
{
	public static ThreadGroup thumbnailThreadGroup = new ThreadGroup("thumbnails");
	public static volatile boolean restartFlag = false;

	public static void main(String[] args) throws IOException
	{
		MainView view = null;
		Timer timer = null;
		do
		{
			restartFlag = false;
			EWUtility.loadIni();
			new LoggingConfiguration(EWUtility.getIniValue("[GENERAL]", "LogConfiguration"),
				EWUtility.getIniValue("[GENERAL]", "EnableLogger").equalsIgnoreCase("true")).initializeLogger();
			if(view == null && EWUtility.getIniValue("[UI]", "enabled").equals("true"))
				view = new MainView();
			if(timer != null)
				timer.cancel();
			if(EWUtility.getIniValue("[SCHEDULER]", "enabled").equals("true"))
			{
				timer = new Timer("scheduler");
				timer.schedule(new Intermediate(), 0, Long.parseLong(EWUtility.getIniValue("[SCHEDULER]", "sleeptime")));
			}
			if(!EWUtility.getIniValue("[NOTIFICATION SINK]", "enabled").equals("true"))
				return;
			ServerSocket server = new ServerSocket(Integer.parseInt(EWUtility.getIniValue("[GENERAL]", "serverport")),
				Integer.parseInt(EWUtility.getIniValue("[GENERAL]", "maxconnections")));
			try
			{
				while(true)
					new InstantThumbnailGenerator(thumbnailThreadGroup, server.accept(), server).start();
			}
			catch(IOException e)
			{
				// Shutdown and Restart close the port.
			}
		}
		while(restartFlag);
		System.exit(0);
	}
}
