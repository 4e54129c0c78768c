package com.garlevel.thumbnailmanager;

import java.util.TimerTask;

/**
 * Timer task that builds a new ThumbnailScheduler each time it fires.
 */
class Intermediate extends TimerTask
{
	public Intermediate()
	{
		
	}
	public void run()
	{
		 ThumbnailScheduler iman= new ThumbnailScheduler();
	}

}
