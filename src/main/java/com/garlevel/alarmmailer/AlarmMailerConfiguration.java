/*
 * Loads the alarm mailer's settings from a parsed XML configuration into package-visible fields
 * that other classes read directly. initializeConfig reads each value by key and fills in defaults
 * for optional settings. It reports the outcome as a code: 1 on success, -1 when mailhost is
 * missing or empty, -2 when webservername is, and -3 when any exception is thrown. Because it
 * returns early, a -1 or -2 leaves every later field with its previous value. The caller in
 * ODAlarmMailer stops loading cabinets on any code other than 1.
 */
package com.garlevel.alarmmailer;

import com.garlevel.dmsapi.DMSXmlResponse;

import org.apache.log4j.Logger;

class AlarmMailerConfiguration
{
	/**
	 * Starts without a colon, but initializeConfig always overwrites it and uses "http:" when the
	 * key yields null or empty.
	 */
	String m_strProtocol = "http";
	String m_strMailhost = "";
	String m_strMailServerPort = "25";
	String m_strFromaddress = "";
	String m_strWebservername = "";
	String m_strWebserverport = "";
	String m_contextname = "";
	/**
	 * Derived rather than read: the web server port and the context name joined by a slash, so
	 * "8080" and "omnidocs" give "8080/omnidocs".
	 */
	String m_newstrWebServerPort = "";

	/**
	 * Static logger taken from LoggingConfiguration, so it is the same instance whether or not
	 * initializeLogger has run yet.
	 */
	Logger exceptionLog = LoggingConfiguration.getExceptionLog();
	/**
	 * The template file names below are only initial values; initializeConfig overwrites each one
	 * and turns a null lookup into an empty string instead of keeping this default.
	 */
	String m_strAlarmHTML = "Alarm.htm";
	String m_strAlarmTXT = "AlarmMailer.txt";

	String m_strNotesHTML = "AlarmNotes.htm";
	String m_strNotesTXT = "AlarmNotes.txt";

	String m_strDeleteHTML = "Alarm_Doc_Deleted.htm";
	String m_strDeleteTXT = "AlarmDocDeleted.txt";
	
	String m_MailUserName ="";
	String m_MailUserPassword = "";

	
	String m_strAddHTML = "Alarm_Doc_Added.htm";
	String m_strAddTXT = "Alarm_Doc_Added.txt";

	String m_strAlarmPassHTML = "AlarmMailPass.htm";
	String m_strAlarmPassTXT = "AlaramMailer_UserPass.txt";

	String m_strReminderHTML = "Reminder.htm";
	String m_strReminderTXT = "Reminder.txt";

	String m_strEmptyReminderHTML = "EmptyReminder.htm";
	String m_strEmptyReminderTXT = "EmptyReminder.txt";

	String m_strAddFolderHTML = "Alarm_Folder.htm";
	String m_strAddFolderTXT = "Alarm_Folder.txt";

	String m_strResetPasswordHTML="ResetPassword.htm";
	String m_strResetPasswordTXT="ResetPassword.txt";

	String m_strAddUserHTML="AddUser.htm";
	String m_strAddUserTXT="AddUser.txt";

	String m_strGeneratePasswordHTML="GeneratePassword.htm";
	String m_strGeneratePasswordTXT="GeneratePassword.txt";

	/**
	 * Empty until initializeConfig runs; a null lookup then gives a fixed subject text, while an
	 * empty configured value is kept empty.
	 */
	String m_passwordSubject = "";

	
	
	/**
	 * Must run before the fields are used; any exception raised while reading keys is logged at
	 * debug level and turned into -3.
	 */
	public int initializeConfig(DMSXmlResponse xmlConfigurations)
	{
		try
		{
			m_strProtocol = xmlConfigurations.getVal("protocol");
			// Null or empty falls back to "http:"; otherwise a colon is appended only when none
			// appears anywhere, so "https" becomes "https:" while "https:" stays as given.
			if(m_strProtocol == null || m_strProtocol.equals(""))
			{
				m_strProtocol = "http:";
			}
			else
			{
				if(m_strProtocol.indexOf(":") == -1)
				{
					m_strProtocol = m_strProtocol + ":";
				}
			}
			m_strMailhost = xmlConfigurations.getVal("mailhost");
			// The mail host is the one mail setting with no default, and returning here leaves the
			// port, credentials and every later field untouched by this call.
			if(m_strMailhost == null || m_strMailhost.equals(""))
			{
				return -1;
			}
			m_strMailServerPort = xmlConfigurations.getVal("mailserverport");
			// Only null or empty is replaced by "25"; any other text is kept as given.
			if(m_strMailServerPort == null || m_strMailServerPort.equals(""))
			{
				m_strMailServerPort = "25";
			}
			
			// Credentials are stored as returned, even when null, since unlike most settings they
			// get no default.
			m_MailUserName = xmlConfigurations.getVal("MailUserName");
			exceptionLog.info("m_MailUserName " + m_MailUserName);
			m_MailUserPassword = xmlConfigurations.getVal("MailUserPassword");
			exceptionLog.info("m_MailUserPassword ****");
			
			m_strFromaddress = xmlConfigurations.getVal("fromaddress");
			if(m_strFromaddress == null || m_strFromaddress.equals(""))
			{
				m_strFromaddress = "administrator@alarm-mailer.example";
			}
			m_strWebserverport = xmlConfigurations.getVal("webserverport");
			if(m_strWebserverport == null || m_strWebserverport.equals(""))
			{
				m_strWebserverport = "80";
			}
			m_strWebservername = xmlConfigurations.getVal("webservername");
			// The web server name is required; by this point the protocol, mail and port fields
			// are already assigned, so they keep their new values after a -2.
			if(m_strWebservername == null || m_strWebservername.equals(""))
			{
				return -2;
			}
			m_contextname = xmlConfigurations.getVal("contextname");
			if(m_contextname == null || m_contextname.equals(""))
			{
				m_contextname = "omnidocs";
			}
			// Computed after the context default, so an omitted context name with port "80" gives
			// "80/omnidocs".
			m_newstrWebServerPort = m_strWebserverport + "/" + m_contextname;

			m_strAlarmHTML = xmlConfigurations.getVal("AlarmHTML");
			// From here on a null lookup becomes an empty string and an empty value stays empty,
			// so readers see "" in both cases.
			if(m_strAlarmHTML == null)
			{
				m_strAlarmHTML = "";
			}
			m_strAlarmTXT = xmlConfigurations.getVal("AlarmTXT");
			if(m_strAlarmTXT == null)
			{
				m_strAlarmTXT = "";
			}
			m_strNotesHTML = xmlConfigurations.getVal("NotesHTML");
			if(m_strNotesHTML == null)
			{
				m_strNotesHTML = "";
			}
			m_strNotesTXT = xmlConfigurations.getVal("NotesTXT");
			if(m_strNotesTXT == null)
			{
				m_strNotesTXT = "";
			}
			m_strDeleteHTML= xmlConfigurations.getVal("DeleteHTML");
			if(m_strDeleteHTML == null)
			{
				m_strDeleteHTML = "";
			}
			m_strDeleteTXT= xmlConfigurations.getVal("DeleteTXT");
			if(m_strDeleteTXT == null)
			{
				m_strDeleteTXT = "";
			}
			m_strAddHTML= xmlConfigurations.getVal("AddHTML");
			if(m_strAddHTML == null)
			{
				m_strAddHTML = "";
			}
			m_strAddTXT= xmlConfigurations.getVal("AddTXT");
			if(m_strAddTXT == null)
			{
				m_strAddTXT = "";
			}
			m_strReminderHTML= xmlConfigurations.getVal("ReminderHTML");
			if(m_strReminderHTML == null)
			{
				m_strReminderHTML = "";
			}
			m_strReminderTXT= xmlConfigurations.getVal("ReminderTXT");
			if(m_strReminderTXT == null)
			{
				m_strReminderTXT = "";
			}
			
			m_strEmptyReminderHTML = xmlConfigurations.getVal("EmptyReminderHTML");
			if(m_strEmptyReminderHTML == null)
			{
				m_strEmptyReminderHTML = "";
			}
			m_strEmptyReminderTXT= xmlConfigurations.getVal("EmptyReminderTXT");
			if(m_strEmptyReminderTXT == null)
			{
				m_strEmptyReminderTXT = "";
			}
			m_passwordSubject= xmlConfigurations.getVal("PASSWORDGENSUBJECT");
			if(m_passwordSubject == null)
			{
				m_passwordSubject = "NEW USER ADDED WITH PASSWORD";
			}

			m_strAddFolderHTML = xmlConfigurations.getVal("FolderAlarmHTML");
			if(m_strAddFolderHTML == null)
			{
				m_strAddFolderHTML = "";
			}
			m_strAddFolderTXT = xmlConfigurations.getVal("FolderAlarmTXT");
			if(m_strAddFolderTXT == null)
			{
				m_strAddFolderTXT = "";
			}
			m_strAlarmPassHTML = xmlConfigurations.getVal("AlarmPassHTML");
			if(m_strAlarmPassHTML == null)
			{
				m_strAlarmPassHTML = "";
			}
			m_strAlarmPassTXT = xmlConfigurations.getVal("AlarmPassTXT");
			if(m_strAlarmPassTXT == null)
			{
				m_strAlarmPassTXT = "";
			}
			m_strResetPasswordTXT = xmlConfigurations.getVal("ResetPasswordTXT");
			if(m_strResetPasswordTXT == null)
			{
				m_strResetPasswordTXT = "";
			}
			m_strResetPasswordHTML = xmlConfigurations.getVal("ResetPasswordHTML");
			if(m_strResetPasswordHTML == null)
			{
				m_strResetPasswordHTML = "";
			}
			m_strResetPasswordTXT = xmlConfigurations.getVal("ResetPasswordTXT");
			if(m_strResetPasswordTXT == null)
			{
				m_strResetPasswordTXT = "";
			}

			m_strAddUserHTML = xmlConfigurations.getVal("AddUserHTML");
			if(m_strAddUserHTML == null)
			{
				m_strAddUserHTML = "";
			}
			m_strAddUserTXT = xmlConfigurations.getVal("AddUserTXT");
			if(m_strAddUserTXT == null)
			{
				m_strAddUserTXT = "";
			}

			m_strGeneratePasswordHTML = xmlConfigurations.getVal("GeneratePasswordHTML");
			if(m_strGeneratePasswordHTML == null)
			{
				m_strGeneratePasswordHTML = "";
			}
			m_strGeneratePasswordTXT = xmlConfigurations.getVal("GeneratePasswordTXT");
			if(m_strGeneratePasswordTXT == null)
			{
				m_strGeneratePasswordTXT = "";
			}
			
		}catch(Exception ex)
		{
			// Fields assigned before the exception keep their new values even though the method
			// reports -3.
			exceptionLog.debug("Error in Loading Alarm.ini File",ex);
			return -3;
		}
		
		return 1;
	}
}
