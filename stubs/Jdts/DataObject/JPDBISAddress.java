/* Stands in for the image-server SDK (Jdts): one site of the sites list. In the stand-in the address is
 * the site's folder and the port its id (see ISPack.ImageStore). */
package Jdts.DataObject;

public class JPDBISAddress
{
	public short m_nId;
	public String m_strAddress;
	public String m_strPort;
}
