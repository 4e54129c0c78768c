/*
 * Tests data classes, global indexes, keywords, pick lists, folder and document searches,
 * full-text hand-off and user SQL through the transaction server. Some tests also call the
 * cabinet's stored functions directly in SQL. start seeds a clerk, two sessions and a folder tree,
 * then adds data class Invoice through the server and fills its table. call sends an option whose
 * body already carries the cabinet and session prefix. The folders and names helpers reduce an
 * answer to a comma-terminated list of indexes or names. Tests that add their own rows mostly
 * delete them in finally blocks so expected counts elsewhere hold.
 */
package com.garlevel.omni.jts.txn.postgres.docdb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garlevel.MailViewer.CabinetHandlers;
import com.garlevel.MailViewer.CabinetServer;
import com.garlevel.MailViewer.WebContext;
import com.garlevel.omni.jts.constt.JTSConstant;

import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Data classes, global indexes, keywords, pick lists, the searches and the full-text documents through the
 * transaction server, on a cabinet made from cabinet.sql with sessions made directly: 4321 of the supervisor,
 * 5555 of user 5 (clerk). Folder 10 holds document 100 and folders 11 (clerk's) and 12; folder 11 holds document 101
 * (clerk's). Data class 1, Invoice, has fields 1 Amount (I) and 2 Vendor (S); folder 10 and document 100 have it.
 */
class DataClassSearchHandlersTest extends CabinetHandlers
{
	static final String DB = "cab_e_handlers";
	/**
	 * Request prefix for the supervisor's session 4321, which maps to UserIndex 1.
	 */
	static final String SESSION = "<CabinetName>" + DB + "</CabinetName><UserDBId>4321</UserDBId>";
	/**
	 * Request prefix for session 5555 of user 5, the clerk, used to check refusals and
	 * access-filtered results.
	 */
	static final String CLERK = "<CabinetName>" + DB + "</CabinetName><UserDBId>5555</UserDBId>";
	/**
	 * Separator used between pick-list values and between the parts of the arguments passed to the
	 * stored search functions.
	 */
	static final String FF = JTSConstant.Char255;

	@BeforeAll
	static void start() throws Exception
	{
		con = WebContext.database(DB);
		sql("INSERT INTO PDBUser (UserIndex, UserName) VALUES (5, 'clerk');"
			+ "INSERT INTO PDBConnection (RandomNumber, UserIndex, HostName) VALUES (4321, 1, 'client'), (5555, 5, 'client');"
			+ "INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner, AccessType) VALUES (10, 0, 'Bills', 1, 'S'), (11, 10, 'March', 5, 'S');"
			+ "INSERT INTO PDBDocument (DocumentIndex, Name, ParentFolderIndex, Owner, NoOfPages, DocumentSize) VALUES"
			+ " (100, 'inv-1', 10, 1, 3, 500), (101, 'inv-2', 11, 5, 9, 5000);"
			+ "INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner, AccessType) VALUES (12, 10, 'Archive', 1, 'S')");
		// Port range 24400–24449, apart from the range 24050–24099 the audit test uses.
		serve(DB, 24400 + (int) (ProcessHandle.current().pid() % 50));
		// Adding through the server creates the DDT_1 table; the returned field ids 1 and 2 are
		// the Field_1 and Field_2 columns filled below.
		assertHas(call("NGOAddDataDefinition", SESSION + "<DataDefName>Invoice</DataDefName><Comment>bills</Comment>"
			+ field("0", "Amount", "I", "0") + field("0", "Vendor", "S", "40")), "<Status>0</Status><DataDefinition>\n<DataDefIndex>1</DataDefIndex>",
			"<IndexName>Amount</IndexName><IndexId>1</IndexId>", "<IndexName>Vendor</IndexName><IndexId>2</IndexId>");
		// Document 101 gets a DDT_1 row too, with Vendor 'Bolt', although only folder 10 and
		// document 100 are assigned the data class.
		sql("UPDATE PDBFolder SET DataDefinitionIndex = 1 WHERE FolderIndex = 10; UPDATE PDBDocument SET DataDefinitionIndex = 1"
			+ " WHERE DocumentIndex = 100; INSERT INTO DDT_1 (FoldDocFlag, FoldDocIndex, Field_1, Field_2) VALUES ('F', 10, 7, 'Acme'),"
			+ " ('D', 100, 42, 'Acme'), ('D', 101, 9, 'Bolt')");
	}

	/**
	 * Unlike the audit test's call, the cabinet and session come inside body, so tests can send
	 * any UserDBId.
	 */
	static String call(String option, String body) throws Exception
	{
		return CabinetServer.send(port, "<" + option + "_Input><Option>" + option + "</Option>" + body + "</" + option + "_Input>")[0];
	}

	/**
	 * An id of "0" asks for a new field. An existing id with empty name, type and length keeps
	 * that field in a change.
	 */
	static String field(String id, String name, String type, String length)
	{
		return "<Field><IndexId>" + id + "</IndexId><IndexName>" + name + "</IndexName><IndexType>" + type + "</IndexType><IndexLength>"
			+ length + "</IndexLength></Field>";
	}

	@Test
	void dataClassesAreAddedReadChangedAndDeleted() throws Exception
	{
		String added = call("NGOAddDataDefinition", SESSION + "<DataDefName>Contract</DataDefName>" + field("0", "Party", "S", "20")
			+ field("0", "Signed", "D", "0"));
		assertHas(added, "<Status>0</Status>", "<DataDefName>Contract</DataDefName>", "<IndexName>Party</IndexName><IndexId>");
		// The new data class index, captured across lines, is reused by every later step of this
		// test.
		String index = added.replaceAll("(?s).*<DataDefIndex>(\\d+)</DataDefIndex>.*", "$1");
		// A name differing only in case counts as a duplicate and is refused with -50243.
		assertHas(call("NGOAddDataDefinition", SESSION + "<DataDefName>CONTRACT</DataDefName>"), "<Status>-50243</Status>");
		assertHas(call("NGOAddDataDefinition", CLERK + "<DataDefName>Other</DataDefName>"), "<Status>-50002</Status>");
		assertHas(call("NGOGetDataDefIdForName", SESSION + "<DataDefName>contract</DataDefName>"), "<DataDefIndex>" + index + "</DataDefIndex>");
		assertHas(call("NGOGetDataDefListExt", SESSION + "<NoOfRecordsToFetch>10</NoOfRecordsToFetch>"),
			"<DataDefName>Contract</DataDefName>", "<LoginUserRights>1111111</LoginUserRights>");

		String party = query("SELECT DataFieldIndex FROM PDBGlobalIndex WHERE DataFieldName = 'Party'").replace(";", "");
		// Listing Party by id only keeps it, leaving out Signed drops it, and Value is added.
		assertHas(call("NGOChangeDataDefinition", SESSION + "<DataDefIndex>" + index + "</DataDefIndex><DataDefName>Deal</DataDefName>"
			+ field(party, "", "", "") + field("0", "Value", "F", "0")), "<Status>0</Status>", "<DataDefName>Deal</DataDefName>",
			"<IndexName>Value</IndexName>");
		// Signed had taken the global index id right after Party and Value the next one. With
		// Party at 3, the table keeps field_3 and field_5, showing field_4 was dropped.
		assertEquals("field_" + party + ";field_" + (Integer.parseInt(party) + 2) + ";", query("SELECT column_name FROM information_schema.columns"
			+ " WHERE table_name = 'ddt_" + index + "' AND column_name LIKE 'field%' ORDER BY ordinal_position"));
		assertHas(call("NGOGetDataDefProperty", SESSION + "<DataDefIndex>" + index + "</DataDefIndex>"), "<DataDefName>Deal</DataDefName>",
			"<IndexName>Party</IndexName>", "<IndexName>Value</IndexName>");

		sql("INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner, DataDefinitionIndex) VALUES (20, 0, 'Deals', 1, " + index + ")");
		// Deleting a class still used by folder 20 is refused with -50074 unless DeleteFlag is 1.
		assertHas(call("NGODeleteDataDefinition", SESSION + "<DataDefIndex>" + index + "</DataDefIndex>"), "<Status>-50074</Status>");
		assertHas(call("NGODeleteDataDefinition", SESSION + "<DataDefIndex>" + index + "</DataDefIndex><DeleteFlag>1</DeleteFlag>"),
			"<Status>0</Status>");
		// The forced delete resets the folder's class to 0 and drops the ddt table, so to_regclass
		// finds nothing.
		assertEquals("0,null;", query("SELECT DataDefinitionIndex, to_regclass('ddt_" + index + "') FROM PDBFolder WHERE FolderIndex = 20"));
		// UserDBId 1 is not a seeded session, so the lookup is refused with -50146.
		assertHas(call("NGOGetDataDefIdForName", "<CabinetName>" + DB + "</CabinetName><UserDBId>1</UserDBId><DataDefName>Deal</DataDefName>"),
			"<Status>-50146</Status>");
	}

	@Test
	void globalIndexesAndTheirValuesOnFoldersAndDocuments() throws Exception
	{
		String region = call("NGOAddGlobalIndex", SESSION + "<IndexName>Region</IndexName><IndexType>S</IndexType><IndexLength>20</IndexLength>"
			+ "<IndexFlag>G</IndexFlag>").replaceAll("(?s).*<IndexId>(\\d+)</IndexId>.*", "$1");
		// A duplicate name, compared case-insensitively, is refused with -50044, and the answer
		// names the id of the existing index.
		assertHas(call("NGOAddGlobalIndex", SESSION + "<IndexName>REGION</IndexName><IndexType>S</IndexType>"), "<Status>-50044</Status>",
			"<IndexId>" + region + "</IndexId>");
		String notes = call("NGOAddGlobalIndex", SESSION + "<IndexName>Notes</IndexName><IndexType>T</IndexType><IndexFlag>G</IndexFlag>")
			.replaceAll("(?s).*<IndexId>(\\d+)</IndexId>.*", "$1");
		assertHas(call("NGOChangeGlobalIndex", SESSION + "<IndexId>" + region + "</IndexId><IndexName>Area</IndexName><IndexLength>10</IndexLength>"
			+ "<Pickable>Y</Pickable>"), "<IndexName>Area</IndexName><IndexType>S</IndexType><IndexLength>10</IndexLength>", "<Status>0</Status>");
		assertHas(call("NGOGetGlobalIndexProperty", SESSION + "<IndexId>" + region + "</IndexId>"), "<IndexName>Area</IndexName>", "<Pickable>Y</Pickable>");
		assertHas(call("NGOGetGlobalIndexProperty", SESSION + "<IndexId>999</IndexId>"), "<Status>-50074</Status>");

		assertHas(call("NGOModifyGlobalIndexToDocument", SESSION + "<DocumentIndex>100</DocumentIndex><Field><IndexId>" + region + "</IndexId>"
			+ "<IndexType>S</IndexType><IndexValue>North</IndexValue></Field><Field><IndexId>" + notes + "</IndexId><IndexType>T</IndexType>"
			+ "<IndexValue>a long note</IndexValue></Field>"), "<Status>0</Status>");
		// OldValue picks out which existing value North is replaced by South.
		call("NGOModifyGlobalIndexToDocument", SESSION + "<DocumentIndex>100</DocumentIndex><Field><IndexId>" + region + "</IndexId>"
			+ "<IndexType>S</IndexType><OldValue>North</OldValue><IndexValue>South</IndexValue></Field>");
		// Document 100's answer includes its data-class field Amount, flagged D, alongside the
		// global indexes, flagged G.
		assertHas(call("NGOGetGlobalIndexFromDocument", SESSION + "<DocumentIndex>100</DocumentIndex>"),
			"<IndexName>Amount</IndexName><IndexType>I</IndexType><IndexLength>0</IndexLength><IndexFlag>D</IndexFlag><IndexValue>42</IndexValue>",
			"<IndexName>Area</IndexName><IndexType>S</IndexType><IndexLength>10</IndexLength><IndexFlag>G</IndexFlag><IndexValue>South</IndexValue>",
			"<IndexName>Notes</IndexName><IndexType>T</IndexType><IndexLength>0</IndexLength><IndexFlag>G</IndexFlag><IndexValue>a long note</IndexValue>");
		call("NGOModifyGlobalIndexToFolder", SESSION + "<FolderIndex>12</FolderIndex><Field><IndexId>" + region + "</IndexId>"
			+ "<IndexType>S</IndexType><IndexValue>East</IndexValue></Field>");
		assertHas(call("NGOGetGlobalIndexFromFolder", SESSION + "<FolderIndex>12</FolderIndex>"), "<IndexValue>East</IndexValue>",
			"<NoOfRecordsFetched>1</NoOfRecordsFetched>");
		assertHas(call("NGODeleteGlobalIndexFromFolder", SESSION + "<FolderIndex>12</FolderIndex><IndexId>" + region + "</IndexId>"
			+ "<IndexValue>East</IndexValue>"), "<Status>0</Status>");
		assertHas(call("NGODeleteGlobalIndexFromDocument", SESSION + "<DocumentIndex>100</DocumentIndex><IndexId>" + notes + "</IndexId>"),
			"<Status>0</Status>");
		// After the folder value and the Notes value are removed, only document 100's South
		// remains.
		assertEquals("D,100,South;", query("SELECT ObjectType, ObjectIndex, Value FROM PDBGlobalIndexValue WHERE DataFieldIndex = " + region));
		assertEquals("", query("SELECT * FROM PDBTextGlobalIndex"));

		assertHas(call("NGOGetGlobalIndexFromDocument", CLERK + "<DocumentIndex>100</DocumentIndex>"), "<Status>-50002</Status>");
		// Locks document 100 for user 5 so the next change by the supervisor is refused.
		sql("UPDATE PDBDocument SET DocumentLock = 'Y', LockByUser = '5#5555', LockMessage = 'busy' WHERE DocumentIndex = 100");
		String locked = call("NGOModifyGlobalIndexToDocument", SESSION + "<DocumentIndex>100</DocumentIndex><Field><IndexId>" + region
			+ "</IndexId><IndexType>S</IndexType><IndexValue>West</IndexValue></Field>");
		// Unlocks before asserting, so a failing assertion cannot leave the document locked for
		// later tests.
		sql("UPDATE PDBDocument SET DocumentLock = 'N', LockByUser = NULL WHERE DocumentIndex = 100");
		// The lock refusal reports the locking user's index, taken from before the '#' of
		// LockByUser, with its message and the document name.
		assertHas(locked, "<Status>-50021</Status>", "<LockByUser>5</LockByUser><LockMessage>busy</LockMessage><DocumentName>inv-1</DocumentName>");
		assertHas(call("NGODeleteGlobalIndex", SESSION + "<IndexId>" + region + "</IndexId>"), "<Status>-50074</Status>");
		// Without DeleteFlag 1 an index holding values is refused with -50074; the forced delete
		// removes its values as well.
		assertHas(call("NGODeleteGlobalIndex", SESSION + "<IndexId>" + region + "</IndexId><DeleteFlag>1</DeleteFlag>"), "<Status>0</Status>");
		assertEquals("", query("SELECT * FROM PDBGlobalIndexValue WHERE DataFieldIndex = " + region));
	}

	@Test
	void aGlobalIndexWithoutTypeIsChangedIntoWellFormedXml() throws Exception
	{
		sql("INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, GlobalOrDataFlag, Pickable) VALUES (80, 'Untyped', 'G', 'N')");
		try
		{
			// A missing DataFieldType is rendered as an empty IndexType element.
			assertHas(call("NGOChangeGlobalIndex", SESSION + "<IndexId>80</IndexId><IndexName>Plain</IndexName>"),
				"<IndexName>Plain</IndexName><IndexType></IndexType>", "<Status>0</Status>");
		}
		finally
		{
			sql("DELETE FROM PDBGlobalIndex WHERE DataFieldIndex = 80");
		}
	}

	@Test
	void aGlobalIndexTakesItsValuesAlongWhenItsTypeChangesAndKeepsItsLengthWhileValuesAreLonger() throws Exception
	{
		sql("INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag, Pickable) VALUES"
			+ " (81, 'Count', 'I', 4, 'G', 'N'), (82, 'Client', 'T', 0, 'G', 'N'), (83, 'Code', 'S', 20, 'G', 'N');"
			+ "INSERT INTO PDBIntGlobalIndex VALUES (81, 100, 'D', 42), (81, 10, 'F', 7); INSERT INTO PDBTextGlobalIndex VALUES (82, 100, 'D', 'O''Brien');"
			+ "INSERT INTO PDBStringGlobalIndex VALUES (83, 100, 'D', 'short'), (83, 101, 'D', 'a longer code')");
		try
		{
			assertHas(call("NGOChangeGlobalIndex", SESSION + "<IndexId>81</IndexId><IndexName>Count</IndexName><IndexType>L</IndexType>"), "<Status>0</Status>");
			// Changing Client from T to S moves 'O''Brien' into the string table with its
			// apostrophe intact.
			assertHas(call("NGOChangeGlobalIndex", SESSION + "<IndexId>82</IndexId><IndexName>Client</IndexName><IndexType>S</IndexType>"
				+ "<IndexLength>20</IndexLength>"), "<Status>0</Status>");
			assertEquals("D,100,81,42;F,10,81,7;", query("SELECT FoldDocFlag, FoldDocIndex, DataFieldIndex, LongValue FROM PDBLongGlobalIndex ORDER BY 1"));
			assertEquals("D,100,82,O'Brien;", query("SELECT FoldDocFlag, FoldDocIndex, DataFieldIndex, StringValue FROM PDBStringGlobalIndex WHERE DataFieldIndex = 82"));
			// The moved values leave nothing behind in the int and text tables.
			assertEquals("", query("SELECT DataFieldIndex FROM PDBIntGlobalIndex UNION ALL SELECT DataFieldIndex FROM PDBTextGlobalIndex"));
			// 'a longer code' has 13 characters, so shrinking Code to length 10 is refused with
			// -50046 and the length stays 20.
			assertHas(call("NGOChangeGlobalIndex", SESSION + "<IndexId>83</IndexId><IndexName>Code</IndexName><IndexType>S</IndexType>"
				+ "<IndexLength>10</IndexLength>"), "<Status>-50046</Status>");
			assertEquals("20;", query("SELECT DataFieldLength FROM PDBGlobalIndex WHERE DataFieldIndex = 83"));
		}
		finally
		{
			sql("DELETE FROM PDBGlobalIndex WHERE DataFieldIndex > 80; DELETE FROM PDBIntGlobalIndex; DELETE FROM PDBLongGlobalIndex;"
				+ "DELETE FROM PDBTextGlobalIndex; DELETE FROM PDBStringGlobalIndex");
		}
	}

	@Test
	void textIndexValuesStayInTheirFieldsWholeAndAFailureKeepsItsCode() throws Exception
	{
		sql("INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag, Pickable) VALUES"
			+ " (84, 'Memo', 'T', 0, 'G', 'N'), (85, 'Remark', 'T', 0, 'G', 'N'), (86, 'Tag', 'S', 9, 'G', 'N')");
		String fields = "<Field><IndexId>84</IndexId><IndexType>T</IndexType><IndexValue></IndexValue></Field>"
			+ "<Field><IndexId>85</IndexId><IndexType>T</IndexType><IndexValue>Gr\u00fc\u00dfe</IndexValue></Field>";
		try
		{
			assertHas(call("NGOModifyGlobalIndexToFolder", SESSION + "<FolderIndex>12</FolderIndex>" + fields), "<Status>0</Status>");
			assertHas(call("NGOModifyGlobalIndexToDocument", SESSION + "<DocumentIndex>100</DocumentIndex>" + fields), "<Status>0</Status>");
			// The empty Memo is stored as NULL and the umlaut text whole, on both the folder and
			// the document.
			assertEquals("D,84,null;D,85,Gr\u00fc\u00dfe;F,84,null;F,85,Gr\u00fc\u00dfe;", query("SELECT FoldDocFlag, DataFieldIndex, TextValue"
				+ " FROM PDBTextGlobalIndex ORDER BY 1, 2"));
			// A non-numeric folder or document index fails with -1012.
			assertHas(call("NGOModifyGlobalIndexToFolder", SESSION + "<FolderIndex>twelve</FolderIndex>"), "<Status>-1012</Status>");
			assertHas(call("NGOModifyGlobalIndexToDocument", SESSION + "<DocumentIndex>hundred</DocumentIndex>"), "<Status>-1012</Status>");
			fields = "<Field><IndexId>86</IndexId><IndexType>S</IndexType><IndexValue>red</IndexValue></Field>"
				+ "<Field><IndexId>84</IndexId><IndexType>T</IndexType><IndexValue>x\u00ffy</IndexValue></Field>";
			assertHas(call("NGOModifyGlobalIndexToFolder", SESSION + "<FolderIndex>12</FolderIndex>" + fields), "<Status>-1012</Status>");
			assertHas(call("NGOModifyGlobalIndexToDocument", SESSION + "<DocumentIndex>100</DocumentIndex>" + fields), "<Status>-1012</Status>");
			// The failing request left no Tag value, so nothing from it was kept.
			assertEquals("", query("SELECT * FROM PDBGlobalIndexValue WHERE DataFieldIndex = 86"));
		}
		finally
		{
			sql("DELETE FROM PDBGlobalIndexValue WHERE DataFieldIndex = 86; DELETE FROM PDBGlobalIndex WHERE DataFieldIndex IN (84, 85, 86);"
				+ "DELETE FROM PDBTextGlobalIndex");
		}
	}

	@Test
	void keywordsTheirAliasesAndDocuments() throws Exception
	{
		assertHas(call("NGOAddKeywords", SESSION + "<Keyword>Tax</Keyword><Keyword>Audit</Keyword><AuthorizationFlag>N</AuthorizationFlag>"),
			"<KeywordValue>Tax</KeywordValue><AuthorizationFlag>N</AuthorizationFlag>", "<NoOfKeywords>2</NoOfKeywords>");
		// Lowercase 'tax' is matched to the existing Tax, and Ledger is new; the next query lists
		// both on document 101.
		assertHas(call("NGOAddKeywordsToDoc", SESSION + "<DocumentIndex>101</DocumentIndex><Keyword>tax</Keyword><Keyword>Ledger</Keyword>"),
			"<Status>0</Status>");
		assertEquals("Ledger;Tax;", query("SELECT Keyword FROM PDBDictionary D JOIN PDBKeyword K USING (KeywordIndex) WHERE DocumentIndex = 101 ORDER BY 1"));
		assertHas(call("NGOAuthorizeKeyword", SESSION + "<Keyword>Tax</Keyword><AuthorizationFlag>Y</AuthorizationFlag>"), "<Status>0</Status>");
		assertHas(call("NGOAuthorizeKeyword", SESSION + "<Keyword>Nope</Keyword><AuthorizationFlag>Y</AuthorizationFlag>"), "<Status>-50074</Status>");
		call("NGODefineAliasForKeywords", SESSION + "<Keyword>Tax</Keyword><Alias>Levy</Alias><Alias>Duty</Alias>");
		call("NGODefineAliasForKeywords", SESSION + "<Keyword>Audit</Keyword><Alias>Check</Alias>");
		// Three aliases in all, with keywords and each keyword's aliases listed in alphabetical
		// order.
		assertHas(call("NGOGetAliasList", SESSION + "<NoOfRecordsToFetch>10</NoOfRecordsToFetch>"), "<NoOfRecordsFetched>3</NoOfRecordsFetched>",
			"<KeywordProperty>\n<Keyword>Audit</Keyword><Aliases>\n<Alias>Check</Alias></Aliases>\n</KeywordProperty>\n<KeywordProperty>\n"
			+ "<Keyword>Tax</Keyword><Aliases>\n<Alias>Duty</Alias><Alias>Levy</Alias></Aliases>\n</KeywordProperty>\n</Keywords>");
		assertHas(call("NGOGetKeywordsList", SESSION + "<NoOfRecordsToFetch>10</NoOfRecordsToFetch>"),
			"<Keyword>Tax</Keyword><AuthorizationFlag>Y</AuthorizationFlag><Aliases>\n<Alias>Duty</Alias><Alias>Levy</Alias></Aliases>");
		assertHas(call("NGOGetKeywordsList", SESSION + "<NoOfRecordsToFetch>1</NoOfRecordsToFetch>"),
			"<Keyword>Audit</Keyword>", "<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>2</TotalNoOfRecords>");
		// A non-numeric record count fails with -1012.
		assertHas(call("NGOGetKeywordsList", SESSION + "<NoOfRecordsToFetch>ten</NoOfRecordsToFetch>"), "<Status>-1012</Status>");
		assertHas(call("NGOGetAllKeyWordFromDictExt", SESSION + "<NoOfRecordsToFetch>1</NoOfRecordsToFetch>"),
			"<KeywordValue>Audit</KeywordValue>", "<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>2</TotalNoOfRecords>");

		// Audit and Tax are merged into Chef's, which carries their three aliases, as the next
		// query shows.
		assertHas(call("NGOChangeKeywords", SESSION + "<Keyword>Audit</Keyword><Keyword>Tax</Keyword><FinalKeyword>Chef's</FinalKeyword>"),
			"<Status>0</Status>");
		assertEquals("Chef's,Check;Chef's,Duty;Chef's,Levy;", query("SELECT Keyword, Alias FROM PDBDictionary JOIN PDBKeywordAlias USING (KeywordIndex) ORDER BY 2"));
		call("NGODeleteAliasesFromKeyword", SESSION + "<Keyword>Chef's</Keyword><Alias>Duty</Alias>");
		assertHas(call("NGODeleteKeywordsFromDoc", SESSION + "<DocumentIndex>101</DocumentIndex><Keyword>Ledger</Keyword>"), "<Status>0</Status>");
		assertEquals("Chef's,Check;Chef's,Levy;", query("SELECT Keyword, Alias FROM PDBDictionary JOIN PDBKeywordAlias USING (KeywordIndex) ORDER BY 2"));
		// Document 101 keeps only Chef's, formerly Tax, after Ledger is removed from it.
		assertEquals("Chef's;", query("SELECT Keyword FROM PDBDictionary D JOIN PDBKeyword K USING (KeywordIndex) WHERE DocumentIndex = 101"));
		assertHas(call("NGODeleteKeywords", CLERK + "<Keyword>Ledger</Keyword>"), "<Status>-50002</Status>");
		assertHas(call("NGODeleteKeywords", SESSION + "<Keyword>Ledger</Keyword>"), "<Status>0</Status>");
		// Deleting Ledger a second time finds nothing and returns -50074.
		assertHas(call("NGODeleteKeywords", SESSION + "<Keyword>Ledger</Keyword>"), "<Status>-50074</Status>");
	}

	@Test
	void keywordsAddedWithABadUserDBIdGetItsOwnCode() throws Exception
	{
		assertHas(call("NGOAddKeywords", "<CabinetName>" + DB + "</CabinetName><UserDBId>x</UserDBId><Keyword>Tax</Keyword>"), "<Status>-1012</Status>");
	}

	@Test
	void aGlobalIndexWithoutPickableFlagIsReadAsWellFormedXml() throws Exception
	{
		sql("INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag, Pickable)"
			+ " VALUES (90, 'Shelf', 'S', 10, 'G', NULL)");
		// A NULL Pickable flag is rendered as 0.
		assertHas(call("NGOGetGlobalIndexProperty", SESSION + "<IndexId>90</IndexId>"), "<IndexName>Shelf</IndexName>", "<Pickable>0</Pickable>");
	}

	@Test
	void pickListsOfGlobalIndexesAndDataClassFields() throws Exception
	{
		sql("INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag, RightsCheckEnabled)"
			+ " VALUES (50, 'Colour', 'S', 10, 'G', 'Y'), (51, 'Memo', 'T', 0, 'G', 'N');"
			+ "INSERT INTO PDBGlobalIndexValue VALUES ('D', 100, 50, 'red'), ('D', 101, 50, 'blue'), ('F', 10, 50, 'green')");
		// The answer lists the values in alphabetical order regardless of case: amber, Blue, red.
		assertHas(call("NGOSetPickList", SESSION + "<FieldIndex>50</FieldIndex><OperationType>A</OperationType><FieldValuesList>red" + FF
			+ "Blue" + FF + "amber</FieldValuesList>"), "<FieldValue>amber</FieldValue><FieldValue>Blue</FieldValue><FieldValue>red</FieldValue>");
		// Puts an ACL on 'red' under which the clerk's pick list holds only that value; Colour has
		// RightsCheckEnabled Y.
		sql("UPDATE PDBPickList SET ACL = 'U5#010000,' WHERE FieldValue = 'red'");
		assertHas(call("NGOGetPickList", CLERK + "<FieldIndex>50</FieldIndex>"), "<Fields>\n<FieldValue>red</FieldValue></Fields>");
		// The pattern *r* matches amber and red but not Blue.
		assertHas(call("NGOGetPickList", SESSION + "<FieldIndex>50</FieldIndex><PrefixString>*r*</PrefixString>"),
			"<FieldValue>amber</FieldValue><FieldValue>red</FieldValue></Fields>");

		// Only values used by documents are returned, so folder 10's 'green' is left out.
		assertHas(call("NGOPickList", SESSION + "<ObjectType>D</ObjectType><FieldIndex>50</FieldIndex><StartFrom>1</StartFrom>"
			+ "<NoOfRecordsToFetch>10</NoOfRecordsToFetch>"), "<FieldValue>blue</FieldValue><FieldValue>red</FieldValue></Values>");
		assertHas(call("NGOPickList", SESSION + "<ObjectType>D</ObjectType><FieldIndex>50</FieldIndex><PrefixString>x*</PrefixString>"
			+ "<StartFrom>1</StartFrom><NoOfRecordsToFetch>10</NoOfRecordsToFetch>"), "<Status>0</Status><NoOfRecordsFetched>0</NoOfRecordsFetched>");
		assertHas(call("NGOPickListExt", SESSION + "<DataDefIndex>1</DataDefIndex><ObjectType>D</ObjectType><FieldIndex>1</FieldIndex>"
			+ "<StartFrom>2</StartFrom><NoOfRecordsToFetch>1</NoOfRecordsToFetch>"), "<Fields>\n<FieldValue>42</FieldValue></Fields>",
			"<NoOfRecordsFetched>1</NoOfRecordsFetched><TotalNoOfRecords>1</TotalNoOfRecords>");
		assertHas(call("NGOPickListExt", SESSION + "<DataDefIndex>0</DataDefIndex><ObjectType>F</ObjectType><FieldIndex>50</FieldIndex>"
			+ "<StartFrom>1</StartFrom><NoOfRecordsToFetch>5</NoOfRecordsToFetch>"), "<Fields>\n<FieldValue>green</FieldValue></Fields>");
		// Field 51 is a text index and is refused with -50074.
		assertHas(call("NGOPickListExt", SESSION + "<DataDefIndex>0</DataDefIndex><ObjectType>D</ObjectType><FieldIndex>51</FieldIndex>"
			+ "<StartFrom>1</StartFrom><NoOfRecordsToFetch>5</NoOfRecordsToFetch>"), "<Status>-50074</Status>");
	}

	@Test
	void aPickListIsReplacedKeepingTheValuesItHoldsAndCleared() throws Exception
	{
		sql("INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag, RightsCheckEnabled)"
			+ " VALUES (52, 'Size', 'S', 10, 'G', 'N')");
		call("NGOSetPickList", SESSION + "<FieldIndex>52</FieldIndex><OperationType>A</OperationType><FieldValuesList>small</FieldValuesList>");
		// Remembers the row index of 'small' to show that replacing keeps it.
		String small = query("SELECT PickListIndex FROM PDBPickList WHERE DataFieldIndex = 52").replace(";", "");
		assertHas(call("NGOSetPickList", SESSION + "<FieldIndex>52</FieldIndex><OperationType>M</OperationType><FieldValuesList>small" + FF
			+ "large</FieldValuesList>"), "<Status>0</Status>");
		// The new value is stored upper-cased as LARGE, while 'small' keeps its existing row, as
		// the next query shows.
		assertEquals("LARGE;small;", query("SELECT FieldValue FROM PDBPickList WHERE DataFieldIndex = 52 ORDER BY 1"));
		assertEquals("small;", query("SELECT FieldValue FROM PDBPickList WHERE PickListIndex = " + small));
		// Operation M with an empty list removes every value of the field.
		assertHas(call("NGOSetPickList", SESSION + "<FieldIndex>52</FieldIndex><OperationType>M</OperationType><FieldValuesList></FieldValuesList>"),
			"<Status>0</Status>");
		assertEquals("", query("SELECT 1 FROM PDBPickList WHERE DataFieldIndex = 52"));
	}

	@Test
	void foldersAreSearchedByTheirPropertiesDataAndIndexes() throws Exception
	{
		sql("INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag) VALUES (60, 'Site', 'S', 10, 'G');"
			+ "INSERT INTO PDBGlobalIndexValue VALUES ('F', 11, 60, 'Depot')");
		String paging = "<NoOfRecordsToFetch>10</NoOfRecordsToFetch><StartFrom>1</StartFrom>";
		// With IncludeSubFolder N, only direct children of 10 are matched. The path is built with
		// backslashes from the cabinet name down.
		assertHas(call("NGOSearchFolder", SESSION + "<LookInFolder>10</LookInFolder><IncludeSubFolder>N</IncludeSubFolder><Name>mar*</Name>"
			+ "<ShowPath>Y</ShowPath>" + paging), "<FolderIndex>11</FolderIndex>", "<FolderPath>" + DB + "\\Bills\\March</FolderPath>",
			"<NoOfRecordsFetched>1</NoOfRecordsFetched>");
		assertHas(call("NGOSearchFolder", SESSION + "<Owner>clerk</Owner>" + paging), "<FolderIndex>11</FolderIndex>",
			"<NoOfRecordsFetched>1</NoOfRecordsFetched>");
		// The Vendor criterion 'acme' matches 'Acme' on folder 10 without regard to case.
		assertHas(call("NGOSearchFolder", SESSION + "<DataDefCriteria><DataDefIndex>1</DataDefIndex><IndexId>2</IndexId><Operator>=</Operator>"
			+ "<IndexValue>acme</IndexValue></DataDefCriteria>" + paging), "<Folders>\n<Folder>\n<FolderIndex>10</FolderIndex>",
			"<NoOfRecordsFetched>1</NoOfRecordsFetched>");
		assertHas(call("NGOSearchFolder", SESSION + "<GlobalIndexCriteria><IndexType>S</IndexType><IndexId>60</IndexId><Operator>LIKE</Operator>"
			+ "<IndexValue>DEP*</IndexValue></GlobalIndexCriteria>" + paging), "<FolderIndex>11</FolderIndex>", "<NoOfRecordsFetched>1</NoOfRecordsFetched>");
		// Subfolders 11 and 12 give a MaximumHitCount of 2. Page two of size one holds Archive,
		// and TotalNoOfRecords counts only that page.
		String page = call("NGOSearchFolder", SESSION + "<LookInFolder>10</LookInFolder><IncludeSubFolder>Y</IncludeSubFolder><OrderBy>2</OrderBy>"
			+ "<SortOrder>D</SortOrder><MaximumHitCountFlag>Y</MaximumHitCountFlag><NoOfRecordsToFetch>1</NoOfRecordsToFetch><StartFrom>2</StartFrom>");
		assertHas(page, "<MaximumHitCount>2</MaximumHitCount>", "<FolderName>Archive</FolderName>", "<NoOfRecordsFetched>1</NoOfRecordsFetched>",
			"<TotalNoOfRecords>1</TotalNoOfRecords>");
		assertEquals("11,12,", folders(call("NGOSearchFolder", SESSION + "<LookInFolder>10</LookInFolder><LookInFolder>0</LookInFolder>" + paging)));
	}

	@Test
	void folderNameFiltersFindEachMatchOnce() throws Exception
	{
		sql("INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner, AccessType) VALUES (40, 0, 'Box 1', 1, 'S'), (41, 0, 'Box 2', 1, 'S'),"
			+ " (42, 0, 'Box 3', 1, 'S'), (43, 0, 'Box 4', 1, 'S'), (44, 0, 'Box 5', 1, 'S')");
		try
		{
			assertEquals("11,", folders(call("NGOSearchFolder", SESSION + "<Name>*ch</Name><NoOfRecordsToFetch>10</NoOfRecordsToFetch><StartFrom>1</StartFrom>")));
			// Five Box folders match; starting at the fifth with room for two leaves only folder
			// 44.
			assertEquals("44,", folders(call("NGOSearchFolder", SESSION + "<Name>box*</Name><NoOfRecordsToFetch>2</NoOfRecordsToFetch><StartFrom>5</StartFrom>")));
		}
		finally
		{
			sql("DELETE FROM PDBFolder WHERE FolderIndex BETWEEN 40 AND 44");
		}
	}

	@Test
	void foldersAreSearchedInTheGivenFolderOnly() throws Exception
	{
		sql("INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner, AccessType) VALUES (8, 0, 'Eight', 1, 'S'), (9, 8, 'Nine', 1, 'S')");
		try
		{
			// Folder 9 lies under folder 8, not under 10, so only 11 and 12 are returned.
			assertEquals("11,12,", folders(call("NGOSearchFolder", SESSION + "<LookInFolder>10</LookInFolder><NoOfRecordsToFetch>9</NoOfRecordsToFetch>"
				+ "<StartFrom>1</StartFrom>")));
		}
		finally
		{
			sql("DELETE FROM PDBFolder WHERE FolderIndex IN (8, 9)");
		}
	}

	static String folders(String answer)
	{
		// Each FolderIndex value followed by a comma, in answer order.
		return Pattern.compile("<FolderIndex>([^<]*)</FolderIndex>").matcher(answer).results().map(m -> m.group(1) + ",").collect(Collectors.joining());
	}

	@Test
	void documentSearchConditionsFolderTreesAndIndexMatches() throws Exception
	{
		// The stored function is called directly and its whole result string is compared verbatim:
		// a status, the condition text with placeholders and the parameter list.
		assertEquals("0" + FF + " AND A.CreatedDateTime >= ? AND A.CreatedDateTime <= ? AND A.NoOfPages >= ?" + FF
			+ "93\u00162020-01-01 00:00:00\u001693\u00162020-12-31 23:59:59\u00164\u00165\u0016;",
			query("SELECT CreateConditionString('C,P,', '5,', NULL, '2020-01-01,2020-12-31', NULL, NULL, NULL)"));
		// Temporary tables that FolderTree and SchGindex write into.
		sql("CREATE TEMP TABLE TempFolderTree (FolderIndex int8, Leaf int8); CREATE TEMP TABLE TEMPSEARCHGLI (DocumentIndex int8)");
		assertEquals(";", query("SELECT FolderTree('TempFolderTree', '10::bigint', 'Y')"));
		// Folder 10 is entered with Leaf 0 and its children 11 and 12 with Leaf 1.
		assertEquals("10,0;11,1;12,1;", query("SELECT * FROM TempFolderTree ORDER BY 1"));
		// Two criteria joined by OR: Amount > 10 matches document 100 with 42, and Vendor = bolt
		// matches document 101 with 'Bolt'.
		assertEquals("0;", query("SELECT PRTSearchOnDDI('D', '1" + FF + "1" + FF + ">" + FF + "10" + FF + "OR" + JTSConstant.Char252 + "1" + FF + "2"
			+ FF + "=" + FF + "bolt" + FF + JTSConstant.Char252 + "', 'Y')"));
		assertEquals("100;101;", query("SELECT * FROM SearchDDIObject ORDER BY 1"));
		sql("INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType,"
			+ " DataFieldLength, GlobalOrDataFlag) VALUES (70, 'Year', 'I', 0, 'G'); INSERT INTO PDBGlobalIndexValue VALUES ('D', 100, 70, '2024'),"
			+ " ('D', 101, 70, '2019')");
		// Only document 100's 2024 meets Year >= 2020, so TEMPSEARCHGLI holds just 100.
		assertEquals("0" + FF + "1;", query("SELECT SchGindex('I=70" + FF + ">=" + FF + "2020" + JTSConstant.Char248 + JTSConstant.Char252 + "', NULL, 'D', 4321)"));
		assertEquals("100;", query("SELECT * FROM TEMPSEARCHGLI"));
		// Writes an audit entry for action 221 on folder 10 from session 4321. The entry is read
		// back with the folder's name and the session's user name.
		assertEquals("0;", query("SELECT PRTGenerateLog(1, NULL, 221, 10, 'F', NULL, NULL, 4321, NULL, NULL, 'F', NULL, -1, NULL, NULL)"));
		assertEquals("221,F,Bills,Supervisor;", query("SELECT ActionId, ActiveObjectType, ActiveObjectName, UserName FROM PDBNewAuditTrail_Table"
			+ " WHERE ActionId = 221"));
	}

	static String names(String answer)
	{
		// Each DocumentName value followed by a comma, in answer order.
		return Pattern.compile("<DocumentName>([^<]*)</DocumentName>").matcher(answer).results().map(m -> m.group(1) + ",").collect(Collectors.joining());
	}

	@Test
	void documentsAreSearchedThroughTheServer() throws Exception
	{
		sql("INSERT INTO PDBGlobalIndex (DataFieldIndex, DataFieldName, DataFieldType, DataFieldLength, GlobalOrDataFlag) VALUES (80, 'Desk', 'S', 10, 'G');"
			+ "INSERT INTO PDBGlobalIndexValue VALUES ('D', 100, 80, 'front'), ('D', 101, 80, 'front')");
		String desk = "<GlobalIndexCriterion><GlobalIndexCriteria><IndexType>S</IndexType><IndexId>80</IndexId><Operator>=</Operator>"
			+ "<IndexValue>front</IndexValue></GlobalIndexCriteria></GlobalIndexCriterion>";
		assertEquals("inv-1,inv-2,", names(call("NGOSearchDocumentExt", SESSION + "<LookInFolder>0</LookInFolder><IncludeSubFolder>Y</IncludeSubFolder>"
			+ "<Name>inv*</Name><NoOfRecordsToFetch>10</NoOfRecordsToFetch>")));
		// Only document 100 has Vendor 'Acme'; document 101's row holds 'Bolt'.
		assertEquals("inv-1,", names(call("NGOSearchDocumentExt", SESSION + "<DataDefCriterion><DataDefCriteria><DataDefIndex>1</DataDefIndex>"
			+ "<IndexId>2</IndexId><Operator>=</Operator><IndexValue>acme</IndexValue></DataDefCriteria></DataDefCriterion>")));
		assertEquals("inv-1,inv-2,", names(call("NGOSearchDocumentExt", SESSION + desk)));
		// The clerk's search on the same criterion returns only inv-2, leaving out document 100.
		assertEquals("inv-2,", names(call("NGOSearchDocumentExt", CLERK + desk)));
		java.time.LocalDate today = java.time.LocalDate.now();
		assertHas(call("NGOSearchDocumentExt", SESSION + "<Name>inv-1</Name><ReportFlag>Y</ReportFlag>"), "Omni_SearchReport_" + today.getYear() + "-"
			+ today.getMonthValue() + "-" + today.getDayOfMonth() + "-");
	}

	@Test
	void documentSearchCriteriaKeepTheirMeaning() throws Exception
	{
		// Apostrophes in the user and document names check that criteria are quoted correctly.
		sql("INSERT INTO PDBUser (UserIndex, UserName) VALUES (6, 'o''hara'); INSERT INTO PDBFolder (FolderIndex, ParentFolderIndex, Name, Owner,"
			+ " AccessType, FolderType) VALUES (30, 0, 'Tray', 1, 'S', 'A'); INSERT INTO PDBDocument (DocumentIndex, Name, ParentFolderIndex, Owner,"
			+ " AppName) VALUES (130, 'Bob''s note', 30, 6, 'txt')");
		try
		{
			String all = SESSION + "<LookInFolder>0</LookInFolder><IncludeSubFolder>Y</IncludeSubFolder><NoOfRecordsToFetch>10</NoOfRecordsToFetch>";
			assertEquals("Bob's note,", names(call("NGOSearchDocumentExt", all + "<Name>bob's note</Name>")));
			assertEquals("Bob's note,", names(call("NGOSearchDocumentExt", all + "<Owner>O'Hara</Owner>")));
			assertEquals("Bob's note,", names(call("NGOSearchDocumentExt", all + "<CreatedByAppName>*xt</CreatedByAppName>")));
			// SearchScope 2 limits the search to the documents of PreviousList, here only document
			// 100.
			assertEquals("inv-1,", names(call("NGOSearchDocumentExt", all + "<SearchScope>2</SearchScope><PreviousList><Document>"
				+ "<DocumentIndex>100</DocumentIndex><ParentFolderIndex>0</ParentFolderIndex></Document></PreviousList>")));
			assertEquals("Bob's note,", names(call("NGOSearchDocumentExt", SESSION + "<LookInFolder>30</LookInFolder><NoOfRecordsToFetch>10</NoOfRecordsToFetch>")));
			// A criterion on a field the class lacks gives status 0 with empty results rather than
			// an error.
			assertHas(call("NGOSearchDocumentExt", SESSION + "<DataDefCriterion><DataDefCriteria><DataDefIndex>1</DataDefIndex><IndexId>9</IndexId>"
				+ "<Operator>=</Operator><IndexValue>x</IndexValue></DataDefCriteria></DataDefCriterion>"), "<Status>0</Status><SearchResults>\n</SearchResults>");
		}
		finally
		{
			sql("DELETE FROM PDBDocument WHERE DocumentIndex = 130; DELETE FROM PDBFolder WHERE FolderIndex = 30; DELETE FROM PDBUser WHERE UserIndex = 6");
		}
	}

	@Test
	void documentsAreHandedToTheFullTextServiceUntilMarked() throws Exception
	{
		String due = call("NGOFTSGetDocForFTS", SESSION + "<FoldDocIndex>10</FoldDocIndex><FoldDocFlag>F</FoldDocFlag><IncludeSubFolder>Y</IncludeSubFolder>"
			+ "<NoOfRecordsToFetch>1</NoOfRecordsToFetch>");
		// Documents 100 and 101 in folder 10's tree are due, and a page of one returns 100 first.
		assertHas(due, "<Status>0</Status><TotalNoOfRecords>2</TotalNoOfRecords>", "<DocumentIndex>100</DocumentIndex><DocumentName>inv-1</DocumentName>");
		assertHas(call("NGOFTSSetFTSDataEx", CLERK + "<DocumentIndex>100</DocumentIndex><FTSFlag>Y</FTSFlag>"), "<Status>-50002</Status>");
		assertHas(call("NGOFTSSetFTSDataEx", SESSION + "<DocumentIndex>100</DocumentIndex><FTSFlag>Y</FTSFlag>"),
			"<Status>0</Status></NGOFTSSetFTSDataEx_Output>");
		// Once 100 is marked, folder 10 alone has no document due and the answer is -50112.
		assertHas(call("NGOFTSGetDocForFTS", SESSION + "<FoldDocIndex>10</FoldDocIndex><FoldDocFlag>F</FoldDocFlag><NoOfRecordsToFetch>5</NoOfRecordsToFetch>"),
			"<Status>-50112</Status>");
		// Without a folder, the clerk is handed only document 101, which remains unmarked.
		assertHas(call("NGOFTSGetDocForFTS", CLERK + "<NoOfRecordsToFetch>5</NoOfRecordsToFetch>"), "<TotalNoOfRecords>1</TotalNoOfRecords>",
			"<DocumentIndex>101</DocumentIndex>");
	}

	@Test
	void userSqlInsertsChangesSelectsAndDeletesRows() throws Exception
	{
		// Ordinary table the user SQL options are run against.
		sql("CREATE TABLE Visitors (Id int, Name varchar(20))");
		String visitors = SESSION + "<TableName>Visitors</TableName><ColumnList>Id,Name</ColumnList>";
		String second = "<WhereCriteria><Expression1>Id</Expression1><Operator>=</Operator><Expression2>2</Expression2></WhereCriteria>";
		assertHas(call("NGOUserSQL", visitors + "<Operation>I</Operation><ValueList><Value>1</Value><Value>Ann</Value></ValueList>"
			+ "<ValueList><Value>2</Value><Value>Bo</Value></ValueList>"), "<Status>0</Status>");
		// The single column of ColumnList takes the single value, only in the row matched by
		// WhereCriteria.
		assertHas(call("NGOUserSQL", SESSION + "<TableName>Visitors</TableName><ColumnList>Name</ColumnList><Operation>M</Operation>"
			+ "<ValueList><Value>Bob</Value></ValueList>" + second), "<Status>0</Status>");
		assertHas(call("NGOUserSQL", visitors + "<Operation>S</Operation>"), "<Status>0</Status><Rows>\n<Row>\n<Id>1</Id><Name>Ann</Name></Row>\n"
			+ "<Row>\n<Id>2</Id><Name>Bob</Name></Row>\n</Rows>");
		// The column name comes back as 'name' because PostgreSQL folds unquoted identifiers to
		// lower case.
		assertHas(call("NGOUserSQLEx", SESSION + "<Query>SELECT Name FROM Visitors WHERE Id = 2</Query>"), "<Status>0</Status><Columns>\n<Column>\n"
			+ "<Name>name</Name>", "<Rows>\n<Row>\n<Value>Bob</Value></Row>\n</Rows>");
		assertHas(call("NGOUserSQL", SESSION + "<TableName>Visitors</TableName><Operation>D</Operation>" + second), "<Status>0</Status>");
		assertEquals("1,Ann;", query("SELECT * FROM Visitors"));
		// A select matching no rows returns an empty Rows element with status 0.
		assertHas(call("NGOUserSQL", visitors + "<Operation>S</Operation>" + second), "<Status>0</Status><Rows>\n</Rows>");
		assertHas(call("NGOUserSQL", CLERK + "<TableName>Visitors</TableName><Operation>S</Operation>"), "<Status>-50002</Status>");
		assertHas(call("NGOUserSQLEx", CLERK + "<Query>SELECT 1</Query>"), "<Status>-50002</Status>");
	}
}
