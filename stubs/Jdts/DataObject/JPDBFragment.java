/* Stands in for the image-server SDK (Jdts): one entry of a volume block list, the block id. */
package Jdts.DataObject;

public class JPDBFragment
{
	public short m_nId;
}
