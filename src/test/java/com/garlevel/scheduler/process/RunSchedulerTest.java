/*
 * Starts RunScheduler as a separate process in a temporary folder made from conf/scheduler, with
 * its JTS port set to the test server's port. Before that, the test registers services directly in
 * the cabinet's PDBServiceType and PDBRegisteredService tables, all set to fire ten seconds later.
 * Three services are on this host and one is on another address. The test polls the table until
 * two services have ended as Completed or Error, then kills the process. Last, it checks each
 * row's status and execution time and what scheduler.log reports.
 */
package com.garlevel.scheduler.process;

import static com.garlevel.MailViewer.WebContext.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The scheduler started as its own program from a copy of conf/scheduler, against the server and cabinet of
 * the mail viewer's tests, with services registered directly in the cabinet and the services' classes on the
 * scheduler's class path.
 */
class RunSchedulerTest
{
	@Test
	void servicesOfThisHostRunAtTheirTimeAndAMissingClassIsReported() throws Exception
	{
		Connection cabinet = WebContext.cabinet();
		int port = CabinetServer.port();
		// Nanoseconds are cut off, so the format gives whole seconds. A firing at 14:05:30 gives
		// the cron "30 5 14 * * ?".
		LocalDateTime at = LocalDateTime.now().plusSeconds(10).withNano(0);
		String cron = at.format(DateTimeFormatter.ofPattern("s m H")) + " * * ?";
		String host = InetAddress.getLocalHost().getHostAddress();
		// Type 1 is bulk jobs and type 2 is compaction, with a login in CommonInfo; type 3 names a
		// class that does not exist. The four services are selected from a VALUES list, all with
		// the same cron, Ready status and scheduler name 'main'.
		cabinet.createStatement().execute("DELETE FROM PDBRegisteredService; DELETE FROM PDBServiceType;"
				+ "INSERT INTO PDBServiceType (ServiceTypeId, Name, Class, CommonInfo) VALUES (1, 'BulkJobs', 'com.garlevel.bulkjobs.ProcessBlkJobs', NULL),"
				+ "(2, 'Compaction', 'com.garlevel.comp.ExecuteCompaction', '<USER_NAME>Supervisor</USER_NAME><PASSWORD></PASSWORD>'),"
				+ "(3, 'Archive', 'com.example.NoSuchService', NULL);"
				+ "INSERT INTO PDBRegisteredService (ServiceId, Name, ServiceType, SchedulerLoc, SchedulerName, StartTime, Duration, CronExpression, Status)"
				+ " SELECT id, name, type, loc, 'main', '00:00:00', 1, '" + cron + "', 'Ready' FROM (VALUES (11, 'NightlyBulk', 1, '" + host + "'),"
				+ "(12, 'CompactVolume1', 2, '" + host + "'), (13, 'ArchiveOld', 3, '" + host + "'), (14, 'ElsewhereBulk', 1, '10.1.2.3')) AS s(id, name, type, loc)");
		Path folder = Files.createTempDirectory("scheduler");
		Files.createDirectories(folder.resolve("conf"));
		Files.createDirectories(folder.resolve("lib"));
		// Each file in conf/scheduler/conf is copied with the JTS port replaced by the test
		// server's port and the log level raised to DEBUG.
		for(File file : new File("conf/scheduler/conf").listFiles())
			Files.writeString(folder.resolve("conf").resolve(file.getName()), Files.readString(file.toPath())
					.replace("JTSPort=3333", "JTSPort=" + port).replace("SchedulerLog=INFO", "SchedulerLog=DEBUG"));
		Files.copy(Path.of("conf/scheduler/quartz.properties"), folder.resolve("quartz.properties"));
		Process scheduler = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"com.garlevel.scheduler.process.RunScheduler").directory(folder.toFile()).redirectErrorStream(true)
				.redirectOutput(folder.resolve("scheduler.out").toFile()).start();
		try
		{
			// Waits up to 150 times 200 ms for two services to reach Completed or Error.
			for(int tries = 0; tries < 150 && rows(cabinet, "SELECT ServiceId FROM PDBRegisteredService WHERE Status IN ('Completed', 'Error')").size() < 2; tries++)
				Thread.sleep(200);
		}
		finally
		{
			scheduler.destroy();
		}

		// The expected LastExecutionTime is the firing time to the second.
		String run = at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		// The bulk service completed and the compaction ended in Error. The service with the
		// missing class and the one on another host stay Ready, with no execution time.
		assertEquals(List.of("11 Completed " + run, "12 Error " + run, "13 Ready null", "14 Ready null"), rows(cabinet,
				"SELECT ServiceId || ' ' || Status || ' ' || coalesce(to_char(LastExecutionTime, 'YYYY-MM-DD HH24:MI:SS'), 'null') FROM PDBRegisteredService ORDER BY 1"));
		String log = Files.readString(folder.resolve("logs/scheduler.log"));
		// Services are named as cabinet_type : cabinet_service.
		assertTrue(log.contains("Scheduled Service : mailviewer_BulkJobs : mailviewer_NightlyBulk"), log);
		assertTrue(log.contains("Scheduled Service : mailviewer_Compaction : mailviewer_CompactVolume1"));
		assertTrue(log.contains("Class 'com.example.NoSuchService' can not be loaded."));
		assertTrue(log.contains("Not Scheduled Service : mailviewer_Archive : mailviewer_ArchiveOld"));
		// The service whose SchedulerLoc is another address does not appear in this host's log at
		// all.
		assertFalse(log.contains("ElsewhereBulk"));
		// the bulk operation answered by the server, and the compaction's own login refused by the licence check
		assertTrue(log.contains("<Option>NGOExecuteBulkOperation</Option><Status>0</Status>"));
		assertTrue(log.contains("<Option>NGOConnectCabinet</Option><Status>-50199</Status>"));
		cabinet.close();
	}
}
