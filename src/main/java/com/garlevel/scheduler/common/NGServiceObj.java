/*
 * Holds one scheduled service's settings and reads or writes its live fields on the application
 * server. Plain getters return values fixed by the constructor. getServiceData,
 * getLastExecutionTime and getStatus each send an NGOGetServiceList request for this cabinet and
 * service id through CommunicateAppServer.executeCall, then refresh a cached field from the reply.
 * setServiceData, setLastExecutionTime and setStatus each send an NGOProcessServices request
 * carrying one field, and they update the cache only when the reply's Status is 0. When a call
 * returns nothing, the getters fall back to the last cached value.
 */
package com.garlevel.scheduler.common;

import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.scheduler.process.InputParameters;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class NGServiceObj {
	private String cabinetName;

	private int serviceId;

	private String serviceName;

	private int serviceTypeId;

	private String serviceDescription;

	private String schedulerLoc;

	private String schedulerName;

	private String startTime;

	private double duration;

	private String cronExpression;

	/**
	 * lastExecutionTime, serviceStatus and serviceData start as the constructor's values and act
	 * as caches. Each getter overwrites its field when the server reply holds it, and each setter
	 * does so only after Status 0.
	 */
	private Date lastExecutionTime;

	private String serviceStatus;

	private String serviceData;

	private String serviceTypeName;

	private String serviceTypeDescription;

	private String executableClass;

	private String commonInfo;

	private String clientData;

	/**
	 * currentPath is not set by the constructor; it stays null until NGService.execute calls
	 * setCurrentPath.
	 */
	private String currentPath;

	public NGServiceObj(String cabinetName, int serviceId,
			String serviceName, int serviceTypeId,
			String serviceDescription, String schedulerLoc,
			String schedulerName, String startTime, double duration,
			String cronExpression, Date lastExecutionTime,
			String serviceStatus, String serviceData,
			String serviceTypeName, String serviceTypeDescription,
			String executableClass, String commonInfo, String clientData) {
		this.cabinetName = cabinetName;
		this.serviceId = serviceId;
		this.serviceName = serviceName;
		this.serviceTypeId = serviceTypeId;
		this.serviceDescription = serviceDescription;
		this.schedulerLoc = schedulerLoc;
		this.schedulerName = schedulerName;
		this.startTime = startTime;
		this.duration = duration;
		this.cronExpression = cronExpression;
		this.lastExecutionTime = lastExecutionTime;
		this.serviceStatus = serviceStatus;
		this.serviceData = serviceData;
		this.serviceTypeName = serviceTypeName;
		this.serviceTypeDescription = serviceTypeDescription;
		this.executableClass = executableClass;
		this.commonInfo = commonInfo;
		this.clientData = clientData;
	}

	/**
	 * Reads InputParameters on each call, unlike CommunicateAppServer, which copies the address
	 * and port once at class initialisation.
	 */
	public final String getJTSAddress() {
		return InputParameters.getJTSAddress();
	}

	public final int getJTSPort() {
		return InputParameters.getJTSPort();
	}

	public final String getCabinetName() {
		return this.cabinetName;
	}

	public final String getCurrentPath() {
		return this.currentPath;
	}

	public final void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	public final int getServiceId() {
		return this.serviceId;
	}

	public final String getServiceName() {
		return this.serviceName;
	}

	public final int getServiceTypeId() {
		return this.serviceTypeId;
	}

	public final String getServiceTypeName() {
		return this.serviceTypeName;
	}

	public final String getServiceDescription() {
		return this.serviceDescription;
	}

	public final String getServiceTypeDescription() {
		return this.serviceTypeDescription;
	}

	public final String getSchedulerLoc() {
		return this.schedulerLoc;
	}

	public final String getSchedulerName() {
		return this.schedulerName;
	}

	public final String getStartTime() {
		return this.startTime;
	}

	public final double getServiceDuration() {
		return this.duration;
	}

	public final String getCronExpression() {
		return this.cronExpression;
	}

	public final String getExecutableClass() {
		return this.executableClass;
	}

	/**
	 * Asks for one record, sorted ascending, for this service id; getLastExecutionTime and
	 * getStatus send the same request.
	 */
	public final String getServiceData() {
		String inputXml = new StringBuffer().append(
				"<?xml version=\"1.0\"?><NGOGetServiceList_Input>")
				.append(
						"<Option>NGOGetServiceList</Option><CabinetName>")
				.append(getCabinetName()).append("</CabinetName>").append(
						"<UserDBId></UserDBId>").append("<ServiceId>").append(
						getServiceId()).append("</ServiceId>").append(
						"<SortOrder>A</SortOrder>").append(
						"<NoOfRecordsToFetch>1</NoOfRecordsToFetch>").append(
						"<MaximumHitCountFlag>N</MaximumHitCountFlag>").append(
						"</NGOGetServiceList_Input>").toString();
		XMLParser xmlParserData = null;
		String outputXml = CommunicateAppServer.executeCall(inputXml);
		if ((outputXml != null) && (!outputXml.trim().equals(""))) {
			xmlParserData = new XMLParser(outputXml);
			// A reply whose Status is missing or not a number makes parseInt throw
			// NumberFormatException out of this method.
			int status = Integer.parseInt(xmlParserData.getValueOf("Status"));
			// ServiceInfo is read only when the call succeeded and at least one is present, and
			// only the first is used.
			if ((status == 0) && (xmlParserData.getNoOfFields("ServiceInfo") > 0)) {
				String serviceInfoXML = xmlParserData
						.getFirstValueOf("ServiceInfo");
				if (!serviceInfoXML.trim().equals("")) {
					// The first ServiceInfo is parsed on its own, so ServiceData is looked up
					// inside that record.
					xmlParserData = new XMLParser(serviceInfoXML);
					this.serviceData = xmlParserData.getValueOf("ServiceData");
				}
			}
		}
		// Returns the cached value, possibly the constructor's, when the call or lookup gave
		// nothing.
		return this.serviceData;
	}

	public final int setServiceData(String serviceData) {
		int retVal = 0;

		// Sends ProcessType M with ServiceId and the new ServiceData as the only fields of
		// ServiceInfo.
		String inputXml = new StringBuffer().append(
				"<?xml version=\"1.0\"?><NGOProcessServices_Input>").append(
				"<Option>NGOProcessServices</Option><CabinetName>").append(
				getCabinetName()).append("</CabinetName>").append(
				"<UserDBId></UserDBId>").append("<ProcessType>M</ProcessType>")
				.append("<ServiceInfo>").append("<ServiceId>").append(
						getServiceId()).append("</ServiceId>").append(
						"<ServiceData>").append(serviceData).append(
						"</ServiceData>").append("</ServiceInfo>").append(
						"</NGOProcessServices_Input>").toString();
		XMLParser xmlParserData = null;
		String outputXml = CommunicateAppServer.executeCall(inputXml);
		// A null or blank reply leaves retVal at 0 and the cache unchanged, so callers get 0 both
		// on success and when no reply came back.
		if ((outputXml != null) && (!outputXml.trim().equals(""))) {
			xmlParserData = new XMLParser(outputXml);
			retVal = Integer.parseInt(xmlParserData.getValueOf("Status"));
			if (retVal == 0) {
				// The cache follows the server only after it reports Status 0; a non-zero status
				// is returned as is and the old value kept.
				this.serviceData = serviceData;
			}
		}
		return retVal;
	}

	public final String getServiceCommonInfo() {
		// Returns the constructor's value, which unlike service data is never fetched from the
		// server.
		return this.commonInfo;
	}

	public final Date getLastExecutionTime() {
		// Sends the same request as getServiceData; the reply's LastExecutionTime is parsed into a
		// Date.
		String inputXml = new StringBuffer().append(
				"<?xml version=\"1.0\"?><NGOGetServiceList_Input>").append(
				"<Option>NGOGetServiceList</Option><CabinetName>").append(
				getCabinetName()).append("</CabinetName>").append(
				"<UserDBId></UserDBId>").append("<ServiceId>").append(
				getServiceId()).append("</ServiceId>").append(
				"<SortOrder>A</SortOrder>").append(
				"<NoOfRecordsToFetch>1</NoOfRecordsToFetch>").append(
				"<MaximumHitCountFlag>N</MaximumHitCountFlag>").append(
				"</NGOGetServiceList_Input>").toString();
		XMLParser xmlParserData = null;
		String outputXml = CommunicateAppServer.executeCall(inputXml);
		if ((outputXml != null) && (!outputXml.trim().equals(""))) {
			xmlParserData = new XMLParser(outputXml);
			int status = Integer.parseInt(xmlParserData.getValueOf("Status"));
			if ((status == 0) && (xmlParserData.getNoOfFields("ServiceInfo") > 0)) {

				String serviceInfoXML = xmlParserData
						.getFirstValueOf("ServiceInfo");

				if (!serviceInfoXML.trim().equals("")) {
					xmlParserData = new XMLParser(serviceInfoXML);

					String lastExecutionTime = xmlParserData
							.getValueOf("LastExecutionTime");

					// An empty or absent LastExecutionTime leaves the cached date in place.
					if ((lastExecutionTime != null) && (!lastExecutionTime.equals(""))) {
						try {
							// SimpleDateFormat instances are not thread-safe, and a local one is
							// never shared; its pattern matches the one setLastExecutionTime
							// writes, with a 24-hour clock.
							SimpleDateFormat outputFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");

							// A parse failure is logged and the cached date kept; the text is read
							// in the JVM's default time zone.
							this.lastExecutionTime = outputFormat
									.parse(lastExecutionTime);
						} catch (Exception e) {
							InputParameters.schedulerLog.error(
									"Error in converting date format for Last execution time.",
									e);
						}
					}
				}
			}
		}
		return this.lastExecutionTime;
	}

	public final int setLastExecutionTime(Date lastExecutionTime) {
		int retVal = 0;
		SimpleDateFormat inputFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// lastExecutionTime must not be null, as format would throw. The text is formatted in the
		// default time zone with the same pattern getLastExecutionTime parses, so it reads back as
		// the same instant to the second.
		String formattedDate = inputFormat.format(lastExecutionTime);
		String inputXml = new StringBuffer().append(
				"<?xml version=\"1.0\"?><NGOProcessServices_Input>").append(
				"<Option>NGOProcessServices</Option><CabinetName>").append(
				getCabinetName()).append("</CabinetName>").append(
				"<UserDBId></UserDBId>").append("<ProcessType>M</ProcessType>")
				.append("<ServiceInfo>").append("<ServiceId>").append(
						getServiceId()).append("</ServiceId>").append(
						"<LastExecutionTime>").append(formattedDate).append(
						"</LastExecutionTime>").append("</ServiceInfo>")
				.append("</NGOProcessServices_Input>").toString();
		XMLParser xmlParserData = null;
		String outputXml = CommunicateAppServer.executeCall(inputXml);
		if ((outputXml != null) && (!outputXml.trim().equals(""))) {
			xmlParserData = new XMLParser(outputXml);
			retVal = Integer.parseInt(xmlParserData.getValueOf("Status"));
			if (retVal == 0) {
				// The cache keeps the caller's Date with its milliseconds, while the server holds
				// it only to the second.
				this.lastExecutionTime = lastExecutionTime;
			}
		}
		return retVal;
	}

	public final String getStatus() {
		// Sends the same NGOGetServiceList request and applies the same checks as getServiceData,
		// but caches and returns the ServiceStatus of the first ServiceInfo.
		String inputXml = new StringBuffer().append(
				"<?xml version=\"1.0\"?><NGOGetServiceList_Input>").append(
				"<Option>NGOGetServiceList</Option><CabinetName>").append(
				getCabinetName()).append("</CabinetName>").append(
				"<UserDBId></UserDBId>").append("<ServiceId>").append(
				getServiceId()).append("</ServiceId>").append(
				"<SortOrder>A</SortOrder>").append(
				"<NoOfRecordsToFetch>1</NoOfRecordsToFetch>").append(
				"<MaximumHitCountFlag>N</MaximumHitCountFlag>").append(
				"</NGOGetServiceList_Input>").toString();
		XMLParser xmlParserData = null;
		String outputXml = CommunicateAppServer.executeCall(inputXml);
		if ((outputXml != null) && (!outputXml.trim().equals(""))) {
			xmlParserData = new XMLParser(outputXml);
			int status = Integer.parseInt(xmlParserData.getValueOf("Status"));
			if ((status == 0) && (xmlParserData.getNoOfFields("ServiceInfo") > 0)) {
				String serviceInfoXML = xmlParserData
						.getFirstValueOf("ServiceInfo");
				if (!serviceInfoXML.trim().equals("")) {
					xmlParserData = new XMLParser(serviceInfoXML);
					this.serviceStatus = xmlParserData
							.getValueOf("ServiceStatus");
				}
			}
		}
		return this.serviceStatus;
	}

	public final int setStatus(String serviceStatus) {
		int retVal = 0;

		// Uses the same NGOProcessServices request shape as setServiceData, carrying ServiceStatus
		// as the only field besides ServiceId; the cache updates only on Status 0.
		String inputXml = new StringBuffer().append(
				"<?xml version=\"1.0\"?><NGOProcessServices_Input>").append(
				"<Option>NGOProcessServices</Option><CabinetName>").append(
				getCabinetName()).append("</CabinetName>").append(
				"<UserDBId></UserDBId>").append("<ProcessType>M</ProcessType>")
				.append("<ServiceInfo>").append("<ServiceId>").append(
						getServiceId()).append("</ServiceId>").append(
						"<ServiceStatus>").append(serviceStatus).append(
						"</ServiceStatus>").append("</ServiceInfo>").append(
						"</NGOProcessServices_Input>").toString();
		XMLParser xmlParserData = null;
		String outputXml = CommunicateAppServer.executeCall(inputXml);
		if ((outputXml != null) && (!outputXml.trim().equals(""))) {
			xmlParserData = new XMLParser(outputXml);
			retVal = Integer.parseInt(xmlParserData.getValueOf("Status"));
			if (retVal == 0) {
				this.serviceStatus = serviceStatus;
			}
		}
		return retVal;
	}
}
