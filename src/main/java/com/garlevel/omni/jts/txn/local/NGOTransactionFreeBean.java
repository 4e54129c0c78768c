package com.garlevel.omni.jts.txn.local;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.garlevel.omni.jts.txn.NGOServerInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

/**
 * The bean behind NGOTransactionFreeLocal: the transactions that run with no cabinet connection,
 * by the methodId NGOClientServiceHandlerBean gives them.
 */
public class NGOTransactionFreeBean extends NGOServerInterface
{
	public String execute(int methodId, XMLParser parser, XMLGenerator generator) throws JTSException
	{
		StringBuffer outputXml = new StringBuffer(200);
		String option = parser.getValueOf("Option");
		outputXml.append(generator.createOutputFile(option));
		outputXml.append(generator.writeValueOf("Status", "0"));
		if (methodId == 1)
		{
			// NGOGetListOfCabinets: the cabinets in the server's settings
			outputXml.append("<Cabinets>");
			for (Iterator cabinets = ServerProperty.getReference().getCabinetNames().iterator(); cabinets.hasNext();)
				outputXml.append("<CabinetStructure>" + generator.writeValueOf("CabinetName", (String) cabinets.next()) + "</CabinetStructure>");
			outputXml.append("</Cabinets>");
		}
		else if (methodId == 2)
		{
			// NGOGetServerDateTime
			outputXml.append(generator.writeValueOf("ServerDateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
		}
		else if (methodId == 4)
		{
			// NGODeleteFile: a file of the reports folder, SystemReports in the server's folder,
			// where the report and export transactions write theirs
			String fileName = parser.getValueOf("AbsoluteFileName", "", false);
			File file = new File(fileName), reports = new File(System.getProperty("user.dir"), "SystemReports");
			if (!file.toPath().toAbsolutePath().normalize().startsWith(reports.toPath().toAbsolutePath()) || !file.delete())
				throw new JTSException(-1000, "File " + fileName + " is not deleted.");
		}
		else
			throw new JTSException(-1012, "Not Implemented.");
		outputXml.append(generator.closeOutputFile(option));
		return outputXml.toString();
	}
}
