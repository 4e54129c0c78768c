/*
 * Fetches a stored document using the cabinet connection details taken from a CabinetInfo and
 * writes it to a new temp file. TIFF documents are fetched one page at a time into an in-memory
 * buffer that is then copied to the file, while any other format has the file stream passed
 * straight to the whole-document call. The file and stream are fields, so each call replaces those
 * left by the previous one.
 */
package com.garlevel.thumbnailmanager;

import ISPack.CPISDocumentTxn;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.DataObject.JPDBString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class GetDocstream
{	
	private FileOutputStream oStream;
	private File f;
	private static Logger exceptionLogger = LoggingConfiguration.getExceptionLog();
	private static Logger infoLogger = LoggingConfiguration.getInfoLog();
	ByteArrayOutputStream boutStream;
	JtsConnection jtsConnect;
	CabinetInfo cab;
	String jtsIpAdd;
	int jtsPort;
	String imgCabinetName;


	public GetDocstream(CabinetInfo cabinetObj)
	{
		this.cab = cabinetObj;
		this.jtsIpAdd=cab.getJtsIp();
		this.jtsPort=cab.getJtsPort();
		this.imgCabinetName=cab.getCabinetName();
		
	}
	
	/**
	 * Writes the document to a temp file under the working directory's temp folder and returns
	 * that file. A failed fetch is logged and its file removed, so what it had written is not taken
	 * for the document: the file returned then has no content, as a document without one.
	 */
	public File getDocument(
			String sessionId,
			String volumeId,
			String docid,
			String extendNo,
			String rotationAngle,
			String docFormat, int pageNo) throws IOException
	{
		boolean fetched = false;
		try
		{
			infoLogger.debug("creating temp file...");
			File dir = new File(System.getProperty("user.dir") + File.separator + "temp");
			dir.mkdir();
            // The cabinet name, docid, volumeId and current time in milliseconds form the name, so
            // repeated fetches of one document normally get distinct files.
            f = new File(dir,imgCabinetName+"_"+docid+"_"+volumeId+"_"+System.currentTimeMillis());
            infoLogger.debug("temp file created !!!");
			oStream = new FileOutputStream(f);
			JPDBString str = new JPDBString();
			if(docFormat.equalsIgnoreCase("tif")||docFormat.equalsIgnoreCase("tiff"))
			{
				boutStream = new ByteArrayOutputStream();
				// volumeId and docid are parsed here, so a non-numeric value raises
				// NumberFormatException, which is logged below like any other failed fetch.
				CPISDocumentTxn.GetPage_MT(null, jtsIpAdd, (short) jtsPort, imgCabinetName, (short) 1, new Short(volumeId), new Integer(docid), null, pageNo, boutStream);
				boutStream.writeTo(oStream);
				boutStream.close();
			}
			else
			{
				CPISDocumentTxn.GetDocInFile_MT(null, jtsIpAdd, (short) jtsPort, imgCabinetName, (short) 1, new Short(volumeId), new Integer(docid), null, oStream, str);
			}
			// Reached only when the fetch call returns without throwing; this flag decides below
			// whether the file is kept.
			fetched = true;
		}
		catch(JPISException jpisExp)
		{
			exceptionLogger.debug("JPISException occured while fetching the page ", jpisExp);
			oStream.close();
		}
		catch(IOException exception)
		{
			exceptionLogger.debug("IOException occured while fetching the page ", exception);
		}
		catch(NumberFormatException nfe)
		{
			exceptionLogger.debug("NumberFormatException occured while fetching the page ", nfe);
		}
		catch(Exception e)
		{
			exceptionLogger.debug("Exception occured while fetching the page ", e);
		}
		try
		{
			if(oStream != null)
			{
				oStream.flush();
				oStream.close();
			}
		}
		catch(IOException ioEx)
		{
			exceptionLogger.debug("IOException occured while closing the streams ", ioEx);
		}
		if(!fetched)
		{
			f.delete();
		}
		
		return(f);
	}
}
