/*
 * Seeds an image store under a temporary root with three documents and deletes the second. It then
 * sets the private fields the service reads, reflectively, to what login and settings would leave,
 * and asks the report transaction for the volume's compaction blocks. The service's private lock,
 * compact and unlock methods then run in that order on the first block, and the test reads back
 * the block's documents and lock. A second round, with the lock held by another user, expects the
 * deleted document to remain and excepFlag to be set.
 */
package com.garlevel.comp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ISPack.CPISReportTxn;
import ISPack.ImageStore;

import Jdts.DataObject.JPDBFragment;
import Jdts.DataObject.JPDBInteger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The compaction service from the step after its login, which the licence check refuses (RunSchedulerTest
 * shows it): the state the login and settings leave is set where the service keeps it (UserDBId 5301), and its
 * own lock, compact and unlock steps run on the block the image server lists, in the image-server stand-in.
 */
class ExecuteCompactionTest
{
	/**
	 * A new service per test, so fields set reflectively do not carry over.
	 */
	private final ExecuteCompaction service = new ExecuteCompaction();

	@AfterEach
	void clear()
	{
		// ImageStore reads this property for its root; clearing it keeps the temporary root away
		// from other tests.
		System.clearProperty("imageserver.root");
	}

	@Test
	void blockLosesItsDeletedDocumentsUnlessAnotherUserHoldsItsLock() throws Exception
	{
		System.setProperty("imageserver.root", Files.createTempDirectory("imagestore").toString());
		// Stores documents of 100, 200 and 300 bytes, which come back as indexes 1, 2 and 3.
		for(int size = 100; size <= 300; size += 100)
			ImageStore.store("cab", (short) 1, (short) 1, new byte[size]);
		ImageStore.delete("cab", (short) 1, 2);
		// A static field, so it is set here for the service's methods to log to.
		ExecuteCompaction.compSchedulerlog = Logger.getLogger("CompScheduler");
		set("cabinetName", "cab");
		set("jtsAddress", "127.0.0.1");
		set("userDBId", 5301);
		set("volumeId", (short) 1);
		set("compSiteId", (short) 1);
		set("retryCount", 2);
		set("jobProperty", new Hashtable());
		Vector<JPDBFragment> blocks = new Vector<>();
		// Fills blocks with the volume's fragments; m_nId of the first one locates the block file.
		CPISReportTxn.GetVolumeBlocksListForCompaction_MT(null, "127.0.0.1", (short) 0, "cab", (short) 1, (short) 1, "", "", 1, 100, 1, 'A',
				new JPDBInteger(), new JPDBInteger(), new JPDBInteger(), blocks);
		File block = ImageStore.block(ImageStore.site("cab", (short) 1), (short) 1, blocks.get(0).m_nId);

		run(blocks.get(0));
		assertEquals(List.of("1", "3"), documents(block));
		assertNull(ImageStore.heldLock(block));

		ImageStore.delete("cab", (short) 1, 3);
		// Held by user 77 from site 2, which differs from the service's user 5301 and site 1.
		ImageStore.lock(block, 77, (short) 2);
		run(blocks.get(0));
		assertEquals(List.of("1", "3 deleted"), documents(block));
		assertTrue(get("excepFlag"));
	}

	private void run(JPDBFragment block) throws Exception
	{
		// The order matters: compaction runs between taking and releasing the block lock. The
		// methods are private, hence the reflection, and a failure comes out of invoke wrapped.
		for(String step : new String[] {"lockVolBlock", "compactVolBlock", "unLockVolBlock"})
		{
			Method method = ExecuteCompaction.class.getDeclaredMethod(step, JPDBFragment.class);
			method.setAccessible(true);
			method.invoke(service, block);
		}
	}

	private void set(String name, Object value) throws Exception
	{
		Field field = ExecuteCompaction.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(service, value);
	}

	private boolean get(String name) throws Exception
	{
		Field field = ExecuteCompaction.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getBoolean(service);
	}

	private static List<String> documents(File block) throws Exception
	{
		List<String> documents = new ArrayList<>();
		for(ImageStore.Document document : ImageStore.documents(block, 0))
			documents.add(document.index + (document.deleted ? " deleted" : ""));
		return documents;
	}
}
