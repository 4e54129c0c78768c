package com.garlevel.event;

/**
 * A press on an item of the MenuBarBean: the item's key, whether it is a checkbox item and, for
 * one, its state after the press.
 */
public class MenuBarEvent
{
	private String  m_sKey;
	private boolean m_isCheckbox;
	private boolean m_bState;

	public MenuBarEvent(String sKey, boolean isCheckbox, boolean bState)
	{
		m_sKey       = sKey;
		m_isCheckbox = isCheckbox;
		m_bState     = bState;
	}

	public String getKey()
	{
		return m_sKey;
	}

	public boolean isCheckbox()
	{
		return m_isCheckbox;
	}

	public boolean getState()
	{
		return m_bState;
	}
}
