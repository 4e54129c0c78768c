/*
 * Runs a scheduled compaction job. executeService reads the connection settings and marks the job
 * Executing; startJobProcessing then connects to the cabinet and walks each configured volume. For
 * each volume it fetches the blocks to compact, then locks, compacts and unlocks each block in
 * turn. Shared instance fields carry the current volume, the retry counter and the flags
 * excepFlag, fatalExcepFlag, breakJob and breakJob1. The helper methods set these fields, and the
 * loop reads them after each call to decide whether to retry, leave the volume or stop the whole
 * job. An INTERRUPT_FLAG of Y in the service data, or a deadline taken from the service duration,
 * can end the run early. The cabinet is disconnected in a finally block.
 */
package com.garlevel.comp;

import ISPack.CPISReportTxn;
import ISPack.CPISVolumeTxn;
import ISPack.ISUtil.JPISException;

import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;

import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.dmsapi.DMSInputXml;
import com.garlevel.dmsapi.DMSXmlList;
import com.garlevel.dmsapi.DMSXmlResponse;
import com.garlevel.omni.jts.security.EncodeImage;
import com.garlevel.scheduler.common.CommunicateAppServer;
import com.garlevel.scheduler.common.NGService;
import com.garlevel.scheduler.common.NGServiceObj;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class ExecuteCompaction extends NGService
{	
    public ExecuteCompaction(){}
	/**
	 * Static, so one logger is shared by all instances; loadLoggers assigns it only while it is
	 * still null.
	 */
	public static Logger compSchedulerlog;
	NGServiceObj serviceObj;
	String jobFullName;
	String cabinetName;
	String jtsAddress;
	short jtsPort;
	String jtsUserName;
	String jtsPassword;
	String jobStatus;
	/**
	 * Defaults to zero when RETRY_COUNT is blank in the service data. With zero, no fetch, lock or
	 * compact call is ever attempted, and every volume is left at once.
	 */
	int retryCount;
	int retryInterval;
	int userDBId;
	/**
	 * Holds one table per VOLUME element. Its keys are the VOLUME_ID, VOLUME_NAME, COMP_SITE_ID,
	 * COMP_SITE_NAME, START_DATE, END_DATE and STATUS values written by initilizeParameters.
	 */
	Hashtable[] jobPropArr;
	
	long startTimeInMilis;
	long endTimeInMilis;
	/**
	 * excepFlag and fatalExcepFlag decide whether the job ends as Error. breakJob stops the whole
	 * job loop. breakJob1 ends the current volume after the block in hand.
	 */
	boolean excepFlag;
	boolean fatalExcepFlag;
	boolean breakJob;
	boolean breakJob1;
	/**
	 * Shared by the list fetch, lockVolBlock and compactVolBlock, and reset only per volume or
	 * once the budget is spent. Retries used on one block therefore shrink the budget left for
	 * later blocks of the same volume.
	 */
	int attemptCount;
	int errorCode;
	
	short volumeId;
	short compSiteId;
	String volumeName;
	String compSiteName;
	String startDate;
	String endDate;
	Hashtable jobProperty;
	String interruptFlag;
	
	/**
	 * Synchronized with a null check, so concurrent first calls configure log4j only once. If the
	 * properties file beside the current directory cannot be read, the error goes to stderr and
	 * log4j is configured from an empty Properties.
	 */
	synchronized void loadLoggers(){
		if(compSchedulerlog == null){
			File currentDir = new File(getCurrentPath());
			Properties logProperties = new Properties();
			File logFilePath = new File(currentDir.getParent(), "CompactionLog4j.properties");
			FileInputStream logIn = null;
			try{
				logIn = new FileInputStream(logFilePath);
				logProperties.load(logIn);
			}catch (Exception e){
				System.err.println("Exception in loading properties file. : " + e);
				e.printStackTrace();
			}finally{
				if (logIn != null){
					try{
						logIn.close();
					}catch (Exception ce){}
				}
			}			
			PropertyConfigurator.configure(logProperties);
			compSchedulerlog = Logger.getLogger("CompScheduler");
		}
	}	
	
	public void executeService(String commonInfo, String existingInfo, double duration)
	{
		loadLoggers();
		serviceObj = getServiceObj();
		jobFullName = serviceObj.getServiceTypeName() + "." + serviceObj.getServiceName();
		startTimeInMilis = System.currentTimeMillis();
		// Duration is in hours. For example, 0.5 hours gives a deadline 1,800,000 ms after start.
		// A duration of 0 makes end equal start, which the checks in startJobProcessing treat as
		// having no deadline.
		endTimeInMilis = startTimeInMilis + (long)(serviceObj.getServiceDuration() * 3600.0 * 1000.0);
		compSchedulerlog.debug("Starting Executiion : " + jobFullName);
		DMSXmlResponse xmlParser = new DMSXmlResponse(serviceObj.getServiceCommonInfo());
		cabinetName = serviceObj.getCabinetName();
		jtsAddress = serviceObj.getJTSAddress();
		jtsPort = (short)serviceObj.getJTSPort();
		jtsUserName = xmlParser.getVal("USER_NAME").trim();
		jtsPassword = xmlParser.getVal("PASSWORD").trim();
		jobStatus = serviceObj.getStatus();
		String statusMessage = "";
		// A job already marked Executing is skipped, and its status is left as it is.
		if (jobStatus.equalsIgnoreCase("Executing")){
			statusMessage = "Job : " + jobFullName + " is already executing.";
			compSchedulerlog.debug(statusMessage);
		}else{
			serviceObj.setStatus("Executing");
			startJobProcessing();
			compSchedulerlog.debug("Completing Executiion : " + jobFullName);
		}

	}
	
	/**
	 * A connect result of 0 means the cabinet is connected and userDBId is set. Any other result
	 * skips the volumes and ends the job as Error.
	 */
	private void startJobProcessing(){
		
		String statusMessage = "";
		int connectCabResult = initilizeParameters();
		
		try
		{
			if (connectCabResult == 0){
				jobLoop:
				for (int jobIndex = 0 ; jobIndex < jobPropArr.length ; jobIndex++){
					// INTERRUPT_FLAG is checked before each volume. It is reset to N so the next
					// run is not interrupted, but the local value stays Y and leads to the
					// Interrupted status.
					interruptFlag = getTagValue(serviceObj.getServiceData() , "INTERRUPT_FLAG");
					if (interruptFlag.trim().equalsIgnoreCase("Y")){
						modifyXMLForJob("INTERRUPT_FLAG" , "N" , serviceObj);
						break;
					}
					jobProperty = jobPropArr[jobIndex];
					// Marks the volume as processed. Every failure path below sets STATUS back to
					// F.
					jobProperty.put("STATUS" , "T");
					// A blank or out-of-range id throws here. The outer catch then sets Error, and
					// the cabinet is still disconnected.
					volumeId = Short.parseShort(jobProperty.get("VOLUME_ID").toString());
					compSiteId = Short.parseShort(jobProperty.get("COMP_SITE_ID").toString());					
					volumeName = jobProperty.get("VOLUME_NAME").toString();
					compSiteName = jobProperty.get("COMP_SITE_NAME").toString();
					startDate = jobProperty.get("START_DATE").toString();
					endDate = jobProperty.get("END_DATE").toString();
					attemptCount = 0;										
					breakJob1 = false;
					// These are out parameters that the list call fills. The byte counts decide
					// later whether another fetch pass is made.
					JPDBInteger totalBlocks = new JPDBInteger();
					JPDBInteger bytesForReadOnly = new JPDBInteger();
					JPDBInteger bytesForReadWrite = new JPDBInteger();
					Vector volBlockList = new Vector();			
					// Each pass fetches a batch of eligible blocks and compacts them. Passes
					// repeat until the byte condition at the bottom fails, a helper sets breakJob1
					// or breakJob, or the retry budget runs out.
					while(true){
						if (attemptCount < retryCount){
							try{
								CPISReportTxn.GetVolumeBlocksListForCompaction_MT(null, jtsAddress, jtsPort, cabinetName,
										volumeId, compSiteId,startDate,endDate,
										1, 100, 1, 'A', totalBlocks, 
										bytesForReadOnly, bytesForReadWrite, volBlockList);
							}catch(JPISException ex){
								excepFlag = true;
								errorCode = ex.m_nError;
								statusMessage = "JPISException in getting volblocks list for Volume : " + volumeName + " : "
										+ " for job : " + jobFullName + " error code : " + errorCode + " error message " + ex.m_strMsg + "\n";
								compSchedulerlog.debug(statusMessage, ex);
								// There is no break here. Control leaves the catch, skips the
								// budget check because attempts remain, and reaches the breakJob
								// test, which leaves the whole job loop.
								if (errorCode == -1011){
									fatalExcepFlag = true;
									breakJob = true;
								}
								else if(errorCode == -6001){
									fatalExcepFlag = true;
									breakJob = false;
									break;
								}
								// transient errors: retry after the configured interval
								else if (errorCode == -1007 	||
										 errorCode == 60053		||
										 errorCode == 60055		||
										 errorCode == 60052){
									Thread.sleep(retryInterval * 1000L);
									attemptCount ++;
									jobProperty.put("STATUS" , "F");
									breakJob = false;
									continue;
								}
								else{
									jobProperty.put("STATUS" , "F");
									breakJob = false;
									break;
								}
							}catch(Exception ex){
								excepFlag = true;
								breakJob = false;
								statusMessage = "Exception in getting volblocks list for Volume : " + volumeName + " : "
										+ " for job : " + jobFullName + " error code : " + errorCode + " error message " + ex.getMessage() + "\n";
								compSchedulerlog.debug(statusMessage, ex);
								compSchedulerlog.debug(" retrial for same volblock ");
								Thread.sleep(retryInterval * 1000L);
								attemptCount ++;
								jobProperty.put("STATUS" , "F");
								continue; 
							}
						}
						// Once the budget is spent, the counter is reset, excepFlag is cleared and
						// this volume is left, so using up the retries alone does not end the job
						// as Error.
						if (attemptCount >= retryCount){
							statusMessage = "Tried for " + attemptCount + " counts. Aborting compaction for Volume: " 
											+ volumeName + " for job : " + jobFullName + "\n";
							attemptCount = 0;
							excepFlag = false;
							compSchedulerlog.debug(statusMessage);
							jobProperty.put("STATUS" , "F");
							break;
						}
						if (breakJob)
							break jobLoop;
						// The interrupt flag and the deadline are checked again before every
						// block. A deadline exists only when start and end differ.
						if (volBlockList != null){
							for(int volBlock = 0 ; volBlock < volBlockList.size() ; volBlock++){
								interruptFlag = getTagValue(serviceObj.getServiceData() , "INTERRUPT_FLAG");
								if (interruptFlag.trim().equalsIgnoreCase("Y") || (System.currentTimeMillis() > endTimeInMilis && (startTimeInMilis != endTimeInMilis))){
									modifyXMLForJob("INTERRUPT_FLAG" , "N" , serviceObj);
									breakJob = true;
									break;
								}
								JPDBFragment volBlockInfo = new JPDBFragment();
								volBlockInfo = (JPDBFragment)volBlockList.get(volBlock);
								// lockVolBlock sets breakJob only for error -1011. After any other
								// lock outcome, including a failed or skipped lock, breakJob is
								// false and the block is still compacted.
								lockVolBlock(volBlockInfo);
								if(breakJob)
									break;
								compactVolBlock(volBlockInfo);
								// The block is unlocked after compaction whatever the result.
								// breakJob1, set by compactVolBlock on transient errors, then ends
								// this block loop after the unlock.
								unLockVolBlock(volBlockInfo);
								if(breakJob || breakJob1)
									break;
								statusMessage = "\"Finished Compaction for Volume : " + volumeName + " VolblockId : " + volBlockInfo.m_nId +
										" for job : " + jobFullName + " successfully\n\n"; 
								compSchedulerlog.debug(statusMessage);
							}
						}
						if (breakJob)
							break jobLoop;
						// Another pass runs only while read-write bytes exceed read-only bytes.
						// For example, 500 read-write against 800 read-only ends the volume, while
						// 900 against 800 fetches again.
						if (breakJob1 || bytesForReadWrite.value <= bytesForReadOnly.value){
							break;
						}
					}				
				}
			}
			else{
				statusMessage = jobFullName + " : " + "Some problem occured in loading parameters";
				compSchedulerlog.debug(statusMessage);
				fatalExcepFlag = true;
			}	
			// Error takes precedence over Interrupted, which takes precedence over Time Expired.
			// Both flags are cleared so that a reused instance starts the next run clean.
			if (fatalExcepFlag == true || excepFlag == true){
				serviceObj.setStatus("Error");
				excepFlag = false;
				fatalExcepFlag = false;
			}else if (interruptFlag != null && interruptFlag.equalsIgnoreCase("Y")){
				statusMessage = "Job : " + jobFullName + " is interrupted.\n";
				compSchedulerlog.debug(statusMessage);
				serviceObj.setStatus("Interrupted");
			}else if (System.currentTimeMillis() >= endTimeInMilis && startTimeInMilis != endTimeInMilis){
				statusMessage = "Job : " + jobFullName + " : Execution time expired.";
				compSchedulerlog.debug(statusMessage);
				serviceObj.setStatus("Time Expired");
			}else{
				serviceObj.setStatus("Completed");
			}
		} catch (Exception ex) {
				compSchedulerlog.debug("Some Exception Occured", ex);
				serviceObj.setStatus("Error");
		} finally {
			// Disconnect is reached whether or not an exception escaped the block above.
			try {
				DMSInputXml disconnectXML = new DMSInputXml();
				// Disconnect runs even when the connect failed. userDBId then holds whatever value
				// it had before.
				String disconnectCabXML = disconnectXML.getDisconnectCabinetXml(cabinetName, String.valueOf(userDBId));
				CommunicateAppServer.executeCall(disconnectCabXML);
			} catch (Exception ex) {
				compSchedulerlog.debug("Some Exception Occured", ex);
				serviceObj.setStatus("Error");
			}
		}
		
	}
	
	/**
	 * Tries LockObject_MT until it succeeds or attemptCount reaches retryCount. If the budget is
	 * already spent on entry, no lock call is made and the method returns quietly. An interrupted
	 * sleep reaches the outer catch and is dropped.
	 */
	private void lockVolBlock(JPDBFragment volBlockInfo){
		String statusMessage = "";
		JPDBInteger lockType = new JPDBInteger();
		int type = 2;
		JPDBInteger actualVal = new JPDBInteger();
		JPDBShort versionNo = new JPDBShort();
		try{
			// Transient codes and general exceptions loop again after the sleep. Error -1011 sets
			// breakJob, and error -6001 and other codes leave the loop.
			while (attemptCount < retryCount){
				try {
				statusMessage = "Locking VolBlock : " + volumeName + " : VolBlockId : " + volBlockInfo.m_nId + " for job : " + jobFullName + "\n";
				compSchedulerlog.debug(statusMessage);
				CPISVolumeTxn.LockObject_MT(null, jtsAddress, jtsPort, cabinetName, compSiteId,
						volumeId,volBlockInfo.m_nId,userDBId, (short)type,actualVal,versionNo,lockType);
				return;
			} catch (JPISException ex) { 
				excepFlag = true;
				errorCode = ex.m_nError;
				statusMessage = "Error in locking VolBlock : " + volumeName + " : VolBlockId : " + volBlockInfo.m_nId + " : "
						 + " error code : " + errorCode + " error message " + ex.m_strMsg + " for job : " + jobFullName +  "\n";
				compSchedulerlog.debug(statusMessage, ex);
				if (errorCode == -1011){
					fatalExcepFlag = true;
					breakJob = true;
					break;
				}
				else if(errorCode == -6001){
					fatalExcepFlag = true;
					breakJob = false;
					break;
				}
				// transient errors: retry after the configured interval
				else if (errorCode == -1007 	||
						 errorCode == 60053		||
						 errorCode == 60055		||
						 errorCode == 60052){
					Thread.sleep(retryInterval * 1000L);
					attemptCount ++;
					jobProperty.put("STATUS" , "F");
					breakJob = false;
				}
				else{
					jobProperty.put("STATUS" , "F");
					breakJob = false;
					break;
				}
			} catch (Exception ex) {
				excepFlag = true;
				breakJob = false;
				statusMessage = "Error in locking VolBlock : " + volumeName + " : VolBlockId : " + volBlockInfo.m_nId + " : "
						+ " for job : " + jobFullName +  "\n";
				compSchedulerlog.debug(statusMessage, ex);
				compSchedulerlog.debug(" retrial for same volblock ");
				Thread.sleep(retryInterval * 1000L);
				attemptCount ++;
				jobProperty.put("STATUS" , "F");
			}
		}
		}catch(Exception ex){}
	}	
	
	/**
	 * Uses the same retry budget as the lock. On success it clears breakJob and returns.
	 */
	private void compactVolBlock(JPDBFragment volBlockInfo){
		JPDBInteger lockType = new JPDBInteger();
		JPDBInteger actualVal = new JPDBInteger();
		JPDBShort versionNo = new JPDBShort();
		String statusMessage = "";
		try{
			while (attemptCount < retryCount){
				try{
					statusMessage = "Compacting VolBlock : " + volumeName + " : VolBlockId : " + volBlockInfo.m_nId + " for job : " + jobFullName + "\n";
					compSchedulerlog.debug(statusMessage);
					CPISVolumeTxn.CompactVolumeBlock_MT(null, jtsAddress, jtsPort, cabinetName, volumeId,
						volBlockInfo.m_nId, compSiteId, userDBId, lockType, versionNo);
					breakJob = false;
					return;
				} catch (JPISException ex) { 
					excepFlag = true;
					errorCode = ex.m_nError;
					statusMessage = "Error in Compacting VolBlock : " + volumeName + " : VolBlockId : " + volBlockInfo.m_nId + " : "
							 + " error code : " + errorCode + " error message " + ex.m_strMsg + " for job : " + jobFullName +  "\n";
					compSchedulerlog.debug(statusMessage, ex);
					if (errorCode == -1011){
						fatalExcepFlag = true;
						breakJob = true;
						break;
					}
					else if(errorCode == -6001){
						fatalExcepFlag = true;
						breakJob = false;
						break;
					}
					// transient errors: retry after the configured interval
					else if (errorCode == -1007 	||
							 errorCode == 60053		||
							 errorCode == 60055		||
							 errorCode == 60052		||
							 errorCode == -1){
						Thread.sleep(retryInterval * 1000L);
						attemptCount ++;
						jobProperty.put("STATUS" , "F");
						// breakJob1 is set on each transient failure, even if a later retry
						// succeeds. The caller then stops after this block and does not fetch
						// again for the volume. Spending the whole budget here also makes the job
						// end as Error.
						breakJob1 = true;
						if (attemptCount >= retryCount){
							fatalExcepFlag = true;
						}
					}
					else{
						jobProperty.put("STATUS" , "F");
						breakJob = false;
						break;
					}
				} catch (Exception ex) {
					excepFlag = true;
					breakJob = false;
					statusMessage = "Error in compacting VolBlock : " + volumeName + " : VolBlockId : " + volBlockInfo.m_nId + " : "
							+ " for job : " + jobFullName +  "\n";
					compSchedulerlog.debug(statusMessage, ex);
					compSchedulerlog.debug(" retrial for same volblock ");
					Thread.sleep(retryInterval * 1000L);
					attemptCount ++;
					jobProperty.put("STATUS" , "F");
				}
			}
		}catch(Exception ex){}
	}	
	
	/**
	 * Makes a single unlock attempt with no retry. Any failure sets excepFlag, so the job ends as
	 * Error even though processing goes on.
	 */
	private void unLockVolBlock(JPDBFragment volBlockInfo){
		JPDBInteger lockType = new JPDBInteger();
		String statusMessage = "";
		try{
			statusMessage = "Unlocking the volblock before continuing for next volblock. " + volBlockInfo.m_nId + " for volume : "
							 + volumeName + " for job : " + jobFullName +  "\n";
			compSchedulerlog.debug(statusMessage);
			CPISVolumeTxn.UNLockObject_MT(null, jtsAddress, jtsPort, cabinetName, compSiteId,
				volumeId,volBlockInfo.m_nId,lockType);
		} catch (JPISException ex) { 
			excepFlag = true;
			errorCode = ex.m_nError;
			statusMessage = "Error in Unlocking VolBlock : " + volumeName + " : VolBlockId : " + volBlockInfo.m_nId + " : "
					 + " error code : " + errorCode + " error message " + ex.m_strMsg + " for job : " + jobFullName +  "\n";
			compSchedulerlog.debug(statusMessage, ex);
			jobProperty.put("STATUS" , "F");
		} catch (Exception ex) {
			excepFlag = true;
			statusMessage = "Error in Unlocking VolBlock : " + volumeName + " : VolBlockId : " + volBlockInfo.m_nId + " : "
					+ " for job : " + jobFullName +  "\n";
			compSchedulerlog.debug(statusMessage, ex);
			compSchedulerlog.debug(" retrial for same volblock ");
			jobProperty.put("STATUS" , "F");
		}

	}	
	
	/**
	 * Non-blank values in the service data override the cabinet, JTS address and port taken from
	 * the service object. RETRY_COUNT and RETRY_INTERVAL come only from here. Returns the connect
	 * status code, or -1 if any step throws.
	 */
	private int initilizeParameters() 
	{
		int val = 0;
		try 
		{
			String connectCabXML = "";
			String retVal = "";
			DMSInputXml inputXML = null;
			DMSXmlList lstkeys = null;
			DMSXmlResponse xmlResponse = new DMSXmlResponse(serviceObj.getServiceData());
			int nStatusCode;
			if(xmlResponse.getVal("CABINET_NAME").trim().length() > 0)
				cabinetName = xmlResponse.getVal("CABINET_NAME").trim();
			if(xmlResponse.getVal("JTS_IP").trim().length() > 0)
				jtsAddress = xmlResponse.getVal("JTS_IP").trim();
			if(xmlResponse.getVal("JTS_PORT").trim().length() > 0)
				jtsPort = Short.parseShort(xmlResponse.getVal("JTS_PORT").trim());
			if(xmlResponse.getVal("RETRY_COUNT").trim().length() > 0)
				retryCount = Integer.parseInt(xmlResponse.getVal("RETRY_COUNT").trim());
			if(xmlResponse.getVal("RETRY_INTERVAL").trim().length() > 0)
				retryInterval = Integer.parseInt(xmlResponse.getVal("RETRY_INTERVAL").trim());
			lstkeys = xmlResponse.createList("VOLUMES", "VOLUME");
			// The array is sized from the list before it is filled. Each entry starts with STATUS
			// F.
			jobPropArr = new Hashtable[lstkeys.getSize()];
			Hashtable	volumeProperty = null;
			int index = 0;
			for (lstkeys.reInitialize(true); lstkeys.hasMoreElements(true); lstkeys.skip(true))
			{
				volumeProperty = new Hashtable();
				volumeProperty.put("VOLUME_ID", lstkeys.getVal("VOLUME_ID").trim());
				volumeProperty.put("VOLUME_NAME", lstkeys.getVal("VOLUME_NAME").trim());
				volumeProperty.put("COMP_SITE_ID", lstkeys.getVal("COMPACTION_SITE_ID").trim());
				volumeProperty.put("COMP_SITE_NAME", lstkeys.getVal("COMPACTION_SITE_NAME").trim());
				volumeProperty.put("START_DATE", lstkeys.getVal("COMPACTION_START_DATE").trim());
				volumeProperty.put("END_DATE", lstkeys.getVal("COMPACTION_END_DATE").trim());
				volumeProperty.put("STATUS", "F");
				jobPropArr[index++] = volumeProperty;
			}
			if (jtsPassword != null && !jtsPassword.equals("")){
				// the stored password is encoded; decode it before connecting
				byte[] decodedPassword = JTSSecurity.decode(EncodeImage.decodeImageData(jtsPassword));
				// The decoded bytes are turned into a string one byte per character with
				// ISO-8859-1.
				jtsPassword = new String(decodedPassword, "ISO8859_1");
			}
			inputXML = new DMSInputXml();
			connectCabXML = inputXML.getConnectCabinetXml(cabinetName, jtsUserName, jtsPassword, null, "Y", "0", "S", "en_us");
			retVal = CommunicateAppServer.executeCall(connectCabXML);
			xmlResponse = new DMSXmlResponse(retVal);
			// A status of 0 means the connection succeeded, and UserDBId is then read from the
			// response for the lock, compact and disconnect calls.
			nStatusCode = Integer.parseInt(xmlResponse.getVal("Status").trim());
			if(nStatusCode == 0)
			{
				userDBId = Integer.parseInt(xmlResponse.getVal("UserDBId").trim());
			}
			else
			{
				compSchedulerlog.debug("Error in connecting cabinet : " + nStatusCode + " : " + xmlResponse.getVal("Error").trim());
			}
			val =  nStatusCode;
		} catch(Exception e) {
			val = -1;
			compSchedulerlog.debug(e);
		}
		return val;
	}

	/**
	 * Parses the service data again on every call, so the loop sees the INTERRUPT_FLAG value
	 * currently held by serviceObj.
	 */
	private String getTagValue(String serviceData, String tagName)
	{
		DMSXmlResponse doc = new DMSXmlResponse(serviceData);
		return doc.getVal(tagName);
	}

	/**
	 * Replaces the text between a tag's open and close tags. The open tag is found without regard
	 * to case, but the close tag is found in upper case only. For example,
	 * <X><INTERRUPT_FLAG>Y</INTERRUPT_FLAG></X> becomes <X><INTERRUPT_FLAG>N</INTERRUPT_FLAG></X>.
	 * If the open tag is absent, the data is left unchanged.
	 */
	private static void modifyXMLForJob(String tagName, String tagValue, NGServiceObj serviceObj) 
	{
		String serviceData = serviceObj.getServiceData();
		String openTag = "<" + tagName.toUpperCase() + ">";
		String closeTag = "</" + tagName.toUpperCase() + ">";
		if (serviceData.toUpperCase().indexOf(openTag) >= 0)
		{
			String firstPart = serviceData.substring(0, serviceData.toUpperCase().indexOf(openTag) + openTag.length()) + tagValue;
			String secondPart = serviceData.substring(serviceData.indexOf(closeTag));
			serviceObj.setServiceData(firstPart + secondPart);
		}
	}
}
