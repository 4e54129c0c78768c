package com.garlevel.omni.jts.excp;

/**
 * Message for an SQLState, or for a server error code such as "-1042".
 */
public class JTSSQLError
{
	private String state;

	public JTSSQLError(String state)
	{
		this.state = state;
	}

	public String getMessage()
	{
		String key = (state == null) ? "" : state.trim();
		return JTSDBError.lookUp(key, key, null);
	}
}
