/*
 * Sends an XML bulk-operation request for the service object's cabinet to the app server. The
 * shared status is marked Processing around the call and set to Completed after it returns.
 */
package com.garlevel.bulkjobs;

import com.garlevel.scheduler.common.CommunicateAppServer;
import com.garlevel.scheduler.common.NGService;
import com.garlevel.scheduler.common.NGServiceObj;

public class ProcessBlkJobs extends NGService {

	@Override
	public void executeService(String commonInfo, String existingInfo, double duration) {
		NGServiceObj serviceObj=getServiceObj();
		// The status comparison ignores case, so any casing of Processing skips the call entirely.
		if(!serviceObj.getStatus().equalsIgnoreCase("Processing")){
			serviceObj.setStatus("Processing");
			String sInput = "<?xml version=\"1.0\"?><NGOExecuteBulkOperation_Input><Option>NGOExecuteBulkOperation</Option><CabinetName>"+serviceObj.getCabinetName()+"</CabinetName>"+
					"<Duration>60</Duration>"+
					"</NGOExecuteBulkOperation_Input>";
			CommunicateAppServer.executeCall(sInput);
			serviceObj.setStatus("Completed");
		}
	}

}
