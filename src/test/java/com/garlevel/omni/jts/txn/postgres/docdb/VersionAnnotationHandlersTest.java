/*
 * Drives the postgres document handlers end to end. Each test builds its rows with sql or query,
 * sends an XML request through call to the transaction server that start launches once, and checks
 * both the answer text and, where needed, the tables behind it. The database and server are shared
 * by the whole class, so each test makes its own document and mostly addresses it by index; tests
 * that look rows up by name use a name no other test gives. Because call checks the Option_Output
 * framing of every answer, the tests match only inner elements. Version numbers are sent in
 * several spellings (12, 12.0, 13., 1.1) to check that each spelling names the same stored
 * version.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garlevel.MailViewer.CabinetHandlers;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The postgres handlers of document versions, annotation groups, attachments, note links, references, page data
 * and thumbnails, through the transaction server on a cabinet made from cabinet.sql. Sessions made directly:
 * 4321 the supervisor, 4322 a clerk (no rights on the supervisor's documents), 4323 a second supervisor.
 */
class VersionAnnotationHandlersTest extends CabinetHandlers
{
	/**
	 * Used both for WebContext.database and as CabinetName in every request, so the server works
	 * on the cabinet that the setup rows went into.
	 */
	static final String DB = "cab_d_handlers";

	/**
	 * Runs once for the class, so the users, sessions and server it makes are shared, and no test
	 * should rely on rows that another test makes.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		con = WebContext.database(DB);
		// User 1 comes with the cabinet and is named Supervisor in the answers; users 2 and 3 are
		// added here. Each PDBConnection row ties one session number to a user, which is how
		// UserDBId in call picks the acting user.
		sql("INSERT INTO PDBUser (UserIndex, UserName) VALUES (2, 'clerk'), (3, 'boss'); INSERT INTO PDBGroupMember VALUES (2, 3);"
			+ "INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (4321, 1, 'client'), (4322, 2, 'client'), (4323, 3, 'client')");
		// Starts the transaction server for this cabinet on port 24300 before any test sends to
		// it.
		serve(DB, 24300);
	}

	/** A document of the supervisor in the root folder, on image 12 of volume 3. */
	static String document(String name) throws Exception
	{
		// Owner 1 and parent folder 0 make the supervisor own the document in the root folder.
		// RETURNING hands back the new DocumentIndex, and replace strips the ';' that query puts
		// after each row (compare expected values like "2.10,12;"), which leaves the bare number.
		return query("INSERT INTO PDBDocument (Name, ParentFolderIndex, Owner, ImageIndex, VolumeId) VALUES ('" + name + "', 0, 1, 12, 3)"
			+ " RETURNING DocumentIndex").replace(";", "");
	}

	/**
	 * Puts Option, CabinetName and UserDBId ahead of the body inside the Option_Input envelope and
	 * sends it. The test fails unless the first answer starts with the XML declaration plus the
	 * Option_Output tag and ends with its closing tag; the full answer is the failure message and
	 * is returned for content checks.
	 */
	static String call(int session, String option, String body) throws Exception
	{
		String answer = CabinetServer.send(port, "<" + option + "_Input><Option>" + option + "</Option><CabinetName>" + DB
			+ "</CabinetName><UserDBId>" + session + "</UserDBId>" + body + "</" + option + "_Input>")[0];
		assertTrue(answer.startsWith("<?xml version=\"1.0\"?><" + option + "_Output>") && answer.endsWith("</" + option + "_Output>"), answer);
		return answer;
	}

	/**
	 * Uses the supervisor's session 4321, so that rights and locks do not get in the way of most
	 * calls.
	 */
	static String call(String option, String body) throws Exception
	{
		return call(4321, option, body);
	}

	@Test
	void versionsAreMadeListedCommentedRestoredAndDeleted() throws Exception
	{
		String doc = "<DocumentIndex>" + document("Versioned") + "</DocumentIndex>";
		// Without MajorVersion, the answer numbers the new version 1.1.
		assertTrue(call("NGOCreateDocumentVersion", doc + "<VersionComment>draft</VersionComment>").contains("<DocumentVersionNo>1.1</DocumentVersionNo>"));
		// Switching the image to 14 lets the next version's ISIndex be told apart from the first,
		// and it comes back as image#volume#, "14#3#".
		sql("UPDATE PDBDocument SET ImageIndex = 14 WHERE Name = 'Versioned'");
		assertTrue(call("NGOCreateDocumentVersion", doc + "<MajorVersion>Y</MajorVersion>").contains("<ISIndex>14#3#</ISIndex>"));
		// Only the comment of the stored 1.1 changes; the list below reads the new comment back
		// under the same number.
		assertTrue(call("NGOModifyDocumentVersion", doc + "<VersionNo>1.1</VersionNo><VersionComment>second draft</VersionComment>")
			.contains("<Status>0</Status>"));

		// Starting at 1.1 and fetching one record returns just that version, while
		// TotalNoOfRecords still counts both stored versions.
		String list = call("NGOGetVersionList", doc + "<StartVersion>1.1</StartVersion><NoOfRecordsToFetch>1</NoOfRecordsToFetch>");
		assertTrue(list.contains("<VersionNo>1.1</VersionNo><VersionComment>second draft</VersionComment>") && list.contains("<ISIndex>14#3#</ISIndex>")
			&& list.contains("<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>2</TotalNoOfRecords>"), list);

		// Making 1.0 the latest gives the document the new number 2.10 and puts version 1.0's
		// image 12 back into PDBDocument in place of 14, which the query checks directly.
		assertTrue(call("NGOSetAsLatestVersion", doc + "<VersionNo>1.0</VersionNo>").contains("<VersionNo>2.10</VersionNo><DocumentName>Versioned"));
		assertEquals("2.10,12;", query("SELECT VersionNumber, ImageIndex FROM PDBDocument WHERE Name = 'Versioned'"));
		// With DeleteOlder Y, the answer lists the freed image#volume pairs, here 14#3 followed by
		// a comma.
		String deleted = call("NGODeleteDocumentVersion", doc + "<VersionNo>2.0</VersionNo><DeleteOlder>Y</DeleteOlder>");
		assertTrue(deleted.contains("<Status>0</Status><ImageVolumeIndex>14#3,</ImageVolumeIndex><"), deleted);
		// No version 2.1 was ever made, so the answer carries -50074 instead of 0.
		assertTrue(call("NGODeleteDocumentVersion", doc + "<VersionNo>2.1</VersionNo>").contains("<Status>-50074</Status>"));
	}

	@Test
	void aVersionNumberWithoutDecimalsOrEndingInAPointDeletesThatVersion() throws Exception
	{
		String index = document("Eleven");
		String doc = "<DocumentIndex>" + index + "</DocumentIndex>";
		// Versions 1.0 and 11.0 differ only in where the point falls, so the spellings "11" and
		// "1." can be checked against them.
		sql("INSERT INTO PDBDocumentVersion (DocumentIndex, VersionNumber, CreatedDateTime, Name, ImageIndex, VolumeId) VALUES (" + index
			+ ", 1.0, localtimestamp, 'Eleven', 40, 3), (" + index + ", 11.0, localtimestamp, 'Eleven', 41, 3)");
		// "11" must be read as 11.0 and not as 1.1 or 1.0: afterwards only 1.0 is left, shown with
		// the column's two decimals as "1.00".
		assertTrue(call("NGODeleteDocumentVersion", doc + "<VersionNo>11</VersionNo>").contains("<Status>0</Status>"));
		assertEquals("1.00;", query("SELECT VersionNumber FROM PDBDocumentVersion WHERE DocumentIndex = " + index));
		// The trailing-point spelling "1." names version 1.0, so the count drops to zero.
		assertTrue(call("NGODeleteDocumentVersion", doc + "<VersionNo>1.</VersionNo>").contains("<Status>0</Status>"));
		assertEquals("0;", query("SELECT count(*) FROM PDBDocumentVersion WHERE DocumentIndex = " + index));
	}

	@Test
	void wholeVersionNumbersAndNonAsciiAnnotationDataAreKept() throws Exception
	{
		String index = document("Twelve");
		String doc = "<DocumentIndex>" + index + "</DocumentIndex>";
		// Version 12.0 holds image 30, which lets the whole-number spelling "12" be resolved
		// against it.
		sql("INSERT INTO PDBDocumentVersion (DocumentIndex, VersionNumber, CreatedDateTime, Name, ImageIndex, VolumeId) VALUES (" + index
			+ ", 12.0, localtimestamp, 'Twelve', 30, 3)");
		// "12" selects that version, and its image 30 replaces the document's image 12, as the
		// next query reads.
		assertTrue(call("NGOSetAsLatestVersion", doc + "<VersionNo>12</VersionNo>").contains("<Status>0</Status>"));
		assertEquals("30;", query("SELECT ImageIndex FROM PDBDocument WHERE DocumentIndex = " + index));
		// A lock request with the trailing-point version "2." and Type N must still be answered 0.
		assertTrue(call("NGOProcessLocks", "<ObjectType>D</ObjectType><ObjectIndex>" + index + "</ObjectIndex><Type>N</Type><VersionNo>2.</VersionNo>")
			.contains("<Status>0</Status>"));
		// Page data stored under "12" must be found again under "12.0", so both spellings name one
		// version.
		call("NGOSetDocPageBinData", doc + "<PageNo>1</PageNo><VersionNo>12</VersionNo><AnnotationData>of 12</AnnotationData>");
		assertTrue(call("NGOGetDocPageBinData", doc + "<PageNo>1</PageNo><VersionNo>12.0</VersionNo>").contains("<AnnotationData>of 12</AnnotationData>"));

		// The (?s) flag lets . cross the newlines in the answer, so the replace keeps only the
		// digits of AnnotGroupIndex.
		String group = call("NGOAddAnnotation", doc + "<PageNo>1</PageNo><AnnotGroupName>Marks</AnnotGroupName>")
			.replaceAll("(?s).*<AnnotGroupIndex>(\\d+)</AnnotGroupIndex>.*", "$1");
		// These are three non-ASCII letters, each more than one byte in UTF-8.
		String data = "\u00e4\u00f6\u00fc";
		call("NGOModifyAnnotation", doc + "<AnnotGroupIndex>" + group + "</AnnotGroupIndex><AnnotationData>" + data + "</AnnotationData>");
		// The group index is the row's AnnotationIndex. The stored length must equal
		// data.getBytes().length, the byte count in the JVM's default charset (6 under UTF-8).
		assertEquals(data.getBytes().length + ";", query("SELECT length(AnnotationData) FROM PDBAnnotation WHERE AnnotationIndex = " + group));
	}

	@Test
	void wholeVersionNumbersAndOnesEndingInAPointNameThatVersion() throws Exception
	{
		String index = document("Thirteen");
		String doc = "<DocumentIndex>" + index + "</DocumentIndex>";
		// The document's current version is 13 and an older 1.0 sits in PDBDocumentVersion, so
		// "13" must reach the document row and "1." the version row.
		sql("UPDATE PDBDocument SET VersionNumber = 13 WHERE DocumentIndex = " + index + "; INSERT INTO PDBDocumentVersion (DocumentIndex,"
			+ " VersionNumber, CreatedDateTime, Name, ImageIndex, VolumeId) VALUES (" + index + ", 1.0, localtimestamp, 'Thirteen', 50, 3)");
		assertTrue(call("NGOModifyDocumentVersion", doc + "<VersionNo>13</VersionNo><VersionComment>whole</VersionComment>").contains("<Status>0</Status>"));
		assertTrue(call("NGOModifyDocumentVersion", doc + "<VersionNo>1.</VersionNo><VersionComment>point</VersionComment>").contains("<Status>0</Status>"));
		// The expected text has the document row and then the version row, each holding the
		// comment that its own spelling carried.
		assertEquals("13.00,whole;1.00,point;", query("SELECT VersionNumber, VersionComment FROM PDBDocument WHERE DocumentIndex = " + index
			+ " UNION ALL SELECT VersionNumber, VersionComment FROM PDBDocumentVersion WHERE DocumentIndex = " + index));

		// Starting at "13" lists only the current version, written with one decimal as 13.0;
		// starting at "1." covers both versions.
		String list = call("NGOGetVersionList", doc + "<StartVersion>13</StartVersion><NoOfRecordsToFetch>5</NoOfRecordsToFetch>");
		assertTrue(list.contains("<VersionNo>13.0</VersionNo>") && list.contains("<TotalNoOfRecords>1</TotalNoOfRecords>"), list);
		assertTrue(call("NGOGetVersionList", doc + "<StartVersion>1.</StartVersion><NoOfRecordsToFetch>5</NoOfRecordsToFetch>")
			.contains("<TotalNoOfRecords>2</TotalNoOfRecords>"));
		// Thumbnail and annotation requests also accept the trailing-point spelling and answer 0.
		assertTrue(call("NGOGetThumbnail", doc + "<VersionNo>1.</VersionNo>").contains("<Status>0</Status>"));
		String group = call("NGOAddAnnotation", doc + "<PageNo>1</PageNo><AnnotGroupName>Marks</AnnotGroupName>")
			.replaceAll("(?s).*<AnnotGroupIndex>(\\d+)</AnnotGroupIndex>.*", "$1");
		assertTrue(call("NGOModifyAnnotation", doc + "<AnnotGroupIndex>" + group + "</AnnotGroupIndex><VersionNo>1.</VersionNo>")
			.contains("<Status>0</Status>"));
	}

	@Test
	void anAnnotationGroupOfADocumentLockedWithoutAMessageIsRefusedWithTheCodesText() throws Exception
	{
		String doc = "<DocumentIndex>" + document("Held") + "</DocumentIndex>";
		// The supervisor holds the lock ('1#4321') with no LockMessage set, while the request
		// comes from the second supervisor's session 4323.
		sql("UPDATE PDBDocument SET DocumentLock = 'Y', LockByUser = '1#4321' WHERE Name = 'Held'");
		String refused = call(4323, "NGOModifyAnnotation", doc + "<AnnotGroupIndex>0</AnnotGroupIndex>");
		// The refusal names the lock holder, leaves LockMessage empty and adds the error text for
		// -50021; group index 0 is enough to reach the lock check.
		assertTrue(refused.contains("<Status>-50021</Status><LockByUser>Supervisor</LockByUser><LockMessage></LockMessage>"
			+ "<Error>Object is locked by another user.</Error>"), refused);
	}

	@Test
	void annotationsAndPageDataKeepAVersionNumberWithoutDecimalsOrEndingInAPoint() throws Exception
	{
		String index = document("Thirteen");
		String doc = "<DocumentIndex>" + index + "</DocumentIndex><PageNo>1</PageNo>";
		// SetAnnotations with version "13" stores the group under AnnotationVersion 13.00.
		assertTrue(call("NGOSetAnnotations", doc + "<VersionNo>13</VersionNo><AnnotationGroup><AnnotGroupName>Marks</AnnotGroupName>"
			+ "<AnnotationType>A</AnnotationType></AnnotationGroup>").contains("<Status>0</Status>"));
		assertEquals("13.00;", query("SELECT AnnotationVersion FROM PDBAnnotation WHERE DocumentIndex = " + index));
		// The group list and the page data then reach that same version through the spelling
		// "13.".
		assertTrue(call("NGOGetAnnotationGroupList", doc + "<VersionNo>13.</VersionNo>").contains("<AnnotGroupName>Marks</AnnotGroupName>"));
		assertTrue(call("NGOSetDocPageBinData", doc + "<VersionNo>13.</VersionNo><AnnotationData>of 13</AnnotationData>").contains("<Status>0</Status>"));
		assertTrue(call("NGOGetDocPageBinData", doc + "<VersionNo>13.</VersionNo>").contains("<AnnotationData>of 13</AnnotationData>"));
	}

	@Test
	void annotationGroupsOfAWholeVersionNumberAreListed() throws Exception
	{
		String index = document("Listed");
		// A group inserted directly for version 12 on page 1, owned by user 1.
		sql("INSERT INTO PDBAnnotation (DocumentIndex, PageNumber, AnnotationVersion, AnnotationName, Owner) VALUES (" + index + ", 1, 12, 'Old', 1)");
		String list = call("NGOGetAnnotationGroupList", "<DocumentIndex>" + index + "</DocumentIndex><VersionNo>12</VersionNo>");
		assertTrue(list.contains("<TotalNoOfRecords>1</TotalNoOfRecords>") && list.contains("<AnnotGroupName>Old</AnnotGroupName>"), list);
		// Without DocumentIndex, the list is answered -50074.
		assertTrue(call("NGOGetAnnotationGroupList", "<PageNo>1</PageNo>").contains("<Status>-50074</Status>"));
	}

	@Test
	void annotationGroupsAreAddedListedChangedSetAndDeleted() throws Exception
	{
		String doc = "<DocumentIndex>" + document("Annotated") + "</DocumentIndex>";
		// A shared group with a buffer and type A; the answer is expected to give owner name,
		// buffer and page in that order.
		String added = call("NGOAddAnnotation", doc + "<PageNo>1</PageNo><AnnotGroupName>Notes</AnnotGroupName><AccessType>S</AccessType>"
			+ "<AnnotationBuffer>[Line]</AnnotationBuffer><AnnotationType>A</AnnotationType>");
		String index = added.replaceAll("(?s).*<AnnotGroupIndex>(\\d+)</AnnotGroupIndex>.*", "$1");
		assertTrue(added.contains("<Owner>Supervisor</Owner><AnnotationBuffer>[Line]</AnnotationBuffer><PageNo>1</PageNo>"), added);
		// A second group with the same name on the same page is refused with -50243.
		assertTrue(call("NGOAddAnnotation", doc + "<PageNo>1</PageNo><AnnotGroupName>Notes</AnnotGroupName>").contains("<Status>-50243</Status>"));

		// The FinalizedFlag Y set here survives the following SetAnnotations, which does not send
		// one, as the Y in the query below shows.
		assertTrue(call("NGOModifyAnnotation", doc + "<AnnotGroupIndex>" + index + "</AnnotGroupIndex><AnnotationBuffer>[Box]</AnnotationBuffer>"
			+ "<FinalizedFlag>Y</FinalizedFlag>").contains("<AnnotationBuffer>[Box]</AnnotationBuffer><PageNo>1</PageNo>"));
		// Three groups go in one request: the existing group is rewritten with [Set], a group with
		// neither index nor name is created, and the nonexistent index 999 is sent as well.
		String set = call("NGOSetAnnotations", doc + "<PageNo>1</PageNo><DeleteOtherGroups>Y</DeleteOtherGroups><AnnotationGroup><AnnotGroupIndex>"
			+ index + "</AnnotGroupIndex><AnnotGroupName>Notes</AnnotGroupName><AnnotationType>A</AnnotationType><AnnotationBuffer>[Set]</AnnotationBuffer>"
			+ "</AnnotationGroup><AnnotationGroup><AccessType>S</AccessType><AnnotationType>N</AnnotationType><AnnotationBuffer>[Unnamed]</AnnotationBuffer>"
			+ "</AnnotationGroup><AnnotationGroup><AnnotGroupIndex>999</AnnotGroupIndex><AnnotationType>N</AnnotationType></AnnotationGroup>");
		// Each group gets its own rightFlag in the answer, and index 999 gets its own StatusCode
		// while the other groups are still stored.
		assertTrue(set.contains("<rightFlag>A</rightFlag>") && set.contains("<rightFlag>C</rightFlag>")
			&& set.contains("<AnnotationIndex>999</AnnotationIndex><StatusCode>-50074</StatusCode>"), set);
		// ORDER BY 1 on AnnotationName puts 'Notes' first because PostgreSQL sorts NULL last in
		// ascending order. The unnamed group shows as "null" with FinalizedFlag N.
		assertEquals("Notes,A,[Set],Y;null,N,[Unnamed],N;", query("SELECT AnnotationName, AnnotationType, AnnotationBuffer, FinalizedFlag"
			+ " FROM PDBAnnotation WHERE DocumentIndex = (SELECT DocumentIndex FROM PDBDocument WHERE Name = 'Annotated') ORDER BY 1"));

		// With SortOrder D and one record to fetch, the single group returned is the unnamed one,
		// while TotalNoOfRecords still counts two.
		String list = call("NGOGetAnnotationGroupList", doc + "<PageNo>1</PageNo><SortOrder>D</SortOrder><NoOfRecordsToFetch>1</NoOfRecordsToFetch>");
		assertTrue(list.contains("<TotalNoOfRecords>2</TotalNoOfRecords>") && list.contains("<AnnotationBuffer>[Unnamed]</AnnotationBuffer>")
			&& list.contains("<NoOfRecordsFetched>1</NoOfRecordsFetched>"), list);
		// The property request needs only the index, and it answers the rewritten [Set] buffer.
		assertTrue(call("NGOGetAnnotationGroupProperty", "<AnnotationIndex>" + index + "</AnnotationIndex>")
			.contains("<AnnotationBuffer>[Set]</AnnotationBuffer><PageNo>1</PageNo><AnnotGroupIndex>" + index + "</AnnotGroupIndex>"));
		// Deleting by name works once; the second attempt finds nothing and gets -50074.
		assertTrue(call("NGODeleteAnnotation", doc + "<PageNo>1</PageNo><AnnotationGroupName>Notes</AnnotationGroupName>").contains("<Status>0</Status>"));
		assertTrue(call("NGODeleteAnnotation", doc + "<PageNo>1</PageNo><AnnotationGroupName>Notes</AnnotationGroupName>").contains("<Status>-50074</Status>"));
	}

	@Test
	void annotationsOfATwoDigitVersionAreDeletedOnAllPages() throws Exception
	{
		String docIndex = document("Twelfth");
		// Two version-12 groups on pages 1 and 2 and one version-1 group on page 1, all named Old.
		sql("INSERT INTO PDBAnnotation (DocumentIndex, PageNumber, AnnotationVersion, AnnotationName, Owner) VALUES (" + docIndex + ", 1, 12, 'Old', 1),"
			+ " (" + docIndex + ", 2, 12, 'Old', 1), (" + docIndex + ", 1, 1, 'Old', 1)");
		// PageNo -1 with version "12" removes the version-12 group on both pages and keeps the
		// version-1 group, which reads back as "1,1.00".
		assertTrue(call("NGODeleteAnnotation", "<DocumentIndex>" + docIndex + "</DocumentIndex><PageNo>-1</PageNo><AnnotationGroupName>Old"
			+ "</AnnotationGroupName><VersionNo>12</VersionNo>").contains("<Status>0</Status>"));
		assertEquals("1,1.00;", query("SELECT PageNumber, AnnotationVersion FROM PDBAnnotation WHERE DocumentIndex = " + docIndex));
	}

	@Test
	void attachmentsAreAddedListedChangedAndDeleted() throws Exception
	{
		String doc = "<DocumentIndex>" + document("Attached") + "</DocumentIndex>";
		// ISIndex is given as image#volume. The regex pulls out the new ObjectIndex, which alone
		// names the attachment in the modify call.
		String added = call("NGOAddAttachment", doc + "<PageNo>1</PageNo><ObjectType>I</ObjectType><ISIndex>20#3</ISIndex><AttachmentName>scan</AttachmentName>");
		String object = added.replaceAll("(?s).*<ObjectIndex>(\\d+)</ObjectIndex>.*", "$1");
		assertTrue(added.contains("<NoOfObjects>1</NoOfObjects>") && added.contains("<ISIndex>20#3</ISIndex><AttachmentName>scan</AttachmentName>"), added);
		// A second attachment, on page 2, so that the whole-document list counts two.
		call("NGOAddAttachment", doc + "<PageNo>2</PageNo><ISIndex>21#3</ISIndex><AttachmentName>memo</AttachmentName>");

		// One call moves the first attachment to page 3, onto image 22 of volume 4, and renames
		// it.
		assertTrue(call("NGOModifyAttachment", "<ObjectIndex>" + object + "</ObjectIndex><PageNo>3</PageNo><ISIndex>22#4</ISIndex>"
			+ "<NewObjectName>scan2</NewObjectName>").contains("<PageNo>3</PageNo><ISIndex>22#4</ISIndex><AttachmentName>scan2</AttachmentName>"));
		String list = call("NGOGetAttachment", doc);
		assertTrue(list.contains("<AttachmentName>scan2</AttachmentName>") && list.contains("<NoOfAttachments>2</NoOfAttachments>"), list);
		// Deleting by name answers the freed ISIndex with a trailing '#', 22#4#.
		assertTrue(call("NGODeleteAttachment", doc + "<AttachmentName>scan2</AttachmentName>").contains("<Status>0</Status><ISIndex>22#4#</ISIndex>"));
		// Page 3 held only scan2, so filtering by that page now finds none.
		assertTrue(call("NGOGetAttachment", doc + "<PageNo>3</PageNo>").contains("<NoOfAttachments>0</NoOfAttachments>"));
		call("NGOAddAttachment", doc + "<PageNo>2</PageNo><ISIndex>23#5</ISIndex><AttachmentName>note</AttachmentName>");
		// Two AttachmentName elements delete two attachments in one call, and the answer gives
		// each one's ISIndex.
		String deleted = call("NGODeleteAttachment", doc + "<AttachmentName>memo</AttachmentName><AttachmentName>note</AttachmentName>");
		assertTrue(deleted.contains("<ISIndex>21#3#</ISIndex>") && deleted.contains("<ISIndex>23#5#</ISIndex>"), deleted);
		// Document index 0 is answered -50074.
		assertTrue(call("NGOAddAttachment", "<DocumentIndex>0</DocumentIndex><PageNo>1</PageNo>").contains("<Status>-50074</Status>"));
	}

	@Test
	void notesAreLinkedListedAndUnlinked() throws Exception
	{
		String docIndex = document("Linked");
		// A note row on the document; RETURNING gives its NoteIndex.
		String note = query("INSERT INTO PDBObjectNotes (ObjectType, ObjectIndex, CreatedDateTime, CreatedBy, Notes) VALUES ('D', " + docIndex
			+ ", localtimestamp, 1, 'see') RETURNING NoteIndex").replace(";", "");
		// Links the note to folder 0. The same element is reused unchanged for linking, listing
		// and unlinking.
		String link = "<LinkObject><NoteIndex>" + note + "</NoteIndex><ObjectIndex>0</ObjectIndex><ObjectType>F</ObjectType><NoteNo>1</NoteNo>"
			+ "<NoteNumber>1</NoteNumber></LinkObject>";
		assertTrue(call("NGOLinkObjects", link).contains("<Status>0</Status>"));
		// The list answer puts a newline around each LinkObject, gives the note's own document as
		// NoteDocID and leaves NoteFolID empty.
		assertTrue(call("NGOGetLinkedObjectList", "<NoteIndex>" + note + "</NoteIndex>").contains("<LinkObject>\n<NoteIndex>" + note
			+ "</NoteIndex><ObjectIndex>0</ObjectIndex><ObjectType>F</ObjectType><NoteNo>1</NoteNo><NoteDocID>" + docIndex
			+ "</NoteDocID><NoteFolID></NoteFolID></LinkObject>\n</LinkObjects>\n<NoOfObjects>1</NoOfObjects>"));
		assertTrue(call("NGODelLinkObjects", link).contains("<Status>0</Status>"));
		// A second unlink finds no link and gets -50074, and so does linking note 0.
		assertTrue(call("NGODelLinkObjects", link).contains("<Status>-50074</Status>"));
		assertTrue(call("NGOLinkObjects", link.replace("<NoteIndex>" + note, "<NoteIndex>0")).contains("<Status>-50074</Status>"));
	}

	@Test
	void referencesAreFiledMovedAndTakenOut() throws Exception
	{
		String docIndex = document("Referenced");
		// Two folders under the root, both owned by the supervisor.
		sql("INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner) VALUES (501, 0, 'Inbox', 1), (502, 0, 'Archive', 1)");
		// The two ObjectIndex elements are the real document and 0. Overall status 50019 comes
		// with a per-object -50074 for index 0, while the document is still filed with
		// ReferenceFlag R.
		String created = call("NGOCreateReferences", "<ObjectType>D</ObjectType><ObjectIndex>" + docIndex + "</ObjectIndex><ObjectIndex>0</ObjectIndex>"
			+ "<DestinationFolder>501</DestinationFolder>");
		assertTrue(created.contains("<Status>50019</Status>") && created.contains("<DocumentName>Referenced</DocumentName>")
			&& created.contains("<ReferenceFlag>R</ReferenceFlag>") && created.contains("<ObjectIndex>0</ObjectIndex><StatusCode>-50074</StatusCode>"), created);
		// A folder can be referenced into another folder, and the answer names the referenced
		// folder.
		assertTrue(call("NGOCreateReferences", "<ObjectType>F</ObjectType><ObjectIndex>502</ObjectIndex><DestinationFolder>501</DestinationFolder>")
			.contains("<FolderIndex>502</FolderIndex><FolderName>Archive</FolderName>"));

		String moved = call("NGOMoveReferences", "<SourceFolder>501</SourceFolder><DestinationFolder>502</DestinationFolder><ObjectType>D</ObjectType>"
			+ "<ObjectIndex>" + docIndex + "</ObjectIndex>");
		// For the supervisor, LoginUserRights begins with seven 1s.
		assertTrue(moved.contains("<NoOfObjects>1</NoOfObjects>") && moved.contains("<ReferenceFlag>R</ReferenceFlag><LoginUserRights>1111111"), moved);
		// The document keeps its original row in folder 0 flagged O, and its reference now sits in
		// 502 flagged R.
		assertEquals("0,O;502,R;", query("SELECT ParentFolderIndex, RefereceFlag FROM PDBDocumentContent WHERE DocumentIndex = " + docIndex + " ORDER BY 1"));
		// DeleteAll Y removes every reference of the document.
		assertTrue(call("NGODeleteReferences", "<ObjectType>D</ObjectType><DeleteAll>Y</DeleteAll><ObjectIndex>" + docIndex + "</ObjectIndex>")
			.contains("<Status>0</Status>"));
		// This folder request is answered -50074.
		assertTrue(call("NGODeleteReferences", "<ObjectType>F</ObjectType><FolderIndex>502</FolderIndex><ObjectIndex>502</ObjectIndex>")
			.contains("<Status>-50074</Status>"));
	}

	@Test
	void referencesAreFiledOutsideATransactionAndAnEmptyListIsAnswered() throws Exception
	{
		String docIndex = document("Outside");
		sql("INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner) VALUES (503, 0, 'Tray', 1)");
		// With TransactionRequired N the reference is still filed, and it leaves the same content
		// rows as the transactional path.
		assertTrue(call("NGOCreateReferences", "<ObjectType>D</ObjectType><ObjectIndex>" + docIndex + "</ObjectIndex><DestinationFolder>503"
			+ "</DestinationFolder><TransactionRequired>N</TransactionRequired>").contains("<DocumentName>Outside</DocumentName>"));
		assertEquals("0,O;503,R;", query("SELECT ParentFolderIndex, RefereceFlag FROM PDBDocumentContent WHERE DocumentIndex = " + docIndex + " ORDER BY 1"));
		// With no ObjectIndex the request still answers 0.
		assertTrue(call("NGOCreateReferences", "<ObjectType>D</ObjectType><DestinationFolder>503</DestinationFolder>").contains("<Status>0</Status>"));
	}

	@Test
	void aMovedReferenceShowsWhereTheDocumentIsKept() throws Exception
	{
		String docIndex = document("Shelved");
		// UseFulData and PhysicalLocation are set on the document row so the move answer can be
		// matched against them.
		sql("UPDATE PDBDocument SET UseFulData = 'note', PhysicalLocation = 'shelf 4' WHERE DocumentIndex = " + docIndex
			+ "; INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner) VALUES (504, 0, 'Shelf', 1), (505, 0, 'Store', 1)");
		call("NGOCreateReferences", "<ObjectType>D</ObjectType><ObjectIndex>" + docIndex + "</ObjectIndex><DestinationFolder>504</DestinationFolder>");
		String moved = call("NGOMoveReferences", "<SourceFolder>504</SourceFolder><DestinationFolder>505</DestinationFolder><ObjectType>D</ObjectType>"
			+ "<ObjectIndex>" + docIndex + "</ObjectIndex>");
		// The moved reference carries those two values as UsefulInfo and Location.
		assertTrue(moved.contains("<UsefulInfo>note</UsefulInfo><Location>shelf 4</Location>"), moved);
	}

	@Test
	void pageDataAndThumbnailsAreWrittenAndReadBack() throws Exception
	{
		String doc = "<DocumentIndex>" + document("Paged") + "</DocumentIndex>";
		// Longer data and then shorter data on the same page, so the read shows whether any tail
		// of the first text remains.
		call("NGOSetDocPageBinData", doc + "<PageNo>1</PageNo><AnnotationData>first and longer</AnnotationData>");
		assertTrue(call("NGOSetDocPageBinData", doc + "<PageNo>1</PageNo><AnnotationData>second</AnnotationData>").contains("<Status>0</Status>"));
		call("NGOSetDocPageBinData", doc + "<PageNo>1</PageNo><VersionNo>1.0</VersionNo><AnnotationData>of 1.0</AnnotationData>");
		// Only "second" comes back, directly followed by the next element, and the version 1.0
		// data written in between does not replace it.
		assertTrue(call("NGOGetDocPageBinData", doc + "<PageNo>1</PageNo>").contains("<Status>0</Status><AnnotationData>second</AnnotationData><"));
		assertTrue(call("NGOGetDocPageBinData", doc + "<PageNo>1</PageNo><VersionNo>1.0</VersionNo>").contains("<AnnotationData>of 1.0</AnnotationData>"));
		// Version "12" data on the same page is kept apart from both the unversioned data and the
		// 1.0 data.
		call("NGOSetDocPageBinData", doc + "<PageNo>1</PageNo><VersionNo>12</VersionNo><AnnotationData>of 12</AnnotationData>");
		assertTrue(call("NGOGetDocPageBinData", doc + "<PageNo>1</PageNo><VersionNo>12</VersionNo>").contains("<AnnotationData>of 12</AnnotationData>"));

		// ProcessType A adds a thumbnail for pages 1 and 2.
		for (int page = 1; page <= 2; page++)
			call("NGOSetThumbnail", doc + "<PageNo>" + page + "</PageNo><ProcessType>A</ProcessType><ImageData>thumb " + page + "</ImageData>");
		// Without PageNo, all thumbnails come back in page order; with PageNo 2, the list starts
		// with page 2.
		assertTrue(call("NGOGetThumbnail", doc).contains("<ThumbNails><ThumbNail><ImageData>thumb 1</ImageData><PageNo>1</PageNo></ThumbNail>"
			+ "<ThumbNail><ImageData>thumb 2</ImageData><PageNo>2</PageNo></ThumbNail></ThumbNails>"));
		assertTrue(call("NGOGetThumbnail", doc + "<PageNo>2</PageNo>").contains("<ThumbNails><ThumbNail><ImageData>thumb 2</ImageData>"));
	}

	@Test
	void aThumbNailOverwrittenByShorterDataKeepsJustThatAndABadIndexGetsItsOwnCode() throws Exception
	{
		String doc = "<DocumentIndex>" + document("Thumbed") + "</DocumentIndex><PageNo>1</PageNo>";
		// An added thumbnail, then ProcessType M with shorter data.
		call("NGOSetThumbnail", doc + "<ProcessType>A</ProcessType><ImageData>first image</ImageData>");
		assertTrue(call("NGOSetThumbnail", doc + "<ProcessType>M</ProcessType><ImageData>second</ImageData>").contains("<Status>0</Status>"));
		// Only the shorter "second" is read back.
		assertTrue(call("NGOGetThumbnail", doc).contains("<ThumbNails><ThumbNail><ImageData>second</ImageData>"));
		// A DocumentIndex that is not a number gets -1012, a code distinct from -50074.
		assertTrue(call("NGOSetThumbnail", "<DocumentIndex>x</DocumentIndex>").contains("<Status>-1012</Status>"));
	}

	@Test
	void unknownSessionsUsersWithoutRightsAndLockedDocumentsAreRefused() throws Exception
	{
		String doc = "<DocumentIndex>" + document("Guarded") + "</DocumentIndex>";
		for (String option : new String[] {"NGOGetVersionList", "NGOGetAnnotationGroupList", "NGOGetAttachment", "NGOGetThumbnail"})
		{
			// One body carries every field that any of the four reads needs, so a single loop can
			// test them all.
			String body = doc + "<PageNo>1</PageNo><StartVersion>0.0</StartVersion><NoOfRecordsToFetch>5</NoOfRecordsToFetch>";
			// Session 99 has no PDBConnection row and is refused with -50146; the clerk's session
			// 4322 exists but is refused with -50002.
			assertTrue(call(99, option, body).contains("<Status>-50146</Status>"), option);
			assertTrue(call(4322, option, body).contains("<Status>-50002</Status>"), option);
		}

		// Renaming DocumentIndex to ObjectIndex turns the document element into the lock request's
		// object field; Type Y locks the document for the supervisor with the message busy.
		assertTrue(call("NGOProcessLocks", "<ObjectType>D</ObjectType>" + doc.replace("Document", "Object") + "<Type>Y</Type><LockMessage>busy</LockMessage>")
			.contains("<Status>0</Status>"));
		// The second supervisor's version request is refused, and the answer gives the lock
		// holder's name and message.
		assertTrue(call(4323, "NGOCreateDocumentVersion", doc).contains("<Status>-50021</Status><Error>Object is locked by another user.</Error><LockByUser>Supervisor</LockByUser>"
			+ "<LockMessage>busy</LockMessage>"));
		// The annotation handler reports the lock holder by user index, 1, while the attachment
		// handler gives the name.
		assertTrue(call(4323, "NGOAddAnnotation", doc + "<PageNo>1</PageNo>").contains("<LockByUser>1</LockByUser><LockMessage>busy</LockMessage>"));
		assertTrue(call(4323, "NGOAddAttachment", doc + "<PageNo>1</PageNo>").contains("<LockByUser>Supervisor</LockByUser><LockMessage>busy</LockMessage>"));
		// The holder of the lock, session 4321, can still add an annotation.
		assertTrue(call(4321, "NGOAddAnnotation", doc + "<PageNo>1</PageNo>").contains("<Status>0</Status>"));
	}
}
