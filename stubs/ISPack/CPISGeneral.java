/* Stands in for the image-server SDK (ISPack): volume block file names and the recovery record kept
 * before each document in a block (layout in ImageStore). */
package ISPack;

import ISPack.ISUtil.JPDBRecoverDocData;
import ISPack.ISUtil.JPISRecoverDoc;

import Jdts.DataObject.JPDBString;

public class CPISGeneral
{
	/** The file name of a volume block at a site; the two further numbers and the version do not change the stand-in's names. */
	public static void BuildImageFileName(short sVolumeId, int nVolBlockId, short sSiteId, short sReserved1, short sReserved2, String strVersion, JPDBString fileName)
	{
		fileName.value = ImageStore.blockName(sVolumeId, nVolBlockId, sSiteId);
	}

	/** Reads a 960-byte recovery record. */
	public static void ConvertByteArrayToRecoveryInfo(byte[] record, JPISRecoverDoc recoverDoc, JPDBRecoverDocData recoverDocData)
	{
		ImageStore.Document document = ImageStore.recoveryInfo(record);
		recoverDoc.m_nDocIndex = document.index;
		recoverDoc.m_nDocSize = document.size;
	}
}
