/*
 * Replicates the documents of the volumes listed for one job to their replica sites; the job is
 * started by a Quartz trigger or directly by name. runJob reads global settings and the job's
 * volume list from jobxml/replicationjob.xml and logs in through connectCabinet. It then takes
 * each volume through a fixed chain: JTS connection, site list, volume attributes, connections to
 * the home and replica SMS, and the list of blocks to replicate. Each block is locked, its
 * document list is fetched, each document is replicated, and the block is unlocked. Rows go to a
 * daily per-job CSV log through logReport, and STATUS, INTERRUPT_FLAG and LAST_EXECUTION_TIME are
 * rewritten in the job file by modifyXMLForJob. getInterruptFlag rereads the job file before each
 * volume, block and document so an outside change stops the run, and calculateEndTime derives a
 * time limit from jobxml/jobs.xml.
 */
package com.garlevel.repl;

import ISPack.CImageServer;
import ISPack.CPISDocumentTxn;
import ISPack.CPISIOInterface;
import ISPack.CPISReportTxn;
import ISPack.CPISVolumeTxn;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;
import ISPack.ISUtil.JPISRecoverVolBlock;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISAddress;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;

import com.garlevel.dmsapi.DMSCallBroker;
import com.garlevel.dmsapi.DMSInputXml;
import com.garlevel.dmsapi.DMSXmlList;
import com.garlevel.dmsapi.DMSXmlResponse;
import com.garlevel.omni.jts.security.EncodeImage;
import com.garlevel.omni.jts.security.JTSSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/*----------------------------------------------------------------------------
	NAME			  : ScheduledRepJob
	DESCRIPTION 	  : this class is used to replicate documents scheduled according to the xml of replication job.
  ---------------------------------------------------------------------------*/
public class ScheduledRepJob implements StatefulJob
{
    /**
     * The job's identity. It is matched, ignoring case, against NAME in replicationjob.xml and
     * against the group.name form rebuilt in calculateEndTime, and it is used as the prefix of the
     * log file name. Both execute methods set it before runJob reads it.
     */
    String m_strJobName = "";
    
    /* Working directory holding the jobxml and logs folders */
    String curDir = System.getProperty("user.dir");
    
    public short ClientSite = -1;
    
    // This method is used when Job was started by a trigger
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        // getFullName gives Quartz's group.name text, the same form calculateEndTime builds from
        // job-group and job-name. trim keeps stray spaces from defeating the equalsIgnoreCase
        // lookups in both job files.
        JobDetail jobDetail = context.getJobDetail();
        this.m_strJobName = jobDetail.getFullName().trim();
        System.err.println("---" + m_strJobName + " executing." + "[" + new Date() + "]");
        runJob();
    }
    
    // This method is used when job was started without a trigger
    public void execute(String strJobName) throws JobExecutionException
    {
        // The caller must pass the same group.name text a trigger would give. If no
        // REPLICATION_JOB entry matches, arlJobList stays empty and no volume is processed. If no
        // jobs.xml entry matches, no end time is found.
        m_strJobName = strJobName;
        System.err.println("---" + m_strJobName + " executing." + "[" + new Date() + "]");
        runJob();
    }


    /**
     * Does the whole run in one pass: log setup, job file parse, login, the volume loop and the
     * final STATUS. Each failure is logged and then leads to a retry, a skip of the block or
     * volume, or an abort of the job, or it falls to the outer catch. The finally attempts the
     * end-time log line and the LAST_EXECUTION_TIME rewrite even after an early return.
     */
    private void runJob()
    {
        // Declared outside the try so the finally can close them whichever path ends the run.
        FileInputStream fileJobXml = null;
        FileOutputStream out = null;
        File fJobXml = new File(this.curDir + File.separator + "jobxml" + File.separator + "replicationjob.xml");

        try
        {
            String strJobs = "";
            ArrayList arlJobList = new ArrayList();
            // A single retry counter shared by every step of the run. Each retry adds 1, and it
            // returns to 0 only when a step has used up its retries. Retries spent on one step
            // therefore count against later steps.
            int iCntr = 0;
            // Set to 1 whenever an error is caught. It is reset to 0 at the start of each volume
            // and after a retry limit is logged. A 1 still held when the volume loop ends turns
            // the final STATUS into Error.
            int iWriteToFile = 0;
            // Per-attempt flag for a document, raised when ReplicateDocument_MT throws, so the
            // outcome is classified outside that try.
            int iBError = 0;
            int IErrcode = 0;
            // Totals for one volume and replica-site pair. They are reset only when the pair
            // changes, so repeated passes over the same volume keep adding to them.
            int iDocCopied = 0;
            int iFailureCount = 0;
            // False once any step hits a code that aborts the whole job. It forces the Error
            // status and ends the volume loop.
            boolean bReplicate = true;
            // Set only by the end-time check in the document loop. With bReplicate still true and
            // no errors pending, it yields the Time Expired status.
            boolean bTimeExpired = false;
            // Both ids start at -1, which no parsed short id from the job file is expected to
            // equal, so the first volume always resets the counters.
            int iLastVolumeId = -1;
            int iLastSiteId = -1;
            String sVolName = "";
            String errorRecord = null;
            // Holds the latest value read by getInterruptFlag. It is also read after each loop
            // ends, to tell whether an interrupt caused the stop.
            String sInterruptFlag = null;
            // The site address and port variables live outside the volume loop and are assigned
            // only when the site list contains a matching id.
            String sHomeSiteAddress = null;
            short sHomeSitePort = 0;
            String sReplAddress = null;
            short sReplPort = 0;
            // receives the configured job duration in hours
            JPDBShort jsDuration = new JPDBShort();

            // The run's start moment. Its day and month name the log file, and calculateEndTime
            // combines its year, month and day with the scheduled start time.
            GregorianCalendar date = new GregorianCalendar();
            int iDay = date.get(Calendar.DAY_OF_MONTH);
            int iMonthTemp = date.get(Calendar.MONTH) + 1;

            // Pads to two digits: day 5 becomes 05, day 12 stays 12. The month is treated the same
            // way after the +1, because Calendar months count from 0.
            String tempDay = (iDay < 10) ? ("0" + iDay) : ("" + iDay);
            String tempMonth = (iMonthTemp < 10) ? ("0" + iMonthTemp) : ("" + iMonthTemp);

            File f = new File(this.curDir + File.separator + "logs");
            f.mkdirs();

            // One log per job per day: the job name, the padded day, the padded month and the
            // four-digit year joined by dashes, with a .csv suffix. Later runs on the same day
            // write into the same file.
            File logFile = new File(f, this.m_strJobName + "-" + tempDay + "-" + tempMonth + "-" + date.get(Calendar.YEAR) + ".csv");
            // createNewFile does nothing when the file already exists, so a second run that day
            // keeps the earlier rows.
            logFile.createNewFile();
            String strFilePath = logFile.getPath();
            try
            {
                // Append mode keeps earlier rows. If opening fails, out stays null; every later
                // logReport call then throws, and the empty catch around each call drops the
                // message, so the run goes on without a log.
                out = new FileOutputStream(strFilePath, true);
            }
            catch (Exception localException1)
            {
            }
            // With no job file, the run returns without touching STATUS. The finally still calls
            // modifyXMLForJob, whose IOException from opening the missing file is swallowed there.
            if (!fJobXml.exists())
            {
                strJobs = "Replication job file does not exist.\n";
                try
                {
                    logReport(null, strJobs + "\n", out);
                }
                catch (Exception localException)
                {
                }
                return;
            }
            // Read under the class monitor. That is the same monitor modifyXMLForJob holds as a
            // static synchronized method, so no rewrite by another instance in this JVM can be
            // half-done while this read runs.
            synchronized (ScheduledRepJob.class)
            {
                byte byrJobXml[] = new byte[(int) fJobXml.length()];
                fileJobXml = new FileInputStream(fJobXml);
                fileJobXml.read(byrJobXml);
                // ISO8859_1 maps each byte to one char, matching the 8859_1 encoding
                // modifyXMLForJob writes with. Any byte content therefore survives a read and
                // rewrite unchanged.
                strJobs = new String(byrJobXml, "ISO8859_1");
                fileJobXml.close();
            }
            // An empty file also ends the run before any STATUS change.
            if (strJobs.length() == 0)
            {
                strJobs = "Replication job xml is blank.\n";
                try
                {
                    logReport(null, strJobs + "\n", out);
                }
                catch (Exception localException2)
                {
                }
                return;
            }

            // The global settings. They stay in force unless the matched job entry supplies a
            // non-empty value of its own.
            DMSXmlResponse objCxml = new DMSXmlResponse(strJobs);
            String strCabinetName = objCxml.getVal("CABINET_NAME").trim();
            String sJtsIp = objCxml.getVal("JTS_IP").trim();
            // A missing or non-numeric JTS_PORT, RETRY_COUNT or RETRY_INTERVAL throws here. The
            // job then ends through the outer catch, which sets STATUS to Error.
            short sJtsPort = Short.parseShort(objCxml.getVal("JTS_PORT").trim());
            int iRetryCount = Integer.parseInt(objCxml.getVal("RETRY_COUNT").trim());
            int iRetryinterval = Integer.parseInt(objCxml.getVal("RETRY_INTERVAL").trim());
            String sUserName = objCxml.getVal("USER_NAME").trim();
            String sPasswd = objCxml.getVal("PASSWORD").trim();
            System.out.println("User name  :: " + sUserName);
            // Every REPLICATION_JOB entry is visited, but only entries whose NAME equals the job
            // name, ignoring case, add volumes and change settings.
            DMSXmlList objJobxml = objCxml.createList("REPLICATION_JOBS", "REPLICATION_JOB");
            objJobxml.reInitialize(true);
            while (objJobxml.hasMoreElements(true))
            {
                if (this.m_strJobName.equalsIgnoreCase(objJobxml.getVal("NAME").trim()))
                {
                    // STATUS Executing means an earlier run has not written its final status, for
                    // example a run started through execute(String) while a trigger also fired.
                    // This run leaves STATUS alone, but its finally still rewrites
                    // LAST_EXECUTION_TIME.
                    if (objJobxml.getVal("STATUS").equalsIgnoreCase("executing"))
                    {
                        strJobs = "Job : " + this.m_strJobName + " executing......break.\n";
                        try
                        {
                            logReport(null, strJobs, out);
                        }
                        catch (Exception localException3)
                        {
                        }
                        return;
                    }
                    // Marked Executing before any work begins. Every later exit inside the try
                    // writes a final status, and the outer catch writes Error.
                    modifyXMLForJob("<STATUS>", "</STATUS>", "Executing", fJobXml, this.m_strJobName);
                    // The matched entry's inner XML is parsed on its own, so its tags and VOLUMES
                    // list are read apart from the global tags of the same names.
                    DMSXmlResponse objJxml = new DMSXmlResponse(objJobxml.getVal("REPLICATION_JOB"));
                    DMSXmlList objVxml = objJxml.createList("VOLUMES", "VOLUME");
                    // job level settings override the global ones
                    if (objJxml.getVal("CABINET_NAME").trim().length() > 0)
                    {
                        strCabinetName = objJxml.getVal("CABINET_NAME").trim();
                    }
                    if (objJxml.getVal("JTS_IP").trim().length() > 0)
                    {
                        sJtsIp = objJxml.getVal("JTS_IP").trim();
                    }
                    if (objJxml.getVal("JTS_PORT").trim().length() > 0)
                    {
                        // A job-level JTS_PORT that is not a number throws to the outer catch,
                        // which marks the job Error even though Executing was already written.
                        sJtsPort = Short.parseShort(objJxml.getVal("JTS_PORT").trim());
                    }
                    if (objJxml.getVal("RETRY_COUNT").trim().length() > 0)
                    {
                        iRetryCount = Integer.parseInt(objJxml.getVal("RETRY_COUNT").trim());
                    }
                    if (objJxml.getVal("RETRY_INTERVAL").trim().length() > 0)
                    {
                        iRetryinterval = Integer.parseInt(objJxml.getVal("RETRY_INTERVAL").trim());
                    }
                    // retry interval is configured in seconds
                    iRetryinterval *= 1000;
                    objVxml.reInitialize(true);
                    while (objVxml.hasMoreElements(true))
                    {
                        // Each VOLUME becomes one Properties entry. STATUS F means not yet fully
                        // done; the volume loop sets T when it starts a volume and F again on any
                        // failure, and the restart check after the last volume reads these flags.
                        Properties prop = new Properties();
                        prop.put("VOLUME_ID", objVxml.getVal("VOLUME_ID").trim());
                        prop.put("VOLUME_NAME", objVxml.getVal("VOLUME_NAME").trim());
                        prop.put("REPLICA_SITE_ID", objVxml.getVal("REPLICATION_SITE_ID").trim());
                        prop.put("REPLICA_SITE_NAME", objVxml.getVal("REPLICATION_SITE_NAME").trim());
                        prop.put("STATUS", "F");
                        arlJobList.add(prop);
                        objVxml.skip(true);
                    }
                }
                objJobxml.skip(true);
            }

            // The stored PASSWORD is run through both security decoders, and only this decoded
            // text is passed to connectCabinet.
            if (sPasswd != null)
            {
                // the decoded password bytes are read as ISO8859_1
                sPasswd = new String(JTSSecurity.decode(EncodeImage.decodeImageData(sPasswd)), "ISO8859_1");
            }
            // A blank user name marks the job Error without attempting a login.
            if ((sUserName == null) || (sUserName.length() == 0))
            {
                strJobs = "Job : " + this.m_strJobName + " : User Name is blank.\n";
                try
                {
                    logReport(null, strJobs, out);
                }
                catch (Exception localException4)
                {
                }
                modifyXMLForJob("<STATUS>", "</STATUS>", "Error", fJobXml, this.m_strJobName);
                return;
            }
            // The returned UserDBId is passed to every lock, document-list and replication call. A
            // 0 means connectCabinet has already logged the reason and written Error, so the run
            // only returns.
            int iUserDbId = connectCabinet(strCabinetName, sUserName, sPasswd, sJtsIp, sJtsPort, fJobXml, out);
            if (iUserDbId == 0)
            {
                return;
            }

            // calculateEndTime also fills jsDuration. For example, a start of 22:30:00 with a
            // duration of 4 gives an end of 02:30:00 on the next day. When jobs.xml has no
            // matching entry, the result is null and jsDuration keeps the value it was constructed
            // with.
            GregorianCalendar dtEndTime = calculateEndTime(date, jsDuration);
            // break Label0 aborts the whole job, break VolumeBlock ends the current volume
        Label0: for (int k = 0; k < arlJobList.size(); k++)
            {
                System.out.println("starting replication");
                // The flag is reread from the job file for every volume. On Y it is written back
                // as N, so one interrupt request stops only one run. The loop then ends, leading
                // to the Interrupted status when no error is pending.
                sInterruptFlag = getInterruptFlag(fJobXml);
                if (sInterruptFlag != null && sInterruptFlag.equalsIgnoreCase("Y"))
                {
                    modifyXMLForJob("<INTERRUPT_FLAG>", "</INTERRUPT_FLAG>", "N", fJobXml, this.m_strJobName);
                    break;
                }
            VolumeBlock:
                {
                    // Per-volume reset: errors in earlier volumes do not by themselves force the
                    // final Error status.
                    iWriteToFile = 0;
                    bReplicate = true;
                    Properties prop = (Properties) arlJobList.get(k);
                    short volumeId = Short.parseShort(prop.getProperty("VOLUME_ID"));
                    short replicaSiteId = Short.parseShort(prop.getProperty("REPLICA_SITE_ID"));
                    sVolName = prop.getProperty("VOLUME_NAME");
                    String sRepName = prop.getProperty("REPLICA_SITE_NAME");
                    // Marked T before any work. Every failure path below sets F again, so only a
                    // volume whose blocks all ran without error reaches the end as T.
                    prop.put("STATUS", "T");
                    String strBeginMessage = "\"Begining replication for volume name : " + sVolName + " to Replica Site Name : " + prop.getProperty("REPLICA_SITE_NAME") + "\n";
                    String strTime = new Date().toString().trim();
                    // Date.toString gives "EEE MMM dd HH:mm:ss zzz yyyy": the text kept is the day,
                    // date and time before the zone.
                    String strStartTime = strTime.substring(0, 19);
                    strBeginMessage += "Start Time : " + strStartTime + "\"\n";
                    try
                    {
                        logReport(null, strBeginMessage, out);
                    }
                    catch (Exception localException7)
                    {
                    }
                    // Counters restart only when the volume or replica site differs from the
                    // previous pass. With volumes A then B they restart at B, while a retry of A
                    // (k--) keeps adding to A's totals.
                    if ((iLastVolumeId != volumeId) || (iLastSiteId != replicaSiteId))
                    {
                        iDocCopied = 0;
                        iFailureCount = 0;
                    }
                    iLastVolumeId = volumeId;
                    iLastSiteId = replicaSiteId;
                    JtsConnection jtscon = null;
                    try
                    {
                        jtscon = new JtsConnection(sJtsIp, sJtsPort, 0);
                    }
                    catch (JtsException e2)
                    {
                        iWriteToFile = 1;
                        IErrcode = e2.getErrorCode();
                        try
                        {
                            logReport(null, e2.errorMsg + "\n", out);
                        }
                        catch (Exception localException8)
                        {
                        }
                        // Code -1000 on connect aborts the whole job. -1007 is retried. Any other
                        // code skips this volume with STATUS F.
                        if (IErrcode == -1000)
                        {
                            bReplicate = false;
                            break Label0;
                        }
                        if (IErrcode == -1007)
                        {
                            // The retry rule used throughout. With RETRY_COUNT 3, iCntr goes 0, 1,
                            // 2, so the step runs at most three times. The k-- is undone by the
                            // loop's k++, rerunning the same volume after sleeping RETRY_INTERVAL
                            // seconds. Leaving VolumeBlock still logs a Finished summary for the
                            // abandoned pass.
                            if (iCntr < iRetryCount - 1)
                            {
                                k--;
                                Thread.sleep(iRetryinterval);
                                iCntr++;
                                prop.put("STATUS", "F");
                                break VolumeBlock;
                            }
                            // Running out of connect retries aborts the whole job, unlike the
                            // later steps, where the limit only skips the volume.
                            strJobs = "\"Tried for " + iRetryCount + " counts. Unable to connect to JTS, Aborting replication.\n\"";
                            bReplicate = false;
                            iWriteToFile = 1;
                            try
                            {
                                logReport(null, strJobs, out);
                            }
                            catch (Exception e2a)
                            {
                            }
                            break Label0;
                        }
                        prop.put("STATUS", "F");
                        break VolumeBlock;
                    }

                    // The image-server wrapper over jtscon. Every path that leaves the volume from
                    // here on calls NGOCloseConnection on it.
                    JtsImgSrvr jtsimgsrvr = new JtsImgSrvr(jtscon, CImageServer.readIni("Encoding"));

                    JPDBInteger iTotSites = new JPDBInteger();
                    Vector vect = new Vector();
                    int iAll = 0;
                    try
                    {
                        // Fills vect with the cabinet's site addresses; the home and replica site
                        // addresses are later picked from it.
                        CPISReportTxn.GetSitesList_MT(jtscon, sJtsIp, sJtsPort, strCabinetName, iTotSites, vect, iAll);
                    }
                    catch (JPISException eja)
                    {
                        iWriteToFile = 1;
                        jtsimgsrvr.NGOCloseConnection();
                        IErrcode = eja.m_nError;
                        try
                        {
                            logReport(null, eja.m_strMsg + "\n", out);
                        }
                        catch (Exception localException9)
                        {
                        }
                        // -1011 aborts the job. -1007 is retried under the shared counter. Any
                        // other code skips this volume.
                        if (IErrcode == -1011)
                        {
                            bReplicate = false;
                            break Label0;
                        }
                        if (IErrcode == -1007)
                        {
                            if (iCntr < iRetryCount - 1)
                            {
                                k--;
                                Thread.sleep(iRetryinterval);
                                iCntr++;
                                prop.put("STATUS", "F");
                                break VolumeBlock;
                            }
                            errorRecord = "Tried for " + iRetryCount + " counts. Aborting replication for Volume: " + sVolName + "\n";
                            // Resetting iCntr gives the next step a full set of retries. Resetting
                            // iWriteToFile means a volume skipped after its retries does not by
                            // itself force the Error status.
                            iCntr = 0;
                            iWriteToFile = 0;
                            try
                            {
                                logReport(null, errorRecord, out);
                            }
                            catch (Exception localException10)
                            {
                            }
                            prop.put("STATUS", "F");
                            break VolumeBlock;
                        }
                        prop.put("STATUS", "F");
                        break VolumeBlock;
                    }

                    JPDBShort jShHomeSiteIdRM = new JPDBShort();
                    JPDBString sStVolName = new JPDBString();
                    JPDBString jsStVolumePath = new JPDBString();
                    JPDBShort jsVolBlockSize = new JPDBShort();
                    JPDBChar jc = new JPDBChar();
                    JPDBString jsWApplication = new JPDBString();
                    try
                    {
                        // Fills the volume's attributes. Only jShHomeSiteIdRM, the volume's home
                        // site id, is read afterwards: it selects the home address and is passed
                        // to the locks.
                        CPISReportTxn.GetVolumeAttributes_MT(jtscon, sJtsIp, sJtsPort, strCabinetName, volumeId, jShHomeSiteIdRM, sStVolName, jsStVolumePath, jsVolBlockSize, jc, jsWApplication);
                    }
                    catch (JPISException eja1)
                    {
                        iWriteToFile = 1;
                        jtsimgsrvr.NGOCloseConnection();
                        IErrcode = eja1.m_nError;
                        try
                        {
                            logReport(null, eja1.m_strMsg + "\n", out);
                        }
                        catch (Exception localException11)
                        {
                        }
                        // -1011 and -6001 abort the job. 60004 skips the volume at once without
                        // retrying. -1007 is retried. Other codes skip the volume.
                        if ((IErrcode == -1011) || (IErrcode == -6001))
                        {
                            bReplicate = false;
                            break Label0;
                        }
                        if (IErrcode == 60004)
                        {
                            prop.put("STATUS", "F");
                            break VolumeBlock;
                        }
                        if (IErrcode == -1007)
                        {
                            if (iCntr < iRetryCount - 1)
                            {
                                k--;
                                Thread.sleep(iRetryinterval);
                                iCntr++;
                                prop.put("STATUS", "F");
                                break VolumeBlock;
                            }
                            errorRecord = "Tried for " + iRetryCount + " counts. Aborting replication for Volume : " + sVolName + "\n";
                            iCntr = 0;
                            iWriteToFile = 0;
                            try
                            {
                                logReport(null, errorRecord, out);
                            }
                            catch (Exception localException12)
                            {
                            }
                            prop.put("STATUS", "F");
                            break VolumeBlock;
                        }
                        prop.put("STATUS", "F");
                        break VolumeBlock;
                    }

                    // pick the addresses of the home site and the replica site
                    for (int iSite = 0; iSite < vect.size(); iSite++)
                    {
                        JPDBISAddress address = (JPDBISAddress) vect.elementAt(iSite);
                        // A site may be both home and replica, so both checks run on every entry.
                        // An id missing from the list leaves the address and port as an earlier
                        // volume set them, or null if none did.
                        if (address.m_nId == jShHomeSiteIdRM.value)
                        {
                            sHomeSiteAddress = address.m_strAddress;
                            // Ports arrive as text. A non-numeric port throws to the outer catch,
                            // which marks the job Error.
                            sHomeSitePort = Short.parseShort(address.m_strPort);
                        }
                        if (address.m_nId == replicaSiteId)
                        {
                            sReplAddress = address.m_strAddress;
                            sReplPort = Short.parseShort(address.m_strPort);
                        }
                    }

                    // Fresh SMS requesters for each volume. They are connected home first, then
                    // replica, and both are disconnected after the block loop.
                    CSMSRqstr psmsHome = new CSMSRqstr();
                    CSMSRqstr psmsReplica = new CSMSRqstr();
                    try
                    {
                        if (psmsHome != null)
                        {
                            CPISIOInterface.ISConnectToRemoteSMS_MT(psmsHome, sHomeSiteAddress, sHomeSitePort, false, null);
                        }
                    }
                    catch (JPISException eja)
                    {
                        iWriteToFile = 1;
                        jtsimgsrvr.NGOCloseConnection();
                        IErrcode = eja.m_nError;
                        try
                        {
                            logReport(null, eja.m_strMsg + "\n", out);
                        }
                        catch (Exception localException13)
                        {
                        }
                        // Connecting to the home SMS is retried only for codes -1007 and -1; any
                        // other code skips the volume.
                        if ((IErrcode != -1007) && (IErrcode != -1))
                        {
                            prop.put("STATUS", "F");
                            break VolumeBlock;
                        }
                        if (iCntr < iRetryCount - 1)
                        {
                            k--;
                            Thread.sleep(iRetryinterval);
                            iCntr++;
                            prop.put("STATUS", "F");
                            break VolumeBlock;
                        }
                        errorRecord = "Tried for " + iRetryCount + " counts. Aborting replication for Volume : " + sVolName + "\n";
                        iCntr = 0;
                        iWriteToFile = 0;
                        try
                        {
                            logReport(null, errorRecord, out);
                        }
                        catch (Exception localException14)
                        {
                        }
                        prop.put("STATUS", "F");
                        break VolumeBlock;
                    }
                    try
                    {
                        CPISIOInterface.ISConnectToRemoteSMS_MT(psmsReplica, sReplAddress, sReplPort, false, null);
                    }
                    catch (JPISException eja)
                    {
                        iWriteToFile = 1;
                        try
                        {
                            // The replica connection failed, so the already-open home connection
                            // is released before the skip or retry decision.
                            CPISIOInterface.ISDisconnectFromRemoteSMS_MT(psmsHome, false, null);
                        }
                        catch (JPISException eja1)
                        {
                            jtsimgsrvr.NGOCloseConnection();
                            eja1.getCause();
                            try
                            {
                                logReport(null, eja1.m_strMsg + "\n", out);
                            }
                            catch (Exception localException15)
                            {
                            }
                        }
                        jtsimgsrvr.NGOCloseConnection();
                        IErrcode = eja.m_nError;
                        try
                        {
                            logReport(null, eja.m_strMsg + "\n", out);
                        }
                        catch (Exception localException16)
                        {
                        }
                        if ((IErrcode != -1007) && (IErrcode != -1))
                        {
                            prop.put("STATUS", "F");
                            break VolumeBlock;
                        }
                        if (iCntr < iRetryCount - 1)
                        {
                            k--;
                            Thread.sleep(iRetryinterval);
                            iCntr++;
                            prop.put("STATUS", "F");
                            break VolumeBlock;
                        }
                        errorRecord = "Tried for " + iRetryCount + " counts. Aborting replication for Volume : " + sVolName + "\n";
                        iCntr = 0;
                        iWriteToFile = 0;
                        try
                        {
                            logReport(null, errorRecord, out);
                        }
                        catch (Exception localException17)
                        {
                        }
                        prop.put("STATUS", "F");
                        break VolumeBlock;
                    }

                    JPDBInteger jiTotalBlocks = new JPDBInteger();
                    Vector vVolBlocks = new Vector();
                    try
                    {
                        // Lists the volume's blocks still to be replicated to this replica site;
                        // jiTotalBlocks bounds the block loop and vVolBlocks holds the block ids.
                        CPISReportTxn.GetVolumeBlocksListForReplication_MT(null, sJtsIp, sJtsPort, strCabinetName, volumeId, replicaSiteId, jiTotalBlocks, vVolBlocks);
                    }
                    catch (JPISException eja)
                    {
                        iWriteToFile = 1;
                        try
                        {
                            // Both disconnects share one try, so a failure in the home disconnect
                            // skips the replica disconnect.
                            CPISIOInterface.ISDisconnectFromRemoteSMS_MT(psmsHome, false, null);
                            CPISIOInterface.ISDisconnectFromRemoteSMS_MT(psmsReplica, false, null);
                        }
                        catch (JPISException eja1)
                        {
                            jtsimgsrvr.NGOCloseConnection();
                            eja1.getCause();
                            try
                            {
                                logReport(null, eja1.m_strMsg + "\n", out);
                            }
                            catch (Exception localException18)
                            {
                            }
                        }
                        jtsimgsrvr.NGOCloseConnection();
                        IErrcode = eja.m_nError;
                        // -1011 ends the whole job. -1007 is retried. Other codes skip the volume.
                        if (IErrcode == -1011)
                        {
                            bReplicate = false;
                            prop.put("STATUS", "F");
                            break Label0;
                        }
                        if (IErrcode == -1007)
                        {
                            if (iCntr < iRetryCount - 1)
                            {
                                k--;
                                Thread.sleep(iRetryinterval);
                                iCntr++;
                                prop.put("STATUS", "F");
                                break VolumeBlock;
                            }
                            errorRecord = "Tried for " + iRetryCount + " counts. Aborting replication for Volume : " + sVolName + "\n";
                            iCntr = 0;
                            iWriteToFile = 0;
                            try
                            {
                                logReport(null, errorRecord, out);
                            }
                            catch (Exception localException19)
                            {
                            }
                            prop.put("STATUS", "F");
                            break VolumeBlock;
                        }
                        prop.put("STATUS", "F");
                        break VolumeBlock;
                    }

                    // Output holders filled by GetDocListForRepForVolumeBlock_MT for each block.
                    // They are created once per volume and overwritten by each block's call.
                    JPDBShort jsBlockVolSize = new JPDBShort();
                    JPDBString jsBlockVolName = new JPDBString();
                    JPDBChar jcReplicateType = new JPDBChar();
                    JPDBShort jsBlockType = new JPDBShort();
                    JPDBInteger jiBlockCount = new JPDBInteger();
                    JPDBInteger jiDocCount = new JPDBInteger();
                    JPDBString jsVolBlockPath = new JPDBString();
                    JPDBString jsBlockAddress = new JPDBString();
                    JPDBShort jsBlockPort = new JPDBShort();
                    JPDBShort jsHomeSite = new JPDBShort();
                    // Receives the lock id from LockObject_MT. The same holder goes to the
                    // document-list call and to every unlock of that block.
                    JPDBInteger jiLockId = new JPDBInteger();
                    Vector vDocList = new Vector();
                VolBlockLoop: for (int iBlock = 0; iBlock < jiTotalBlocks.value; iBlock++)
                    {
                        // Interrupt check per block. Its break leaves only the block loop; the
                        // check after VolumeBlock then ends the job.
                        sInterruptFlag = getInterruptFlag(fJobXml);
                        if (sInterruptFlag != null && sInterruptFlag.equalsIgnoreCase("Y"))
                        {
                            modifyXMLForJob("<INTERRUPT_FLAG>", "</INTERRUPT_FLAG>", "N", fJobXml, this.m_strJobName);
                            break;
                        }
                        // Elements of vVolBlocks are JPDBFragment, and m_nId is the block id used
                        // for locking and listing.
                        short volBlockId = ((JPDBFragment) vVolBlocks.elementAt(iBlock)).m_nId;
                        JPDBInteger jiLockStatus = new JPDBInteger();
                        JPDBShort jsLockType = new JPDBShort();
                        JPDBShort jsRecoverFlag = new JPDBShort();
                        int iLockMode = 1;
                        try
                        {
                            // Locks the block before its document list is fetched. From here on,
                            // every path that leaves the block attempts an unlock.
                            CPISVolumeTxn.LockObject_MT(jtscon, sJtsIp, sJtsPort, strCabinetName, jShHomeSiteIdRM.value, volumeId, volBlockId, iUserDbId, (short) iLockMode, jiLockStatus, jsLockType, jiLockId);
                        }
                        catch (JPISException eja)
                        {
                            iWriteToFile = 1;
                            IErrcode = eja.m_nError;
                            try
                            {
                                logReport(null, "Volume : " + sVolName + " : VolBlockId : " + volBlockId + " : " + eja.m_strMsg + "\n", out);
                            }
                            catch (Exception localException20)
                            {
                            }
                            // -1011, 60002, 60004 and -6001 stop all remaining blocks and end the
                            // job with Error. 60010 and any code outside the retry set skip this
                            // block. -1007 and 60052 to 60055 rerun the same block through
                            // iBlock--, which the loop's iBlock++ undoes.
                            if ((IErrcode != -1011) && (IErrcode != 60002) && (IErrcode != 60004) && (IErrcode != -6001))
                            {
                                if (IErrcode == 60010)
                                {
                                    prop.put("STATUS", "F");
                                    continue VolBlockLoop;
                                }
                                if ((IErrcode != -1007) && (IErrcode != 60053) && (IErrcode != 60054) && (IErrcode != 60055) && (IErrcode != 60052))
                                {
                                    prop.put("STATUS", "F");
                                    continue VolBlockLoop;
                                }
                                if (iCntr < iRetryCount - 1)
                                {
                                    iBlock--;
                                    Thread.sleep(iRetryinterval);
                                    iCntr++;
                                    prop.put("STATUS", "F");
                                    continue VolBlockLoop;
                                }
                                errorRecord = "Tried for " + iRetryCount + " counts. Aborting replication for Vol Block: " + volBlockId + "\n";
                                iCntr = 0;
                                iWriteToFile = 0;
                                try
                                {
                                    logReport(null, errorRecord, out);
                                }
                                catch (Exception localException21)
                                {
                                }
                                prop.put("STATUS", "F");
                                continue VolBlockLoop;
                            }
                            // Leaving the block loop still runs the SMS disconnects and the
                            // NGOCloseConnection below. The check after VolumeBlock then sees
                            // bReplicate false and ends the job.
                            bReplicate = false;
                            break VolBlockLoop;
                        }
                        try
                        {
                            // Returns the block's attributes, the document count, the document
                            // indexes in vDocList and jsRecoverFlag. The attributes feed the
                            // recovery call and the final unlock.
                            CPISReportTxn.GetDocListForRepForVolumeBlock_MT(jtscon, sJtsIp, sJtsPort, strCabinetName, volumeId, replicaSiteId, volBlockId, iUserDbId, jsBlockVolSize, jsBlockVolName, jcReplicateType, jsBlockType, jiBlockCount, jiDocCount, jsVolBlockPath, jsBlockAddress, jsBlockPort, jsHomeSite, jiLockId, vDocList, jsRecoverFlag);
                        }
                        catch (JPISException eja)
                        {
                            iWriteToFile = 1;
                            try
                            {
                                // The block is still locked, so it is unlocked before the error is
                                // classified. An unlock failure is only logged.
                                CPISVolumeTxn.UNLockObject_MT(jtscon, sJtsIp, sJtsPort, strCabinetName, jShHomeSiteIdRM.value, volumeId, volBlockId, jiLockId);
                            }
                            catch (JPISException eja1)
                            {
                                eja1.getCause();
                                try
                                {
                                    logReport(null, eja1.m_strMsg, out);
                                }
                                catch (Exception localException22)
                                {
                                }
                            }
                            IErrcode = eja.m_nError;
                            try
                            {
                                logReport(null, eja.m_strMsg + "\n", out);
                            }
                            catch (Exception localException23)
                            {
                            }
                            // Classified like a lock failure, except that only -1007 is retried.
                            if ((IErrcode != -1011) && (IErrcode != 60002) && (IErrcode != 60004) && (IErrcode != -6001))
                            {
                                if (IErrcode == 60010)
                                {
                                    prop.put("STATUS", "F");
                                    continue VolBlockLoop;
                                }
                                if (IErrcode == -1007)
                                {
                                    if (iCntr < iRetryCount - 1)
                                    {
                                        iBlock--;
                                        Thread.sleep(iRetryinterval);
                                        iCntr++;
                                        prop.put("STATUS", "F");
                                        continue VolBlockLoop;
                                    }
                                    errorRecord = "Tried for " + iRetryCount + " counts. Aborting replication for Vol Block: " + volBlockId + "\n";
                                    iCntr = 0;
                                    iWriteToFile = 0;
                                    try
                                    {
                                        logReport(null, errorRecord, out);
                                    }
                                    catch (Exception localException24)
                                    {
                                    }
                                    prop.put("STATUS", "F");
                                    continue VolBlockLoop;
                                }
                                prop.put("STATUS", "F");
                                continue VolBlockLoop;
                            }
                            bReplicate = false;
                            break VolBlockLoop;
                        }
                        // jiDocCount is the count reported for the block; the document loop itself
                        // runs over vDocList.size().
                        strJobs = "Replicating VolBlock : " + volBlockId + "\nNumber of documents to be replicated in this volblock : " + jiDocCount.intValue() + "\n";
                        try
                        {
                            logReport(null, strJobs, out);
                        }
                        catch (Exception localException25)
                        {
                        }
                        // the volume block has to be recreated on the replica first
                        if (jsRecoverFlag.value == 1)
                        {
                            // The recovery request is built from the block attributes returned by
                            // the document-list call, with jsVolBlockPath filling both the default
                            // path and the block path.
                            JPISRecoverVolBlock recoverBlock = new JPISRecoverVolBlock();
                            recoverBlock.m_sHomeSite = jsHomeSite.value;
                            recoverBlock.m_strDefVolumePath = jsVolBlockPath.value;
                            recoverBlock.m_strVolumeName = jsBlockVolName.value;
                            recoverBlock.m_sVolBlockSize = jsBlockVolSize.value;
                            recoverBlock.m_cReplicateType = jcReplicateType.value;
                            recoverBlock.m_strVolBlockPath = jsVolBlockPath.value;
                            try
                            {
                                CPISIOInterface.ISCreateIntermediateVolBlock1_MT(volumeId, replicaSiteId, recoverBlock, null, jsBlockAddress.value, jsBlockPort.value, jsBlockType.value, "3.0", false, null);
                            }
                            catch (JPISException eja)
                            {
                                // A recovery failure unlocks the block and is then classified like
                                // a document-list failure.
                                iWriteToFile = 1;
                                try
                                {
                                    CPISVolumeTxn.UNLockObject_MT(jtscon, sJtsIp, sJtsPort, strCabinetName, jShHomeSiteIdRM.value, volumeId, volBlockId, jiLockId);
                                }
                                catch (JPISException eja1)
                                {
                                    eja1.getCause();
                                    try
                                    {
                                        logReport(null, eja1.m_strMsg, out);
                                    }
                                    catch (Exception localException26)
                                    {
                                    }
                                }
                                IErrcode = eja.m_nError;
                                try
                                {
                                    logReport(null, eja.m_strMsg + "\n", out);
                                }
                                catch (Exception localException27)
                                {
                                }
                                if ((IErrcode != -1011) && (IErrcode != 60002) && (IErrcode != 60004) && (IErrcode != -6001))
                                {
                                    if (IErrcode == 60010)
                                    {
                                        prop.put("STATUS", "F");
                                        continue VolBlockLoop;
                                    }
                                    if (IErrcode == -1007)
                                    {
                                        if (iCntr < iRetryCount - 1)
                                        {
                                            iBlock--;
                                            Thread.sleep(iRetryinterval);
                                            iCntr++;
                                            prop.put("STATUS", "F");
                                            continue VolBlockLoop;
                                        }
                                        errorRecord = "Tried for " + iRetryCount + " counts. Aborting replication for Vol Block: " + volBlockId + "\n";
                                        iCntr = 0;
                                        iWriteToFile = 0;
                                        try
                                        {
                                            logReport(null, errorRecord, out);
                                        }
                                        catch (Exception localException28)
                                        {
                                        }
                                        prop.put("STATUS", "F");
                                        continue VolBlockLoop;
                                    }
                                    prop.put("STATUS", "F");
                                    continue VolBlockLoop;
                                }
                                bReplicate = false;
                                break VolBlockLoop;
                            }
                        }
                        // copyInto moves the vector's elements into the array by position, giving
                        // one JPDBInteger per document index.
                        JPDBInteger docIndices[] = new JPDBInteger[vDocList.size()];
                        vDocList.copyInto(docIndices);
                        // One index object is reused for every document, with its volume id and
                        // document index set before each attempt.
                        JPISIsIndex docIndex = new JPISIsIndex();
                        // A header row is written for every block. Each row starts with a comma so
                        // its columns sit under the header's empty first column, for example
                        // ,VolA,SiteB,1234,2048,Y,1,Successfully Replicated.
                        String strRemark = ",VolumeName,ReplicaSiteName,DocId, DocSize(B),Status, No. Of Attempts, Remarks\n";
                        try
                        {
                            logReport(null, strRemark, out);
                        }
                        catch (Exception localException29)
                        {
                        }
                        for (int iDoc = 0; iDoc < vDocList.size(); iDoc++)
                        {
                            JPDBString jsReciever = new JPDBString();
                            JPDBInteger jiRetDocOffSet = new JPDBInteger();
                            JPDBShort jsFileHandle = new JPDBShort();
                            JPDBInteger jiDocSize = new JPDBInteger();
                            // Reset for each attempt. Failed rows therefore always show ###
                            // because the size is looked up only after a successful replication,
                            // and successful rows show it too when that lookup fails.
                            String sDocSize = "###";
                            docIndex.m_sVolumeId = volumeId;
                            docIndex.m_nDocIndex = docIndices[iDoc].value;
                            // Interrupt check per document. Its break leaves only the document
                            // loop; the check after the loop unlocks the block and leaves the
                            // block loop.
                            sInterruptFlag = getInterruptFlag(fJobXml);
                            if (sInterruptFlag != null && sInterruptFlag.equalsIgnoreCase("Y"))
                            {
                                modifyXMLForJob("<INTERRUPT_FLAG>", "</INTERRUPT_FLAG>", "N", fJobXml, this.m_strJobName);
                                break;
                            }
                            // stop once the configured execution duration has elapsed
                            if (jsDuration.value != 0 && new Date().after(dtEndTime.getTime()))
                            {
                                bTimeExpired = true;
                                break;
                            }
                            // Cleared for each attempt, so a retried document is judged only by
                            // its latest try.
                            iBError = 0;
                            try
                            {
                                System.out.println("replicating document. Document Index " + docIndex.m_nDocIndex);
                                // Uses the JTS connection, both SMS requesters with their
                                // addresses and ports, and the session id. Any JPISException is
                                // kept in IErrcode and errorRecord and classified after the try.
                                CPISDocumentTxn.ReplicateDocument_MT(jtscon, sJtsIp, sJtsPort, psmsHome, sHomeSiteAddress, sHomeSitePort, psmsReplica, sReplAddress, sReplPort, strCabinetName, docIndex, replicaSiteId, iUserDbId, false, null, jsReciever, jiRetDocOffSet, jsFileHandle);
                                try
                                {
                                    // The size lookup runs only after a successful replication,
                                    // and its failure does not turn the document into a failure.
                                    CPISReportTxn.GetDocSize_MT(jtscon, sJtsIp, sJtsPort, strCabinetName, docIndex, jiDocSize);
                                    sDocSize = jiDocSize.value + "";
                                }
                                catch (JPISException ejaSize)
                                {
                                    sDocSize = "###";
                                }
                            }
                            catch (JPISException eja2)
                            {
                                iWriteToFile = 1;
                                iBError = 1;
                                IErrcode = eja2.m_nError;
                                errorRecord = eja2.m_strMsg;
                            }
                            if (iBError != 0)
                            {
                                // -1011, 60002 and -6001 stop the job. The block is unlocked here
                                // because leaving the block loop skips its normal unlock.
                                if ((IErrcode == -1011) || (IErrcode == 60002) || (IErrcode == -6001))
                                {
                                    bReplicate = false;
                                    try
                                    {
                                        logReport(null, errorRecord + "\n", out);
                                    }
                                    catch (Exception localException30)
                                    {
                                    }
                                    try
                                    {
                                        CPISVolumeTxn.UNLockObject_MT(jtscon, sJtsIp, sJtsPort, strCabinetName, jShHomeSiteIdRM.value, volumeId, volBlockId, jiLockId);
                                    }
                                    catch (JPISException eja3)
                                    {
                                        eja3.getCause();
                                        try
                                        {
                                            logReport(null, eja3.m_strMsg + "\n", out);
                                        }
                                        catch (Exception localException31)
                                        {
                                        }
                                    }
                                    break VolBlockLoop;
                                }
                                else if ((IErrcode == -1007) || (IErrcode == -1) || (IErrcode == 1))
                                {
                                    // With RETRY_COUNT 3 a document is tried up to three times
                                    // through iDoc--. Once the limit is reached, an N row with
                                    // RETRY_COUNT in the attempts column is logged and the loop
                                    // moves on to the next document.
                                    if (iCntr < iRetryCount - 1)
                                    {
                                        iDoc--;
                                        Thread.sleep(iRetryinterval);
                                        iCntr++;
                                        prop.put("STATUS", "F");
                                    }
                                    else
                                    {
                                        strRemark = "," + sVolName + "," + sRepName + "," + docIndex.m_nDocIndex + "," + sDocSize + ",N," + iRetryCount + "," + errorRecord + "\n";
                                        iCntr = 0;
                                        iWriteToFile = 0;
                                        try
                                        {
                                            logReport(null, strRemark, out);
                                        }
                                        catch (Exception localException32)
                                        {
                                        }
                                        iFailureCount++;
                                        prop.put("STATUS", "F");
                                    }
                                }
                                else if ((IErrcode == 60032) || (IErrcode == 60034))
                                {
                                    // 60032 and 60034 are not retried; the row records a single
                                    // attempt.
                                    strRemark = "," + sVolName + "," + sRepName + "," + docIndex.m_nDocIndex + "," + sDocSize + ",N,1," + errorRecord + "\n";
                                    try
                                    {
                                        logReport(null, strRemark, out);
                                    }
                                    catch (Exception localException33)
                                    {
                                    }
                                    iFailureCount++;
                                    prop.put("STATUS", "F");
                                }
                                else
                                {
                                    // Any other code follows the same retry-then-log rule as the
                                    // -1007 group.
                                    if (iCntr < iRetryCount - 1)
                                    {
                                        iDoc--;
                                        Thread.sleep(iRetryinterval);
                                        iCntr++;
                                        prop.put("STATUS", "F");
                                    }
                                    else
                                    {
                                        strRemark = "," + sVolName + "," + sRepName + "," + docIndex.m_nDocIndex + "," + sDocSize + ",N," + iRetryCount + "," + errorRecord + "\n";
                                        iCntr = 0;
                                        iWriteToFile = 0;
                                        try
                                        {
                                            logReport(null, strRemark, out);
                                        }
                                        catch (Exception localException34)
                                        {
                                        }
                                        iFailureCount++;
                                        prop.put("STATUS", "F");
                                    }
                                }
                            }
                            else
                            {
                                // Success adds to the volume's pair total and writes a Y row with
                                // one attempt.
                                iDocCopied += 1;
                                System.out.println("replicated document. Document Index " + docIndex.m_nDocIndex);
                                strRemark = "," + sVolName + "," + sRepName + "," + docIndex.m_nDocIndex + "," + sDocSize + ",Y,";
                                strRemark += "1,Successfully Replicated\n";
                                try
                                {
                                    logReport(null, strRemark, out);
                                }
                                catch (Exception e5)
                                {
                                }
                            }
                        }
                        // The document loop stopped for an interrupt or because time ran out. The
                        // block is unlocked and the remaining blocks are skipped.
                        if ((sInterruptFlag != null && sInterruptFlag.equalsIgnoreCase("Y")) || bTimeExpired)
                        {
                            try
                            {
                                System.out.println("unlocking before breaking out coz of interrupt");
                                // This unlock and the normal one below pass jsHomeSite.value, the
                                // home site returned by the document-list call. The error-path
                                // unlocks above pass jShHomeSiteIdRM.value.
                                CPISVolumeTxn.UNLockObject_MT(jtscon, sJtsIp, sJtsPort, strCabinetName, jsHomeSite.value, volumeId, volBlockId, jiLockId);
                                System.out.println("unlocked before breaking out coz of interrupt");
                            }
                            catch (JPISException eja)
                            {
                                IErrcode = eja.m_nError;
                                try
                                {
                                    logReport(null, eja.m_strMsg, out);
                                }
                                catch (Exception localException35)
                                {
                                }
                            }
                            break VolBlockLoop;
                        }
                        try
                        {
                            // A failed unlock marks the volume F, so a restart pass repeats it,
                            // but the loop still goes on to the next block.
                            CPISVolumeTxn.UNLockObject_MT(jtscon, sJtsIp, sJtsPort, strCabinetName, jsHomeSite.value, volumeId, volBlockId, jiLockId);
                        }
                        catch (JPISException eja)
                        {
                            IErrcode = eja.m_nError;
                            try
                            {
                                logReport(null, eja.m_strMsg, out);
                            }
                            catch (Exception localException36)
                            {
                            }
                            prop.put("STATUS", "F");
                        }
                    }
                    try
                    {
                        // Home and replica are disconnected in separate tries, so a failure of the
                        // first does not skip the second.
                        CPISIOInterface.ISDisconnectFromRemoteSMS_MT(psmsHome, false, null);
                    }
                    catch (JPISException eja)
                    {
                        jtsimgsrvr.NGOCloseConnection();
                        IErrcode = eja.m_nError;
                        try
                        {
                            logReport(null, eja.m_strMsg, out);
                        }
                        catch (Exception localException37)
                        {
                        }
                    }
                    try
                    {
                        CPISIOInterface.ISDisconnectFromRemoteSMS_MT(psmsReplica, false, null);
                    }
                    catch (JPISException eja)
                    {
                        jtsimgsrvr.NGOCloseConnection();
                        IErrcode = eja.m_nError;
                        try
                        {
                            logReport(null, eja.m_strMsg, out);
                        }
                        catch (Exception localException38)
                        {
                        }
                    }
                    // Closes the image-server connection at the end of each volume that got
                    // through its connection steps.
                    jtsimgsrvr.NGOCloseConnection();
                }
                // Logged after every exit from VolumeBlock, including skips and retries. The
                // counts are the running totals for the current volume and site pair.
                strJobs = "\"Finished replication for Volume : " + sVolName + " successfully\n";
                strJobs += iDocCopied + " documents successfully replicated.\n";
                strJobs += iFailureCount + " documents replication failed.\"\n";
                try
                {
                    logReport(null, strJobs, out);
                }
                catch (Exception e2b)
                {
                }
                // An abort or interrupt ends the volume loop here.
                if (!bReplicate || (sInterruptFlag != null && sInterruptFlag.equalsIgnoreCase("Y")))
                {
                    break Label0;
                }
                // after the last volume, start over while any volume failed and time remains
                if (k == arlJobList.size() - 1 && jsDuration.value != 0 && dtEndTime != null && new Date().before(dtEndTime.getTime()))
                {
                    // Any volume still F after the last one, with time left, sets k to -1 so the
                    // loop's k++ starts again at 0. Every volume, including those marked T, runs
                    // again in the new pass. Example: volumes A (T) and B (F) lead to a pass over
                    // A and then B.
                    for (int iVol = 0; iVol < arlJobList.size(); iVol++)
                    {
                        if (((Properties) arlJobList.get(iVol)).getProperty("STATUS").equalsIgnoreCase("F"))
                        {
                            k = -1;
                            break;
                        }
                    }
                }
            }
            // Error unless no abort happened and the last volume ended with no unhandled error.
            // Otherwise an interrupt outranks an expired time, and both outrank Completed.
            if (bReplicate && iWriteToFile == 0)
            {
                if (sInterruptFlag != null && sInterruptFlag.equalsIgnoreCase("Y"))
                {
                    strJobs = "Job : " + this.m_strJobName + " is interrupted.\n";
                    try
                    {
                        logReport(null, strJobs, out);
                    }
                    catch (Exception localException39)
                    {
                    }
                    modifyXMLForJob("<STATUS>", "</STATUS>", "Interrupted", fJobXml, this.m_strJobName);
                }
                else if (bTimeExpired)
                {
                    strJobs = "Job : " + this.m_strJobName + " : Excution time expired.";
                    try
                    {
                        logReport(null, strJobs, out);
                    }
                    catch (Exception localException40)
                    {
                    }
                    modifyXMLForJob("<STATUS>", "</STATUS>", "Time Expired", fJobXml, this.m_strJobName);
                }
                else
                {
                    modifyXMLForJob("<STATUS>", "</STATUS>", "Completed", fJobXml, this.m_strJobName);
                }
            }
            else
            {
                modifyXMLForJob("<STATUS>", "</STATUS>", "Error", fJobXml, this.m_strJobName);
            }
            System.out.println("finished");
        }
        catch (Exception ja)
        {
            // An exception that reaches this point marks the job as Error.
            ja.printStackTrace();
            modifyXMLForJob("<STATUS>", "</STATUS>", "Error", fJobXml, this.m_strJobName);
        }
        finally
        {
            String strTime = new Date().toString().trim();
            // The same cut as at the start.
            String strEndTime = strTime.substring(0, 19);
            String strEndMessage = "End Time : " + strEndTime + "\n";
            try
            {
                logReport(null, strEndMessage, out);
            }
            catch (Exception localException41)
            {
            }
            System.out.println(this.m_strJobName + "last excecution time....");
            // Runs on every exit, so LAST_EXECUTION_TIME changes even for a run that found the job
            // already Executing or failed before the login.
            modifyXMLForJob("<LAST_EXECUTION_TIME>", "</LAST_EXECUTION_TIME>", strEndTime, fJobXml, this.m_strJobName);


            System.out.println(this.m_strJobName + "last excecution time written....");
            try
            {
                // fileJobXml was already closed after the read. Closing a FileInputStream a second
                // time has no effect.
                if (fileJobXml != null)
                {
                    fileJobXml.close();
                }
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException ie)
            {
            }
        }
    }

    // The login: sends NGOConnectCabinet and gives the UserDBId of the session it opens, or 0 once
    // the failure is logged and the job marked Error.
    int connectCabinet(String strCabinetName, String sUserName, String sPasswd, String sJtsIp, short sJtsPort, File fJobXml, FileOutputStream out) throws IOException
    {
        DMSInputXml objDMSInputXml = new DMSInputXml();
        // Builds the cabinet login request from the cabinet name, user and decoded password; the
        // remaining arguments are passed as fixed values.
        String strInputXml = objDMSInputXml.getConnectCabinetXml(strCabinetName, sUserName, sPasswd, null, "Y", "0", "S", "en_us");
        // The request goes to the JTS at the given address and port, and the reply is parsed as
        // XML. A non-numeric Status or UserDBId throws NumberFormatException out to runJob's
        // catch, which marks the job Error.
        String strOutputXml = DMSCallBroker.execute(strInputXml, sJtsIp, sJtsPort, 1);
        DMSXmlResponse xmlOutput = new DMSXmlResponse(strOutputXml);
        if (Integer.parseInt(xmlOutput.getVal("Status").trim()) != 0)
        {
            // The server's Error text becomes the log line. If it is empty, logReport writes its
            // fallback message instead.
            String strJobs = xmlOutput.getVal("Error").trim();
            try
            {
                logReport(null, strJobs + "\n", out);
            }
            catch (Exception localException5)
            {
            }
            modifyXMLForJob("<STATUS>", "</STATUS>", "Error", fJobXml, this.m_strJobName);
            return 0;
        }

        int iUserDbId = Integer.parseInt(xmlOutput.getVal("UserDBId").trim());
        // A successful status carrying UserDBId 0 is treated as a failed login, because runJob
        // uses 0 to mean that connectCabinet has already handled the failure.
        if (iUserDbId == 0)
        {
            String strJobs = "Job : " + this.m_strJobName + " : Invalid User DB identification number.\n";
            try
            {
                logReport(null, strJobs, out);
            }
            catch (Exception localException6)
            {
            }
            modifyXMLForJob("<STATUS>", "</STATUS>", "Error", fJobXml, this.m_strJobName);
            return 0;
        }
        return iUserDbId;
    }

    /**
     * Writes one message as ISO 8859-1 bytes and flushes at once, so each row reaches the file
     * even if the run later dies. Characters outside that charset are written as ? by
     * String.getBytes. A null stream makes write throw, and every caller swallows that.
     */
    private void logReport(String strHeader, String strMessage, FileOutputStream out) throws IOException
    {
        // A null or empty message is replaced by a fixed pointer to another log, so every logged
        // event still leaves a line.
        if (strMessage == null || strMessage.length() == 0)
        {
            strMessage = "Check c:\\jerr.log for details.";
        }
        out.write(strMessage.getBytes("8859_1"));
        out.flush();
    }

    // replaces the text between the given tags that follow the job's name in the job file
    private static synchronized void modifyXMLForJob(String strStartTag, String strEndTag, String strValue, File fJobXml, String strJobName)
    {
        FileOutputStream fileOut = null;
        FileInputStream fileIn = null;
        try
        {
            // Being static synchronized, this method holds the ScheduledRepJob class monitor,
            // shared with the synchronized reads in runJob and getInterruptFlag. A rewrite
            // therefore never overlaps those reads within this JVM.
            fileIn = new FileInputStream(fJobXml);
            byte byrJobXml[] = new byte[(int) fJobXml.length()];
            fileIn.read(byrJobXml);
            String strXml = new String(byrJobXml, "8859_1");
            fileIn.close();
            // The anchor is the first place the job name appears anywhere in the file, ignoring
            // case. The tags are then searched for after it, matching case exactly.
            int iJobIndex = strXml.toLowerCase().indexOf(strJobName.toLowerCase());
            String sStart = strStartTag.trim();
            String sEnd = strEndTag.trim();
            String sValue = strValue.trim();
            // Example: with <NAME>grp.job1</NAME><STATUS>Executing</STATUS> and the value
            // Completed, strHead ends just after the first <STATUS> past the name. The tail starts
            // at the first </STATUS> past it, which gives <STATUS>Completed</STATUS>.
            String strHead = strXml.substring(0, strXml.indexOf(sStart, iJobIndex) + sStart.length());
            String strNewXml = strHead + sValue + strXml.substring(strXml.indexOf(sEnd, iJobIndex), strXml.length());
            // Opened without append, so the file is truncated and the whole rebuilt text is
            // written. A missing file fails at the read above with an IOException that the catch
            // drops, leaving nothing changed.
            fileOut = new FileOutputStream(fJobXml);
            fileOut.write(strNewXml.getBytes("8859_1"));
            fileOut.flush();
        }
        catch (IOException ie)
        {
        }
        finally
        {
            try
            {
                if (fileIn != null)
                {
                    fileIn.close();
                }
                if (fileOut != null)
                {
                    fileOut.close();
                }
            }
            catch (IOException ie)
            {
            }
        }
    }

    // end time is today's scheduled start time plus the job duration in hours
    private GregorianCalendar calculateEndTime(GregorianCalendar date, JPDBShort jsDuration)
    {
        // Stays null unless a jobs.xml entry matches, and runJob checks for null before using it
        // for a restart.
        GregorianCalendar dtEndTime = null;
        FileInputStream jobsXml = null;
        String strJobsXml = null;
        try
        {
            String strCurDir = System.getProperty("user.dir");
            // jobs.xml is read on each call. A failed read is dropped, and the parse then runs on
            // whatever text was read, or on null.
            File fJobsXml = new File(strCurDir + File.separator + "jobxml" + File.separator + "jobs.xml");
            jobsXml = new FileInputStream(fJobsXml);
            byte byrJobsXml[] = new byte[(int) fJobsXml.length()];
            jobsXml.read(byrJobsXml);
            strJobsXml = new String(byrJobsXml, "8859_1");
        }
        catch (IOException ie)
        {
        }
        finally
        {
            try
            {
                if (jobsXml != null)
                {
                    jobsXml.close();
                }
            }
            catch (IOException ie)
            {
            }
        }
        // Entries are job elements under quartz. Each one's job-group and job-name are joined with
        // a dot to match the Quartz full name held in m_strJobName.
        DMSXmlList objJobList = new DMSXmlResponse(strJobsXml).createList("quartz", "job");
        objJobList.reInitialize(true);
        while (objJobList.hasMoreElements(true))
        {
            String sJobName = objJobList.getVal("job-name");
            String sJobGroup = objJobList.getVal("job-group");
            String sFullName = sJobGroup + "." + sJobName;
            if (m_strJobName.equalsIgnoreCase(sFullName))
            {
                String sStart = objJobList.getVal("start").trim();
                // The start text is H:M:S, split at the first and last colon: 22:30:00 gives hour
                // 22, minute 30 and second 0. Text without two colons fails here and throws to
                // runJob's catch.
                int iHour = Integer.parseInt(sStart.substring(0, sStart.indexOf(":")));
                int iMin = Integer.parseInt(sStart.substring(sStart.indexOf(":") + 1, sStart.lastIndexOf(":")));
                int iSec = Integer.parseInt(sStart.substring(sStart.lastIndexOf(":") + 1, sStart.length()));
                // The end time is based on the run's start date with the scheduled time of day,
                // not the actual moment the run began.
                dtEndTime = new GregorianCalendar(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), iHour, iMin, iSec);
                // duration is parsed untrimmed and in hours. If several entries match, the last
                // one wins for both the end time and the duration.
                jsDuration.value = Short.parseShort(objJobList.getVal("duration"));
                // Adding hours rolls across midnight: 23:00:00 plus 3 gives 02:00:00 on the
                // following day.
                dtEndTime.add(Calendar.HOUR_OF_DAY, jsDuration.value);
            }
            objJobList.skip(true);
        }
        return dtEndTime;
    }

    /**
     * Rereads the whole job file on each call so an outside edit of INTERRUPT_FLAG is seen
     * mid-run. Returns the INTERRUPT_FLAG of the last entry whose NAME matches, or null when no
     * entry matches.
     */
    private String getInterruptFlag(File fJobXml)
    {
        FileInputStream fileIn = null;
        String sInterruptFlag = null;
        String strXml = null;
        try
        {
            // Read under the class monitor, because modifyXMLForJob truncates and rewrites this
            // file. Without the lock, a read could see it half-written.
            synchronized (ScheduledRepJob.class)
            {
                fileIn = new FileInputStream(fJobXml);
                byte byrJobXml[] = new byte[(int) fJobXml.length()];
                fileIn.read(byrJobXml);
                strXml = new String(byrJobXml, "8859_1");
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (fileIn != null)
                {
                    fileIn.close();
                }
            }
            catch (IOException ie)
            {
            }
        }
        DMSXmlList objJobList = new DMSXmlResponse(strXml).createList("REPLICATION_JOBS", "REPLICATION_JOB");
        objJobList.reInitialize(true);
        while (objJobList.hasMoreElements(true))
        {
            // NAME is trimmed before the comparison but the flag is returned as stored. Callers
            // compare it with Y ignoring case only, so a padded value does not count as an
            // interrupt.
            if (m_strJobName.equalsIgnoreCase(objJobList.getVal("NAME").trim()))
            {
                sInterruptFlag = objJobList.getVal("INTERRUPT_FLAG");
            }
            objJobList.skip(true);
        }
        return sInterruptFlag;
    }
}
