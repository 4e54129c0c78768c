package com.garlevel.omni.jts.cmgr;

import java.math.BigDecimal;

/**
 * Builds the pieces of a response XML.
 */
public class XMLGenerator
{
	public String createOutputFile(String option)
	{
		return "<?xml version=\"1.0\"?><" + option + "_Output><Option>" + option + "</Option>";
	}

	/** 'A' starts the answer of an admin service, named by its AdminOption. */
	public String createOutputFile(String option, char type)
	{
		if (type != 'A')
			return createOutputFile(option);
		return "<?xml version=\"1.0\"?><" + option + "_Output><AdminOption>" + option + "</AdminOption>";
	}

	public String closeOutputFile(String option)
	{
		return "</" + option + "_Output>";
	}

	/** A null value (SQL NULL) gives an empty element. */
	public String writeValueOf(String tag, String value)
	{
		return "<" + tag + ">" + ((value == null) ? "" : value) + "</" + tag + ">";
	}

	/** Binary data as characters of the server's character set, read back by XMLParser.getValueOf(tag, "Binary"). */
	public String writeValueOf(String tag, String value, String binary)
	{
		return writeValueOf(tag, value);
	}

	/** A float value from the database in plain decimal notation: "1.5E7" gives "15000000". */
	public String getfloatValue(String value)
	{
		return new BigDecimal(value.trim()).toPlainString();
	}

	public String writefloatValue(String tag, String value)
	{
		return writeValueOf(tag, getfloatValue(value));
	}

	/** A complete workflow error answer. */
	public String writeError(String option, int mainCode, int subCode, String subject, String description, String typeOfError)
	{
		StringBuffer error = new StringBuffer(300);
		error.append(createOutputFile(option));
		error.append("<Exception>\n");
		error.append(writeValueOf("MainCode", String.valueOf(mainCode))).append("\n");
		error.append(writeValueOf("SubErrorCode", String.valueOf(subCode))).append("\n");
		error.append(writeValueOf("TypeOfError", typeOfError)).append("\n");
		error.append(writeValueOf("Subject", subject)).append("\n");
		error.append(writeValueOf("Description", description)).append("\n");
		error.append("</Exception>\n");
		error.append(closeOutputFile(option));
		return error.toString();
	}
}
