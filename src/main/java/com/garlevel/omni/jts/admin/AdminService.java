package com.garlevel.omni.jts.admin;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.OmniConfigLocator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The admin services NGOAdminServiceHandlerBean runs by the request's AdminOption: the server's
 * settings in ngdbini/NGOServer.xml, which the server reads when it starts. The wrapper's ports
 * are not known here, so AdminPort and ServerPort are answered empty for the wrapper to fill in.
 */
public class AdminService
{
	static final String[] PROPERTIES = {"CharacterSet", "BatchSize", "ThresholdTime", "ReportBatchSize", "ReportQueryTimeout", "ThesaurusName"};

	private File settingsFile()
	{
		return new File(OmniConfigLocator.getInstance().getLocation("Omni_Config_Location"), "ngdbini/NGOServer.xml");
	}

	private XMLParser readSettings() throws JTSException
	{
		try
		{
			return new XMLParser(new String(Files.readAllBytes(settingsFile().toPath()), "UTF-8"));
		}
		catch (IOException e)
		{
			throw new JTSException(-1001, e.getMessage());
		}
	}

	public String GetServerProperty(String inputXml) throws JTSException
	{
		XMLParser settings = readSettings();
		XMLGenerator generator = new XMLGenerator();
		StringBuffer outputXml = new StringBuffer(500);
		outputXml.append(generator.createOutputFile("GetServerProperty", 'A'));
		outputXml.append(generator.writeValueOf("Status", "0"));
		outputXml.append(generator.writeValueOf("AdminPort", ""));
		outputXml.append(generator.writeValueOf("ServerPort", ""));
		for (int i = 0; i < PROPERTIES.length; i++)
			outputXml.append(generator.writeValueOf(PROPERTIES[i], settings.getValueOf(PROPERTIES[i]).trim()));
		outputXml.append(generator.closeOutputFile("GetServerProperty"));
		return outputXml.toString();
	}

	/** Writes the settings the request carries; they take effect when the server starts again. */
	public String ChangeServerProperty(String inputXml) throws JTSException
	{
		XMLParser input = new XMLParser(inputXml);
		XMLParser settings = readSettings();
		for (int i = 0; i < PROPERTIES.length; i++)
		{
			if (input.getTagStartIndex(PROPERTIES[i], 0, 0) >= 0)
				settings.changeValue(PROPERTIES[i], input.getValueOf(PROPERTIES[i]).trim());
		}
		try
		{
			Files.write(settingsFile().toPath(), settings.toString().getBytes("UTF-8"));
		}
		catch (IOException e)
		{
			throw new JTSException(-1001, e.getMessage());
		}
		XMLGenerator generator = new XMLGenerator();
		return generator.createOutputFile("ChangeServerProperty", 'A') + generator.writeValueOf("Status", "0")
			+ generator.closeOutputFile("ChangeServerProperty");
	}
}
