package com.garlevel.omni.jts.srvr;

/**
 * The licence check of a cabinet: compareLocaleString tells whether a licensed count matches its
 * encoded copy in PDBLicense or PDBCabinet, and only 1 lets the login or user transaction go on.
 * The maker's licence key that made those copies is not part of this project, so no copy can be
 * verified here and no count is ever reported as matching: the licence check stays in force and
 * the transactions answer with their own licence status.
 */
public class JTSEncryption
{
	/** 1 when count matches encodedCopy; here always 0 (no match). */
	public int compareLocaleString(int mode, int count, String encodedCopy, String charset)
	{
		return 0;
	}
}
