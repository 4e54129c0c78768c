package com.garlevel.omni.jts.txn.postgres.docdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetHandlers;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;
import com.garlevel.omni.jts.constt.JTSConstant;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The folder and document handlers through the transaction server, on a cabinet made from cabinet.sql with
 * sessions made directly: 4321 of the supervisor, 5555 of user 5 (clerk). Each test starts from folders 10 Bills
 * and 12 Archive (the clerk's) in the root and 11 Paid in Bills; documents 100 inv-1 and 101 inv-2 in Bills and
 * 102 memo in Paid. Data class 3, Invoice, has field 2 Vendor (S); global index 1 is Amount.
 */
class FolderDocumentHandlersTest extends CabinetHandlers
{
	static final String DB = "cab_c_handlers";
	static final String SESSION = "<CabinetName>" + DB + "</CabinetName><UserDBId>4321</UserDBId>";
	static final String CLERK = "<CabinetName>" + DB + "</CabinetName><UserDBId>5555</UserDBId>";

	@BeforeAll
	static void start() throws Exception
	{
		con = WebContext.database(DB);
		sql("INSERT INTO PDBUser (UserIndex, UserName) VALUES (5, 'clerk');"
			+ "INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (4321, 1, 'client'), (5555, 5, 'client');"
			+ "INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag) VALUES"
			+ " (1, 'Amount', 'I', 4, 'G'), (2, 'Vendor', 'S', 64, 'D');"
			+ "INSERT INTO PDBDataDefinition (DataDefIndex, DataDefName) VALUES (3, 'Invoice');"
			+ "INSERT INTO PDBDataFieldsTable (DataDefIndex, DataFieldIndex) VALUES (3, 2);"
			+ "CREATE TABLE DDT_3 (FoldDocFlag char(1), FoldDocIndex int, Field_2 varchar(64))");
		serve(DB, 24200 + (int) (ProcessHandle.current().pid() % 50));
	}

	@BeforeEach
	void folders() throws Exception
	{
		sql("DELETE FROM PDBDocument; DELETE FROM PDBFolder WHERE FolderIndex > 0; DELETE FROM PDBRights; DELETE FROM DDT_3;"
			+ "DELETE FROM PDBFolderContent; DELETE FROM PDBGlobalIndexValue; UPDATE PDBUser SET InboxFolderIndex = NULL;"
			+ "INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner) VALUES (10, 0, 'Bills', 1), (11, 10, 'Paid', 1),"
			+ " (12, 0, 'Archive', 5);"
			+ "INSERT INTO PDBDocument (DocumentIndex, Name, ParentFolderIndex, Owner, ImageIndex, VolumeId, NoOfPages, DocumentSize) VALUES"
			+ " (100, 'inv-1', 10, 1, 5, 1, 2, 300), (101, 'inv-2', 10, 1, 6, 1, 1, 200), (102, 'memo', 11, 1, 7, 1, 1, 50)");
	}

	static String call(String option, String body) throws Exception
	{
		return CabinetServer.send(port, "<" + option + "_Input><Option>" + option + "</Option>" + body + "</" + option + "_Input>")[0];
	}

	@Test
	void foldersAreListedWithTheRightsOfTheUser() throws Exception
	{
		assertHas(call("NGOGetFolderListExt", SESSION + "<FolderIndex>0</FolderIndex><OrderBy>2</OrderBy><NoOfRecordsToFetch>1</NoOfRecordsToFetch>"),
			"<Status>0</Status>", "<FolderName>Archive</FolderName>", "<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>2</TotalNoOfRecords>");
		assertHas(call("NGOGetFolderListExt", CLERK + "<FolderIndex>0</FolderIndex><OrderBy>1</OrderBy>"), "<Status>-50002</Status>");

		sql("INSERT INTO PDBRights VALUES ('F', 0, 'U', 5, '0100000'); UPDATE PDBFolder SET ACL = 'U' || chr(255) || '5' || chr(255)"
			+ " || '0110000' || chr(255) || chr(255) || chr(252) WHERE FolderIndex = 10; UPDATE PDBFolder SET AccessType = 'P' WHERE FolderIndex = 11");
		String clerk = call("NGOGetFolderListExt", CLERK + "<FolderIndex>0</FolderIndex><OrderBy>1</OrderBy>");
		assertHas(clerk, "<FolderName>Bills</FolderName>", "<LoginUserRights>0110000</LoginUserRights>", "<FolderName>Archive</FolderName>",
			"<LoginUserRights>1111111111</LoginUserRights>", "<NoOfRecordsFetched>2</NoOfRecordsFetched>");
		assertHas(call("NGOGetFolderListExt", CLERK + "<FolderIndex>10</FolderIndex><OrderBy>1</OrderBy>"), "<NoOfRecordsFetched>0</NoOfRecordsFetched>");
		assertHas(call("NGOGetFolderListExt", SESSION + "<FolderIndex>99</FolderIndex><OrderBy>1</OrderBy>"), "<Status>-50074</Status>");
	}

	@Test
	void aFolderWithoutALocationIsListedWithZero() throws Exception
	{
		sql("UPDATE PDBFolder SET Location = NULL WHERE FolderIndex = 12");
		assertHas(call("NGOGetFolderList", SESSION + "<FolderIndex>0</FolderIndex>"), "<FolderName>Archive</FolderName>", "<Location>0</Location>");
	}

	@Test
	void foldersArePagedByTheirRevisedTimeAtNoon() throws Exception
	{
		sql("UPDATE PDBFolder SET RevisedDateTime = '2026-03-02 12:30:00' WHERE FolderIndex = 10;"
			+ "UPDATE PDBFolder SET RevisedDateTime = '2026-03-02 12:40:00' WHERE FolderIndex = 12");
		String next = call("NGOGetFolderListExt", SESSION + "<FolderIndex>0</FolderIndex><OrderBy>4</OrderBy><PreviousIndex>10</PreviousIndex>"
			+ "<LastSortField>2026-03-02 12:30:00</LastSortField>");
		assertHas(next, "<FolderName>Archive</FolderName>", "<NoOfRecordsFetched>1</NoOfRecordsFetched>");
		assertFalse(next.contains("<FolderName>Bills</FolderName>"), next);
	}

	@Test
	void aFolderWithoutALocationIsReadWithZero() throws Exception
	{
		sql("UPDATE PDBFolder SET Location = NULL WHERE FolderIndex = 12");
		assertHas(call("NGOGetFolderProperty", SESSION + "<FolderIndex>12</FolderIndex>"), "<FolderName>Archive</FolderName>", "<Location>0</Location>");
	}

	@Test
	void foldersAreFoundByNameAndPath() throws Exception
	{
		sql("UPDATE PDBFolder SET ImageVolumeIndex = 4 WHERE FolderIndex = 11");
		assertHas(call("NGOGetFolderIdForName", SESSION + "<ParentFolderIndex>10</ParentFolderIndex><FolderName>Paid</FolderName>"),
			"<FolderIndex>11</FolderIndex>");
		assertHas(call("NGOIsFolderExist", SESSION + "<ParentId>0</ParentId><FolderName>Arch*</FolderName>"), "<Status>0</Status><FolderIndex>12</FolderIndex>");
		assertHas(call("NGOGetVolumeIdForPath", SESSION + "<RootFolderPath>Bills/Paid</RootFolderPath>"), "<ImageVolumeIndex>4</ImageVolumeIndex>");
		assertHas(call("NGOGetFolderIdForName", SESSION + "<FolderName>Paid</FolderName>"), "<Status>-50074</Status>");
		assertHas(call("NGOIsFolderExist", SESSION + "<FolderIndex>11</FolderIndex><ParentId>0</ParentId>"), "<Status>-50074</Status>");
		assertHas(call("NGOGetVolumeIdForPath", SESSION + "<RootFolderPath>Bills/March</RootFolderPath>"), "<Status>-50074</Status>");
	}

	@Test
	void folderPropertiesOwnersAndVolumesAreChanged() throws Exception
	{
		assertHas(call("NGOChangeFolderProperty", SESSION + "<FolderIndex>11</FolderIndex><FolderName>Settled</FolderName><Comment>done</Comment>"
			+ "<Owner>clerk</Owner><DataDefName>Invoice</DataDefName><Field><IndexId>2</IndexId><IndexType>S</IndexType><IndexValue>Acme</IndexValue>"
			+ "</Field><GlobalIndexes><Field><IndexId>1</IndexId><IndexType>I</IndexType><IndexValue>42</IndexValue></Field></GlobalIndexes>"),
			"<Status>0</Status>", "<FolderName>Settled</FolderName>", "<Comment>done</Comment>", "<Owner>clerk</Owner>",
			"<DataDefName>Invoice</DataDefName>", "<IndexName>Vendor</IndexName>");
		assertEquals("F,11,Acme;", query("SELECT * FROM DDT_3"));
		assertEquals("F,11,1,42;", query("SELECT * FROM PDBGlobalIndexValue"));
		assertHas(call("NGOChangeFolderProperty", SESSION + "<FolderIndex>11</FolderIndex><GlobalIndexes><Field><IndexId>-1</IndexId></Field>"
			+ "</GlobalIndexes>"), "<Status>0</Status>");
		assertEquals("", query("SELECT * FROM PDBGlobalIndexValue"));
		assertHas(call("NGOChangeFolderProperty", SESSION + "<FolderIndex>11</FolderIndex><Owner>nobody</Owner>"), "<Status>-50003</Status>");
		assertHas(call("NGOChangeFolderProperty", SESSION + "<FolderIndex>12</FolderIndex><FolderName>Bills</FolderName>"), "<Status>-50124</Status>");
		assertHas(call("NGOChangeFolderProperty", CLERK + "<FolderIndex>10</FolderIndex><Comment>mine</Comment>"), "<Status>-50002</Status>");

		assertHas(call("NGOChangeFolderOwner", SESSION + "<FolderIndex>10</FolderIndex><NewOwner>5</NewOwner><OwnerInheritance>Y</OwnerInheritance>"
			+ "<OldOwner>1</OldOwner>"), "<Status>0</Status>");
		assertEquals("10,5;11,5;12,5;100,5;", query("SELECT FolderIndex, Owner FROM PDBFolder WHERE FolderIndex > 0 UNION ALL"
			+ " SELECT DocumentIndex, Owner FROM PDBDocument WHERE DocumentIndex = 100 ORDER BY 1"));
		assertHas(call("NGOChangeFolderOwner", SESSION + "<FolderIndex>10</FolderIndex><NewOwner>9</NewOwner>"), "<Status>-50003</Status>");

		sql("UPDATE PDBFolder SET ImageVolumeIndex = 1 WHERE FolderIndex IN (10, 11)");
		assertHas(call("NGOChangeFolderVolume", SESSION + "<OldImageVolIndex>1</OldImageVolIndex><NewImageVolIndex>2</NewImageVolIndex>"
			+ "<RunAsJob>Y</RunAsJob>"), "<Status>0</Status>");
		assertEquals("10,2;11,2;", query("SELECT FolderIndex, ImageVolumeIndex FROM PDBFolder WHERE ImageVolumeIndex IS NOT NULL ORDER BY 1"));
		assertHas(call("NGOCanDeleteVolume", SESSION + "<VolumeIndex>2</VolumeIndex>"), "<DeleteVolumeFlag>N</DeleteVolumeFlag>");
		assertHas(call("NGOCanDeleteVolume", SESSION + "<VolumeIndex>7</VolumeIndex>"), "<DeleteVolumeFlag>Y</DeleteVolumeFlag>");
		assertHas(call("NGOChangeFolderVolume", CLERK + "<OldImageVolIndex>2</OldImageVolIndex><NewImageVolIndex>3</NewImageVolIndex>"
			+ "<RunAsJob>Y</RunAsJob>"), "<Status>-50002</Status>");
		assertHas(call("NGOChangeFolderVolume", CLERK + "<OldImageVolIndex>2</OldImageVolIndex><NewImageVolIndex>3</NewImageVolIndex>"
			+ "<RunAsJob>N</RunAsJob>"), "<Status>-50002</Status>");
		assertEquals("10,2;11,2;", query("SELECT FolderIndex, ImageVolumeIndex FROM PDBFolder WHERE ImageVolumeIndex IS NOT NULL ORDER BY 1"));
	}

	/** The scheduler's bulk-job service sends no session: each queued operation runs as the user who queued it. */
	@Test
	void queuedBulkOperationsAreCarriedOut() throws Exception
	{
		sql("INSERT INTO PDBUser (UserIndex, UserName) VALUES (6, 'leaver'); UPDATE PDBFolder SET ImageVolumeIndex = 1 WHERE FolderIndex = 11;"
			+ "INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner) VALUES (13, 0, 'Leaver', 6);"
			+ "INSERT INTO PDBBulkOperationInfo (LoginUserIndex, OperationType, Criteria, ObjectIndex) VALUES"
			+ " (1, 3, 'FolderIndex=10,NewOwner=5,OldOwner=1,OwnerInheritanceFlag=Y', 10), (1, 3, 'FolderIndex=12,NewOwner=9,OldOwner=5,"
			+ "OwnerInheritanceFlag=N', 12), (1, 2, '2', 1), (1, 1, 'TransferSysDocsFlag=Y,NameLength=1,SuperiorFlag=U,Superior=5', 6)");
		assertHas(call("NGOExecuteBulkOperation", "<CabinetName>" + DB + "</CabinetName><Duration>60</Duration>"), "<Status>0</Status>");
		assertEquals("10,5,null;11,5,2;12,5,null;13,5,null;", query("SELECT FolderIndex, Owner, ImageVolumeIndex FROM PDBFolder WHERE FolderIndex > 0 ORDER BY 1"));
		assertEquals("0;0;0;", query("SELECT count(*) FROM PDBUser WHERE UserIndex = 6 UNION ALL SELECT count(*) FROM PDBBulkOperationInfo"
			+ " UNION ALL SELECT count(*) FROM PDBSchedJob"));
	}

	@Test
	void aQueuedUserDeletionWithoutTheTransferFlagIsCarriedOut() throws Exception
	{
		sql("INSERT INTO PDBUser (UserIndex, UserName) VALUES (7, 'mover');"
			+ "INSERT INTO PDBBulkOperationInfo (LoginUserIndex, OperationType, Criteria, ObjectIndex) VALUES (1, 1, 'NameLength=1,SuperiorFlag=U,Superior=5', 7)");
		assertHas(call("NGOExecuteBulkOperation", "<CabinetName>" + DB + "</CabinetName><Duration>60</Duration>"), "<Status>0</Status>");
		assertEquals("0;0;", query("SELECT count(*) FROM PDBUser WHERE UserIndex = 7 UNION ALL SELECT count(*) FROM PDBBulkOperationInfo"));
	}

	@Test
	void aFolderAddedWithABadUserDBIdGetsItsOwnCode() throws Exception
	{
		assertHas(call("NGOAddFolder", "<CabinetName>" + DB + "</CabinetName><UserDBId>x</UserDBId><ParentFolderIndex>0</ParentFolderIndex>"
			+ "<FolderName>New</FolderName>"), "<Status>-1012</Status>");
	}

	@Test
	void foldersAreCopiedWithWhatTheyHoldAndMoved() throws Exception
	{
		String copy = call("NGOCopyFolder", SESSION + "<FolderIndex>10</FolderIndex><DestFolderIndex>12</DestFolderIndex>");
		assertHas(copy, "<Status>0</Status>", "<ParentFolderIndex>12</ParentFolderIndex><FolderName>Bills</FolderName>",
			"<NoOfSubFolders>1</NoOfSubFolders><NoOfDocuments>2</NoOfDocuments>");
		assertEquals("Bills,inv-1;Bills,inv-2;Paid,memo;", query("SELECT F.Name, D.Name FROM PDBDocument D JOIN PDBFolder F"
			+ " ON F.FolderIndex = D.ParentFolderIndex WHERE F.FolderIndex NOT IN (10, 11) ORDER BY 1, 2"));
		assertHas(call("NGOCopyFolder", SESSION + "<FolderIndex>10</FolderIndex><DestFolderIndex>12</DestFolderIndex>"), "<Status>-50124</Status>");
		assertHas(call("NGOCopyFolder", SESSION + "<FolderIndex>10</FolderIndex><DestFolderIndex>11</DestFolderIndex>"), "<Status>-50074</Status>");

		assertHas(call("NGOMoveFolder", SESSION + "<FolderIndex>11</FolderIndex><DestFolderIndex>0</DestFolderIndex>"), "<Status>0</Status>",
			"<FolderIndex>11</FolderIndex><ParentFolderIndex>0</ParentFolderIndex>", "</Folder>");
		assertHas(call("NGOMoveFolder", CLERK + "<FolderIndex>12</FolderIndex><DestFolderIndex>11</DestFolderIndex>"), "<Status>-50002</Status>");
	}

	@Test
	void documentsAreOrderedCheckedOutAndCheckedIn() throws Exception
	{
		String order = call("NGOChangeDocumentOrder", SESSION + "<FolderIndex>10</FolderIndex><DocumentIndex>100</DocumentIndex><DocOrderNo>9"
			+ "</DocOrderNo><DocumentIndex>101</DocumentIndex><DocOrderNo>1</DocOrderNo>");
		assertTrue(order.matches("(?s).*<DocumentIndex>101</DocumentIndex>.*<DocOrderNo>1</DocOrderNo>.*<DocumentIndex>100</DocumentIndex>.*"
			+ "<DocOrderNo>9</DocOrderNo>.*"), order);
		assertHas(call("NGOChangeDocumentOrder", CLERK + "<FolderIndex>10</FolderIndex>"), "<Status>-50002</Status>");

		String out = call("NGOCheckinCheckoutExt", SESSION + "<CheckInOutFlag>Y</CheckInOutFlag><Document><DocumentIndex>100</DocumentIndex>"
			+ "</Document><Document><DocumentIndex>99</DocumentIndex></Document>");
		assertHas(out, "<DocumentIndex>100</DocumentIndex>", "<CheckoutStatus>Y</CheckoutStatus>",
			"<FailedDocument>\n<DocumentIndex>99</DocumentIndex><Status>-50074</Status>");
		assertHas(call("NGOCheckinCheckoutExt", SESSION + "<CheckInOutFlag>N</CheckInOutFlag><DocumentIndex>100</DocumentIndex><ISIndex>55#2"
			+ "</ISIndex><MajorVersion>Y</MajorVersion><VersionComment>signed</VersionComment><NoOfPages>3</NoOfPages>"), "<VersionNumber>2.00",
			"<VersionComment>signed</VersionComment>", "<ISIndex>55#2</ISIndex><NoOfPages>3</NoOfPages>", "<CheckoutStatus>N</CheckoutStatus>");
		sql("UPDATE PDBDocument SET CheckOutStatus = 'Y', CheckOutByUser = 5 WHERE DocumentIndex = 101");
		assertHas(call("NGOCheckinCheckoutExt", SESSION + "<CheckInOutFlag>N</CheckInOutFlag><DocumentIndex>101</DocumentIndex>"),
			"<DocumentIndex>101</DocumentIndex><Status>-50026</Status>");
	}

	@Test
	void aRefusedOrderHasOneStatusAndABadUserDBIdItsOwnCode() throws Exception
	{
		String refused = call("NGOChangeDocumentOrder", CLERK + "<FolderIndex>10</FolderIndex>");
		assertTrue(refused.contains("<Status>-50002</Status><Error>") && refused.indexOf("<Status>") == refused.lastIndexOf("<Status>"), refused);
		assertHas(call("NGOChangeDocumentOrder", "<CabinetName>" + DB + "</CabinetName><UserDBId>x</UserDBId><FolderIndex>10</FolderIndex>"),
			"<Status>-1012</Status>");
	}

	@Test
	void aCheckOutThatFailsKeepsItsOwnCode() throws Exception
	{
		assertHas(call("NGOCheckinCheckoutExt", SESSION + "<CheckInOutFlag>Y</CheckInOutFlag><DocumentIndex>100</DocumentIndex>"
			+ "<LimitCount>ten</LimitCount>"), "<Status>-1012</Status>");
	}

	@Test
	void aPostWithABadUserIndexGetsItsOwnCode() throws Exception
	{
		assertHas(call("NGOPostDocument", SESSION + "<UserIndex>five</UserIndex><DocumentIndex>100</DocumentIndex>"), "<Status>-1012</Status>");
	}

	@Test
	void documentsAreListedInAnyOrderAndForTheDocumentsOneLinksTo() throws Exception
	{
		assertHas(call("NGOGetDocumentListExt", SESSION + "<FolderIndex>10</FolderIndex><OrderBy>7</OrderBy>"), "<Status>0</Status>",
			"<DocumentName>inv-1</DocumentName>", "<DocumentName>inv-2</DocumentName>");
		sql("DELETE FROM PDBDocIdGlobalIndex; INSERT INTO PDBDocIdGlobalIndex VALUES ('D', 100, 101), ('D', 100, 102)");
		assertHas(call("NGOGetDocumentListExt", SESSION + "<DocumentIndex>100</DocumentIndex><OrderBy>20</OrderBy>"
			+ "<NoOfReferenceToFetch>5</NoOfReferenceToFetch>"), "<Status>0</Status>", "<DocumentName>inv-2</DocumentName>",
			"<DocumentName>memo</DocumentName>");
	}

	@Test
	void theNextDocumentForAThumbNailKeepsTheErrorOfItsRequest() throws Exception
	{
		assertHas(call("NGOGetNextThumbNailDoc", SESSION + "<FoldDocIndex>10</FoldDocIndex>"), "<Status>0</Status>",
			"<DocumentIndex>100</DocumentIndex>");
		assertHas(call("NGOGetNextThumbNailDoc", SESSION + "<FoldDocIndex>ten</FoldDocIndex>"), "<Status>-1012</Status>");
	}

	@Test
	void documentsAreCopiedMovedPostedAndDeleted() throws Exception
	{
		assertHas(call("NGOCopyDocument", SESSION + "<DocumentIndex>100</DocumentIndex><DestFolderIndex>12</DestFolderIndex>"),
			"<Status>0</Status><Document>\n<ParentFolderIndex>12</ParentFolderIndex>", "<DocumentName>inv-1</DocumentName>", "<ISIndex>5#1#</ISIndex>");
		assertHas(call("NGOCopyDocument", SESSION + "<DocumentIndex>100</DocumentIndex><DestFolderIndex>12</DestFolderIndex>"), "<Status>-50033</Status>");
		String copies = call("NGOCopyDocumentExt", SESSION + "<DestFolderIndex>12</DestFolderIndex><Document><DocumentIndex>100</DocumentIndex>"
			+ "<ParentFolderIndex>10</ParentFolderIndex></Document><Document><DocumentIndex>101</DocumentIndex><ParentFolderIndex>10"
			+ "</ParentFolderIndex></Document>");
		assertHas(copies, "<DocumentName>inv-2</DocumentName>", "<OriginalDocumentIndex>101</OriginalDocumentIndex>",
			"<DocumentIndex>100</DocumentIndex><Status>-50033</Status>");

		assertHas(call("NGOMoveDocumentExt", SESSION + "<DestFolderIndex>11</DestFolderIndex><Document><DocumentIndex>101</DocumentIndex>"
			+ "<ParentFolderIndex>10</ParentFolderIndex></Document><Document><DocumentIndex>101</DocumentIndex><ParentFolderIndex>10"
			+ "</ParentFolderIndex></Document>"), "<ParentFolderIndex>11</ParentFolderIndex><DocOrderNo>101</DocOrderNo><DocumentIndex>101</DocumentIndex>",
			"<DocumentIndex>101</DocumentIndex><StatusCode>-50074</StatusCode>");

		assertHas(call("NGOPostDocument", SESSION + "<UserIndex>5</UserIndex><DocumentIndex>100</DocumentIndex>"), "<Status>-50074</Status>");
		sql("UPDATE PDBUser SET InboxFolderIndex = 12 WHERE UserIndex = 5");
		assertHas(call("NGOPostDocument", SESSION + "<UserIndex>5</UserIndex><DocumentIndex>102</DocumentIndex>"), "<Status>0</Status>");
		assertEquals("memo,5;", query("SELECT Name, Owner FROM PDBDocument WHERE ParentFolderIndex = 12 AND Name = 'memo'"));

		sql("UPDATE PDBDocument SET DocumentLock = 'Y', LockByUser = '5#5555', LockMessage = 'editing' WHERE DocumentIndex = 100");
		assertHas(call("NGODeleteDocument", SESSION + "<DocumentIndex>100</DocumentIndex>"), "<Status>-50021</Status>",
			"<LockByUser>clerk</LockByUser><LockMessage>editing</LockMessage>");
		assertHas(call("NGODeleteDocument", SESSION + "<DocumentIndex>102</DocumentIndex><ParentFolderIndex>11</ParentFolderIndex>"),
			"<Status>0</Status><DocumentSize>50</DocumentSize><ISIndex>7#1#</ISIndex>");
		String deleted = call("NGODeleteDocumentExt", SESSION + "<Document><DocumentIndex>100</DocumentIndex></Document><Document>"
			+ "<DocumentIndex>101</DocumentIndex></Document>");
		assertHas(deleted, "<DocumentSize>200</DocumentSize><ISIndexes><ISIndex>6#1#</ISIndex></ISIndexes>",
			"<DocumentIndex>100</DocumentIndex><StatusCode>-50021</StatusCode>", "</NGODeleteDocumentExt_Output>");
		assertEquals("100;", query("SELECT DocumentIndex FROM PDBDocument WHERE DocumentIndex IN (100, 101, 102)"));
	}

	@Test
	void copiesOfADocumentWithoutFlagsAreWellFormedXml() throws Exception
	{
		String copies = call("NGOCopyDocumentExt", SESSION + "<DestFolderIndex>12</DestFolderIndex><Document><DocumentIndex>100</DocumentIndex>"
			+ "<ParentFolderIndex>10</ParentFolderIndex></Document>");
		assertHas(copies, "<VersionFlag>0</VersionFlag>", "<EnableLog>0</EnableLog>", "<DocStatus>0</DocStatus>", "<FinalizedFlag>0</FinalizedFlag>");
		assertFalse(copies.contains("\u0000"), copies);
		String copy = call("NGOCopyDocument", SESSION + "<DocumentIndex>100</DocumentIndex><DestFolderIndex>11</DestFolderIndex>");
		assertHas(copy, "<VersionFlag>0</VersionFlag>", "<EnableLog>0</EnableLog>", "<DocStatus>0</DocStatus>", "<FinalizedFlag>0</FinalizedFlag>");
		assertFalse(copy.contains("\u0000"), copy);
	}

	@Test
	void aFolderIsDeletedWithTheDocumentsInIt() throws Exception
	{
		sql("UPDATE PDBDocument SET DocumentLock = 'Y', LockByUser = '5#5555' WHERE DocumentIndex = 102");
		assertHas(call("NGODeleteFolder", SESSION + "<FolderIndex>10</FolderIndex>"), "<Status>-50021</Status>");
		sql("UPDATE PDBDocument SET DocumentLock = 'N' WHERE DocumentIndex = 102");
		assertHas(call("NGODeleteFolder", SESSION + "<FolderIndex>10</FolderIndex>"), "<Status>0</Status>", "<NoOfDeletedDocuments>3"
			+ "</NoOfDeletedDocuments><TotalDocumentSize>550</TotalDocumentSize><ISIndexes><ISIndex>5#1#</ISIndex><ISIndex>6#1#</ISIndex>"
			+ "<ISIndex>7#1#</ISIndex></ISIndexes>");
		assertEquals("12;", query("SELECT FolderIndex FROM PDBFolder WHERE FolderIndex > 0 UNION ALL SELECT DocumentIndex FROM PDBDocument"));
	}

	@Test
	void aDocumentIsAddedWithoutACreatingApplication() throws Exception
	{
		assertHas(call("NGOAddDocument", SESSION + "<ParentFolderIndex>12</ParentFolderIndex><DocumentName>note</DocumentName><CreatedByApp>0"
			+ "</CreatedByApp><ISIndex>8#1#</ISIndex>"), "<Status>0</Status>", "<DocumentName>note</DocumentName>", "<ODMADocumentIndex></ODMADocumentIndex>");
		assertEquals("note;", query("SELECT Name FROM PDBDocument WHERE ParentFolderIndex = 12"));
	}

	@Test
	void aDocumentIsRenamedUnlessTheNameIsInUse() throws Exception
	{
		assertHas(call("NGOChangeDocumentProperty", SESSION + "<DocumentIndex>100</DocumentIndex><DocumentName>Lease 2026</DocumentName>"
			+ "<Comment>renewed</Comment>"), "<Status>0</Status>");
		assertHas(call("NGOGetDocumentProperty", SESSION + "<DocumentIndex>100</DocumentIndex>"), "<DocumentName>Lease 2026</DocumentName>",
			"<Comment>renewed</Comment>");
		assertHas(call("NGOChangeDocumentProperty", SESSION + "<DocumentIndex>101</DocumentIndex><DocumentName>Lease 2026</DocumentName>"),
			"<Status>-50033</Status>");
		call("NGOChangeDocumentProperty", SESSION + "<DocumentIndex>101</DocumentIndex><DocumentName>Lease 2026</DocumentName>"
			+ "<DuplicateName>Y</DuplicateName>");
		assertEquals("Lease 2026;Lease 2026;", query("SELECT Name FROM PDBDocument WHERE DocumentIndex IN (100, 101)"));
	}

	@Test
	void aDocumentIsChangedOutsideATransactionAndItsGlobalIndexesAreReturned() throws Exception
	{
		sql("INSERT INTO PDBIntGlobalIndex VALUES (1, 100, 'D', 42)");
		try
		{
			assertHas(call("NGOChangeDocumentProperty", SESSION + "<DocumentIndex>100</DocumentIndex><Comment>filed</Comment>"
				+ "<TransactionRequired>N</TransactionRequired>"), "<Status>0</Status>", "<IndexId>1</IndexId><IndexName>Amount</IndexName>"
				+ "<IndexType>I</IndexType><IndexLength>4</IndexLength><IndexFlag>G</IndexFlag><IndexValue>42</IndexValue>");
			assertEquals("filed;", query("SELECT Comment FROM PDBDocument WHERE DocumentIndex = 100"));
		}
		finally
		{
			sql("DELETE FROM PDBIntGlobalIndex");
		}
	}

	@Test
	void documentsAreUploadedAndBulkLoadedAndTheirPropertiesRead() throws Exception
	{
		assertHas(call("NGOMultiDocUpload", SESSION + "<Folders><Folder><FolderIndex>11</FolderIndex><Document><DocumentName>scan-1</DocumentName>"
			+ "<ISIndex>20#1</ISIndex><NoOfPages>3</NoOfPages></Document></Folder><Folder><FolderIndex>12</FolderIndex><Document><DocumentName>"
			+ "scan-2</DocumentName></Document></Folder></Folders>"), "<DocumentName>scan-1</DocumentName><ParentFolderIndex>11</ParentFolderIndex>"
			+ "<ParentFolderName>Paid</ParentFolderName>", "<DocumentName>scan-2</DocumentName>", "<Status>0</Status>");
		assertEquals("scan-1,20,1,3;scan-2,null,null,1;", query("SELECT Name, ImageIndex, VolumeId, NoOfPages FROM PDBDocument WHERE Name LIKE 'scan%' ORDER BY 1"));
		assertHas(call("NGOMultiDocUpload", SESSION + "<Folders><Folder><FolderIndex>11</FolderIndex><Document><DocumentName>memo</DocumentName>"
			+ "</Document></Folder></Folders>"), "<Status>-50033</Status>");

		String loaded = call("NGOBlkLoad", SESSION + "<RootFolderPath>Bills</RootFolderPath><FolderName>2026</FolderName><DocumentName>bill-7</DocumentName>"
			+ "<DataClassDoc>Invoice</DataClassDoc><DocDataDefinition><DocField><DocIndexId>0</DocIndexId><DocIndexName>Vendor</DocIndexName>"
			+ "<DocIndexValue>Acme</DocIndexValue><DocIndexType>S</DocIndexType></DocField></DocDataDefinition><Imageindex>70</Imageindex>"
			+ "<VolumeIndex>3</VolumeIndex><DocSize>2048</DocSize>");
		assertHas(loaded, "<Status>0</Status><ImageIndex>70</ImageIndex>", "<DocumentName>bill-7</DocumentName>");
		String document = loaded.replaceAll("(?s).*<DocumentIndex>(\\d+)</DocumentIndex>.*", "$1");
		assertHas(call("NGOBlkLoad", SESSION + "<RootFolderPath>Bills</RootFolderPath><FolderName>2026</FolderName><DocumentName>bill-7</DocumentName>"),
			"<Status>-50033</Status>");
		assertHas(call("NGOBlkLoad", SESSION + "<RootFolderPath>Nowhere</RootFolderPath><DocumentName>x</DocumentName>"), "<Status>-50074</Status>");

		assertHas(call("NGOGetDocumentProperty", SESSION + "<DocumentIndex>" + document + "</DocumentIndex><DataAlsoFlag>Y</DataAlsoFlag>"),
			"<Status>0</Status>", "<DocumentName>bill-7</DocumentName>", "<Owner>Supervisor</Owner>", "<ISIndex>70#3#</ISIndex>",
			"<DocumentSize>2048</DocumentSize>", "<DataDefName>Invoice</DataDefName>", "<IndexName>Vendor</IndexName>", "<IndexValue>Acme</IndexValue>");
		assertFalse(call("NGOGetDocumentProperty", SESSION + "<DocumentIndex>" + document + "</DocumentIndex>").contains("<IndexValue>"));
		assertHas(call("NGOGetDocumentProperty", CLERK + "<DocumentIndex>" + document + "</DocumentIndex>"), "<Status>-50002</Status>");
		assertHas(call("NGOGetDocumentProperty", SESSION + "<DocumentIndex>99</DocumentIndex>"), "<Status>-50074</Status>");

		sql("UPDATE PDBDocument SET DocStatus = 'A' WHERE DocumentIndex IN (100, 102)");
		assertHas(call("NGOGetDocStatusCount", SESSION + "<FolderIndex>10</FolderIndex><DocStatus>A</DocStatus>"), "<Count>1</Count>");
		assertHas(call("NGOGetDocStatusCount", SESSION + "<DocStatus>A</DocStatus>"), "<Count>2</Count>");
	}

	@Test
	void aBulkLoadWithABadUserDBIdGetsItsOwnCode() throws Exception
	{
		assertHas(call("NGOBlkLoad", "<CabinetName>" + DB + "</CabinetName><UserDBId>x</UserDBId><RootFolderPath>Bills</RootFolderPath>"
			+ "<DocumentName>x</DocumentName>"), "<Status>-1012</Status>");
	}

	@Test
	void aBatchIsPreparedForFoldersTheUserMaySee() throws Exception
	{
		String ff = JTSConstant.Char255;
		sql("UPDATE PDBFolder SET ImageVolumeIndex = 3, DataDefinitionIndex = 3 WHERE FolderIndex = 11;"
			+ "INSERT INTO ISSite (SiteId, SiteName, SiteAddress, PortId) VALUES (1, 'Main', '127.0.0.1', 3333) ON CONFLICT DO NOTHING;"
			+ "INSERT INTO ISVolume (VolumeId, VolumeName, HomeSite, VolBlockSize, ReplicateType) VALUES (3, 'Scans', 1, 10, 'N') ON CONFLICT DO NOTHING;"
			+ "INSERT INTO ISVolumeSite (VolumeId, SiteId, DefVolumePath) VALUES (3, 1, 'scans') ON CONFLICT DO NOTHING");
		assertHas(call("NGOPrepareBatch", SESSION + "<DataDefNameList>'Invoice'</DataDefNameList><Folders><Folder>11</Folder></Folders>"), "<DataDefinition>3" + ff + "Invoice" + ff + "2" + ff + "Vendor" + ff + "S" + ff + "</DataDefinition>",
			"<Site>1" + ff + "Main" + ff + "3" + ff + "Scans" + ff + "</Site>", "<Folder>11" + ff + "10" + ff + "Paid" + ff + "Supervisor" + ff + "3"
			+ ff + "3" + ff + "1111111" + ff + "0" + ff + "1" + ff + "</Folder>", "<Status>0</Status>");
		assertHas(call("NGOPrepareBatch", CLERK + "<Folders><Folder>11</Folder></Folders>"), "<Status>-50002</Status>");
		assertHas(call("NGOPrepareBatch", SESSION + "<Folders><Folder>99</Folder></Folders>"), "<Status>-50074</Status>");
	}

	/** Takes PRTCheckUser1's third field (the session's main group, 0 for none), which NGOGetDocumentListExt reads. */
	@Test
	void documentsAreListedWithTheFoldersFiledInTheFolder() throws Exception
	{
		sql("INSERT INTO PDBFolderContent (ParentFolderIndex, FolderIndex, FiledBy) VALUES (10, 12, 1); UPDATE PDBCabinet SET SecurityLevel = 2;"
			+ "INSERT INTO PDBRights VALUES ('F', 10, 'U', 5, '0100000'); UPDATE PDBDocument SET AccessType = 'P' WHERE DocumentIndex = 100");
		try
		{
			String list = call("NGOGetDocumentListExt", SESSION + "<FolderIndex>10</FolderIndex><OrderBy>2</OrderBy><NoOfRecordsToFetch>1</NoOfRecordsToFetch>"
				+ "<NoOfReferenceToFetch>5</NoOfReferenceToFetch>");
			assertHas(list, "<Status>0</Status>", "<DocumentName>inv-1</DocumentName>", "<NoOfRecordsFetched>1</NoOfRecordsFetched>"
				+ "<TotalNoOfRecords>2</TotalNoOfRecords>", "<NoOfReferenceFetched>1</NoOfReferenceFetched>", "<FolderIndex>12</FolderIndex>"
				+ "<FolderName>Archive</FolderName>", "<Rights>1111111</Rights>");
			String clerk = call("NGOGetDocumentListExt", CLERK + "<FolderIndex>10</FolderIndex><OrderBy>1</OrderBy>");
			assertHas(clerk, "<DocumentName>inv-2</DocumentName>", "<LoginUserRights>0100000</LoginUserRights>");
			assertFalse(clerk.contains("inv-1"), clerk);
			assertHas(call("NGOGetDocumentListExt", CLERK + "<FolderIndex>11</FolderIndex><OrderBy>1</OrderBy>"), "<Status>-50018</Status>");
		}
		finally
		{
			sql("UPDATE PDBCabinet SET SecurityLevel = 0");
		}
	}
}
