/*
 * Checks that EWUserTable turns its name and fields into an XML fragment with markup in field
 * names escaped. It also checks that EWException is thrown for a blank name, an empty field list,
 * or a char field with no length.
 */
package com.garlevel.eworkstyle.supportbeans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class EWUserTableTest
{
	@Test
	void aTableGivesItsFieldsXmlAndRefusesWhatCannotBeDefined() throws Exception
	{
		// A length of -1, an empty attribute and an empty default each leave their element out, as
		// the expected XML shows for both fields.
		Vector fields = new Vector(List.of(new EWUserTableField("Name", "varchar", 64, "NOT NULL", ""),
				new EWUserTableField("Note<1>", "int", -1, "", "0")));
		assertEquals("<TableName>Staff</TableName><Fields><Field><Name>Name</Name><Type>varchar</Type><FieldLength>64</FieldLength>"
				+ "<Attribute>NOT NULL</Attribute></Field><Field><Name>Note&lt;1&gt;</Name><Type>int</Type><Default>0</Default></Field>"
				+ "</Fields>", new EWUserTable("Staff", fields).getUserTableXML());

		assertThrows(EWException.class, () -> new EWUserTable(" ", fields).getUserTableXML());
		assertThrows(EWException.class, () -> new EWUserTable("Staff", new Vector()).getUserTableXML());
		assertThrows(EWException.class, () -> new EWUserTable("Staff", new Vector(List.of(new EWUserTableField("Code", "char", -1, "", ""))))
				.getUserTableXML());
	}
}
