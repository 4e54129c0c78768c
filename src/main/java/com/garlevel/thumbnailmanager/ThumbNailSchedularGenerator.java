/*
 * Walks folders of a document cabinet on a server reached by XML requests, makes a thumbnail for
 * each document it fetches, stores the thumbnail back, and marks each document with a thumbnail
 * flag. startGeneration drives the whole run. It connects through connectCabinet, which either
 * reuses a user DB id cached in usrdb.ini (checked by ValidateUserDbId) or logs in and caches the
 * new id. It then pages through each folder one document at a time with initData, locks the
 * document, generates image or non-image thumbnails, and unlocks it. The helper methods share the
 * current document's fields: prevDocIndex, userDBId, thumbnailBuffer, noOfThumbnailsStored and
 * isOutOfMemoryError. Work stops at the dEnd deadline or when stopGeneration clears worker.
 */
package com.garlevel.thumbnailmanager;

import Jdts.Client.JtsConnection;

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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

import unnamed.JpegEncoder;

/**
 * Keeps the current document's identifiers and counters in fields, so the helper methods always
 * act on whichever document startGeneration last loaded through initData.
 */
public class ThumbNailSchedularGenerator {
   /**
    * The generator is idle.
    */
   public static final int      IDLE              = 0;
   /**
    * Normal generation: the folder list is reset to the root folder.
    */
   public static final int      NORMAL            = 1;
   /**
    * Instant generation.
    */
   public static final int      INSTANT           = 2;
   /**
    * Error state.
    */
   public static final int      ERRORED           = 3;
    /**
     * Integer.MAX_VALUE serves as a "no limit" value, so a count compared against it never ends a
     * loop in practice.
     */
    public static final int      NO_THREAD_LIMIT = Integer.MAX_VALUE;
    /**
     * Used when the requested thumbnail count is zero or negative, so the page-loop test tempint <
     * noOfThumbnailsToGenerate never stops the loop.
     */
    public static final int      ALL_PAGES       = Integer.MAX_VALUE;
    private CabinetInfo          cab;
    
    /**
     * First page to thumbnail. initData sets it from the server's NextPage value, and the
     * non-image path overwrites it with 0 or 1.
     */
    private int                  startPage;
    private int                  noOfThumbnailsToGenerate;
    /**
     * Counts setThumbnail calls that finished without an exception for the current document;
     * startGeneration uses it to choose between the X and Y flags.
     */
    private int                  noOfThumbnailsStored;
    
    private int                  maxThreadCount;
    /**
     * 0 processes every document, 1 only type I, 2 only type N, and 3 (any other flag letter)
     * marks every fetched document X without generating anything.
     */
    private int	                 documentFlag; 
    /**
     * Volatile so a stopGeneration call from another thread is seen by the loops in
     * startGeneration. A null value ends the document and page loops.
     */
    private volatile ThumbNailSchedularGenerator 	worker;
    private JtsConnection        jtsConnect;
    private GetDocstream         getDoc ;
    /**
     * Vector of FolderInfo entries to walk. In NORMAL state it is cleared and refilled with the
     * dummy entry, which also clears any Vector passed in through setFolderList.
     */
    private Vector               folderList      = new Vector();
    /**
     * The single entry placed in folderList when state is NORMAL.
     */
    private FolderInfo           dummy           = new FolderInfo("","0");
    private int                  state           = IDLE;
    private String               docType ;
    private String               docName;
    private String               pullprintFlag;
    private String               ext ;  
    private String               userDBId;
    private String               name;
    private String               password;
    /**
     * Cursor of the folder walk. It holds the index of the last fetched document, is sent as the
     * start point of the next fetch, and is reset to "0" for each folder. The lock, flag and
     * thumbnail calls use it to name the current document.
     */
    private String               prevDocIndex;     
    private String               ISIndex; 
    private String               volIndex; 
    private String               imgIndex;
    /**
     * Encoded thumbnail held as an ISO-8859-1 string, one char per byte, so the bytes survive
     * until setThumbnail sends them.
     */
    private String               thumbnailBuffer;
    private int                  noOfPages;
    private long                 waitTime;
    /**
     * Relative path, so the file is resolved against the working directory. It maps
     * cabinet#ip#port keys to encoded user DB ids, and connectCabinet also uses the object as a
     * lock.
     */
    private File                 fUserDbId       = new File("usrdb.ini");
    /**
     * Deadline. startGeneration checks it before connecting, before each document and page, and
     * after each image document.
     */
    private Date 		 dEnd;
    private Logger exceptionLogger = LoggingConfiguration.getExceptionLog();
    private Logger infoLogger = LoggingConfiguration.getInfoLog();
    private static Logger xmlLogger = LoggingConfiguration.getXmlLog();
    /**
     * Set by the generate methods after they catch an OutOfMemoryError and sleep. The image page
     * loop reads it to retry the same page.
     */
    private boolean isOutOfMemoryError=false;
    private final String separator = System.getProperty("line.separator");
    
    /**
     * Fills in defaults before any work starts. A null dEnd becomes now plus 24 hours, and a
     * thumbnail count of 0 or less becomes ALL_PAGES. inDocumentFlag must not be null, since
     * equalsIgnoreCase is called on it.
     */
    public ThumbNailSchedularGenerator(CabinetInfo inCab,int inMaxThreadCount, long inWaitTime, int inNoOfThumbnailsToGenerate, String inDocumentFlag, Date dEnd) {  
        infoLogger.debug("in ThumbNailSchedularGenerator() constructor...");
        this.cab = inCab;
        
        if (dEnd == null) {
            //Set the default end time to be 24 hours from now.
            Calendar c = new GregorianCalendar();
            c.add(Calendar.HOUR, 24);
            dEnd = c.getTime();
        } 
        this.dEnd=dEnd;
        maxThreadCount = inMaxThreadCount;
        this.waitTime = inWaitTime;
        // Example: inNoOfThumbnailsToGenerate 5 keeps 5 thumbnails per document, while 0 or -1
        // gives ALL_PAGES.
        this.noOfThumbnailsToGenerate = (inNoOfThumbnailsToGenerate>0)?inNoOfThumbnailsToGenerate:ALL_PAGES;
        infoLogger.debug("noOfThumbnailsToGenerate  :  "+noOfThumbnailsToGenerate);
        getDoc = new GetDocstream(cab);

        // Example: "n" matches case-insensitively and gives 2, so only type N documents get
        // thumbnails. An unknown letter such as "Z" gives 3.
        if(inDocumentFlag.equalsIgnoreCase("I"))
        	documentFlag = 1;
        else if(inDocumentFlag.equalsIgnoreCase("N"))
        	documentFlag = 2;
        else if(inDocumentFlag.equalsIgnoreCase("B"))
        	documentFlag = 0;
        else
        	documentFlag = 3;
        
        infoLogger.debug("documentFlag  :  "+documentFlag);
        infoLogger.debug("ThumbNailSchedularGenerator() constructor completes !!!");

    }
    
  
    
    /**
     * Delegates with no thread limit, no wait time, both document types and the default 24-hour
     * deadline.
     */
    public ThumbNailSchedularGenerator(CabinetInfo inCab, int inNoOfThumbnailsToGenerate) {
    this(inCab, NO_THREAD_LIMIT, 0L, inNoOfThumbnailsToGenerate, "B",null);
    
  }
    
    public ThumbNailSchedularGenerator(CabinetInfo inCab) {
      this(inCab, NO_THREAD_LIMIT, 0L, ALL_PAGES, "B",null);
    }
    /**
     * The MainView argument is not used; this builds the same generator as the one-argument
     * constructor.
     */
    public ThumbNailSchedularGenerator(CabinetInfo inCab, MainView inMV) {
        this(inCab, NO_THREAD_LIMIT, 0L, ALL_PAGES, "B",null);
    }
    
    /**
     * Runs the whole generation in the calling thread and returns once every folder is walked, the
     * deadline passes, stopGeneration is called, or a connect fails. name and password are stored
     * first because connectCabinet and ValidateUserDbId read them from the fields.
     */
    public void startGeneration(int inState, String name, String password) {
        
        infoLogger.debug("startGeneration() starts...");
        infoLogger.debug("state  :  "+inState);
        infoLogger.debug("name  :  "+name);
     
        this.name = name;
        this.password = password;
        this.state = inState;
        // Marks the run as active. The loops keep going only while worker is non-null.
        worker = this;
        
        
        infoLogger.debug("currentTimeMillis()  :  "+System.currentTimeMillis());
        infoLogger.debug("dEnd.getTime()  :  "+dEnd.getTime());
        infoLogger.debug("currentTimeMillis() should be <= dEnd.getTime() or method returns");
        
        // Returns before connecting if the deadline has already passed, so no session is opened.
        if (System.currentTimeMillis() > dEnd.getTime()) {
          return;
        }
        
        infoLogger.debug("running code for NORMAL state...");
        // Only NORMAL restarts from the root entry. Any other state walks whatever list
        // setFolderList supplied.
        if(state == NORMAL) {
            folderList.removeAllElements();
            folderList.addElement(dummy);
        }
        
        infoLogger.debug("calling connectCabinet(), if it return false then code method will return");
        // On a failed connect the method returns without calling disconnectCabinet.
        if(!connectCabinet()) {
        	infoLogger.debug("connectCabinet() returns false");
        	return;
        }
        infoLogger.debug("connectCabinet() returns true");
        Enumeration e=folderList.elements();
        FolderInfo folObj;
        File f = null;
        String folName;
        int tempint;
        // The decode parameters, output buffer, Panel and MediaTracker are created once and passed
        // to every image page. The Panel only gives the MediaTracker a component and later acts as
        // the image observer for width and height.
        DecodeParam decParam=new DecodeParam(1, 0); 
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Panel pa = new Panel();
        MediaTracker tr = new MediaTracker(pa);
        while(e.hasMoreElements()){
        		folObj = (FolderInfo)e.nextElement();
        		// Each folder is walked from its beginning, since prevDocIndex is the start point
        		// sent in every fetch.
        		prevDocIndex = "0";
        		boolean continueGeneration = true;
        		int lockAcquired=0;//Flag to indicate that lock on document has been acquired
        		boolean success = true;
                
        		infoLogger.debug("running while till documenst are remaining...");
                infoLogger.debug("currentTimeMillis() should be <= dEnd.getTime() or method returns");
                
                // One pass of this loop handles one document. It ends when the folder returns no
                // records, on any exception, or when worker is cleared.
                while(continueGeneration && worker != null)  //TO keep running the loop till thumbnails are generated
            	{
                	infoLogger.debug("currentTimeMillis()  :  "+System.currentTimeMillis());
                	infoLogger.debug("dEnd.getTime()  :  "+dEnd.getTime());
                  
                  
                  // This check sits outside the try, so a deadline hit here returns without
                  // unlocking anything and without the final disconnect.
                  if (System.currentTimeMillis() > dEnd.getTime()) {
                    return;
                  }
                 
                    try{
                          folName = folObj.getFolderId();
                          String inputXML = EWInputXML.getGetDocForThumbNailingXML(cab.getCabinetName(),userDBId,prevDocIndex,folName);
                          String outputXML  = EWInputXML.execute(inputXML,cab.getJtsIp(),cab.getJtsPort(),cab.getCabinetEncoding());
                          EWXmlResponse xmlRes=new EWXmlResponse(outputXML);
                          // A count of "0" or an empty count means the folder is exhausted. The
                          // continue goes back to the loop test, which now fails, so the outer
                          // loop moves to the next folder.
                          if(xmlRes.getVal("NoOfRecordsFetched").equals("0") || xmlRes.getVal("NoOfRecordsFetched").equals(""))
                          {
                        	  continueGeneration = false;//No more documents in this folder
                        	  continue;
                          }
                          
                            // Moves prevDocIndex to this document, so the next fetch starts after
                            // it even when the document is only flagged X.
                            initData(xmlRes);
                            
                            
                            // Example: documentFlag 1 with docType "N" matches the first clause,
                            // so the document is flagged X and left unlocked and without
                            // thumbnails.
                            if( (documentFlag == 1 && docType.equalsIgnoreCase("N")) || 
                            	(documentFlag == 2 && docType.equalsIgnoreCase("I")) ||
                            	(documentFlag == 3) )
                            {
                              infoLogger.debug("Setting flag X in changeDocumentProperty in case of uncompatible document");
                          	  changeDocumentProperty("X");
                            }
                            else
                            {
                            	// The lock covers generation and is released in the finally block
                            	// through lockAcquired, even when an exception or a deadline
                            	// return leaves the try.
                            	setLock("Y");
                            	lockAcquired=1;
                            	noOfThumbnailsStored = 0;
                            	infoLogger.debug("Thumbnails started generating for document :docName =" + docName + ":imgIndex="+imgIndex);
                            	if(!docType.equalsIgnoreCase("I")){ 
                            		success = true;
                            		if (noOfPages >= 0) {
                            			startPage = (noOfPages == 0)?0:1;
                            			f = getDoc.getDocument(prevDocIndex,volIndex,imgIndex,docName,docType,ext,1); 
                            			if (f.length() > 0) {
                            				generateAndStoreNonImageThumbnail(f, startPage);
                            			}
                            			f.delete(); 
                            		}
                            		// Example: if conversion failed and setThumbnail never
                            		// finished, the count is 0 and the document is flagged X.
                            		if(noOfThumbnailsStored == 0)//Error occurred while generating thumbnails
                            		changeDocumentProperty("X");
                					else
                					changeDocumentProperty("Y");
                            	}
                            	else//Case where its I
                            	{
                            		// Image documents resume at the server's NextPage value and
                            		// produce one thumbnail per page up to noOfPages.
                            		if (noOfPages > 0) {
                            			// Example: noOfPages 3, startPage 2 and ALL_PAGES give
                            			// tempint 0 and 1, which are pages 2 and 3. The loop exits
                            			// with tempint 2, where 2+2 equals noOfPages+1. A
                            			// thumbnail limit, a stop or the deadline can end the loop
                            			// earlier.
                            			for (tempint = 0; ((tempint+startPage) <= noOfPages) && (tempint < noOfThumbnailsToGenerate) && (worker != null) && (System.currentTimeMillis() <= dEnd.getTime()); tempint++) {
                            				infoLogger.debug("Thumbnail is generating for page number "+(tempint+1));
                            				f = getDoc.getDocument(prevDocIndex,volIndex,imgIndex,docName,docType,ext,tempint+startPage);
                            				// success stays false only while a page is being
                            				// fetched and converted. If getDocument or the file
                            				// check throws here, the finally block sees false and
                            				// flags the document X.
                            				success = false;
                            				if (f.length() > 0) {
                            					// Every caller that synchronizes on the shared
                            					// EWUtility.strSync object waits here, so only one
                            					// of them decodes and stores at a time.
                            					synchronized(EWUtility.strSync){
                            						infoLogger.debug("calling generateAndStoreImageThumbnail()...");
                            						isOutOfMemoryError=false;
                            						generateAndStoreImageThumbnail(f, (tempint+startPage),out,decParam, tr, pa);
                            						infoLogger.debug("calling generateAndStoreImageThumbnail() returns !!!");
                            						infoLogger.debug("isOutOfMemoryError : "+isOutOfMemoryError);
                            						infoLogger.debug("count : "+tempint);
                            						if(isOutOfMemoryError)
                            						{
                            							//Retry the same page after an OutOfMemoryError
                            							infoLogger.debug("inside if...");
                            							// Undoing the increment makes the loop's tempint++
                            							// process the same page again.
                            							tempint--;
                            							infoLogger.debug("count 1: "+tempint);
                            							isOutOfMemoryError=false;
                            						}
                            						try {
                            							
                            							// Pause between pages, read from the [GENERAL]
                            							// intermediateSleep ini value. A negative, missing
                            							// or non-numeric value falls back to 500 ms, since
                            							// Long.parseLong throws NumberFormatException for
                            							// null or bad text.
                            							long timetosleep = 500 ;
                            							try
                            							{
                            								timetosleep = Long.parseLong(EWUtility.getIniValue("[GENERAL]", "intermediateSleep"));
                            								if(timetosleep < 0)
                            									timetosleep = 500;
                            							}
                            							catch(NumberFormatException ne)
                            							{
                            								timetosleep = 500;
                            							}
                            							Thread.sleep(timetosleep);
                            						} catch (InterruptedException e1) {
                            							exceptionLogger
                            							.debug(
                            									"Thread is interrupted while sleep() is excuting in ThumbnailSchedulerGenerator file",
                            									e1);
                            							infoLogger
                            							.debug("Thread is interrupted while sleep() is excuting in ThumbnailSchedulerGenerator file");
                            						}
                            					}

                            				}
                            				success = true;
                            				infoLogger.debug("deleting tempFile...");
                            				f.delete();
                            				infoLogger.debug("tempFile deleted !!!");
                            				
                            			}
                            			// Only a loop that reached the last page writes a flag.
                            			// When the thumbnail limit, a stop or the deadline ends it
                            			// early, this pass leaves the document unflagged.
                            			if((tempint+startPage) == (noOfPages+1))//All pages generated
                            			{
                            				infoLogger.debug("code running when last page reached...");
                            				// X only when the run began at page 1 and stored
                            				// nothing. A run resumed at a later page is flagged Y
                            				// even with a stored count of 0.
                            				if((startPage==1)&&(noOfThumbnailsStored==0))
                            				changeDocumentProperty("X");
                            				else
                            				changeDocumentProperty("Y");
                            			}
                            		}
                            		else
                            		{
                            			// A page count of 0 or less cannot produce image
                            			// thumbnails, so the document is flagged X.
                            			changeDocumentProperty("X");
                            		}
                            		
                            		infoLogger.debug("currentTimeMillis()  :  "+System.currentTimeMillis());
                            		infoLogger.debug("dEnd.getTime()  :  "+dEnd.getTime());
                            		// This return is inside the try, so the finally block still
                            		// runs and releases the lock, but the final disconnect is
                            		// skipped.
                            		if (System.currentTimeMillis() > dEnd.getTime()) {
                            			return;
                            		}
                            	}
                            }
                    }catch(EWException ewobj){
                    	infoLogger
						.debug("EWException in ThumbnailSchedulerGenerator");
                    	exceptionLogger
						.debug("EWException in ThumbnailSchedulerGenerator : ",
								ewobj);
                    	continueGeneration = false;
                    } 
                    catch(IOException ioobj){
                    	infoLogger
						.debug("IOException in ThumbnailSchedulerGenerator");
                    	exceptionLogger
						.debug("I/O Exception in ThumbnailSchedulerGenerator",
								ioobj);
                    	continueGeneration = false;
                    } 
                    catch(Exception ex){
                    	infoLogger
						.debug("Exception in ThumbnailSchedulerGenerator");
                    	exceptionLogger
						.debug("Exception in ThumbnailSchedulerGenerator", ex);
                    	continueGeneration = false;
                    } 
                    finally{
                    	infoLogger.debug("Running finally...");
                    	infoLogger.debug("success  :  "+success);
                    	try
                    	{
                    		// f can still be the file from an earlier document, or null when no
                    		// file was fetched yet. A null throws here and is only logged.
                    		f.delete();
                    	}
                    	catch(Exception ex)
                    	{
                    		infoLogger.debug("Exception while deleting temp file in finally");
                    		exceptionLogger.debug("Exception while deleting temp file in finally", ex);
                    	}
                    	// A failure during a page flags the document X, unlocks it and opens a
                    	// fresh session. If reconnecting fails, the whole run returns.
                    	if(!success)
                    	{
                    		infoLogger.debug("Memory error occured...");
                    		infoLogger.debug("called changeDocumentProperty() with parameter X");
                    		changeDocumentProperty("X");
                    		setLock("N");
                    		infoLogger.debug("locked");
                    		lockAcquired=0;//Unlocked
                    		infoLogger.debug("calling disconnectCabinet()...");
                    		disconnectCabinet();
                    		infoLogger.debug("disconnectCabinet() returns !!!");
                    		if(!connectCabinet())
                    			return;
                    	}
                    	// Normal unlock path; lockAcquired is reset so the next document starts
                    	// unlocked.
                    	if(lockAcquired != 0) //If lock acquired
            			{
            				setLock("N");//Unlock
            				lockAcquired = 0;
            			}
                    	infoLogger.debug("finally returns !!!");
                    }
                }//End of While till documents are remaining
            }//End of while till folders are remaining
        infoLogger.debug("calling disconnectCabinet() 11 ...");
        // Ends the session once every folder is done, with no deadline or connect failure on the
        // way.
        disconnectCabinet();
        infoLogger.debug("disconnectCabinet() returns 11 !!!");
    }
  
    
   
    
    /**
     * Only clears the flags. The page or document in progress finishes, and the loops exit at
     * their next test of worker.
     */
    public void stopGeneration() {
        if (worker != null) {
        	state = IDLE;
        	worker = null;
        }
    }
    
    // Returns the state of the generator.
    public int getState() {
        return state;
    }

    // Sets the state of the generator.
    private void setState(int newState) {
        state = newState;
    }
    
    /**
     * Returns true once a valid userDBId is held and the image server address is stored in cab.
     * ValidateUserDbId returns either "-1" or its validation response XML, and that XML then
     * stands in for the login response when the Services list is parsed.
     */
    private boolean connectCabinet(){
      String UserDbId = ValidateUserDbId(cab.getCabinetName(), cab.getJtsIp()+"", cab.getJtsPort()+"");
      String outputXML = UserDbId;
      String token;
      try {
    	// "-1" means there is no usable cached id, so a fresh login is sent with the stored name
    	// and password.
    	if( UserDbId.equalsIgnoreCase("-1")){
          String inputXML = EWInputXML.getConnectCabinetXml(cab.getCabinetName(),name,password,"S");
          try {
			outputXML  = EWInputXML.execute(inputXML,cab.getJtsIp(),cab.getJtsPort(),cab.getCabinetEncoding());
	        } catch (Exception e) {
				exceptionLogger.debug("Exception while connecting to cabinet : ",e);
	            infoLogger.debug("Error while connecting to cabinet");
	            return false;
			}
  	  }
        EWXmlResponse xmlRes=new EWXmlResponse(outputXML);
        
        if(UserDbId.equalsIgnoreCase("-1"))
            userDBId = xmlRes.getVal("UserDBId");
        Properties p = new Properties();
    
          if( UserDbId.equalsIgnoreCase("-1")){
            // Loads the existing entries before storing, so keys for other cabinets survive the
            // rewrite of the file.
            synchronized (fUserDbId) {
              try {
                if (fUserDbId.isFile() && fUserDbId.exists()) {
                  FileInputStream fIStream = new FileInputStream(fUserDbId);
                  try {
                    p.load(fIStream);
                  } finally {
                    fIStream.close();
                  }
                } else
                  fUserDbId.createNewFile();
            
                FileOutputStream fOStream = new FileOutputStream(fUserDbId);
                try {
                  // Example: cabinet C at host H and port P gives the key "C#H#P". The same key is
                  // read back in ValidateUserDbId.
                  p.setProperty(cab.getCabinetName() + "#" + cab.getJtsIp() + "#" + cab.getJtsPort(), DISSecurity.encode(userDBId));
                  p.store(fOStream, "Thumbnail Manager Ini --- System File: Do not alter.");
                } finally {
                  fOStream.close();
                }
              } catch (Exception e) {
            	  exceptionLogger.debug("Error while writing to userdb.ini file", e);
                  infoLogger.debug("Error while writing to userdb.ini file");
              }
            }
          }
        //Find Image Server
        
        EWXmlList xmlService = xmlRes.createList("Services","Service");
        // Scans each Service entry for ServiceType Image and splits its DBName on '#'. Example:
        // "db#h1#3333#x" gives the image server IP "h1" and port 3333. A DBName with fewer '#'
        // separators throws, and the connect returns false.
        xmlService.reInitialize();
        while(xmlService.hasMoreElements()){
    		if(xmlService.getVal("ServiceType").equals("Image")){
    			token = xmlService.getVal("DBName");
    			token = token.substring(token.indexOf("#")+1);
    			cab.setImgSvrIp(token.substring(0,token.indexOf("#")));
    			token = token.substring(token.indexOf("#")+1);
    			cab.setImgSvrPort(Integer.parseInt(token.substring(0,token.indexOf("#"))));
       }
    	xmlService.skip();
      }
	  } catch (Exception e) {
	    // Any failure while parsing the response or the services turns into a false result, and
	    // startGeneration stops.
	    exceptionLogger.debug("", e);
	    infoLogger.debug("Error in connecting to "+cab.getCabinetName()+"@"+cab.getJtsIp()+":"+cab.getJtsPort() + " " + e.getMessage());
	    return false;
	  }
      return true;
    }
    

    
    
    
    /**
     * Returns "-1" when the ini file is missing, has no entry for the key, the request fails, or
     * the server answers with a Status other than "0". On success it sets userDBId and returns the
     * raw response XML.
     */
    private String ValidateUserDbId(String cabinetName,String jtsIp,String jtsPort){
        String invalidUserDBId = "-1";
        boolean windowsConn = false;
        Properties p = new Properties();
        try {
            if(fUserDbId.isFile() && fUserDbId.exists()){
                FileInputStream fIStream = new FileInputStream(fUserDbId);
                windowsConn = true;
                try {
                  p.load(fIStream);
                } finally {
                  fIStream.close();
                }
            }
        } catch (Exception e) {
            exceptionLogger.debug("", e);
            infoLogger.debug("Error while reading userdb.ini");
        }
   
        if(windowsConn) {
            // Same cabinet#ip#port key that connectCabinet writes. The stored value is decoded
            // before it is sent.
            String UserTemp = DISSecurity.decode(p.getProperty(cabinetName + "#" + jtsIp + "#" + jtsPort));
            if(UserTemp==null || UserTemp.equalsIgnoreCase(""))
                return invalidUserDBId;
            else{
                // Reads the password field, so it only sees a value after startGeneration has
                // assigned it.
                String inputXML = "<?xml version='1.0'?><NGOValidateUserForSession_Input>" +
                        "<Option>NGOValidateUserForSession</Option>" +
                        "<CabinetName>" + cabinetName + "</CabinetName>" +
                        "<UserDBId>" + UserTemp + "</UserDBId>" +
                        "<Password>"+password+"</Password>"+
                        "</NGOValidateUserForSession_Input>";
                
                String outputXML = "";
                try {
                     outputXML = EWInputXML.execute(inputXML, jtsIp, Integer.parseInt(jtsPort),cab.getCabinetEncoding());
                } catch (Exception e) {
                    exceptionLogger.debug("Error in NGOValidateUserForSession_Input", e);
                    infoLogger.debug("Error in NGOValidateUserForSession_Input");
                    return invalidUserDBId;
                }
                EWXmlResponse xmlRes = new EWXmlResponse(outputXML);
                
                // Status "0" counts as a valid session for the cached id, and the id is then
                // reused without a new login.
                if(xmlRes.getVal("Status").equalsIgnoreCase("0")){
                    userDBId = UserTemp;
                    return outputXML;
                }else
                    return invalidUserDBId;
            }
        } else 
            return invalidUserDBId;
    }
    
    /**
     * Errors are only logged. This call to execute passes no cabinet encoding, unlike the other
     * requests.
     */
    private void disconnectCabinet(){
        String inputXML = EWInputXML.getDisconnebtCabinetXML(cab.getCabinetName(),userDBId);
        try {
            EWInputXML.execute(inputXML,cab.getJtsIp(),cab.getJtsPort());
        } catch (Exception e) {
            exceptionLogger.debug("Error in call to disconnectCabinet",e);
            infoLogger.debug("Error in call to disconnectCabinet");
        }
    }
   
    /**
     * The IP and port must match exactly, while the cabinet name is compared ignoring case.
     */
    public boolean isEqual(String jtsIp,int port, String cabName){
      if(jtsIp.equals(cab.getJtsIp()) && port == cab.getJtsPort() && cabName.equalsIgnoreCase(cab.getCabinetName()))
        return true;
      else
        return false;
    }
    
    public boolean isEqual(CabinetInfo obj){
      return isEqual(obj.getJtsIp(),obj.getJtsPort(),obj.getCabinetName());
    } 
    public String getUserDbId(){
        return userDBId;
    }
    
    public CabinetInfo getCabinetInfoObject(){
        return cab;
      }

    public void setCabinetInfoObject(CabinetInfo obj){
      cab = obj;
    } 
    /**
     * Replaces the list that a non-NORMAL run walks.
     */
    public void setFolderList(Vector inFolderList){
      folderList = inFolderList;
    }
    
    /**
     * Sends the lock request for the document in prevDocIndex with the given flag; startGeneration
     * passes "Y" to lock and "N" to unlock. Errors are logged and not rethrown, so generation goes
     * on whether or not the lock took effect.
     */
    public void setLock(String flag)
	{
		String input = EWInputXML.getProcessLocksXML(cab.getCabinetName(), userDBId, prevDocIndex,flag);
		try 
		{
			EWInputXML.execute(input, cab.getJtsIp(), cab.getJtsPort(),cab.getCabinetEncoding());
		} 
		catch (EWException e) 
		{
			infoLogger.debug("EWException in setLock()");
			exceptionLogger.debug("", e);
		}
		catch(IOException e)
		{
			infoLogger.debug("IOException in setLock()");
			exceptionLogger.debug("", e);
		}
	}
    
	/**
	 * Decodes one page file, scales it to fit 150 pixels, encodes it as JPEG into out, and stores
	 * it through setThumbnail. Every failure is caught here, and only an OutOfMemoryError is
	 * reported back, through isOutOfMemoryError.
	 */
	private void generateAndStoreImageThumbnail(File tempFile, int aPageNumber,ByteArrayOutputStream out,DecodeParam dmp, MediaTracker tr ,Panel pa) 
	{
		infoLogger.debug("Inside generateAndStoreImageThumbnail()... ");
		infoLogger.debug("pageNum  :   "+aPageNumber);
		infoLogger.debug("ext  :   "+ext);
		infoLogger.debug("starting thumbnail generation for document index " + prevDocIndex + " in "
				+ cab.getCabinetName() + "@" + cab.getJtsIp() + ":" + cab.getJtsPort());
		RandomInputStreamSource RISFile = null;
		Image image=null;
		NG_BufferedImage b_in_img = null;
		double height=0;
		double width=0; 
		double compatibleHeight = 0; 
		
		try { 
			// out is shared across pages, so it is emptied before each page is written.
			out.reset();
			// jpg and gif files are decoded by the AWT Toolkit. Every other extension goes through
			// the NIPLJ reader.
			if(ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("gif"))
			{
				infoLogger.debug("creating image with Toolkit.getDefaultToolkit().getImage...");
				image=Toolkit.getDefaultToolkit().getImage(tempFile.getAbsolutePath());
				infoLogger.debug("image created !!!");
			}
			else
			{
				RISFile = new RandomInputStreamSource(tempFile.getAbsolutePath());
				if (ext.equalsIgnoreCase("tif") || ext.equalsIgnoreCase("tiff")) 
				{
					infoLogger.debug("calling Tif6.isTifJpegCompressed()...");
					// A non-null buffer means the TIFF holds JPEG data that Toolkit can decode.
					// Otherwise the NIPLJ decoder below handles the file.
					byte[] returnedjpegfilebuffer=Tif6.isTifJpegCompressed(RISFile.getStream(),1);

					infoLogger.debug("Tif6.isTifJpegCompressed() ends !!!");
					if(returnedjpegfilebuffer != null )
					{
						infoLogger.debug("creating image(for tif) with Toolkit.getDefaultToolkit().createImage...");
						image=Toolkit.getDefaultToolkit().createImage(returnedjpegfilebuffer);
						infoLogger.debug("image created !!!");
					}
				}
				
				if(image == null)
				image = NIPLJ.decodeToImage(RISFile, dmp);	
			}


				// The image is copied into the NG_BufferedImage that the scaling producer reads.
				b_in_img = new NG_BufferedImage();
				b_in_img.FillInImage(image, false);
			// Toolkit images load asynchronously, so waiting on the tracker makes sure the width
			// and height are known before scaling.
			tr.addImage(image, 0);
			try{
				tr.waitForAll();	
			}catch(Exception ex){
				infoLogger.debug("Exception in generateAndStoreImageThumbnail() : value of pageNum  :  "+aPageNumber);
				exceptionLogger.debug("", ex);
				infoLogger.debug("There is some exception :::::::::::: ******************" +ex.getMessage());
			}catch(Error err){
				infoLogger.debug("Error in generateAndStoreImageThumbnail() : value of pageNum  :  "+aPageNumber);
				exceptionLogger.debug("", err);
				infoLogger.debug("There is some error :::::::::::: $$$$$$$$$$******************" +err.getMessage());
			}
			// A load error is only logged. Scaling and storing still run on whatever the image
			// holds.
			if(tr.isErrorAny())
			{
				infoLogger.debug("Error in generating thumbnail. This type of image format might not be supported in OD.");
			}
			// Scale the longer side down to at most 150 pixels
			compatibleHeight = 150;
			height = image.getHeight(pa);
			width = image.getWidth(pa);
			
			if (height > width) {
				if (height > compatibleHeight) {
					width = width * (compatibleHeight / height);
					height = compatibleHeight;
				}
			} else {
				if (width > compatibleHeight) {
					height = height * (compatibleHeight / width);
					width = compatibleHeight;
				}
			}

			infoLogger.debug("running image producer...");
			// Maps the full source rectangle onto the target size computed above.
			NG_ImageProducer ip = new NG_ImageProducer(b_in_img,new Rectangle(b_in_img.ImageDimension), new Rectangle(0, 0, (int) width, (int) height), 1);
			infoLogger.debug("image produced !!!");
			Image img = Toolkit.getDefaultToolkit().createImage(ip);
			// The JPEG is written into out at quality 100.
			JpegEncoder jencode = new JpegEncoder(img, 100, out);
			infoLogger.debug("calling Compress()...");
			jencode.Compress();
			// ISO-8859-1 turns each byte into one char, so the JPEG bytes can be recovered exactly
			// later.
			thumbnailBuffer = out.toString("8859_1");

			infoLogger.debug("calling setThumbnail()...");
			setThumbnail(aPageNumber);
			infoLogger.debug("setThumbnail() returns !!!");
		} catch (Exception e) {
			infoLogger.debug("Exception in generateAndStoreImageThumbnail() 1 : value of pageNum  :  "+aPageNumber);
			exceptionLogger.debug("", e);
			infoLogger.debug("error in generating thumbnail for document index " + prevDocIndex + " in " + cab.getCabinetName()
					+ "@" + cab.getJtsIp() + ":" + cab.getJtsPort());
		}
		catch (OutOfMemoryError oome) {
			exceptionLogger.debug("", oome);
			infoLogger.debug("Out of memory error From Thumbnail Service");
			try{
			Thread.sleep(2000);
			isOutOfMemoryError=true;
			}catch (InterruptedException e) {
				infoLogger.debug("Thread interrupted while sleep after OutOfMemoryError");
				exceptionLogger.debug("Thread interrupted while sleep after OutOfMemoryError : ",e);
			}
		}
		catch (Throwable e) 
		{
			exceptionLogger.debug("", e);
			infoLogger.debug("Inside Throwable");
		} 
		finally 
		{
			infoLogger.debug("running finally ingenerateAndStoreImageThumbnail()...");
			try{
				if(RISFile != null)
					RISFile.getStream().close();
			} catch(IOException e){
				exceptionLogger.debug("Error while closing stream in finally block",e);
				infoLogger.debug("Error while closing stream in finally block");	
			}
			// Removes the image from the shared tracker so later waitForAll calls do not wait on
			// it. Setting tr to null only clears this method's parameter.
			tr.removeImage(image);
			tr = null;
			image = null;
			thumbnailBuffer = null;
			try{
				// If decoding failed before b_in_img was created, this call throws on null and the
				// Throwable catch absorbs it.
				b_in_img.finalize();
			} catch (Throwable e1) {
				infoLogger.debug("Throwable in ingenerateAndStoreImageThumbnail() 1");
				exceptionLogger.debug("Throwable in ingenerateAndStoreImageThumbnail() 1 :", e1);
			}
			if (b_in_img != null)
				b_in_img.DataBuffer = null;
			b_in_img = null;
			RISFile = null;
			// Releases the NIPLJ decoder and runs pending finalizers after every page, which keeps
			// memory use down across long documents.
			NIPLJ.destroyDecoder();
			infoLogger.debug("running runFinalization() in ingenerateAndStoreImageThumbnail()");
			System.runFinalization();
			infoLogger.debug("runFinalization() completes in generateAndStoreImageThumbnail()");
		}
		infoLogger.debug("generateAndStoreImageThumbnail() ends !!! ");
	}
    
    /**
     * Loads the fetched document's fields and moves the prevDocIndex cursor. ISIndex is split on
     * '#': "12#3#" and "12#3" both give image index 12 and volume 3. An ISIndex without '#'
     * throws, and the caller's catch then ends the current folder.
     */
    private void initData(EWXmlResponse xmlResponse){
        prevDocIndex   = xmlResponse.getVal("DocumentIndex");
          ISIndex        = xmlResponse.getVal("ISIndex");
          imgIndex       = ISIndex.substring(0,ISIndex.indexOf('#'));          
         if(ISIndex.endsWith("#"))
            volIndex = ISIndex.substring(ISIndex.indexOf('#')+1,ISIndex.lastIndexOf('#'));
         else
            volIndex = ISIndex.substring(ISIndex.indexOf('#')+1);
         // The extension comes from CreatedByAppName and selects the decoder in
         // generateAndStoreImageThumbnail.
         ext            = xmlResponse.getVal("CreatedByAppName");
         docType        = xmlResponse.getVal("DocumentType");
         docName        = xmlResponse.getVal("DocumentName");
         pullprintFlag = xmlResponse.getVal("PullPrintFlag");
         // A non-numeric NoOfPages or NextPage throws NumberFormatException, which the caller
         // treats like any other exception.
         noOfPages = Integer.parseInt(xmlResponse.getVal("NoOfPages"));
         startPage = Integer.parseInt(xmlResponse.getVal("NextPage"));
    }
    
    /**
     * Reads the whole file into memory and lets EWIpConversions write its thumbnail into out, then
     * stores it as the given page. Failures are logged, and the unchanged stored count leads the
     * caller to flag the document X.
     */
    private void generateAndStoreNonImageThumbnail(File tempFile, int aPageNumber) 
	{
	      infoLogger.debug("Inside generateAndStoreNonImageThumbnail()... ");
	      infoLogger.debug("pageNum  :   "+aPageNumber);
	      ByteArrayOutputStream out = new ByteArrayOutputStream();
	      // The buffer is sized from the file length, cast to int.
	      byte[] buffer = new byte[(int) tempFile.length()];
	      FileInputStream fis = null;
	      try 
	      {
	          EWIpConversions ipConv = new EWIpConversions();
	          fis = new FileInputStream(tempFile);          
	          fis.read(buffer);
	          ipConv.getThumbnail(buffer, out);
	          thumbnailBuffer = out.toString("8859_1");
	          setThumbnail(aPageNumber);
	      } catch (Exception e) 
	      {
	              infoLogger.debug("Exception in generateAndStoreNonImageThumbnail() : value of pageNum  :  "+aPageNumber);
	        	  exceptionLogger.debug("",e);
	              infoLogger.debug("error in generating thumbnail for document index " + prevDocIndex + " in " + cab.getCabinetName() + "@" + cab.getJtsIp() + ":" + cab.getJtsPort());
	      }
	      catch (OutOfMemoryError oome) {
	    	  exceptionLogger.debug("",oome);
				infoLogger.debug("Out of memory error From Thumbnail Service");
				try{
					Thread.sleep(2000);
					isOutOfMemoryError=true;
				}catch (InterruptedException e) {
					infoLogger.debug("Thread interrupted while sleep after OutOfMemoryError");
					exceptionLogger.debug("Thread interrupted while sleep after OutOfMemoryError :",e);
				}
			}
	      finally{
	    	  if(fis != null)
	    	  {
	    		  try
	    		  {
	    			  fis.close(); 
	    		  }
	    		  catch(IOException e)
	    		  {
	    			  exceptionLogger.debug("IOException while closing stream in finally block", e);
	    			  infoLogger.debug("IOException while closing stream in finally block");
	    		  }

	    	  }
	      }
	      infoLogger.debug("generateAndStoreNonImageThumbnail() ends !!! ");
	  }
    
    /**
     * Writes the document's thumbnail flag: Y when thumbnails are done, X when the document is
     * skipped or failed. Errors are logged only, so the caller goes on as if the flag were
     * written.
     */
    private void changeDocumentProperty(String thumbnailFlag) {
    	infoLogger.debug("Inside changeDocumentProperty()... ");
    	infoLogger.debug("thumbnailFlag  :  "+thumbnailFlag);
        String inputXML  = EWInputXML.getChangeDocumentPropertyXML(cab.getCabinetName(), userDBId, prevDocIndex, thumbnailFlag);
        try {
            EWInputXML.execute(inputXML,cab.getJtsIp(),cab.getJtsPort(),cab.getCabinetEncoding());
          } catch (Exception e) {
        		infoLogger.debug("Exception in changeDocumentProperty : value of thumbnailFlag  :  "+thumbnailFlag);
        		exceptionLogger.debug("Exception in changeDocumentProperty", e);
          }
        infoLogger.debug("changeDocumentProperty() ends !!! ");
    }
    
    /**
     * Sends thumbnailBuffer as the given page of the document in prevDocIndex. For cabinets with
     * an encoding other than ISO-8859-1, the bytes are first re-encoded through EncodeImage. Any
     * failure is logged and leaves noOfThumbnailsStored unchanged.
     */
    private void setThumbnail(int aPageNumber) {
    	infoLogger.debug("Inside setThumbnail()... ");
    	infoLogger.debug("pageNum  :  "+aPageNumber);
        try {
            String inputXML  = "";
              /*
               * 8859_1 is one to one encoding scheme so no need to encode. Just encoding with 8859_1 
               * will not change anything
               */
        	if(!"8859_1".equalsIgnoreCase (cab.getCabinetEncoding())){
            StringBuffer val1=new StringBuffer();
            // Turns the string back into the original JPEG bytes, one per char, before they are
            // re-encoded.
            byte[] bytearray=thumbnailBuffer.getBytes("8859_1");
            val1=EncodeImage.encodeImageData(bytearray);
            thumbnailBuffer = val1.toString();
        	}
            inputXML  = EWInputXML.getSetThumbNailXML(cab.getCabinetName(), userDBId, prevDocIndex, aPageNumber, thumbnailBuffer);
            EWInputXML.execute(inputXML,cab.getJtsIp(),cab.getJtsPort(),cab.getCabinetEncoding());
            // Counts a page only after execute returns without throwing.
            noOfThumbnailsStored++;
            
          } catch (Exception e) {
              infoLogger.debug("Exception in changeDocumentProperty : value of pageNum  :  "+aPageNumber);
        	  exceptionLogger.debug("", e);
              infoLogger.debug("error in storing thumbnail for document index " + prevDocIndex + " in " + cab.getCabinetName() + "@" + cab.getJtsIp() + ":" + cab.getJtsPort());
          } 
        infoLogger.debug("eetThumbnail() ends !!! ");

      }
    
   
  }//End of Class
