/* Stands in for the image-server SDK (ISPack): document calls on the store of ImageStore. Host and port
 * are accepted and not used. */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import NSMS.CSMSRqstr;

import com.garlevel.niplj.fileformat.Tif6;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CPISDocumentTxn
{
	/** Writes the whole document, as kept at the site, to out. */
	public static void GetDocInFile_MT(JtsConnection connection, String strHost, short sPort, String strCabinet, short sSiteId, short sVolumeId,
		int nDocIndex, Object reserved, OutputStream out, JPDBString error) throws JPISException
	{
		ImageStore.copy(ImageStore.find(ImageStore.site(strCabinet, sSiteId), sVolumeId, nDocIndex), out);
	}

	/** Writes one page (from 1) of a TIFF document to out as a TIFF of its own. */
	public static void GetPage_MT(JtsConnection connection, String strHost, short sPort, String strCabinet, short sSiteId, short sVolumeId,
		int nDocIndex, Object reserved, int nPage, OutputStream out) throws JPISException
	{
		ImageStore.Document document = ImageStore.find(ImageStore.site(strCabinet, sSiteId), sVolumeId, nDocIndex);
		try{
			Tif6.retrieveISPage(document.block.getPath(), (int) document.offset + ImageStore.HEADER_SIZE, nPage, out);
		}catch(Exception e){
			throw new JPISException(ImageStore.IO_ERROR, "Page " + nPage + " of document " + nDocIndex + " could not be read: " + e);
		}
	}

	/** Deletes the document at every site that holds it. */
	public static void DeleteDoc_MT(JtsConnection connection, String strHost, short sPort, String strCabinet, JPISIsIndex isIndex) throws JPISException
	{
		ImageStore.delete(strCabinet, isIndex.m_sVolumeId, isIndex.m_nDocIndex);
	}

	/** Copies the document from the home site's storage into the same volume block at the replica site's. */
	public static void ReplicateDocument_MT(JtsConnection connection, String strHost, short sPort, CSMSRqstr homeSms, String strHomeAddress,
		short sHomePort, CSMSRqstr replicaSms, String strReplicaAddress, short sReplicaPort, String strCabinet, JPISIsIndex isIndex,
		short sReplicaSiteId, int nUserDbId, boolean bFlag, Object reserved, JPDBString receiver, JPDBInteger docOffset, JPDBShort fileHandle)
		throws JPISException
	{
		if(homeSms.m_fSite == null || replicaSms.m_fSite == null)
			throw new JPISException(ImageStore.SITE_NOT_FOUND, "Not connected to the home and replica sites");
		ImageStore.Document copy = ImageStore.replicate(homeSms.m_fSite, replicaSms.m_fSite, isIndex.m_sVolumeId, isIndex.m_nDocIndex);
		receiver.value = copy.block.getPath();
		docOffset.value = (int) copy.offset;
	}

	/** Stores the file as a new document of the volume (made on first use, with this site as its home) and gives its index. */
	public static void AddDocument_MT(JtsConnection connection, String strHost, short sPort, String strCabinet, short sSiteId, short sVolumeId,
		String strFilePath, JPISIsIndex isIndex) throws JPISException
	{
		ImageStore.Document document;
		try{
			document = ImageStore.store(strCabinet, sSiteId, sVolumeId, Files.readAllBytes(Paths.get(strFilePath)));
		}catch(IOException e){
			throw new JPISException(ImageStore.IO_ERROR, "File " + strFilePath + " could not be read: " + e);
		}
		isIndex.m_nDocIndex = document.index;
		isIndex.m_sVolumeId = document.volume;
	}
}
