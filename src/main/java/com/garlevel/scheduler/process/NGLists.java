/*
 * Queries the application server for cabinets and their scheduled services by building request
 * XML, sending it through CommunicateAppServer.executeCall and reading the reply with XMLParser.
 * getCabList yields cabinet names, and getServicesOfCabinet turns each service record of one
 * cabinet into an NGServiceObj. RunScheduler calls the first, then the second for each name
 * returned. The class holds no state, and both methods log and return an empty list when the reply
 * is empty or carries a non-zero Status.
 */
package com.garlevel.scheduler.process;

import com.garlevel.scheduler.common.CommunicateAppServer;
import com.garlevel.scheduler.common.NGServiceObj;
import com.garlevel.omni.jts.cmgr.XMLParser;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class NGLists
{
	public NGLists()
	{	}

	/**
	 *	This method gets the List of Services for the given cabinet
	 */
	public ArrayList getServicesOfCabinet(String cabinetName) 
	{
		// Returned as is, possibly empty, on every path that does not throw.
		ArrayList al = new ArrayList();

		// First let us get the Scheduler Location (Data Node Address)
		String scLoc = null;
		// The local IP address is sent as SchedulerLoc; if the lookup fails, scLoc stays null and
		// the request carries the text null in that element.
		try
		{
			InetAddress ia = InetAddress.getLocalHost();
			scLoc = ia.getHostAddress();
		}
		catch(Exception e)
		{
			InputParameters.schedulerLog.error("Error in getting local IP Address.",e);
		}

		String inputXML = "<?xml version=\"1.0\"?>"+
						 "<NGOGetServiceList_Input>"+
						 "<Option>NGOGetServiceList</Option>"+
						 "<CabinetName>"+cabinetName.trim()+"</CabinetName>"+
						 "<UserDBId></UserDBId>"+																																						
						 "<SchedulerLoc>"+scLoc+"</SchedulerLoc>"+																																								
						 "<SortOrder>A</SortOrder>"+																																					
						 "<NoOfRecordsToFetch>50000</NoOfRecordsToFetch>"+																																				                 
						 "<MaximumHitCountFlag>N</MaximumHitCountFlag>"+
						 "</NGOGetServiceList_Input>";


		String outXML = null;

		outXML = CommunicateAppServer.executeCall(inputXML);				

		if(outXML != null && !outXML.trim().equals(""))
		{
			XMLParser parser = new XMLParser(outXML);

			String statusStr = parser.getValueOf("Status");
			// A missing or non-numeric Status makes parseInt throw, and nothing in this method
			// catches it.
			int status = Integer.parseInt(statusStr);
			if(status != 0)
			{
				InputParameters.schedulerLog.error("Error in getting Service List For Cabinet : "+cabinetName+" : Status "+status);
				return(al);
			}

			int noOfFields = parser.getNoOfFields("ServiceInfo");

			if(noOfFields > 0)
			{
				Class obj = null;

				// The reply holds noOfFields ServiceInfo elements. The loop reads the first one
				// here and advances with getNextValueOf at the end of every pass, so a blank
				// element is skipped but still uses one of the noOfFields steps.
				String serviceDataList = parser.getFirstValueOf("ServiceInfo");				

				for(int kk=1; kk<=noOfFields; kk++)
				{
					if(!serviceDataList.trim().equals(""))
					{
						XMLParser xmlB = new XMLParser(serviceDataList);

						// ServiceId, ServiceTypeId and Duration are parsed as numbers, so a
						// missing or malformed value throws and ends the whole call rather than
						// skipping just this service.
						int serviceId = Integer.parseInt(xmlB.getValueOf("ServiceId"));
						String serviceName = xmlB.getValueOf("ServiceName");						

						int serviceType = Integer.parseInt(xmlB.getValueOf("ServiceTypeId"));
						String serviceDesc = xmlB.getValueOf("ServiceDescription");
						String sLoc = xmlB.getValueOf("SchedulerLoc");
						String sName = xmlB.getValueOf("SchedulerName");
						String stTime = xmlB.getValueOf("StartTime");
						double duration = Double.parseDouble(xmlB.getValueOf("Duration"));
						String cRONExpression = xmlB.getValueOf("CronExpression");						

						String lastExecutionTimeStr = xmlB.getValueOf("LastExecutionTime");
						Date lastExecutionTime = null;
						// An absent, empty or unparseable LastExecutionTime leaves the date null;
						// only a failed parse is logged.
						if(lastExecutionTimeStr != null && !lastExecutionTimeStr.equals(""))
						{
							DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							try
							{
								lastExecutionTime = df.parse(lastExecutionTimeStr);
							}
							catch(Exception e)
							{
								InputParameters.schedulerLog.error("Error in converting date format for Last execution time.",e);
							}
						}						
						
						String serviceStatus = xmlB.getValueOf("ServiceStatus");
						

						String serviceData = xmlB.getValueOf("ServiceData");
						
						String serviceTypeName = xmlB.getValueOf("ServiceTypeName");						

						String serviceTypeDesc = xmlB.getValueOf("ServiceTypeDescription");
						String executableClass = xmlB.getValueOf("Class");
						String executableParameter = xmlB.getValueOf("CommonInfo");
						String clientData = xmlB.getValueOf("ClientData");

						// The object keeps cabinetName as passed in, while the request above sent
						// it trimmed.
						NGServiceObj no = new NGServiceObj(cabinetName, serviceId, serviceName, serviceType, serviceDesc, sLoc, sName, stTime, duration, cRONExpression, lastExecutionTime, serviceStatus, serviceData, serviceTypeName, serviceTypeDesc, executableClass, executableParameter, clientData);
						al.add(no);						
					}
					serviceDataList = parser.getNextValueOf("ServiceInfo");
				}
			}
		}
		else
		{
			InputParameters.schedulerLog.error("No Output XML for Service List For Cabinet : "+cabinetName);
		}
		return(al);
	}

	/**
	 *	This method gets the List of all the Cabinets on the connected Enterprise
	 */
	public ArrayList getCabList() 
	{
		ArrayList al = new ArrayList();

		String inputXML = "<?xml version=\"1.0\"?>"+
						 "<NGOGetListOfCabinets_Input>"+
						 "<Option>NGOGetListOfCabinets</Option>"+
						 "</NGOGetListOfCabinets_Input>";

		String outXML = null;

		outXML = CommunicateAppServer.executeCall(inputXML);				

		if(outXML != null && !outXML.trim().equals(""))
		{
			XMLParser parser = new XMLParser(outXML);

			String statusStr = parser.getValueOf("Status");
			int status = Integer.parseInt(statusStr);
			if(status != 0)
			{
				InputParameters.schedulerLog.error("Error in getting Cabinet List. : Status "+status);
				return(al);
			}

			// Counts the repeated CabinetName elements and walks them the same way as the service
			// records, keeping only non-blank names; a duplicate name is added as often as it
			// occurs.
			int noOfFields = parser.getNoOfFields("CabinetName");

			if(noOfFields > 0)
			{
				String cabinetName = parser.getFirstValueOf("CabinetName");								
				for(int kk=1; kk<=noOfFields; kk++)
				{
					if(!cabinetName.trim().equals(""))
					{
						al.add(cabinetName);
					}
					cabinetName = parser.getNextValueOf("CabinetName");
				}					
			}
		}
		else
		{
			InputParameters.schedulerLog.error("No Output XML for Cabinet List.");
		}

		return(al);
	} 
}
