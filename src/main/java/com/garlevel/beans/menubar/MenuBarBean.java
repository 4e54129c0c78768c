/*
 * Builds an AWT menu bar inside a Panel from a properties file whose numbered entries describe
 * menus, items, checkbox items and separators, optionally translating labels through a second
 * properties file, and turns clicks into MenuBarEvents that carry each item's key. The constructor
 * runs parseMenuBarProperties. That method fills matchingHash (key to label) and
 * reverseMatchingHash (label to key) and calls addMenu, addMenuItem, addCheckboxMenuItem and
 * setShortCutKey before the bar is wrapped and placed at the top. Later calls find items by label
 * or key with a linear scan of m_MenuBar_Items_Vector, and named MenuGroup objects let callers
 * enable, disable or radio-select sets of items. When the native checkbox item is judged
 * unavailable, a MenuItem subclass shows checked state with a "* " label prefix, so many lookups
 * also accept that prefix.
 */
package com.garlevel.beans.menubar;

import com.garlevel.event.MenuBarEvent;
import com.garlevel.event.MenuBarListener;
import com.garlevel.niplj.generic.Defaults;
import com.garlevel.niplj.generic.NG_Properties;

import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MenuBarBean extends Panel  implements ItemListener,ActionListener,MenuBarInterface
{

   /**
    * Height and width are only stored and returned by their accessors; nothing in this class sizes
    * the panel from them.
    */
   private int             m_iMenuBarHeight       = 40;
   private int             m_iMenuBarWidth        = 100;
   /**
    * The single bar that every top-level Menu is added to; generateMenuBar hands it to NG_Menu
    * after parsing.
    */
   private MenuBar         m_MenuBar              = new MenuBar();

   /**
    * Loaded from the menu properties file; parsing reads NoOfKeys, Language, GUI_Alignment and the
    * entries S1 to S<NoOfKeys> from it.
    */
   private NG_Properties   m_MenurBarItemProperties       = new NG_Properties();
   /**
    * Named MenuGroup objects; addGroup keeps names unique, so a name lookup stops at the first
    * hit.
    */
   private Vector          m_MenuGroup_Vector             = new Vector();
   /**
    * Every Menu, MenuItem and checkbox item in creation order; all label searches scan it in this
    * order and act on the first match.
    */
   private Vector          m_MenuBar_Items_Vector         = new Vector();
   private Vector          m_MyListeners                  = new Vector();
   /**
    * Scratch cursor shared by most scanning methods; a nested scanning call overwrites it, which
    * is why actionPerformed and itemStateChanged leave their group loops right after calling
    * setCheckboxMenuItemGroupStateTrue.
    */
   private Object          m_Current_MenuBarItem;
   /**
    * Keys whose entries parsing skips; it must not be null, since parsing calls contains on it for
    * every menu, item, checkbox and separator entry.
    */
   private Vector          m_RemoveMenuVector;

   /**
    * Set once in the constructor; addCheckboxMenuItem uses it to choose between a native
    * CheckboxMenuItem and myCheckboxMenuItem.
    */
   private boolean         isBrowserSupportsCheckBox   = false;
   /**
    * Holds the last fallback checkbox item that was created or clicked.
    */
   private myCheckboxMenuItem    m_myCheckboxMenuItem;

   /**
    * Created during parsing, so it stays null if parsing fails before that point. It maps keys to
    * labels. addCheckboxMenuItem also stores label to key, and five-field item entries store the
    * fourth field to the displayed text.
    */
   private Hashtable matchingHash;
   private Hashtable reverseMatchingHash;
   /**
    * Set from GUI_Alignment during parsing, which must happen before generateMenuBar passes it to
    * NG_Menu.
    */
   private boolean   m_isOrientationLeftToRight          = true;
   private String    m_sInternationalPropertiesFile;
   /**
    * Null when no translation URL was given or when loading it failed.
    */
   private NG_Properties   m_InternationalProperties;
   /**
    * Static, so it is shared by every instance; enableMenuItem reads it to enable or disable the
    * "New Group" and "Delete Group" items when the JRE version starts with 1.6.
    */
   private static boolean     m_bMenuItemEnable=false;

     /**
      * Builds the menu bar from the given properties file (URL or resource)
      */
     public MenuBarBean(String sMenuBarPropertiesURL, String sMenuBarPropertiesResource,Vector removeMenuVector,String sInternationalPropertiesURL)
     {
	 // Both values must be stored before generateMenuBar runs, because parsing reads the remove
	 // list and the translation URL.
	 m_RemoveMenuVector=removeMenuVector;
	 m_sInternationalPropertiesFile=sInternationalPropertiesURL;
	 // The checkbox choice is derived from java.version. It is turned on when the number after the
	 // first dot is greater than 1, when the number after the last dot is at least 4, or when
	 // parsing fails. Examples: "1.4" gives 4 (not > 1), then 4 after the last dot, so true; "1.1"
	 // stays false; "1.8.0_292" fails on "8.0_292", so true; "11" has no dot, parses whole to 11,
	 // so true.
	 String sVersion            = System.getProperty("java.version", "1.0");
	 int iFirstDotIndex         = sVersion.indexOf('.');
	 int iLastDotIndex          = sVersion.lastIndexOf('.');
	 int iMajorVersion;
	 int iMinorVersion;

	 try{
	    iMajorVersion          = 
		Integer.parseInt(sVersion.substring(iFirstDotIndex + 1));

	    if(iMajorVersion > 1)
		isBrowserSupportsCheckBox = true;

	    if(!isBrowserSupportsCheckBox){
		iMinorVersion           = 
		    Integer.parseInt(sVersion.substring(iLastDotIndex + 1));

		if(iMinorVersion >= 4)
		    isBrowserSupportsCheckBox = true;
	    }

	 } catch(NumberFormatException e){
	     isBrowserSupportsCheckBox = true;
	 }
	 if (sVersion.equalsIgnoreCase("1.1.4")||sVersion.equalsIgnoreCase("1.1.5")){
	     isBrowserSupportsCheckBox = true;
	 }

	 // The layout is set before generateMenuBar adds the bar component at "North".
	 setLayout(new BorderLayout());
	 generateMenuBar(sMenuBarPropertiesURL, sMenuBarPropertiesResource);
     }


     /////////////////////////////////////////////////////////////////////////////
     //                  This is  for  public  Methods
     ////////////////////////////////////////////////////////////////////////////
     /**
      *
      * True if the specified group exists and the MenuBarItem exists
      */
     public boolean isMenuItemInGroup(String sItemName,String sGroupName)
     {
	 // Returns true when a group with this name exists and getMenuBarItem finds the item anywhere
	 // in the bar, by key or by label.
	 Enumeration enumEmp      = m_MenuGroup_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(((MenuGroup) m_Current_MenuBarItem).getName().equals(sGroupName)){
		 if(getMenuBarItem(sItemName) != null)
		     return true;
	     }
	 }
	 return false;
     }

     /**
      * Set the MenuBar Height
      *
      */
     public void setMenuBarHeight(int iHeight)
     {
	 m_iMenuBarHeight       = iHeight;
     }


     /**
      * Get the MenuBar Height
      *
      */
     public int getMenuBarHeight()
     {
	 return m_iMenuBarHeight; 
     }

     /**
      * Set the MenuBar Width
      *
      */ 
     public void setMenuBarWidth(int iWidth)
     {
	 m_iMenuBarWidth        = iWidth;
     }


     /**
      * Get the MenuBar Width
      *
      */
     public int getMenuBarWidth()
     {
	 return m_iMenuBarWidth; 
     }


     /**
      * Add the  Menu to  the  MenuBar 
      * if ParentMenu is null  then it add to the Menubar
      * else it add to the Menu.
      */
     public void addMenu(String sMenuName,String sParentMenu)
     {
	 Menu               MenuBarItem;
	 // sParentMenu is a displayed label, not a key. The first Menu with that label receives the
	 // submenu; when no Menu matches, nothing is added and no error is raised.
	 if(sParentMenu        == null){
	     MenuBarItem            = new Menu(sMenuName);
	     m_MenuBar.add(MenuBarItem);
	     m_MenuBar_Items_Vector.addElement(MenuBarItem);
	 }else{
	     Enumeration enumEmp      = m_MenuBar_Items_Vector.elements();
	     while(enumEmp.hasMoreElements()){
		 m_Current_MenuBarItem      = enumEmp.nextElement();
		 if(m_Current_MenuBarItem instanceof  Menu){
		     if(((Menu) m_Current_MenuBarItem).getLabel().equals(sParentMenu)){
			 MenuBarItem              = new Menu(sMenuName); 
			 ((Menu) m_Current_MenuBarItem).add(MenuBarItem);
			 m_MenuBar_Items_Vector.addElement(MenuBarItem);
			 break;
		     }
		 }
	     }
	 }
     }
     /**
      *
      * Removing a Menu is not supported; does nothing
      */
     public void removeMenu(String sMenuName)
     {

     }

     /**
      *
      * Add the MenuItem to the MenuBar 
      */
     public void addMenuItem( String sMenuItemName,String sParentMenu)
     {
	 // The parent is matched by displayed label; a null or unknown parent adds nothing.
	 // Registering this as ActionListener routes clicks to actionPerformed.
	 Enumeration enumEmp      = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof Menu){
		 if(((Menu) m_Current_MenuBarItem).getLabel().equals(sParentMenu)){
		     MenuItem MenuBarItem              = new MenuItem(sMenuItemName);
		     ((Menu) m_Current_MenuBarItem).add(MenuBarItem);
		     m_MenuBar_Items_Vector.addElement(MenuBarItem);
		     MenuBarItem.addActionListener(this);
		     break;
		 }
	     }
	 }
     }

     /**
      *
      * Removing a MenuItem is not supported; does nothing
      */
     public void removeMenuItem(String sMenuItemName)
     {

     }



     /**
      *
      * Add the CheckBoxMenuItem To the MenuBar
      */

     public void addCheckboxMenuItem(String sCheckboxMenuItemName,String sParentMenu,String sCheckboxMenuItemKey)
     {
	// The parent may be given as a key; when matchingHash maps it, it is replaced by the parent's
	// label before the search.
	if(sParentMenu != null){
	    if(matchingHash != null)
		if(matchingHash.get(sParentMenu)!=null)
		    sParentMenu=(String) matchingHash.get(sParentMenu);
	}
       
	 Enumeration enumEmp     = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement();
	     if(m_Current_MenuBarItem instanceof  Menu){
		 if(((Menu) m_Current_MenuBarItem).getLabel().equals(sParentMenu)){
		     if(isBrowserSupportsCheckBox){   
			 CheckboxMenuItem MenuBarItem               = 
			     new CheckboxMenuItem(sCheckboxMenuItemName);
			 // These entries run opposite to the parsing maps (key to label in
			 // reverseMatchingHash, label to key in matchingHash), so for checkbox items each
			 // table holds both directions. setCheckboxMenuItemState and
			 // enable/disableCheckboxMenuItem rely on the key to label entry.
			 reverseMatchingHash.put(sCheckboxMenuItemKey,sCheckboxMenuItemName);
			 matchingHash.put(sCheckboxMenuItemName,sCheckboxMenuItemKey);
			 ((Menu) m_Current_MenuBarItem).add(MenuBarItem);
			 m_MenuBar_Items_Vector.addElement(MenuBarItem);
			 // Native checkbox items report through ItemEvents, handled in itemStateChanged.
			 MenuBarItem.addItemListener(this);
		     }else{
			 m_myCheckboxMenuItem              = new myCheckboxMenuItem(this,sCheckboxMenuItemName);
			 reverseMatchingHash.put(sCheckboxMenuItemKey,sCheckboxMenuItemName);
			 matchingHash.put(sCheckboxMenuItemName,sCheckboxMenuItemKey);
			 ((Menu) m_Current_MenuBarItem).add(m_myCheckboxMenuItem);
			 m_MenuBar_Items_Vector.addElement(m_myCheckboxMenuItem);
			 // The fallback is a plain MenuItem, so its clicks arrive as ActionEvents in
			 // actionPerformed.
			 m_myCheckboxMenuItem.addActionListener(this);
		     }
		     break;
		 }
	     }
	 }

     }


     /**
      *
      * Removing the CheckboxMenuItem To the MenuBar 
      */

     public void removeCheckboxMenuItem(String sCheckboxMenuItemLabel)
     {
	 // The match is on the displayed label. Fallback items also match with the "* " prefix, so a
	 // checked one is still found. The item is removed from its parent menu and from the item
	 // list.
	 Enumeration enumEmp      = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof  CheckboxMenuItem){
		 if(((CheckboxMenuItem) m_Current_MenuBarItem).getLabel().equals(sCheckboxMenuItemLabel)){
		     ((CheckboxMenuItem) m_Current_MenuBarItem).getParent().remove(((CheckboxMenuItem) m_Current_MenuBarItem));
		     m_MenuBar_Items_Vector.removeElement(m_Current_MenuBarItem);
		     break;
		 }
	     }
	     else if(m_Current_MenuBarItem instanceof  myCheckboxMenuItem){
		 String sLabelName = ((myCheckboxMenuItem) m_Current_MenuBarItem).getLabel();   
		 if(sLabelName.equals(sCheckboxMenuItemLabel) ||
		    sLabelName.equals("* "+sCheckboxMenuItemLabel) ){
		     ((myCheckboxMenuItem) m_Current_MenuBarItem).getParent().remove(((myCheckboxMenuItem) m_Current_MenuBarItem));
		     m_MenuBar_Items_Vector.removeElement(m_Current_MenuBarItem);
		     break;
		 }
	     }
	 }
    }

     /**
      *
      * To set the State of CheckboxMenuItem 
      */

     public void setCheckboxMenuItemState(String sCheckboxMenuItemLabel,boolean bState)
     {
	 Enumeration enumEmp      = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof  CheckboxMenuItem){
		 String sLabel =  ((CheckboxMenuItem) m_Current_MenuBarItem).getLabel();
		 // The argument is resolved through reverseMatchingHash. For a checkbox key this yields
		 // the label stored by addCheckboxMenuItem, which is then compared with and without the "*
		 // " prefix.
		 String sKey   =(String) reverseMatchingHash.get(sCheckboxMenuItemLabel) ;
		 if(sLabel.equals(sKey) ||
		    sLabel.equals("* "+sKey)	){
		     ((CheckboxMenuItem) m_Current_MenuBarItem).setState(bState);
		     break;
		 }
	     }else if(m_Current_MenuBarItem instanceof  myCheckboxMenuItem){
		 String sLabel =  ((myCheckboxMenuItem) m_Current_MenuBarItem).getLabel();
		 String sKey   = (String) reverseMatchingHash.get(sCheckboxMenuItemLabel) ;
		 if(sLabel.equals(sKey)	||
		     sLabel.equals("* "+sKey) ){
		     ((myCheckboxMenuItem) m_Current_MenuBarItem).setState(bState);
		     break;
		 }
	     }
	 }
     }


     /**
      *
      * To set one checkboxmenuItem from the group true and the other checkboxmenuitems false
      */ 
     public void setCheckboxMenuItemGroupStateTrue(String sCheckboxMenuItemLabel,String sGroupName)
     {
	 // Makes the named item the only checked member of the group; for example, members A, B and C
	 // with A named end as A checked and B and C unchecked.
	 Enumeration enumEmp      = m_MenuGroup_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof MenuGroup){
		 if(((MenuGroup) m_Current_MenuBarItem).getName().equals(sGroupName)){
		     ((MenuGroup) m_Current_MenuBarItem).setGroupItemState(sCheckboxMenuItemLabel, true);
		     break;
		 }
	     }
	 }
     }
     /**
      * To set the states of all checkboxmenu item from group false
      */
     public void setCheckboxMenuItemGroupStateFalse(String sGroupName)
     {
	 // Passing null makes setGroupItemState uncheck every checkbox member of the group.
	 Enumeration enumEmp      = m_MenuGroup_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof MenuGroup){
		 if(((MenuGroup) m_Current_MenuBarItem).getName().equals(sGroupName)){
		     ((MenuGroup) m_Current_MenuBarItem).setGroupItemState(null, false);
		     break;
		 }
	     }
	 }
     }

     /**
      * Adding a new Menu Group if none with this name exists
      */
     public void addGroup(String sGroupName,boolean isCheckBoxMenuItem)
     {
	 Enumeration enumEmp      = m_MenuGroup_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof MenuGroup){
		 if(((MenuGroup) m_Current_MenuBarItem).getName().equals(sGroupName))
		     return;
	     }
	 }
	 // The group keeps a reference to the same matchingHash object, so entries added to it later
	 // are visible to the group.
	 MenuGroup MenuBarGroup        = new MenuGroup(sGroupName,isCheckBoxMenuItem,matchingHash);
	 m_MenuGroup_Vector.addElement(MenuBarGroup);
     }
     /**
      * Removing the Menu Group
      */
     public void removeGroup(String sGroupName)
     {
	 Enumeration enumEmp      = m_MenuGroup_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof MenuGroup){
		 if(((MenuGroup) m_Current_MenuBarItem).getName().equals(sGroupName)){
		     m_MenuGroup_Vector.removeElement(m_Current_MenuBarItem);
		     break;
		 }
	     }
	 }
     }

     /**
      * Adding the MenuBar Item to the Group
      */
     public void addMenuBarItemToGroup(String sMenuItemName,String sGroupName)
     {
	 Enumeration enumEmp      = m_MenuGroup_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(((MenuGroup) m_Current_MenuBarItem).getName().equals(sGroupName)){
		 // getMenuBarItem accepts a key or a label. An unknown item ends the call without adding.
		 // Members are held as objects, so later label changes such as shortcut padding or "* " do
		 // not detach them.
		 Object  oBarMenuITem  = getMenuBarItem(sMenuItemName);
		 if(oBarMenuITem        != null)
		     ((MenuGroup) m_Current_MenuBarItem).addToGroup(oBarMenuITem);
		 else
		     return;
	     }
	 }
     }


     /**
      * Removing the MenuBarItem from group
      */
     public void removeMenuBarItemFromGroup(String sMenuItemName,String sGroupName)
     {
	 Enumeration enumEmp      = m_MenuGroup_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(((MenuGroup) m_Current_MenuBarItem).getName().equals(sGroupName)){
		 // A missing item leaves the group unchanged, but the loop still stops at the named group.
		 Object  oBarMenuITem  = getMenuBarItem(sMenuItemName);
		 if(oBarMenuITem        != null)
		     ((MenuGroup) m_Current_MenuBarItem).removeFromGroup(oBarMenuITem);
		 break;
	     }
        }
     }

     /** 
      * Enable the group Menu Items.
      */
     public void enableGroup(String sGroupName)
     {
	 // On a 1.6 JRE, enabling any group sets the shared flag and runs enableMenuItem("Increase
	 // Contrast"). That call enables the "New Group" and "Delete Group" items it passes and also
	 // enables the first item whose label starts with "Increase Contrast".
	 if(Defaults.m_jreVersion.startsWith("1.6")){
	    m_bMenuItemEnable =true;  
	    enableMenuItem("Increase Contrast");   
	 }

	 Enumeration enumEmp      = m_MenuGroup_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(((MenuGroup) m_Current_MenuBarItem).getName().equals(sGroupName)){
		 ((MenuGroup) m_Current_MenuBarItem).enableGroup();
		 break;
	     }
	 }
     } 
     /** 
      * Disable the group Menu Items.
      */
     public void disableGroup(String sGroupName)
     {
	 // Only "annotationgroup" (any case) on a 1.6 JRE clears the flag, so the same enableMenuItem
	 // pass disables "New Group" and "Delete Group" while still enabling "Increase Contrast".
	 if(sGroupName.equalsIgnoreCase("annotationgroup")&&
	          (Defaults.m_jreVersion.startsWith("1.6"))){
	    m_bMenuItemEnable =false;  
	    enableMenuItem("Increase Contrast");   
	 }
	 Enumeration enumEmp      = m_MenuGroup_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(((MenuGroup) m_Current_MenuBarItem).getName().equals(sGroupName)){
		 ((MenuGroup) m_Current_MenuBarItem).disableGroup();
		 break;
	     }
	 }
     }
     /**
      * Enable the Menu based on Menu Label
      */
     public void enableMenu(String sMenuLabel)
     {
	 // Matches a Menu by exact label and enables only the first match.
	 Enumeration enumEmp      = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof  Menu){
		 if(((Menu) m_Current_MenuBarItem).getLabel().equals(sMenuLabel)){
		     ((Menu) m_Current_MenuBarItem).setEnabled(true);
		     break;
		 }
	     }
	 }
     }
     /**
      *  disable the Menu based on Menu Label
      */
     public void disableMenu(String sMenuLabel)
     {
	 Enumeration enumEmp      = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof  Menu){
		 if(((Menu) m_Current_MenuBarItem).getLabel().equals(sMenuLabel)){
		     ((Menu) m_Current_MenuBarItem).setEnabled(false);
		     break;
		 }
	     }
	 }

     }
     /** 
      * enable the menu Item by MenuItem Label
      */
     public void enableMenuItem(String sMenuItemName)
     {
	 Enumeration enumEmp      = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     // Menu and both checkbox kinds are MenuItem subclasses, so this test lets menus and
	     // checkbox items match as well.
	     if(m_Current_MenuBarItem instanceof MenuItem){
		 String sLabel =  ((MenuItem) m_Current_MenuBarItem).getLabel();
		 // Special pass for a 1.6 JRE. Items starting with "New Group" or "Delete Group" take the
		 // flag's value, and reaching a "Delete Group" item clears the flag. So with the flag true
		 // and the order "New Group", "Delete Group", "New Group Copy", the first two are enabled
		 // and the third is disabled.
		 if(sMenuItemName.equalsIgnoreCase("Increase Contrast") &&(Defaults.m_jreVersion.startsWith("1.6"))
				&& (sLabel.startsWith("New Group")|| sLabel.startsWith("Delete Group"))){			
		     if(!m_bMenuItemEnable)
			     ((MenuItem) m_Current_MenuBarItem).setEnabled(false);
		     if (m_bMenuItemEnable)
		 	((MenuItem) m_Current_MenuBarItem).setEnabled(true);		
		     if (sLabel.startsWith("Delete Group")){			
			 m_bMenuItemEnable =false;
		     }
		 }
		 // Prefix matching lets labels padded with shortcut text by setShortCutKey, or checked
		 // fallback labels, still match. The first match ends the scan, so "Open" also enables
		 // "Open Recent" if that comes first, and special-pass items after the match are not
		 // visited.
		 if(sLabel.equals(sMenuItemName) ||
		    sLabel.equals("* "+sMenuItemName)||
		    sLabel.startsWith(sMenuItemName)){
		     ((MenuItem) m_Current_MenuBarItem).setEnabled(true);
		     break;
		 }
	     }
	 }
     }

     /**
       * disable the MenuItem by Label
       */
     public void disableMenuItem(String sMenuItemName)
     {
	 // Every call clears the shared flag, so the next "Increase Contrast" pass disables "New
	 // Group" and "Delete Group".
	 m_bMenuItemEnable =false; 
	 Enumeration enumEmp      = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof MenuItem){
		 String sLabel =  ((MenuItem) m_Current_MenuBarItem).getLabel();
		 // Uses the same first-match prefix rule as enableMenuItem, so only one item is disabled
		 // per call.
		 if(sLabel.equals(sMenuItemName) ||
		     sLabel.equals("* "+sMenuItemName)||
		     sLabel.startsWith(sMenuItemName)){
		     ((MenuItem) m_Current_MenuBarItem).setEnabled(false);
		     break;
		 }
	     }
	 }
     }
     /**
      * enable Checkbox Menu Item
      */
     public void enableCheckboxMenuItem(String sCheckboxMenuItemKey)
     {
	 Enumeration enumEmp      = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof  CheckboxMenuItem){
		 // The argument is a key that reverseMatchingHash turns into a label, which is compared
		 // exactly. An unknown key gives null, which matches nothing.
		 if(((CheckboxMenuItem) m_Current_MenuBarItem).getLabel().equals(reverseMatchingHash.get(sCheckboxMenuItemKey)) ){
		     ((CheckboxMenuItem) m_Current_MenuBarItem).setEnabled(true);
		     break;
		 }
	     }
	     else if(m_Current_MenuBarItem instanceof  myCheckboxMenuItem){
		 if(((myCheckboxMenuItem) m_Current_MenuBarItem).getLabel().equals(reverseMatchingHash.get(sCheckboxMenuItemKey)) ){
		     ((myCheckboxMenuItem) m_Current_MenuBarItem).setEnabled(true);
		     break;
		 }
	     }
	 }
     }

     /**
      * Disable Checkbox MenuItem
      */  
     public void disableCheckboxMenuItem(String sCheckboxMenuItemKey)
     {
	 Enumeration enumEmp      = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem      = enumEmp.nextElement(); 
	     if(m_Current_MenuBarItem instanceof  CheckboxMenuItem){
		 // Uses the same key-to-label lookup and exact comparison as enableCheckboxMenuItem.
		 if(((CheckboxMenuItem) m_Current_MenuBarItem).getLabel().
		    equals(reverseMatchingHash.get(sCheckboxMenuItemKey))){
		     ((CheckboxMenuItem) m_Current_MenuBarItem).setEnabled(false);
		     break;
		 }
	     }
	     else if(m_Current_MenuBarItem instanceof  myCheckboxMenuItem){
		 if(((myCheckboxMenuItem) m_Current_MenuBarItem).getLabel().
		    equals(reverseMatchingHash.get(sCheckboxMenuItemKey))){
		     ((myCheckboxMenuItem) m_Current_MenuBarItem).setEnabled(false);
		     break;
		 }
	     }
	 }

     }

     /**
      * Is the group enabled; always true
      */
     public boolean isGroupEnabled(String sGroupName)
     {
	 return true;
     }


     /**
      *
      * Setting the ShortCut key To the MenuItem
      * @see java.awt.MenuShortcut
      */
     public void setShortCutKey(MenuShortcut oShortCutKey,String sMenuItemName)
     {
	 // Only the first item whose label equals sMenuItemName exactly is changed; the method returns
	 // after it.
	 Enumeration enumEmp    = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     m_Current_MenuBarItem   = enumEmp.nextElement();
	     if(m_Current_MenuBarItem instanceof  MenuItem){
		 String sLable = ((MenuItem) m_Current_MenuBarItem).getLabel();
		 String sShortcutText = oShortCutKey.toString();  
		 if(sLable.equals(sMenuItemName)){
	
			 // On a 1.6 JRE the shortcut is written into the label: spaces are appended until the
			 // label is at least 80 pixels wide in 11-point Arial, then three spaces and the
			 // shortcut text. After this the label no longer equals its original text, and
			 // actionPerformed cuts the suffix back off.
			 if(Defaults.m_jreVersion.startsWith("1.6")){	
		 	
				// shortcut text is appended to the padded label
				FontMetrics fm = getFontMetrics(new Font("Arial", Font.PLAIN, 11));	
				 while(fm.stringWidth(sLable) < 80){				 
					 sLable = sLable + " ";  
				}  
				((MenuItem) m_Current_MenuBarItem).setLabel(sLable+"   "+ sShortcutText);       
			 }else
			     ((MenuItem) m_Current_MenuBarItem).setShortcut(oShortCutKey);		 
             		  return; 
		}
	     }
	 }
     }
     /**
      * Returns a fixed shortcut (Shift+2)
      */
     public MenuShortcut getShortCutKey(String sMenuItemName)
     {
	 return new MenuShortcut(KeyEvent.VK_2,true);

     }
     /** 
      * Add MenuBar Listener
      */
     public void addMenuBarListener(MenuBarListener MyListener)
     {
	 // Listeners are notified in the order they were added; adding the same listener twice makes
	 // it receive each event twice.
	 m_MyListeners.addElement(MyListener);
     }

     /** 
      * Remove the MenuBar Listeners.
      */
     public void removeMenuBarListener(MenuBarListener MyListener)
     {
	 m_MyListeners.removeElement(MyListener);
     }

     /////////////////////////////////////////////////////////////////////////////
     //                  This is  for  Events
     ////////////////////////////////////////////////////////////////////////////
     public void actionPerformed(ActionEvent  evt)
     {
	Object  oSource         = evt.getSource();
	// This test must come before the MenuItem test below, since myCheckboxMenuItem is itself a
	// MenuItem.
	if(oSource instanceof myCheckboxMenuItem){
	    m_myCheckboxMenuItem    =  (myCheckboxMenuItem) oSource;
	    // Radio behaviour: the first group with a checkbox member whose label equals the clicked
	    // label, including any "* ", makes that item its only checked member. An item in no group
	    // keeps its state.
	    Enumeration enumGroup   = m_MenuGroup_Vector.elements();
	    while(enumGroup.hasMoreElements()){
		m_Current_MenuBarItem     = enumGroup.nextElement();
		String sGroupName         = ((MenuGroup) m_Current_MenuBarItem).getName();
		boolean isPresent         = ((MenuGroup) m_Current_MenuBarItem).isPresentInGroup(m_myCheckboxMenuItem.getLabel());
		if(isPresent){
		    setCheckboxMenuItemGroupStateTrue(m_myCheckboxMenuItem.getLabel(),sGroupName);
		    break;
		}
	    }
	    // The "* " prefix is removed so that the label maps back to the key stored during parsing.
	    String sClickedLabel = m_myCheckboxMenuItem.getLabel();
	    if(sClickedLabel.startsWith("* "))
		sClickedLabel = sClickedLabel.substring(2);
	    // Listeners receive the item's key, or null when the label is unknown, with both flags
	    // false.
	    MenuBarEvent   MyEvent = 
		new MenuBarEvent((String)reverseMatchingHash.get(sClickedLabel),
				 false,
				 false);
	    for(int i=0;i < m_MyListeners.size();i++){
		((MenuBarListener) m_MyListeners.elementAt(i)).menuItemPressed(MyEvent);
	    }
	    return;
	}

	if(oSource instanceof MenuItem){
	    if(Defaults.m_jreVersion.startsWith("1.6")){
		MenuBarEvent   MyEvent = null;
		// For MenuItems the action command is the label unless one was set, so on a 1.6 JRE it may
		// carry the padded shortcut text.
		String sActionCmd = evt.getActionCommand();
		// strip the shortcut text appended to the label
		int iActionLen = sActionCmd.indexOf("  ");  
		if(sActionCmd.length() > 20 && iActionLen != -1){
		    String sActionLabel = sActionCmd.substring(0,iActionLen);  
		    MyEvent = new MenuBarEvent((String)reverseMatchingHash.get(sActionLabel),false,false);        
		}else{
		    MyEvent = new MenuBarEvent((String)reverseMatchingHash.get(sActionCmd),false,false);        
		}        
		for(int i=0;i < m_MyListeners.size();i++){
			((MenuBarListener) m_MyListeners.elementAt(i)).menuItemPressed(MyEvent);
		}
		return;

	    }else{
		// On other JREs the label is unchanged by shortcuts, so it maps directly to the key.
		MenuBarEvent   MyEvent = new MenuBarEvent((String)reverseMatchingHash.get(((MenuItem) oSource).getLabel()),
                                   	                          false,
                                                                  false);
	    	for(int i=0;i < m_MyListeners.size();i++){
		    ((MenuBarListener) m_MyListeners.elementAt(i)).menuItemPressed(MyEvent);
		}
		return;

	    }

	}

     }

     public void itemStateChanged(ItemEvent evt)
     {
	 Object  oSource         = evt.getSource();
	 int iitemChanged = evt.getStateChange();

	 // On a 1.6 JRE, any deselection clears the shared flag and disables the "New Group" and
	 // "Delete Group" items.
	 if((iitemChanged == ItemEvent.DESELECTED) && Defaults.m_jreVersion.startsWith("1.6")){
	    m_bMenuItemEnable =false;  
	    enableMenuItem("Increase Contrast");             
	 }
	 if(oSource instanceof CheckboxMenuItem){
	     CheckboxMenuItem oCheckboxMenuItem             = (CheckboxMenuItem) oSource;
	     Enumeration enumGroup         = m_MenuGroup_Vector.elements();
	     // Radio behaviour for native items: the clicked label becomes the group's only checked
	     // member if enabled. So unchecking a grouped item rechecks it, while an ungrouped item
	     // keeps the user's change.
	     while(enumGroup.hasMoreElements()){
		 m_Current_MenuBarItem     = enumGroup.nextElement();
		 String sGroupName         = ((MenuGroup) m_Current_MenuBarItem).getName();
		 boolean isPresent         = ((MenuGroup) m_Current_MenuBarItem).isPresentInGroup(oCheckboxMenuItem.getLabel());
		 if(isPresent){
		     setCheckboxMenuItemGroupStateTrue(oCheckboxMenuItem.getLabel(),sGroupName);
		     break;
		 }
	     }
	     // The state is read after the group update, so a grouped item reports true; the key comes
	     // from reverseMatchingHash.
	     MenuBarEvent   MyEvent = new MenuBarEvent((String)reverseMatchingHash.get(((CheckboxMenuItem) oSource).getLabel()),
						       true,
						       oCheckboxMenuItem.getState());

	     for(int i=0;i < m_MyListeners.size();i++){
	    ((MenuBarListener) m_MyListeners.elementAt(i)).menuItemPressed(MyEvent);
	     }        
	     return;

	 }

     }

     /////////////////////////////////////////////////////////////////////////////
     //                  This is  for Internal Methods Of MenuBarBean Class
     ////////////////////////////////////////////////////////////////////////////


     private void generateMenuBar(String sMenuBarPropertiesURL, String sMenuBarPropertiesResource)
     {
	 // A parse failure is printed and swallowed; the bar is still built from whatever entries were
	 // added before it.
	 try{
	     parseMenuBarProperties(sMenuBarPropertiesURL, sMenuBarPropertiesResource);
	 } catch(Exception e){
	     e.printStackTrace();
	 }

	 // The orientation must already have been set by parsing, since it is passed at construction.
	 NG_Menu MenuBarComponent = new NG_Menu(m_isOrientationLeftToRight);
	 MenuBarComponent.createMenu(m_MenuBar);    


	 add("North",MenuBarComponent);

     }

     private Object getMenuBarItem(String sMenuItemName)
     {
	 // matchingHash turns a key into its label, and a name with no entry is used as given. For
	 // example, with FILE mapped to "File", both "FILE" and "File" find the "File" menu. The first
	 // exact label match is returned, or null.
	 Enumeration enumEmp      = m_MenuBar_Items_Vector.elements();
	 while(enumEmp.hasMoreElements()){
	     Object oMenuBarItem        = enumEmp.nextElement(); 
	     String sMenuItemLabel      = "";
	     if(oMenuBarItem instanceof  Menu)
		 sMenuItemLabel         = ((Menu) oMenuBarItem).getLabel();
	     else if(oMenuBarItem instanceof MenuItem)
		 sMenuItemLabel         = ((MenuItem) oMenuBarItem).getLabel();
	     else
		 sMenuItemLabel         = ((CheckboxMenuItem) oMenuBarItem).getLabel();
	     String  InternationalText = (String) matchingHash.get(sMenuItemName);
	     if(InternationalText == null)
		 InternationalText = sMenuItemName;
	     if(sMenuItemLabel.equals(InternationalText)){
		 return oMenuBarItem;
	     }
	 }
	 return null;
     }


     private void parseMenuBarProperties(String sMenuItemPropertiesURL, String sMenuItemPropertiesResource) throws Exception
     {

	 InputStream oMenuItemPropertyFile    = null;
	 InputStream oInternationalPropertyFile    = null;
	 // The URL is tried first; any failure to open it falls back to the classpath resource, if one
	 // is given.
	 if(sMenuItemPropertiesURL != null){
	     try{
		 URL  oURL= new URL(sMenuItemPropertiesURL);
		 oMenuItemPropertyFile   = oURL.openStream();
	     }
	     catch(Exception e){
		 if(sMenuItemPropertiesResource != null)
		     oMenuItemPropertyFile   = getClass().getResourceAsStream(sMenuItemPropertiesResource);
	     }
	 }else if(sMenuItemPropertiesResource != null){
	     oMenuItemPropertyFile   = getClass().getResourceAsStream(sMenuItemPropertiesResource);
	 }
	 // Neither source produced a stream, so parsing stops; generateMenuBar prints this and builds
	 // an empty bar.
	 if(oMenuItemPropertyFile == null)
	     throw new Exception("MenuBar Properties File not Found");

	 try{
	     // The stream is closed even when loading fails.
	     m_MenurBarItemProperties.load(oMenuItemPropertyFile);
	 } finally{
	     closeStream(oMenuItemPropertyFile);
	 }
       
	 // The translation file is read only from a URL; any failure discards it, leaving both the
	 // stream and the properties null.
	 if(m_sInternationalPropertiesFile != null){
	     try{
		m_InternationalProperties = new NG_Properties();
		URL oIntURL = new URL(m_sInternationalPropertiesFile);
		// After a successful load the stream reference stays non-null although closed; later code
		// uses it to test whether translations are available.
		oInternationalPropertyFile = oIntURL.openStream();
		m_InternationalProperties.load(oInternationalPropertyFile);
		closeStream(oInternationalPropertyFile);
            }catch(Exception e){
                closeStream(oInternationalPropertyFile);
                oInternationalPropertyFile = null;
                m_InternationalProperties = null;
            }
         }

	 Vector oChildVector    = new Vector(); 


	 String oSingleString   = null;
	 int    commPos         = 0;
	 int    shortcutSplitPos= 0;
	 // NoOfKeys must be present and numeric, otherwise parseInt throws and no entry is read.
	 // Entries S1 to S<NoOfKeys> are read in order, and missing numbers are skipped.
	 int iItemPropertyFileSize = Integer.parseInt(m_MenurBarItemProperties.
						      getProperty("NoOfKeys"));

	 boolean   bShortCutEnabled = true;
	 String sLanguage = null;
	 // Language and alignment come from the translation file when it loaded, otherwise from the
	 // menu file. A language other than English disables shortcuts, but the "#" suffix is still
	 // removed from each entry.
	 if(oInternationalPropertyFile != null)
	     sLanguage = m_InternationalProperties.getProperty("Language");
	 else
	     sLanguage = m_MenurBarItemProperties.getProperty("Language");
	 if(sLanguage != null && !sLanguage.equalsIgnoreCase("english")){
	     bShortCutEnabled = false;
	 }

	 String sAlignment = null;
	 if(oInternationalPropertyFile != null)
	     sAlignment = m_InternationalProperties.getProperty("GUI_Alignment");
	 else
	     sAlignment = m_MenurBarItemProperties.getProperty("GUI_Alignment");
	 
	 if(sAlignment != null && sAlignment.equalsIgnoreCase("righttoleft")){
	     m_isOrientationLeftToRight   = false;
	 }
	 // Both maps are rebuilt here, before any entry is processed; the entry count is only a
	 // capacity hint.
	 matchingHash    = new Hashtable(iItemPropertyFileSize);
	 reverseMatchingHash = new Hashtable(iItemPropertyFileSize);
	 int iKeyIndex = 1;
	 while(iKeyIndex <= iItemPropertyFileSize){
	     String sKey            = "S";
	     oSingleString          = m_MenurBarItemProperties.getProperty(sKey.concat(Integer.toString(iKeyIndex)));
	    if(oSingleString == null){
		 iKeyIndex++;
		 continue;
	     }
	    shortcutSplitPos = 0;
	    MenuShortcut sShortcut = null;
	    // A shortcut follows the last "#", which must be at index 2 or later. Text like
	    // "shift_VK_O" sets shift and drops everything up to the first "_", leaving "VK_O" as a
	    // KeyEvent field name.
	    shortcutSplitPos = oSingleString.lastIndexOf('#');
	    if(shortcutSplitPos > 1) {
		String sShortcutKey = oSingleString.substring(shortcutSplitPos + 1).trim();	
		if(bShortCutEnabled) {
		    boolean bShiftButtonPressed = false;
		    if(sShortcutKey.regionMatches(true,0,"shift",0,5)) {
			bShiftButtonPressed = true;
			 sShortcutKey        = sShortcutKey.substring(sShortcutKey.indexOf('_')+1); 
		    	}
		//Shortcut key should have the string eg: "VK_A" which is defined in java.awt.event.KeyEvent
                try {
		    // The field's static int value becomes the key code; an unknown name is printed and
		    // the entry gets no shortcut.
		    Field oEventField     = (Class.forName("java.awt.event.KeyEvent")).getField(sShortcutKey);
		    int keyId            = oEventField.getInt(null);
		    sShortcut = new MenuShortcut(keyId,bShiftButtonPressed); 
		} catch (Throwable t) {
		    t.printStackTrace();
		}   
	     }
		oSingleString           = oSingleString.substring(0,shortcutSplitPos);	
	    }

	     // Fields are split on "_", so labels cannot contain it. For example, "MI_FILE_OPEN_Open"
	     // gives MI, FILE, OPEN and Open. A "_" at index 0 stops splitting, leaving the rest as
	     // one field.
	     while((commPos = oSingleString.indexOf("_")) > 0){
		 oChildVector.addElement(oSingleString.substring(0, commPos));
		 oSingleString  = oSingleString.substring(commPos + 1, oSingleString.length());
	     }
	     if(oSingleString != null)
		 oChildVector.addElement(oSingleString);

	     //Beginning of the Algorithm    
	     String  oFlag       =(String) oChildVector.elementAt(0);
	     String  oKey,oParent,oLabel;
	     // Three fields: a top-level menu with key and label, the label being translated when
	     // translations loaded.
	     if(oFlag.startsWith("MN")){
		 if(oChildVector.size()    == 3 ){
		     oKey               = (String)oChildVector.elementAt(1);
		     oLabel             = (String)oChildVector.elementAt(2); 
		     if(oInternationalPropertyFile != null){
			 String InternationalText = getInternationalizedValueForKey(oLabel);
			 if(InternationalText != null)
			     oLabel = InternationalText;
		     }
		     matchingHash.put(oKey,oLabel);
		     reverseMatchingHash.put(oLabel,oKey);
		     oParent            = null;
		     if(!m_RemoveMenuVector.contains(oKey))
			 addMenu(oLabel,oParent);
		 }
		 // Four fields: the parent key is resolved to its label before this entry's own mapping,
		 // so the parent must have a lower entry number. A removed or unknown parent matches no
		 // menu, and addMenu adds nothing.
		 if(oChildVector.size()    == 4 ){
		     oParent            = (String)oChildVector.elementAt(1); 
		     oKey               = (String)oChildVector.elementAt(2);
		     oLabel             = (String)oChildVector.elementAt(3); 
		     if(oInternationalPropertyFile != null){
			 String InternationalText = getInternationalizedValueForKey(oLabel);
			 if(InternationalText != null)
			     oLabel = InternationalText;
		     }
		     String sExternalParent = (String) matchingHash.get(oParent);                   
		     matchingHash.put(oKey,oLabel);
		     reverseMatchingHash.put(oLabel,oKey);
		     oParent            = sExternalParent;
		     if(!m_RemoveMenuVector.contains(oKey))
			 addMenu(oLabel,oParent);
		 }
	     }
	     else  if(oFlag.startsWith("MI")){
		 // Four fields: an item is added under the parent's label unless its key or its parent key
		 // is removed, and its shortcut is applied by label.
		 if(oChildVector.size()    == 4 ){
		     oParent            = (String)oChildVector.elementAt(1);
		     oKey               = (String)oChildVector.elementAt(2);
		     oLabel             = (String)oChildVector.elementAt(3); 
		     if(oInternationalPropertyFile != null){
			 String InternationalText = getInternationalizedValueForKey(oLabel);
			 if(InternationalText != null)
			     oLabel = InternationalText;
		     }
		     String sExternalParent = (String) matchingHash.get(oParent);
		     matchingHash.put(oKey,oLabel);
		     reverseMatchingHash.put(oLabel,oKey);
		     if((!m_RemoveMenuVector.contains(oKey))&& (!m_RemoveMenuVector.contains(oParent))){
			addMenuItem(oLabel,sExternalParent); 
			if(sShortcut != null)
			       setShortCutKey(sShortcut,oLabel);
		     }
		}else if(oChildVector.size() == 5){
		     // Five fields: the third field is resolved as the parent and the fourth is the item's
		     // key, the fifth being the displayed text that is translated.
		     oParent            = (String)oChildVector.elementAt(1);
		     oKey               = (String)oChildVector.elementAt(2);
		     oLabel             = (String)oChildVector.elementAt(3);

		     String oGroupName = (String)oChildVector.elementAt(4);
		     if(oInternationalPropertyFile != null){
			 	String  InternationalBraces=null;	
			 	// The text from the fourth field's first space onward is kept after the
			 	// translation; for example, "ZOOM 200%" appends " 200%" to the translated fifth
			 	// field.
			 	int index=oLabel.indexOf(" ");
	          		if(index!=-1){
					InternationalBraces=oLabel.substring(index);
				}		 
			 String InternationalText = getInternationalizedValueForKey(oGroupName);
			 if(InternationalText != null){	
				if(InternationalBraces!=null)
				InternationalText+=InternationalBraces;			
			     oGroupName = InternationalText;
			 }		
		     }
	
		     String sExternalParent = (String) matchingHash.get(oKey);
		     matchingHash.put(oLabel,oGroupName);
		     reverseMatchingHash.put(oGroupName,oLabel);
		     if((!m_RemoveMenuVector.contains(oLabel)) && (!m_RemoveMenuVector.contains(oKey))){
				addMenuItem(oGroupName,sExternalParent); 
		     }
		     if(sShortcut != null)		     
				   setShortCutKey(sShortcut,oGroupName);

		 }
	     }
	     else  if(oFlag.startsWith("MC")){
		 // Checkbox entries use the same four-field layout as items; any shortcut is ignored.
		 if(oChildVector.size()    == 4 ){
		     oParent            = (String)oChildVector.elementAt(1);
		     oKey               = (String)oChildVector.elementAt(2);
		     oLabel             = (String)oChildVector.elementAt(3); 
		     if(oInternationalPropertyFile != null){
			 String InternationalText = getInternationalizedValueForKey(oLabel);
			 if(InternationalText != null)
			     oLabel = InternationalText;
		     }
		     String sExternalParent = (String) matchingHash.get(oParent);
		     matchingHash.put(oKey,oLabel);
		     reverseMatchingHash.put(oLabel,oKey);
		     if((!m_RemoveMenuVector.contains(oKey))&& (!m_RemoveMenuVector.contains(oParent)))
				addCheckboxMenuItem(oLabel,sExternalParent,oKey); 

		 }
	     }
	     else  if(oFlag.startsWith("MS")){
		 // Separators resolve the parent key to a label and then to the Menu. If that Menu is not
		 // in the bar, the call on null ends parsing, and later entries are lost.
		 if(oChildVector.size()    == 2 ){
		     oParent            = (String)oChildVector.elementAt(1); 
		     String sExternalParent = (String) matchingHash.get(oParent);
		     if(!m_RemoveMenuVector.contains(oParent))
		     	 ((Menu)(getMenuBarItem(sExternalParent))).addSeparator(); 
		 }else if(oChildVector.size()    == 3 ){
		     oParent            = (String)oChildVector.elementAt(1); 
		     oKey               = (String)oChildVector.elementAt(2);
		     String sExternalParent = (String) matchingHash.get(oParent);                   
		     if((!m_RemoveMenuVector.contains(oParent))&&(!m_RemoveMenuVector.contains(oKey)))
		     	((Menu)(getMenuBarItem(sExternalParent))).addSeparator();

		 }
	     }
	     // The field list is reused, so it is emptied before the next entry.
	     oChildVector.removeAllElements();
	     iKeyIndex++;
	 }

     }
    
     private static void closeStream(InputStream oStream)
     {
	 // Errors while closing are ignored.
	 if(oStream != null){
	     try{
		 oStream.close();
	     } catch(Exception e){
	     }
	 }
     }

     private  String getInternationalizedValueForKey(String sKey)
     {
	 if(sKey == null) return null;
	 String sInternationalValue = null;
	 // Example: "Open File" becomes the key "MENUBAR_OpenFile". A missing key is printed and null
	 // is returned, so the caller keeps the untranslated text. Callers only reach here after a
	 // successful translation load.
	 String sModifiedKey             = removeSpacesFromString(sKey);
	 String sFullKey = "MENUBAR_"+sModifiedKey;
	 String sPropertyValue  = m_InternationalProperties.getProperty(sFullKey);

	 if(sPropertyValue != null){
	     sInternationalValue = sPropertyValue;
	 }else{
	     System.out.println("Undefined Key : "+sFullKey);
	 }
	 return sInternationalValue;
     }

     private String removeSpacesFromString(String sValue)
     {
	 if(sValue == null)
	     return null;

	 String tempValue        = sValue;
	 String sFinalNoSpaceValue = "", sLeftPiece, sRightPiece;
	 // Removes each space character, one per pass; tabs and other whitespace stay.
	 int tempPos             = tempValue.indexOf(" ");

	 while(tempPos != -1){
	     sLeftPiece             = tempValue.substring(0,tempPos);
	     sRightPiece            = tempValue.substring(tempPos+1);
	     sFinalNoSpaceValue     = sLeftPiece + sRightPiece;
	     tempValue              = sFinalNoSpaceValue;
	     tempPos                = tempValue.indexOf(" ");
	 }
	 return tempValue;
     }



     /**
      * Named set of menu components that can be enabled, disabled or, for checkbox members,
      * radio-selected together.
      */
     class MenuGroup
     {
	
    /**
     * Members are the component objects themselves, not their labels.
     */
    private   Vector  m_MenuGroup_Items_Vector = new Vector();
    private   String  m_sGroupName;
    private   boolean m_IsCheckBoxGroup;
    /**
     * The outer matchingHash object, used to turn a name that is not a member label into its
     * mapped text.
     */
    private   Hashtable m_HashTable;


    public MenuGroup(String sGroupName,boolean isCheckBoxMenu,Hashtable hashtable)
    {
	m_sGroupName       = sGroupName;	   
	m_IsCheckBoxGroup  = isCheckBoxMenu;
	m_HashTable         = hashtable;
    }
    
    public boolean isCheckBoxGroup()
    {
	return m_IsCheckBoxGroup;
    }

    public String getName()
    {
	return m_sGroupName;
    } 

    public void addToGroup(Object anObject)
    {
	m_MenuGroup_Items_Vector.addElement(anObject);
    } 
    public void removeFromGroup(Object anObject)
    {
	if(m_MenuGroup_Items_Vector.contains(anObject)){
	    m_MenuGroup_Items_Vector.removeElement(anObject);
	}
    } 
    public boolean isPresentInGroup(String sObjectLabel)
    {
	// Only checkbox members count, and labels must match exactly, including any "* " prefix.
	Enumeration enumEmp      = m_MenuGroup_Items_Vector.elements();
	while(enumEmp.hasMoreElements()){
	    Object oMenuItem= enumEmp.nextElement(); 
	    if(oMenuItem instanceof CheckboxMenuItem){ 
		if(((CheckboxMenuItem) oMenuItem).getLabel().equals(sObjectLabel))
		    return true;
	    }else if(oMenuItem instanceof myCheckboxMenuItem){ 
		if(((myCheckboxMenuItem) oMenuItem).getLabel().equals(sObjectLabel))
		    return true;
	    }
	}
	return false;
    }
    public void setGroupItemState(String sCheckboxMenuItemName,boolean bState)
    {
	String  oInternationalLabel =null;
	// A null name leaves every member unchecked. Otherwise a name that is not a member's label is
	// replaced by its entry in the shared table when one exists.
	if(m_HashTable !=null && sCheckboxMenuItemName != null && !isPresentInGroup(sCheckboxMenuItemName)){
	     oInternationalLabel = (String) m_HashTable.get(sCheckboxMenuItemName);
	}
	if(oInternationalLabel != null && sCheckboxMenuItemName != null )
	    sCheckboxMenuItemName = oInternationalLabel;

	// Every checkbox member is set false except the one whose label equals the name when bState is
	// true. Native members must also be enabled to be set true; fallback members need not be.
	// Plain items and menus are untouched.
	Enumeration enumEmp      = m_MenuGroup_Items_Vector.elements();
	while(enumEmp.hasMoreElements()){
	    Object oMenuItem= enumEmp.nextElement(); 
	    if(oMenuItem instanceof CheckboxMenuItem){ 
		String sLabel =  ((CheckboxMenuItem) oMenuItem).getLabel();
		if(bState == true && sLabel.equals(sCheckboxMenuItemName) && ((CheckboxMenuItem) oMenuItem).isEnabled()){
		    ((CheckboxMenuItem) oMenuItem).setState(true);
		}else{
		    ((CheckboxMenuItem) oMenuItem).setState(false);
		}                     
	    }else if(oMenuItem instanceof myCheckboxMenuItem){ 
		String sLabel =  ((myCheckboxMenuItem) oMenuItem).getLabel();
		if(bState == true && sLabel.equals(sCheckboxMenuItemName)){
		    ((myCheckboxMenuItem) oMenuItem).setState(true);
		}else{
		    ((myCheckboxMenuItem) oMenuItem).setState(false);
		}                     
	    }
	}
    }

    public void enableGroup()
    {
	// Every member is enabled, of any kind; menus are tested first, and all other members are
	// MenuItem subclasses.
	Enumeration enumEmp      = m_MenuGroup_Items_Vector.elements();
	while(enumEmp.hasMoreElements()){
	    Object oMenuItem= enumEmp.nextElement(); 
	    if(oMenuItem instanceof Menu){
		((Menu) oMenuItem).setEnabled(true);
	    }
	    else 
	    if(oMenuItem instanceof MenuItem){
		((MenuItem) oMenuItem).setEnabled(true);
	    }
	    else
	    if(oMenuItem instanceof CheckboxMenuItem){
		((CheckboxMenuItem) oMenuItem).setEnabled(true);
	    }else{
		((myCheckboxMenuItem) oMenuItem).setEnabled(true);
	    }
	}

    }
    public void disableGroup()
    {
	// Disables every member in the same way.
	Enumeration enumEmp      = m_MenuGroup_Items_Vector.elements();
	while(enumEmp.hasMoreElements()){
	    Object oMenuItem= enumEmp.nextElement();
	    if(oMenuItem instanceof Menu){
		((Menu) oMenuItem).setEnabled(false);
	    }
	    else 
	    if(oMenuItem instanceof MenuItem){
		((MenuItem) oMenuItem).setEnabled(false);
	    }
	    else
	    if(oMenuItem instanceof CheckboxMenuItem){
		((CheckboxMenuItem) oMenuItem).setEnabled(false);
	    }else{
		((myCheckboxMenuItem) oMenuItem).setEnabled(false);
	    }
	}


    }
}

/**
 * Plain MenuItem that stands in for a checkbox: clicks arrive as ActionEvents, and its label and
 * font carry the checked state.
 */
static class myCheckboxMenuItem extends MenuItem
{
    private final MenuBarBean menuBarBean;
    //Constructs a new menu item.
    public  myCheckboxMenuItem(MenuBarBean menuBarBean,String sLabel)
    {
	super(sLabel);
	this.menuBarBean = menuBarBean;
    }

    // checked state is shown with a bold font and a "* " label prefix
    public void setState(boolean state)
    {
	if(state == true){
	    Font oCheckedFont   = new Font("Dialog",Font.BOLD,11);
	    setFont(oCheckedFont);
	    // A label that already starts with "*" is left as is, so repeated calls, such as clicking
	    // a checked grouped item, never build "* * Zoom".
	    if(getLabel().startsWith("*")){
		setLabel(getLabel());
	    } else {
		setLabel("* "+ getLabel());
	    }
	}
	else{
	    Font oNonCheckedFont   = new Font("Dialog",Font.PLAIN,11);
	    setFont(oNonCheckedFont);
	    String sLabel = getLabel();
	    // Two characters are dropped: "* Zoom" becomes "Zoom".
	    if(sLabel.startsWith("*")){ 
		sLabel  = sLabel.substring(2);
	    }
	    setLabel(sLabel);

	}
    }

}

} ////////////// End of MenuBarBean
