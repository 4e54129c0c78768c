/*
 * Integration tests that drive the image server's volume and volume-block transactions over the
 * transaction server's socket and check both the replies and the cabinet's tables. start()
 * prepares the database, registers sites 1 and 2 and starts the server once for the whole class.
 * Every request then goes through call(), and value() pulls single fields out of the replies. The
 * helpers volume, addDocument and block build the requests used most often. The tests share one
 * database, so each makes its own volume under its own name, and the checks on cabinet-wide lists
 * use contains so other tests' volumes do not matter.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetHandlers;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The image server's volume and volume block transactions (NGOIS*) as the image server meets them: framed
 * requests to the transaction server started from a copy of conf/server, whose cabinet is made from
 * cabinet.sql with two sites registered directly. They carry no session.
 */
class VolumeHandlersTest extends CabinetHandlers
{
	/**
	 * Used both as the database name and as the CabinetName sent in every request.
	 */
	static final String DB = "cab_hvolumes";

	@BeforeAll
	static void start() throws Exception
	{
		con = WebContext.database(DB);
		// Sites are inserted straight into ISSite rather than through a transaction. volume() puts
		// everything at site 1, so site 1's address and port show up in the replies. Site 2 serves
		// as a site the volumes are not at, and later as a replication target.
		sql("INSERT INTO ISSite (SiteId, SiteName, SiteAddress, PortId) VALUES (1, 'Main', '/srv/main', 101), (2, 'Far', '/srv/far', 102)");
		// Runs once before all tests, so all of them share this server and its database.
		serve(DB, 24650);
	}

	/**
	 * Wraps the body as
	 * <option_Input><Option>option</Option><CabinetName>DB</CabinetName>body</option_Input> with
	 * no session element. It returns the first element of what send gives back, which the tests
	 * treat as the whole reply text.
	 */
	static String call(String option, String body) throws Exception
	{
		return CabinetServer.send(port, "<" + option + "_Input><Option>" + option + "</Option><CabinetName>" + DB + "</CabinetName>"
			+ body + "</" + option + "_Input>")[0];
	}

	static String value(String answer, String tag)
	{
		// The reluctant group and find() take only the first occurrence of the tag. Because . does
		// not match a line break, a value spanning lines is not found. For example,
		// value("<Status>0</Status>", "Status") gives "0", and a missing tag gives null, which
		// makes assertEquals fail.
		Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(answer);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** A new volume of 1 MB blocks at site 1 with its first block: the volume's id. */
	static String volume(String name) throws Exception
	{
		// The NewVolumeId from the create reply is what gets returned.
		String id = value(call("NGOISCreateVolume", "<ClientSite>1</ClientSite><VolumeName>" + name + "</VolumeName><VolBlockSize>1</VolBlockSize>"
			+ "<VolBlockPath>LBL:" + name + "</VolBlockPath><ReplicationType>N</ReplicationType>"), "NewVolumeId");
		// The reply is ignored; the tests rely on this block being block 1, as the later expected
		// VolBlockIndex values show.
		call("NGOISCreateVolBlock", "<VolumeIndex>" + id + "</VolumeIndex><SiteId>1</SiteId>");
		return id;
	}

	static String addDocument(String volume, int size, String user, int block) throws Exception
	{
		// An empty user leaves an empty UserIndex element. The block is the one asked for, which
		// the server may replace with a new one.
		return call("NGOISAddDocWithVolBlockCreation", "<VolumeIndex>" + volume + "</VolumeIndex><DocumentSize>" + size
			+ "</DocumentSize><UserIndex>" + user + "</UserIndex><VolBlockId>" + block + "</VolBlockId>");
	}

	static String block(String option, String volume, int block, String more) throws Exception
	{
		// Sends the same number as both VolBlockId and VolBlockIndex, the volume as both
		// VolumeIndex and VolumeId, and site 1 as both SiteId and ClientSite. One helper therefore
		// fits options that name these fields differently, and more appends the option's own
		// fields.
		return call(option, "<VolumeIndex>" + volume + "</VolumeIndex><SiteId>1</SiteId><ClientSite>1</ClientSite><VolBlockId>" + block
			+ "</VolBlockId><VolBlockIndex>" + block + "</VolBlockIndex><VolumeId>" + volume + "</VolumeId>" + more);
	}

	@Test
	void volumesAreMadeReadRenamedAndResized() throws Exception
	{
		String made = call("NGOISCreateVolume", "<ClientSite>1</ClientSite><VolumeName>Letters</VolumeName><VolBlockSize>2</VolBlockSize>"
			+ "<VolBlockPath>LBL:LETTERS</VolBlockPath><ReplicationType>R</ReplicationType>");
		// The create reply carries the home site's address and port, here site 1's /srv/main and
		// 101.
		assertTrue(made.contains("<Status>0</Status>") && made.contains("<SiteAddress>/srv/main</SiteAddress><PortId>101</PortId>"), made);
		String id = value(made, "NewVolumeId");
		assertEquals(id, value(call("NGOISGetVolumeId", "<VolumeName>Letters</VolumeName>"), "VolumeIndex"));
		assertTrue(call("NGOISGetVolumeAttributes", "<VolumeIndex>" + id + "</VolumeIndex>").contains("<PreferredSiteId>1</PreferredSiteId>"
			+ "<SiteName>Main</SiteName><VolumeName>Letters</VolumeName><VolBlockSize>2</VolBlockSize><ReplicationType>R</ReplicationType>"
			+ "<DefaultVolumePath>LBL:LETTERS</DefaultVolumePath>"));
		assertTrue(call("NGOISGetVolumesList", "").contains("<VolumeIndex>" + id + "</VolumeIndex><HomeSite>1</HomeSite><VolumeName>Letters"
			+ "</VolumeName><ReplicateType>R</ReplicateType><VolumeBlockSize>2</VolumeBlockSize><DefaultVolumePath>LBL:LETTERS"
			+ "</DefaultVolumePath><SiteName>Main</SiteName>"));

		// Renaming and resizing report the previous values, Letters and 2.
		String renamed = call("NGOISRenameVolume", "<VolumeIndex>" + id + "</VolumeIndex><NewVolumeName>Mail</NewVolumeName>");
		assertTrue(renamed.contains("<OldVolumeName>Letters</OldVolumeName>"), renamed);
		// An empty CompareFlag is sent and still succeeds.
		String resized = call("NGOISChangeVolBlockSize", "<VolumeIndex>" + id + "</VolumeIndex><NewVolumeBlockSize>4</NewVolumeBlockSize><CompareFlag></CompareFlag>");
		assertTrue(resized.contains("<OldVolBlockSize>2</OldVolBlockSize>"), resized);
		assertTrue(call("NGOISChangeDefVolumePath", "<VolumeIndex>" + id + "</VolumeIndex><SiteIndex>1</SiteIndex><CurrentVolumeBlock>0"
			+ "</CurrentVolumeBlock><NewDefVolumePath>LBL:MAIL</NewDefVolumePath>").contains("<Status>0</Status>"));
		assertTrue(call("NGOISGetVolumeInfo", "<VolumeIndex>" + id + "</VolumeIndex><SiteIndex>1</SiteIndex>").contains("<DefVolumePath>LBL:MAIL"
			+ "</DefVolumePath><CurrentVolumeBlock>0</CurrentVolumeBlock><SiteAddress>/srv/main</SiteAddress><PortId>101</PortId>"));
		// Checked in the table as well: query returns columns joined by commas with each row
		// ending in a semicolon.
		assertEquals("Mail,4;", query("SELECT VolumeName, VolBlockSize FROM ISVolume WHERE VolumeId = " + id));
	}

	@Test
	void aBlankPathIsReadAsEmptyAndKeepsTheOtherAttributesInPlace() throws Exception
	{
		String id = volume("Bare");
		// The blank path is written directly, bypassing the handlers, to test how a stored empty
		// string is read back.
		sql("UPDATE ISVolumeSite SET DefVolumePath = '' WHERE VolumeId = " + id);
		String attributes = call("NGOISGetVolumeAttributes", "<VolumeIndex>" + id + "</VolumeIndex>");
		// The empty path comes back as an empty element, and the fields before it stay in their
		// usual order.
		assertTrue(attributes.contains("<Status>0</Status><PreferredSiteId>1</PreferredSiteId><SiteName>Main</SiteName><VolumeName>Bare"
			+ "</VolumeName><VolBlockSize>1</VolBlockSize><ReplicationType>N</ReplicationType><DefaultVolumePath></DefaultVolumePath>"), attributes);
	}

	@Test
	void unknownSitesVolumesAndNamesInUseAreRefused() throws Exception
	{
		String id = volume("Taken");
		// The name is already used by the volume made just above.
		assertEquals("-50243", value(call("NGOISCreateVolume", "<ClientSite>1</ClientSite><VolumeName>Taken</VolumeName><VolBlockSize>1</VolBlockSize>"
			+ "<VolBlockPath>LBL:X</VolBlockPath><ReplicationType>N</ReplicationType>"), "Status"));
		// Site 9 was never registered.
		assertEquals("60003", value(call("NGOISCreateVolume", "<ClientSite>9</ClientSite><VolumeName>Nowhere</VolumeName><VolBlockSize>1"
			+ "</VolBlockSize><VolBlockPath>LBL:X</VolBlockPath><ReplicationType>N</ReplicationType>"), "Status"));
		assertEquals("60004", value(call("NGOISGetVolumeId", "<VolumeName>Missing</VolumeName>"), "Status"));
		assertEquals("60004", value(call("NGOISGetVolumeAttributes", "<VolumeIndex>999</VolumeIndex>"), "Status"));
		// The volume exists but has no ISVolumeSite row for site 2, since it was made at site 1
		// only.
		assertEquals("60003", value(call("NGOISGetVolumeInfo", "<VolumeIndex>" + id + "</VolumeIndex><SiteIndex>2</SiteIndex>"), "Status"));
		// A block size of 0 is refused.
		assertEquals("60001", value(call("NGOISChangeVolBlockSize", "<VolumeIndex>" + id + "</VolumeIndex><NewVolumeBlockSize>0</NewVolumeBlockSize>"
			+ "<CompareFlag>0</CompareFlag>"), "Status"));
		String ext = call("NGOISChangeDefVolumePathExt", "<VolumeIndex>" + id + "</VolumeIndex><SiteId>2</SiteId><NewBlockPath>LBL:Y</NewBlockPath>");
		// Even a refused request gets a reply that ends with its closing output tag.
		assertTrue(ext.contains("<Status>60003</Status>") && ext.endsWith("</NGOISChangeDefVolumePathExt_Output>"), ext);
	}

	@Test
	void documentsGoToTheBlockGivenOrToANewOneWhenItIsFullOrLocked() throws Exception
	{
		String id = volume("Scans");
		// The first 600000 bytes start block 1 at offset 0.
		String first = addDocument(id, 600000, "1", 1);
		assertTrue(first.contains("<Status>0</Status><DocumentIndex>1</DocumentIndex><VolBlockIndex>1</VolBlockIndex><VolBlockPath>LBL:Scans"
			+ "</VolBlockPath><DocumentOffset>0</DocumentOffset><VolumeName>Scans</VolumeName>"), first);
		// A second 600000 bytes does not fit in a 1 MB block, so a new block 2 is made and the
		// status is 60040 instead of 0.
		assertTrue(addDocument(id, 600000, "", 1).contains("<Status>60040</Status><DocumentIndex>2</DocumentIndex><VolBlockIndex>2</VolBlockIndex>"));
		// The expected offsets advance by each document's size plus 965, so document 3 in block 2
		// starts at 600000 + 965 = 600965.
		assertTrue(addDocument(id, 300, "", 2).contains("<DocumentIndex>3</DocumentIndex><VolBlockIndex>2</VolBlockIndex><VolBlockPath>LBL:Scans"
			+ "</VolBlockPath><DocumentOffset>600965</DocumentOffset>"));
		assertTrue(block("NGOISLockObject", id, 2, "<UserIndex>7</UserIndex><ProcessId>1</ProcessId>").contains("<Status>0</Status>"));
		// Block 2 is locked by user 7, so user 8 is sent to a new block 3 with 60040.
		assertTrue(addDocument(id, 10, "8", 2).contains("<Status>60040</Status><DocumentIndex>4</DocumentIndex><VolBlockIndex>3</VolBlockIndex>"));
		// The lock holder may still add to its locked block.
		assertTrue(addDocument(id, 10, "7", 2).contains("<DocumentIndex>5</DocumentIndex><VolBlockIndex>2</VolBlockIndex>"));

		// The extended path change also creates block 4 with the new path, and its reply repeats
		// the volume's attributes.
		String ext = call("NGOISChangeDefVolumePathExt", "<VolumeIndex>" + id + "</VolumeIndex><SiteId>1</SiteId><NewBlockPath>LBL:MORE</NewBlockPath>");
		assertTrue(ext.contains("<VolBlockPath>LBL:MORE</VolBlockPath><VolumeName>Scans</VolumeName><VolBlockSize>1</VolBlockSize>"
			+ "<ReplicateType>N</ReplicateType><NewBlockId>4</NewBlockId><SiteAdd>/srv/main</SiteAdd><PortId>101</PortId><HomeSite>1</HomeSite>"), ext);
		assertTrue(block("NGOISDeleteCreatedVolBlock", id, 4, "").contains("<Status>0</Status>"));
		String blocks = call("NGOISGetVolBlocksList", "<VolumeIndex>" + id + "</VolumeIndex><ClientSite>1</ClientSite><StartIndex>2</StartIndex>"
			+ "<NoOfRecordsToFetch>1</NoOfRecordsToFetch><StartDate></StartDate><EndDate></EndDate><SortOrder></SortOrder>");
		// Three blocks remain after block 4 is deleted. Block 2's offset is 600965 + 300 + 965 +
		// 10 + 965 = 603205, counting documents 2, 3 and 5.
		assertTrue(blocks.contains("<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>3</TotalNoOfRecords>\n<Fragment>\n<Id>2</Id>"
			+ "<Path>LBL:Scans</Path><SpaceFragment>0</SpaceFragment><CurrentOffset>603205</CurrentOffset>\n</Fragment>"), blocks);
		// Deleting the newest block moves the volume's current block back from 4 to 3.
		assertEquals("3;", query("SELECT CurrVolBlock FROM ISVolumeSite WHERE VolumeId = " + id));
		assertEquals("60034", value(block("NGOISDeleteCreatedVolBlock", id, 4, ""), "Status"));
	}

	@Test
	void onlyTheLockHolderCompactsABlock() throws Exception
	{
		String id = volume("Drafts");
		for (int size : new int[] {100, 200, 300})
			addDocument(id, size, "", 1);
		// Marking document 2 deleted in the table gives the block a gap for compaction to reclaim.
		sql("UPDATE ISDoc SET DocFlag = 'D' WHERE VolumeId = " + id + " AND DocIndex = 2");
		String lock = "<UserIndex>5</UserIndex><ProcessId>3</ProcessId>";
		assertTrue(block("NGOISLockObject", id, 1, lock).contains("<Status>0</Status><LockByUser>5</LockByUser><ForProcessId>3</ForProcessId>"));
		// A second lock request is refused even when it comes from the holder itself.
		assertEquals("60010", value(block("NGOISLockObject", id, 1, lock), "Status"));
		assertTrue(call("NGOISGetLockedVolBlockList", "").contains("<SiteId>1</SiteId><VolumeId>" + id + "</VolumeId><VolBlockId>1</VolBlockId>"
			+ "<LockByUser>5</LockByUser><ForProcessId>3</ForProcessId>"));
		// StartDate comes last so each call can append its own date and close the tag.
		String compaction = "<VolumeIndex>" + id + "</VolumeIndex><ClientSite>1</ClientSite><StartIndex>1</StartIndex><NoOfRecordsToFetch>10"
			+ "</NoOfRecordsToFetch><EndDate></EndDate><SortOrder>1</SortOrder><OrderType>A</OrderType><StartDate>";
		String list = call("NGOISGetVolBlockListForCompaction", compaction + "</StartDate>");
		// The gap is 200 + 965 = 1165, left by document 2. The end is 3 × 965 + 100 + 200 + 300 =
		// 3495.
		assertTrue(list.contains("<VolBlockId>1</VolBlockId><Id>1</Id><VolBlockPath>LBL:Drafts</VolBlockPath><Path>LBL:Drafts</Path>"
			+ "<SpaceFragment>1165</SpaceFragment><CurrentOffset>3495</CurrentOffset>") && list.contains("<TotalNoOfRecords>1</TotalNoOfRecords>"), list);
		// A start date of tomorrow leaves out the block made during this test.
		assertTrue(call("NGOISGetVolBlockListForCompaction", compaction + LocalDate.now().plusDays(1) + "</StartDate>")
			.contains("<TotalNoOfRecords>0</TotalNoOfRecords>"));

		// Both users give process 3; only the user differs from the lock holder.
		String mine = "<UserId>5</UserId><ProcessId>3</ProcessId>", other = "<UserId>6</UserId><ProcessId>3</ProcessId>";
		String report = block("NGOISGetCompactionReport", id, 1, mine);
		// Only two documents are reported because the deleted one is left out. Document 3 sits
		// after 100 + 965 + 200 + 965 = 2230 bytes.
		assertTrue(report.contains("<TotalDocs>2</TotalDocs>") && report.contains("<DocIndex>3</DocIndex><DocSize>300</DocSize>"
			+ "<VolBlockOffset>2230</VolBlockOffset>") && report.contains("<LockByUser>5</LockByUser><ProcessId>3</ProcessId>"), report);
		// Only the lock holder may read the report or compact the block.
		assertEquals("60010", value(block("NGOISGetCompactionReport", id, 1, other), "Status"));
		assertEquals("60010", value(block("NGOISCompactVolumeBlock", id, 1, other), "Status"));
		assertTrue(block("NGOISCompactVolumeBlock", id, 1, mine).contains("<Status>0</Status>"));
		// After compaction the deleted document's row is gone and document 3 moves up to 100 + 965
		// = 1065.
		assertEquals("1,0;3,1065;", query("SELECT DocIndex, VolBlockOffset FROM ISDoc WHERE VolumeId = " + id + " ORDER BY DocIndex"));
		// Compaction raises the block's version to 2, while a fresh block reports 1.
		assertTrue(block("NGOISGetVolBlockInfo", id, 1, "").contains("<Version>2</Version><VolBlockHeader>0</VolBlockHeader><DiskId>0</DiskId>"));

		assertTrue(block("NGOISUNLockObject", id, 1, "").contains("<Status>0</Status>"));
		// Unlocking needs no user. A second unlock gets 60011, and a block that does not exist
		// gets 60034.
		assertEquals("60011", value(block("NGOISUNLockObject", id, 1, ""), "Status"));
		assertEquals("60034", value(block("NGOISUNLockObject", id, 9, ""), "Status"));
	}

	@Test
	void theRoomCompactionWouldFreeIsReportedPerVolume() throws Exception
	{
		String id = volume("Archive");
		// Raised so both documents, about 6.2 MB together, fit in block 1 instead of a new block
		// being made.
		sql("UPDATE ISVolume SET VolBlockSize = 10 WHERE VolumeId = " + id);
		addDocument(id, 3000000, "", 1);
		addDocument(id, 3200000, "", 1);
		sql("UPDATE ISDoc SET DocFlag = 'D' WHERE VolumeId = " + id + " AND DocIndex = 1");
		String info = call("NGOISGetPreCompactionInfo", "");
		// Both documents count toward TotalSize, but only deleted document 1 counts toward
		// FreeSize.
		assertTrue(info.contains("<SiteId>1</SiteId><VolumeId>" + id + "</VolumeId><TotalSize>6</TotalSize>")
			&& info.contains("<SiteId>1</SiteId><VolumeId>" + id + "</VolumeId><FreeSize>3</FreeSize>"), info);
	}

	@Test
	void blocksAreMovedReplicatedAndRecovered() throws Exception
	{
		String id = volume("Deeds");
		addDocument(id, 100, "4", 1);
		String user = "<UserId>5</UserId><ProcessId>1</ProcessId>";
		assertTrue(block("NGOISGetMoveVolBlockInfo", id, 1, user).contains("<OldVolumeBlockPath>LBL:Deeds</OldVolumeBlockPath>"
			+ "<SiteAddress>/srv/main</SiteAddress><PortId>101</PortId><Version>1</Version>"));
		assertTrue(block("NGOISMoveVolumeBlock", id, 1, "<NewVolBlockPath>LBL:SHELF</NewVolBlockPath>" + user).contains("<Status>0</Status>"));
		// The volume has a single block, so the query returns one row, holding the moved path.
		assertEquals("LBL:SHELF;", query("SELECT VolBlockPath FROM ISVolBlock WHERE VolumeId = " + id));

		// The volume is added at site 2 directly so it can be replicated there.
		sql("INSERT INTO ISVolumeSite (VolumeId, SiteId, DefVolumePath) VALUES (" + id + ", 2, 'LBL:FAR')");
		// DocumentIndex comes last so each call can append its own document number.
		String replicate = "<VolumeIndex>" + id + "</VolumeIndex><ReplicationSite>2</ReplicationSite><VolBlockId>0</VolBlockId><CheckLock>1</CheckLock>"
			+ "<UserId>5</UserId><ProcessId>1</ProcessId><DocumentIndex>";
		String copy = call("NGOISReplicateDocWithVolBlockCreation", replicate + "1</DocumentIndex>");
		// The copy goes to block 1 at site 2's default path, offset 0. It keeps the size and the
		// uploading user 4 and adds site 2's address and port.
		assertTrue(copy.contains("<VolBlockIndex>1</VolBlockIndex><VolBlockPath>LBL:FAR</VolBlockPath><DocumentOffset>0</DocumentOffset>"
			+ "<DocumentSize>100</DocumentSize><DocumentFlag>N</DocumentFlag><ReplicateSiteAddress>/srv/far</ReplicateSiteAddress>"
			+ "<ReplicatePortId>102</ReplicatePortId><VolumeName>Deeds</VolumeName>") && copy.contains("<UserIndex>4</UserIndex>"), copy);
		// Repeating the replication gives the identical reply.
		assertEquals(copy, call("NGOISReplicateDocWithVolBlockCreation", replicate + "1</DocumentIndex>"));
		// Document 9 does not exist in the volume.
		assertEquals("60032", value(call("NGOISReplicateDocWithVolBlockCreation", replicate + "9</DocumentIndex>"), "Status"));

		// Recovery rebuilds volume 300 under the id given, with block 3 at path LBL:OLD and its
		// current offset set to 5000.
		assertTrue(call("NGOISRecoverVolBlock", "<VolumeIndex>300</VolumeIndex><VolumeName>Found</VolumeName><PreferredSiteId>1</PreferredSiteId>"
			+ "<VolumePath>LBL:FOUND</VolumePath><ReplicateType>N</ReplicateType><SiteId>1</SiteId><VolBlockSize>2</VolBlockSize><VolBlockPath>"
			+ "LBL:OLD</VolBlockPath><VolBlockIndex>3</VolBlockIndex><CurrentOffset>5000</CurrentOffset>").contains("<Status>0</Status>"));
		// A new document in the recovered volume goes to block 3 and starts at the recovered
		// offset.
		assertTrue(addDocument("300", 10, "", 3).contains("<Status>0</Status><DocumentIndex>1</DocumentIndex><VolBlockIndex>3</VolBlockIndex>"
			+ "<VolBlockPath>LBL:OLD</VolBlockPath><DocumentOffset>5000</DocumentOffset><VolumeName>Found</VolumeName>"));
	}

	@Test
	void volumesAreFinalisedDeletedAndRemoved() throws Exception
	{
		String id = volume("Old");
		addDocument(id, 100, "", 1);
		// Adds block 2, which is deleted further down.
		call("NGOISCreateVolBlock", "<VolumeIndex>" + id + "</VolumeIndex><SiteId>1</SiteId>");
		assertTrue(call("NGOISFinaliseVolume", "<VolumeIndex>" + id + "</VolumeIndex>").contains("<Status>0</Status>"));
		// A finalised volume refuses new documents.
		assertEquals("60001", value(addDocument(id, 100, "", 1), "Status"));
		assertTrue(call("NGOISDeleteVolBlock", "<VolumeIndex>" + id + "</VolumeIndex><SiteId>1</SiteId><VolBlockIndex>2</VolBlockIndex>")
			.contains("<Status>0</Status><Version>1</Version><DiskId>0</DiskId><OldVolumeId>" + id + "</OldVolumeId>"));

		String info = call("NGOISGetDeleteVolumeInfo", "<VolumeIndex>" + id + "</VolumeIndex>");
		// Block 2 has been deleted, so one block remains, listed as an Id and Path pair.
		assertTrue(info.contains("<HomeSite>1</HomeSite><SiteAddress>/srv/main</SiteAddress><PortId>101</PortId><NoOfBlocks>1</NoOfBlocks>"
			+ "<ISIdPath>\n<Id>1</Id><Path>LBL:Old</Path></ISIdPath>"), info);
		// After DeleteVolume the name no longer resolves and the volume drops out of the list.
		assertTrue(call("NGOISDeleteVolume", "<VolumeIndex>" + id + "</VolumeIndex>").contains("<Status>0</Status>"));
		assertEquals("60004", value(call("NGOISGetVolumeId", "<VolumeName>Old</VolumeName>"), "Status"));
		assertTrue(!call("NGOISGetVolumesList", "").contains("<VolumeName>Old</VolumeName>"));
		assertTrue(call("NGOISDeleteVolumeFromDB", "<VolumeIndex>" + id + "</VolumeIndex>").contains("<Status>0</Status>"));
		// The three counts cover the volume, block and document tables, so all three must be
		// cleared.
		assertEquals("0,0,0;", query("SELECT (SELECT count(*) FROM ISVolume WHERE VolumeId = " + id + "), (SELECT count(*) FROM ISVolBlock"
			+ " WHERE VolumeId = " + id + "), (SELECT count(*) FROM ISDoc WHERE VolumeId = " + id + ")"));
		// A second removal finds no volume.
		assertEquals("60004", value(call("NGOISDeleteVolumeFromDB", "<VolumeIndex>" + id + "</VolumeIndex>"), "Status"));
	}
}
