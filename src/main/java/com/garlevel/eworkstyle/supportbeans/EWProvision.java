/*
 * Numbers from 0 to 44 for individual folder and document rights, plus three BigInteger bit masks.
 */
package com.garlevel.eworkstyle.supportbeans;

import java.math.BigInteger;

public class EWProvision
{
	/**
	 * Folder rights take 0 to 12 and document rights 13 to 38. Search, reminder, forwarding and
	 * ordering rights follow, up to 43.
	 */
	public static final int FOLD_PROP_VIEW 			= 0;
	public static final int FOLD_PROP_MODIFY		= 1;
	public static final int FOLD_DELETE 			= 2;
	public static final int FOLD_MOVE  				= 3;
	public static final int FOLD_COPY 				= 4;
	public static final int FOLD_REFERENCE			= 5;
	public static final int FOLD_SHARE_VIEW			= 6;
	public static final int FOLD_SHARE_MODIFY		= 7;
	public static final int FOLD_LOG				= 8;
	public static final int FOLD_ADD_ROOT			= 9;
	public static final int FOLD_ADD_SUB			= 10;
	public static final int FOLD_ALARM_VIEW			= 11;
	public static final int FOLD_ALARM_MODIFY		= 12;
	
	public static final int DOC_ADD					= 13;
	public static final int DOC_PROP_VIEW			= 14;
	public static final int DOC_PROP_MODIFY			= 15;
	public static final int DOC_MOVE				= 16;
	public static final int DOC_COPY				= 17;
	public static final int DOC_REFERENCE			= 18;
	public static final int DOC_DELETE				= 19;
	public static final int DOC_CHECKINOUT			= 20;
	public static final int DOC_NOTES_VIEW			= 21;
	public static final int DOC_NOTES_ADDSECURE		= 22;
	public static final int DOC_VERSION_VIEW		= 23;
	public static final int DOC_VERSION_MODIFY		= 24;
	public static final int DOC_SHARE_VIEW			= 25;
	public static final int DOC_SHARE_MODIFY		= 26;
	public static final int DOC_DOWNLOAD			= 27;
	public static final int DOC_PRINT				= 28;
	public static final int DOC_LINK_VIEW			= 29;
	public static final int DOC_LINK_MODIFY			= 30;
	public static final int DOC_POST				= 31;
	public static final int DOC_DUPLICATE			= 32;
	public static final int DOC_LOG					= 33;
	public static final int DOC_SCAN				= 34;
	public static final int DOC_ANNOTATION_VIEW		= 35;
	public static final int DOC_ANNOTATION_ADD		= 36;
	public static final int DOC_ALARM_VIEW			= 37;
	public static final int DOC_ALARM_MODIFY		= 38;
	public static final int SEARCH					= 39;
	public static final int ALARM_REMINDER_VIEW		= 40;
	public static final int ALARM_REMINDER_MODIFY	= 41;
	
	public static final int DOC_FORWARD				= 42;
	public static final int FOLD_DOC_ORDER			= 43;
	/**
	 * Each mask string is read in base 2, so its last character is bit 0 and its first is the
	 * highest bit; for example, new BigInteger("101", 2) equals 5, with bits 0 and 2 set. If bit n
	 * is taken as the right numbered n above, a right is checked with testBit(n).
	 */
	public static final BigInteger ALL_DOC      	= new BigInteger("10001111111111111111111111111100000000000000",2);
	public static final BigInteger ALL_FOLD 		= new BigInteger("00000000000000000000000000000011111111111111",2);
	/**
	 * ALL contains only ones, so every bit from 0 up to one below its length in characters is set.
	 */
	public static final BigInteger ALL 				= new BigInteger("11111111111111111111111111111111111111111111",2);
	
	// provision to unlock locked folder
	public static final int UNLOCK_LOCKED_FOLDER = 44;
}
