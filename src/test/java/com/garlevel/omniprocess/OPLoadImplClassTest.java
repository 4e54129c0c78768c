/*
 * Checks how OPLoadImplClass picks a hook class from a hooks XML file, runs it for a request and
 * session, and wraps XML answers. The test first writes a hooks file with a Pre-Hook class and a
 * Post-Hook class that does not exist, then reads it with the static readXml. It then calls
 * loadHookClass with different step numbers and flags, checking the answers each call gives and
 * the EWException error code. Last, it checks how appendTag wraps a response.
 */
package com.garlevel.omniprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garlevel.eworkstyle.supportbeans.EWException;
import com.garlevel.eworkstyle.supportbeans.EWSessionBean;
import com.garlevel.eworkstyle.supportbeans.EWSuperSessionBean;
import com.garlevel.omniprocess.main.OPLoadImplClass;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OPLoadImplClassTest
{
	@Test
	void theHookNamedForTheStepRunsWithTheSession(@TempDir Path dir) throws Exception
	{
		// The Post-Hook names a class that is not on the class path, so any call that reaches it
		// fails.
		Path hooks = Files.writeString(dir.resolve("hooks.xml"), "<Hooks>\n<Pre-Hook><ClassName>com.garlevel.omniprocess.implementation.SampleImplementation"
				+ "</ClassName></Pre-Hook>\n<Post-Hook><ClassName>com.garlevel.omniprocess.NoSuchHook</ClassName></Post-Hook>\n</Hooks>");
		// readXml runs before any loadHookClass call. Each later call is given the same path
		// again.
		OPLoadImplClass.readXml(hooks.toString());
		EWSessionBean session = new EWSessionBean();
		session.cabinetName = "cab1";
		session.userDbId = "42";
		session.loggedInUser = new EWSuperSessionBean.LoggedInUser();
		session.loggedInUser.userName = "jdoe";
		String request = "<?xml version=\"1.0\"?><NGOAddDocument_Input><Option>NGOAddDocument</Option></NGOAddDocument_Input>";
		OPLoadImplClass loader = new OPLoadImplClass();

		// Step 1 with "01" and step 1 with "4" each give the answer of SampleImplementation, one
		// as a pre hook and one as a post hook.
		assertEquals("<Hook><Status>-8001</Status><Message>Data Class Pre Hook Executed</Message></Hook>",
				loader.loadHookClass(session, Logger.getLogger("hook"), request, hooks.toString(), 1, "01"));
		assertEquals("<Hook><Status>-8001</Status><Message>Filling Post Hook Executed</Message></Hook>",
				loader.loadHookClass(session, Logger.getLogger("hook"), request, hooks.toString(), 1, "4"));
		// With step 2 and "02", the call fails with error code -8001, the same code that the
		// successful answers carry in Status.
		assertEquals(-8001, assertThrows(EWException.class,
				() -> loader.loadHookClass(session, null, request, hooks.toString(), 2, "02")).errorCode);
		// A request with no Option element fails even when the step and flag match a hook that
		// works.
		assertThrows(EWException.class, () -> loader.loadHookClass(session, null, "<Input/>", hooks.toString(), 1, "01"));
		// appendTag keeps the XML declaration at the front and puts the rest inside InfoXml. It
		// then adds empty Status and Message elements inside a Hook root.
		assertEquals("<?xml version=\"1.0\"?><Hook><InfoXml><NGOX/></InfoXml><Status></Status><Message></Message></Hook>",
				loader.appendTag("<?xml version=\"1.0\"?><NGOX/>"));
	}
}
