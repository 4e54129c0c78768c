package com.garlevel.MailViewer.checkmessages;

import com.garlevel.MailViewer.EWMessageUidList;
import com.garlevel.MailViewer.RetrieveMessage;
import com.garlevel.MailViewer.util.MessageHeaders;
import com.garlevel.eworkstyle.supportbeans.EWSessionBean;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;

/**
 * Parses one downloaded message file into a directory named "D" plus the file name. The main part
 * is saved as an inbox document and the other parts as attachments linked to it. Finally the UID
 * is recorded and the raw file is renamed with a leading quote.
 */
public class StoreMessageThreadrecursive implements Runnable
{
	private String sUserMsgDir 	= "";
	private EWSessionBean sessionBean = null;
	private String sUserName	= null;
	private String msgFileName	= "";
	private long lServerNo		= 0;
	private String uid		= "";
	private String sNmsgSourceDir= null;
	private Hashtable htFileInfo=null;
	private HttpSession jSession = null;
	public StoreMessageThreadrecursive(EWSessionBean sessionBean,String userName,String usrDir,String msgName,long lSerNo,String uid,HttpSession session)
	{
		this.sessionBean=sessionBean;
		sUserName=userName;
		sUserMsgDir=usrDir;
		msgFileName=msgName;
		lServerNo=lSerNo;
		jSession=session;
		this.uid=uid;
		String fSep=System.getProperty("file.separator");
		if(!(sUserMsgDir.endsWith(fSep))) sUserMsgDir+=fSep;
		// For example, msgName "123" gives parts under ".../D123/".
		sNmsgSourceDir=sUserMsgDir+"D"+msgFileName;
		sNmsgSourceDir+=fSep;
	}

	public void run()
	{
		try
		{
			// If the raw file is missing, the thread ends without storing anything.
			if(!(new File(sUserMsgDir+msgFileName).isFile())) return;
			File fObj=new File(sNmsgSourceDir);
			fObj.mkdir();
			String sFileTobeRead=sUserMsgDir+msgFileName;
			NewMessageParserRecurs nmsgParserObj = new NewMessageParserRecurs(sFileTobeRead,sNmsgSourceDir);
			MessageHeaders msgHeaders=new MessageHeaders();
			int attachCnt=0;
			String retVal=nmsgParserObj.parseEntireMessageFile(msgHeaders);
			if(!(retVal.equals("1")))
			{
				throw new Exception(retVal);
			}
			int docid=0;
			int indexId=0;
			String sNmsgFile=sNmsgSourceDir+"1.0_Main_"+msgFileName+".nmsg";
			if(!(new File(sNmsgFile).exists()))
			{
				sNmsgFile=sNmsgSourceDir+"1.0.0_Main_"+msgFileName+".nmsg";
				File nmsgFileObj=null;
				if(!(new File(sNmsgFile).exists()))
				{
					return;
				}
			}
			String attachments[]	= fObj.list();
			int fileLen=attachments.length;
			if(fileLen > 1)
			{
				msgHeaders.setAttachmentFieldValue(true);
			}
			// The listing includes the main file, so fileLen-1 counts the other parts. For
			// example, 3 files give "2:" followed by the sender.
			String tempStr=fileLen-1+":"+msgHeaders.getFromFieldValue();
			String sMsgFol="User_Inbox_"+sUserName;
			try
			{
				docid=RetrieveMessage.saveDocInFolder(sessionBean,sMsgFol,sUserName,"I",sNmsgFile,"",0,tempStr,false);
			}
			catch(Exception e)
			{
				throw e;
			}
			// A save that returns no document id ends here.
			if(docid<=0)
			{
				return;
			}
			/*Saves document into DB with inputs as sessionBean,Folder Name where to save,User Name,
			Document Type (Here 'I' as it is Parent Document for Application)
			and name of file to be read & stored as BLOB */
			indexId=RetrieveMessage.getIndexList(sessionBean);

			if(indexId<0) return;
			htFileInfo=new Hashtable();

			String sAppl="User_Attachments_"+sUserName.trim();
			// Parts named 1.0.1… are saved at once. Others are kept by their prefix before "_",
			// for example "1.2" from "1.2_x".
			for (int cnt = 0 ; cnt < fileLen ; cnt++ )
			{
				String fname = attachments[cnt];
				if(!(fname.startsWith("1.0.1")))
				{
					// remembers the part by its index prefix for recursiveStore
					int index=fname.indexOf("_");
					if(index!=-1)
					{
						htFileInfo.put(fname.substring(0,index),fname);
					}
					continue;
				}
				else
				{
					int attachDocId=0;
					try
					{
						attachDocId=RetrieveMessage.saveDocInFolder(sessionBean,sAppl,sUserName,"A",sNmsgSourceDir+fname,"",0,null,true);
					}
					catch(Exception e)
					{
						throw e;
					}
					/*Saves document into DB with inputs as sessionBean,Folder Name where to save,User Name,
					Document Type (Here 'A' as it is attachment Document for Parent Document) and name of file to be read
					and stored as BLOB.Returns docid of document saved.*/
					if(attachDocId>0)
					{
						RetrieveMessage.associateIndexWithDoc(sessionBean,indexId,String.valueOf(docid),String.valueOf(attachDocId));
					}
				}
			}//end of for(int cnt=0;cnt<fileLen;cnt++)
			recursiveStore("1",docid,sAppl,indexId);

			// Size in KB, rounded up: 1500 bytes gives 2.
			msgHeaders.setSizeFieldValue((long)Math.ceil((new File(sFileTobeRead).length())/1024.0f));

			if(!(EWMessageUidList.updateDbForMsgList(lServerNo,docid,uid).equals("1")))
			{
				// a failed UID update is ignored
			}
			// marks the raw message file as processed
			new File(sUserMsgDir+msgFileName).renameTo(new File(sUserMsgDir+"'"+msgFileName));
		}
		catch(Exception uidExc)
		{
			// On any failure the NoOfMessages counter drops by one. When it reaches zero, the
			// status reads no new messages.
			String lblText=(String)jSession.getValue("com.garlevel.mailviewer.NoOfMessages");
			if(lblText!=null && lblText.length()>0)
			{
				int number=Integer.parseInt(lblText);
				number--;
				lblText=String.valueOf(number);
				if(number==0)
				{
					jSession.putValue("com.garlevel.mailviewer.StatusMessage","No New Messages...");
					jSession.putValue("com.garlevel.mailviewer.showMessage","No New Messages...");
				}
				jSession.putValue("com.garlevel.mailviewer.NoOfMessages",lblText);
			}
		}
	}

	/**
	 * Visits children indexval.1, indexval.2, … up to the map size. A key "x.n" is saved as a
	 * leaf. A key "x.n.0" is saved and then its own children are visited. The walk stops at the
	 * first n with neither key, and save or link errors are rethrown with fixed text.
	 */
	private String recursiveStore(String indexval,int docid,String folder,int indexId) throws Exception
	{
		int assocResult;
		int temp=0, tempLen=htFileInfo.size();
		String tempFileName="";
		for(int tempCnt=1; tempCnt<=tempLen; tempCnt++)
		{
			String index=indexval+"."+tempCnt;
			if(htFileInfo.containsKey(index))
			{
				tempFileName=(String)htFileInfo.get(index);
				temp=0;
				try{
					temp=RetrieveMessage.saveDocInFolder(sessionBean,folder,sUserName,"A",sNmsgSourceDir+tempFileName,"",0,null,true);
				}
				catch(Exception saveException)
				{
					throw new Exception("Exception while Saving Mail.");
				}
				if(temp>0)
				{
					try{
					RetrieveMessage.associateIndexWithDoc(sessionBean,indexId,String.valueOf(docid),String.valueOf(temp));
					}
					catch(Exception associateExc)
					{
					throw new Exception("Exception while Saving Attachment.");
					}
				}
			}
			else
			{
				if(htFileInfo.containsKey(index+".0"))
				{
					tempFileName=(String)htFileInfo.get(index+".0");
					temp=0;
					try{
					temp=RetrieveMessage.saveDocInFolder(sessionBean,folder,sUserName,"A",sNmsgSourceDir+tempFileName,"",0,null,true);
					}
					catch(Exception saveException)
					{
					throw new Exception("Exception while Saving Mail.");
					}
					if(temp>0)
					{
						try{
						assocResult=RetrieveMessage.associateIndexWithDoc(sessionBean,indexId,String.valueOf(docid),String.valueOf(temp));
						}
						catch(Exception associateExc){
						throw new Exception("Exception while Saving Attachment.");
						}
						// stores the nested parts below this one
						if(assocResult==0)
						{
						// This runs only when linking returned 0. The nested parts get temp as
						// their parent, not the top document.
						recursiveStore(index,temp,folder,indexId);
						}
					}
				}
				else
				{
					break;// no further parts at this level
				}
			}
		}//end of tempCnt loop
		return "1";
	}
}
