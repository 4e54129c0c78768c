/* Stands in for the image-server SDK (ISPack): volume block locks and compaction on the store of ImageStore.
 * Host and port are accepted and not used. */
package ISPack;

import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsConnection;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;

import java.io.File;

public class CPISVolumeTxn
{
	/** Locks a volume block at a site; refused while it is locked. Gives the lock type and lock id. */
	public static void LockObject_MT(JtsConnection connection, String strHost, short sPort, String strCabinet, short sSiteId, short sVolumeId,
		int nVolBlockId, int nUserDbId, short sLockType, JPDBInteger lockStatus, JPDBShort lockType, JPDBInteger lockId) throws JPISException
	{
		lockId.value = ImageStore.lock(ImageStore.block(ImageStore.site(strCabinet, sSiteId), sVolumeId, nVolBlockId), nUserDbId, sLockType);
		lockType.value = sLockType;
	}

	/** Releases a volume block's lock; a lock id of 0 releases whichever lock is held. */
	public static void UNLockObject_MT(JtsConnection connection, String strHost, short sPort, String strCabinet, short sSiteId, short sVolumeId,
		int nVolBlockId, JPDBInteger lockId) throws JPISException
	{
		ImageStore.unlock(ImageStore.block(ImageStore.site(strCabinet, sSiteId), sVolumeId, nVolBlockId), lockId.value);
	}

	/** Drops the deleted documents from a volume block; refused while another user holds its lock. */
	public static void CompactVolumeBlock_MT(JtsConnection connection, String strHost, short sPort, String strCabinet, short sVolumeId,
		int nVolBlockId, short sSiteId, int nUserDbId, JPDBInteger lockType, JPDBShort versionNo) throws JPISException
	{
		File block = ImageStore.block(ImageStore.site(strCabinet, sSiteId), sVolumeId, nVolBlockId);
		int[] lock = ImageStore.heldLock(block);
		if(lock != null && lock[1] != nUserDbId)
			throw new JPISException(ImageStore.OBJECT_LOCKED, "Volume block " + block.getName() + " is locked by user " + lock[1]);
		ImageStore.compact(block);
	}
}
