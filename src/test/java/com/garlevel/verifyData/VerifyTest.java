/*
 * Drives the image verifier end to end. Each test fills a PostgreSQL cabinet through JDBC and
 * fills an image store on disk, then writes input/userInfo.properties. It then starts
 * com.garlevel.exec.RunApp as a child JVM in the test's temporary folder. Afterwards it checks the
 * console output, the dated Success and Failure reports, the start index written back and the
 * ImageVerifyTable rows. cabinet runs before each test and sets up volume block 1 and a Volume.cfg
 * that points label1 at the store, so document() works only after it. settings may be rewritten
 * between runs to move the index window.
 */
package com.garlevel.verifyData;

import static com.garlevel.MailViewer.WebContext.url;
import static org.junit.jupiter.api.Assertions.*;

import ISPack.ImageStore;

import com.garlevel.MailViewer.WebContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the image verifier (RunApp) as its own process in a folder of its own, against a cabinet
 * database made from cabinet.sql and an image store made with the image-server stand-in.
 */
class VerifyTest
{
	/**
	 * Cabinet name for both sides: the test connects to it, and url(DB) goes into DBUrl for the
	 * child process, so both see the same rows.
	 */
	static final String DB = "verifytest";
	/**
	 * JUnit gives each test a fresh folder, which becomes the verifier's working directory; it
	 * reads input/ and Volume.cfg there and writes reports/ there.
	 */
	@TempDir Path dir;
	/**
	 * Opened in cabinet and closed in close, once per test.
	 */
	Connection con;

	@BeforeEach
	void cabinet() throws Exception
	{
		con = WebContext.database(DB);
		// Volume block 1 of volume 1 with label LBL:LABEL1; every ISDoc row written by document
		// starts in this block, and the failure tests move rows to blocks 2 and 3 to break the
		// lookup.
		sql("INSERT INTO ISVolBlock VALUES (1, 1, 1, 'LBL:LABEL1')");
		Files.createDirectories(dir.resolve("input"));
		// Maps label1 to the folder where ImageStore writes the block files for volume 1, so the
		// verifier finds files such as imagestore/cabinet/1/V1B1S1.PN.
		Files.writeString(dir.resolve("Volume.cfg"), "<VolumeCfg><Label><LabelName>label1</LabelName><Path>"
			+ dir.resolve("imagestore/cabinet/1") + "</Path></Label></VolumeCfg>");
		// Default window: start 1, end 0, batch 100; an end of 0 runs up to the highest
		// DocumentIndex.
		settings(1, 0, 100, url(DB));
	}

	@AfterEach
	void close() throws Exception
	{
		// Null when cabinet failed before a connection was made.
		if (con != null)
			con.close();
	}

	void sql(String sql) throws Exception
	{
		// Statements are not closed one by one; closing the connection in close releases them.
		con.createStatement().execute(sql);
	}

	/**
	 * Rewrites the whole file, so any keys the verifier saved into it are dropped. DBUserName
	 * comes from the PGUSER variable and the password is empty.
	 */
	void settings(int start, int end, int batchSize, String dbUrl) throws Exception
	{
		Files.writeString(dir.resolve("input/userInfo.properties"), "siteId=1\nstartDocumentIndex=" + start
			+ "\nendDocumentIndex=" + end + "\nbatchSize=" + batchSize + "\nCFGPath=.\nDBType=postgres\n"
			+ "DBDriver=org.postgresql.Driver\nDBUrl=" + dbUrl + "\nDBUserName=" + System.getenv("PGUSER") + "\nDBPassword=\n");
	}

	/**
	 * Builds a TIFF in memory with the given number of blank 40x30 one-bit pages. The byte order
	 * and page count are the values the verifier checks, so tests vary them to cause failures.
	 */
	static byte[] tiff(int pages, boolean littleEndian) throws Exception
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		IIOMetadata stream = writer.getDefaultStreamMetadata(null);
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_tiff_stream_1.0");
		IIOMetadataNode order = new IIOMetadataNode("ByteOrder");
		order.setAttribute("value", littleEndian ? "LITTLE_ENDIAN" : "BIG_ENDIAN");
		root.appendChild(order);
		// Replaces the default stream metadata so the header carries the chosen byte order.
		stream.setFromTree("javax_imageio_tiff_stream_1.0", root);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			writer.setOutput(out);
			// Sequence writing is needed for more than one page; each writeToSequence call adds
			// one page.
			writer.prepareWriteSequence(stream);
			for (int i = 0; i < pages; i++)
				writer.writeToSequence(new IIOImage(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_BINARY), null, null), null);
			writer.endWriteSequence();
		}
		// The output depends only on the arguments, so a test can call it again to predict a
		// stored size, as the success line does with tiff(2, true).length.
		return bytes.toByteArray();
	}

	/** Puts a document in the image store and lists it in ISDoc and PDBDocument. */
	void document(int index, String name, byte[] data, int dataClass, int pages, int size) throws Exception
	{
		// ImageStore takes its root folder from this property. It is set only around the call and
		// cleared in finally, so later code in the JVM never sees it.
		System.setProperty("imageserver.root", dir.resolve("imagestore").toString());
		ImageStore.Document doc;
		try {
			// Stores the bytes for cabinet, volume 1 and site 1, and gets back the image index,
			// block id, offset and size.
			doc = ImageStore.store("cabinet", (short) 1, (short) 1, data);
		} finally {
			System.clearProperty("imageserver.root");
		}
		// The image-server row is keyed by the store's own index, and PDBDocument points at it
		// through ImageIndex; the verifier follows that link to reach the bytes.
		sql("INSERT INTO ISDoc VALUES (" + doc.index + ", 1, 1, " + doc.blockId + ", " + doc.offset + ", " + doc.size + ")");
		// Pages and size are passed apart from the data so a test can make them disagree with the
		// image, e.g. a size of data.length + 1 for the size-mismatch failure.
		sql("INSERT INTO PDBDocument (DocumentIndex, Name, DataDefinitionIndex, DocumentType, ImageIndex, VolumeId, NoOfPages, DocumentSize, AppName)"
			+ " VALUES (" + index + ", '" + name + "', " + dataClass + ", 'I', " + doc.index + ", 1, " + pages + ", " + size + ", 'TIF')");
	}

	/**
	 * Plain case: a little-endian TIFF whose page count and size match the database, with no data
	 * class, so it should verify as valid.
	 */
	void document(int index, String name, int pages) throws Exception
	{
		byte[] data = tiff(pages, true);
		document(index, name, data, 0, pages, data.length);
	}

	String run() throws Exception
	{
		// Runs the child on the same Java installation as the tests.
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Under Maven Surefire the test class path is held in surefire.test.class.path; elsewhere
		// it falls back to java.class.path.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The working directory is the temp folder, so RunApp's relative paths resolve there;
		// stderr is merged so error messages appear in the returned text.
		Process process = new ProcessBuilder(java, "-cp", classPath, "com.garlevel.exec.RunApp")
			.directory(dir.toFile()).redirectErrorStream(true).start();
		// Reads the output to its end before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		process.waitFor();
		return output;
	}

	String report(String kind) throws Exception
	{
		// Report names carry the current date as kind_yyyy-MM-dd.log, so this reads what runs made
		// today.
		return Files.readString(dir.resolve("reports/" + kind + "_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log"));
	}

	Properties saved(String file) throws Exception
	{
		Properties prop = new Properties();
		// Reads the file as the verifier left it after a run, e.g. the startDocumentIndex it wrote
		// back.
		prop.load(Files.newInputStream(dir.resolve(file)));
		return prop;
	}

	String status(int index) throws Exception
	{
		// Status and StatusMessage are joined in SQL, and the message begins with a space, so a
		// row reads "Success Valid document image". Returns null when no row was written for the
		// index.
		ResultSet rs = con.createStatement().executeQuery("SELECT Status || StatusMessage FROM ImageVerifyTable WHERE DocumentIndex = " + index);
		return rs.next() ? rs.getString(1) : null;
	}

	@Test
	void batchReportsTheStoredDocumentsAsValidAndTheMissingOneAsFailed() throws Exception
	{
		document(1, "letter", 1);
		document(2, "contract", 2);
		// Document 3 has no ISDoc row and its ImageIndex 99 matches nothing, so it fails with the
		// ImageServer-table message.
		sql("INSERT INTO PDBDocument (DocumentIndex, Name, ImageIndex, VolumeId, NoOfPages, DocumentSize, AppName)"
			+ " VALUES (3, 'lost scan', 99, 1, 1, 500, 'TIF')");

		// RunApp prints this line last when a run ends normally.
		assertTrue(run().endsWith("Verification completed\n"));

		// Documents go into block 1 of volume 1, so the report names this .PN file.
		String pnFile = new File(dir.toFile(), "imagestore/cabinet/1/V1B1S1.PN").getAbsolutePath();
		String[] success = report("SuccessReport").split("\n");
		// A header plus one line for each of documents 1 and 2.
		assertEquals(3, success.length);
		assertEquals("DocumentIndex\tDocument Name\tCreatedDateTime\tNoOfPages\tDocumentSize\tFile Extension\tPNFile\tStatus\tRemarks\tDatClassName", success[0]);
		assertTrue(success[1].startsWith("1\tletter\t"));
		assertTrue(success[2].startsWith("2\tcontract\t"));
		// After CreatedDateTime come pages, size, extension, PN path, status, a remark with a
		// leading space, and the data class name, which prints as null when there is none.
		assertTrue(success[2].endsWith("\t2\t" + tiff(2, true).length + "\tTIF\t" + pnFile + "\tSuccess\t Valid document image\tnull"), success[2]);
		String[] failure = report("FailureReport").split("\n");
		assertEquals(2, failure.length);
		// A missing document gets a single space in the PN column; the created date is matched
		// only by its characters.
		assertTrue(failure[1].matches("3\tlost scan\t[-0-9: ]+\t1\t500\tTIF\t \tFailed\t Document does not exist in ImageServer table\tnull"), failure[1]);
		// The run covered 1 to 3, so the next start is one past the highest index verified.
		assertEquals("4", saved("input/userInfo.properties").getProperty("startDocumentIndex"));
		assertEquals("Success Valid document image", status(2));
		assertEquals("Failed Document does not exist in ImageServer table", status(3));
	}

	@Test
	void batchesRunFromTheStartIndexToTheEndIndexAndResumeWhereTheyStopped() throws Exception
	{
		for (int i = 1; i <= 4; i++)
			document(i, "doc" + i, 1);
		// Start 0, end 3 and batch size 1: StatusInfo records the start as 1, and document 4 stays
		// outside the window.
		settings(0, 3, 1, url(DB));

		run();
		// The next run will resume at 4.
		assertEquals("4", saved("input/userInfo.properties").getProperty("startDocumentIndex"));
		Properties statusInfo = saved("reports/StatusInfo_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		assertEquals("1", statusInfo.getProperty("startDocumentIndex"));
		assertEquals("3", statusInfo.getProperty("noOfDocumentsVerified"));
		assertNull(status(4));

		// an end index of 0 runs up to the highest DocumentIndex, from where the last run stopped
		Properties prop = saved("input/userInfo.properties");
		prop.setProperty("endDocumentIndex", "0");
		// Only the end index changes, so the start of 4 left by the previous run is kept.
		prop.store(Files.newOutputStream(dir.resolve("input/userInfo.properties")), null);
		run();
		// Only document 4 was left, so the next start is 5.
		assertEquals("5", saved("input/userInfo.properties").getProperty("startDocumentIndex"));
		StringBuffer verified = new StringBuffer();
		// Takes the first column of each line. Both runs append to the same dated report, so a
		// second header line appears before 4.
		for (String line : report("SuccessReport").split("\n"))
			verified.append(line.substring(0, line.indexOf('\t'))).append(' ');
		assertEquals("DocumentIndex 1 2 3 DocumentIndex 4 ", verified.toString());

		// a second pass over the same documents updates their rows
		sql("DELETE FROM ISDoc WHERE DocIndex = 2");
		// A window of document 2 alone, which now has no ISDoc row.
		settings(2, 2, 1, url(DB));
		run();
		assertEquals("Failed Document does not exist in ImageServer table", status(2));
		// Still four rows: the rerun updated document 2's row instead of adding one.
		assertEquals(4, count("ImageVerifyTable"));
	}

	int count(String table) throws Exception
	{
		ResultSet rs = con.createStatement().executeQuery("SELECT count(*) FROM " + table);
		// count(*) always returns exactly one row.
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void reportLinesCarryTheDataClassFieldsOfEachDocument() throws Exception
	{
		sql("INSERT INTO PDBDataDefinition VALUES (1, 'Invoice'), (2, 'Memo')");
		sql("INSERT INTO PDBGlobalIndex VALUES (3, 'InvoiceNo'), (4, 'Customer')");
		// Data class 1 has fields 3 and 4, whose values the verifier reads from columns Field_3
		// and Field_4 of DDT_1, matched on FoldDocIndex.
		sql("INSERT INTO PDBDataFieldsTable VALUES (1, 3), (1, 4)");
		sql("CREATE TABLE DDT_1 (FoldDocFlag char(1), FoldDocIndex int, Field_3 int, Field_4 varchar(64))");
		// The F row shares index 2 with a D row, so document 2's line must come from the D row
		// (1002), not from the folder row (7).
		sql("INSERT INTO DDT_1 VALUES ('D', 1, 1001, NULL), ('F', 2, 7, 'folder'), ('D', 2, 1002, 'ACME')");
		byte[] data = tiff(1, true);
		document(1, "first", data, 1, 1, data.length);
		document(2, "second", data, 1, 1, data.length);
		// a data class without fields
		document(3, "memo", data, 2, 1, data.length);

		assertTrue(run().endsWith("Verification completed\n"));

		String[] success = report("SuccessReport").split("\n");
		assertEquals(4, success.length);
		// Field names from PDBGlobalIndex follow DatClassName in the header.
		assertTrue(success[0].endsWith("\tDatClassName\tInvoiceNo\tCustomer"));
		// A NULL field value prints as a single space.
		assertTrue(success[1].endsWith("\tInvoice\t1001\t "), success[1]);
		assertTrue(success[2].endsWith("\tInvoice\t1002\tACME"), success[2]);
		// Class 2 has no fields, so its line ends at the class name.
		assertTrue(success[3].endsWith("\tSuccess\t Valid document image\tMemo"), success[3]);
	}

	@Test
	void eachCheckOfTheImageStoreReportsItsOwnFailure() throws Exception
	{
		byte[] data = tiff(2, true);
		// PDBDocument claims one byte more than was stored, which gives the size mismatch.
		document(1, "short in store", data, 0, 2, data.length + 1);
		// The big-endian header is reported as not valid.
		document(2, "big endian", tiff(1, false), 0, 1, tiff(1, false).length);
		// Three pages are claimed but only two were stored.
		document(3, "page missing", data, 0, 3, data.length);
		document(4, "lost block", 1);
		sql("UPDATE ISDoc SET VolBlockId = 2 WHERE DocIndex = 4");
		// Block 2 now has a volume row, but no block file was ever written for it, so the PN file
		// is missing.
		sql("INSERT INTO ISVolBlock VALUES (1, 1, 2, 'LBL:LABEL1')");
		document(5, "wrong site", 1);
		// Site 2 differs from siteId=1 in the settings, so the document counts as absent from the
		// ImageServer table.
		sql("UPDATE ISDoc SET SiteId = 2 WHERE DocIndex = 5");

		run();

		String[] failure = report("FailureReport").split("\n");
		// A header plus the five documents in index order.
		assertEquals(6, failure.length);
		assertTrue(failure[1].contains("\tFailed\t Image Server document size does does not match with PDBDocument data size\t"));
		assertTrue(failure[2].contains("\tFailed\t Tiff header is not valid\t"));
		assertTrue(failure[3].contains("\tFailed\t No of pages in Tif file does not match that in database\t"));
		assertTrue(failure[4].contains("\tFailed\t PN Image File does not exist\t"));
		assertTrue(failure[5].contains("\tFailed\t Document does not exist in ImageServer table\t"));
		// Only the header: none of the five passes.
		assertEquals(1, report("SuccessReport").split("\n").length);
	}

	@Test
	void aBlockWithoutItsVolumeRowFailsThatDocumentAndTheRunGoesOn() throws Exception
	{
		document(1, "unlisted block", 1);
		// Block 3 has no ISVolBlock row at all, unlike block 2 above, and this gives a different
		// message.
		sql("UPDATE ISDoc SET VolBlockId = 3 WHERE DocIndex = 1");
		document(2, "letter", 1);

		// The failure stays with that document; the run still completes.
		assertTrue(run().endsWith("Verification completed\n"));

		String[] failure = report("FailureReport").split("\n");
		assertEquals(2, failure.length);
		assertTrue(failure[1].startsWith("1\tunlisted block\t") && failure[1].contains("\tFailed\t Volume block does not exist in ImageServer table\t"), failure[1]);
		assertTrue(report("SuccessReport").split("\n")[1].startsWith("2\tletter\t"));
	}

	@Test
	void aWrongDatabaseAddressFailsTheRunAndKeepsTheStartIndex() throws Exception
	{
		document(1, "letter", 1);
		// Port 1 on loopback refuses the connection.
		settings(1, 0, 100, "jdbc:postgresql://127.0.0.1:1/" + DB);

		String output = run();

		assertTrue(output.contains("Connection to 127.0.0.1:1 refused"), output);
		assertTrue(output.endsWith("Verification failed\n"), output);
		// A failed run leaves the start index as it was, so the next run starts again from 1.
		assertEquals("1", saved("input/userInfo.properties").getProperty("startDocumentIndex"));
		// The report file exists but holds nothing.
		assertEquals("", report("SuccessReport"));
	}
}
