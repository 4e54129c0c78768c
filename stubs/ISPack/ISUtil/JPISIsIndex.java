/* Stands in for the image-server SDK (ISPack): a document's image-server index, document and volume. */
package ISPack.ISUtil;

public class JPISIsIndex
{
	public short m_sVolumeId;
	public int m_nDocIndex;
}
