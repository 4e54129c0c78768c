package com.garlevel.omni.jts.cmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class XMLGeneratorTest
{
	private final XMLGenerator gen = new XMLGenerator();

	@Test
	void answersHaveTheirOptionFrame()
	{
		String out = gen.createOutputFile("NGOGetBuildVersion") + gen.writeValueOf("Status", "0")
				+ gen.writeValueOf("Comment", null) + gen.closeOutputFile("NGOGetBuildVersion");
		assertEquals("<?xml version=\"1.0\"?><NGOGetBuildVersion_Output><Option>NGOGetBuildVersion</Option>"
				+ "<Status>0</Status><Comment></Comment></NGOGetBuildVersion_Output>", out);
		String admin = gen.createOutputFile("GetServerProperty", 'A') + gen.closeOutputFile("GetServerProperty");
		assertEquals("GetServerProperty", new XMLParser(admin).getServiceName('A'));
		assertEquals("", new XMLParser(admin).getServiceName('O'));

		XMLParser error = new XMLParser(gen.writeError("CreateWorkItem", 400, 802, "Subject", null, "TEMPORARY"));
		assertEquals("CreateWorkItem", error.getValueOf("Option"));
		assertEquals("400", error.getValueOf("MainCode"));
		assertEquals("802", error.getValueOf("SubErrorCode"));
		assertEquals("TEMPORARY", error.getValueOf("TypeOfError"));
		assertEquals("", error.getValueOf("Description"));
	}

	@Test
	void binaryDataAndFloatsComeBackWhole()
	{
		String data = "\u00ff\u00df<x></ImageData\u0000\u00e9";
		String xml = "<In>" + gen.writeValueOf("ImageData", data, "Binary") + "<Next>1</Next></In>";
		assertEquals(data, new XMLParser(xml).getValueOf("ImageData", "Binary"));
		assertEquals("", new XMLParser("<In></In>").getValueOf("ImageData", "Binary"));

		assertEquals("15000000", gen.getfloatValue("1.5E7"));
		assertEquals("1.50", gen.getfloatValue(" 1.50 "));
		assertEquals("<IndexValue>0.0001</IndexValue>", gen.writefloatValue("IndexValue", "1e-4"));
		assertThrows(NumberFormatException.class, () -> gen.getfloatValue("abc"));
	}
}
