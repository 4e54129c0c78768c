package com.garlevel.thumbnailmanager;

import Jdts.Client.JtsConnection;

import com.garlevel.niplj.NIPLJ;
import com.garlevel.niplj.codec.DecodeParam;
import com.garlevel.niplj.fileformat.Tif6;
import com.garlevel.niplj.generic.NG_BufferedImage;
import com.garlevel.niplj.io.RandomInputStreamSource;
import com.garlevel.niplj.operations.NG_ImageProducer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import unnamed.JpegEncoder;

/**
 * The ThumbNailGenerator class represents an engine which generates and stores
 * document thumbnails in the database of a specified cabinet
 */
public class ThumbNailGenerator implements Runnable {
    /**
     * Represents the current state of this generation engine
     */
    public static final int IDLE = 0;
    /**
     * Represents the current state of this generation engine
     */
    public static final int NORMAL = 1;
    /**
     * Represents the current state of this generation engine
     */
    public static final int INSTANT = 2;
    /**
     * Represents the current state of this generation engine
     */
    public static final int ERRORED = 3;
    private static Logger infoLogger = LoggingConfiguration.getInfoLog();
    /**
     * Represents no limit
     */
    public static final int NO_THREAD_LIMIT = Integer.MAX_VALUE;
    /**
     * Represents maximum pages in a document
     */
    public static final int ALL_PAGES = Integer.MAX_VALUE;
    private CabinetInfo cab;
    private int startPage;
    private int noOfThumbnailsToGenerate;
    private int noOfThumbnailsStored;
    private int maxThreadCount;
    private int documentFlag;

    /**
     * This is written by the caller's thread and read by the generator thread, so volatile lets
     * the identity check in run see a stop.
     */
    private volatile Thread worker;

    /**
     * Held for a whole run, so a replaced thread finishes before the next one connects.
     */
    private final Object runLock = new Object();

    private JtsConnection jtsConnect;
    private GetDocstream getDoc;
    private Vector folderList = new Vector();
    private FolderInfo dummy = new FolderInfo("", "0");
    private int state = IDLE;
    private String docType;
    private String docName;

    private String pullprintFlag;
    private String ext;
    private String userDBId;
    private String name;
    private String password;
    private String prevDocIndex;
    private String ISIndex;
    private String volIndex;
    private String imgIndex;
    private String thumbnailBuffer;
    private int noOfPages;
    private long waitTime;
    private MainView parent;
    private boolean isOutOfMemoryError = false;
    private final String separator = System.getProperty("line.separator");

    /**
     * Creates an instance of this class
     *
     * @param cab this is the cabinet for which the thumbnails are to be
     *            generated
     * @param maxThreadCount the maximum thread count
     * @param waitTime the wait time
     * @param maxDocLimit maximum no. of pages to be thumbnailed per document;
     *            a value of zero or less means no limit
     * @param flag "I" thumbnails image documents only, "N" non image
     *            documents only and "B" both; any other value thumbnails
     *            nothing
     */
    public ThumbNailGenerator(CabinetInfo cab, int maxThreadCount,  long waitTime,int maxDocLimit, String flag)
    {
        this.cab = cab;
        this.maxThreadCount = maxThreadCount;
        this.waitTime = waitTime;
        // A limit of zero or less becomes Integer.MAX_VALUE, so every page is thumbnailed. A limit
        // of 5 caps one pass at 5 pages per document.
        this.noOfThumbnailsToGenerate=maxDocLimit>0?maxDocLimit:NO_THREAD_LIMIT ;
        getDoc = new GetDocstream(this.cab);
        // A null flag throws here.
        if (flag.equalsIgnoreCase("I"))
            this.documentFlag=1;
        else if (flag.equalsIgnoreCase("N"))
            this.documentFlag=2; 
        else if(flag.equalsIgnoreCase("B"))
            this.documentFlag=0;                                  
        else
            this.documentFlag=3;
    }

    /**
     * Creates an instance of this class
     *
     * @param cab this is the cabinet for which the thumbnails are to be
     *            generated
     */
    public ThumbNailGenerator(CabinetInfo cab, int maxDocLimit)
    {
        this(cab, NO_THREAD_LIMIT, 0, maxDocLimit, "B");
    }

    /**
     * Creates an instance of this class
     *
     * @param cab this is the cabinet for which the thumbnails are to be
     *            generated
     */

    public ThumbNailGenerator(CabinetInfo cab)
    {
        this(cab, Integer.MAX_VALUE);
    }

    /**
     * Creates an instance of this class
     *
     * @param cab this is the cabinet for which the thumbnails are to be
     *            generated
     * @param parent this is the MainView that receives the progress messages
     */
    public ThumbNailGenerator(CabinetInfo cab, MainView parent)
    {
        this(cab);
        this.parent = parent;
    }

    /**
     * Starts the generator thread
     *
     * @param state : The state parameter specifies the type of document
     *            thumbnail generation. The permitted values for state is
     *            <code> NORMAL </code> or <code> INSTANT </code> . If state is
     *            <code> NORMAL </code> then the folder list is reset to the
     *            default folder before generation. Otherwise the folders set
     *            through setFolderList are thumbnailed
     * @param name this specifies the cabinet username for the cabinet for which
     *            the thumbnails are to be generated
     * @param password this specifies the cabinet userpassword for the cabinet
     *            for which the thumbnails are to be generated
     */
    public void startGeneration(int state, String name, String password) {
        // An ERRORED run leaves worker set, so passing ERRORED here clears it and lets a new
        // thread start. Otherwise the call is ignored while a worker exists.
        if (state == ERRORED)
            worker = null;
        if (worker == null) {
            this.state = state;
            this.name = name;
            this.password = password;
            if (this.state == NORMAL) {
                folderList.removeAllElements();
                folderList.addElement(dummy);
            }
            worker = new Thread(ThumbnailManager.thumbnailThreadGroup, this);
            worker.start();
        }
    }

    /**
     * Stops the generator thread. The thread would not stop immediately after
     * this method returns. After this method returns this object will be ready
     * to be used again
     */
    public void stopGeneration() {
        if (worker != null) {
            state = IDLE;
            Thread t = worker;
            // Clearing worker before interrupting makes the identity checks in run fail at the
            // next page or document. The interrupt alone is not enough, because the sleeps in run
            // swallow it.
            worker = null;
            t.interrupt();
        }

    }

    /**
     * Gets the current state of this generator thread
     *
     * @return the current state. It can be ERRORED or IDLE or NORMAL or INSTANT
     */
    public int getState() {
        return state;
    }

    private void setState(int status) {
        state = status;
    }

    private boolean connectCabinet() {
        if (parent != null) {
            parent.appendMessage("connecting to " + cab.getCabinetName() + "@"
                    + cab.getJtsIp() + ":" + cab.getJtsPort() + separator);
        }
        
        EWXmlList ewxmllist = null;
        String response = null;
        try {
            String xmlDataConnCab = EWInputXML.getConnectCabinetXml(cab
                    .getCabinetName(), name, password, "S");
            response = EWInputXML.execute(xmlDataConnCab, cab.getJtsIp(), cab
                    .getJtsPort());

            ewxmllist = (new EWXmlResponse(response)).createList("Services",
                    "Service");
            ewxmllist.reInitialize();
            // Every "Image" service overwrites the image server settings, so the last one wins.
            for (; ewxmllist.hasMoreElements();) {
                if (ewxmllist.getVal("ServiceType").equals("Image")) {
                    String dbparam = ewxmllist.getVal("DBName");
                    String imgServerIp = dbparam.substring(dbparam
                            .indexOf("#") + 1);
                    imgServerIp = imgServerIp.substring(0, imgServerIp
                            .indexOf("#"));
                    String tempPort = dbparam.substring(dbparam.indexOf("#") + 1);
                    cab.setImgSvrIp(imgServerIp);
                    tempPort = tempPort.substring(tempPort.indexOf("#") + 1);
                    cab.setImgSvrPort(Integer.parseInt(tempPort.substring(0,tempPort.indexOf("#"))));
                }
                ewxmllist.skip();
            }
            // The same response is parsed again for UserDBId, which every later request carries.
            userDBId = (new EWXmlResponse(response)).getVal("UserDBId");
            
        } catch (Exception e) {

            if (parent != null) {
                parent.appendMessage("Error in connecting to "
                        + cab.getCabinetName() + "@" + cab.getJtsIp() + ":"
                        + cab.getJtsPort() + " " + e.getMessage() + separator);
            } 
            return false;

        } 

        if (parent != null) {
            parent.appendMessage("connected to " + cab.getCabinetName() + "@"
                    + cab.getJtsIp() + ":" + cab.getJtsPort() + separator);
        }
       
        return true;

    }

    private void disconnectCabinet() {
        try {
            String xmlData = EWInputXML.getDisconnebtCabinetXML(cab
                    .getCabinetName(), userDBId);
            EWInputXML.execute(xmlData, cab.getJtsIp(), cab.getJtsPort());
        } catch (Exception e) {
            // errors during disconnect are ignored
        }

    }

    public void run() {
        synchronized (runLock) {
            runGeneration();
        }
    }

    private void runGeneration() {
        // If connecting fails, the thread ends and state stays as startGeneration set it.
        if (!connectCabinet())
            return;
      
        // The enumeration is bound to the current Vector, so setFolderList during a run does not
        // change this pass.
        Enumeration folderListElements = folderList.elements();
        // These objects are created once per run and reused for every page.
        DecodeParam par=new DecodeParam(1,0);
        ByteArrayOutputStream temp=new ByteArrayOutputStream();
        Panel panel = new Panel();
        int noOfRecords;
        boolean locked;
        boolean jtsServerError;
        MediaTracker mt=new MediaTracker(panel);
        while (folderListElements.hasMoreElements()) {
            FolderInfo folder = (FolderInfo) (folderListElements.nextElement());
            // prevDocIndex is the cursor for this folder. It starts at "0", initData replaces it
            // with each fetched document's index, and that index goes into the next fetch.
            prevDocIndex = "0";
            noOfRecords = 1;
            locked = false;
            jtsServerError = false;
            // noOfRecords becomes 0 only on EWException or IOException, which drops the rest of
            // this folder. The normal exit is the break on an empty fetch.
            while (noOfRecords != 0) {
                try {
                    // Stopping works by thread identity: once stopGeneration or a new start
                    // replaces worker, this thread unlocks, disconnects and returns.
                    if (Thread.currentThread() != worker)
                        throw new InterruptedException();
                    String xmlData = EWInputXML.getGetDocForThumbNailingXML(cab.getCabinetName(), userDBId,
                            prevDocIndex, folder.getFolderId());
                    String response = EWInputXML.execute(xmlData,cab.getJtsIp(), cab.getJtsPort(), cab.getCabinetEncoding());
                    EWXmlResponse xmlResp = new EWXmlResponse(response);
                    if (xmlResp.getVal("NoOfRecordsFetched").equals("0") ||xmlResp.getVal("NoOfRecordsFetched").equals(""))
                        break;
                    initData(xmlResp);
                    // skip documents not matching the requested document type
                    if ( (documentFlag==1 && docType.equalsIgnoreCase("N"))|| (documentFlag==2 && docType.equalsIgnoreCase("I"))|| (documentFlag==3 ))
                        continue; 
                    // The lock is taken before any page is fetched. The finally block below
                    // releases it on every path out of this iteration.
                    setLock("Y");
                    locked=true;
                    // This counts per document and decides between "X" and "Y".
                    noOfThumbnailsStored=0;
                    if (docType.equalsIgnoreCase("I"))                            
                    {
                        // Image documents with no pages are flagged "X" without fetching anything.
                        if (noOfPages <= 0) {

                            changeDocumentProperty("X");
                        } else {
                            int index = 0;
                            boolean retried = false;
                            // Pages start at NextPage from the response, so a document can be
                            // continued where an earlier pass stopped.
                            for (; (startPage + index) <= noOfPages && index < noOfThumbnailsToGenerate; index++) {
                                if (Thread.currentThread() != worker)
                                    throw new InterruptedException();
                                File file = getDoc.getDocument(prevDocIndex,
                                        volIndex, imgIndex, docName, docType,
                                        ext, startPage + index);
                                // Raised only while a fetched page is being processed. If anything
                                // escapes between here and the reset below, the finally block
                                // marks this generator ERRORED, flags the document "X", unlocks it
                                // and disconnects.
                                jtsServerError = true;
                                // An empty file yields no thumbnail and no pause, but it is still
                                // deleted.
                                if (file.length() > 0) {
                                    generateAndStoreImageThumbnail(file,
                                            startPage + index, temp,par,
                                            mt,panel);

                                    // retry the same page after an out of memory error
                                    if(isOutOfMemoryError && !retried)
                                    {
                                        // Stepping back makes the loop retry the same page. A
                                        // page is retried at most once.
                                        index--;
                                        retried = true;
                                    }
                                    else
                                    {
                                        retried = false;
                                    }
                                    isOutOfMemoryError=false;
                                    try {
                                        // This pause follows every non-empty page. An interrupt
                                        // here is ignored, and the stop is noticed at the next
                                        // identity check.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException ie) {
                                        // do nothing
                                    }
                                }

                                jtsServerError = false;
                                file.delete();
                            }

                            // The property changes only when the loop passed the last page. For
                            // startPage 3, 10 pages and a limit of 5, pages 3 to 7 are done, 3+5=8
                            // is not 11, and the property is left unchanged.
                            if ((startPage + index) == noOfPages + 1) {
                                // "X" is used only when this pass started at page 1 and stored
                                // nothing. A pass that began midway is marked "Y" even if it
                                // stored nothing.
                                if(startPage==1 && noOfThumbnailsStored==0)
                                {
                                    changeDocumentProperty("X");
                                }
                                else
                                {
                                    changeDocumentProperty("Y");
                                }
                            }

                        }

                    } else {
                        // Non image documents fetch only page 1. startPage becomes 0 for a
                        // zero-page document and 1 otherwise. A negative page count fetches
                        // nothing and is flagged "X".
                        jtsServerError = false;
                        if (noOfPages >= 0) {
                            startPage = (noOfPages == 0) ? 0 : 1;
                            File file = getDoc.getDocument(prevDocIndex, volIndex, imgIndex,
                                    docName, docType, ext, 1);

                            if (file.length() > 0) {
                                generateAndStoreNonImageThumbnail(file,
                                        startPage);
                            }
                            file.delete();
                        }
                        if(noOfThumbnailsStored==0)
                        {
                            changeDocumentProperty("X");
                        }
                        else
                        {
                            changeDocumentProperty("Y");
                        }
                    }
                } catch (InterruptedException ie) {
                    if (parent != null) {
                        parent.appendMessage("Completed thumbnail generation for "
                                        + cab.getCabinetName()
                                        + "@"
                                        + cab.getJtsIp()
                                        + ":"
                                        + cab.getJtsPort()
                                        + " now returning" + separator);
                    }
                    if (locked) {
                        setLock("N");
                        locked = false;
                    }
                    disconnectCabinet();
                    return;
                } catch (EWException ewe) {
                    // On these errors generation moves on to the next folder without
                    // disconnecting.
                    noOfRecords = 0;
                } catch (IOException ioe) {
                    noOfRecords = 0;
                }                    
                finally
                {
                    // a page failed while being processed: mark the document and release it
                    if(jtsServerError)
                    {
                        state = ERRORED;
                        changeDocumentProperty("X");
                        setLock("N");
                        locked = false;
                        disconnectCabinet();
                    }
                    if(locked) 
                    {
                        setLock("N");
                        locked = false;
                    }
                }

            }
        }
        if (parent != null) {
            parent.appendMessage("Completed thumbnail generation for " + cab.getCabinetName() + "@" + cab.getJtsIp() + ":"
                            + cab.getJtsPort() + " now returning" + separator);
        }
        disconnectCabinet();
        setState(IDLE);       
        if (parent != null) {
            parent.updateMenu(this);
        }
    }

    /**
     * Checks whether a cabinet's ip, port and name are same as those of this
     * generation engine's cabinet
     *
     * @param ip this specifies the ip of the cabinet for which the thumbnails
     *            are to be generated
     * @param port this specifies the cabinet port for the cabinet for which the
     *            thumbnails are to be generated
     * @param cabinet this specifies the cabinet name for the cabinet for which
     *            the thumbnails are to be generated
     * @return true if ip, port and cabinet all match. false otherwise
     */
    public boolean isEqual(String ip, int port, String cabinet) {
        // The IP match is case sensitive and the cabinet name match is not. A null ip throws.
        if (ip.equals(cab.getJtsIp()) && port == cab.getJtsPort()
                && cabinet.equalsIgnoreCase(cab.getCabinetName()))
            return true;
        return false;
    }

    /**
     * Checks whether two objects contains same ip, port and cabinet name or not
     *
     * @param cabinet the cabinet object that is compared with this object
     * @return true if ip, port and cabinet all match. false otherwise
     */
    public boolean isEqual(CabinetInfo cabinet) {
        return isEqual(cabinet.getJtsIp(), cabinet.getJtsPort(), cabinet.getCabinetName());
    }

    /**
     * Gets the user db id in the cabinet
     *
     * @return the user db id
     */
    public String getUserDbId() {
        return userDBId;
    }

    /**
     * Gets the cabinet object for which this generator thread has been created
     *
     * @return the cabinet object
     */
    public CabinetInfo getCabinetInfoObject() {
        return cab;
    }

    /**
     * Sets the cabinet object for this generator thread
     *
     * @param cabinet the cabinet object for which thumbnails are to be
     *            generated
     */
    public void setCabinetInfoObject(CabinetInfo cabinet) {
        this.cab = cabinet;
    }

    /**
     * Sets the folder name and index for which thumbnails are to be generated
     *
     * @param folders a vector of FolderInfo objects specifying the folder
     *            infomation for which the Documents are to be thumbnailed
     */
    public void setFolderList(Vector folders) {
        // The caller's Vector is kept by reference, so a later NORMAL start empties it and adds
        // the default folder.
        folderList = folders;
    }

   

    /**
     * Manages the document locking while Generating Thumbnails
     *
     * @param flag : The permitted values for flag is 'Y' or 'N'. If flag is
     *            'Y' then the Document is locked for ThumbNail generation.
     *            Else if flag is 'N' then the Document Locking is released.
     */
    public void setLock(String flag) {
        // Lock errors are swallowed, so generation goes on even if locking or unlocking fails.
        String xmlData = EWInputXML.getProcessLocksXML(cab.getCabinetName(), userDBId,
                prevDocIndex, flag);
        try {
            EWInputXML.execute(xmlData, cab
                    .getJtsIp(), cab.getJtsPort());
        } catch (EWException ewe) {
            // do nothing
        } catch (IOException ioe) {
            // do nothing

        }

    }

    private void generateAndStoreImageThumbnail(File docBytes, int pageNo,
            ByteArrayOutputStream temp,DecodeParam par,MediaTracker mt, Panel panel)
    {

        if(parent!=null)
        {
            parent.appendMessage("Starting thumbnail generation for document index "+prevDocIndex+" in " + cab.getCabinetName() + "@"
                        + cab.getJtsIp() + ":" + cab.getJtsPort() + separator);
        }

        RandomInputStreamSource stream=null;
        RandomInputStreamSource tempStream=null;
        byte[] tempBarray=null;
        Image img=null;
        NG_BufferedImage nbi =null;
        try
        {
            // The buffer is shared across pages, so it must be emptied before each encode.
            temp.reset();
            stream=new RandomInputStreamSource(docBytes.getAbsolutePath());
            if(ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("tiff"))
            {
                try
                {      
                    // Any failure in this check is ignored, and the original file is decoded
                    // instead.
                    tempBarray=Tif6.isTifJpegCompressed(stream.getStream(),1);
                }
                catch(Exception e)
                {
                }
                if(tempBarray!=null)
                {
                    // The original stream is kept so the finally block can close it as well.
                    tempStream=stream;
                    stream= new RandomInputStreamSource(tempBarray);
                }
            }
            	         
            img=NIPLJ.decodeToImage(stream,par);
            nbi=new NG_BufferedImage();
            nbi.FillInImage(img,false);
            mt.addImage(img, 0);
            // AWT image dimensions are -1 until loading completes, so the tracker wait must come
            // before getHeight and getWidth.
            mt.waitForAll();
            // A 1200 high by 800 wide page becomes 150 by 100. A 300 by 300 page takes the width
            // branch and becomes 150 by 150. Pages with both sides at or below 150 keep their
            // size.
            double ini_height=150;                  
            double dh = img.getHeight(panel);
            double dw = img.getWidth(panel);            
            // scale the longer side down to at most 150 pixels
            if(dh>dw && dh>ini_height)
            {
                dw*= ini_height/dh;
                dh=ini_height;
            }
            else if(dw>ini_height)
            {
                dh*= ini_height/dw;
                dw=ini_height;
            }
            // The target size is truncated by the int casts, so 99.9 becomes 99.
            NG_ImageProducer im=new NG_ImageProducer(nbi,new Rectangle(nbi.ImageDimension),new Rectangle(0,0,(int)dw,(int)dh),1);
            Image subImage=Toolkit.getDefaultToolkit().createImage(im);
            JpegEncoder  jpege=new JpegEncoder(subImage,100,temp);
            jpege.Compress();                                                    
            // ISO-8859-1 maps each byte to exactly one char, so the JPEG bytes pass through the
            // XML string unchanged.
            thumbnailBuffer = temp.toString("8859_1");
            setThumbnail(pageNo);
        }
        catch (Exception e)
        {
            if (parent != null) {
                parent.appendMessage("error in generating thumbnail for document index "
                                + prevDocIndex
                                + " in "
                                + cab.getCabinetName()
                                + "@"
                                + cab.getJtsIp()
                                + ":"
                                + cab.getJtsPort() + separator);
            }
        }
        catch (OutOfMemoryError oome)
        {
            try 
            {
                Thread.sleep(2000);
                isOutOfMemoryError=true; 
            }
            catch(InterruptedException ie)
            { 
                if (infoLogger.isInfoEnabled())
                {
                    infoLogger.info("Thread interrupted while sleep after OutOfMemory error in ThumbnailGenerator");
                }
            }

        }
        finally
        {
            try
            {
                if(stream != null)
                {
                    stream.getStream().close();
                }
                if(tempStream != null)
                {
                    tempStream.getStream().close();
                }
            }
            catch(IOException ie)
            {
                //do nothing
            }
            mt.removeImage(img);
            // The buffer and image references are dropped after every page, whether it succeeded
            // or failed.
            thumbnailBuffer=null;
            img=null;
            if(nbi != null)
            {
                nbi.DataBuffer=null;
            }
            nbi=null;
            stream=null;
            tempBarray=null;
            tempStream=null;
            // The decoder is torn down after each page, so the next page starts a fresh one.
            NIPLJ.destroyDecoder();
        }
    }

    private void initData(EWXmlResponse xmlResp) {
		
        prevDocIndex = xmlResp.getVal("DocumentIndex");
        ISIndex = xmlResp.getVal("ISIndex");
        // ISIndex is "img#vol" or "img#vol#". Both "12#3" and "12#3#" give imgIndex "12" and
        // volIndex "3". Without '#', substring throws, and run does not catch that.
        imgIndex = ISIndex.substring(0, (ISIndex.indexOf('#')));
        if (ISIndex.endsWith("#")) {
            volIndex = ISIndex.substring((ISIndex.indexOf('#') + 1),
                    (ISIndex.lastIndexOf('#')));
        } else
            volIndex = ISIndex.substring(ISIndex.indexOf('#') + 1);
        ext = xmlResp.getVal("CreatedByAppName");
        docType = xmlResp.getVal("DocumentType");
        docName = xmlResp.getVal("DocumentName");
        pullprintFlag = xmlResp.getVal("PullPrintFlag");
        // NoOfPages and NextPage must be numeric, or parseInt throws, which run does not catch.
        noOfPages = Integer.parseInt(xmlResp.getVal("NoOfPages"));
        startPage = Integer.parseInt(xmlResp.getVal("NextPage"));

    }

    private void generateAndStoreNonImageThumbnail(File file, int pageNo) {
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        byte[] docBytes = new byte[(int) file.length()];
        FileInputStream docStream = null;
        try {
            EWIpConversions ipc = new EWIpConversions();
            docStream = new FileInputStream(file);
            docStream.read(docBytes);            
            if(parent!=null)
            {
                parent.appendMessage("starting thumbnail generation for non image document index "+prevDocIndex+" in " + cab.getCabinetName() + "@"
								+ cab.getJtsIp() + ":" + cab.getJtsPort() + separator);
            }
          
            ipc.getThumbnail(docBytes, temp);
            // The same one byte per char encoding as the image path is used here.
            thumbnailBuffer = temp.toString("8859_1");
            setThumbnail(pageNo);
        } catch (Exception e) {
            if (parent != null) {
                parent.appendMessage("error in generating thumbnail for document index "
                                + prevDocIndex
                                + " in "
                                + cab.getCabinetName()
                                + "@"
                                + cab.getJtsIp()
                                + ":"
                                + cab.getJtsPort() + separator);
            }
        } finally {
            if (docStream != null) {
                try {
                    docStream.close();
                } catch (IOException ioe) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Errors are swallowed, so a failed "X" or "Y" update leaves the document as it was.
     */
    private void changeDocumentProperty(String flag) {
        String xmlData = EWInputXML.getChangeDocumentPropertyXML(cab
                .getCabinetName(), userDBId, prevDocIndex, flag);
        try {
            EWInputXML.execute(xmlData, cab.getJtsIp(),
                    cab.getJtsPort(), cab.getCabinetEncoding());
        } catch (Exception e) {
            // do nothing
        }

    }

    private void setThumbnail(int pageNo) {
        try {
            String xmlData = EWInputXML.getSetThumbNailXML(cab.getCabinetName(),
                    userDBId, prevDocIndex, pageNo, thumbnailBuffer);
            if (parent != null) {
                parent.appendMessage("Storing thumbnail........."+ separator );
            }
            EWInputXML.execute(xmlData, cab.getJtsIp(), cab.getJtsPort(), cab.getCabinetEncoding());
            // This is incremented only after the store request returns without error, so failed
            // stores still count as nothing stored.
            noOfThumbnailsStored++;
            if(parent!=null)
            {
                parent.appendMessage("Thumbnail stored" + separator );
            }            
        } catch (Exception e) {
            if (parent != null) {
                parent.appendMessage("error in storing thumbnail for document index "
                                + prevDocIndex
                                + " in "
                                + cab.getCabinetName()
                                + "@"
                                + cab.getJtsIp()
                                + ":"
                                + cab.getJtsPort() + separator);
            }
        }
    }

    /**
     * Waits until the generation thread stops
     */
    public void join() throws InterruptedException {
        // After stopGeneration clears worker, this returns at once.
        if (worker != null)
            worker.join();
    }
    
    public void paint(Graphics g) {
	}
	
	public void update(Graphics g) {
	}

}
