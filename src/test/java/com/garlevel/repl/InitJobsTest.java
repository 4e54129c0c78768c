/*
 * Runs InitJobs as a separate Java process in a temporary folder, using jobs.xml and
 * replicationjob.xml built by string replacement on the shipped conf/repl files. Each test waits
 * until the scheduler log reports the jobs scheduled, then kills the process. It then reads the
 * job states back through ScheduledRepJobTest's helpers for the job file and the CSV logs.
 * runInitJobs is the only place that starts the process, and it needs both jobxml files written
 * first.
 */
package com.garlevel.repl;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garlevel.MailViewer.CabinetServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * InitJobs as a program, from a folder holding the settings of conf/repl, against the transaction server:
 * Job1's window is open and its trigger fires only after the window ends, so it runs at once; Job2's window is
 * later today and its job file still says Executing from a run that was stopped.
 */
class InitJobsTest
{
	/**
	 * Used as the child process's working directory: InitJobs reads jobxml from it and writes its
	 * logs under it.
	 */
	@TempDir
	Path folder;

	@Test
	void runsTheJobWhoseWindowIsOpenAndMarksTheStoppedOneInterrupted() throws Exception
	{
		int port = CabinetServer.port();
		// minutesAgo skips the test when five minutes ago falls on the previous day.
		String start = ScheduledRepJobTest.minutesAgo(5);
		String later = LocalTime.now().plusHours(2).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
		String jobs = ScheduledRepJobTest.conf("jobs.xml");
		// The text between the first schedule tags holds Job1's trigger. It is copied below to
		// make Job2's trigger.
		String job1 = jobs.substring(jobs.indexOf("<schedule>") + 10, jobs.indexOf("</schedule>"));
		String window1 = "<job><job-group>Repl</job-group><job-name>Job1</job-name><start>22:00:00</start><duration>4</duration></job>";
		// Job1's window starts five minutes ago and lasts 1 hour, and Job2's window starts two
		// hours from now. The cron "0 0 22" takes the time from the start string, so "14:25:10"
		// gives "0 25 14". Job2 fires at minute 0 of its later hour.
		jobs = jobs.replace(window1, window1.replace("22:00:00", start).replace(">4<", ">1<") + window1.replace("Job1", "Job2").replace("22:00:00", later).replace(">4<", ">1<"))
				.replace(job1, job1.replace("0 0 22", "0 " + start.substring(3, 5) + " " + start.substring(0, 2)) + job1.replace("Job1", "Job2").replace("0 0 22", "0 0 " + later.substring(0, 2)));
		// Points the job at the mailviewer cabinet and at the port of the running test server.
		String replication = ScheduledRepJobTest.conf("replicationjob.xml").replace(">cabinet<", ">mailviewer<").replace("<JTS_PORT>3333", "<JTS_PORT>" + port);
		String entry = replication.substring(replication.indexOf("<REPLICATION_JOB>"), replication.indexOf("</REPLICATION_JOBS>"));
		// The text from the first REPLICATION_JOB up to the end of the list is copied as Job2,
		// with STATUS Executing, as left by a run that was stopped.
		replication = replication.replace(entry, entry + entry.replace("Job1", "Job2").replace("<STATUS></STATUS>", "<STATUS>Executing</STATUS>"));
		Files.createDirectories(folder.resolve("jobxml"));
		// Written in ISO-8859-1, the charset the ScheduledRepJobTest helpers use to read these
		// files back.
		Files.writeString(folder.resolve("jobxml/jobs.xml"), jobs, ISO_8859_1);
		Files.writeString(folder.resolve("jobxml/replicationjob.xml"), replication, ISO_8859_1);
		Path schedulerLog = runInitJobs();

		// The whole scheduler log must be exactly these lines, starting with a day, month, day of
		// month and time. On failure, the message shows the process output in out.txt.
		assertTrue(Files.readString(schedulerLog).matches("Starting scheduler. Time :: \\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d\n"
				+ "Scheduler started successfully.\nJobs have been scheduled successfully.\n\n"), Files.readString(folder.resolve("out.txt")));
		// Job1 ran straight away, and its login was refused by the licence check, which leaves it
		// in the Error state.
		assertTrue(Files.readString(ScheduledRepJobTest.log(folder, "Repl.Job1"), ISO_8859_1).startsWith("Licence validation failed.\nEnd Time : "));
		assertEquals("Error", ScheduledRepJobTest.job(folder, "Repl.Job1", "STATUS"));
		// Job2 was only marked Interrupted. It has no execution time and no log file.
		assertEquals("Interrupted", ScheduledRepJobTest.job(folder, "Repl.Job2", "STATUS"));
		assertEquals("", ScheduledRepJobTest.job(folder, "Repl.Job2", "LAST_EXECUTION_TIME"));
		assertFalse(Files.exists(ScheduledRepJobTest.log(folder, "Repl.Job2")));
	}

	/** Job1's window of a day opened yesterday a little later in the day than now, so it is still open: it runs at once. */
	@Test
	void runsTheJobWhoseWindowOpenedYesterday() throws Exception
	{
		// Before 23:40, a start ten minutes ahead still falls later today, so the window that
		// began yesterday is the one that is open.
		assumeTrue(LocalTime.now().isBefore(LocalTime.of(23, 40)), "the window would open today");
		int port = CabinetServer.port();
		// With a 24-hour duration, the window that opened yesterday at the time ten minutes from
		// now stays open for ten more minutes. The trigger fires a minute after that, so at 09:00
		// the start is 09:10:00 and the cron is "0 11 9".
		LocalTime opened = LocalTime.now().plusMinutes(10), fires = opened.plusMinutes(1);
		Files.createDirectories(folder.resolve("jobxml"));
		Files.writeString(folder.resolve("jobxml/jobs.xml"), ScheduledRepJobTest.conf("jobs.xml").replace("<start>22:00:00</start><duration>4</duration>",
				"<start>" + opened.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "</start><duration>24</duration>")
				.replace("0 0 22", "0 " + fires.getMinute() + " " + fires.getHour()), ISO_8859_1);
		Files.writeString(folder.resolve("jobxml/replicationjob.xml"), ScheduledRepJobTest.conf("replicationjob.xml").replace(">cabinet<", ">mailviewer<")
				.replace("<JTS_PORT>3333", "<JTS_PORT>" + port), ISO_8859_1);
		runInitJobs();

		assertEquals("Error", ScheduledRepJobTest.job(folder, "Repl.Job1", "STATUS"), Files.readString(folder.resolve("out.txt")));
		assertTrue(Files.readString(ScheduledRepJobTest.log(folder, "Repl.Job1"), ISO_8859_1).startsWith("Licence validation failed.\n"));
	}

	/** Runs InitJobs in the folder, with the quartz settings of conf/repl, until it has scheduled its jobs; gives its scheduler log. */
	private Path runInitJobs() throws Exception
	{
		// The process runs in the folder, so it needs its own copy of the quartz settings there.
		Files.copy(Path.of("conf/repl/quartz.properties"), folder.resolve("quartz.properties"));

		// Uses the test's own Java runtime and class path. The output and error streams both go to
		// out.txt.
		Process initJobs = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.garlevel.repl.InitJobs").directory(folder.toFile()).redirectErrorStream(true).redirectOutput(folder.resolve("out.txt").toFile()).start();
		Path schedulerLog = folder.resolve("logs/scheduler_error.log");
		try
		{
			// Polls up to 150 times at 200 ms, about 30 seconds. It returns even if the line never
			// appears, and the caller's assertions then fail.
			for(int tries = 0; tries < 150 && !(Files.exists(schedulerLog) && Files.readString(schedulerLog).contains("Jobs have been scheduled")); tries++)
				Thread.sleep(200);
		}
		finally
		{
			// The process is destroyed in finally, so it does not outlive the test when reading
			// the log throws.
			initJobs.destroy();
		}
		return schedulerLog;
	}
}
