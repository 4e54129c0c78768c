/*
 * Calls InvokeCustomSort.exeHook directly with a class name, a method name and a list of
 * index#name entries joined by <>, and compares the returned string.
 */
package com.garlevel.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InvokeCustomSortTest
{
	@Test
	void requestsGoBeforeTheirAnnexureAndSignaturesLast()
	{
		// Request entries move to the front, Signature entries to the end, and the rest keep their
		// order; this output ends with a trailing <>.
		assertEquals("2#Request form<>1#Annexure A<>4#Notes<>5#Annexure B<>3#Signature<>6#Signature B<>",
				InvokeCustomSort.exeHook(null, "com.garlevel.webapi.CustomSort", "sort",
						"1#Annexure A<>2#Request form<>3#Signature<>4#Notes<>5#Annexure B<>6#Signature B"));
		// A single entry comes back with no separator.
		assertEquals("7#Only", InvokeCustomSort.exeHook(null, "com.garlevel.webapi.CustomSort", "sort", "7#Only"));
	}

	@Test
	void aHookThatCannotRunLeavesTheListAsItWas()
	{
		// An unknown class, an unknown or empty method name, or entries without # all return the
		// input unchanged.
		assertEquals("1#Annexure<>2#Request", InvokeCustomSort.exeHook(null, "com.garlevel.webapi.NoSort", "sort", "1#Annexure<>2#Request"));
		assertEquals("1#Annexure<>2#Request", InvokeCustomSort.exeHook(null, "com.garlevel.webapi.CustomSort", "order", "1#Annexure<>2#Request"));
		assertEquals("1#Annexure<>2#Request", InvokeCustomSort.exeHook(null, "com.garlevel.webapi.CustomSort", "", "1#Annexure<>2#Request"));
		assertEquals("1<>2", InvokeCustomSort.exeHook(null, "com.garlevel.webapi.CustomSort", "sort", "1<>2"));
	}
}
