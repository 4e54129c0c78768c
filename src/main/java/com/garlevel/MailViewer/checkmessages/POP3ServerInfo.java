package com.garlevel.MailViewer.checkmessages;

/**
 * One POP3 account of a user, as LocalDatabase.getServAccounts reads it from table Mail: sStatus is
 * "1" for a real row, otherwise the text of why there is none.
 */
public class POP3ServerInfo
{
	public String sStatus;
	public long lServerNo;
	public String sServerIp;
	public String sMailId;
	public String sMailPasswd;

	public POP3ServerInfo(String status,long serverNo,String serverIp,String mailId,String mailPasswd)
	{
		sStatus=status;
		lServerNo=serverNo;
		sServerIp=serverIp;
		sMailId=mailId;
		sMailPasswd=mailPasswd;
	}
}
