package com.garlevel.repl;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import ISPack.ImageStore;

import com.garlevel.MailViewer.WebContext;
import com.garlevel.dmsapi.DMSXmlList;
import com.garlevel.dmsapi.DMSXmlResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The replication job, run as InitJobs runs it, from a folder holding the jobxml files of conf/repl, on a
 * volume of three documents at home site 1 of the "mailviewer" cabinet, replicated to site 2.
 */
class ScheduledRepJobTest
{
	@TempDir
	Path folder;
	private File home;
	private String duration = "1";

	/** ScheduledRepJob from the step after its login, which the licence check refuses (InitJobsTest shows it):
	 *  it goes on in the session made directly in the cabinet database. */
	static class SessionRepJob extends ScheduledRepJob
	{
		int connectCabinet(String strCabinetName, String sUserName, String sPasswd, String sJtsIp, short sJtsPort, File fJobXml, FileOutputStream out)
		{
			return 5301;
		}
	}

	@BeforeEach
	void volume() throws Exception
	{
		try(Connection cabinet = WebContext.cabinet())
		{
			cabinet.createStatement().execute("DELETE FROM PDBConnection WHERE RandomNumber = 5301");
			cabinet.createStatement().execute("INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (5301, 1, 'repl')");
		}
		System.setProperty("imageserver.root", folder.resolve("imagestore").toString());
		for(int i = 1; i <= 3; i++)
			ImageStore.store("mailviewer", (short) 1, (short) 1, ("document " + i).repeat(i * 100).getBytes(ISO_8859_1));
		Files.createDirectories(folder.resolve("imagestore/mailviewer/2"));
		Files.createDirectories(folder.resolve("jobxml"));
		home = ImageStore.block(ImageStore.site("mailviewer", (short) 1), (short) 1, 1);
	}

	@AfterEach
	void clear()
	{
		System.clearProperty("imageserver.root");
	}

	/** The time some minutes ago, as jobs.xml gives a window's start; skipped where that is yesterday. */
	static String minutesAgo(int minutes)
	{
		assumeTrue(LocalTime.now().toSecondOfDay() > (minutes + 2) * 60, "the window would open yesterday");
		return LocalTime.now().minusMinutes(minutes).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
	}

	static String conf(String name) throws Exception
	{
		return Files.readString(Path.of("conf/repl/jobxml", name), ISO_8859_1);
	}

	/** Runs job Repl.Job1 with a window of duration hours (one unless set) from start, and gives its CSV log. */
	private String run(String start, String status, String interruptFlag) throws Exception
	{
		return run(start, status, interruptFlag, UnaryOperator.identity());
	}

	/** The same, with replicationjob.xml changed. */
	private String run(String start, String status, String interruptFlag, UnaryOperator<String> change) throws Exception
	{
		Files.writeString(folder.resolve("jobxml/jobs.xml"), conf("jobs.xml").replace("<start>22:00:00</start><duration>4</duration>",
				"<start>" + start + "</start><duration>" + duration + "</duration>"), ISO_8859_1);
		Files.writeString(folder.resolve("jobxml/replicationjob.xml"), change.apply(conf("replicationjob.xml").replace(">cabinet<", ">mailviewer<")
				.replace("<RETRY_INTERVAL>30", "<RETRY_INTERVAL>0").replace("<STATUS></STATUS>", "<STATUS>" + status + "</STATUS>")
				.replace("<INTERRUPT_FLAG>N", "<INTERRUPT_FLAG>" + interruptFlag)), ISO_8859_1);
		String userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", folder.toString());
		try
		{
			new SessionRepJob().execute("Repl.Job1");
		}
		finally
		{
			System.setProperty("user.dir", userDir);
		}
		return Files.readString(log(folder, "Repl.Job1"), ISO_8859_1);
	}

	static Path log(Path folder, String job)
	{
		return folder.resolve("logs/" + job + "-" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".csv");
	}

	/** The value of a tag of the job in replicationjob.xml. */
	static String job(Path folder, String job, String tag) throws Exception
	{
		DMSXmlList jobs = new DMSXmlResponse(Files.readString(folder.resolve("jobxml/replicationjob.xml"), ISO_8859_1)).createList("REPLICATION_JOBS", "REPLICATION_JOB");
		for(jobs.reInitialize(true); !jobs.getVal("NAME").equals(job); jobs.skip(true))
			;
		return jobs.getVal(tag);
	}

	private File replica()
	{
		return folder.resolve("imagestore/mailviewer/2/V1B1S2.PN").toFile();
	}

	@Test
	void replicatesTheVolumeToTheReplicaSiteAndRecordsTheJob() throws Exception
	{
		String log = run(minutesAgo(5), "", "N");

		for(int i = 1; i <= 3; i++)
			assertTrue(log.contains(",Volume1,Site2," + i + "," + i * 1000 + ",Y,1,Successfully Replicated\n"), log);
		assertTrue(log.contains("3 documents successfully replicated.\n0 documents replication failed."), log);
		assertArrayEquals(Files.readAllBytes(home.toPath()), Files.readAllBytes(replica().toPath()));
		assertNull(ImageStore.heldLock(home));
		assertEquals("Completed", job(folder, "Repl.Job1", "STATUS"));
		assertTrue(job(folder, "Repl.Job1", "LAST_EXECUTION_TIME").matches("\\w{3} \\w{3} \\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	void anEndedWindowStopsBeforeTheFirstDocumentAndUnlocksTheBlock() throws Exception
	{
		String log = run(minutesAgo(61), "", "N");

		assertTrue(log.contains("Number of documents to be replicated in this volblock : 3\n"), log);
		assertTrue(log.contains("Excution time expired."), log);
		assertEquals(0, replica().length());
		assertNull(ImageStore.heldLock(home));
		assertEquals("Time Expired", job(folder, "Repl.Job1", "STATUS"));
	}

	/** A window of 0 hours (as for a job missing from jobs.xml) gives no time to start a failed volume over. */
	@Test
	@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void withoutAWindowAFailedVolumeIsNotStartedOver() throws Exception
	{
		ImageStore.lock(home, 999, (short) 1);
		duration = "0";

		String log = run("00:00:00", "", "N");

		assertEquals(1, log.split("Begining replication for volume name : Volume1").length - 1, log);
		assertEquals("Error", job(folder, "Repl.Job1", "STATUS"));
	}

	/** With the window ended, so that the job does not start the volume over until it ends. */
	@Test
	void aVolumeLockedAtTheHomeSiteIsReportedAndLeftLocked() throws Exception
	{
		ImageStore.lock(home, 999, (short) 1);

		String log = run(minutesAgo(61), "", "N");

		assertTrue(log.contains("Volume : Volume1 : VolBlockId : 1 : Volume block V1B1S1.PN is locked\n"), log);
		assertEquals(999, ImageStore.heldLock(home)[1]);
		assertFalse(replica().exists());
		assertEquals("Error", job(folder, "Repl.Job1", "STATUS"));
	}

	@Test
	void theImageServerConnectionIsTriedRetryCountTimes() throws Exception
	{
		System.setProperty("imageserver.root", folder.resolve("nostore").toString());

		String log = run(minutesAgo(5), "", "N");

		assertEquals(3, log.split("Begining replication for volume name : Volume1").length - 1, log);
		assertTrue(log.contains("Tried for 3 counts. Unable to connect to JTS, Aborting replication."), log);
		assertEquals("Error", job(folder, "Repl.Job1", "STATUS"));
	}

	@Test
	void theInterruptFlagStopsTheJobAndAnExecutingJobIsNotStartedAgain() throws Exception
	{
		String log = run(minutesAgo(5), "", "Y");

		assertFalse(log.contains("Begining replication"), log);
		assertEquals("Interrupted", job(folder, "Repl.Job1", "STATUS"));
		assertEquals("N", job(folder, "Repl.Job1", "INTERRUPT_FLAG"));

		log = run(minutesAgo(5), "Executing", "N");

		assertTrue(log.endsWith("Job : Repl.Job1 executing......break.\nEnd Time : " + job(folder, "Repl.Job1", "LAST_EXECUTION_TIME") + "\n"), log);
		assertEquals("Executing", job(folder, "Repl.Job1", "STATUS"));
		assertFalse(replica().exists());
	}

	/** A port of the job that is no number ends the run at an exception, which leaves the job free to run again. */
	@Test
	void aRunEndedByAnExceptionMarksTheJobError() throws Exception
	{
		run(minutesAgo(5), "", "N", xml -> xml.replace("<STATUS>", "<JTS_PORT>port</JTS_PORT><STATUS>"));

		assertEquals("Error", job(folder, "Repl.Job1", "STATUS"));
	}

	/** The job's NAME in another case than the scheduler's, after another job: the job's own tags are written. */
	@Test
	void theJobIsRecordedUnderItsNameInAnyCase() throws Exception
	{
		run(minutesAgo(5), "", "N", xml -> xml.replace("<REPLICATION_JOB>", "<REPLICATION_JOB><NAME>Repl.Job2</NAME><STATUS>Completed</STATUS>"
				+ "<LAST_EXECUTION_TIME></LAST_EXECUTION_TIME></REPLICATION_JOB><REPLICATION_JOB>").replace("<NAME>Repl.Job1", "<NAME>REPL.JOB1"));

		assertEquals("Completed", job(folder, "REPL.JOB1", "STATUS"));
		assertEquals("Completed", job(folder, "Repl.Job2", "STATUS"));
		assertEquals("", job(folder, "Repl.Job2", "LAST_EXECUTION_TIME"));
	}
}
