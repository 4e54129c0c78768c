/* Stands in for the image-server SDK (ISPack): a document's recovery information, as kept in its volume block. */
package ISPack.ISUtil;

public class JPISRecoverDoc
{
	public int m_nDocIndex;
	public int m_nDocSize;
}
