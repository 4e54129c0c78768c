/*
 * Starts a Quartz scheduler and catches up on replication jobs whose daily window is open now but
 * whose trigger would next fire only after that window closes. main passes a StdSchedulerFactory
 * to scheduleJob. scheduleJob appends progress to logs/scheduler_error.log under the working
 * directory and aborts unless jobxml holds both jobs.xml and replicationjob.xml. It rewrites the
 * replication file through modifyXMLForJob, starts the scheduler and reads each quartz job's start
 * and duration. A qualifying job is run at once through ScheduledRepJob with its "group.name" key.
 */
package com.garlevel.repl;

import com.garlevel.dmsapi.DMSXmlList;
import com.garlevel.dmsapi.DMSXmlResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class InitJobs {

  /**
   * The scheduler is fetched outside the try, so a failure there goes straight to main.
   * IOExceptions inside are printed, while parse and scheduler exceptions propagate after the
   * finally block closes both streams.
   */
  private static void scheduleJob(SchedulerFactory sf) throws Exception {

    FileInputStream fis = null;
    Scheduler sched = sf.getScheduler();
    FileOutputStream fos = null;

    try {
      String csDir = System.getProperty("user.dir");

      File filelogDir = new File(csDir + File.separator + "logs");
      filelogDir.mkdirs();
      File errorFile = new File(filelogDir, "scheduler_error.log");
      errorFile.createNewFile();
      // Append mode, so each launch adds to the log instead of replacing it.
      fos = new FileOutputStream(errorFile.getPath(), true);
      String logStr = null;

      Date date = new Date();
      String dateString = date.toString().trim();
      // Keeps the day, date and time, dropping the zone and year.
      dateString = dateString.substring(0, 19);

      logStr = "Starting scheduler. Time :: " + dateString + "\n";
      logReport(logStr, fos);

      File jsXmlFile = new File(csDir + File.separator + "jobxml" + File.separator + "jobs.xml");

      if (!jsXmlFile.exists()) {
        logStr = "Job XML does not exist. Aborting scheduler.\n\n";
        logReport(logStr, fos);
        return;
      }

      File jsBackupFile = new File(csDir + File.separator + "jobxml" + File.separator + "replicationjob.xml");

      if (!jsBackupFile.exists()) {
        logStr = "Replication XML does not exist. Aborting scheduler.\n\n";
        logReport(logStr, fos);
        return;
      }

      GregorianCalendar currentDTTTemp = new GregorianCalendar();
      GregorianCalendar jobStartDTTTemp = null;
      GregorianCalendar jobEndMaxDTTTemp = null;
      // Runs before sched.start(), so the replication file is rewritten before any job is started.
      modifyXMLForJob(jsBackupFile);

      if (jsXmlFile.exists()) {
        sched.start();
        logStr = "Scheduler started successfully.\n";
        logReport(logStr, fos);
        fis = new FileInputStream(jsXmlFile);
        // The buffer is sized from the file length. An empty file gives an empty string and takes
        // the abort path below.
        byte[] b = new byte[(int) jsXmlFile.length()];
        fis.read(b);
        String sInputXml = new String(b, "8859_1");
        if (sInputXml.length() == 0) {
          logStr = "Job XML is currupt. Aborting scheduler.\n\n";
          logReport(logStr, fos);
          sched.shutdown();
          return;
        }
        DMSXmlResponse responsexml = new DMSXmlResponse(sInputXml);
        DMSXmlList xmlList = responsexml.createList("quartz", "job");
        for (xmlList.reInitialize(true); xmlList.hasMoreElements(true); xmlList.skip(true)) {

          String jobGroup = "";
          String jobName = "";

          // start time as hour:min:sec
          String x = xmlList.getVal("start");
          String y = x.trim();
          int hour, min, sec;
          // Hours come before the first colon and seconds after the last, so "7:05:00" gives 7, 5,
          // 0. Text without a colon makes indexOf return -1, and substring then throws.
          int indexColon = y.indexOf(":");
          hour = Integer.parseInt(y.substring(0, indexColon));
          int indexLastColon = y.lastIndexOf(":");
          min = Integer.parseInt(y.substring(indexColon + 1, indexLastColon));
          sec = Integer.parseInt(y.substring(indexLastColon + 1, y.length()));

          // The window opens today at the configured time, or yesterday if today's has not begun
          // yet, and lasts "duration" hours. add() rolls
          // past midnight, so start "22:30:00" with duration "4" closes at 02:30 the next day.
          jobStartDTTTemp = new GregorianCalendar(currentDTTTemp.get(Calendar.YEAR), currentDTTTemp.get(Calendar.MONTH), currentDTTTemp.get(Calendar.DATE), hour, min, sec);

          String duration = xmlList.getVal("duration");
          // Built from the same date as the start, so adding hours can roll into the next day.
          jobEndMaxDTTTemp = new GregorianCalendar(currentDTTTemp.get(Calendar.YEAR), currentDTTTemp.get(Calendar.MONTH), currentDTTTemp.get(Calendar.DATE), hour, min, sec);
          jobEndMaxDTTTemp.add(Calendar.HOUR_OF_DAY, Integer.parseInt(duration));
          // Example: at 01:00 with start 22:30 and duration 4, today's start is still ahead, so
          // both ends move back a day and the window runs from yesterday 22:30 to today 02:30.
          if (currentDTTTemp.before(jobStartDTTTemp)) {
            jobStartDTTTemp.add(Calendar.DATE, -1);
            jobEndMaxDTTTemp.add(Calendar.DATE, -1);
          }

          // Both comparisons are strict, so a time exactly at the start or end does not count.
          if ((currentDTTTemp.after(jobStartDTTTemp)) && (currentDTTTemp.before(jobEndMaxDTTTemp))) {
            jobGroup = xmlList.getVal("job-group").trim();
            jobName = xmlList.getVal("job-name").trim();
            // Only the first trigger is consulted. An empty array would throw here.
            Trigger[] triggers = sched.getTriggersOfJob(jobName, jobGroup);
            Date jobNextFireTime = triggers[0].getNextFireTime();

            // the job's window is open now but it would not fire before the window ends: run it immediately
            if (triggers[0].getPreviousFireTime() == null && jobEndMaxDTTTemp.getTime().before(jobNextFireTime)) {
              // Limits the catch-up to a next fire time less than 86,400,000 ms (24 hours) away.
              if ((jobNextFireTime.getTime() - currentDTTTemp.getTime().getTime()) < (24 * 60 * 60 * 1000)) {
                (new ScheduledRepJob()).execute(xmlList.getVal("job-group").trim() + "." + xmlList.getVal("job-name").trim());
              }
            }
          }
        }
      }

      logStr = "Jobs have been scheduled successfully.\n\n";
      logReport(logStr, fos);
    } catch (IOException e2) {
      e2.printStackTrace();
    } finally {
      if (fis != null) {
        fis.close();
      }
      if (fos != null) {
        fos.close();
      }
    }
  }

  /**
   * Any exception from scheduleJob is printed here, not rethrown.
   */
  public static void main(String[] args) {
    try {
      scheduleJob(new StdSchedulerFactory());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // marks every job left in the "Executing" state as "Interrupted"
  private static void modifyXMLForJob(final File backupFile) {

    FileOutputStream fos = null;
    FileInputStream fis = null;
    String strInputXml = "";
    int index = -1;

    try {
      fis = new FileInputStream(backupFile);
      byte[] b = new byte[(int) backupFile.length()];
      fis.read(b);
      strInputXml = new String(b, "8859_1");
      fis.close();

      // Each pass replaces the first remaining match anywhere in the text, even inside longer
      // words. The loop ends because "Interrupted" holds no "Executing".
      while ((index = strInputXml.indexOf("Executing")) != -1) {
        strInputXml = strInputXml.substring(0, index) + "Interrupted" + strInputXml.substring(index + ("Executing").length());
      }

      // Opening the stream truncates the file, which happens only after the full content is in
      // memory and the input is closed.
      fos = new FileOutputStream(backupFile);
      fos.write(strInputXml.getBytes("8859_1"));
      fos.flush();

    } catch (IOException ioex) {
      // Errors are printed and swallowed, so scheduleJob continues whatever state the file was
      // left in.
      ioex.printStackTrace();
    } finally {
      try {
        if (fis != null) {
          fis.close();
        }
        if (fos != null) {
          fos.close();
        }
      } catch (IOException ex) {
      }

    }
  }

  /**
   * Flushing after every write keeps earlier entries in the file even if a later step throws.
   */
  private static void logReport(String errStr, FileOutputStream fos) throws java.io.IOException {
    fos.write(errStr.getBytes("8859_1"));
    fos.flush();
  }
}
