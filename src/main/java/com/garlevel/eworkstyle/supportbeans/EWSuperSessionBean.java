/*
 * Subclasses supply execute, which sends one input XML to the server and returns its output;
 * addDocumentToFolder uses it after first storing the file on the image server. The ini file is
 * read on the first getIniValue call, and the loaded Properties are kept in a static field shared
 * by every session; each new session reads strEncoding from it as it is built. The public fields
 * are set from outside. getCabinetName is the one getter that checks its field, throwing
 * USER_LOGGEDOUT while it is null.
 */
package com.garlevel.eworkstyle.supportbeans;

import com.garlevel.omni.jts.excp.JTSDBError;

import ISPack.CPISDocumentTxn;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The session of one logged-in user of the web beans: the server and image server it talks to,
 * and the cabinet, user and folders of the login, which the login page fills in. Settings come
 * from ini/eworkstyle.ini (key=value) in the context folder.
 */
public abstract class EWSuperSessionBean
{
	/**
	 * Stays null until the first lookup, then is set before loading, so a missing or unreadable
	 * ini leaves it empty for good: every key reads null and each default applies.
	 */
	private static Properties iniValues = null;

	protected Socket sockJtsConnect = null;
	protected String jtsIpAddress = null;
	protected String jtsPort = null;
	/**
	 * ISO8859_1 is used whenever the ini has no Encoding key.
	 */
	protected String strEncoding = getIniValue("Encoding", "ISO8859_1");
	protected boolean isConnected = false;

	public String cabinetName = null;
	public short cabinetId;
	public String userDbId = null;
	public int mainGroupId;
	public int groupIndex;
	public int attachFolderId;
	public String imgSrvrCabName = null;
	public String imgSrvrIP = null;
	public short imgSrvrPort;
	public String imageVolId = null;
	public LoggedInUser loggedInUser = null;

	public static class LoggedInUser
	{
		public String userName = null;
		public String inboxFolderId = null;

		public String getUserName()
		{
			return userName;
		}

		public String getInboxFolderId()
		{
			return inboxFolderId;
		}
	}

	public abstract String execute(String sInput) throws EWException, IOException;

	/** The value of key in the session-bean ini, null when it has none. */
	public static synchronized String getIniValue(String key)
	{
		// The method is synchronized, so only one thread creates and loads the Properties, and
		// later callers see the loaded table.
		if(iniValues == null)
		{
			iniValues = new Properties();
			try
			{
				FileInputStream in = new FileInputStream(EWContext.getContextPath() + "ini" + File.separator + "eworkstyle.ini");
				iniValues.load(in);
				in.close();
			}
			catch(IOException e)
			{
			}
		}
		return iniValues.getProperty(key);
	}

	public static String getIniValue(String key, String defaultValue)
	{
		String value = getIniValue(key);
		// With no Encoding key, getIniValue("Encoding", "ISO8859_1") returns ISO8859_1.
		return value == null ? defaultValue : value;
	}

	/** The message of a server error code. */
	public static String getMessage(int errorCode)
	{
		return JTSDBError.getMessage(errorCode);
	}

	public String getCabinetName() throws EWException
	{
		// A null name means no login has filled the session in.
		if(cabinetName == null)
			throw new EWException(EWErrorCode.USER_LOGGEDOUT);
		return cabinetName;
	}

	public short getCabinetId()
	{
		return cabinetId;
	}

	public String getUserDbId()
	{
		return userDbId;
	}

	public String getJtsIpAddress()
	{
		return jtsIpAddress;
	}

	public String getJtsPort()
	{
		return jtsPort;
	}

	public int getMainGroupId()
	{
		return mainGroupId;
	}

	public int getGroupIndex()
	{
		return groupIndex;
	}

	public int getAttachFolderId()
	{
		return attachFolderId;
	}

	public String getImgSrvrCabName()
	{
		return imgSrvrCabName;
	}

	public String getImgSrvrIP()
	{
		return imgSrvrIP;
	}

	public short getImgSrvrPort()
	{
		return imgSrvrPort;
	}

	public String getImageVolId()
	{
		return imageVolId;
	}

	public LoggedInUser getLoggedInUser()
	{
		return loggedInUser;
	}

	public String getCurrentDateTime()
	{
		// Uses the local time zone and a 24-hour clock; a new formatter is made on each call.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** A document size the server gives in bytes, in kilobytes rounded up. */
	public String getSizeOfDoc(String documentSize)
	{
		// Adding 1023 before the division rounds up: "1025" gives 2048/1024 = 2, "1024" gives 1
		// and "0" gives 0. trim allows padded input, and a non-number throws
		// NumberFormatException.
		return String.valueOf((Long.parseLong(documentSize.trim()) + 1023) / 1024);
	}

	/**
	 * Stores the file in volume volumeId of the image-server cabinet, then adds it as a document
	 * of the server's cabinet to the folder; returns the server's output XML.
	 */
	public String addDocumentToFolder(String imageServerCabinetName, String documentName, String documentType, File file,
			String parentFolderIndex, String duplicateName, String documentAuthor, String keyword, String noOfPages,
			String dataDefIndex, String fieldList, String comment, String volumeId) throws EWException, IOException
	{
		JPISIsIndex isIndex = new JPISIsIndex();
		try
		{
			// The image server fills isIndex with the new document's index and volume id. Its
			// JPISException is rethrown as an EWException carrying the same message and error
			// code.
			CPISDocumentTxn.AddDocument_MT(null, imgSrvrIP, imgSrvrPort, imageServerCabinetName, (short) 1,
					Short.parseShort(volumeId), file.getPath(), isIndex);
		}
		catch(JPISException e)
		{
			throw new EWException(e.m_strMsg, e.m_nError);
		}
		String fileName = file.getName();
		StringBuffer sInputXML = new StringBuffer(500);
		sInputXML.append("<?xml version=\"1.0\"?><NGOAddDocument_Input><Option>NGOAddDocument</Option>");
		sInputXML.append("<CabinetName>" + getCabinetName() + "</CabinetName>");
		sInputXML.append("<UserDBId>" + userDbId + "</UserDBId>");
		sInputXML.append("<ParentFolderIndex>" + parentFolderIndex + "</ParentFolderIndex>");
		sInputXML.append("<DocumentName>" + documentName + "</DocumentName>");
		sInputXML.append("<DocumentType>" + documentType + "</DocumentType>");
		// The text after the last dot: "scan.tif" gives tif. With no dot, lastIndexOf returns -1,
		// so the whole name is sent.
		sInputXML.append("<CreatedByAppName>" + fileName.substring(fileName.lastIndexOf('.') + 1) + "</CreatedByAppName>");
		// The two isIndex parts are joined by "#", with a "#" after the second.
		sInputXML.append("<ISIndex>" + isIndex.m_nDocIndex + "#" + isIndex.m_sVolumeId + "#</ISIndex>");
		sInputXML.append("<NoOfPages>" + noOfPages + "</NoOfPages>");
		// The size in bytes, read from the file at this point.
		sInputXML.append("<DocumentSize>" + file.length() + "</DocumentSize>");
		sInputXML.append("<DuplicateName>" + duplicateName + "</DuplicateName>");
		sInputXML.append("<DocumentAuthor>" + documentAuthor + "</DocumentAuthor>");
		sInputXML.append("<Keyword>" + keyword + "</Keyword>");
		// Fields is sent only together with DataDefIndex, so a fieldList without a dataDefIndex is
		// ignored.
		if(dataDefIndex != null)
			sInputXML.append("<DataDefIndex>" + dataDefIndex + "</DataDefIndex><Fields>" + fieldList + "</Fields>");
		if(comment != null)
			sInputXML.append("<Comment>" + comment + "</Comment>");
		sInputXML.append("</NGOAddDocument_Input>");
		return execute(sInputXML.toString());
	}
}
