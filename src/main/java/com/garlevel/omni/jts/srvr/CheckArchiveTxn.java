package com.garlevel.omni.jts.srvr;

/**
 * An archive cabinet (cabinet type R) is served by the cabinet its settings name as MainCabinet.
 */
public class CheckArchiveTxn
{
	/** The cabinet that runs option for the archive cabinet: its MainCabinet, else itself. */
	public static String getNewCabinetName(String cabinetName, String option)
	{
		return ServerProperty.getReference().getMainCabinet(cabinetName);
	}
}
