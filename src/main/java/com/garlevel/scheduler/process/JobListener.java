package com.garlevel.scheduler.process;

import com.garlevel.scheduler.common.NGServiceObj;

import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class JobListener implements org.quartz.JobListener
{
	/**
	 * This method provides the name of the JobListener to Quartz
	 */
    public String getName() 
	{
        // Quartz identifies the listener by this name, so it must stay unique among registered
        // listeners.
        return "NGServiceListener";
    }

	/**
	 * This method will be called every time before execution of a job
	 * It records the start time as the last execution time of the service
	 */
    public void jobToBeExecuted(JobExecutionContext context) 
	{
		InputParameters.schedulerLog.info("Started Service : "+context.getJobDetail().getFullName());
		
		// Every job must carry an NGServiceObj under "ServiceObject", as RunScheduler puts it; a
		// job without one fails here.
		NGServiceObj serviceObj = (NGServiceObj)context.getJobDetail().getJobDataMap().get("ServiceObject");
		// The start time, not the completion time, is recorded, and vetoed jobs are not stamped.
		serviceObj.setLastExecutionTime(new Date());

		Object cabinetLock = null;	
    }

	/**
	 * This method will be called every time when a jobs execution is vetoed by a trigger listener
	 */
    public void jobExecutionVetoed(JobExecutionContext context) 
	{
		InputParameters.schedulerLog.info("Vetoed Service : "+context.getJobDetail().getFullName());
    }

	/**
	 * This method will be called every time after execution of a job
	 */
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) 
	{
		InputParameters.schedulerLog.info("Completed Service : "+context.getJobDetail().getFullName());
	}
}
