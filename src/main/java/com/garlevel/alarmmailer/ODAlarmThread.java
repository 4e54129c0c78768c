package com.garlevel.alarmmailer;

import com.garlevel.DISSecurity.DISSecurity;
import com.garlevel.dmsapi.DMSCallBroker;
import com.garlevel.dmsapi.DMSInputXml;
import com.garlevel.dmsapi.DMSXmlList;
import com.garlevel.dmsapi.DMSXmlResponse;
import com.garlevel.eworkstyle.utilbeans.SMTP_Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * This class will get the list of pending alarms on each cabinet as per
 * cabinet's configuration details and then will match for mail's configuration
 * and process accordingly.
 */
class ODAlarmThread extends Thread {

	/** stores configuration */
	static AlarmMailerConfiguration oConfig = null;

	/** user dbid ini file */
	static File fUserDbId = new File("usrdb.ini");

	/** stores cabinet name */
	String m_strCabName = "";

	/** stores IP address on which omnidocs jts server is listening */
	String m_strJTSIPAddress = "";

	/** stores port number on which omnidocs jts server is listening */
	int m_nJTSPort = 0;

	/** stores login id of the user on omnidocs server */
	String m_strUserID = "";

	/** stores login password of the user on omnidocs server */
	String m_strUserPassword = "";

	/** stores userdbid */
	String m_strUserDBID = "";

	/** stores maximum time interval in minutes to poll cabinet for alarms */
	String m_strPollTime = "";

	/** stores default encoding */
	String m_strEncoding = "ISO-8859-1";

	/** logger */
	Logger exceptionLog = LoggingConfiguration.getExceptionLog();
	Logger xmlLog = LoggingConfiguration.getXmlLog();
	Logger sentMailFailedLog = LoggingConfiguration.getSentMailFailureLog();
	Logger socketLog = LoggingConfiguration.getSockerLog();

	/** stores socket */
	Socket m_sockJtsConnect = null;

	/** stores input xml */
	DMSInputXml m_ipXml = new DMSInputXml();
	/**
	 * Most server calls overwrite this response, and several helpers write into it, so its values
	 * must be read before the next server call.
	 */
	DMSXmlResponse m_xmlResponse = null;

	/** default constructor */
	ODAlarmThread() {

	}

	/**
	 * Cabinet configurations are passed to this constructor to create object.
	 */
	ODAlarmThread(CabinetDescription cabInfo) {
		// Poll time stays a string and is parsed before every sleep. The cabinet's encoding
		// replaces the ISO-8859-1 default and is used for every server call.
		m_strCabName = cabInfo.getCabinetName();
		m_strJTSIPAddress = cabInfo.getJTSIPAddress();
		m_nJTSPort = cabInfo.getJTSPort();
		m_strUserID = cabInfo.getUserID();
		m_strUserPassword = cabInfo.getUserPassword();
		m_strPollTime = cabInfo.getPollTime();
		m_strEncoding = cabInfo.getEncoding();
	}

	/** to set main class' configurations in local configurations */
	static void setConfigurations(AlarmMailerConfiguration oTempConfig) {
		// This configuration is shared by every cabinet thread. It must be set before any thread
		// starts, because getPort and the mail methods read it without a null check.
		oConfig = oTempConfig;
	}

	/**
	 * entry point for sub threads, each thread will process alarms for single
	 * cabinet at any instance of time.
	 */
	public void run() {
		/** sub thread will execute this loop forever */
		while (true) {
			/**
			 * create UserDBId if not found, processing is skipped for this poll
			 * if that fails
			 */
			if (!m_strUserDBID.equals("") || connectCabinet() != -1) {
				/** process alarms and reminders for this cabinet */
				processAlarms();
				// Once m_strUserDBID is set, the condition above skips connectCabinet on every
				// later poll; execute clears it when the server no longer knows the session.
				processReminders();
			}
			/** sleep for some time before next polling */
			try {
				/** convert minutes to milliseconds for sleep */
				sleep(Integer.parseInt(m_strPollTime) * 60 * 1000);
			} catch (Exception ff) {
				// Poll time is in minutes: 5 gives 5 * 60 * 1000 = 300000 ms. The product is an
				// int, so 35791 minutes is the largest value that fits. A non-numeric value or an
				// interrupt only reaches this log, and the loop goes on; the thread has no exit
				// path.
				exceptionLog.debug("Interrupted Exception in Sleep", ff);
			}
		}
	} // End Of Run

	/** create socket */
	private int connectToServer() {

		try {
			// The old socket is closed before reconnecting, so each thread holds at most one
			// connection. The method returns 0 on success and -1 on failure, as execute expects.
			if (m_sockJtsConnect != null) {
				m_sockJtsConnect.close();
				m_sockJtsConnect = null;
			}
			m_sockJtsConnect = new Socket(InetAddress.getByName(m_strJTSIPAddress), m_nJTSPort);
		} catch (IOException exp) {
			exceptionLog.debug("Exception in creating socket ", exp);
		} catch (SecurityException swExp) {
			exceptionLog.debug("Exception in creating socket ", swExp);
		}

		if (m_sockJtsConnect != null)
			return 0;
		else
			return -1;
	} // End of connectToServer

	/** execute input xml and get output xml */
	private String execute(String inputXMLString, int nDebug) throws Exception {

		String recieveBuffer = null;
		try {
			// The socket is opened on first use and then kept for later calls of this thread until
			// a call fails with an IOException.
			// connectToServer is the only place that replaces it. A failed connect surfaces as an
			// Exception with no message.
			if (m_sockJtsConnect == null) {
				if (connectToServer() == -1) {
					throw new Exception();
				}
			}
			/** the input xml may carry passwords, so they are removed before logging */
			xmlLog.debug(removePasswordTag(inputXMLString) + "");
			// 8 is the length of "<Option>". The call name is used only in the timing log. An
			// input without both Option tags throws StringIndexOutOfBoundsException here, before
			// anything is sent.
			String callName = inputXMLString.substring(inputXMLString.indexOf("<Option>") + 8,
					inputXMLString.indexOf("</Option>"));

			long startTime = System.currentTimeMillis();
			recieveBuffer = DMSCallBroker.execute(inputXMLString, m_sockJtsConnect, m_strEncoding, nDebug);
			// -50146: the session has expired or was closed, so the next poll logs in again
			if (new DMSXmlResponse(recieveBuffer).getVal("Status").equals("-50146"))
				m_strUserDBID = "";
			/**
			 * Remove password tag from resonse xml string and print the
			 * modified string
			 */
			String strToDebugOutput = removePasswordTag(recieveBuffer);
			xmlLog.debug(strToDebugOutput);

			socketLog.debug("Call " + callName + " took " + (System.currentTimeMillis() - startTime) + " ms");
		}
		catch (IOException ioex) {
			exceptionLog.debug("Exception in executing input xml  ", ioex);
			// drop the broken socket so that the next call connects again
			if (m_sockJtsConnect != null) {
				try {
					m_sockJtsConnect.close();
				} catch (IOException closeEx) {
				}
			}
			m_sockJtsConnect = null;
			// Only the message is carried on; the stack trace is logged just above.
			throw new Exception(ioex.getMessage());
		}
		return recieveBuffer;
	}

	/**
	 * Delete the reminders where alarms have been generated for omnidocs
	 * reminders are sent through mail
	 */
	private void deleteReminders(String strRemListToDelete) {

		DMSXmlResponse dmsXMLResponse = null;

		try {
			// StringTokenizer never returns empty tokens, so the trailing comma in "12,15," adds
			// nothing.
			StringTokenizer stRem = new StringTokenizer(strRemListToDelete, ",");

			String strReminderIndex = "";
			String strReminderIDList = "";

			// append reminder indexes in string
			while (stRem.hasMoreTokens()) {
				strReminderIndex = stRem.nextToken();

				if (strReminderIndex == "")
					continue;
				strReminderIDList += m_ipXml.getReminderIndex(strReminderIndex);
			}

			// create xml to delete reminder
			String xmlStr = m_ipXml.getDeleteReminderXml(m_strCabName, m_strUserDBID, strReminderIDList);
			// call omnidocs to delete reminder
			String strOutputXml = this.execute(xmlStr, 0);
			// parse response string to xml object
			dmsXMLResponse = new DMSXmlResponse(strOutputXml);
		} catch (Exception e) {
			exceptionLog.debug("Exception in deleting Reminders  ", e);
		}

	}

	/** function to get pending reminders for processing those */
	private void processReminders() {

		DMSXmlList xlRemindersList = null;
		try {
			// create input xml to get reminders
			String xmlStr = m_ipXml.getGetPendingRemindersXml(m_strCabName, m_strUserDBID, null, "L", "B", null, "0",
					"A", null, "500", "M", null, null);
			// call omnidocs service to get reminders
			String strOutputXml = this.execute(xmlStr, 0);
			// store output xml in m_xmlResponse
			m_xmlResponse = new DMSXmlResponse(strOutputXml);

			/** check status */
			String strStatus = m_xmlResponse.getVal("Status");
			if (!strStatus.equalsIgnoreCase("0")) {
				return;
			}

			/** get total number of records fetched */
			int nNoOfRecordsFetched = Integer.parseInt(m_xmlResponse.getVal("NoOfRecordsFetched"));

			/** get total number of records */
			int nTotalNoOfRecords = Integer.parseInt(m_xmlResponse.getVal("TotalNoOfRecords"));

			// get reminder elements as list in DMSXmlList
			xlRemindersList = m_xmlResponse.createList("Reminders", "Reminder");

			/** variables to store reminder */
			String strReminderIndex = "";
			String strDocumentIndex = "";
			String strSetForUserIndex = "";
			String strSetForUserName = "";
			String strDocumentName = "";
			String strAlarmGenerated = "";
			String strReminderDateTime = "";
			String strUserName = "";
			String strObjectName = "";
			String strSetByUser = "";
			String strInformMode = "";
			String strNoOfPages = "";
			String strDocumentType = "";
			String strCreatedByAppName = "";
			String strVersionNo = "";
			String strISIndex = "";
			String strDocumentSize = "";
			String strComment = "";
			String strReminderType = "";

			/** flag to mark mail sent status */
			boolean bMailStatus = false;

			/** string which will contain reminder to be deleted */
			String strRemListToDelete = "";

			// Reminders come in pages of 500 on the same rule as alarms. Each further request
			// starts from the last reminder index handled instead of "0".
			while ((nNoOfRecordsFetched > 0) && (nTotalNoOfRecords >= nNoOfRecordsFetched)) {

				while (xlRemindersList.hasMoreElements()) {

					/**
					 * processing starts here, however if mail sending has not
					 * been successful then reminder order will not be deleted
					 * 
					 */
					bMailStatus = false;

					strReminderIndex = xlRemindersList.getVal("ReminderIndex");
					strDocumentIndex = xlRemindersList.getVal("DocumentIndex");
					strSetForUserIndex = xlRemindersList.getVal("UserIndex");
					strSetForUserName = xlRemindersList.getVal("UserName");
					strDocumentName = xlRemindersList.getVal("DocumentName");
					strAlarmGenerated = xlRemindersList.getVal("AlarmIndex");
					strReminderDateTime = xlRemindersList.getVal("ReminderDateTime");
					strUserName = xlRemindersList.getVal("AlarmIndex");
					strObjectName = xlRemindersList.getVal("AlarmIndex");
					strSetByUser = xlRemindersList.getVal("SetByUser");
					strInformMode = xlRemindersList.getVal("InformMode");
					strNoOfPages = xlRemindersList.getVal("NoOfPages");
					strDocumentType = xlRemindersList.getVal("DocumentType");
					strCreatedByAppName = xlRemindersList.getVal("CreatedByAppName");
					strVersionNo = xlRemindersList.getVal("VersionNo");
					strISIndex = xlRemindersList.getVal("ISIndex");
					strDocumentSize = xlRemindersList.getVal("DocumentSize");
					strComment = xlRemindersList.getVal("Comment");
					strReminderType = xlRemindersList.getVal("ReminderType");

					// for object and user fields list
					Vector vFieldsList = null;

					// if reminder type is 'M', then getproperty will give user
					// name and mail id, otherwise will give Document and user
					// properties; a failed lookup skips only this reminder
					reminder: if (!"M".equalsIgnoreCase(strReminderType)) {

						// From here m_xmlResponse holds the document's properties in place of the
						// reminder list. ParentFolderIndex, Owner and DataDefinition below are
						// read from it.
						if (!getObjectProperties("D", strDocumentIndex, "Y", m_xmlResponse)) {
							break reminder;
						}

						// create xml from response string
						DMSXmlResponse dataDefResp = new DMSXmlResponse(m_xmlResponse.getVal("DataDefinition"));
						// get field list as list of fields
						DMSXmlList fieldsList = dataDefResp.createList("Fields", "Field");

						vFieldsList = new Vector();
						// code for creating strings here DDFields
						DataDefField dataDefField = null;

						fieldsList.reInitialize();
						while (fieldsList.hasMoreElements()) {
							dataDefField = new DataDefField();
							dataDefField.m_strFieldName = fieldsList.getVal("IndexName");
							dataDefField.m_strFieldType = fieldsList.getVal("IndexType");
							dataDefField.m_strFieldAttr = fieldsList.getVal("IndexAttribute");
							dataDefField.m_strFieldId = fieldsList.getVal("IndexId");
							dataDefField.m_strFieldValue = fieldsList.getVal("IndexValue");
							vFieldsList.add(dataDefField);
							// next row of data def field
							fieldsList.skip();
						}

						// get folder properties
						DMSXmlResponse dmsFolderPropXMLResponse = new DMSXmlResponse();
						if (!getObjectProperties("F", m_xmlResponse.getVal("ParentFolderIndex"), "N",
								dmsFolderPropXMLResponse)) {
							break reminder;
						}

						// get ancestor list for folder
						DMSXmlResponse dmsAncestorListXMLResponse = new DMSXmlResponse();
						if (!getAncestorList(m_xmlResponse.getVal("ParentFolderIndex"), dmsAncestorListXMLResponse)) {
							break reminder;
						}

						String strFolderIndex = "";
						String strParentFolderIndex = "";

						String strFolderPath = "";

						// get ancestor folder list as folders
						DMSXmlList ancestorfolderList = dmsAncestorListXMLResponse.createList("Folders", "Folder");

						while (ancestorfolderList.hasMoreElements()) {
							strFolderIndex = ancestorfolderList.getVal("FolderIndex");
							strParentFolderIndex = ancestorfolderList.getVal("ParentFolderIndex");
							// Folder names are joined with '/', skipping index "0", so ancestors
							// root, A and B give "A/B". Unlike the alarm mails, this path has no
							// cabinet prefix.
							if (!strFolderIndex.equals("0"))
								strFolderPath += ancestorfolderList.getVal("FolderName") + "/";
							ancestorfolderList.skip();
						}

						// if folder path's last element is "/" then remove
						// that
						if (strFolderPath.endsWith("/"))
							strFolderPath = strFolderPath.substring(0, strFolderPath.lastIndexOf("/"));

						DMSXmlResponse dmsUserPropertyXMLResponse = new DMSXmlResponse();

						if (!getUserProperty(strSetForUserIndex, dmsUserPropertyXMLResponse)) {
							break reminder;
						}

						String strHTMLFileName = oConfig.m_strReminderHTML;
						String strTEXTFileName = oConfig.m_strReminderTXT;
						bMailStatus = formatMailForAlarm(dmsUserPropertyXMLResponse.getVal("PersonalName"),
								dmsUserPropertyXMLResponse.getVal("FamilyName"), strDocumentIndex, strDocumentName,
								strComment, m_xmlResponse.getVal("ParentFolderIndex"),
								dmsFolderPropXMLResponse.getVal("FolderName"), m_xmlResponse.getVal("Owner"),
								m_xmlResponse.getVal("DocumentType"), m_xmlResponse.getVal("DocumentSize"),
								m_xmlResponse.getVal("RevisedDateTime"), m_xmlResponse.getVal("DataDefName"),
								vFieldsList, strFolderPath, m_strCabName, "OmniDocs Reminder Notification",
								dmsUserPropertyXMLResponse.getVal("MailId"), strSetForUserName, 0,
								dmsUserPropertyXMLResponse.getVal("Name"), strHTMLFileName, strTEXTFileName, "null");

					} else {

						// The recipient's properties go into m_xmlResponse and supply the name and
						// mail id. The second lookup only supplies the sender's Name for
						// <LOGINUSER>.
						if (!getUserProperty(strSetForUserIndex, m_xmlResponse)) {
							break reminder;
						}

						DMSXmlResponse dmsUserPropertyXMLResponse = new DMSXmlResponse();

						if (!getUserProperty(strSetByUser, dmsUserPropertyXMLResponse)) {
							break reminder;
						}
						String strHTMLFileName = oConfig.m_strEmptyReminderHTML;
						String strTEXTFileName = oConfig.m_strEmptyReminderTXT;
						bMailStatus = formatMailForEmptyReminder(m_xmlResponse.getVal("PersonalName"),
								m_xmlResponse.getVal("FamilyName"), strComment, m_strCabName, "OmniDocs ActionItem Notification",
								m_xmlResponse.getVal("MailId"), dmsUserPropertyXMLResponse.getVal("Name"),
								strHTMLFileName, strTEXTFileName);

					}
					/** delete reminder after mail is sent successfully */
					if (bMailStatus) {
						// Indexes collect as "12,15," and are deleted in one call after all pages.
						// A reminder whose mail was not sent stays pending.
						strRemListToDelete += strReminderIndex + ",";
					}

					// end reminder list, get next reminder
					xlRemindersList.skip();
				}// end of while(xlRemindersList.hasMoreElements())

				/** now call service again to get next 500 records */
				xmlStr = m_ipXml.getGetPendingRemindersXml(m_strCabName, m_strUserDBID, null, "L", "B", null,
						strReminderIndex, "A", null, "500", "M", null, null);
				// call omnidocs service to get reminders
				strOutputXml = this.execute(xmlStr, 0);
				// store output xml in m_xmlResponse
				m_xmlResponse = new DMSXmlResponse(strOutputXml);

				strStatus = m_xmlResponse.getVal("Status");
				// if status is not zero, stop processing
				if (!strStatus.equalsIgnoreCase("0")) {
					// Returning here skips the deleteReminders call below, so reminders mailed on
					// earlier pages stay pending.
					return;
				}
				nNoOfRecordsFetched = Integer.parseInt(m_xmlResponse.getVal("NoOfRecordsFetched"));
				nTotalNoOfRecords = Integer.parseInt(m_xmlResponse.getVal("TotalNoOfRecords"));
				xlRemindersList = m_xmlResponse.createList("Reminders", "Reminder");

			}

			/** delete reminders only if there are one or more than one */
			if (!strRemListToDelete.equals("")) {
				deleteReminders(strRemListToDelete);
			}
		} catch (Exception e) {
			exceptionLog.debug("Exception in processing Reminders  ", e);
		}

	}// End of processReminders

	/**
	 * get pending alarms one by one and process as per alarm type and mail
	 * server configuration
	 */
	private void processAlarms() {

		DMSXmlList xlAlarmsList = null;

		try {
			// create input xml to get pending alarms
			String xmlStr = m_ipXml.getGetAllAlarmsXml(m_strCabName, m_strUserDBID, null, null, "B", null, "M", null, "Y",
					null, "0", "500", "A");

			// call omnidocs service to get alarms
			String strOutputXml = this.execute(xmlStr, 0);

			// store output xml in m_xmlResponse
			m_xmlResponse = new DMSXmlResponse(strOutputXml);

			/** check status */
			String strStatus = m_xmlResponse.getVal("Status");
			if (!strStatus.equalsIgnoreCase("0")) {
				return;
			}

			/** get total number of records fetched */
			int nNoOfRecordsFetched = Integer.parseInt(m_xmlResponse.getVal("NoOfRecordsFetched"));

			/** get total number of records */
			int nTotalNoOfRecords = Integer.parseInt(m_xmlResponse.getVal("TotalNoOfRecords"));

			// get alarm elements as list in DMSXmlList
			xlAlarmsList = m_xmlResponse.createList("Alarms", "Alarm");

			/** variables to store alarms */
			String strAlarmIndex = "";
			String strAlarmtype = "";
			String strObjectType = "";
			String strObjectId = "";
			String strSetForUser = "";
			String strSetForUserIndex = "";
			String strActionType = "";
			String strAlarmGenerated = "";
			String strAlarmDateTime = "";
			String strUserName = "";
			String strObjectName = "";
			String strSetByUser = "";
			String strInformMode = "";
			String strNoOfPages = "";
			String strDocumentType = "";
			String strCreatedByAppName = "";
			String strVersionNo = "";
			String strISIndex = "";
			String strDocumentSize = "";
			String strComment = "";

			/** stores the alarm types */
			String[] ActionPerformed = { "Space exhausted", "Document deleted", "Document expired", "Document added",
					"Document Image changed", "Notes added", "Backup taken", "Document moved", "Document renamed",
					"Document shared"
					, "New version added", "Document checked in", "Document checked out", "Undo document checkout",
					"Folder added" };

			/** flag for mail sending */
			boolean bMailStatus = false;

			String strHTMLFileName = "";
			String strTEXTFileName = "";

			// Alarms come in pages of 500. The loop goes on while a page returns records and the
			// total is at least the page count. Each further request starts from the last alarm
			// index handled, the position that "0" held in the first request.
			while ((nNoOfRecordsFetched > 0) && (nTotalNoOfRecords >= nNoOfRecordsFetched)) {
				while (xlAlarmsList.hasMoreElements()) {
					// initialize all variables first
					DMSXmlResponse dataDefResp = null;
					DMSXmlList fieldsList = null;
					Vector vFieldsList = null;
					DataDefField dataDefField = null;
					strHTMLFileName = "";
					strTEXTFileName = "";
					bMailStatus = false;

					// get different attributes of alarm
					strAlarmIndex = xlAlarmsList.getVal("AlarmIndex");
					strAlarmtype = xlAlarmsList.getVal("Alarmtype");
					strObjectType = xlAlarmsList.getVal("ObjectType");
					strObjectId = xlAlarmsList.getVal("ObjectId");
					strSetForUser = xlAlarmsList.getVal("SetForUser");
					strSetForUserIndex = xlAlarmsList.getVal("UserIndex");
					// A non-numeric ActionType throws at the switch, and the outer catch then ends
					// this whole poll.
					strActionType = xlAlarmsList.getVal("ActionType");
					strAlarmGenerated = xlAlarmsList.getVal("AlarmGenerated");
					strAlarmDateTime = xlAlarmsList.getVal("AlarmDateTime");
					strUserName = xlAlarmsList.getVal("UserName");
					strObjectName = xlAlarmsList.getVal("ObjectName");
					strSetByUser = xlAlarmsList.getVal("SetByUser");
					strInformMode = xlAlarmsList.getVal("InformMode");
					strNoOfPages = xlAlarmsList.getVal("NoOfPages");
					strDocumentType = xlAlarmsList.getVal("DocumentType");
					strCreatedByAppName = xlAlarmsList.getVal("CreatedByAppName");
					strVersionNo = xlAlarmsList.getVal("VersionNo");
					strISIndex = xlAlarmsList.getVal("ISIndex");
					strDocumentSize = xlAlarmsList.getVal("DocumentSize");
					strComment = xlAlarmsList.getVal("Comment");

					// this switch picks the method and mail template for
					// different type of alarm
					switch (Integer.parseInt(strActionType)) {
					// Types 1 and 7 send no mail. bMailStatus stays false, so these alarms are
					// neither acknowledged nor deleted.
					case 1: // space exhausted
					case 7: // backup taken
						break;
					case 2: // document deleted
						// for object type document
						if (!strObjectType.equalsIgnoreCase("D") && !strActionType.equals("4")) {
							break;
						}
						
						DMSXmlResponse dmsDocPropXML = new DMSXmlResponse();
						// The recipient's user properties go into m_xmlResponse, replacing the
						// alarm list response. Name and mail id below are read from there, and the
						// document data from dmsDocPropXML.
						if (!getUserProperty(strSetForUserIndex, m_xmlResponse)) {
							break;
						}

						if (getObjectProperties("D", strObjectId, "Y", dmsDocPropXML)) {
							// get document property and send mail to the
							// respective user

							dataDefResp = new DMSXmlResponse(dmsDocPropXML.getVal("DataDefinition"));
							fieldsList = dataDefResp.createList("Fields", "Field");

							vFieldsList = new Vector();
							// code for creating strings here DDFields
							dataDefField = null;

							fieldsList.reInitialize();
							while (fieldsList.hasMoreElements()) {
								dataDefField = new DataDefField();
								dataDefField.m_strFieldName = fieldsList.getVal("IndexName");
								dataDefField.m_strFieldType = fieldsList.getVal("IndexType");
								dataDefField.m_strFieldAttr = fieldsList.getVal("IndexAttribute");
								dataDefField.m_strFieldId = fieldsList.getVal("IndexId");
								dataDefField.m_strFieldValue = fieldsList.getVal("IndexValue");
								vFieldsList.add(dataDefField);
								// next row of data def field
								fieldsList.skip();
							}

							strHTMLFileName = oConfig.m_strDeleteHTML;
							strTEXTFileName = oConfig.m_strDeleteTXT;
							bMailStatus = formatMailForAlarm(m_xmlResponse.getVal("PersonalName"),
									m_xmlResponse.getVal("FamilyName"), strObjectId, strObjectName, strComment,
									dmsDocPropXML.getVal("ParentFolderIndex"), "", dmsDocPropXML.getVal("Owner"),
									dmsDocPropXML.getVal("DocumentType"), dmsDocPropXML.getVal("DocumentSize"),
									dmsDocPropXML.getVal("RevisedDateTime"), dmsDocPropXML.getVal("DataDefName"),
									vFieldsList, "", m_strCabName, ActionPerformed[Integer.parseInt(strActionType) - 1],
									m_xmlResponse.getVal("MailId"), strSetForUser, Integer.parseInt(strActionType),
									m_xmlResponse.getVal("Name"), strHTMLFileName, strTEXTFileName, strUserName);
						} else {
							break;
						}
						break;
					case 3: // document expired
					case 4: // document added
					case 5: // document image changed
					case 6: // notes added
					case 8: // document moved
					case 9: // document renamed
					case 10: // document shared
					case 11: // new version added
					case 12: // document checked in
					case 13: // document checked out
						// for object type document
						if (!strObjectType.equalsIgnoreCase("D") && !strActionType.equals("4")) {
							break;
						}

						if (!strObjectType.equalsIgnoreCase("F") && strActionType.equals("4")) {
							break;
						}

						// get document property and send mail to the
						// respective user

						// if not an add alarm
						if (!strActionType.equals("4")) {
							// From here m_xmlResponse holds the properties of the document, or of
							// the folder for type 4. ParentFolderIndex, Owner and the other values
							// below are read from it.
							if (!getObjectProperties("D", strObjectId, "Y", m_xmlResponse)) {
								break;
							}

							dataDefResp = new DMSXmlResponse(m_xmlResponse.getVal("DataDefinition"));
							fieldsList = dataDefResp.createList("Fields", "Field");

							vFieldsList = new Vector();
							// code for creating strings here DDFields
							dataDefField = null;

							fieldsList.reInitialize();
							while (fieldsList.hasMoreElements()) {
								dataDefField = new DataDefField();
								dataDefField.m_strFieldName = fieldsList.getVal("IndexName");
								dataDefField.m_strFieldType = fieldsList.getVal("IndexType");
								dataDefField.m_strFieldAttr = fieldsList.getVal("IndexAttribute");
								dataDefField.m_strFieldId = fieldsList.getVal("IndexId");
								dataDefField.m_strFieldValue = fieldsList.getVal("IndexValue");
								vFieldsList.add(dataDefField);
								// next row of data def field
								fieldsList.skip();
							}
						} else {
							// For type 4, vFieldsList stays null, so the mail gets the data class
							// line but no field rows.
							if (!getObjectProperties("F", strObjectId, "N", m_xmlResponse)) {
								break;
							}
						}

						// get folder properties
						DMSXmlResponse dmsFolderPropXMLResponse = new DMSXmlResponse();
						if (!getObjectProperties("F", m_xmlResponse.getVal("ParentFolderIndex"), "N",
								dmsFolderPropXMLResponse)) {
							break;
						}

						// get ancestor list for folder
						DMSXmlResponse dmsAncestorListXMLResponse = new DMSXmlResponse();
						if (!getAncestorList(m_xmlResponse.getVal("ParentFolderIndex"), dmsAncestorListXMLResponse)) {
							break;
						}

						DMSXmlList ancestorfolderList;

						String strFolderIndex = "";
						String strParentFolderIndex = "";

						// The path starts with the cabinet name, and ancestors with index "0" are
						// skipped. Ancestors root (index 0), A and B give "Cab/A/B" for cabinet
						// "Cab". With only the root it ends as "Cab" once the trailing slash is
						// cut.
						String strFolderPath = m_strCabName + "/";

						// get ancestor folder list as folders
						ancestorfolderList = dmsAncestorListXMLResponse.createList("Folders", "Folder");

						while (ancestorfolderList.hasMoreElements()) {
							strFolderIndex = ancestorfolderList.getVal("FolderIndex");
							strParentFolderIndex = ancestorfolderList.getVal("ParentFolderIndex");
							if (!strFolderIndex.equals("0"))
								strFolderPath += ancestorfolderList.getVal("FolderName") + "/";
							ancestorfolderList.skip();
						}

						if (strFolderPath.endsWith("/"))
							strFolderPath = strFolderPath.substring(0, strFolderPath.lastIndexOf("/"));

						DMSXmlResponse dmsUserPropertyXMLResponse = new DMSXmlResponse();

						if (!getUserProperty(strSetForUserIndex, dmsUserPropertyXMLResponse)) {
							break;
						}

						strHTMLFileName = oConfig.m_strAlarmHTML;
						strTEXTFileName = oConfig.m_strAlarmTXT;

						// Type 4 uses the add template; all other types here use the generic alarm
						// template.
						if (strActionType.equals("4")) {
							strHTMLFileName = oConfig.m_strAddHTML;
							strTEXTFileName = oConfig.m_strAddTXT;
						}

						bMailStatus = formatMailForAlarm(dmsUserPropertyXMLResponse.getVal("PersonalName"),
								dmsUserPropertyXMLResponse.getVal("FamilyName"), strObjectId, strObjectName, strComment,
								m_xmlResponse.getVal("ParentFolderIndex"), dmsFolderPropXMLResponse.getVal("FolderName"),
								m_xmlResponse.getVal("Owner"), m_xmlResponse.getVal("DocumentType"),
								m_xmlResponse.getVal("DocumentSize"), m_xmlResponse.getVal("RevisedDateTime"),
								m_xmlResponse.getVal("DataDefName"), vFieldsList, strFolderPath, m_strCabName,
								ActionPerformed[Integer.parseInt(strActionType) - 1],
								dmsUserPropertyXMLResponse.getVal("MailId"), strSetForUser,
								Integer.parseInt(strActionType), dmsUserPropertyXMLResponse.getVal("Name"), strHTMLFileName,
								strTEXTFileName, strUserName);

						// end of document cases
						break;

					case 15:
						// added user: send the add user mail, then the
						// generated password mail
						strHTMLFileName = oConfig.m_strAddUserHTML;
						strTEXTFileName = oConfig.m_strAddUserTXT;
						bMailStatus = formatMailForAlarm(m_strCabName, strObjectName, xlAlarmsList.getVal("Password"),
								strComment, xlAlarmsList.getVal("MailId"), xlAlarmsList.getVal("SetForUser"),
								strAlarmDateTime, strHTMLFileName, strTEXTFileName);
						// The second send overwrites bMailStatus, so only the password mail
						// decides whether the alarm is deleted below. The first mail's subject
						// comes from the alarm comment, the second's from m_passwordSubject.
						strComment = oConfig.m_passwordSubject;
						strHTMLFileName = oConfig.m_strGeneratePasswordHTML;
						strTEXTFileName = oConfig.m_strGeneratePasswordTXT;
						bMailStatus = formatMailForResetPasswordAlarm(xlAlarmsList.getVal("MailId"),
								xlAlarmsList.getVal("Password"), strComment, strUserName, strAlarmDateTime, m_strCabName,
								strHTMLFileName, strTEXTFileName);
						break;

					case 16:
						// password reset
						strHTMLFileName = oConfig.m_strResetPasswordHTML;
						strTEXTFileName = oConfig.m_strResetPasswordTXT;
						bMailStatus = formatMailForResetPasswordAlarm(xlAlarmsList.getVal("MailId"),
								xlAlarmsList.getVal("Password"), strComment, strSetForUser, strAlarmDateTime,
								m_strCabName, strHTMLFileName, strTEXTFileName);
						break;

					default:
						// the comment holds the subject between its first
						// character and '>', the rest is sent as the comment
						strHTMLFileName = oConfig.m_strAddFolderHTML;
						strTEXTFileName = oConfig.m_strAddFolderTXT;

						// get user properties of the user who set the alarm
						DMSXmlResponse dmsUser_UserPropertyXMLResponse = new DMSXmlResponse();

						getUserProperty(strSetByUser, dmsUser_UserPropertyXMLResponse);

						String strSetByUserFamilyName = dmsUser_UserPropertyXMLResponse.getVal("FamilyName");

						DMSXmlResponse dmsObject_FolderPropXMLResponse = new DMSXmlResponse();
						if (!getObjectProperties("F", strObjectId, "N", dmsObject_FolderPropXMLResponse)) {
							break;
						}

						dmsUser_UserPropertyXMLResponse = new DMSXmlResponse();

						if (!getUserProperty(strSetForUserIndex, dmsUser_UserPropertyXMLResponse)) {
							break;
						}

						// get ancestor list for folder
						DMSXmlResponse dmsAncestorListXMLRes = new DMSXmlResponse();
						if (!getAncestorList(dmsObject_FolderPropXMLResponse.getVal("ParentFolderIndex"),
								dmsAncestorListXMLRes)) {
							break;
						}

						strFolderPath = "";
						ancestorfolderList = dmsAncestorListXMLRes.createList("Folders", "Folder");
						while (ancestorfolderList.hasMoreElements()) {
							strFolderIndex = ancestorfolderList.getVal("FolderIndex");
							strParentFolderIndex = ancestorfolderList.getVal("ParentFolderIndex");

							if (!strFolderIndex.equals("0"))
								strFolderPath += ancestorfolderList.getVal("FolderName") + "/";

							ancestorfolderList.skip();
						}

						if (strFolderPath.endsWith("/"))
							strFolderPath = strFolderPath.substring(0, strFolderPath.lastIndexOf("/"));

						dataDefResp = new DMSXmlResponse(dmsObject_FolderPropXMLResponse.getVal("DataDefinition"));
						fieldsList = dataDefResp.createList("Fields", "Field");

						vFieldsList = new Vector();
						// code for creating strings here DDFields
						dataDefField = null;

						fieldsList.reInitialize();
						while (fieldsList.hasMoreElements()) {
							dataDefField = new DataDefField();
							dataDefField.m_strFieldName = fieldsList.getVal("IndexName");
							dataDefField.m_strFieldType = fieldsList.getVal("IndexType");
							dataDefField.m_strFieldAttr = fieldsList.getVal("IndexAttribute");
							dataDefField.m_strFieldId = fieldsList.getVal("IndexId");
							dataDefField.m_strFieldValue = fieldsList.getVal("IndexValue");

							vFieldsList.add(dataDefField);
							// next row of data def field
							fieldsList.skip();

						}

						// A comment "<Folder A>note" gives subject "Folder A" and comment "note".
						// A comment without '>' makes indexOf return -1,
						// substring throws, and the catch skips both the mail and the deletion
						// below.
						try {
							bMailStatus = formatMailForAlarm(
									dmsUser_UserPropertyXMLResponse.getVal("PersonalName"),
									strSetByUserFamilyName,
									strObjectId,
									strObjectName,
									strComment.substring(strComment.indexOf(">") + 1),
									dmsObject_FolderPropXMLResponse
											.getVal("ParentFolderIndex"),
									dmsObject_FolderPropXMLResponse
											.getVal("FolderName"),
									dmsObject_FolderPropXMLResponse
											.getVal("Owner"), "", "",
									strAlarmDateTime,
									dmsObject_FolderPropXMLResponse
											.getVal("DataDefName"),
									vFieldsList,
									strFolderPath,
									m_strCabName,
									strComment.substring(
											1,
											strComment.indexOf(">")),
									dmsUser_UserPropertyXMLResponse
											.getVal("MailId"),
									strSetForUser,
									Integer.parseInt(strActionType),
									dmsUser_UserPropertyXMLResponse
											.getVal("Name"), strHTMLFileName,
									strTEXTFileName, strUserName);
						} catch (Exception e1) {
							break;
						}

						// delete the alarm once the mail has been sent; it is not acknowledged below
						if (bMailStatus) {
							deleteAlarm(strAlarmIndex);
						}
						bMailStatus = false;

						break;
					}

					// A sent type 15 alarm is deleted, and any other sent alarm is only
					// acknowledged. An alarm whose mail was not sent is left as it is.
					if (Integer.parseInt(strActionType) == 15 && bMailStatus) {
						deleteAlarm(strAlarmIndex);
					} else {
						if (bMailStatus) {
							acknowledgeAlarm(strAlarmIndex);
						}
					}

					// go to next alarm
					xlAlarmsList.skip();
				}// end of while(xlAlarmsList.hasMoreElements())

				// call omnidocs service again to get next 500 alarms
				xmlStr = m_ipXml.getGetAllAlarmsXml(m_strCabName, m_strUserDBID, null, null, "B", null, "M", null, "Y",
						null, strAlarmIndex, "500", "A");

				// call omnidocs service to get alarms
				strOutputXml = this.execute(xmlStr, 0);
				// store output xml in m_xmlResponse
				m_xmlResponse = new DMSXmlResponse(strOutputXml);

				strStatus = m_xmlResponse.getVal("Status");
				if (!strStatus.equalsIgnoreCase("0")) {
					return;
				}

				nNoOfRecordsFetched = Integer.parseInt(m_xmlResponse.getVal("NoOfRecordsFetched"));
				nTotalNoOfRecords = Integer.parseInt(m_xmlResponse.getVal("TotalNoOfRecords"));
				xlAlarmsList = m_xmlResponse.createList("Alarms", "Alarm");

			}// end of while(nNoOfRecordsFetched>0 &&
			// nTotalNoOfRecords>=nNoOfRecordsFetched)
		} catch (Exception e) {
			exceptionLog.debug("Exception in processing Alarms  ", e);
			e.printStackTrace();
		}
	}// end of processAlarms

	/** create User Database Id to execute all commands on omnidocs server */
	private int connectCabinet() {

		try {
			// A saved UserDBId that the server still accepts is reused, so a restart does not open
			// a new session. Only when that check fails does it log in with the configured user
			// and password.
			boolean isConnected = ValidateUserDbId();
			if (isConnected) {
				return 1;
			}

			String xmlStr = m_ipXml.getConnectCabinetXml(m_strCabName, m_strUserID, m_strUserPassword, null, null, "0", "S", "en-us");
			String strOutputXml = this.execute(xmlStr, 0);
			m_xmlResponse = new DMSXmlResponse(strOutputXml);
			String strStatus = m_xmlResponse.getVal("Status");
			if (!strStatus.equalsIgnoreCase("0")) {
				return -1;
			}
			m_strUserDBID = m_xmlResponse.getVal("UserDBId");

			Properties props = new Properties();
			// All cabinet threads share usrdb.ini, so the read, merge and write happen under a
			// lock on the shared File object. Existing entries are loaded first because store
			// rewrites the whole file. Without that load, each thread would wipe the UserDBIds
			// saved by the others.
			synchronized (fUserDbId) {
				try {

					if (fUserDbId.isFile() && fUserDbId.exists()) {
						FileInputStream inputStream = new FileInputStream(
								fUserDbId);
						props.load(inputStream);
						inputStream.close();
					} else {
						fUserDbId.createNewFile();
					}

					FileOutputStream fOut = new FileOutputStream(fUserDbId);
					// The key is cabinet#host#port, so the same cabinet name on two servers keeps
					// separate entries. ValidateUserDbId builds the same key to read it back.
					String strKey = m_strCabName + "#" + m_strJTSIPAddress
							+ "#" + m_nJTSPort;
					String strTemp = DISSecurity.encode(m_strUserDBID);
					props.setProperty(strKey, strTemp);
					props.store(fOut,
							"Alarm Mailer Ini --- System File: Do not alter.");
					fOut.close();
				} catch (Exception ioExp) {
					// if any exception come while storing properties, it means
					// properties have not been stored
				}

			}

		} catch (Exception e) {
			exceptionLog.debug("Exception in connecting to cabinet  "
					+ m_strCabName, e);
			return -1;
		}
		// This returns 1 even when saving the ini file failed. m_strUserDBID is already set, so
		// this session works and only the next start has to connect again.
		return 1;
	}// End of connectCabinet method

	/** get document and folder properties from their object id */
	private boolean getObjectProperties(String strObjectType, String strObjectId, String strDataAlsoFlag,
			DMSXmlResponse dmsXMLResponse) {
		try {
			String xmlStr = "";

			// create GetFolderProperty or GetDocumentProperty xml as per type
			// of object
			if ("D".equalsIgnoreCase(strObjectType)) {
				// GetDocumentProperty_Input
				xmlStr = m_ipXml.getGetDocumentPropertyXml(m_strCabName, m_strUserDBID, null, strObjectId,
						strDataAlsoFlag, null);
			} else if ("F".equalsIgnoreCase(strObjectType)) {
				// GetFolderProperty_Input
				xmlStr = m_ipXml.getGetFolderPropertyXml(m_strCabName, m_strUserDBID, null, strObjectId, strDataAlsoFlag);
			}

			// execute input xml and get output xml
			String strOutputXml = this.execute(xmlStr, 0);

			// store output xml in the passed response
			dmsXMLResponse.strXML = strOutputXml;

			// check status
			String strStatus = dmsXMLResponse.getVal("Status");
			if (strStatus.equalsIgnoreCase("0"))
				return true;
		} // end of try
		catch (Exception e) {
			// Setting the parameter to null only drops the local reference. The caller's object
			// keeps whatever was written into strXML, so callers must go by the boolean result. An
			// object type other than "D" or "F" leaves xmlStr empty, execute throws, and the
			// result is false.
			dmsXMLResponse = null;
			exceptionLog.debug("Exception in getting document property with object Id " + strObjectId, e);
			e.printStackTrace();
			return false;
		}
		dmsXMLResponse = null;
		return false;
	}// end of getObjectProperties

	/** replace string value in a string */
	private boolean replaceValue(StringBuffer strInString, String strFind, String strReplace) {
		try {

			// Both sides are trimmed, so leading and trailing spaces in a value never reach the
			// mail. A null value throws here and the catch returns false, which leaves that
			// placeholder in the template.
			strFind = strFind.trim();
			strReplace = strReplace.trim();
			int pos = new String(strInString).indexOf(strFind);

			if (pos == -1)
				return false;
			// This check keeps a placeholder from being replaced by itself, which would make the
			// caller's loop repeat forever. The comparison ignores case, so a value of
			// "<username>" also counts.
			if (strFind.equalsIgnoreCase(strReplace))
				return false;
			// StringBuffer.replace edits the caller's buffer in place. The reassignment only moves
			// the local reference, so the caller still sees the change. Each call replaces only
			// the first match, which is why every caller loops until this returns false.
			strInString = strInString.replace(pos, pos + strFind.length(), strReplace);
		} // end of try
		catch (Exception ex) {
			exceptionLog.debug("Exception in replaceValue ", ex);
			return false;
		}
		return true;
	}// end of replaceValue(StringBuffer strInString, String strFind, String
	// strReplace)

	/** send mail as per host configured */
	private boolean sendMail(String strMailServerAddress, String strMailServerPort, String strFromAddress, String toMail,
			String subject, StringBuffer txtContent, StringBuffer htmlContent) {

		SMTP_Client client = new SMTP_Client();
		try {
			client.connect(strMailServerAddress, strMailServerPort);
			client.startMultiPartMimeAlternative(strFromAddress, toMail, subject);
			// Both templates are needed. A missing template leaves its buffer null, toString
			// throws NullPointerException, and since only MessagingException is caught here, it
			// reaches the caller.
			client.addMessageBody(txtContent.toString());
			client.addMessageBodyAsHtml(htmlContent.toString());
			client.endMultiPartMime();
		} catch (MessagingException e) {
			exceptionLog.debug("Exception in sendMail ", e);
			e.printStackTrace();
			String sMessage = "Mail Server Address " + strMailServerAddress + ",From Address " + strFromAddress
					+ ",To Mail Address " + toMail + ", Reason " + e.getMessage();
			sentMailFailedLog.debug(sMessage);

			return false;
		}
		return true;
	}// end of sendMail

	/** send mail as per host configured */
	private boolean sendMail(String strMailServerAddress, String strMailServerPort, String strFromAddress, String toMail,
			String subject, StringBuffer txtContent, StringBuffer htmlContent, String strMailUserName,
			String strMailPassword) {

		SMTP_Client client = new SMTP_Client();
		try {
			client.connect(strMailServerAddress, strMailServerPort, strMailPassword, strMailUserName);
			client.startMultiPartMimeAlternative(strFromAddress, toMail, subject);
			client.addMessageBody(txtContent.toString());
			client.addMessageBodyAsHtml(htmlContent.toString());
			client.endMultiPartMime();
		} catch (MessagingException e) {
			exceptionLog.debug("Exception in sendMail ", e);
			e.printStackTrace();
			String sMessage = "Mail Server Address " + strMailServerAddress + ",From Address " + strFromAddress
					+ ",To Mail Address " + toMail + ", Reason " + e.getMessage();
			sentMailFailedLog.debug(sMessage);

			return false;
		}
		return true;
	}// end of sendMail

	/** path of the mail templates */
	private String getCustomizedPath() {
		return "mailtemplates/estyle/";
	}

	/** get web server port number or context name */
	private static String getPort() {
		String strRet = "";

		// Port 80, or a server name that already contains ":", gives "/" plus the context name,
		// e.g. "/app". Otherwise the result is ":" plus m_newstrWebServerPort. It is appended to
		// the server name for <SERVER>.
		if (oConfig.m_strWebserverport.equals("80") || (oConfig.m_strWebservername.indexOf(":") != -1))
			strRet = "/" + oConfig.m_contextname;
		else
			strRet = ":" + oConfig.m_newstrWebServerPort;
		return strRet;
	}// end of getPort method

	/**
	 * format the mail for sending alarm mails for empty reminders if there is
	 * no any reminder type with reminder index then send the mail by removing
	 * document index, document name and folder path
	 */
	private boolean formatMailForEmptyReminder(String userName, String lastName, String Comments, String groupName, String subject,
			String toMail, String loginUser, String strHTMLFileName, String strTEXTFileName) {
		String senderName = oConfig.m_strFromaddress;
		StringBuffer txtContent = null, htmlContent = null;

		// get customized path
		String strCustomizedPath = getCustomizedPath();

		strTEXTFileName = strCustomizedPath + strTEXTFileName;
		strHTMLFileName = strCustomizedPath + strHTMLFileName;

		File templateHTML_Stream = new File(strHTMLFileName);
		File templateTXT_Stream = new File(strTEXTFileName);

		try {
			boolean bTemplatesExist = false;

			Enumeration enumDDFields = null;
			DataDefField dataDefField = null;

			if (templateTXT_Stream.exists()) {
				bTemplatesExist = true;
				FileInputStream txtInStream = new FileInputStream(templateTXT_Stream);
				// Each template is read in one call sized by available() and decoded with the
				// platform default charset.
				byte[] TXT_Data = new byte[txtInStream.available()];
				txtInStream.read(TXT_Data);
				txtContent = new StringBuffer(new String(TXT_Data));

				while (replaceValue(txtContent, "<PROTOCOL>", oConfig.m_strProtocol)) {
				}
				while (replaceValue(txtContent, "<SERVER>", oConfig.m_strWebservername + getPort())) {
				}
				while (replaceValue(txtContent, "<USERNAME>", userName)) {
				}
				while (replaceValue(txtContent, "<LASTNAME>", lastName)) {
				}
				while (replaceValue(txtContent, "<LOGINUSER>", loginUser)) {
				}
				while (replaceValue(txtContent, "<COMMENT>", Comments)) {
				}
				while (replaceValue(txtContent, "<GROUPNAME>", groupName)) {
				}
				txtInStream.close();
			}

			if (templateHTML_Stream.exists()) {
				bTemplatesExist = true;
				FileInputStream htmlInStream = new FileInputStream(templateHTML_Stream);
				byte[] HTML_Data = new byte[htmlInStream.available()];
				htmlInStream.read(HTML_Data);
				htmlContent = new StringBuffer(new String(HTML_Data));

				// for filling html
				while (replaceValue(htmlContent, "<PROTOCOL>", oConfig.m_strProtocol)) {
				}
				while (replaceValue(htmlContent, "<SERVER>", oConfig.m_strWebservername + getPort())) {
				}

				while (replaceValue(htmlContent, "<USERNAME>", escapeHtml(userName))) {
				}
				while (replaceValue(htmlContent, "<LASTNAME>", escapeHtml(lastName))) {
				}
				while (replaceValue(htmlContent, "<LOGINUSER>", escapeHtml(loginUser))) {
				}
				while (replaceValue(htmlContent, "<COMMENT>", escapeHtml(Comments))) {
				}
				while (replaceValue(htmlContent, "<GROUPNAME>", escapeHtml(groupName))) {
				}

				htmlInStream.close();
			}

			if (!bTemplatesExist)
				return false;

		} // end of try
		catch (Exception ex) {
			// Errors while filling are only logged, and the mail is still sent with whatever was
			// filled so far. The password-mail formatMailForAlarm behaves the same way.
			exceptionLog.debug("Exception in formatMailForEmptyReminder ", ex);
		}

		// The authenticated overload is used only when both the mail user name and the password
		// are non-empty. Otherwise the mail is sent without login.
		if ((oConfig.m_MailUserName != null) && (!oConfig.m_MailUserName.equals(""))) {
			if ((oConfig.m_MailUserPassword != null) && (!oConfig.m_MailUserPassword.equals(""))) {
				return sendMail(oConfig.m_strMailhost, oConfig.m_strMailServerPort, oConfig.m_strFromaddress, toMail, subject,
						txtContent, htmlContent, oConfig.m_MailUserName, oConfig.m_MailUserPassword);
			}
		}
		return sendMail(oConfig.m_strMailhost, oConfig.m_strMailServerPort, oConfig.m_strFromaddress, toMail, subject,
					txtContent, htmlContent);
	}// end of formatMailForEmptyReminder

	/** for alarm for created password */
	private boolean formatMailForResetPasswordAlarm(String strEmailId, String strPassword, String strComment,
			String strSetForUser, String strAlarmDateTime, String m_strCabName, String strHTMLFileName, String strTEXTFileName) {
		String senderName = oConfig.m_strFromaddress;
		StringBuffer txtContent = null, htmlContent = null;
		String dataDefString = "";
		String temp = "", notesAdded = "";

		// get customized path
		String strCustomizedPath = getCustomizedPath();

		strTEXTFileName = strCustomizedPath + strTEXTFileName;
		strHTMLFileName = strCustomizedPath + strHTMLFileName;

		File templateHTML_Stream = new File(strHTMLFileName);
		File templateTXT_Stream = new File(strTEXTFileName);

		try {
			boolean bTemplatesExist = false;

			Enumeration enumDDFields = null;
			DataDefField dataDefField = null;

			// for filling text
			if (templateTXT_Stream.exists()) {
				bTemplatesExist = true;
				FileInputStream txtInStream = new FileInputStream(templateTXT_Stream);
				byte[] TXT_Data = new byte[txtInStream.available()];
				txtInStream.read(TXT_Data);
				txtContent = new StringBuffer(new String(TXT_Data));

				// in case if there is any dynamic data in template replace it
				// here
				while (replaceValue(txtContent, "<PROTOCOL>", oConfig.m_strProtocol)) {
				}
				while (replaceValue(txtContent, "<USERNAME>", strSetForUser)) {
				}
				// Placeholder matching is case-sensitive. The text template here uses <Password>
				// and <CabinetName>, while the HTML template uses <PASSWORD> and <CABINETNAME>.
				while (replaceValue(txtContent, "<CabinetName>", m_strCabName)) {
				}
				while (replaceValue(txtContent, "<COMMENT>", strComment)) {
				}
				while (replaceValue(txtContent, "<ALARMDATE>", strAlarmDateTime)) {
				}
				while (replaceValue(txtContent, "<Password>", strPassword)) {
				}

				// close file stream
				txtInStream.close();
			}

			// for filling html
			if (templateHTML_Stream.exists()) {
				bTemplatesExist = true;
				FileInputStream htmlInStream = new FileInputStream(templateHTML_Stream);
				byte[] HTML_Data = new byte[htmlInStream.available()];
				htmlInStream.read(HTML_Data);
				htmlContent = new StringBuffer(new String(HTML_Data));

				// in case if there are any dynamic data, replace those value in
				// html template here
				while (replaceValue(htmlContent, "<PROTOCOL>", oConfig.m_strProtocol)) {
				}
				while (replaceValue(htmlContent, "<USERNAME>", escapeHtml(strSetForUser))) {
				}
				while (replaceValue(htmlContent, "<TOUSER>", escapeHtml(strSetForUser))) {
				}
				while (replaceValue(htmlContent, "<COMMENT>", escapeHtml(strComment))) {
				}
				while (replaceValue(htmlContent, "<SUBJECT>", escapeHtml(strComment))) {
				}
				while (replaceValue(htmlContent, "<SERVER>", oConfig.m_strWebservername + getPort())) {
				}
				while (replaceValue(htmlContent, "<PASSWORD>", escapeHtml(strPassword))) {
				}
				while (replaceValue(htmlContent, "<ALARMDATE>", escapeHtml(strAlarmDateTime))) {
				}
				while (replaceValue(htmlContent, "<CABINETNAME>", escapeHtml(m_strCabName))) {
				}

				// close file stream
				htmlInStream.close();
			}

			// if no template exists then return false
			if (!bTemplatesExist)
				return false;

			if ((oConfig.m_MailUserName != null) && (!oConfig.m_MailUserName.equals(""))) {
				if ((oConfig.m_MailUserPassword != null) && (!oConfig.m_MailUserPassword.equals(""))) {
					return sendMail(oConfig.m_strMailhost, oConfig.m_strMailServerPort, oConfig.m_strFromaddress, strEmailId, strComment,
							txtContent, htmlContent, oConfig.m_MailUserName, oConfig.m_MailUserPassword);
				}
			}
			return sendMail(oConfig.m_strMailhost, oConfig.m_strMailServerPort, oConfig.m_strFromaddress, strEmailId, strComment,
					txtContent, htmlContent);
		} // end of try
		catch (Exception ex) {
			return false;
		}

	}// end of formatMailForResetPasswordAlarm(....)

	/** format alarm mail as per template selected */
	private boolean formatMailForAlarm(String userName, String lastName, String docId, String docName, String Comments,
			String folderId, String folderName, String Owner, String Type, String Size, String LastRevisedDate,
			String dataDefName, Vector vDataDefFields, String docPath, String groupName, String subject, String toMail,
			String loginUser, int ActionType, String strToUserName, String strHTMLFileName, String strTEXTFileName,
			String strUserName) {
		// The subject gets ": < folderName >" only after both templates are filled. A <SUBJECT>
		// placeholder in the body therefore shows the plain subject, while the mail subject reads
		// e.g. "Document added: < Reports >". A null in any value that is URL-encoded or read for
		// its length throws and makes this return false.
		String senderName = oConfig.m_strFromaddress;
		StringBuffer txtContent = null, htmlContent = null;
		String dataDefString = "";
		String temp = "", notesAdded = "";
		/** file pointer to get template streams */
		File templateHTML_Stream;
		File templateTXT_Stream;

		// get customized path
		String strCustomizedPath = getCustomizedPath();

		strTEXTFileName = strCustomizedPath + strTEXTFileName;
		strHTMLFileName = strCustomizedPath + strHTMLFileName;

		templateHTML_Stream = new File(strHTMLFileName);
		templateTXT_Stream = new File(strTEXTFileName);

		String docSize = "";
		if ((Size != null) && (!Size.equals("")))
			docSize = getSizeInKB(Size);

		try {
			boolean bTemplatesExist = false;

			Enumeration enumDDFields = null;
			DataDefField dataDefField = null;

			// for filling text
			if (templateTXT_Stream.exists()) {
				bTemplatesExist = true;
				FileInputStream txtInStream = new FileInputStream(templateTXT_Stream);
				byte[] TXT_Data = new byte[txtInStream.available()];
				txtInStream.read(TXT_Data);
				txtInStream.close();
				txtContent = new StringBuffer(new String(TXT_Data));

				// in case if there is any dynamic data in template replace it
				// here
				while (replaceValue(txtContent, "<PROTOCOL>", oConfig.m_strProtocol)) {
				}
				while (replaceValue(txtContent, "<USERNAME>", userName)) {
				}
				while (replaceValue(txtContent, "<LASTNAME>", lastName)) {
				}
				while (replaceValue(txtContent, "<TOUSER>", strToUserName)) {
				}
				while (replaceValue(txtContent, "<LOGINUSER>", loginUser)) {
				}
				while (replaceValue(txtContent, "<COMMENT>", Comments)) {
				}
				while (replaceValue(txtContent, "<DOCNAME>", docName)) {
				}
				while (replaceValue(txtContent, "<DOCOWNER>", Owner)) {
				}
				while (replaceValue(txtContent, "<DOCADDEDBY>", strUserName)) {
				}
				while (replaceValue(txtContent, "<DOCSIZE>", docSize)) {
				}
				while (replaceValue(txtContent, "<LASTREVISEDDATE>", LastRevisedDate)) {
				}
				while (replaceValue(txtContent, "<DOCPATH>", docPath)) {
				}
				while (replaceValue(txtContent, "<GROUPNAME>", groupName)) {
				}
				while (replaceValue(txtContent, "<SUBJECT>", subject)) {
				}
				while (replaceValue(txtContent, "<DOCID>", docId)) {
				}
				while (replaceValue(txtContent, "<FOLDERID>", folderId)) {
				}
				// URLEncoder.encode(String) uses the platform default charset.
				while (replaceValue(txtContent, "<ENCODEDUSERNAME>", URLEncoder.encode(strToUserName))) {
				}
				while (replaceValue(txtContent, "<ENCODEDGROUPNAME>", URLEncoder.encode(groupName))) {
				}
				while (replaceValue(txtContent, "<FOLDERNAMEURL>", URLEncoder.encode(folderName))) {
				}
				while (replaceValue(txtContent, "<DOCNAMEURL>", URLEncoder.encode(docName))) {
				}
				while (replaceValue(txtContent, "<SERVER>", oConfig.m_strWebservername + getPort())) {
				}
				while (replaceValue(txtContent, "<FOLDERNAME>", URLEncoder.encode(docName))) {
				}
				while (replaceValue(txtContent, "<FOLDEROWNER>", URLEncoder.encode(Owner))) {
				}
				while (replaceValue(txtContent, "<OPERATIONBY>", URLEncoder.encode(strUserName))) {
				}
				while (replaceValue(txtContent, "<FOLDERPATH>", URLEncoder.encode(docPath))) {
				}
				if (dataDefName.length() > 0) {
					dataDefString = "Data Class named " + dataDefName
							+ " is associated with this document or folder.\n";
					if (vDataDefFields != null) {
						enumDDFields = vDataDefFields.elements();
						while (enumDDFields.hasMoreElements()) {
							dataDefField = (DataDefField) enumDDFields.nextElement();

							// changing date format
							if ((dataDefField.m_strFieldType.equalsIgnoreCase("D"))) {
								if (!(dataDefField.m_strFieldValue.equals(""))) {
									// The first 16 characters hold "yyyy-mm-dd hh:mm". After
									// conversion only the first 10 are kept, so just "dd-mm-yyyy"
									// reaches the mail. A value without a time part is converted
									// as it is.
									dataDefField.m_strFieldValue = CheckDateForAlarm(dataDefField.m_strFieldValue
											.substring(0, Math.min(16, dataDefField.m_strFieldValue.length())));
									dataDefField.m_strFieldValue = dataDefField.m_strFieldValue.substring(0, 10);
								}
							}

							dataDefString = dataDefString + dataDefField.m_strFieldName + " : ";
							dataDefString = dataDefString + dataDefField.m_strFieldValue + "\n";
						}
						dataDefField = null;
					}
				} else
					dataDefString = "";

				while (replaceValue(txtContent, "<DATADEF>", dataDefString)) {
				}
			}

			// for filling html
			if (templateHTML_Stream.exists()) {
				bTemplatesExist = true;
				FileInputStream htmlInStream = new FileInputStream(templateHTML_Stream);
				byte[] HTML_Data = new byte[htmlInStream.available()];
				htmlInStream.read(HTML_Data);
				htmlInStream.close();
				htmlContent = new StringBuffer(new String(HTML_Data));

				// in case if there are any dynamic data, replace those value in
				// html template here
				while (replaceValue(htmlContent, "<PROTOCOL>", oConfig.m_strProtocol)) {
				}
				while (replaceValue(htmlContent, "<USERNAME>", escapeHtml(userName))) {
				}
				while (replaceValue(htmlContent, "<LASTNAME>", escapeHtml(lastName))) {
				}
				while (replaceValue(htmlContent, "<TOUSER>", escapeHtml(strToUserName))) {
				}
				while (replaceValue(htmlContent, "<LOGINUSER>", escapeHtml(loginUser))) {
				}
				while (replaceValue(htmlContent, "<SUBJECT>", escapeHtml(subject))) {
				}
				while (replaceValue(htmlContent, "<SERVER>", oConfig.m_strWebservername + getPort())) {
				}
				while (replaceValue(htmlContent, "<DOCID>", escapeHtml(docId))) {
				}
				while (replaceValue(htmlContent, "<FOLDERID>", escapeHtml(folderId))) {
				}
				while (replaceValue(htmlContent, "<FOLDERNAME>", escapeHtml(folderName))) {
				}
				while (replaceValue(htmlContent, "<DOCNAME>", escapeHtml(docName))) {
				}
				while (replaceValue(htmlContent, "<ENCODEDUSERNAME>", URLEncoder.encode(strToUserName))) {
				}
				while (replaceValue(htmlContent, "<ENCODEDGROUPNAME>", URLEncoder.encode(groupName))) {
				}
				while (replaceValue(htmlContent, "<FOLDERNAMEURL>", URLEncoder.encode(folderName))) {
				}
				while (replaceValue(htmlContent, "<DOCNAMEURL>", URLEncoder.encode(docName))) {
				}

				while (replaceValue(htmlContent, "<GROUPNAME>", escapeHtml(groupName))) {
				}
				while (replaceValue(htmlContent, "<COMMENT>", escapeHtml(Comments))) {
				}
				while (replaceValue(htmlContent, "<DOCOWNER>", escapeHtml(Owner))) {
				}
				while (replaceValue(htmlContent, "<DOCADDEDBY>", escapeHtml(strUserName))) {
				}
				while (replaceValue(htmlContent, "<OPERATIONBY>", escapeHtml(strUserName))) {
				}
				while (replaceValue(htmlContent, "<DOCTYPE>", escapeHtml(Type))) {
				}
				while (replaceValue(htmlContent, "<DOCSIZE>", docSize)) {
				}
				while (replaceValue(htmlContent, "<LASTREVISEDDATE>", escapeHtml(LastRevisedDate))) {
				}
				while (replaceValue(htmlContent, "<DOCPATH>", escapeHtml(docPath))) {
				}
				while (replaceValue(htmlContent, "<FOLDERNAME>", escapeHtml(docName))) {
				}

				while (replaceValue(htmlContent, "<FOLDEROWNER>", escapeHtml(Owner))) {
				}
				while (replaceValue(htmlContent, "<FOLDERPATH>", escapeHtml(docPath))) {
				}
				if (dataDefName.length() > 0) {
					dataDefString = "<tr><td width='100%' height='35' colspan='2' valign='middle'><font color='black' face='arial' size='2'>Data Class <strong>";
					dataDefString += escapeHtml(dataDefName) + "</strong> is associated with this document or folder.</font></td></tr>";
					if (vDataDefFields != null) {
						enumDDFields = vDataDefFields.elements();
						while (enumDDFields.hasMoreElements()) {

							dataDefField = (DataDefField) enumDDFields.nextElement();

							// changing date format
							if ((dataDefField.m_strFieldType.equalsIgnoreCase("D"))) {
								if (!(dataDefField.m_strFieldValue.equals("")))
									if ((dataDefField.m_strFieldValue.length()) >= 15) {
										dataDefField.m_strFieldValue = CheckDateForAlarm(dataDefField.m_strFieldValue
												.substring(0, 16));
										dataDefField.m_strFieldValue = dataDefField.m_strFieldValue.substring(0, 10);
									}
							}

							dataDefField.m_strFieldName = Replace(dataDefField.m_strFieldName, "\"", "&quot;");
							dataDefField.m_strFieldName = Replace(dataDefField.m_strFieldName, "'", "&lsquo;");
							dataDefField.m_strFieldName = Replace(dataDefField.m_strFieldName, ">", "&gt;");
							dataDefField.m_strFieldName = Replace(dataDefField.m_strFieldName, "<", "&lt;");
							dataDefField.m_strFieldValue = Replace(dataDefField.m_strFieldValue, "\"", "&quot;");
							dataDefField.m_strFieldValue = Replace(dataDefField.m_strFieldValue, "'", "&lsquo;");
							dataDefField.m_strFieldValue = Replace(dataDefField.m_strFieldValue, ">", "&gt;");
							dataDefField.m_strFieldValue = Replace(dataDefField.m_strFieldValue, "<", "&lt;");

							dataDefString += "<tr><td width='30%' height='1' nowrap><font color='blue' face='arial' size='2'>"
									+ dataDefField.m_strFieldName;
							dataDefString += "</font></td>";

							dataDefString += "<td width='70%' height='1' nowrap><font color='black' face='arial' size='2'>"
									+ dataDefField.m_strFieldValue;
							dataDefString += "</font></td></tr>";

						}
					}
				} else
					dataDefString = "<tr></tr>";

				while (replaceValue(htmlContent, "<DATADEF>", dataDefString)) {
				}
			}

			// if no template exists then return false
			if (!bTemplatesExist)
				return false;

		} // end of try
		catch (Exception ex) {
			exceptionLog.debug("Format Mail for Alarm ", ex);
			return false;
		}
		/** format subject for including folder name in it */
		subject += ": < " + folderName + " >";

		// for sending mail to the particular user
		if ((oConfig.m_MailUserName != null) && (!oConfig.m_MailUserName.equals(""))) {
			if ((oConfig.m_MailUserPassword != null) && (!oConfig.m_MailUserPassword.equals(""))) {
				return sendMail(oConfig.m_strMailhost, oConfig.m_strMailServerPort, oConfig.m_strFromaddress, toMail,
						subject, txtContent, htmlContent, oConfig.m_MailUserName, oConfig.m_MailUserPassword);
			}
		}

		return sendMail(oConfig.m_strMailhost, oConfig.m_strMailServerPort, oConfig.m_strFromaddress, toMail, subject,
				txtContent, htmlContent);
	}// end of formatMailForAlarm(....)

	/** format mail for mailing password to user */
	private boolean formatMailForAlarm(String groupName, String userName, String sPassword, String subject,
			String toMail, String sEventBy, String LastRevisedDate, String strHTMLFileName, String strTEXTFileName) {
		StringBuffer txtContent = null, htmlContent = null;
		/** file pointer to get template streams */
		File templateHTML_Stream;
		File templateTXT_Stream;

		// get customized path
		String strCustomizedPath = getCustomizedPath();

		strTEXTFileName = strCustomizedPath + strTEXTFileName;
		strHTMLFileName = strCustomizedPath + strHTMLFileName;

		templateHTML_Stream = new File(strHTMLFileName);
		templateTXT_Stream = new File(strTEXTFileName);

		try {
			boolean bTemplatesExist = false;

			// for filling text
			if (templateTXT_Stream.exists()) {
				bTemplatesExist = true;
				FileInputStream txtInStream = new FileInputStream(templateTXT_Stream);
				byte[] TXT_Data = new byte[txtInStream.available()];
				txtInStream.read(TXT_Data);
				txtContent = new StringBuffer(new String(TXT_Data));

				// in case if there is any dynamic data in template replace it
				// here
				while (replaceValue(txtContent, "<PROTOCOL>", oConfig.m_strProtocol)) {
				}
				while (replaceValue(txtContent, "<USERNAME>", userName)) {
				}
				while (replaceValue(txtContent, "<GROUPNAME>", groupName)) {
				}
				while (replaceValue(txtContent, "<SUBJECT>", subject)) {
				}
				while (replaceValue(txtContent, "<PASSWORD>", sPassword)) {
				}
				while (replaceValue(txtContent, "<SERVER>", oConfig.m_strWebservername + getPort())) {
				}
				while (replaceValue(txtContent, "<EVENTBY>", sEventBy)) {
				}
				while (replaceValue(txtContent, "<LASTREVISEDDATE>", LastRevisedDate)) {
				}
				while (replaceValue(txtContent, "<GROUPNAME>", groupName)) {
				}

				// close file stream
				txtInStream.close();
			}

			// for filling html
			if (templateHTML_Stream.exists()) {
				bTemplatesExist = true;
				FileInputStream htmlInStream = new FileInputStream(templateHTML_Stream);
				byte[] HTML_Data = new byte[htmlInStream.available()];
				htmlInStream.read(HTML_Data);

				// changing < into &lt;
				for (; sPassword.indexOf("<") != -1;) {
					sPassword = Replace(sPassword, "<", "&lt;");
				}

				// changing > into &gt;
				for (; sPassword.indexOf(">") != -1;) {
					sPassword = Replace(sPassword, ">", "&gt;");
				}

				htmlContent = new StringBuffer(new String(HTML_Data));

				// in case if there are any dynamic data, replace those value in
				// html template here
				while (replaceValue(htmlContent, "<PROTOCOL>", oConfig.m_strProtocol)) {
				}
				while (replaceValue(htmlContent, "<USERNAME>", escapeHtml(userName))) {
				}
				while (replaceValue(htmlContent, "<SUBJECT>", escapeHtml(subject))) {
				}
				while (replaceValue(htmlContent, "<SERVER>", oConfig.m_strWebservername + getPort())) {
				}
				while (replaceValue(htmlContent, "<PASSWORD>", sPassword)) {
				}
				while (replaceValue(htmlContent, "<EVENTBY>", escapeHtml(sEventBy))) {
				}
				while (replaceValue(htmlContent, "<LASTREVISEDDATE>", escapeHtml(LastRevisedDate))) {
				}
				while (replaceValue(htmlContent, "<GROUPNAME>", escapeHtml(groupName))) {
				}

				// close file stream
				htmlInStream.close();
			}

			// if no template exists then return false
			if (!bTemplatesExist)
				return false;

		} // end of try
		catch (Exception ex) {
			exceptionLog.debug("Format Mail for Alarm for mailing password to user ", ex);
		}

		// for mailing password to the user
		if ((oConfig.m_MailUserName != null) && (!oConfig.m_MailUserName.equals(""))) {
			if ((oConfig.m_MailUserPassword != null) && (!oConfig.m_MailUserPassword.equals(""))) {
				return sendMail(oConfig.m_strMailhost, oConfig.m_strMailServerPort, oConfig.m_strFromaddress, toMail,
						subject, txtContent, htmlContent, oConfig.m_MailUserName, oConfig.m_MailUserPassword);
			}
		}

		return sendMail(oConfig.m_strMailhost, oConfig.m_strMailServerPort, oConfig.m_strFromaddress, toMail, subject,
				txtContent, htmlContent);
	}// end of formatMailForAlarm(....)

	/** get document size in KB */
	private String getSizeInKB(String docSize) {
		String strDocSize = docSize;
		// A non-numeric size throws NumberFormatException. formatMailForAlarm calls this before
		// its try, so the exception reaches that method's caller.
		long lSize = new Long(strDocSize).longValue();
		if (lSize == 0)
			strDocSize = "0 KB";
		else {
			// The size is rounded up to whole KB. 1500 bytes is 1 KB with 476 left over, so it
			// shows "2 KB"; 2048 bytes is exactly "2 KB".
			long lTempSize = lSize / 1024;
			long lRemSize = lSize % 1024;
			if (lRemSize > 0)
				lTempSize++;
			strDocSize = String.valueOf(lTempSize) + " KB";
		}
		return strDocSize;
	}// end of getSizeInKB method

	/** get ancestor list of any folder */
	private boolean getAncestorList(String strFolderIndex, DMSXmlResponse dmsXMLResponse) {
		try {
			String xmlStr = m_ipXml.getGetAncestorListXml(m_strCabName, m_strUserDBID, strFolderIndex, null);

			// execute input xml and get output xml
			String strOutputXml = this.execute(xmlStr, 0);

			// store output xml in the passed response
			dmsXMLResponse.strXML = strOutputXml;

			String strStatus = dmsXMLResponse.getVal("Status");
			if (strStatus.equalsIgnoreCase("0"))
				return true;
		} // end of try
		catch (Exception e) {
			exceptionLog.debug("getAncestorList ", e);
			dmsXMLResponse = null;
			return false;
		}
		dmsXMLResponse = null;
		return false;
	}// end of getAncestorList method

	/** get user property */
	private boolean getUserProperty(String strUserIndex, DMSXmlResponse dmsXMLResponse) {
		try {
			// input xml to get property
			String xmlStr = m_ipXml.getUserPropertyXml(m_strCabName, m_strUserDBID, strUserIndex);

			// get output xml from request xml
			String strOutputXml = this.execute(xmlStr, 0);

			// store output xml in the passed response
			dmsXMLResponse.strXML = strOutputXml;

			// get status
			String strStatus = dmsXMLResponse.getVal("Status");

			if (strStatus.equalsIgnoreCase("0"))
				return true;
		} // end of try
		catch (Exception e) {
			exceptionLog.debug("Exception in getUserProperty ", e);
			dmsXMLResponse = null;
			return false;
		}
		dmsXMLResponse = null;
		return false;
	}// end of getUserProperty

	/** acknowledge single alarm */
	private void acknowledgeAlarm(String strAlarmIndex) {
		DMSXmlResponse dmsXMLResponse = null;

		try {
			// compose xml for including alarm index
			String strAlarmIDList = m_ipXml.getAlarmXml(strAlarmIndex);
			String xmlStr = m_ipXml.getAcknowledgeAlarmsXml(m_strCabName, m_strUserDBID, strAlarmIDList);
			String strOutputXml = this.execute(xmlStr, 0);

			dmsXMLResponse = new DMSXmlResponse(strOutputXml);

		} catch (Exception e) {
			exceptionLog.debug("Exception in acknowledgeAlarm ", e);
		}

	}// end of acknowledgeAlarm

	/** delete single alarm, acknowledge it if that fails */
	private void deleteAlarm(String strAlarmIndex) {
		DMSXmlResponse dmsXMLResponse = null;

		try {
			String strDeleteAlarmIDList = m_ipXml.getAlarmXml(strAlarmIndex);
			String xmlStr = m_ipXml.getDeleteAlarmsXml(m_strCabName, m_strUserDBID, strDeleteAlarmIDList);
			String strOutputXml = this.execute(xmlStr, 0);
			dmsXMLResponse = new DMSXmlResponse(strOutputXml);
			String strStatus = dmsXMLResponse.getVal("status");

			if (!strStatus.equalsIgnoreCase("0"))
				acknowledgeAlarm(strAlarmIndex);
		} // end of try
		catch (Exception e) {
			exceptionLog.debug("Exception in acknowledgeAlarm ", e);
			// The alarm is also acknowledged when the delete call throws, not only when it returns
			// a non-zero status.
			acknowledgeAlarm(strAlarmIndex);
		}
	}// end of deleteAlarm method

	/** get user id from user name */
	private boolean getUserID(String strUserName, DMSXmlResponse dmsXMLResponse) {
		try {
			// construct xml to get user id from user name
			String xmlStr = m_ipXml.getGetIDFromNameXml(m_strCabName, m_strUserDBID, "U", strUserName, null, "0");

			// get output xml
			String strOutputXml = this.execute(xmlStr, 0);

			// put response string into the passed response
			dmsXMLResponse.strXML = strOutputXml;

			// get status
			String strStatus = dmsXMLResponse.getVal("Status");

			if (strStatus.equalsIgnoreCase("0"))
				return true;
		} // end of try
		catch (Exception e) {
			exceptionLog.debug("Exception in getUserID ", e);
			dmsXMLResponse = null;
			return false;
		}
		dmsXMLResponse = null;
		return false;
	}// end of getUserID method

	/** replace any string with any string */
	public static String Replace(String src, String toFind, String toReplace) {
		int position = 0;
		int i;
		do {
			i = src.indexOf(toFind, position);
			String sPreTemp = null;
			String sLastTemp = null;
			if (i != -1) {
				sPreTemp = src.substring(0, i);
				sLastTemp = src.substring(i + toFind.length());
				src = sPreTemp;
				src += toReplace;
				src += sLastTemp;
				// The search resumes after the inserted text, so a replacement that contains
				// toFind is not matched again. Replace("a&b", "&", "&amp;") gives "a&amp;b" in one
				// pass.
				position = i + toReplace.length();
			}
		} while (i != -1);
		return src;
	}// end of Replace method

	/** encode plain text for use inside html content */
	private static String escapeHtml(String strValue) {
		if (strValue == null)
			return null;
		// '&' has to be escaped first. If it came later, the ampersands just added would be
		// escaped again, and "<" would end as "&amp;lt;". A null value passes through as null, and
		// replaceValue then leaves the placeholder unfilled.
		strValue = Replace(strValue, "&", "&amp;");
		strValue = Replace(strValue, "<", "&lt;");
		strValue = Replace(strValue, ">", "&gt;");
		strValue = Replace(strValue, "\"", "&quot;");
		strValue = Replace(strValue, "'", "&#39;");
		return strValue;
	}

	/** changes date from yyyy-mm-dd to dd-mm-yyyy, keeping the time part */
	public static String CheckDateForAlarm(String date) {
		String[] dateParts = new String[2];
		StringTokenizer dateSt = new StringTokenizer(date, " ");
		int loop = 0;
		while (dateSt.hasMoreTokens())
			dateParts[loop++] = dateSt.nextToken();
		StringTokenizer dateSt1 = new StringTokenizer(dateParts[0], "-");
		int[] dateParts1 = new int[3];
		loop = 0;
		while (dateSt1.hasMoreTokens())
			dateParts1[loop++] = Integer.parseInt(dateSt1.nextToken());

		String a = "" + dateParts1[2];
		String b = "" + dateParts1[1];
		if (dateParts1[2] < 10) {
			a = "0" + dateParts1[2];
		}
		if (dateParts1[1] < 10) {
			b = "0" + dateParts1[1];
		}

		// Input "Y-M-D T" becomes "D-M-Y T". Day and month below 10 get a leading zero, e.g. day 7
		// becomes "07". The year is printed as parsed, so any leading zeros in it are lost.
		// Without a time part the result ends in "null". More than one space or more than two
		// dashes overflow the fixed arrays and throw ArrayIndexOutOfBoundsException.
		String changedDate = a + "-" + b + "-" + dateParts1[0] + " " + dateParts[1];

		return changedDate;
	}// end of CheckDateForAlarm method

	/** get user dbid and set to internal variable */
	private boolean ValidateUserDbId() {
		boolean flag = false;
		Properties props = new Properties();
		try {
			// A missing or unreadable file leaves flag false, and the method returns false.
			if (fUserDbId.isFile() && fUserDbId.exists()) {
				FileInputStream inputStream = new FileInputStream(fUserDbId);
				flag = true;
				props.load(inputStream);
				inputStream.close();
			}
		} catch (Exception exMime) {
			exceptionLog.debug("Exception in ValidateUserDbId ", exMime);
		}
		/** if userdb is found, then validate for correctness */
		if (flag) {
			String strKey = m_strCabName + "#" + m_strJTSIPAddress + "#" + m_nJTSPort;
			// getProperty gives null when this cabinet has no saved entry yet.
			String strUserDbId = props.getProperty(strKey);
			strUserDbId = DISSecurity.decode(strUserDbId);
			if (strUserDbId == null || strUserDbId.equalsIgnoreCase("")) {
				return false;
			}

			// The password is sent in a <Password> element, which removePasswordTag strips before
			// execute logs the request. Cabinet name and password are inserted as they are,
			// without XML escaping.
			String strXml = "<?xml version='1.0'?><NGOValidateUserForSession_Input><Option>NGOValidateUserForSession</Option>"
					+ "<CabinetName>" + m_strCabName + "</CabinetName><UserDBId>" + strUserDbId
					+ "</UserDBId><Password>" + m_strUserPassword + "</Password>"
					+ "</NGOValidateUserForSession_Input>";

			String strOutputXml = "";

			try {
				strOutputXml = this.execute(strXml, 0);
			} catch (Exception ex) {
				return false;
			}

			m_xmlResponse = new DMSXmlResponse(strOutputXml);
			String strStatus = m_xmlResponse.getVal("Status");

			if (!strStatus.equalsIgnoreCase("0")) {
				return false;
			}
			// The field is set only after the server accepts the id. While it stays empty, run
			// keeps calling connectCabinet on each poll.
			m_strUserDBID = strUserDbId;

			return true;
		} else
			return false;
	}

	/** private function to remove password string */
	private static String removePasswordTag(String strXml) {
		String strPrev = "";
		String strPost = "";

		// if none of <Password>,<OldPassword> or <UserPassword> found in
		// actual xml
		// then returns the actual xml
		if (strXml.indexOf("<Password>") == -1 && strXml.indexOf("<OldPassword>") == -1
				&& strXml.indexOf("<UserPassword>") == -1) {
			return strXml;
		}

		// remove characters between string <OldPassword> and </OldPassword>
		while (strXml.indexOf("<OldPassword>") != -1) {
			strPrev = strXml.substring(0, strXml.indexOf("<OldPassword>"));
			// 14, 11 and 15 are the lengths of "</OldPassword>", "</Password>" and
			// "</UserPassword>". The whole element is cut out, tags included, not just its text.
			strPost = strXml.substring(strXml.indexOf("</OldPassword>") + 14);

			strXml = strPrev + strPost;
		}

		// remove characters between string <Password> and </Password>
		while (strXml.indexOf("<Password>") != -1) {
			strPrev = strXml.substring(0, strXml.indexOf("<Password>"));
			strPost = strXml.substring(strXml.indexOf("</Password>") + 11);

			strXml = strPrev + strPost;
		}

		// remove characters between string <UserPassword> and
		// </UserPassword>
		while (strXml.indexOf("<UserPassword>") != -1) {
			strPrev = strXml.substring(0, strXml.indexOf("<UserPassword>"));
			strPost = strXml.substring(strXml.indexOf("</UserPassword>") + 15);

			strXml = strPrev + strPost;
		}

		// return final after modification
		return strXml;
	}
}// End Of Class
