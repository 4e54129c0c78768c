package com.garlevel.MailViewer;

import ISPack.CPISDocumentTxn;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.DataObject.JPDBString;

import com.garlevel.MailViewer.util.UtilityFunctions;
import com.garlevel.dmsapi.DMSInputXml;
import com.garlevel.dmsapi.DMSXmlList;
import com.garlevel.dmsapi.DMSXmlResponse;
import com.garlevel.eworkstyle.mapdb.EWMapGroup;
import com.garlevel.eworkstyle.supportbeans.EWException;
import com.garlevel.eworkstyle.supportbeans.EWSessionBean;
import com.garlevel.eworkstyle.utilbeans.NotifyThumbnail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

/**
 * This class has static methods for retreiving the message
 * from the server. It also has certain JTS routines for storing,
 * copying, linking and deleting documents.</P>
 */
public class RetrieveMessage
{
	/**
	 * This method is used for getting the <H1><code>ISIndex</code></H1> of the document which is
	 * supposed to be the main message file(in case of archival) and then writing
	 * the document to the specified file.
	 * @param <H2><code>_docIndex</code></H2> JTS document index of this document.
	 * @param <H2><code>fileName</code></H2> the name of the file where the document is written.
	 * @param <H2><code>_ISIndex</code></H2> the ISIndex of the document if it was retrieved
	 * earlier (used internally). Pass null OR "" if the ISIndex is not known.
	 * @param <H2>sessionBean</H2>User's EWSessionBean
	 * @return String "1" on SUCCESS otherwise error message
	 * @exception Exception
	 */
	public static String getMainMessageFile(int _docIndex,String fileName,String _ISIndex,EWSessionBean sessionBean)throws Exception
	{
		/*If the ISIndex is not known retrieve it*/
		String ISIndex=_ISIndex;
		// A null or empty _ISIndex costs one extra JTS call to read the document properties.
		if(_ISIndex==null||_ISIndex.equals(""))
		{
			DMSInputXml dmsInXmlObj=new DMSInputXml();
			String strInXml="";
			try
			{
				strInXml=dmsInXmlObj.getGetDocumentPropertyXml(sessionBean.getCabinetName(),sessionBean.getUserDbId(),"",String.valueOf(_docIndex),"N",null);
				dmsInXmlObj=null;
			}
			catch(Exception e)
			{
				throw new EWException(e.getMessage());
			}

			String strXmlResponse="";
			try
			{
				strXmlResponse=sessionBean.execute(strInXml);
			}
			catch(EWException e1)
			{
				return "error executing XML on JTS::"+e1.getMessage();
			}
			catch(IOException e2)
			{
				return "error executing XML on JTS::"+e2.getMessage();
			}
			DMSXmlResponse dmsXmlResp=new DMSXmlResponse(strXmlResponse);
			ISIndex=dmsXmlResp.getVal("ISIndex");
		}
		int pos=ISIndex.indexOf("#");
		if(pos==-1)
			return "Invalid ISIndex ";
		String docIndex=ISIndex.substring(0,pos);
		// The ISIndex is expected to end with one character after the volume id, and that
		// character is dropped here. For example, "1234#5#" gives docIndex "1234" and volumeId
		// "5".
		String volumeId=ISIndex.substring(pos+1,ISIndex.length()-1);
		FileOutputStream out=null;
		try
		{
			/*Download it*/
			out=new FileOutputStream(fileName);
			JPDBString dbError=new JPDBString();
			CPISDocumentTxn.GetDocInFile_MT(null,sessionBean.getJtsIpAddress(),Short.parseShort(sessionBean.getJtsPort()),sessionBean.getImgSrvrCabName(),(short)1,Short.parseShort(volumeId),Integer.parseInt(docIndex),null,out,dbError);
		}
		catch(JPISException e)
		{
			return "could not retrieve the document::"+e.m_nError;
		}
		catch(IOException e1)
		{
			return "could not retrieve the document::"+e1.getMessage();
		}
		finally
		{
			if(out!=null)
			{
				try
				{
					out.close();
				}
				catch(IOException e4)
				{
				}
			}
		}
		// Callers compare the result with "1"; every failure returns a message instead.
		return "1";
	}
	



	/**
	 * This method is used for getting the document indices and names of various attachments
	 * for the main message of JTS 'docIndex'. The document indices and names are separated
	 * by '#' and the linked documents are separated by '&'.</br>
	 * For eg.</br>
	 * 1.doc&1545#msg1.txt&1681#big.gif&1721#small.gif&1841#splash.gif&1985#letter.doc&2025#map.gif
	 * @param <H2>docIndex</H2> the index of the main document to which the attachments are linked
	 * @param <H2>docStr</H2> the string which contains linked document indices and names
	 * ("empty" if the document has no attachments)
	 * @param <H2>sessionBean</H2>User's EWSessionBean
	 * @return String "1" on SUCCESS, "0" if the list could not be fetched otherwise error message
	 * @exception Exception
	 */
	public static String getAttachmentsForDoc(int docIndex,StringBuffer docStr,EWSessionBean sessionBean)throws Exception
	{
		if(sessionBean==null)
			return "Not connected with JTS";

		String docList="";
		String strInXml="";
		try
		{
			DMSInputXml dmsInXmlObj=new DMSInputXml();
			strInXml=dmsInXmlObj.getGetDocumentListExtXml(sessionBean.getCabinetName(),sessionBean.getUserDbId(),"","-1",String.valueOf(docIndex),"0","","1","50","2","A","N","0","",null,null,null,"N","N",null,"N",null,null);
			dmsInXmlObj=null;
		}
		catch(Exception e)
		{
			throw new EWException(e.getMessage());
		}

		String strXmlResponse="";
		try
		{
			strXmlResponse=sessionBean.execute(strInXml);
		}
		catch(EWException e1)
		{
			return "error executing XML on JTS::"+e1.getMessage();
		}
		catch(IOException e2)
		{
			return "error executing XML on JTS::"+e2.getMessage();
		}

		DMSXmlResponse dmsXmlResp=new DMSXmlResponse(strXmlResponse);
		// A non-zero status returns "0" and leaves docStr unchanged.
		if(!dmsXmlResp.getVal("Status").equals("0"))
			return "0";
		int noOfRecordsFetched=Integer.parseInt(dmsXmlResp.getVal("NoOfRecordsFetched"));

		DMSXmlList dmlXmLst;
		// A negative record count is treated as a failed fetch.
		if(noOfRecordsFetched<0)
			return "0";
		else if(noOfRecordsFetched==0)
		{
			// When no records are found, the marker "empty" is appended instead of a list, and
			// callers skip that token.
			docStr.append("empty");
			return "1";
		}
		else
		{
			dmlXmLst=dmsXmlResp.createList("Documents","Document");
			while(dmlXmLst.hasMoreElements())
			{
				if(docList.equals(""))
				{
					// Each record reads
					// DocumentIndex#DocumentName.CreatedByAppName#NoOfPages#ISDocIndex#ISVolume#PullPrintFlag,
					// for example "1545#msg1.txt#1#1200#3#N". If the ISIndex has fewer than two
					// parts, the two image server fields stay empty. A StringTokenizer then skips
					// the empty fields and sees the flag as the fourth token.
					docList=dmlXmLst.getVal("DocumentIndex")+"#"+
							dmlXmLst.getVal("DocumentName").trim()+"."+dmlXmLst.getVal("CreatedByAppName").trim()+"#"+
							dmlXmLst.getVal("NoOfPages").trim()+"#";
					StringTokenizer st=new StringTokenizer(dmlXmLst.getVal("ISIndex").trim(),"#");
					if(st.countTokens()>=2)
					{
						docList+=st.nextToken();
						docList+="#";
						docList+=st.nextToken();
					}
					docList+="#"+dmlXmLst.getVal("PullPrintFlag");
				}
				else
				{
					// Records are joined with '&'; a separator is added before every record except
					// the first.
					docList+="&";
					docList+=dmlXmLst.getVal("DocumentIndex")+"#"+
							dmlXmLst.getVal("DocumentName").trim()+"."+dmlXmLst.getVal("CreatedByAppName").trim()+"#"+
							dmlXmLst.getVal("NoOfPages").trim()+"#";
					StringTokenizer st=new StringTokenizer(dmlXmLst.getVal("ISIndex").trim(),"#");
					if(st.countTokens()>=2)
					{
						docList+=st.nextToken();
						docList+="#";
						docList+=st.nextToken();
					}
					docList+="#"+dmlXmLst.getVal("PullPrintFlag");
				}
				dmlXmLst.skip();
			}
		}
		dmsXmlResp=null;
		strXmlResponse=null;
		// The list is appended rather than assigned, so docStr is expected to be empty on entry.
		docStr.append(docList);
		return "1";
	}




	/**
	 * This method gets the index of the specified JTS folder if it is a direct sub folder of the
	 * parent folder.
	 * @param <H2>sessionBean</H2>User's EWSessionBean
	 * @param <H2>parentFolderId</H2>parent folder index
	 * @param <H2>folderName</H2>JTS folder name of whose index, is to be retrieved
	 * @return -1 when error occurs otherwise the folder index of the specified folder.
	 * @exception Exception
	 */
	public static int getJTSFolderIdForName(EWSessionBean sessionBean,String parentFolderId,String folderName)throws Exception
	{
		DMSInputXml dmsInXmlObj=new DMSInputXml();
		String strInXml="";
		try
		{
			strInXml=dmsInXmlObj.getGetFolderIdForNameXml(sessionBean.getCabinetName(),sessionBean.getUserDbId(),parentFolderId,folderName);
			dmsInXmlObj=null;
		}
		catch(Exception e)
		{
			throw new EWException(e.getMessage());
		}

		String strXmlResponse="";
		try
		{
			strXmlResponse=sessionBean.execute(strInXml);
		}
		catch(EWException e1)
		{
			return -1;
		}
		catch(IOException e2)
		{
			return -1;
		}
		DMSXmlResponse dmsXmlResp=new DMSXmlResponse(strXmlResponse);
		if(!dmsXmlResp.getVal("Status").equals("0"))
			return -1;
		// A non-numeric FolderIndex throws NumberFormatException to the caller.
		return Integer.parseInt(dmsXmlResp.getVal("FolderIndex"));
	}
	



	/**
	 * This method adds the file as a document to the INBOX folder or to the attachment folder
	 * of the session. The document name is derived from the file name, or from the subject
	 * in case of an nmsg file.</p>
	 * @param <H2>sessionBean</H2>User's EWSessionBean
	 * @param <H2>cabinetName</H2>not used, the image server cabinet of the session is used
	 * @param <H2>docAuthor</H2>the DocumentAuthor of the new document
	 * @param <H2>baseFolderList</H2>"I" for the INBOX folder, anything else for the attachment folder
	 * @param <H2>fileName</H2>full path of the file which is to be added as a document
	 * @param <H2>toNotify</H2>not used
	 * @param <H2>pages</H2>not used
	 * @param <H2>comment</H2>the Comment of the new document, or null for none
	 * @param <H2>thumbUsed</H2>true if the thumbnail server is to be notified
	 * @return -1 if error occurs other wise document index of the newly created document
	 * @exception Exception
	 */
	public static int saveDocInFolder(EWSessionBean sessionBean,String cabinetName,String docAuthor,String baseFolderList,String fileName,String toNotify,int pages,String comment,boolean thumbUsed)throws Exception
	{
		if(sessionBean==null)
			return -1;

		DMSInputXml dmsInXmlObj=new DMSInputXml();
		String argsDir="";
		String tMsg = "";
		String strInXml = "";
		String strXmlResponse="";
		// Any value other than "I" selects the session's attachment folder.
		if(baseFolderList.equals("I"))
			argsDir=sessionBean.getLoggedInUser().getInboxFolderId();
		else
			argsDir=sessionBean.getAttachFolderId()+"";
		String imgSrvrCabName=sessionBean.getImgSrvrCabName();
		/*Deriving the document name from the file name*/
		int slashPos=fileName.lastIndexOf(System.getProperty("file.separator"));
		// A path without the platform file separator, such as a bare file name, returns -1, as
		// does a name without an extension.
		if(slashPos==-1)
			return -1;
		// dotPos counts from the start of the name after the last separator, so every later
		// substring is taken on that short name.
		int dotPos=fileName.substring(slashPos+1).lastIndexOf(".");
		if(dotPos==-1)
			return -1;
		String extension=fileName.substring(slashPos+1).substring(dotPos+1);
		String docTitle;
		try
		{
			if(extension.equalsIgnoreCase("nmsg"))
			{
				/*The subject of a message file becomes the document name*/
				RandomAccessFile msgFile=new RandomAccessFile(fileName,"r");
				// The whole file is read into memory, and the int cast assumes it is under 2 GB.
				// The bytes are decoded with the platform default charset.
				byte[] content=new byte[(int)msgFile.length()];
				msgFile.readFully(content);
				msgFile.close();
				String subject=getTagValue(new String(content),"subject");
				// A subject that cannot be found gives the title "Unknown".
				if(!subject.equals("no such tag found")&&!subject.equals("corresponding end tag not found"))
					docTitle=generateMsgFileName(subject,(short)50);
				else
					docTitle="Unknown";
			}
			else
			{
				/*Skipping the prefix up to the first '_' and the extension*/
				String shortName=fileName.substring(slashPos+1);
				int underscorePos=shortName.indexOf("_");
				if(underscorePos!=-1)
					docTitle=shortName.substring(underscorePos+1,dotPos);
				else
					docTitle=shortName.substring(0,dotPos);
			}
		}
		catch(Exception e)
		{
			return -1;
		}
		/*Replacing the characters not allowed in a document name*/
		String replacement="_";
		docTitle=UtilityFunctions.replaceString(docTitle,"|",replacement);
		docTitle=UtilityFunctions.replaceString(docTitle,"#",replacement);
		docTitle=UtilityFunctions.replaceString(docTitle,",",replacement);
		docTitle=UtilityFunctions.replaceString(docTitle,":",replacement);
		docTitle=UtilityFunctions.replaceString(docTitle,"<",replacement);
		docTitle=UtilityFunctions.replaceString(docTitle,">",replacement);
		docTitle=UtilityFunctions.replaceString(docTitle,"*",replacement);
		docTitle=UtilityFunctions.replaceString(docTitle,"?",replacement);
		docTitle=UtilityFunctions.replaceString(docTitle,"\"",replacement);
		docTitle=UtilityFunctions.replaceString(docTitle,"/",replacement);
		docTitle=UtilityFunctions.replaceString(docTitle,"\\",replacement);
		// Single dots are kept and only the sequence "..." is replaced, so "a:b?c...d" becomes
		// "a_b_c_d".
		docTitle=UtilityFunctions.replaceString(docTitle,"...",replacement);
		File file=new File(fileName);
		DMSXmlResponse dmsXmlResp=null;
		try
		{
			/*Adding the document to the designated folder*/
			strXmlResponse=sessionBean.addDocumentToFolder(imgSrvrCabName,docTitle,"",file,argsDir,"Y",docAuthor,"","1",null,null,comment,sessionBean.getImageVolId());
		}
		catch(EWException e1)
		{
			return -1;
		}
		catch(IOException e2)
		{
			return -1;
		}
		dmsXmlResp=new DMSXmlResponse(strXmlResponse);

		if(!dmsXmlResp.getVal("Status").equals("0"))
			return -1;
		// The thumbnail server is notified only after the document was added successfully. A
		// missing or non-numeric ThumbnailServerPort value throws NumberFormatException out of
		// this method.
		if(thumbUsed)
		{
			NotifyThumbnail objNotifyThumb=new NotifyThumbnail();
			objNotifyThumb.notify(sessionBean.getCabinetName(),sessionBean.getJtsIpAddress(),sessionBean.getJtsPort(),
				sessionBean.getImgSrvrIP(),sessionBean.getImgSrvrPort()+"",dmsXmlResp.getVal("DocumentIndex"),dmsXmlResp.getVal("ISIndex"),dmsXmlResp.getVal("CreatedByAppName"),dmsXmlResp.getVal("DocumentType"),
				dmsXmlResp.getVal("DocumentName"),dmsXmlResp.getVal("NoOfPages"),
				EWSessionBean.getIniValue("SuperUserName"),EWSessionBean.getIniValue("SuperUserPassword"),
				EWSessionBean.getIniValue("ThumbnailServerIp"),Integer.parseInt(EWSessionBean.getIniValue("ThumbnailServerPort")));
		}
		return Integer.parseInt(dmsXmlResp.getVal("DocumentIndex"));
	}
	



	/**
	 * This method gets the Global index Id list defined on the JTS
	 * @param <H2>sessionBean</H2>User's EWSessionBean
	 * @return -1 if error occurs other wise Global index Id
	 * @exception Exception
	 */
	public static int getIndexList(EWSessionBean sessionBean)throws Exception
	{
		if(sessionBean==null)
			return -1;
		String strInXml="";
		DMSInputXml dmsInXmlObj=new DMSInputXml();
		try
		{
			strInXml=dmsInXmlObj.getGetGlobalIndexListXml(sessionBean.getCabinetName(),sessionBean.getUserDbId(),"G","X","0","1");

			dmsInXmlObj=null;
		}
		catch(Exception e)
		{
			throw new EWException(e.getMessage());
		}
		String strXmlResponse="";
		try
		{
			strXmlResponse=sessionBean.execute(strInXml);
		}
		catch(EWException e1)
		{
			return -1;
		}
		catch(IOException e2)
		{
			return -1;
		}
		DMSXmlResponse dmsXmlResp=new DMSXmlResponse(strXmlResponse);
		if(!dmsXmlResp.getVal("Status").equals("0"))
			return -1;
		// A cabinet with no global index gives -1, the same as any other failure.
		if(dmsXmlResp.getVal("NoOfRecordsFetched").equals("0"))
			return -1;
		DMSXmlList dmlXmLst=dmsXmlResp.createList("GlobalIndexes","Field");
		// Only the first field of the global index list is used, and its IndexId is returned.
		String indexId=dmlXmLst.getVal("IndexId");
		dmlXmLst=null;
		return Integer.parseInt(indexId);
	}
	



	/**
	 * This method associates a global index whose value is the document index
	 * of the document 'childId' with the JTS document 'parentId'.
	 * @param <H2>sessionBean</H2>User's EWSessionBean
	 * @param <H2>indexId</H2>the global index whose value will be used for linking the documents
	 * @param <H2>parentId</H2>document index of the parent document to which the child document 'childId' is to be linked
	 * @param <H2>childId</H2>document index of the child document to which the parent document 'parentId' is to be linked
	 * @return -1 if error occurs other wise status of the operation
	 * @exception Exception
	 */
	public static int associateIndexWithDoc(EWSessionBean sessionBean,int indexId,String parentId,String childId)throws Exception
	{
		if(sessionBean==null)
			return -1;
		/*Creating the XML for associating the global index to the document*/
		DMSInputXml dmsInXmlObj=null;
		dmsInXmlObj=new DMSInputXml();
		// The global index value is the child's document index. This call sits outside the try
		// below, so its exceptions propagate unwrapped.
		String indexListFieldXml=dmsInXmlObj.getChangeDocPropFieldXml(String.valueOf(indexId),"X",childId);

		/*Calling the Add Global Index to document API*/
		dmsInXmlObj=new DMSInputXml();
		String strInXml="";
		try
		{
			strInXml=dmsInXmlObj.getAddGlobalIndexToDocumentXml(sessionBean.getCabinetName(),sessionBean.getUserDbId(),parentId,indexListFieldXml);
			dmsInXmlObj=null;
		}
		catch(Exception e)
		{
			throw new EWException(e.getMessage());
		}

		String strXmlResponse="";
		try
		{
			strXmlResponse=sessionBean.execute(strInXml);
		}
		catch(EWException e1)
		{
			return -1;
		}
		catch(IOException e2)
		{
			return -1;
		}
		DMSXmlResponse dmsXmlResp=new DMSXmlResponse(strXmlResponse);
		// This returns the JTS status as a number: 0 on success, with -1 only when execution
		// itself fails.
		return Integer.parseInt(dmsXmlResp.getVal("Status"));
	}




	/**
	 * This method deletes a document from JTS
	 * @param <H2>sessionBean</H2>User's EWSessionBean
	 * @param <H2>docIndex</H2>JTS document index of the document to be deleted
	 * @return String "1" on SUCCESS otherwise error message
	 * @exception Exception
	 */
	public static String deleteDocument(EWSessionBean sessionBean,String docIndex)throws Exception
	{
		if(sessionBean==null)
			return "Not connected with JTS";

		DMSInputXml dmsInXmlObj=null;
		String strInXml="";
		dmsInXmlObj=new DMSInputXml();
		try
		{
			strInXml=dmsInXmlObj.getDeleteDocumentXml(sessionBean.getCabinetName(),sessionBean.getUserDbId(),docIndex,"Y",null);
			String strXmlResponse=sessionBean.execute(strInXml);
			DMSXmlResponse dmsXmlResp=new DMSXmlResponse(strXmlResponse);
			if(dmsXmlResp.getVal("Status").equalsIgnoreCase("0"))
			{
				// Used space is updated as soon as JTS reports status "0", before the image server
				// copy is removed. A JPISException from the image server delete below still leaves
				// this update and the JTS deletion in place, while an error message is returned.
				int totalSize=Integer.parseInt(sessionBean.getSizeOfDoc(dmsXmlResp.getVal("DocumentSize")));
				EWMapGroup.setUsedSpace(sessionBean.getCabinetId(),sessionBean.getMainGroupId(),totalSize, 1);
			}
			if(!dmsXmlResp.getVal("Status").equals("0"))
				return "0";

			
			String isIndex=dmsXmlResp.getVal("ISIndex");
			/*delete from pages table only if it really exists*/
			if(isIndex!=null&&!(isIndex.equalsIgnoreCase(""))&&!(isIndex.equalsIgnoreCase("0#0")))
			{
				JPISIsIndex isIndexToDelete=new JPISIsIndex();
				StringTokenizer st=new StringTokenizer(isIndex,"#");
				String docIdx=st.nextToken();
				// The first token is the image server document index and the second is the volume
				// id, so "1234#5#" gives 1234 and 5. The cast to short keeps only the low 16 bits,
				// so a volume id above 32767 wraps to a negative number.
				isIndexToDelete.m_sVolumeId=(short)Integer.parseInt(st.nextToken());
				isIndexToDelete.m_nDocIndex=new Integer(docIdx);
				short m_nPort=(short)Integer.parseInt(sessionBean.getJtsPort());
				CPISDocumentTxn.DeleteDoc_MT(null,sessionBean.getJtsIpAddress(),m_nPort,sessionBean.getImgSrvrCabName(),isIndexToDelete);
			}
			return "1";
		}
		catch(JPISException e)
		{
			return "document could not be deleted::"+EWSessionBean.getMessage(e.m_nError);
		}
		catch(IOException e1)
		{
			return "document could not be deleted::"+e1.getMessage();
		}
		catch(EWException e3)
		{
			return "document could not be deleted::"+e3.getMessage();
		}
		catch(Exception e5)
		{
			return "document could not be deleted::"+e5.getMessage();
		}
	}
	

	/**
	 * This method gets the attachment with JTS document index 'docIndex' and volume id 'volumeId'.
	 * @param <H2>sessionBean</H2>User's EWSessionBean
	 * @param <H2>docIndex</H2> image server document index of this document.
	 * @param <H2>volumeId</H2> the image server volume id of the document.
	 * @param <H2>out</H2>The outputstream to which the document is to be written.
	 * @return String "1" on SUCCESS otherwise error message
	 */
	public static String getAttachmentFile(EWSessionBean sessionBean,String docIndex,String volumeId,OutputStream out)
	{
		if(sessionBean==null)
			return "Not connected with JTS";

		/*Download it*/
		try
		{
			JPDBString dbError=new JPDBString();
			// The stream belongs to the caller and is not closed here. A non-numeric docIndex,
			// volumeId or JTS port throws NumberFormatException, which is not caught.
			CPISDocumentTxn.GetDocInFile_MT(null,sessionBean.getJtsIpAddress(),Short.parseShort(sessionBean.getJtsPort()),sessionBean.getImgSrvrCabName(),(short)1,Short.parseShort(volumeId),Integer.parseInt(docIndex),null,out,dbError);
		}
		catch(JPISException e)
		{
			return "could not retrieve the document::"+e.m_nError;
		}
		return "1";
	}


	/**
	 * This method copies the specified document into the specified folder. All the attachments
	 * of 'docIndex' are also copied and linked to the copied document.
	 * @param <H2>sessionBean</H2>User's EWSessionBean
	 * @param <H2>docIndex</H2>JTS document index of the document to be copied
	 * @param <H2>baseFolderIndex</H2>passed as the second copy argument for the main message
	 * @param <H2>mainMessageIndexId</H2>passed as the third copy argument for the main message
	 * @param <H2>attachmentIndexId</H2>passed as the second copy argument for the attachments
	 * @return Returns the XML response of copying the main message
	 * @exception Exception
	 */
	public static String copyMessage(String docIndex,String baseFolderIndex,String mainMessageIndexId,String attachmentIndexId,EWSessionBean sessionBean)throws Exception
	{
		/*Getting the list of all attachments for the document to be copied*/
		String volumeId="";
		String isIndex="";
		StringBuffer str=new StringBuffer("");
		// The attachment list is read from the source document before anything is copied. The
		// "empty" marker for a message with no attachments is skipped in the loop below.
		String status=getAttachmentsForDoc(Integer.parseInt(docIndex),str,sessionBean);
		if(!status.equals("1"))
			throw new Exception(status);

		/*Copying main message*/
		int[] mainMessageDocIndex=new int[1];
		String xmlResponse=null;
		try
		{
			xmlResponse=copyDocumentToFolder(docIndex,baseFolderIndex,mainMessageIndexId,sessionBean,mainMessageDocIndex);
			DMSXmlResponse dmsXmlResp=new DMSXmlResponse(xmlResponse);
			if(!dmsXmlResp.getVal("Status").equals("0"))
				throw new Exception("JTS:Error copying document to folder");
		}
		catch(Exception e1)
		{
			throw new Exception(e1.getMessage());
		}

		/*Copying attachments*/
		StringTokenizer st=new StringTokenizer(str.toString(),"&");
		int indexId=-1;
		boolean globalIndexRequested=false;
		StringBuffer copiedIds=new StringBuffer("");
		while(st.hasMoreTokens())
		{
			String attachment=st.nextToken();
			if(attachment.equals("empty"))
				continue;
			int[] attachmentDocIndex=new int[1];
			String attachmentId=new StringTokenizer(attachment,"#").nextToken();
			try
			{
				String attachmentResponse=copyDocumentToFolder(attachmentId,attachmentIndexId,null,sessionBean,attachmentDocIndex);
				DMSXmlResponse dmsXmlResp=new DMSXmlResponse(attachmentResponse);
				if(!dmsXmlResp.getVal("Status").equals("0"))
					throw new Exception("JTS:Error copying document to folder");
			}
			catch(Exception e2)
			{
				// On failure the copied main message and the attachment copies made so far are
				// deleted, and the results of these deletes are not checked.
				deleteCopiedAttachments(sessionBean,copiedIds);
				deleteDocument(sessionBean,String.valueOf(mainMessageDocIndex[0]));
				throw new Exception(e2.getMessage());
			}
			copiedIds.append(attachmentDocIndex[0]).append("&");

			/*Creating an index field*/
			if(!globalIndexRequested)
			{
				// The global index id is looked up once, on the first attachment, so a message
				// with no attachments never queries it.
				indexId=getIndexList(sessionBean);
				if(indexId<0)
				{
					deleteCopiedAttachments(sessionBean,copiedIds);
					deleteDocument(sessionBean,String.valueOf(mainMessageDocIndex[0]));
					throw new Exception("JTS:Error retrieving index id");
				}
				globalIndexRequested=true;
			}

			/*Associating the parent and the child*/
			if(associateIndexWithDoc(sessionBean,indexId,String.valueOf(mainMessageDocIndex[0]),String.valueOf(attachmentDocIndex[0]))!=0)
			{
				deleteCopiedAttachments(sessionBean,copiedIds);
				deleteDocument(sessionBean,String.valueOf(mainMessageDocIndex[0]));
				throw new Exception("JTS:Error linking document.");
			}
		}
		/*Returning the final result*/
		return xmlResponse;
	}

	private static void deleteCopiedAttachments(EWSessionBean sessionBean,StringBuffer copiedIds)throws Exception
	{
		StringTokenizer idTokenizer=new StringTokenizer(copiedIds.toString(),"&");
		while(idTokenizer.hasMoreTokens())
			deleteDocument(sessionBean,idTokenizer.nextToken());
	}


	/**
	 * This method does the actual copying of the document.
	 * @param <H2>docIndex</H2>JTS document index of the document to be copied
	 * @param <H2>aliasName</H2>second argument of the copy document call
	 * @param <H2>parentFolderId</H2>third argument of the copy document call
	 * @param <H2>sessionBean</H2>User's EWSessionBean
	 * @param <H2>destDocIndex</H2>the new JTS document index of the document after it is copied.
	 * @return String of XML message
	 * @exception Exception
	 */
	private static String copyDocumentToFolder(String docIndex,String aliasName,String parentFolderId,EWSessionBean sessionBean,int[] destDocIndex)throws Exception
	{
		if(sessionBean==null)
			throw new Exception("Not connected with JTS");

		DMSInputXml dmsInXmlObj=new DMSInputXml();
		String strInXml="";
		try
		{
			strInXml=dmsInXmlObj.getCopyDocumentXml(sessionBean.getCabinetName(),sessionBean.getUserDbId(),sessionBean.getCurrentDateTime(),docIndex,aliasName,parentFolderId,"Y");
			dmsInXmlObj=null;
		}
		catch(Exception e)
		{
			throw new EWException(e.getMessage());
		}

		String strXmlResponse="";
		try
		{
			strXmlResponse=sessionBean.execute(strInXml);
		}
		catch(EWException e1)
		{
			throw new Exception("error executing XML on JTS::"+e1.getMessage());
		}
		catch(IOException e2)
		{
			throw new Exception("error executing XML on JTS::"+e2.getMessage());
		}

		DMSXmlResponse dmsXmlResp=new DMSXmlResponse(strXmlResponse);
		if(!dmsXmlResp.getVal("Status").equals("0"))
			throw new Exception("JTS:Error copying document to folder");
		// This is set only when the status is "0". Every other path throws first, so
		// destDocIndex[0] is valid after a normal return.
		destDocIndex[0]=Integer.parseInt(dmsXmlResp.getVal("DocumentIndex"));

		return strXmlResponse;
	}
	



	/**
	 * This method deletes the specified nmsg document along with all its attachments
	 * @param <H2>docIndex</H2> JTS document index of the nmsg document to be deleted
	 * @param <H2>sessionBean</H2>User's EWSessionBean
	 * @return string containing the status from the DeleteDocument method of JTS
	 * @exception Exception
	 */
	public static String deleteMessage(String docIndex,EWSessionBean sessionBean)throws Exception
	{
		//check if connection with JTS is proper
		if(sessionBean==null)
			return "Not connected with JTS";

		StringBuffer str=new StringBuffer("");
		// Attachments must be listed before the message is deleted, because they are found through
		// the parent's document index.
		String status=getAttachmentsForDoc(Integer.parseInt(docIndex),str,sessionBean);
		if(!status.equals("1"))
			return status;

		/*Deleting the message*/
		status=deleteDocument(sessionBean,docIndex);
		if(!status.equals("1"))
			return status;

		/*Deleting the attachments*/
		StringTokenizer st=new StringTokenizer(str.toString(),"&");
		while(st.hasMoreTokens())
		{
			String attachment=st.nextToken();
			if(attachment.equals("empty"))
				continue;
			StringTokenizer fieldTokenizer=new StringTokenizer(attachment,"#");
			if(!fieldTokenizer.hasMoreTokens())
				continue;
			String docIndx=fieldTokenizer.nextToken();
			// Every record has at least an index field and a name field, because
			// getAttachmentsForDoc always writes '#' after the index.
			String fName=fieldTokenizer.nextToken();
			int pos=fName.lastIndexOf(".");
			// A name ending in ".nmsg" is a message in its own right and is deleted together with
			// its attachments by recursion. The extension test is case-sensitive.
			if(pos!=-1&&fName.substring(pos+1).equals("nmsg"))/*A nested nmsg file*/
				status=deleteMessage(docIndx,sessionBean);
			else
				status=deleteDocument(sessionBean,docIndx);
		}
		// Failures while deleting attachments do not change the result; once the message is
		// deleted this always returns "1".
		return "1";
	}

	/**
	 * This method is the internal method which accesses a tag(e.g.<message> opening tag ) 
	 * of the msg file and returns it's value.
	 * @param content a String containing the text of the message
	 * @param tagName a String representing the tagName whose value is required.The tag
	 * is searched case insensitively.
	 * @return value of the tag
	 * @exception exception
	 */
	public static String getTagValue(String content,String tagName)throws Exception
	{
		String startTag="";
		String endTag="";
		String value="";
		// The search runs on a lowercased copy, but the value is cut from the original text, so
		// tags match in any case while the value keeps its own case. This relies on lowercasing
		// leaving the string length unchanged.
		String lowerContent=content.toLowerCase();
		tagName=tagName.toLowerCase();
		startTag="<"+tagName+">";
		endTag="</"+tagName+">";
		int nStartPos=lowerContent.indexOf(startTag);
		// Missing tags are reported through these exact texts rather than thrown. saveDocInFolder
		// compares against the same literals, so both places must change together.
		if(nStartPos==-1)
			value= "no such tag found";
		else
		{
			// The end tag is searched from the start of the content, not from after the start tag,
			// and only the first occurrence of each tag counts. For example,
			// "<Subject>Hi</SUBJECT>" gives "Hi". An end tag placed before the start tag makes
			// substring throw StringIndexOutOfBoundsException.
			int nEndPos=lowerContent.indexOf(endTag);
			if(nEndPos==-1)
				value="corresponding end tag not found";
			else
				value=content.substring(nStartPos+startTag.length(),nEndPos);
		}
		return value;
	}

	/** 
     * This method cuts the header down to at most 'length' characters
     * so that it can be used as a file name.
     *  
     * @param header 
     * @return String containing short file name 
     */ 
  	private static String generateMsgFileName(String header,short length) 
	{ 
		// Headers shorter than length are returned unchanged; longer ones are cut to exactly
		// length characters, which is 50 for document titles.
		if(header.length()<length) 
			return header; 
		else 
			return header.substring(0,length);
	}

	/**
	 * Parses the main message file of a saved message in the archives to get the subject and
	 * body of the message.
	 * @param _docIndex which points to the MAIN message file( _docIndex should not point to an attachment(mail body/link)
	 * of the main message).
	 * @return String "1" on SUCCESS, "0" if the document is not found otherwise error message
	 * @exception  Exception
	 */
	public static String parseMainMessageFileAI(int _docIndex,JPDBString outSubject,JPDBString outBody,EWSessionBean sessionBean)throws Exception
	{
		/*Retrieve the ISIndex*/
		String ISIndex="";
			DMSInputXml dmsInXmlObj=new DMSInputXml();
			String strInXml="";
			try
			{
				strInXml=dmsInXmlObj.getGetDocumentPropertyXml(sessionBean.getCabinetName(),sessionBean.getUserDbId(),"",String.valueOf(_docIndex),"N",null);
				dmsInXmlObj=null;
			}
			catch(Exception e)
			{
				throw new EWException(e.getMessage());
			}

			String strXmlResponse="";
			try
			{
				strXmlResponse=sessionBean.execute(strInXml);
			}
			catch(EWException e1)
			{
				return "error executing XML on JTS::"+e1.getMessage();
			}
			catch(IOException e2)
			{
				return "error executing XML on JTS::"+e2.getMessage();
			}
			DMSXmlResponse dmsXmlResp=new DMSXmlResponse(strXmlResponse);
			//if the message document is not present in jts
			if(Integer.parseInt(dmsXmlResp.getVal("Status"))!=0)
			{
				return "0";
			}
			ISIndex=dmsXmlResp.getVal("ISIndex");
		
		int pos=ISIndex.indexOf("#");
		String docIndex="",volumeId="";
		if(pos==-1)
		{
			// An ISIndex without '#' is reported as "0", the same as a document JTS does not
			// return.
			return "0";
		}
		else
		{
			docIndex=ISIndex.substring(0,pos);
			// The volume id is parsed as in getMainMessageFile, with the last character dropped,
			// so "1234#5#" yields volume "5".
			volumeId=ISIndex.substring(pos+1,ISIndex.length()-1);
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			try
			{
				/*Download it*/
				JPDBString dbError=new JPDBString();
				CPISDocumentTxn.GetDocInFile_MT(null,sessionBean.getJtsIpAddress(),Short.parseShort(sessionBean.getJtsPort()),sessionBean.getImgSrvrCabName(),(short)1,Short.parseShort(volumeId),Integer.parseInt(docIndex),null,out,dbError);
			}
			catch(JPISException e)
			{
				try
				{
					out.close();
				}
				catch(IOException e2)
				{
				}
				return "could not retrieve the document::"+e.m_nError;
			}

			try
			{
				out.close();
			}
			catch(IOException e3)
			{
			}
			// The downloaded bytes are decoded with the platform default charset.
			String content=out.toString();
			try
			{
				// A missing tag leaves the sentinel text in the output, and exceptions are
				// swallowed. Because the body is read first, a failure there leaves the subject
				// unset while "1" is still returned.
				outBody.value=getTagValue(content,"message");
				outSubject.value=getTagValue(content,"subject");	
			}
			catch(Exception ex)
			{
			}
			return "1";
		}
	}

	/**
	 * This method is used for getting the <H1><code>ISIndex</code></H1> of the document which is
	 * supposed to be the main message file(in case of archival) and the post
	 * the document to the output stream. This method is slightly different from the other user
	 * method that here the streaming is given to the method so that the data need not be
	 * written on a file (at client or server) which requires permission etc.
	 * @param <H2><code>_docIndex</code></H2> JTS document index of this document.
	 * @param <H2><code>_ISIndex</code></H2> the ISIndex of the document if it was retrieved
	 * earlier (used internally). Pass null OR "" if the ISIndex is not known.
	 * @return String "1" on SUCCESS otherwise error message
	 * @exception Exception 
	 */
	public static String getMainMessageFile1(int _docIndex,ByteArrayOutputStream out,String _ISIndex, EWSessionBean sessionBean)throws Exception
	{
		/*If the ISIndex is not known retrieve it*/
		String ISIndex=_ISIndex;
		if(_ISIndex==null||_ISIndex.equals(""))
		{
			DMSInputXml dmsInXmlObj=new DMSInputXml();
			String strInXml="";
			try
			{
				strInXml=dmsInXmlObj.getGetDocumentPropertyXml(sessionBean.getCabinetName(),sessionBean.getUserDbId(),"",String.valueOf(_docIndex),"N",null);
				dmsInXmlObj=null;
			}
			catch(Exception e)
			{
				throw new EWException(e.getMessage());
			}

			String strXmlResponse="";
			try
			{
				strXmlResponse=sessionBean.execute(strInXml);
			}
			catch(EWException e1)
			{
				return "error executing XML on JTS::"+e1.getMessage();
			}
			catch(IOException e2)
			{
				return "error executing XML on JTS::"+e2.getMessage();
			}
			DMSXmlResponse dmsXmlResp=new DMSXmlResponse(strXmlResponse);
			ISIndex=dmsXmlResp.getVal("ISIndex");
		}
		int pos=ISIndex.indexOf("#");
		if(pos==-1)
			return "Invalid ISIndex";
		String docIndex=ISIndex.substring(0,pos);
		// Both ISIndex forms are accepted here: "1234#5#" and "1234#5" both give volumeId "5".
		// pos1 is relative to the text after the first '#' and is only tested against -1.
		int pos1=ISIndex.substring(pos+1).indexOf("#");
		String volumeId="";
		if(pos1==-1)
			volumeId=ISIndex.substring(pos+1,ISIndex.length());
		else
			volumeId=ISIndex.substring(pos+1,ISIndex.length()-1);
		try
		{
			/*Download it*/
			JPDBString dbError=new JPDBString();
			CPISDocumentTxn.GetDocInFile_MT(null,sessionBean.getJtsIpAddress(),Short.parseShort(sessionBean.getJtsPort()),sessionBean.getImgSrvrCabName(),(short)1,Short.parseShort(volumeId),Integer.parseInt(docIndex),null,out,dbError);
		}
		catch(JPISException e)
		{
			try
			{
				out.close();
			}
			catch(IOException e2)
			{
			}
			return "could not retrieve the document::"+e.m_nError;
		}
		catch(Exception e)
		{
			return "could not retrieve the document::"+e.getMessage();
		}
		try
		{
			// The caller's stream is closed on both paths. Closing a ByteArrayOutputStream has no
			// effect, so its contents stay readable.
			out.close();
		}
		catch(IOException e3)
		{
		}
		return "1";
	}
}
