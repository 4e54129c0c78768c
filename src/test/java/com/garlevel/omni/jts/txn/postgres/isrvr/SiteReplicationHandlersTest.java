/*
 * Drives the image-server transactions against a shared cabinet. call frames a request with only
 * Option and CabinetName. The helpers build volumes, add and finalise documents, and send
 * per-document or replication requests. Documents and blocks are created through the handlers
 * themselves, so the assertions check the offsets, block numbers and flags those handlers chose,
 * both in the answers and in the IS tables read back with query. The server and database live for
 * the whole class, so each test uses its own volume id and removes any site it adds. The expected
 * offsets follow each stored document taking its size plus the 965 that NGOISGetDocument reports
 * as DocHeader.
 */
package com.garlevel.omni.jts.txn.postgres.isrvr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetHandlers;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The image server's site, document and replication transactions (NGOIS* of txn.postgres.isrvr) as the image
 * server sends them: framed requests to the transaction server, whose cabinet is made from cabinet.sql. They
 * carry no session. Sites 1 (home, homehost:6001) and 2 (replhost:6002) are made directly; each test makes its
 * own volume of 1 MB blocks directly, kept at the sites given (the first its home).
 */
class SiteReplicationHandlersTest extends CabinetHandlers
{
	/**
	 * Every request carries this cabinet name but no session.
	 */
	static final String DB = "cab_i_test";

	@BeforeAll
	static void start() throws Exception
	{
		con = WebContext.database(DB);
		// Site 2 has no SiteName. The volume helper places volumes on these two sites.
		sql("INSERT INTO ISSite (SiteId, SiteName, SiteAddress, PortId) VALUES (1, 'Home', 'homehost', 6001), (2, NULL, 'replhost', 6002)");
		serve(DB, 24700);
	}

	/**
	 * The answer is returned without a framing check, so tests can match any status, including
	 * refusals.
	 */
	static String call(String option, String body) throws Exception
	{
		return CabinetServer.send(port, "<" + option + "_Input><Option>" + option + "</Option><CabinetName>" + DB + "</CabinetName>"
			+ body + "</" + option + "_Input>")[0];
	}

	/**
	 * The first site becomes HomeSite, and every listed site gets the path LBL:V<id>S<site>;
	 * volume(40, 1, 2) gives LBL:V40S1 and LBL:V40S2. VolBlockSize 1 means 1 MB blocks (1048576
	 * bytes in the audit figures), and ReplicateType starts as N.
	 */
	static void volume(int id, int... sites) throws Exception
	{
		sql("INSERT INTO ISVolume (VolumeId, VolumeName, HomeSite, VolBlockSize, ReplicateType) VALUES (" + id + ", 'Vol" + id + "', "
			+ sites[0] + ", 1, 'N')");
		for (int site : sites)
			sql("INSERT INTO ISVolumeSite (VolumeId, SiteId, DefVolumePath) VALUES (" + id + ", " + site + ", 'LBL:V" + id + "S" + site + "')");
	}

	/**
	 * Adds a document of the given size for user 1; the answer names the block, offset and site
	 * chosen for it.
	 */
	static String add(int volume, int size) throws Exception
	{
		return call("NGOISAddDocument", "<VolumeIndex>" + volume + "</VolumeIndex><DocumentSize>" + size + "</DocumentSize><UserIndex>1</UserIndex>");
	}

	/**
	 * With CheckLock 1 the finalise is refused on a locked block, and with 0 it goes ahead, as the
	 * locked-block test shows.
	 */
	static String finalise(int volume, int doc, int checkLock) throws Exception
	{
		return call("NGOISFinaliseDoc", "<VolumeIndex>" + volume + "</VolumeIndex><ClientSite>1</ClientSite><DocumentIndex>" + doc
			+ "</DocumentIndex><DocumentFlag>Y</DocumentFlag><CheckLock>" + checkLock + "</CheckLock><UserId>1</UserId><ProcessId>1</ProcessId>");
	}

	/**
	 * Adds and finalises each size in turn, finalising index i + 1. This expects a volume with no
	 * documents yet, where indexes start at 1.
	 */
	static void stored(int volume, int... sizes) throws Exception
	{
		for (int i = 0; i < sizes.length; i++)
		{
			add(volume, sizes[i]);
			finalise(volume, i + 1, 0);
		}
	}

	static String document(String option, int volume, int doc, String more) throws Exception
	{
		return call(option, "<VolumeIndex>" + volume + "</VolumeIndex><DocumentIndex>" + doc + "</DocumentIndex>" + more);
	}

	@Test
	void sitesAreRegisteredCheckedChangedListedAndRemoved() throws Exception
	{
		String site = "<SiteAddress>h3</SiteAddress><PortId>6003</PortId><SiteName>Third</SiteName>";
		// Address h3 and port 6003 are new, so the site gets the next id, 3, after sites 1 and 2.
		assertTrue(call("NGOISRegisterSite", site).contains("<Status>0</Status><SiteId>3</SiteId>"));
		// Registering the same site again is refused with -50243.
		assertTrue(call("NGOISRegisterSite", site).contains("<Status>-50243</Status>"));
		assertTrue(call("NGOISCheckSite", "<SiteId>3</SiteId>").contains("<Status>0</Status><SiteAddress>h3</SiteAddress><PortId>6003</PortId>"));
		// An empty SiteAddress and SiteName keep the stored values, so only the port changes, to
		// 6004.
		String changed = call("NGOISChangeSiteProperty", "<SiteId>3</SiteId><SiteAddress></SiteAddress><PortId>6004</PortId><SiteName></SiteName>");
		assertTrue(changed.contains("<Status>0</Status><SiteId>3</SiteId><SiteAddress>h3</SiteAddress><PortId>6004</PortId><SiteName>Third</SiteName>"), changed);
		// Three sites are counted because the other tests remove the sites they add; Path carries
		// the site's name.
		String list = call("NGOISGetSitesList", "");
		assertTrue(list.contains("<NoOfSites>3</NoOfSites>") && list.contains("<Id>3</Id><Path>Third</Path><Address>h3</Address><PortId>6004</PortId>"), list);

		// After the removal, unregister, check and change for site 3 each answer 60003.
		assertTrue(call("NGOISUnRegisterSite", "<SiteId>3</SiteId>").contains("<Status>0</Status>"));
		for (String option : new String[] {"NGOISUnRegisterSite", "NGOISCheckSite"})
			assertTrue(call(option, "<SiteId>3</SiteId>").contains("<Status>60003</Status>"));
		assertTrue(call("NGOISChangeSiteProperty", "<SiteId>3</SiteId><SiteAddress>x</SiteAddress><PortId></PortId><SiteName></SiteName>")
			.contains("<Status>60003</Status>"));
	}

	/**
	 * In these tests, process numbers 1 and 3 store an address and port, and 2 reads back what is
	 * stored.
	 */
	static String web(int site, String address, int port, int process) throws Exception
	{
		return call("NGOISWebProcessForSite", "<Siteid>" + site + "</Siteid><WebAddress>" + address + "</WebAddress><WebPort>" + port
			+ "</WebPort><WebProcessid>" + process + "</WebProcessid>");
	}

	@Test
	void siteIsRecoveredUnderItsIdAndKeepsItsWebServer() throws Exception
	{
		// Recovery inserts the site under the id it is given, 9.
		assertTrue(call("NGOISRecoverSite", "<SiteId>9</SiteId><SiteAddress>h9</SiteAddress><PortId>7009</PortId><SiteName>Nine</SiteName>")
			.contains("<Status>0</Status>"));
		assertEquals("Nine,h9,7009;", query("SELECT SiteName, SiteAddress, PortId FROM ISSite WHERE SiteId = 9"));
		assertTrue(web(9, "web9", 8080, 1).contains("<Status>0</Status><WebAddress>web9</WebAddress><WebPort>8080</WebPort>"));
		web(9, "web9b", 8081, 3);
		// The read shows web9b/8081 from the later store, so that store replaced the first entry.
		assertTrue(web(9, "", 0, 2).contains("<Status>0</Status><WebAddress>web9b</WebAddress><WebPort>8081</WebPort>"));
		// Site 8 does not exist, so the answer is 60003.
		assertTrue(web(8, "", 0, 2).contains("<Status>60003</Status>"));

		// Unregistering site 9 also removes the ISSiteMap rows that held its web server.
		assertTrue(call("NGOISUnRegisterSite", "<SiteId>9</SiteId>").contains("<Status>0</Status>"));
		assertEquals("", query("SELECT * FROM ISSiteMap WHERE SiteId = 9"));
	}

	@Test
	void aWebServerOnAHighPortIsKeptAndRead() throws Exception
	{
		// Site 11 is inserted directly. The finally block removes it and its map rows even when an
		// assertion fails, which keeps it out of other tests' site lists.
		sql("INSERT INTO ISSite (SiteId, SiteName, SiteAddress, PortId) VALUES (11, 'Eleven', 'h11', 7011)");
		try
		{
			// Ports 40000 and 50000 lie above 32767, so storing and reading them checks that the
			// port is not narrowed to a 16-bit signed value.
			assertTrue(web(11, "web11", 40000, 1).contains("<Status>0</Status><WebAddress>web11</WebAddress><WebPort>40000</WebPort>"));
			assertTrue(web(11, "web11", 50000, 3).contains("<Status>0</Status>"));
			assertTrue(web(11, "", 0, 2).contains("<WebAddress>web11</WebAddress><WebPort>50000</WebPort>"));
		}
		finally
		{
			sql("DELETE FROM ISSiteMap WHERE SiteId = 11; DELETE FROM ISSite WHERE SiteId = 11");
		}
	}

	@Test
	void documentsAreAddedInBlocksFinalisedAndRead() throws Exception
	{
		volume(10, 1);
		// The first document on an empty volume goes to block 1 at offset 0 on the home site, and
		// the answer carries status 60040 along with the block, volume and site details.
		assertTrue(add(10, 1000).contains("<Status>60040</Status><DocumentIndex>1</DocumentIndex><VolBlockIndex>1</VolBlockIndex>"
			+ "<VolBlockPath>LBL:V10S1</VolBlockPath><DocumentOffset>0</DocumentOffset><VolumeName>Vol10</VolumeName><VolBlockSize>1</VolBlockSize>"
			+ "<ReplicateType>N</ReplicateType><SiteId>1</SiteId><SiteAddress>homehost</SiteAddress><PortId>6001</PortId>"));
		// Document 2 shares block 1 at offset 1965, which is document 1's 1000 bytes plus 965; the
		// status here is 0.
		assertTrue(add(10, 500000).contains("<Status>0</Status><DocumentIndex>2</DocumentIndex><VolBlockIndex>1</VolBlockIndex>"
			+ "<VolBlockPath>LBL:V10S1</VolBlockPath><DocumentOffset>1965</DocumentOffset>"));
		// Block 1 is filled to 1965 + 500000 + 965 = 502930. Adding 600000 + 965 would reach
		// 1103895, which is past 1048576, so document 3 opens block 2 and 60040 comes back.
		assertTrue(add(10, 600000).contains("<Status>60040</Status><DocumentIndex>3</DocumentIndex><VolBlockIndex>2</VolBlockIndex>"));
		// Each finalise with CheckLock 1 succeeds because no block is locked, and it leaves
		// DocFlag Y.
		for (int doc = 1; doc <= 3; doc++)
			assertTrue(finalise(10, doc, 1).contains("<Status>0</Status>"));
		assertEquals("1,Y,1;2,Y,1;3,Y,1;", query("SELECT DocIndex, DocFlag, UserIndex FROM ISDoc WHERE VolumeId = 10 ORDER BY DocIndex"));

		assertTrue(document("NGOISGetDocSize", 10, 2, "").contains("<Status>0</Status><DocumentSize>500000</DocumentSize>"));
		// A PDBDocument row pointing at image 2 of volume 10 supplies the AppName and OldVolumeId
		// in the read answer.
		sql("INSERT INTO PDBDocument (Name, ImageIndex, VolumeId, AppName) VALUES ('scan', 2, 10, 'tif')");
		String read = document("NGOISGetDocument", 10, 2, "<ClientSite>1</ClientSite><UserIndex>1</UserIndex>");
		assertTrue(read.contains("<Status>0</Status><DocOnRemoteSite>N</DocOnRemoteSite><VolBlockId>1</VolBlockId><VolBlockPath>LBL:V10S1</VolBlockPath>"
			+ "<DocumentOffset>1965</DocumentOffset><DocumentSize>500000</DocumentSize><SiteName>Home</SiteName><RemoteSiteId>1</RemoteSiteId>"
			+ "<RemoteSiteAddress>homehost</RemoteSiteAddress><RemotePortId>6001</RemotePortId><Version>1</Version><DocHeader>965</DocHeader>"
			+ "<VolBlockHeader>0</VolBlockHeader><DiskId>0</DiskId><OldVolumeId>10</OldVolumeId><AppName>tif</AppName>"), read);
		// Document 3 is read from block 2 at offset 0, which confirms the split traced above.
		assertTrue(document("NGOISGetDocForRemoteAccess", 10, 3, "<UserIndex></UserIndex>").contains("<Status>0</Status><RemoteSiteId>1</RemoteSiteId>"
			+ "<RemoteSiteAddress>homehost</RemoteSiteAddress><RemotePortId>6001</RemotePortId><RemoteVolBlockId>2</RemoteVolBlockId>"
			+ "<RemoteVolBlockPath>LBL:V10S1</RemoteVolBlockPath><DocumentOffset>0</DocumentOffset><DocumentSize>600000</DocumentSize>"
			+ "<RemoteSiteName>Home</RemoteSiteName>"));
	}

	@Test
	void unknownVolumesDocumentsAndLockedBlocksAreRefused() throws Exception
	{
		volume(15, 1);
		// Volume 99 does not exist, so the answer is 60004.
		assertTrue(add(99, 10).contains("<Status>60004</Status>"));
		// 2000000 bytes exceed a whole 1048576-byte block, so the add is refused with 60001.
		assertTrue(add(15, 2000000).contains("<Status>60001</Status>"));
		// The refused add made no document 1, so finalising or sizing it gets 60032.
		assertTrue(finalise(15, 1, 0).contains("<Status>60032</Status>"));
		assertTrue(document("NGOISGetDocSize", 15, 1, "").contains("<Status>60032</Status>"));

		add(15, 10);
		// Locks every block of volume 15 for user 7, process 2, after document 1 was added.
		sql("UPDATE ISVolBlock SET LockByUser = 7, LockProcessId = 2 WHERE VolumeId = 15");
		// With CheckLock 1 the lock refuses the finalise with 60010; with 0 the finalise passes.
		assertTrue(finalise(15, 1, 1).contains("<Status>60010</Status>"));
		assertTrue(finalise(15, 1, 0).contains("<Status>0</Status>"));
		// The next add leaves the locked block 1 and opens block 2 with 60040.
		assertTrue(add(15, 10).contains("<Status>60040</Status><DocumentIndex>2</DocumentIndex><VolBlockIndex>2</VolBlockIndex>"));
	}

	@Test
	void documentsAreDeletedSalvagedAndRecovered() throws Exception
	{
		volume(20, 1);
		// Three 100-byte documents at offsets 0, 1065 and 2130 of block 1, each 100 + 965 apart.
		stored(20, 100, 100, 100);
		// Once deleted, document 1 can be neither read nor deleted again (60032) until it is
		// salvaged, and a second salvage also gets 60032.
		assertTrue(document("NGOISDeleteDoc", 20, 1, "").contains("<Status>0</Status>"));
		assertTrue(document("NGOISGetDocument", 20, 1, "<ClientSite>1</ClientSite><UserIndex></UserIndex>").contains("<Status>60032</Status>"));
		assertTrue(document("NGOISDeleteDoc", 20, 1, "").contains("<Status>60032</Status>"));
		assertTrue(document("NGOISSalvageDoc", 20, 1, "").contains("<Status>0</Status>"));
		assertTrue(document("NGOISSalvageDoc", 20, 1, "").contains("<Status>60032</Status>"));

		String list = "<Document><VolumeIndex>20</VolumeIndex><DocumentIndex>2</DocumentIndex></Document>"
			+ "<Document><VolumeIndex>20</VolumeIndex><DocumentIndex>3</DocumentIndex></Document>";
		assertTrue(call("NGOISDeleteDocumentList", list).contains("<Status>0</Status>"));
		// Salvage put document 1 back to Y, and the list request flagged 2 and 3 D.
		assertEquals("1,Y;2,D;3,D;", query("SELECT DocIndex, DocFlag FROM ISDoc WHERE VolumeId = 20 ORDER BY DocIndex"));
		assertTrue(call("NGOISDeleteDocumentList", list).contains("<Status>60032</Status>"));

		String recover = "<VolumeIndex>20</VolumeIndex><PreferredSiteId>1</PreferredSiteId><SiteId>1</SiteId><VolBlockId>";
		// Each entry is index#size#offset, and the entries are comma-separated and split over
		// DocumentString1 and DocumentString2. Document 3 comes back at its old offset 2130, and 7
		// and 8 are created.
		assertTrue(call("NGOISRecoverDoc", recover + "1</VolBlockId><DocumentString1>3#100#2130,7#40#3195,</DocumentString1>"
			+ "<DocumentString2>8#50#4200</DocumentString2>").contains("<Status>0</Status>"));
		assertEquals("3,100,2130,Y;7,40,3195,Y;8,50,4200,Y;", query("SELECT DocIndex, DocSize, VolBlockOffset, DocFlag FROM ISDoc"
			+ " WHERE VolumeId = 20 AND DocIndex > 2 ORDER BY DocIndex"));
		// The next add takes index 9, one past the highest recovered index, 8.
		assertTrue(add(20, 10).contains("<DocumentIndex>9</DocumentIndex>"));
		// Every document of volume 20 fits in block 1, so block 5 does not exist and the recovery
		// is refused with 60034.
		assertTrue(call("NGOISRecoverDoc", recover + "5</VolBlockId><DocumentString1>9#1#0</DocumentString1><DocumentString2></DocumentString2>")
			.contains("<Status>60034</Status>"));
	}

	/**
	 * Sends the same path as both ReplicatePath and RemotePath.
	 */
	static String replica(String option, int volume, int site, String path) throws Exception
	{
		return call(option, "<VolumeIndex>" + volume + "</VolumeIndex><RemoteSite>" + site + "</RemoteSite><ReplicatePath>" + path
			+ "</ReplicatePath><RemotePath>" + path + "</RemotePath>");
	}

	@Test
	void aLongDocumentListIsDeletedWhole() throws Exception
	{
		volume(25, 1);
		// One statement makes 150 documents with generate_series, each of size 1 in block 1 at
		// offset 0.
		sql("INSERT INTO ISDoc (DocIndex, VolumeId, SiteId, VolBlockId, VolBlockOffset, DocSize) SELECT N, 25, 1, 1, 0, 1 FROM generate_series(1, 150) N");
		StringBuilder list = new StringBuilder();
		for (int doc = 1; doc <= 150; doc++)
			list.append("<Document><VolumeIndex>25</VolumeIndex><DocumentIndex>").append(doc).append("</DocumentIndex></Document>");
		// One request names all 150 documents, and each one ends up flagged D.
		assertTrue(call("NGOISDeleteDocumentList", list.toString()).contains("<Status>0</Status>"));
		assertEquals("150;", query("SELECT count(*) FROM ISDoc WHERE VolumeId = 25 AND DocFlag = 'D'"));
	}

	@Test
	void replicaSitesAreAddedListedAndTakenOff() throws Exception
	{
		volume(30, 1);
		// Site 2 gets volume 30 at LBL:R30. A second add gets -50243, and the unknown site 5 gets
		// 60003.
		assertTrue(replica("NGOISAddSiteForVolReplication", 30, 2, "LBL:R30").contains("<Status>0</Status>"));
		assertTrue(replica("NGOISAddSiteForVolReplication", 30, 2, "LBL:R30").contains("<Status>-50243</Status>"));
		assertTrue(replica("NGOISAddSiteForVolReplication", 30, 5, "LBL:R30").contains("<Status>60003</Status>"));
		// Creating the replica on site 2 answers its address and port; on the home site 1 it is
		// refused with 60001.
		assertTrue(replica("NGOISCreateVolumeReplica", 30, 2, "").contains("<Status>0</Status><RemoteSiteAddress>replhost</RemoteSiteAddress>"
			+ "<PortId>6002</PortId>"));
		assertTrue(replica("NGOISCreateVolumeReplica", 30, 1, "LBL:X").contains("<Status>60001</Status>"));

		// Volume 30 is now held by two sites, the home site at its volume() path and site 2 at
		// LBL:R30; Path here is the site address.
		String sites = call("NGOISGetSitesForVolume", "<VolumeIndex>30</VolumeIndex>");
		assertTrue(sites.contains("<NoOfSites>2</NoOfSites>") && sites.contains("<Id>1</Id><Path>homehost</Path><PortId>6001</PortId>"
			+ "<DefaultVolPath>LBL:V30S1</DefaultVolPath>") && sites.contains("<Id>2</Id><Path>replhost</Path><PortId>6002</PortId>"
			+ "<DefaultVolPath>LBL:R30</DefaultVolPath>"), sites);
		assertTrue(call("NGOISGetSitesForAllVolumes", "").contains("<VolumeIndex>30</VolumeIndex><SiteId>2</SiteId><SiteAddress>replhost</SiteAddress>"
			+ "<PortId>6002</PortId><DefaultVolumePath>LBL:R30</DefaultVolumePath>"));
		// Site 2 sees volume 30 with CurrVolBlock 0, since no document was added; the unknown site
		// 77 gets 60003.
		assertTrue(call("NGOISGetVolumesInfoForSite", "<ClientSite>2</ClientSite>").contains("<Status>0</Status><VolumeIndex>30</VolumeIndex>"
			+ "<VolumeName>Vol30</VolumeName><VolumeBlockSize>1</VolumeBlockSize><CurrVolBlock>0</CurrVolBlock><DefaultVolumePath>LBL:R30"));
		assertTrue(call("NGOISGetVolumesInfoForSite", "<ClientSite>77</ClientSite>").contains("<Status>60003</Status>"));
		// The answer reports the old type N from volume() and VolBlockId 0, since no block exists,
		// and the new type A is stored.
		assertTrue(call("NGOISChangeReplicateType", "<VolumeIndex>30</VolumeIndex><NewReplicateType>A</NewReplicateType>").contains("<Status>0</Status>"
			+ "<VolBlockId>0</VolBlockId><VolBlockPath>LBL:V30S1</VolBlockPath><OldReplicateType>N</OldReplicateType><HomeSite>1</HomeSite>"));
		assertEquals("A;", query("SELECT ReplicateType FROM ISVolume WHERE VolumeId = 30"));

		// The home site cannot be taken off (60003), but site 2 can, which leaves only site 1.
		assertTrue(replica("NGOISDeleteSiteForVolReplication", 30, 1, "").contains("<Status>60003</Status>"));
		assertTrue(replica("NGOISDeleteSiteForVolReplication", 30, 2, "").contains("<Status>0</Status>"));
		assertEquals("1;", query("SELECT SiteId FROM ISVolumeSite WHERE VolumeId = 30"));
	}

	@Test
	void theVolumesOfAKnownAndAnUnknownSiteAreAnsweredAsWholeXml() throws Exception
	{
		volume(35, 1, 2);
		for (String site : new String[] {"2", "77"})
		{
			// Both the known site 2 and the unknown 77 must answer XML that parses and holds at
			// least one Fragment element.
			String answer = call("NGOISGetVolumesInfoForSite", "<ClientSite>" + site + "</ClientSite>");
			assertTrue(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(answer)))
				.getElementsByTagName("Fragment").getLength() > 0, answer);
		}
	}

	/**
	 * Targets site 2 on every call and acts as user 5, process 6, the pair that a newly made
	 * replica block shows as its lock holder.
	 */
	static String replicate(String option, int volume, String more) throws Exception
	{
		return call(option, "<VolumeIndex>" + volume + "</VolumeIndex><ReplicationSite>2</ReplicationSite><UserId>5</UserId><ProcessId>6</ProcessId>"
			+ more);
	}

	@Test
	void documentsAreReplicatedOneByOneByBlockAndByVolume() throws Exception
	{
		volume(40, 1, 2);
		// Three 1000-byte documents at offsets 0, 1965 and 3930 of home block 1.
		stored(40, 1000, 1000, 1000);
		// Block 1 is listed as still to be copied to site 2.
		assertTrue(call("NGOISGetVolBlockListForReplication", "<VolumeIndex>40</VolumeIndex><HomeSite></HomeSite><ReplicaSite>2</ReplicaSite>")
			.contains("<Status>0</Status><VolBlocks>\n<VolBlock>\n<Id>1</Id></VolBlock>\n</VolBlocks>\n<NoOfBlocks>1</NoOfBlocks>"));
		// The volume request copies nothing itself. It counts three documents to replicate, names
		// the target path LBL:V40S2 and lists document indexes such as 3.
		String volume = replicate("NGOISReplicateVolume", 40, "");
		assertTrue(volume.contains("<DocsReplicated>0</DocsReplicated><NoOfDocsToReplicate>3</NoOfDocsToReplicate><ReplicatePath>LBL:V40S2</ReplicatePath>"
			+ "<ReplicateSiteAddress>replhost</ReplicateSiteAddress>") && volume.contains("<DocumentISIndex>3</DocumentISIndex>"), volume);

		// Copies document 3 alone: on site 2 it lands in block 1 at offset 0, flagged N, with no
		// lock held.
		String copy = replicate("NGOISReplicateDocument", 40, "<DocumentIndex>3</DocumentIndex><CheckLock>1</CheckLock>");
		assertTrue(copy.contains("<Status>0</Status><VolBlockIndex>1</VolBlockIndex><VolBlockPath>LBL:V40S2</VolBlockPath><DocumentOffset>0</DocumentOffset>"
			+ "<DocumentSize>1000</DocumentSize><DocumentFlag>N</DocumentFlag><SiteAddress>replhost</SiteAddress><PortId>6002</PortId>"
			+ "<VolumeName>Vol40</VolumeName><VolBlockSize>1</VolBlockSize><ReplicateType>N</ReplicateType><UserIndex>1</UserIndex><HomeSite>1</HomeSite>"
			+ "<LockByUser>0</LockByUser><ProcessId>0</ProcessId>"), copy);
		// Asking again returns exactly the same answer.
		assertEquals(copy, replicate("NGOISReplicateDocument", 40, "<DocumentIndex>3</DocumentIndex><CheckLock>1</CheckLock>"));
		// Copying home block 1 makes site-2 block 2, copies documents 1 and 2 into it and marks it
		// with the 5/6 lock and CreateVolBlock Y.
		String block = replicate("NGOISReplicateVolBlock", 40, "<VolBlockIndex>1</VolBlockIndex>");
		assertTrue(block.contains("<NewVolumeBlockId>2</NewVolumeBlockId><DocsReplicated>1</DocsReplicated>") && block.contains("<LockByUser>5</LockByUser>"
			+ "<ProcessId>6</ProcessId><CreateVolBlock>Y</CreateVolBlock><ReplicatedDoc>\n<DocumentISIndex>1</DocumentISIndex></ReplicatedDoc>\n"
			+ "<ReplicatedDoc>\n<DocumentISIndex>2</DocumentISIndex></ReplicatedDoc>\n<NoOfDocuments>2</NoOfDocuments>"), block);
		// On site 2, document 3 sits alone in block 1, and 1 and 2 share block 2 at 0 and 1965,
		// the same spacing as at home.
		assertEquals("1,2,0;2,2,1965;3,1,0;", query("SELECT DocIndex, VolBlockId, VolBlockOffset FROM ISDoc WHERE VolumeId = 40 AND SiteId = 2 ORDER BY 1"));

		// All three documents are counted as on site 2, and the block list for HomeSite 1 without
		// a replica site has none.
		assertTrue(call("NGOISGetVolumeReplicationStatus", "<VolumeIndex>40</VolumeIndex>").contains("<VolPrefSite>1</VolPrefSite><NoOfDocsOnPrefSite>3"
			+ "</NoOfDocsOnPrefSite><NoOfReplicationSite>1</NoOfReplicationSite>  <ISReplicate>\n<SiteId>2</SiteId><DocsReplicated>3</DocsReplicated>"));
		assertTrue(call("NGOISGetVolBlockListForReplication", "<VolumeIndex>40</VolumeIndex><HomeSite>1</HomeSite><ReplicaSite></ReplicaSite>")
			.contains("<NoOfBlocks>0</NoOfBlocks>"));
		// Removing document 3 from site 2 answers only the status, and reading it for client site
		// 2 then reports it as on a remote site.
		assertTrue(call("NGOISDeleteDocFromRemoteSite", "<VolumeIndex>40</VolumeIndex><DocumentIndex>3</DocumentIndex><ClientSite>2</ClientSite>")
			.contains("<Status>0</Status></NGOISDeleteDocFromRemoteSite_Output>"));
		assertTrue(document("NGOISGetDocument", 40, 3, "<ClientSite>2</ClientSite><UserIndex></UserIndex>").contains("<DocOnRemoteSite>Y</DocOnRemoteSite>"));
	}

	@Test
	void replicationIsRefusedForLockedBlocksAndWhatIsNotThere() throws Exception
	{
		volume(45, 1, 2);
		stored(45, 1000);
		// The first copy puts document 1 on site 2, and that site's block is then locked for user
		// 7.
		replicate("NGOISReplicateDocument", 45, "<DocumentIndex>1</DocumentIndex><CheckLock>1</CheckLock>");
		sql("UPDATE ISVolBlock SET LockByUser = 7, LockProcessId = 1 WHERE VolumeId = 45 AND SiteId = 2");
		// With CheckLock 1 the copy is refused with 60010. The nonexistent document 2 gets 60032,
		// block 4 gets 60034, and site 1 as the replication target gets 60003.
		assertTrue(replicate("NGOISReplicateDocument", 45, "<DocumentIndex>1</DocumentIndex><CheckLock>1</CheckLock>").contains("<Status>60010</Status>"));
		assertTrue(replicate("NGOISReplicateDocument", 45, "<DocumentIndex>2</DocumentIndex><CheckLock>0</CheckLock>").contains("<Status>60032</Status>"));
		assertTrue(replicate("NGOISReplicateVolBlock", 45, "<VolBlockIndex>4</VolBlockIndex>").contains("<Status>60034</Status>"));
		assertTrue(call("NGOISReplicateVolume", "<VolumeIndex>45</VolumeIndex><ReplicationSite>1</ReplicationSite>").contains("<Status>60003</Status>"));
	}

	@Test
	void reportsCountTheCopiesAndTheRoomOfTheBlocks() throws Exception
	{
		volume(50, 1, 2);
		// Documents of 1000 and 2000 bytes; document 1 is then copied to site 2 and document 2 is
		// deleted.
		stored(50, 1000, 2000);
		replicate("NGOISReplicateDocument", 50, "<DocumentIndex>1</DocumentIndex><CheckLock>0</CheckLock>");
		document("NGOISDeleteDoc", 50, 2, "");
		// A start date long past and an open end cover every document, and site 2 holds one
		// existing document of 1000 bytes.
		String report = call("NGOISReplicationReport", "<StartDate>2000-01-01</StartDate><EndDate></EndDate>");
		assertTrue(report.contains("<VolumeId>50</VolumeId><HomeSite>1</HomeSite>") && report.contains("<VolumeId>50</VolumeId><SiteId>2</SiteId>")
			&& report.contains("<DocsPerVolumePerSiteBtwDates>\n<DocsExisting>1</DocsExisting><SiteId>2</SiteId><VolumeId>50</VolumeId>"
			+ "<DocSizeSum>1000</DocSizeSum>"), report);
		// An end date long past leaves no documents in range.
		assertTrue(call("NGOISReplicationReport", "<StartDate></StartDate><EndDate>2000-01-01</EndDate>").contains("<NoOfDocsPerVolBtwDates>0<"));

		String audit = call("NGOISFetchAuditReport", "<VolumeIndex>50</VolumeIndex><ClientSite>1</ClientSite><StartDate></StartDate><EndDate></EndDate>");
		// Block 1 holds 1000 + 965 and 2000 + 965 bytes, so FreeSpace is 1048576 - 1965 - 2965 =
		// 1043646, while the deleted document's 2965 is reported as FreedSpace.
		assertTrue(audit.contains("<VolumeId>50</VolumeId><SiteId>1</SiteId><AvBlocks>1</AvBlocks><FreeSpace>" + (1048576 - 1965 - 2965)
			+ "</FreeSpace><CompBlocks>0</CompBlocks><FreedSpace>2965</FreedSpace>"), audit);
		// Site 3 holds no part of volume 50, so the answer is 60003.
		assertTrue(call("NGOISFetchAuditReport", "<VolumeIndex>50</VolumeIndex><ClientSite>3</ClientSite><StartDate></StartDate><EndDate></EndDate>")
			.contains("<Status>60003</Status>"));
	}

	@Test
	void replicaIsRemovedWithItsBlocksAndDocuments() throws Exception
	{
		volume(60, 1, 2);
		stored(60, 1000);
		replicate("NGOISReplicateDocument", 60, "<DocumentIndex>1</DocumentIndex><CheckLock>0</CheckLock>");
		// Site 2's replica has one block, at LBL:V60S2; asking for the home site 1 gets 60003.
		String info = call("NGOISGetDeleteVolumeReplicaInfo", "<VolumeIndex>60</VolumeIndex><ReplicationSite>2</ReplicationSite>");
		assertTrue(info.contains("<Status>0</Status><NoOfBlocks>1</NoOfBlocks><RemoteSiteAddress>replhost</RemoteSiteAddress><PortId>6002</PortId>"
			+ "<ISIdPath>\n<Id>1</Id><Path>LBL:V60S2</Path></ISIdPath>"), info);
		assertTrue(call("NGOISGetDeleteVolumeReplicaInfo", "<VolumeIndex>60</VolumeIndex><ReplicationSite>1</ReplicationSite>").contains("<Status>60003</Status>"));
		// Removing the replica deletes site 2's document and block rows and leaves document 1 on
		// site 1; a second removal gets 60003.
		assertTrue(replica("NGOISDeleteVolumeReplicaFromDB", 60, 2, "").contains("<Status>0</Status>"));
		assertEquals("1,1;", query("SELECT count(*), min(SiteId) FROM ISDoc WHERE VolumeId = 60"));
		assertEquals("", query("SELECT * FROM ISVolBlock WHERE VolumeId = 60 AND SiteId = 2"));
		assertTrue(replica("NGOISDeleteVolumeReplicaFromDB", 60, 2, "").contains("<Status>60003</Status>"));
	}
}
