package com.garlevel.beans.menubar;

/**
 * The type of the menu-bar bean. Nothing calls through it.
 */
public interface MenuBarInterface
{
}
