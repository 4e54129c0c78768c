/*
 * Exercises XMLParser, which reads tag values from a string. Tag names match in any case, values
 * come back as raw inner text, and a missing tag gives an empty string. Typed getters apply
 * defaults or throw JTSException for required tags. Repeated tags are read through one cursor per
 * tag name, offset windows bound each lookup, and changeValue, createList and convertToSQLString
 * edit or walk the text.
 */
package com.garlevel.omni.jts.cmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garlevel.omni.jts.excp.JTSException;
import org.junit.jupiter.api.Test;

class XMLParserTest
{
	@Test
	void valuesAreRawCaseInsensitiveAndEmptyWhenMissing()
	{
		XMLParser parser = new XMLParser("<PathInfo><Location><Name>Log</Name><Path>/Var/\u00dfX</Path></Location>"
				+ "<OPTION> Mixed Case </OPTION></PathInfo>");
		// Nested markup comes back verbatim, so a value can be handed to a new XMLParser to read
		// deeper tags, as the Path lookup does.
		assertEquals("<Name>Log</Name><Path>/Var/\u00dfX</Path>", parser.getValueOf("location"));
		assertEquals(" Mixed Case ", parser.getValueOf("Option"));
		assertEquals("/Var/\u00dfX", new XMLParser(parser.getValueOf("Location")).getValueOf("PATH"));
		assertEquals("", parser.getValueOf("Missing"));
		assertEquals("Mixed Case", parser.getServiceName('O').trim());
	}

	@Test
	void requiredTagsThrowAndOptionalTagsTakeTheirDefault() throws JTSException
	{
		XMLParser parser = new XMLParser("<In><Option>NGOX</Option><Empty></Empty><Port>3333</Port><Flag>Y</Flag></In>");
		// With false the tag is required: a present tag returns its text, even when empty, and an
		// absent one throws JTSException with code -50074. With true, an absent or empty tag gives
		// the default, null included.
		assertEquals("NGOX", parser.getValueOf("Option", "", false));
		assertEquals("", parser.getValueOf("Empty", "d", false));
		assertEquals("d", parser.getValueOf("Absent", "d", true));
		assertEquals("d", parser.getValueOf("Empty", "d", true));
		assertEquals(null, parser.getValueOf("Absent", null, true));
		assertEquals("", parser.getValueOf("Absent", true));
		assertEquals(-50074, assertThrows(JTSException.class, () -> parser.getValueOf("Absent", "d", false)).getErrorCode());
		assertThrows(JTSException.class, () -> parser.getIntOf("Absent", 1, false));
		assertEquals(3333, parser.getIntOf("Port", 1, false));
		assertEquals(30, parser.getIntOf("Absent", 30, true));
		assertEquals(30, parser.getIntOf("Empty", 30, true));
		assertEquals((short) 9999, parser.getShortOf("Absent", (short) 9999, true));
		assertEquals('Y', parser.getCharOf("Flag", 'N', true));
		assertEquals('N', parser.getCharOf("Absent", 'N', true));
		// Non-numeric text throws NumberFormatException instead of falling back to the default,
		// even for an optional tag.
		assertThrows(NumberFormatException.class, () -> parser.getIntOf("Flag", 0, true));
	}

	@Test
	void repeatedTagsKeepOneCursorPerTag()
	{
		XMLParser parser = new XMLParser("<L><Id>1</Id><Val>a</Val><Id>2</Id><Val>b</Val><Id>3</Id><Val>c</Val></L>");
		assertEquals(3, parser.getNoOfFields("id"));
		// Each tag name keeps its own cursor: reading Val never moves Id's, and past the last Id
		// getNextValueOf gives an empty string.
		assertEquals("1", parser.getNextValueOf("Id"));
		assertEquals("2", parser.getNextValueOf("Id"));
		// getFirstValueOf leaves Val's cursor after its first match, so the next Val read gives b.
		assertEquals("a", parser.getFirstValueOf("Val"));
		assertEquals("3", parser.getNextValueOf("Id"));
		assertEquals("b", parser.getNextValueOf("Val"));
		assertEquals("", parser.getNextValueOf("Id"));
		assertEquals("1", parser.getFirstValueOf("Id"));
		// Searching from the end of the first Id finds 2 and leaves the Id cursor there, so the
		// next read gives 3.
		assertEquals("2", parser.getFirstValueOf("Id", parser.getEndIndex("Id", 0, 0)));
		assertEquals("3", parser.getNextValueOf("Id"));
		// The Id cursor had passed the old text's end, yet 9 is read, so setting new text starts
		// every cursor over.
		parser.setInputXML("<L><Id>9</Id></L>");
		assertEquals("9", parser.getNextValueOf("Id"));
	}

	@Test
	void searchWindowsBoundEveryLookUp()
	{
		String xml = "<R><Field><IndexId>1</IndexId></Field><Field><IndexId>2</IndexId><IndexValue>x</IndexValue></Field></R>";
		XMLParser parser = new XMLParser(xml);
		// The start is the offset just after the opening tag and the end the offset of the closing
		// tag; an end of 0 searches to the text's end.
		int firstStart = parser.getStartIndex("Field", 0, 0);
		int firstEnd = parser.getEndIndex("Field", firstStart, 0);
		assertEquals("<Field>", xml.substring(firstStart - 7, firstStart));
		assertEquals("</Field>", xml.substring(firstEnd, firstEnd + 8));
		assertEquals("1", parser.getValueOf("IndexId", firstStart, firstEnd));
		assertEquals("", parser.getValueOf("IndexValue", firstStart, firstEnd));
		assertEquals(1, parser.getNoOfFields("IndexId", firstStart, firstEnd));
		assertEquals(2, parser.getNoOfFields("IndexId", 0, 0));
		int secondStart = parser.getStartIndex("Field", firstEnd, 0);
		assertEquals("2", parser.getValueOf("IndexId", secondStart, parser.getEndIndex("Field", secondStart, 0)));
		// A tag not found inside the window gives -1.
		assertEquals(-1, parser.getStartIndex("Field", secondStart, 0));
		assertEquals(-1, parser.getStartIndex("IndexValue", 0, secondStart + 10));
		int tag = parser.getTagStartIndex("IndexId", firstEnd, 0);
		assertEquals("2", parser.getValueOf("IndexId", tag, 0));

		// the admin port rewrite: index - 11 is "<AdminPort>", end + 12 follows "</AdminPort>"
		String answer = "<Out><AdminPort>1</AdminPort><ServerPort>2</ServerPort></Out>";
		XMLParser ports = new XMLParser(answer);
		int adm = ports.getStartIndex("AdminPort", 0, 0);
		int pos = ports.getEndIndex("AdminPort", adm, 0);
		assertEquals("<Out><AdminPort>7</AdminPort><ServerPort>2</ServerPort></Out>",
				answer.substring(0, adm - 11) + "<AdminPort>7</AdminPort>" + answer.substring(pos + 12));
	}

	@Test
	void changeValueListsAndSqlText()
	{
		XMLParser parser = new XMLParser("<In><CabinetName>old</CabinetName><Cabinets><CabinetStructure><CabinetName>a</CabinetName>"
				+ "</CabinetStructure><CabinetStructure><CabinetName>b</CabinetName></CabinetStructure></Cabinets></In>");
		// The match ignores case and only the outer CabinetName changes; the nested a and b stay,
		// as the list reads show.
		parser.changeValue("cabinetname", "arch");
		assertEquals("arch", parser.getValueOf("CabinetName"));
		// getVal reads inside the current CabinetStructure, skip moves to the next, and
		// reInitialize returns to the first.
		NGXmlList list = parser.createList("Cabinets", "CabinetStructure");
		assertEquals(2, new XMLParser(list.getList()).getNoOfFields("CabinetStructure"));
		assertEquals("a", list.getVal("CabinetName"));
		list.skip();
		assertEquals("<CabinetName>b</CabinetName>", list.getVal("CabinetStructure"));
		list.skip();
		assertFalse(list.hasMoreElements());
		list.reInitialize();
		assertEquals("a", list.getVal("CabinetName"));
		assertFalse(parser.createList("Nothing", "Item").hasMoreElements());
		// Single quotes are doubled and other characters, such as the asterisk, are left as they
		// are.
		assertEquals("O''Brien*", parser.convertToSQLString("O'Brien*"));
	}
}
