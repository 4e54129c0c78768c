/* Stands in for the image-server SDK (NSMS): a requester to a site's storage server, which in the
 * stand-in is the site's folder (see ISPack.ImageStore). Set by CPISIOInterface.ISConnectToRemoteSMS_MT. */
package NSMS;

import java.io.File;

public class CSMSRqstr
{
	public File m_fSite;
}
