/* Stands in for the image-server SDK (ISPack): sites, volume and block lists read from the store of
 * ImageStore. Host and port are accepted and not used. */
package ISPack;

import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.DataObject.JPDBChar;
import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBISAddress;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class CPISReportTxn
{
	/** The cabinet's sites: the address is the site folder, the port the site id. */
	public static void GetSitesList_MT(JtsConnection connection, String strHost, short sPort, String strCabinet, JPDBInteger total,
		Vector<JPDBISAddress> sites, int nAll) throws JPISException
	{
		for(Map.Entry<Short, File> site : ImageStore.sites(strCabinet).entrySet()){
			JPDBISAddress address = new JPDBISAddress();
			address.m_nId = site.getKey().shortValue();
			address.m_strAddress = site.getValue().getPath();
			address.m_strPort = site.getKey().toString();
			sites.add(address);
		}
		total.value = sites.size();
	}

	public static void GetVolumeAttributes_MT(JtsConnection connection, String strHost, short sPort, String strCabinet, short sVolumeId,
		JPDBShort homeSite, JPDBString volumeName, JPDBString volumePath, JPDBShort volBlockSize, JPDBChar replicateType,
		JPDBString application) throws JPISException
	{
		Properties volume = ImageStore.volume(strCabinet, sVolumeId);
		homeSite.value = Short.parseShort(volume.getProperty("HomeSite"));
		volumeName.value = volume.getProperty("Name");
		volumePath.value = ImageStore.homeSite(strCabinet, sVolumeId).getPath();
		volBlockSize.value = Short.parseShort(volume.getProperty("BlockSize"));
	}

	/** The home-site blocks of the volume that hold documents the replica site has not. */
	public static void GetVolumeBlocksListForReplication_MT(JtsConnection connection, String strHost, short sPort, String strCabinet,
		short sVolumeId, short sReplicaSiteId, JPDBInteger total, Vector<JPDBFragment> blocks) throws JPISException
	{
		File home = ImageStore.homeSite(strCabinet, sVolumeId);
		File replica = ImageStore.site(strCabinet, sReplicaSiteId);
		for(Integer blockId : ImageStore.blocks(home, sVolumeId).keySet()){
			if(ImageStore.unreplicated(home, replica, sVolumeId, blockId.intValue()).isEmpty())
				continue;
			JPDBFragment fragment = new JPDBFragment();
			fragment.m_nId = blockId.shortValue();
			blocks.add(fragment);
		}
		total.value = blocks.size();
	}

	/** The documents of a home-site block still to be replicated (JPDBInteger indexes), and where the block goes at
	 *  the replica site; the recover flag is 1 while the replica site has no such block. */
	public static void GetDocListForRepForVolumeBlock_MT(JtsConnection connection, String strHost, short sPort, String strCabinet,
		short sVolumeId, short sReplicaSiteId, short sVolBlockId, int nUserDbId, JPDBShort volBlockSize, JPDBString volumeName,
		JPDBChar replicateType, JPDBShort blockType, JPDBInteger blockCount, JPDBInteger docCount, JPDBString volBlockPath,
		JPDBString blockAddress, JPDBShort blockPort, JPDBShort homeSite, JPDBInteger lockId, Vector<JPDBInteger> docList,
		JPDBShort recoverFlag) throws JPISException
	{
		Properties volume = ImageStore.volume(strCabinet, sVolumeId);
		File home = ImageStore.homeSite(strCabinet, sVolumeId);
		File replica = ImageStore.site(strCabinet, sReplicaSiteId);
		for(ImageStore.Document document : ImageStore.unreplicated(home, replica, sVolumeId, sVolBlockId)){
			JPDBInteger index = new JPDBInteger();
			index.value = document.index;
			docList.add(index);
		}
		File copy = new File(replica, ImageStore.blockName(sVolumeId, sVolBlockId, sReplicaSiteId));
		int[] lock = ImageStore.heldLock(ImageStore.block(home, sVolumeId, sVolBlockId));
		volBlockSize.value = Short.parseShort(volume.getProperty("BlockSize"));
		volumeName.value = volume.getProperty("Name");
		blockCount.value = ImageStore.blocks(home, sVolumeId).size();
		docCount.value = docList.size();
		volBlockPath.value = copy.getPath();
		blockAddress.value = replica.getPath();
		blockPort.value = sReplicaSiteId;
		homeSite.value = ImageStore.siteId(home);
		lockId.value = lock == null ? 0 : lock[0];
		recoverFlag.value = (short) (copy.isFile() ? 0 : 1);
	}

	/** The size of a document at its volume's home site. */
	public static void GetDocSize_MT(JtsConnection connection, String strHost, short sPort, String strCabinet, JPISIsIndex isIndex,
		JPDBInteger docSize) throws JPISException
	{
		docSize.value = ImageStore.find(ImageStore.homeSite(strCabinet, isIndex.m_sVolumeId), isIndex.m_sVolumeId, isIndex.m_nDocIndex).size;
	}

	/** The volume's blocks at the site that hold deleted documents and were changed between the dates (yyyy-MM-dd..., blank for
	 *  no bound), nCount of them from entry nStart on, 'D' for descending block ids. Read-only bytes are those of the documents
	 *  kept, read-write bytes those of the deleted ones, over all the blocks found. */
	public static void GetVolumeBlocksListForCompaction_MT(JtsConnection connection, String strHost, short sPort, String strCabinet,
		short sVolumeId, short sSiteId, String strStartDate, String strEndDate, int nStart, int nCount, int nReserved, char cOrder,
		JPDBInteger total, JPDBInteger readOnlyBytes, JPDBInteger readWriteBytes, Vector<JPDBFragment> blocks) throws JPISException
	{
		long from = date(strStartDate, Long.MIN_VALUE);
		long to = date(strEndDate, Long.MAX_VALUE - 86400000L) + 86400000L;
		List<Integer> found = new ArrayList<Integer>();
		int kept = 0;
		int deleted = 0;
		for(Map.Entry<Integer, File> block : ImageStore.blocks(ImageStore.site(strCabinet, sSiteId), sVolumeId).entrySet()){
			long modified = block.getValue().lastModified();
			if(modified < from || modified >= to)
				continue;
			int blockKept = 0;
			int blockDeleted = 0;
			for(ImageStore.Document document : ImageStore.documents(block.getValue(), block.getKey().intValue())){
				if(document.deleted)
					blockDeleted += ImageStore.HEADER_SIZE + document.size;
				else
					blockKept += ImageStore.HEADER_SIZE + document.size;
			}
			if(blockDeleted > 0){
				found.add(block.getKey());
				kept += blockKept;
				deleted += blockDeleted;
			}
		}
		if(cOrder == 'D')
			Collections.reverse(found);
		for(int i = Math.max(nStart, 1) - 1; i < found.size() && i < Math.max(nStart, 1) - 1 + nCount; i++){
			JPDBFragment fragment = new JPDBFragment();
			fragment.m_nId = found.get(i).shortValue();
			blocks.add(fragment);
		}
		total.value = found.size();
		readOnlyBytes.value = kept;
		readWriteBytes.value = deleted;
	}

	private static long date(String strDate, long blank) throws JPISException
	{
		if(strDate == null || strDate.trim().length() == 0)
			return blank;
		try{
			return new SimpleDateFormat("yyyy-MM-dd").parse(strDate.trim()).getTime();
		}catch(ParseException e){
			throw new JPISException(ImageStore.INVALID_VALUE, "Invalid date " + strDate);
		}
	}
}
