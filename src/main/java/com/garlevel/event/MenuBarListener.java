package com.garlevel.event;

import java.util.EventListener;

/**
 * Told of each item pressed on a MenuBarBean.
 */
public interface MenuBarListener extends EventListener
{
	public void menuItemPressed(MenuBarEvent e);
}
