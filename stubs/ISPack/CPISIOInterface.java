/* Stands in for the image-server SDK (ISPack): connections to a site's storage server, which in the stand-in
 * is the site's folder (the address the sites list gives; the port is not used), and making a volume block there. */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISRecoverVolBlock;

import NSMS.CSMSRqstr;

import java.io.File;
import java.io.IOException;

public class CPISIOInterface
{
	public static void ISConnectToRemoteSMS_MT(CSMSRqstr sms, String strAddress, short sPort, boolean bFlag, Object reserved) throws JPISException
	{
		sms.m_fSite = ImageStore.siteAt(strAddress);
	}

	public static void ISDisconnectFromRemoteSMS_MT(CSMSRqstr sms, boolean bFlag, Object reserved) throws JPISException
	{
		if(sms.m_fSite == null)
			throw new JPISException(ImageStore.SITE_NOT_FOUND, "Not connected to a site");
		sms.m_fSite = null;
	}

	/** Makes the empty volume block named by the block path in the site folder at the address. */
	public static void ISCreateIntermediateVolBlock1_MT(short sVolumeId, short sSiteId, JPISRecoverVolBlock recoverBlock, Object reserved,
		String strAddress, short sPort, short sBlockType, String strVersion, boolean bFlag, Object reserved2) throws JPISException
	{
		File block = new File(ImageStore.siteAt(strAddress), new File(recoverBlock.m_strVolBlockPath).getName());
		try{
			block.createNewFile();
		}catch(IOException e){
			throw new JPISException(ImageStore.IO_ERROR, e.toString());
		}
	}
}
