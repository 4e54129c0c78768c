/* Stands in for the image-server SDK (ISPack): the description of a volume block to be made at a replica site. */
package ISPack.ISUtil;

public class JPISRecoverVolBlock
{
	public short m_sHomeSite;
	public String m_strDefVolumePath;
	public String m_strVolumeName;
	public short m_sVolBlockSize;
	public char m_cReplicateType;
	public String m_strVolBlockPath;
}
