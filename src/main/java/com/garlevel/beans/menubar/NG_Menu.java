package com.garlevel.beans.menubar;

import java.awt.AWTEvent;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

/**
 * Shows a MenuBar inside the bean's Panel, where no Frame holds it: the menus' labels are drawn in a
 * row, from the left or from the right. A press on a label opens a popup copy of that menu, and each
 * item of the copy hands its press on to the MenuBar's own item, so the bean hears its own items.
 */
public class NG_Menu extends Component implements ActionListener, ItemListener
{
    private boolean   m_isOrientationLeftToRight;
    MenuBar           m_MenuBar;
    PopupMenu         m_Popup;
    private Hashtable m_OriginalItems = new Hashtable();

    public NG_Menu(boolean isOrientationLeftToRight)
    {
	m_isOrientationLeftToRight = isOrientationLeftToRight;
	setFont(new Font("Dialog", Font.PLAIN, 12));
	enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public void createMenu(MenuBar oMenuBar)
    {
	m_MenuBar = oMenuBar;
	repaint();
    }

    public Dimension getPreferredSize()
    {
	FontMetrics fm = getFontMetrics(getFont());
	return new Dimension(labelOffset(m_MenuBar.getMenuCount(), fm), fm.getHeight() + 8);
    }

    public void paint(Graphics g)
    {
	FontMetrics fm = getFontMetrics(getFont());
	g.setColor(SystemColor.menu);
	g.fillRect(0, 0, getWidth(), getHeight());
	for(int i = 0; i < m_MenuBar.getMenuCount(); i++){
	    g.setColor(m_MenuBar.getMenu(i).isEnabled() ? SystemColor.menuText : Color.gray);
	    g.drawString(m_MenuBar.getMenu(i).getLabel(), labelX(i, fm), 4 + fm.getAscent());
	}
    }

    protected void processMouseEvent(MouseEvent e)
    {
	if(e.getID() == MouseEvent.MOUSE_PRESSED){
	    FontMetrics fm = getFontMetrics(getFont());
	    for(int i = 0; i < m_MenuBar.getMenuCount(); i++){
		Menu oMenu = m_MenuBar.getMenu(i);
		int iLeft  = labelX(i, fm) - 8;
		if(e.getX() >= iLeft && e.getX() < iLeft + fm.stringWidth(oMenu.getLabel()) + 16){
		    if(oMenu.isEnabled())
			showMenu(oMenu, iLeft);
		    break;
		}
	    }
	}
	super.processMouseEvent(e);
    }

    public void actionPerformed(ActionEvent e)
    {
	MenuItem oItem = (MenuItem) m_OriginalItems.get(e.getSource());
	oItem.dispatchEvent(new ActionEvent(oItem, ActionEvent.ACTION_PERFORMED, oItem.getActionCommand()));
    }

    public void itemStateChanged(ItemEvent e)
    {
	CheckboxMenuItem oItem = (CheckboxMenuItem) m_OriginalItems.get(e.getSource());
	oItem.setState(e.getStateChange() == ItemEvent.SELECTED);
	oItem.dispatchEvent(new ItemEvent(oItem, ItemEvent.ITEM_STATE_CHANGED, oItem.getLabel(), e.getStateChange()));
    }

    // Distance from the starting side (left, or right for right to left) to the label of menu iIndex
    private int labelOffset(int iIndex, FontMetrics fm)
    {
	int iOffset = 8;
	for(int i = 0; i < iIndex; i++)
	    iOffset += fm.stringWidth(m_MenuBar.getMenu(i).getLabel()) + 16;
	return iOffset;
    }

    private int labelX(int iIndex, FontMetrics fm)
    {
	if(m_isOrientationLeftToRight)
	    return labelOffset(iIndex, fm);
	return getWidth() - labelOffset(iIndex, fm) - fm.stringWidth(m_MenuBar.getMenu(iIndex).getLabel());
    }

    private void showMenu(Menu oMenu, int x)
    {
	if(m_Popup != null)
	    remove(m_Popup);
	m_OriginalItems.clear();
	m_Popup = new PopupMenu();
	copyItems(oMenu, m_Popup);
	add(m_Popup);
	m_Popup.show(this, x, getHeight());
    }

    // Copies the items as they stand now: labels, enabled and checked states, submenus; a "-" label is a separator
    private void copyItems(Menu oFrom, Menu oTo)
    {
	for(int i = 0; i < oFrom.getItemCount(); i++){
	    MenuItem oItem = oFrom.getItem(i);
	    MenuItem oCopy;
	    if(oItem instanceof Menu){
		oCopy = new Menu(oItem.getLabel());
		copyItems((Menu) oItem, (Menu) oCopy);
	    }else if(oItem instanceof CheckboxMenuItem){
		oCopy = new CheckboxMenuItem(oItem.getLabel(), ((CheckboxMenuItem) oItem).getState());
		((CheckboxMenuItem) oCopy).addItemListener(this);
	    }else{
		oCopy = new MenuItem(oItem.getLabel());
		oCopy.addActionListener(this);
	    }
	    oCopy.setEnabled(oItem.isEnabled());
	    m_OriginalItems.put(oCopy, oItem);
	    oTo.add(oCopy);
	}
    }
}
