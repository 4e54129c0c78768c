/*
 * Fetches new mail for one POP3 account over a plain socket and hands each downloaded message to a
 * background storing thread. getMessagesFromServer drives connectTOServer, authenticateUser,
 * retrieveMessages and disconnectFromServer in that order on one instance. These steps share the
 * socket, its streams, bAuthentication and sCurrMsgFile through fields. retrieveMessages compares
 * the server's UIDL list with the UIDs passed in, and getMessage writes each new message body to a
 * file in sMsgStorePath. Progress and counts are reported to the user through HttpSession
 * attributes.
 */
package com.garlevel.MailViewer.checkmessages;

import com.garlevel.eworkstyle.supportbeans.EWSessionBean;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class ProcessRequest
{
	private String sServerIP		= "";
	private String SMailID		= "";
	private String sPassword	= "";
	private String sMsgStorePath= "";
	private String sUserName	= null;
	private long lServerNo		= 0;
	/**
	 * Holds the UIDs already stored. retrieveMessages calls contains on it, so it must not be
	 * null.
	 */
	private Vector dbMsgIdList	= null;

	// variables for socket programming
	private Socket clntSocket	= null;
	private DataInputStream sockInputStream = null;
	private DataOutputStream sockOutputStream = null;
	/**
	 * Maps the message number from the UIDL reply to its UID, for new messages only.
	 */
	private Hashtable htRetrMsgs=null;

	private boolean bAuthentication = false;
	private int iNoOfMessages=0;
	private String sSendBuffer	= "";
	private String fileSep		= "";
	/**
	 * Name of the last file written by getMessage. retrieveMessages reads it to start a storing
	 * thread and then resets it to "".
	 */
	private String sCurrMsgFile="";

	private HttpSession jspSession=null;

	public ProcessRequest(HttpSession jsesObj,String userName,String sPath,long servNo,String servIp,String emailId,String passwd,Vector msgIdList)
	{
		jspSession=jsesObj;
		sUserName=userName;
		sMsgStorePath=sPath;
		lServerNo=servNo;
		sServerIP=servIp;
		SMailID=emailId;
		sPassword=passwd;
		dbMsgIdList = msgIdList;
		fileSep		= System.getProperty("file.separator");
	}

	public String getMessagesFromServer(EWSessionBean sessionBean) throws Exception
	{
		// A missing session, bean, user or store path aborts before any network work.
		if(jspSession==null || sessionBean==null || sUserName==null || sMsgStorePath==null)
		{
			throw new Exception("User has already logged out.");
		}
		jspSession.putValue("com.garlevel.mailviewer.StatusMessage","Connecting.....");
		connectTOServer();
		// connectTOServer nulls only the socket on failure, so all three are checked.
		if(!(clntSocket==null || sockInputStream==null || sockOutputStream==null))	// connected
		{
			jspSession.putValue("com.garlevel.mailviewer.StatusMessage","Authenticating.....");
			authenticateUser();// authenticates the user to the Server
			if(bAuthentication==false)
			{
				jspSession.putValue("com.garlevel.mailviewer.StatusMessage","Authentication failed.....");
				disconnectFromServer();
				jspSession.putValue("com.garlevel.mailviewer.StatusMessage","Disconnected.....");
				return "user authentication failed";
			}

			String res = retrieveMessages(sessionBean);

			// A non-zero count with the socket still open means every message was attempted. Any
			// IOException in retrieveMessages nulls the socket through closeSocket and falls
			// through to the error branch.
			if(iNoOfMessages!=0 && clntSocket!=null)
			{
				jspSession.putValue("com.garlevel.mailviewer.StatusMessage","Disconnecting.....");
				disconnectFromServer();
				return "1";
			}
			else if (iNoOfMessages==0 && (clntSocket!=null) && res.equals("1"))
			{
				disconnectFromServer();
				return "1";
			}
			else
			{
				disconnectFromServer();
				return "error while retrieving messages from POP3 server";
			}
		}
		else
		{
			return "could not connect to POP3 server";
		}
	}

	// connects to the mailserver for the Mailaccount
	private void connectTOServer()
	{
		String serverIp = null;
		try
		{
			serverIp = sServerIP;
			// Port 110 is the standard POP3 port.
			clntSocket = new Socket(serverIp,110);
			if(clntSocket==null)
			{
				return;
			}
			sockInputStream = new DataInputStream(clntSocket.getInputStream());
			sockOutputStream = new DataOutputStream(clntSocket.getOutputStream());
			// Reads and discards the server greeting without checking it.
			sockInputStream.readLine();
		}
		catch(Exception e)
		{
			clntSocket = null;
		}
	}
//End of connectTOServer

	// authenticates the user to the server
	private void authenticateUser()
	{
		String command		= "";
		String sServResponse= "";
		try
		{
			command="USER "+SMailID+"\r\n";
			sSendBuffer = command;
			sockOutputStream.writeBytes(sSendBuffer);
			sServResponse=sockInputStream.readLine();
			// Only a reply starting with "-ERR" counts as a rejection, so any other reply lets the
			// next step go ahead.
			if(sServResponse.startsWith("-ERR"))
			{
				return;//authentication failed
			}
			command="";
			sServResponse = "";
			command="PASS "+sPassword+"\r\n";
			sSendBuffer = command;
			sockOutputStream.writeBytes(sSendBuffer);
			sServResponse=sockInputStream.readLine();
			if(sServResponse.startsWith("-ERR"))
			{
				return;//authentication failed
			}
		}
		catch(IOException e)
		{
			closeSocket();
			return;//authentication failed
		}
		// Reached only when neither USER nor PASS was rejected and no I/O error occurred.
		bAuthentication=true;//authentication succeeded
	}
// End of authenticateUser

	// retrieves message from the server
	private String retrieveMessages(EWSessionBean sessionBean)
	{
		String ret = "";
		String sServResponse="";
		// Built fresh on each call, so no message numbers carry over from an earlier fetch.
		htRetrMsgs=new Hashtable();
		if(bAuthentication==false)
		{
			return "user authentication failed";
		}
		try
		{
			jspSession.putValue("com.garlevel.mailviewer.StatusMessage","Searching for new messages.....");
			sockOutputStream.writeBytes("UIDL\r\n");
			sServResponse=sockInputStream.readLine();
			if (sServResponse.startsWith("-ERR"))
			{
				return "POP3:-ve response for uniqueId listing";
			}
			String sMsgListServResp="";
			// After +OK, each line has the form "number uid" until a line holding a single ".".
			// For example, "3 abc123" gives key "3" and value "abc123".
			sMsgListServResp=sockInputStream.readLine();
			String str="";
			while(!sMsgListServResp.equals("."))
			{
				StringTokenizer strToken=new StringTokenizer(sMsgListServResp);
				// Lines with fewer than two tokens are skipped.
				if(strToken.countTokens()>=2)
				{
					try
					{
						str=strToken.nextToken();
						sMsgListServResp=strToken.nextToken();
						// only messages not yet stored locally are fetched
						if (!dbMsgIdList.contains(sMsgListServResp))
						{
							htRetrMsgs.put(str,sMsgListServResp);
						}
					}
					catch (NoSuchElementException ex){}
				}
				str="";
				sMsgListServResp="";
				sMsgListServResp=sockInputStream.readLine();
			}
			iNoOfMessages=htRetrMsgs.size();
			if(iNoOfMessages==0)
			{
				jspSession.putValue("com.garlevel.mailviewer.showMessage","No new messages...");
				jspSession.putValue("com.garlevel.mailviewer.NoOfMessages","0");
				return "1";
			}
			jspSession.putValue("com.garlevel.mailviewer.NoOfMessages",""+iNoOfMessages);
			// The group is named from the user and server number. Its activeCount later covers
			// only the storing threads started here.
			ThreadGroup tGroup=new ThreadGroup(sUserName+lServerNo);
			ret="";
			int incr=0;
			// Hashtable keys come back in no particular order, so messages are not fetched in
			// numeric order.
			for(Enumeration enumObj=htRetrMsgs.keys();enumObj.hasMoreElements();)
			{
				str=(String)enumObj.nextElement();
				incr++;
				try
				{
					sMsgListServResp=(String)htRetrMsgs.get(str);
					if(sMsgListServResp!=null)
					{
						jspSession.putValue("com.garlevel.mailviewer.StatusMessage","Retrieving message "+incr+" of "+iNoOfMessages);
						ret=getMessage(Integer.parseInt(str),sMsgListServResp);
						// A storing thread starts only when getMessage wrote a complete file.
						// Resetting sCurrMsgFile afterwards keeps the next message from reusing
						// this file name.
						if (ret.equals("1") && !(sCurrMsgFile.equals("")))
						{
							StoreMessageThreadrecursive stMsg=new StoreMessageThreadrecursive(sessionBean,sUserName,sMsgStorePath,sCurrMsgFile,lServerNo,sMsgListServResp,jspSession);
							Thread t =new Thread(tGroup,stMsg);
							t.start();
							sCurrMsgFile="";
						}
					}
				}
				catch (NumberFormatException ex){}
				catch (Exception ex){}
				// closeSocket nulls the socket after an I/O failure, which stops the loop.
				if(clntSocket==null)
				{
					return ("Not connected");
				}
			}
			// waits for the storing threads, at most 48 times 5 seconds
			try
			{
				// Waits at most 48 × 5000 ms = 240 s. After that, "1" is returned even if storing
				// threads are still running.
				for(int x=0;tGroup.activeCount()!=0 && x != 48;x++)
				{
					Thread.sleep(5000);
				}
			}
			catch (InterruptedException ex){}
			return "1";
		}
		catch(IOException e)
		{
			closeSocket();
			// Error results carry a "0::" prefix followed by the exception message.
			return "0::"+e.getMessage();
		}
	}
// End of retrieveMessages()

	// retrieves the message from the server
	private String getMessage(int msgNo, String msgUid)
	{
		Calendar cal=Calendar.getInstance();
		BufferedOutputStream bufFstream = null;
		String fileName="";
		String sMsgssLine="";
		sSendBuffer = "";
		String	sServerResponse	= "";
		// Appends the separator to the field itself, so later calls find it already present.
		if(!(sMsgStorePath.endsWith(fileSep)))
		{
			sMsgStorePath+=fileSep;
		}

		int lastSpacePos = 0,iCount=0;
		long lMailSize=0;
		try
		{
			// The name is the day, the zero-based month, the year, hour, minute, second and
			// millisecond, each without padding, joined together.
			fileName=Integer.toString(cal.get(Calendar.DAY_OF_MONTH))+Integer.toString(cal.get(Calendar.MONTH))+
			         Integer.toString(cal.get(Calendar.YEAR))+Integer.toString(cal.get(Calendar.HOUR_OF_DAY))+
			         Integer.toString(cal.get(Calendar.MINUTE))+Integer.toString(cal.get(Calendar.SECOND))+
			         Integer.toString(cal.get(Calendar.MILLISECOND));

			// The file is written through a 2 KB buffer.
			bufFstream = new BufferedOutputStream ( new FileOutputStream(sMsgStorePath+fileName), 2*1024 );
		}//end of try for opening the file to write
		catch(IOException fileExc)
		{
			return "0::"+fileExc.getMessage();
		}
		try
		{
			sSendBuffer = "LIST "+msgNo+"\r\n";
			sockOutputStream.writeBytes(sSendBuffer);
			sServerResponse	= sockInputStream.readLine();
			if (sServerResponse.startsWith ("-ERR"))
			{
				// On a rejected LIST, the file keeps this marker text and sCurrMsgFile stays
				// unset, so no storing thread starts for it.
				bufFstream.write("Invalid response to LIST Cmd".getBytes());
				bufFstream.close();
				return "POP3:-ve response for message listing";
			}
			else
			{
				sMsgssLine	= sServerResponse.trim();
				lastSpacePos=sMsgssLine.lastIndexOf(" ");
				if(lastSpacePos==-1)
				{
					bufFstream.write("Invalid response to LIST Cmd".getBytes());
					bufFstream.close();
					return "POP3:invalid response rcvd";
				}
				// The size is taken from the last token of a reply such as "+OK 1 2048", which
				// gives 2048.
				lMailSize=Integer.parseInt(sMsgssLine.substring(lastSpacePos+1));
				// .\r\n  aswell
				lMailSize=lMailSize+3;
				sSendBuffer="";
				sSendBuffer = "RETR "+msgNo+"\r\n";
				sockOutputStream.writeBytes(sSendBuffer);
				sServerResponse="";
				sServerResponse=sockInputStream.readLine();
				if (sServerResponse.startsWith ("-ERR"))
				{
					bufFstream.write("Invalid response to RETR Cmd".getBytes());
					bufFstream.close();
					return "POP3:invalid response rcvd";
				}
				sServerResponse="";
				sServerResponse=sockInputStream.readLine();
				iCount=0;
				// Body lines are read until a single "." and written back with CRLF. ISO-8859-1
				// turns each char from 0 to 255 into one byte.
				while(!sServerResponse.equals("."))
				{
					iCount+=sServerResponse.length();
					bufFstream.write((sServerResponse+"\r\n").getBytes("ISO8859_1"));
					sServerResponse="";
					sServerResponse=sockInputStream.readLine();
				}

				try
				{
					bufFstream.close();
				}
				catch(IOException filExc)
				{
					return "0::"+filExc.getMessage();
				}
			}
		}
		catch(IOException e)
		{
			try
			{
				bufFstream.close();
			}
			catch (IOException ex){}
			// After an I/O error the partial file is removed.
			new File(sMsgStorePath+fileName).delete();
			return "0::"+e.getMessage();
		}
		catch(NullPointerException npExc)
		{
			return "0::"+npExc.getMessage();
		}
		// sCurrMsgFile is set only after the whole body was written and the file closed.
		sCurrMsgFile=fileName;
		return "1";
	}
//End of getMessage

	private void deleteMsgFromServer(int msgNo)
	{
		String sServerResponse="";
		sSendBuffer = "";
		sSendBuffer = "DELE "+Integer.toString(msgNo)+"\r\n";
		try
		{
			sockOutputStream.writeBytes(sSendBuffer);
			sServerResponse = sockInputStream.readLine();
		}
		catch(IOException e)
		{
			closeSocket();
		}
	}

	// QUITs from the server
	private void disconnectFromServer()
	{
		String sServerResponse = "";
		sSendBuffer = "";
		// The QUIT reply is read but not checked, and the socket is closed on success or failure.
		sSendBuffer = "QUIT\r\n";
		try
		{
			sockOutputStream.writeBytes(sSendBuffer);
			sServerResponse = sockInputStream.readLine();
			closeSocket();
		}
		catch(IOException e)
		{
			closeSocket();
		}
	}
// End of disconnectFromServer()

	//Close socket and associated sream objects; a socket already closed is left as it is
	private void closeSocket()
	{
		try
		{
			// A null socket means it is already closed. Setting it to null afterwards is what
			// getMessagesFromServer and retrieveMessages test to detect disconnection.
			if(clntSocket == null)
			{
				return;
			}
			sockInputStream.close();
			sockOutputStream.close();
			clntSocket.close();
			clntSocket = null;
		}
		catch(IOException ex){}
	}
//End of closeSocket
}
