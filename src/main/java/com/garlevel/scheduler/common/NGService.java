/*
 * Provides a Quartz job base that takes the NGServiceObj stored under "ServiceObject" in the job's
 * data map and records the location the job class was loaded from. It then hands the service's
 * common info, current service data and duration to the subclass's executeService.
 */
package com.garlevel.scheduler.common;

import com.garlevel.scheduler.process.InputParameters;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

public abstract class NGService implements StatefulJob {
	private NGServiceObj serviceObj = null;

	public void execute(final JobExecutionContext jobExecutionContext)
			throws JobExecutionException {
		this.serviceObj = ((NGServiceObj) jobExecutionContext.getJobDetail()
				.getJobDataMap().get("ServiceObject"));

		// The path is set before executeService runs, so the subclass can read it through
		// getServiceObj().getCurrentPath().
		this.serviceObj.setCurrentPath(getCurrentPath());

		// getServiceData asks the application server on each run, so the subclass sees the stored
		// data, or the cached value when the call gives nothing.
		executeService(this.serviceObj.getServiceCommonInfo(),
				this.serviceObj.getServiceData(),
				this.serviceObj.getServiceDuration());
	}

	public abstract void executeService(String commonInfo, String existingInfo,
			double duration);

	public NGServiceObj getServiceObj() {
		return this.serviceObj;
	}

	public String getCurrentPath() {
		String currentPath = "";
		URL scUrl = getClass().getProtectionDomain().getCodeSource()
				.getLocation();
		try {
			// Decoding turns URL escapes such as %20 back into spaces.
			currentPath = URLDecoder.decode(scUrl.getPath(), "UTF-8");
			if (File.separatorChar == '/') {
				currentPath = currentPath.substring(0);
			} else {
				// URL paths begin with '/', and that first character is dropped where the file
				// separator is not '/'.
				currentPath = currentPath.substring(1);
			}
		} catch (UnsupportedEncodingException e) {
			InputParameters.schedulerLog.error(new StringBuffer()
					.append("exception = ").append(e).toString());
		}
		InputParameters.schedulerLog.debug(new StringBuffer().append("Path : ")
				.append(currentPath).toString());
		return currentPath;
	}
}
