/*
 * Fixed message strings shown to users. The constants are the text itself, not numeric codes.
 */
package com.garlevel.eworkstyle.supportbeans;

public class EWErrorCode
{
	public static final String INVALID_CONNECTION = "Invalid Connection Handle.";
	public static final String INVALID_PARAMETER = "Invalid Parameters.";
	public static final String INVALID_LOGININFO = "Invalid login information. Please check the User Name, Password, Cabinet Name and then retry";
	public static final String CABINET_ALREADY_EXIST = "Cabinet Already Exists";
	public static final String INVALID_JTSINFO = "JTS not running on specified IP addresses and ports.";
	public static final String ERROR_JTSCONN = "Error while connecting to JTS.";
	public static final String USER_LOGGEDOUT = "User has already logged out.";
	public static final String JTSSESSION_TIMEOUT = "JTS session timed out.";


	public static final String INVALID_IPSERVICEINFO = "IP Conversion service not running on specified IPAddress and port";
	/**
	 * This text and SQL_SERVER_DOWN carry their own bracketed numbers, 2 and 1, so the two
	 * unavailability messages can be told apart even though their wording is alike.
	 */
	public static final String INVALID_PULLPRINTINFO = "This Service is Currently Unavailable. Please try after some Time[Error Code 2]";
	/**
	 * Despite its name, this is a general server-error message and says nothing about SMS.
	 */
	public static final String INVALID_SMSINFO = "Some error occured at server end. If problem persists,  please contact Administrator.";
	public static final String DOCUMENT_DELETED = "Document has been Deleted";
	public static final String INVALID_CABINET_NAME = "Invalid Cabinet Name";
	/**
	 * Despite the PASS in its name, the text refers to the user id and the cabinet name.
	 */
	public static final String INVALID_PASS_INFO = "Invalid UserId or CabinetName";
	public static final String INVALID_ANSWER = "Invalid Answer";
	public static final String SQL_SERVER_DOWN = "EWorkStyle Service not Currently Available. Please try after some Time[Error Code 1]";
	public static final String USER_ALREADY_EXISTS = "User with the same name alreay exists.";
	public static final String INVALID_SUPERUSER_INFO = "Super user information incorrect.";
	public static final String INVALID_GUESTUSER_INFO = "Guest user information incorrect.";
}
