package com.garlevel.scheduler.process;

import com.garlevel.scheduler.common.NGServiceObj;

import java.util.ArrayList;
import java.util.Date;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;

public class RunScheduler
{
	/**
	 * This is the Instance Variable of LibraryLoader for loading classes from the Libraries specified in the ServerInfo.properties.
	 */
	LibraryLoader libraryLoader = null;

	/**
	 * This is the constructor of the class
	 */
	public RunScheduler()
	{
		// The working directory itself becomes the library root.
		libraryLoader = new LibraryLoader(System.getProperty("user.dir"));
	}

	/**
	 * This is the constructor of the class
	 * @param serviceLibrary This is the Library Name specified in the conf/ServerInfo.properties file
	 */
	public RunScheduler(String serviceLibrary)
	{
		libraryLoader = new LibraryLoader(serviceLibrary);
	}

	/**
	 * This method starts the quartz scheduler. This function performs the following tasks
	 *
	 * 1. It first creates the Scheduler for scheduling jobs.
	 * 2. Then it starts the scheduler. At this stage only the global job listener is registered.
	 * 3. Gets List of Cabinets on Enterprise
	 * 4. Gets Services corresponding to that Cabinet and Registers them with the Scheduler
	 */
	private void startScheduler()
	{
		Scheduler sched = null;
		try
		{
			// Instantiate Scheduler Factory
			SchedulerFactory schedFact = new StdSchedulerFactory();

			// Get an instance of the Scheduler
			sched = schedFact.getScheduler();

			// The listener is added before start, so no firing is missed by it.
			sched.addGlobalJobListener(new JobListener());

			// Start the Scheduler
			sched.start();

			NGLists list = new NGLists();

			// Get List Of Cabinets
			ArrayList cabList = list.getCabList();

			ArrayList cabServices = null;

			// Current cabinet name
			String cabinet = null;

			NGServiceObj no = null;

			Class obj = null;

			String className = null;

			String jobGroup = null;

			String jobName = null;

			// Jobs are added after the scheduler has started, so early services may fire before
			// later cabinets are read.
			for(int i=0; i<cabList.size(); i++)
			{
				cabinet = cabList.get(i).toString();

				// Get Services for a Cabinet
				cabServices = list.getServicesOfCabinet(cabinet);

				// Scan through all registered services
				for(int j=0; j<cabServices.size(); j++)
				{
					no = (NGServiceObj)cabServices.get(j);

					// Names take the form cabinet_service, for example "C1" and "Backup" give
					// "C1_Backup". A duplicate name in the same group makes scheduleJob throw,
					// which ends the process.
					jobName = (cabinet+"_"+no.getServiceName());

					jobGroup = (cabinet+"_"+no.getServiceTypeName());

					className = no.getExecutableClass();

					// A class that cannot be loaded skips only this service; the loop continues.
					obj = libraryLoader.loadClass(className);
					if(obj != null)
					{
						// Instantiate and initialize Job details such as Identity, Type of Job and the data map
						JobDetail jobDetail = new JobDetail(jobName, jobGroup, obj);
						jobDetail.getJobDataMap().put("ServiceObject", no);

						// Initialize the trigger and Set it's Cron Expression based on Service Settings
						CronTrigger trigger = new CronTrigger();
						trigger.setName("Trigger_"+cabinet+"_"+no.getServiceName());
						// An invalid cron expression throws a ParseException, reaching the catch
						// below and stopping all remaining scheduling.
						trigger.setCronExpression(no.getCronExpression());

						// Set the misfire instruction used when a firing has been missed
						trigger.setMisfireInstruction(2);

						// Set Evenly sed date as the start time in order to allow the jobs to start at the correct second
						trigger.setStartTime(TriggerUtils.getEvenSecondDate(new Date()));

						// Tell the scheduler to schedule the job using our trigger
						sched.scheduleJob(jobDetail, trigger);

						InputParameters.schedulerLog.info("Scheduled Service : "+jobGroup+" : "+jobName);
					}
					else
					{
						InputParameters.schedulerLog.info("Not Scheduled Service : "+jobGroup+" : "+jobName);
						InputParameters.schedulerLog.error("Service Class could not be loaded.");
					}
				}
			}
		}
		catch(Exception e)
		{
			InputParameters.schedulerLog.fatal("Some Exception Occured",e);
			// Exit code -2 separates scheduling failures from the -1 used for configuration and
			// library errors.
			System.exit(-2);
		}
	}

	/**
	 * This is the main method for staring Scheduling by creating an instance of the RunScheduler class
	 */
	public static void main(String args[])
	{
		// The first use of InputParameters loads both property files, or exits if either fails.
		InputParameters.schedulerLog.info("Scheduler Starting with Service Library Path : "+InputParameters.getServiceLibPath());

		// Create an instance of this class
		RunScheduler ss = new RunScheduler(InputParameters.getServiceLibPath());

		// Start Scheduling
		ss.startScheduler();

		// main returns here while jobs keep firing on Quartz's own threads.
		InputParameters.schedulerLog.info("Scheduler Started");
	}
}
