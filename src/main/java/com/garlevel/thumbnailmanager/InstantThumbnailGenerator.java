/*
 * Serves one request per accepted socket on its own thread: it reads a length-prefixed XML
 * message, branches on its AdminOption value, and for every option except Notify writes a
 * length-prefixed XML reply before the socket is closed. Notify runs under a lock shared through
 * EWUtility and, when the ini enables it, fetches up to a configured number of document pages from
 * the image server into temp files. Each page becomes a thumbnail that is stored through
 * EWInputXML calls to the JTS server. Before fetching, connectCabinet reuses a session id cached
 * in usrdb.ini if the server still accepts it, and otherwise logs in again and rewrites the cache.
 * Fields carry document data, credentials and counters between these steps, so an instance serves
 * only the one message run() reads.
 */
package com.garlevel.thumbnailmanager;

import ISPack.CPISDocumentTxn;
import ISPack.ISUtil.JPISException;

import Jdts.DataObject.JPDBString;

import com.garlevel.DISSecurity.DISSecurity;
import com.garlevel.niplj.NIPLJ;
import com.garlevel.niplj.codec.DecodeParam;
import com.garlevel.niplj.fileformat.Tif6;
import com.garlevel.niplj.generic.NG_BufferedImage;
import com.garlevel.niplj.io.RandomInputStreamSource;
import com.garlevel.niplj.operations.NG_ImageProducer;
import com.garlevel.omni.jts.security.EncodeImage;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.log4j.Logger;

import unnamed.JpegEncoder;

/**
 * Work happens in run() once the thread is started; the constructors only store the socket and the
 * listening server socket.
 */
public class InstantThumbnailGenerator extends Thread {
	private Socket				sock;
	private ServerSocket		server;
	private File				tempFile;
	/**
	 * Filled by extractDocumentData, readIni and connectCabinet; thumbnailBuffer holds encoded
	 * thumbnail bytes as an ISO-8859-1 string, one char per byte, between generation and
	 * setThumbnail.
	 */
	private String				docId, ISIndex, ext, docType, docName, imgIndex, volIndex, jtsIp, jtsPort, cabinetName, imageServerIp, imageServerPort, userDbId, user, password, encoding, thumbnailBuffer;
	/**
	 * noOfPages comes from the request, maxPages from the ini, and noOfThumbnailsStored is counted
	 * up by setThumbnail and read at the end to choose the document property value.
	 */
	private int					noOfPages, maxPages, noOfThumbnailsStored;
	private boolean 			generateLog;
	private String 				separator = System.getProperty("line.separator");
	private Logger				exceptionLogger = LoggingConfiguration.getExceptionLog(), infoLogger = LoggingConfiguration.getInfoLog(), xmlLogger = LoggingConfiguration.getXmlLog();
	/**
	 * Relative path, so it resolves against the working directory; it maps "cabinet#jtsIp#jtsPort"
	 * keys to DISSecurity-encoded user database ids.
	 */
	private File 				fUserDbId = new File("usrdb.ini");
	/**
	 * Built in run() from the request, then read by connectCabinet, which also writes image server
	 * ip and port onto it.
	 */
	private CabinetInfo 		cab;
	/**
	 * Set by the OutOfMemoryError handlers after a 2 second sleep; generateThumbnail reads it to
	 * retry a page once and then resets it.
	 */
	private boolean 			isOutOfMemoryError = false;
	
	/**
	 * Only names the thread and stores the sockets; nothing is read until run() starts.
	 */
	public InstantThumbnailGenerator(ThreadGroup group, Socket sock, ServerSocket server) {
		super(group, "notificationSinkThread");
		infoLogger.debug("in InstantThumbnailGenerator() with 3 parametersconstructor...");
		this.sock=sock;
		this.server = server;
		infoLogger.debug("InstantThumbnailGenerator() constructor returns");
	}
	
	/**
	 * Uses the calling thread's group, so the new thread joins the group of whoever creates it.
	 */
	public InstantThumbnailGenerator(Socket sock, ServerSocket server) {
		this(Thread.currentThread().getThreadGroup(),sock, server);
		infoLogger.debug("in InstantThumbnailGenerator() with 2 parametersconstructor...");
		infoLogger.debug("InstantThumbnailGenerator() constructor returns");
	}
	
	public void run() {
		infoLogger.debug("Thread starts for InstantThumbnailGenerator...");
		String 	xmlIn=null,xmlOut=null,xmlOut1="";
		DataOutputStream dataOut=null;
		try{
			// A 60 second read timeout makes a silent client raise SocketTimeoutException, an
			// IOException, which the catch below logs before the socket is closed.
			sock.setSoTimeout(60000);
			infoLogger.debug("calling readXml()...");
			xmlIn=readXml();
			infoLogger.debug("readXml() completed");
			EWXmlResponse objXml=new EWXmlResponse(xmlIn);
			infoLogger.debug("creating object for CabinetInfo()");
			// JtsPort must parse as an int; a NumberFormatException is not caught by the
			// IOException handler and leaves run(), though the finally block still closes the
			// socket.
			cab = new CabinetInfo(objXml.getVal("JtsIp"),Integer.parseInt(objXml.getVal("JtsPort")),objXml.getVal("CabinetName"));
			infoLogger.debug("CabinetInfo() object created");
			dataOut = new DataOutputStream(sock.getOutputStream());
			infoLogger.debug("DataOutputStream obtained");
			
			xmlOut="";
			infoLogger.debug("AdminOption   :   "+objXml.getVal("AdminOption"));
			// Options are matched case-insensitively, one branch per option, with anything
			// unmatched falling to the last else.
			if(objXml.getVal("AdminOption").equalsIgnoreCase("Shutdown")){
				/***************************************************** running code for AdminOption:Shutdown ****************************************************/
				infoLogger.debug("running code for AdminOption:Shutdown");
				xmlOut="<?xml version=\"1.0\"?>";
				xmlOut+="<Shutdown_Output>"+separator;
				xmlOut+="<AdminOption>Shutdown</AdminOption>"+separator;
				xmlOut+="<Status>0</Status>"+separator;
				xmlOut+="</Shutdown_Output>";
				writeXml(dataOut, xmlOut);
				// The reply is written before the listening socket is closed, so the client still
				// gets its status; later accept() calls on that server socket then fail.
				server.close();
			}
			else if(objXml.getVal("AdminOption").equalsIgnoreCase("Notify")){
				/***************************************************** running code for AdminOption:Notify ****************************************************/
				infoLogger.debug("running code for AdminOption:Notify");
				// Holding the shared lock serializes Notify handling across these threads, so only
				// one document is processed at a time, and the sleep below also runs inside the
				// lock.
				synchronized (EWUtility.strSync) {
					if(EWUtility.getIniValue("[NOTIFICATION SINK]","enabled").equalsIgnoreCase("true")){
						generateThumbnail(objXml);
					}
					// The pause keeps the lock held after each document; the default is 500 ms,
					// and a negative or unparsable value also falls back to 500, e.g. "-10" gives
					// 500.
					try{
						long timeSleep = 500;
						try{ timeSleep = Long.parseLong(EWUtility.getIniValue("[GENERAL]","intermediateSleep")); if(timeSleep < 0) timeSleep = 500; } catch(NumberFormatException e){};
						Thread.sleep(timeSleep);
					} catch (InterruptedException e) {}
				}
			}
			else if(objXml.getVal("AdminOption").equalsIgnoreCase("GetThumbnailMgrProperty")){
				/********************************************* running code for AdminOption:GetThumbnailMgrProperty ******************************************/
				infoLogger.debug("running code for AdminOption:GetThumbnailMgrProperty");
				String iniContents = EWUtility.getProperties();
				xmlOut="<?xml version=\"1.0\"?>"+separator;
				xmlOut+="<GetThumbnailMgrProperty_Output>"+separator;
				xmlOut+="<AdminOption>GetThumbnailMgrProperty</AdminOption>"+separator;
				// A null result means the configuration could not be read; the reply then carries
				// -3001 and an Error element instead of ThumbnailMgrInfo.
				if(iniContents == null){
					xmlOut += "<Status>-3001</Status>"+separator;
					xmlOut1 = "<Error>Error in reading configuration file.</Error>";
				}
				else{
					xmlOut += "<Status>0</Status>"+separator;
					xmlOut += "<ThumbnailMgrInfo>"+separator;
					xmlOut += iniContents+separator;
					xmlOut += "</ThumbnailMgrInfo>"+separator;
				}
				// xmlOut1 starts as an empty string, so this appends nothing unless the error
				// branch above set it.
				xmlOut+=xmlOut1;					
				xmlOut+="</GetThumbnailMgrProperty_Output>"+separator;
				writeXml(dataOut, xmlOut);
			}
			else if(objXml.getVal("AdminOption").equalsIgnoreCase("Restart")){
				/***************************************************** running code for AdminOption:Restart ****************************************************/
				infoLogger.debug("running code for AdminOption:Restart");
				xmlOut="<?xml version=\"1.0\"?>";
				xmlOut+="<Restart_Output>"+separator;
				xmlOut+="<AdminOption>Restart</AdminOption>"+separator;
				xmlOut+="<Status>0</Status>"+separator;
				xmlOut+="</Restart_Output>";
				writeXml(dataOut, xmlOut);
				// The flag is set after the reply is written and just before the listening socket
				// is closed.
				ThumbnailManager.restartFlag = true;
				server.close();
			}
			else if(objXml.getVal("AdminOption").equalsIgnoreCase("AddCabinet")){
				/***************************************************** running code for AdminOption:AddCabinet ****************************************************/
				infoLogger.debug("running code for AdminOption:AddCabinet");
				// The full request XML is passed on; status 0 yields Status 0, any other value
				// yields -3002 with an error message.
				int status = EWUtility.addCabinetToScheduler(xmlIn);
				xmlOut="<?xml version=\"1.0\"?>"+separator;
				xmlOut+="<AddCabinet_Output>"+separator;
				xmlOut+="<AdminOption>AddCabinet</AdminOption>"+separator;
				if( status == 0){
					xmlOut += "<Status>0</Status>"+separator;
				}
				else{
					xmlOut += "<Status>-3002</Status>"+separator;
					xmlOut += "<Error>Faliure in updating the configuration file.</Error>";
				}			
				xmlOut+="</AddCabinet_Output>";
				writeXml(dataOut, xmlOut);
			}
			else if(objXml.getVal("AdminOption") .equalsIgnoreCase("RemoveCabinet")){
				/*********************************************************** running code for AdminOption:RemoveCabinet **************************************/
				infoLogger.debug("running code for AdminOption:RemoveCabinet");
				// Same reply shape as AddCabinet: 0 maps to Status 0, anything else to -3002 with
				// an error element.
				int status = EWUtility.removeCabinetFromScheduler(xmlIn);
				xmlOut="<?xml version=\"1.0\"?>"+separator;
				xmlOut+="<RemoveCabinet_Output>"+separator;
				xmlOut+="<AdminOption>RemoveCabinet</AdminOption>"+separator;
				if( status == 0){
					xmlOut += "<Status>0</Status>"+separator;
				}
				else{
					xmlOut += "<Status>-3002</Status>"+separator;
					xmlOut += "<Error>Faliure in updating the configuration file.</Error>";
				}
				xmlOut+="</RemoveCabinet_Output>"+separator;
				writeXml(dataOut, xmlOut);
			}
			else if(objXml.getVal("AdminOption").equalsIgnoreCase("SetThumbnailMgrProperty")){
				/************************************************ running code for AdminOption:SetThumbnailMgrProperty **********************************/
				infoLogger.debug("running code for AdminOption:SetThumbnailMgrProperty");
				// Request XML is handed over whole; the reply element is named
				// ChangeThumbnailMgrProperty_Output even though the option was
				// SetThumbnailMgrProperty.
				int status = EWUtility.setProperties(xmlIn);
				xmlOut="<?xml version=\"1.0\"?>"+separator;
				xmlOut+="<ChangeThumbnailMgrProperty_Output>"+separator;
				xmlOut+="<AdminOption>ChangeThumbnailMgrProperty</AdminOption>"+separator;
				if( status == 0){
					xmlOut += "<Status>0</Status>"+separator;
				}
				else{
					xmlOut += "<Status>-3002</Status>"+separator;
					xmlOut += "<Error>Faliure in updating the configuration file.</Error>"+separator;
				}
				xmlOut+="</ChangeThumbnailMgrProperty_Output>";
				writeXml(dataOut, xmlOut);
			}
			else {
				/****************************************************** running code for AdminOption:else condition **********************************/
				infoLogger.debug("running code for AdminOption:else condition");
				// Unknown options get Status -2; this reply has no wrapping output element, only
				// AdminOption, Status and Error after the declaration.
				xmlOut="<?xml version=\"1.0\"?>"+separator;
				xmlOut+="<AdminOption>"+objXml.getVal("AdminOption")+"</AdminOption>";
				xmlOut+="<Status>-2</Status>"+separator;
				xmlOut+="<Error>Service not supported.</Error>"+separator;
				writeXml(dataOut, xmlOut);
			}
		}
		catch(IOException e){
			exceptionLogger.debug("Exception in run method ",e);
		}
		finally{
			infoLogger.debug("running finally of InstantThumbnailGenerator");
			// Runs on every path, including Notify, which writes no reply, and after writeXml has
			// already closed the stream.
			try {
				sock.close();
			} catch (IOException e) {}
		}
		infoLogger.debug("finally of InstantThumbnailGenerator completed !!!");
	}
	
	/**
	 * Frame is a 4-byte big-endian length from writeInt followed by the bytes in the platform
	 * default charset; the length counts bytes, not chars, so multibyte text is framed correctly.
	 * Closing the DataOutputStream also closes the socket's output stream and with it the socket.
	 */
	private void writeXml(DataOutputStream dos,String xml){
		infoLogger.debug("writeXml() called in InstantThumbnailGenerator");
		try{
			byte []b=xml.getBytes();
			int iLength=b.length;
			dos.writeInt(iLength);
			dos.write(b, 0, b.length);
			dos.flush();
			dos.close();
		}
		catch(IOException ie){
			infoLogger.debug("IOException in writeXml() in InstantThumbnailGenerator");
			exceptionLogger.debug("IOException occured while fetching the page ",ie);
		}
		infoLogger.debug("writeXml() returns in InstantThumbnailGenerator");
	}
	
	/**
	 * Mirrors writeXml: four length bytes read one by one, then exactly that many bytes via
	 * readFully, which blocks until all arrive or throws EOFException. Only the copy with the
	 * password tag removed is logged; the unmodified text is returned.
	 */
	private String readXml() throws IOException{
		infoLogger.debug("readXml() called in InstantThumbnailGenerator");
		String xmlIn=null;
		InputStream is=sock.getInputStream();
		byte []b=new byte[4];
		//read 4 bytes
		for(int i=0;i<4;i++)
			b[i]=(byte)(is.read());
		int iLength=getInt(b);  //convert byte array to integer
		//get bytes
		b=new byte[iLength];
		new DataInputStream(is).readFully(b);
		xmlIn=new String(b);
		String xml = EWInputXML.removePasswordTag(xmlIn);
		xmlLogger.info(xml);
		infoLogger.debug("readXml() returns in InstantThumbnailGenerator");
		return xmlIn;
	}
	
	// big-endian: b[0] is the most significant byte
	private int getInt(byte b[]) {
		infoLogger.debug("getInt() called in InstantThumbnailGenerator");
		int    n4, n3, n2, n1;
   		// Masking with 0xFF stops sign extension, e.g. byte 0x80 would otherwise become -128 and
   		// set every high bit; bytes 00 00 01 2C give 300.
   		n4 = ( b[0] & 0xFF) << 24;
   		n3 = ( b[1] & 0xFF) << 16;
   		n2 = ( b[2] & 0xFF) << 8;
   		n1 =   b[3] & 0xFF;
   		infoLogger.debug("getInt() returns in InstantThumbnailGenerator");
   		return (n1 | n2 | n3 | n4);
	}
	
	/**
	 * Copies request values into fields for the later fetch and store calls, and throws if
	 * required values are empty, which generateThumbnail's catch logs.
	 */
	private void extractDocumentData(EWXmlResponse objXml) throws Exception {
		infoLogger.debug("extractDocumentData() called in InstantThumbnailGenerator");
		cabinetName=objXml.getVal("CabinetName");
		jtsIp=objXml.getVal("JtsIP");
		jtsPort=objXml.getVal("JtsPort");
		imageServerIp=objXml.getVal("ImageServerIp");
		imageServerPort=objXml.getVal("ImageServerPort");
		docId=objXml.getVal("DocumentIndex");
		ISIndex=objXml.getVal("ISIndex");
		// ISIndex is "img#vol" or "img#vol#": "12#3#" gives imgIndex "12" and volIndex "3", and so
		// does "12#3"; without any '#', substring(0,-1) throws and ends the request.
		imgIndex = ISIndex.substring(0,ISIndex.indexOf('#'));
		if(ISIndex.endsWith("#")){
			volIndex = ISIndex.substring(ISIndex.indexOf('#')+1,ISIndex.lastIndexOf('#'));
		}
		else{
			volIndex = ISIndex.substring(ISIndex.indexOf('#')+1);
		}
		ext=objXml.getVal("CreatedByAppName");
		docType=objXml.getVal("DocType");
		docName=objXml.getVal("DocumentName");
		user=objXml.getVal("user");
		password=objXml.getVal("password");
		
		try{
			// An unparsable NoOfPages leaves noOfPages at its previous value, 0 on a fresh
			// instance, which the check below then rejects.
			noOfPages=Integer.parseInt(objXml.getVal("NoOfPages"));
		}
		catch(NumberFormatException n){
			exceptionLogger.debug("Exception in extractDocumentData method, Number of Pages given is Invalid ",n);
		}
		// Only these fields are checked; image server address, port and password may be empty
		// here.
		if(cabinetName.equals("") || jtsIp.equals("") || jtsPort.equals("") || docId.equals("") || ISIndex.equals("") || ext.equals("") || docType.equals("") || docName.equals("") ||noOfPages==0 || user.equals("")){
			infoLogger.info("Error : Invalid/Incomplete document information(extractDocumentData)");
			throw new Exception("Error : Invalid/Incomplete document information");
		}
		infoLogger.debug("extractDocumentData() returns in InstantThumbnailGenerator");
	}
	
	/**
	 * Writes the fetched content to temp/<cabinet>_<img>_<vol>_<millis> under the working
	 * directory and returns that file. For tif or tiff only the requested page is fetched,
	 * buffered in memory and copied to the file; other types are fetched whole regardless of page.
	 * Any failure leaves the returned file deleted, so its length() is 0 and callers skip it.
	 */
	public File getDocument(String cabinet, String dmsIP, String dmsPort, String doc_Id, String volId,String imgId,String docName, String docType, String docExt,int page) throws IOException {
		infoLogger.debug("getDocument() starts in InstantThumbnailGenerator");
		File fPageFile = null;
		FileOutputStream os=null;
		ByteArrayOutputStream stream=null;
		boolean fetched = false;
		try {
			infoLogger.debug("creating temp file...");
			File temp = new File(System.getProperty("user.dir")+File.separator+"temp");
			// mkdir's result is ignored; when the folder already exists it simply returns false.
			temp.mkdir();
			// The millisecond suffix keeps the name distinct from the files of earlier calls.
			fPageFile = new File(temp, cabinet+"_"+imgId+"_"+volId+"_"+System.currentTimeMillis());
			infoLogger.debug("temp file created !!!");
			os=new FileOutputStream(fPageFile);
			JPDBString sError= new JPDBString();
			
			if(!(docExt.equalsIgnoreCase("tif") || docExt.equalsIgnoreCase("tiff"))){
				infoLogger.debug("in getDocument() of InstantThumbnailGenerator, CPISDocumentTxn.GetDocInFile_MT called for non-tif");
				// volId, imgId and dmsPort are parsed here, so a non-numeric value raises
				// NumberFormatException, caught below.
				CPISDocumentTxn.GetDocInFile_MT(null, dmsIP, Short.parseShort(dmsPort), cabinet, (short)1, new Short(volId), new Integer(imgId), null, os,sError);
				infoLogger.debug("finished CPISDocumentTxn.GetDocInFile_MT called for tif");
			}
			else{
				stream = new ByteArrayOutputStream();
				infoLogger.debug("in getDocument() of InstantThumbnailGenerator, CPISDocumentTxn.GetPage_MT called for tif");
				// page is 1-based as passed by generateThumbnail's loop.
				CPISDocumentTxn.GetPage_MT(null, dmsIP, Short.parseShort(dmsPort), cabinet, (short)1, new Short(volId), new Integer(imgId), null, page, stream);
				stream.writeTo(os);
				stream.close();
				infoLogger.debug("finished CPISDocumentTxn.GetPage_MT called for tif");
			}
			os.flush();
			// Set only after the flush, so any exception before it leads to the file being deleted
			// below.
			fetched = true;
		}
		catch(UnknownHostException e) {
			exceptionLogger.debug("getDocument error", e);
			infoLogger.debug("Error while fetching document from SMS :" + e.getMessage() + separator);
		}catch(JPISException e){
			exceptionLogger.debug("getDocument error", e);
			infoLogger.debug("Error while fetching document from SMS :" + e.getMessage() + separator);
		}catch(java.io.IOException e){
			exceptionLogger.debug("getDocument error", e);
			infoLogger.debug("Error while fetching document from SMS :" + e.getMessage() + separator);
		}
		catch(java.lang.NumberFormatException e){
			exceptionLogger.debug("getDocument error", e);
			infoLogger.debug("Error while fetching document from SMS :" + e.getMessage() + separator);
		}catch(Exception e){
			exceptionLogger.debug("getDocument error", e);
			infoLogger.debug("Error while fetching document from SMS :" + e.getMessage() + separator);
		}catch(OutOfMemoryError e){
			exceptionLogger.debug("",e);
			infoLogger.debug("Out of memory error From Thumbnail Service");
			try{
				Thread.sleep(2000);
				isOutOfMemoryError = true;
			}
			catch(InterruptedException ie){
				infoLogger.debug("Thread interrupted while sleep after OutOfMemoryError");
			}
		}
		finally{
			infoLogger.debug("inside finally block of getDocument() in InstantThumbnailGenerator");
			try{
				// The stream is closed before the delete below, so the file handle is released
				// first.
				os.close();
			}
			catch(Exception e){}
			infoLogger.debug("finally block completed in getDocument() in InstantThumbnailGenerator");
		}
		// A failed fetch leaves no file, so what it had written is not taken for the document.
		if(!fetched)
			fPageFile.delete();
		infoLogger.debug("getDocument() returns in InstantThumbnailGenerator");
		return fPageFile;
	}
	
	/**
	 * Decodes the temp file, scales it to fit 150 pixels on its longer side, encodes it as JPEG
	 * and stores it through setThumbnail. jpg and gif go straight to the AWT toolkit; tif or tiff
	 * first tries the embedded JPEG data from Tif6.isTifJpegCompressed, and any other type, or a
	 * tif without that data, is decoded by NIPLJ.
	 */
	private void generateAndStoreImageThumbnail(int pageNo) {
		infoLogger.debug("generateAndStoreImageThumbnail() starts in InstantThumbnailGenerator");
		infoLogger.debug("pageNum  :  "+pageNo);
		RandomInputStreamSource imageSrc=null;
		Image img = null;
		Panel imgObs = null;
		MediaTracker mTracker = null;
		NG_ImageProducer awtCompatibleImage = null;
		NG_BufferedImage ngBufferedImage = null;
		DecodeParam decodeParam = null;
		byte bytArray[] = null;
		ByteArrayOutputStream baos = null;
		try{
			decodeParam = new DecodeParam(1,0);
			baos = new ByteArrayOutputStream();
			imgObs = new Panel();
			if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("gif")) {
				img = Toolkit.getDefaultToolkit().getImage(tempFile.getAbsolutePath());
			}
			else {
				imageSrc = new RandomInputStreamSource(tempFile.getAbsolutePath());
				if (ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("tiff")) {
					try{
						bytArray=Tif6.isTifJpegCompressed(imageSrc.getStream(),1);
					}catch(Exception e2){}
					// A null array means the check found no JPEG data or threw, so the generic
					// NIPLJ decode below is used.
					if (bytArray != null) {
						img = Toolkit.getDefaultToolkit().createImage(bytArray);
					}
				}
				if (img == null) {
					img = NIPLJ.decodeToImage(imageSrc, decodeParam);
				}
			}

			ngBufferedImage = new NG_BufferedImage();
			ngBufferedImage.FillInImage(img, false);
			
			// MediaTracker needs a Component, and the Panel serves only as that observer;
			// waitForAll blocks until the image is loaded or failed, so the sizes read below are
			// known, and errors are only logged.
			mTracker = new MediaTracker(imgObs);
			mTracker.addImage(img, 0);
			mTracker.waitForAll();
			if (mTracker.isErrorAny()) infoLogger.debug("Error in Media Tracker");
			
			double thumbnailSize=150;
			double imgHeight=img.getHeight(imgObs);
			double imgwidth=img.getWidth(imgObs);
			// Aspect ratio is kept: 1000 wide by 2000 high gives 75 by 150; 3000 by 1000 gives 150
			// by 50; 400 by 400 takes the else branch and gives 150 by 150; images with both sides
			// at most 150 keep their size.
			if (imgHeight > imgwidth && imgHeight > thumbnailSize) {
				imgwidth = (thumbnailSize / imgHeight) * imgwidth;
				imgHeight = thumbnailSize;
			}
			else if (imgwidth > thumbnailSize) {
				imgHeight = (thumbnailSize / imgwidth) * imgHeight;
				imgwidth = thumbnailSize;
			}
			
			infoLogger.debug("calling NG_ImageProducer in generateAndStoreImageThumbnail() in InstantThumbnailGenerator");
			// The source rectangle is the whole decoded image and the target is the scaled size
			// worked out above.
			awtCompatibleImage=new NG_ImageProducer(ngBufferedImage, new java.awt.Rectangle(ngBufferedImage.ImageDimension), new java.awt.Rectangle(0, 0, (int)imgwidth, (int)imgHeight), 1);
			Image thumbImg = Toolkit.getDefaultToolkit().createImage(awtCompatibleImage);
			infoLogger.debug("compressing jpeg...");
			JpegEncoder encoder = new JpegEncoder(thumbImg, 100, baos);
			encoder.Compress();
			// ISO-8859-1 maps each byte to exactly one char, so setThumbnail can recover the same
			// bytes with getBytes("8859_1").
			thumbnailBuffer = baos.toString("8859_1");
			infoLogger.debug("setting thumbnail...");
			setThumbnail(pageNo);
			infoLogger.debug("thumbnail generated");
		}
		catch(Exception e){
			exceptionLogger.debug("getDocument error", e);
			infoLogger.debug("Error in generating image thumbnail for document index " + docId + " : " + e.getMessage() + separator);
		}
		catch(OutOfMemoryError e){
			exceptionLogger.debug("",e);
			infoLogger.debug("Out of memory error From Thumbnail Service");
			try{
				Thread.sleep(2000);
				isOutOfMemoryError = true;
			}
			catch(InterruptedException ie){
				infoLogger.debug("Thread interrupted while sleep after OutOfMemoryError");
				exceptionLogger.debug("Thread interrupted", ie);
			}
		}
		finally{
			// Clears each reference, releases the NIPLJ decoder and requests finalization so this
			// page's memory can be reclaimed before the next page is decoded.
			infoLogger.debug("inside finally block of generateAndStoreImageThumbnail() in InstantThumbnailGenerator");
			try{
				if(imageSrc!=null) imageSrc.getStream().close();
			}catch(IOException ioe){
				exceptionLogger.debug("IOException in finally",ioe);
				infoLogger.debug("IOException in finally block in InstantThumbnailManager");
			}
			if(mTracker!=null) mTracker.removeImage(img);
			mTracker = null;
			img = null;
			thumbnailBuffer = null;
			bytArray = null;
			baos = null;
			try{
			    ngBufferedImage.finalize();
			}catch(Throwable t){
				exceptionLogger.debug("getDocument error", t);
			    infoLogger.debug("In the finally of generate and store image. The Error is "+t.getMessage());
			}
			if(ngBufferedImage!=null) ngBufferedImage.DataBuffer = null;
			ngBufferedImage = null;
			imageSrc = null;
			decodeParam = null;
			awtCompatibleImage = null;

			NIPLJ.destroyDecoder();

			System.runFinalization();
			infoLogger.debug("finally block completes for generateAndStoreImageThumbnail() in InstantThumbnailGenerator");
		}
		infoLogger.debug("generateAndStoreImageThumbnail() returns in InstantThumbnailGenerator");
	}
	
	
	/**
	 * Reads the whole temp file into a buffer sized from its length, lets
	 * EWIpConversions.getThumbnail write the thumbnail into os, and stores it under the given page
	 * number. Exceptions and OutOfMemoryError are handled the same way as in the image path.
	 */
	private void generateAndStoreNonImageThumbnail(int pageNo) {
		infoLogger.debug("generateAndStoreNonImageThumbnail() starts in InstantThumbnailGenerator");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte buffer[] = new byte[(int)tempFile.length()];
		FileInputStream f=null;
		try{
			EWIpConversions co=new EWIpConversions();
			infoLogger.debug("reading temp file...");
			f=new FileInputStream(tempFile);
			f.read(buffer);
			f.close();
			co.getThumbnail(buffer,os);
			infoLogger.debug("setting thumbnail...");
			thumbnailBuffer = os.toString("8859_1");
			setThumbnail(pageNo);
			infoLogger.debug("thumbnail is set");
		}
		catch(Exception e){
			exceptionLogger.debug("getDocument error", e);
			infoLogger.debug("Error in generating thumbnail for document index " + docId + " : " + e.getMessage() + separator);
		}
		catch(OutOfMemoryError e){
			exceptionLogger.debug("",e);
			infoLogger.debug("Out of memory error From Thumbnail Service");
			try{
				Thread.sleep(2000);
				isOutOfMemoryError = true;
			}catch(InterruptedException ie){
				infoLogger.debug("Thread interrupted while sleep after OutOfMemoryError");
				exceptionLogger.debug("Thread interrupted ", ie);
			}
		}
	}
	
	/**
	 * When the cabinet encoding is not 8859_1, including when it is null, the buffer is turned
	 * back into bytes and re-encoded with EncodeImage before the set-thumbnail XML is built with
	 * the session id from connectCabinet. The count rises whenever execute returns without
	 * throwing; exceptions are only logged.
	 */
	private void setThumbnail(int pageNo){
		String xml = "";
		try{
			if (!"8859_1".equalsIgnoreCase(encoding)) {
				thumbnailBuffer = EncodeImage.encodeImageData(thumbnailBuffer.getBytes("8859_1")).toString();
			}
			xml = EWInputXML.getSetThumbNailXML(cabinetName, userDbId, docId, pageNo, thumbnailBuffer);
			EWInputXML.execute(xml, jtsIp, Integer.parseInt(jtsPort), encoding);
			noOfThumbnailsStored++;
		}
		catch(Exception e){
			exceptionLogger.debug("getDocument error", e);
			infoLogger.debug("Error while storing the thumbnail:"+e.getMessage()+separator);
		}		
	}
	
	/**
	 * Scans the cabinet entries of the loaded ini XML and takes the first whose trimmed name
	 * matches case-insensitively, replacing the user and password taken from the request. With
	 * [SCHEDULER] encrypt set to TRUE, the stored password is decoded in two layers, EncodeImage
	 * first and DISSecurity second. Returns 0 when found, -1 otherwise.
	 */
	private int readIni(String cabName) {
		infoLogger.debug("readIni() starts in InstantThumbnailGenerator");
		EWXmlList xmlList;
		boolean cabExists = false;
		xmlList = EWUtility.iniXml.createList("cabinets", "cabinet");
		xmlList.reInitialize();
		while (xmlList.hasMoreElements()) {
			if (xmlList.getVal("cabinetname").trim().equalsIgnoreCase(cabName)) {
				cabExists = true;
				user = xmlList.getVal("user");
				password = xmlList.getVal("password");
				encoding = xmlList.getVal("encoding");
				if(EWUtility.getIniValue("[SCHEDULER]","encrypt").equalsIgnoreCase("TRUE")) {
					try {
						password  =  new String(EncodeImage.decodeImageData(password), "8859_1");
						password  =  DISSecurity.decode(password);
					}catch(UnsupportedEncodingException e) {
						exceptionLogger.debug("In readIni method, ", e);
						infoLogger.debug("unsupported exception");
					}
				}
				break;
			}
			xmlList.skip();
		}
		infoLogger.debug("readIni() returns in InstantThumbnailGenerator");
		return ((cabExists == true) ? 0 : -1);
	}
	
	/**
	 * Order matters: readIni must supply the password before ValidateUserDbId sends it. A cached
	 * session id that still validates is reused; otherwise a new connect call fetches one and
	 * writes it to the cache. Either response is then parsed for the image service address.
	 * Returns false when the cabinet is not in the ini or any step throws.
	 */
	private boolean connectCabinet() {
		infoLogger.debug("connectCabinet() starts in InstantThumbnailGenerator");
		String connectOut = "";
		String strUserDbId = "";
		
		// get the user name and password for this cabinet
		if (-1 == readIni(cab.getCabinetName())) {
			return false;
		}
		
		// Returns either the validation response XML or "-1"; in the first case that response, not
		// a connect reply, is parsed below.
		String tempStr = ValidateUserDbId(cab.getCabinetName(), cab.getJtsIp() + "", cab.getJtsPort() + "");
		connectOut = tempStr;
		EWXmlResponse objEWXMLUtility = null;
		try {
			if (tempStr.equalsIgnoreCase("-1")) {
				connectOut = EWInputXML.execute(EWInputXML.getConnectCabinetXml(cab.getCabinetName(), user, password, "S"), cab.getJtsIp(), cab.getJtsPort(), cab.getCabinetEncoding());
			}
			objEWXMLUtility = new EWXmlResponse(connectOut);

			if (tempStr.equalsIgnoreCase("-1")) {
				userDbId = objEWXMLUtility.getVal("UserDBId");
			}
			 
			Properties properties = new Properties();
			// Only after a fresh login: existing entries are loaded first so other cabinets' ids
			// survive, this key is replaced, and the whole file is rewritten.
			if (tempStr.equalsIgnoreCase("-1")) {
				try {
					if (fUserDbId.isFile() && fUserDbId.exists()) {
						FileInputStream fis = new FileInputStream(fUserDbId);
						
						try {
							properties.load(fis);
						}
						finally {
							fis.close();
						}
					}
					else {
						fUserDbId.createNewFile();
					}
					FileOutputStream fos = new FileOutputStream(fUserDbId);
					try {
						properties.setProperty(cab.getCabinetName() + "#" + cab.getJtsIp() + "#" + cab.getJtsPort(), DISSecurity.encode(userDbId));
						
						properties.store(fos, "Thumbnail Manager Ini --- System File: Do not alter.");
					}
					finally {
						fos.close();
					}
				}
				catch (Exception eg) {
					exceptionLogger.debug("In connectCabinet method, ", eg);
				}
			}

			// DBName is split on '#': "a#host#4000#b" drops "a", takes "host" as ip and 4000 as
			// port. Fewer than three '#' make indexOf return -1 and substring throw, so the method
			// returns false; with several Image services the last one wins.
			EWXmlList xmlList = objEWXMLUtility.createList("Services", "Service");
			xmlList.reInitialize();
			while (xmlList.hasMoreElements()) {
				if (xmlList.getVal("ServiceType").equals("Image")) {
					String token=xmlList.getVal("DBName");
					token = token.substring(token.indexOf("#") + 1);
					cab.setImgSvrIp(token.substring(0, token.indexOf("#")));
					token = token.substring(token.indexOf("#") + 1);
					cab.setImgSvrPort(Integer.parseInt(token.substring(0, token.indexOf("#"))));
				}
				xmlList.skip();
			}
		}catch (Exception e) {
			exceptionLogger.debug("In connectCabinet method, ", e);
			infoLogger.debug("Error in connecting to " + cab.getCabinetName() + "@" + cab.getJtsIp() + ":" + cab.getJtsPort() + " " + e.getMessage());
			infoLogger.debug("connectCabinet() returns after exception in InstantThumbnailGenerator");
			return false;
		}
		infoLogger.debug("connectCabinet() returns in InstantThumbnailGenerator");
		return true;
	}
	
	/**
	 * Reads the cache file, decodes the id stored under "cabName#jtsIP#jtsPort" and checks it with
	 * an NGOValidateUserForSession call using the password from readIni. Status 0 stores the id in
	 * the field and returns the response; a missing file, empty id, failed call or other status
	 * returns "-1".
	 */
	private String ValidateUserDbId(String cabName, String jtsIP, String jtsPort){
		infoLogger.debug("ValidateUserDbId() starts in InstantThumbnailGenerator");
		String userDbId = "";
		boolean flag = false;
		String validateOutput = "";
		Properties properties = new Properties();
		try {
			if (fUserDbId.isFile() && fUserDbId.exists()) {
				FileInputStream fis = new FileInputStream(fUserDbId);
				
				flag = true;
				try {
					properties.load(fis);
				}
				finally {
					fis.close();
				}
			}
		}
		catch (Exception ex) {
			exceptionLogger.debug("In ValidateUserDbId method, ", ex);
			infoLogger.debug("In ValidateUserDbId method, error reading mime");
		}
		if(flag){
			userDbId = DISSecurity.decode(properties.getProperty(cabName + "#" + jtsIP+ "#" + jtsPort));
			if(userDbId != null && !userDbId.equalsIgnoreCase("")){
				String validateUserForSession = "<?xml version='1.0'?><NGOValidateUserForSession_Input><Option>NGOValidateUserForSession</Option><CabinetName>" + cabName + "</CabinetName><UserDBId>" + userDbId + "</UserDBId><Password>" + password + "</Password></NGOValidateUserForSession_Input>";
				try {
					validateOutput = EWInputXML.execute(validateUserForSession, jtsIP, Integer.parseInt(jtsPort));
				}
				catch (Exception e) {
					exceptionLogger.debug("In ValidateUserDbId method ValidateUserForSession execution, ", e);
					infoLogger.debug("ValidateUserDbId() returns after exception in InstantThumbnailGenerator");
					return "-1";
				}
				EWXmlResponse objEWXMLUtility = new EWXmlResponse(validateOutput);
				String strStatus = objEWXMLUtility.getVal("Status");
				if (strStatus.equalsIgnoreCase("0"))
				{
					this.userDbId = userDbId;
					infoLogger.debug("ValidateUserDbId() returns when strStatus == 0 in InstantThumbnailGenerator");
					return validateOutput;	
				}
				else{
					infoLogger.debug("ValidateUserDbId() returns when strStatus != 0 in InstantThumbnailGenerator");
					return "-1";
				}
			}
			else{
				infoLogger.debug("ValidateUserDbId() returns when strUserDbId is null or empty in InstantThumbnailGenerator");
				return "-1";
			}
		}
		else{
			infoLogger.debug("ValidateUserDbId() returns when flag == false in InstantThumbnailGenerator");
			return "-1";
		}
	}
	
	/**
	 * Runs in order: extract the request data, read the notification settings, connect to the
	 * cabinet, fetch and thumbnail each page, then set the document property. Exceptions are
	 * logged, and the finally block removes the last temp file.
	 */
	public void generateThumbnail(EWXmlResponse objXml) {
		infoLogger.debug("generateThumbnail() starts in InstantThumbnailGenerator");
		int pages = 0;
		try{
			extractDocumentData(objXml);
			if (EWUtility.getIniValue("[NOTIFICATION SINK]","generatelog").equals("true")) {
				generateLog = true;
			}
			else {
				generateLog = false;
			}
			try {
				maxPages = Integer.parseInt(EWUtility.getIniValue("[NOTIFICATION SINK]","maxpages"));
			} catch (NumberFormatException n) {
				exceptionLogger.debug("generateThumbnail error", n);
				infoLogger.debug("Incorrect value specified for \"maxpages\". Using default for maxpages=5\r\n\r\n");
				// An unparsable maxpages falls back to 1 page.
				maxPages = 1;
			}
			// The smaller of the two counts is used: maxpages 5 on a 12-page document gives 5, on
			// a 3-page document gives 3.
			pages = (maxPages > noOfPages) ? noOfPages : maxPages;
			noOfThumbnailsStored = 0;
			if (!connectCabinet()) {
				return;
			}
			if (docType.equalsIgnoreCase("I")) {	//For Image Documents
				if(noOfPages>0){
					int pageNo, retriedPage = 0;
					// Retry: on OutOfMemoryError, pageNo is decremented so the loop's increment
					// repeats it; retriedPage stops a second retry. E.g. a failure on page 2 sets
					// retriedPage to 2 and reruns page 2; a second failure there moves on to page
					// 3.
					for (pageNo = 1; pageNo <= pages; pageNo++) {
						// Interrupt checks between steps end the method without setting the
						// document property; the finally block still deletes the temp file.
						if(isInterrupted()) return;
						tempFile = getDocument(cabinetName, imageServerIp, imageServerPort, docId, volIndex,imgIndex, docName, docType, ext, pageNo);
						// retry the same page once after an OutOfMemoryError
						if(isOutOfMemoryError){
							if(retriedPage != pageNo){
								retriedPage = pageNo;
								pageNo--;
							}
							isOutOfMemoryError = false;
						}
						if(isInterrupted()) {
							tempFile.delete();
							return;
						}
						// A length of 0 means the fetch failed and the file was deleted, or the
						// content was empty, so no thumbnail is attempted.
						if (tempFile.length() > 0)	{
							generateAndStoreImageThumbnail(pageNo);
							if(isOutOfMemoryError){
								if(retriedPage != pageNo){
									retriedPage = pageNo;
									pageNo--;
								}
								isOutOfMemoryError = false;
							}
						}
						tempFile.delete();
					}
					// True only when the loop covered every page, that is maxPages at least
					// noOfPages; a 12-page document capped at 5 ends at 6, not 13, so its property
					// is left unchanged. "Y" is sent when at least one thumbnail was stored, "X"
					// when none was.
					if (pageNo == noOfPages + 1) {
						if (noOfThumbnailsStored == 0) {
							changeDocumentProperty("X");
						}
						else {
							changeDocumentProperty("Y");
						}
					}
				}
			}else{					//For Non Image Documents
				if(noOfPages>=0){
					// Because extractDocumentData rejects 0 pages, i is 1 here; a negative page
					// count skips this block entirely and the document is then marked "X".
					int i = (noOfPages==0)?0:1;
					if(isInterrupted()) return;
					tempFile = getDocument(cabinetName, imageServerIp, imageServerPort, docId, volIndex,imgIndex, docName, docType, ext, 1);
					if(isInterrupted()) {
						tempFile.delete();
						return;
					}
					if (tempFile.length() > 0)	{
						generateAndStoreNonImageThumbnail(i);
					}
					tempFile.delete();					
				}
				// Unlike the image branch, the property is set here even when nothing was fetched.
				if (noOfThumbnailsStored == 0) {
					changeDocumentProperty("X");
				}
				else {
					changeDocumentProperty("Y");
				}
			}
		} catch (Exception e) {
			exceptionLogger.debug("generateThumbnail error", e);
			infoLogger.debug("Error while deleting temp file :"+e.getMessage()+separator);
		}
		finally {
			try {
				// When the method fails before any fetch, tempFile is still null, and the
				// resulting NullPointerException is caught and logged below.
				tempFile.delete();
			}
			catch(Exception e){
				infoLogger.debug("Exception while deleting temp file in finally");
				exceptionLogger.debug("Exception while deleting temp file in finally", e);
			}
		}
		infoLogger.debug("generateThumbnail() returns in InstantThumbnailGenerator");
	}
	
	/**
	 * Sends the property value with the cabinet encoding from readIni and the session id from
	 * connectCabinet; failures are only logged and the caller is not told.
	 */
	private void changeDocumentProperty(String autoGenerateProperty) {
		infoLogger.debug("changeDocumentProperty() starts in InstantThumbnailGenerator");
		String input = EWInputXML.getChangeDocumentPropertyXML(cabinetName, userDbId, docId, autoGenerateProperty);
		try{
			EWInputXML.execute(input, jtsIp, Integer.parseInt(jtsPort), encoding);
		}
		catch(Exception e){
			exceptionLogger.debug("changeDocumentProperty error", e);
		}
		infoLogger.debug("changeDocumentProperty() returns in InstantThumbnailGenerator");
	}
}
