/*
 * Builds MenuBarBean from property files of numbered entries, reaches its NG_Menu component and
 * the AWT MenuBar inside it, fires AWT events on the items, and checks the MenuBarEvents that the
 * listener added in bean() collects. The assertions show that an entry's kind prefix decides
 * whether it becomes a menu, item, checkbox or separator, and that an optional #shortcut may
 * follow. The events carry the entry key, not the label. Every test is skipped on a headless JVM,
 * and each gets a new events vector and temporary folder.
 */
package com.garlevel.beans.menubar;

import static org.junit.jupiter.api.Assertions.*;

import com.garlevel.event.MenuBarEvent;

import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AWT menus need a display (CI runs Xvfb); without one these tests are skipped. */
class MenuBarBeanTest
{
	@TempDir Path dir;
	/**
	 * A new vector per test, filled by the listener in the order the events fire.
	 */
	Vector<MenuBarEvent> events = new Vector<>();

	@BeforeEach
	void display()
	{
		// Skips each test when there is no display.
		org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	MenuBarBean bean(String url, Vector removeKeys, String intlUrl)
	{
		MenuBarBean bean = new MenuBarBean(url, null, removeKeys, intlUrl);
		bean.addMenuBarListener(e -> events.add(e));
		return bean;
	}

	String file(String name, String text) throws Exception
	{
		// Returns the file's URI string, since the bean is given a URL rather than a path.
		return Files.writeString(dir.resolve(name), text).toUri().toString();
	}

	static String labels(Menu menu)
	{
		StringBuilder labels = new StringBuilder();
		for(int i = 0; i < menu.getItemCount(); i++)
			labels.append(i == 0 ? "" : ",").append(menu.getItem(i).getLabel());
		return labels.toString();
	}

	@Test
	void pressOnTheDrawnBarReportsTheItemsKey() throws Exception
	{
		// Uses the project's conf/menubar file, which the test expects to define a File menu
		// (Open, Save, separator, Exit) and a View menu (Toolbar, Zoom).
		MenuBarBean bean = bean(new File("conf/menubar/menubar.properties").toURI().toString(), new Vector(), null);
		NG_Menu menu = (NG_Menu) bean.getComponent(0);
		// The frame must be visible so the drawn bar has a size and font metrics for the press
		// coordinates.
		Frame frame = new Frame();
		frame.add(bean);
		frame.setSize(400, 200);
		try{
			// Runs on the event thread. A failed assertion inside it comes out of invokeAndWait
			// wrapped in an exception, which fails the test.
			EventQueue.invokeAndWait(() -> {
				frame.setVisible(true);
				// A press at x=10 falls on the first title and fills m_Popup with that menu's
				// items.
				menu.dispatchEvent(new MouseEvent(menu, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 5, 1, false));
				assertEquals("Open,Save,-,Exit", labels(menu.m_Popup));
				menu.m_Popup.getItem(1).dispatchEvent(new ActionEvent(menu.m_Popup.getItem(1), ActionEvent.ACTION_PERFORMED, "Save"));

				// x is the width of "File" plus fixed offsets, for example 8 + 20 + 16 + 2 = 46
				// for a 20-pixel title, which the test expects to fall on the second title.
				int view = 8 + menu.getFontMetrics(menu.getFont()).stringWidth("File") + 16 + 2;
				menu.dispatchEvent(new MouseEvent(menu, MouseEvent.MOUSE_PRESSED, 0, 0, view, 5, 1, false));
				assertEquals("Toolbar,Zoom", labels(menu.m_Popup));
				CheckboxMenuItem toolbar = (CheckboxMenuItem) menu.m_Popup.getItem(0);
				toolbar.dispatchEvent(new ItemEvent(toolbar, ItemEvent.ITEM_STATE_CHANGED, "Toolbar", ItemEvent.SELECTED));
			});
		}finally{
			frame.dispose();
		}
		// Checked after the event-thread work has finished.
		assertEquals(2, events.size());
		assertEquals("save", events.get(0).getKey());
		assertFalse(events.get(0).isCheckbox());
		assertEquals("toolbar", events.get(1).getKey());
		assertTrue(events.get(1).isCheckbox() && events.get(1).getState());
		// The checkbox ticked in the popup is also ticked in the bar's own View menu.
		assertTrue(((CheckboxMenuItem) menu.m_MenuBar.getMenu(1).getItem(0)).getState());
	}

	@Test
	void entriesBuildMenusItemsCheckboxesAndSeparators() throws Exception
	{
		Vector removeKeys = new Vector();
		// Removing "print" drops both the Print item and the separator keyed file_print, leaving
		// one separator.
		removeKeys.add("print");
		// There is no S8 although NoOfKeys is 12. S7 names a menu that does not exist, and the
		// assertions expect only two menus and no "Lost" item.
		MenuBarBean bean = bean(file("menu.properties", "NoOfKeys=12\n"
			+ "S1=MN_file_File\nS2=MI_file_open_Open#VK_O\nS3=MI_file_save_Save As#Shift_VK_S\nS4=MS_file\n"
			+ "S5=MI_file_print_Print\nS6=MS_file_print\nS7=MI_nomenu_lost_Lost\n"
			+ "S9=MN_view_View\nS10=MC_view_grid_Grid\nS11=MN_view_zoom_Zoom\nS12=MI_x_zoom_fit_Fit Page\n"), removeKeys, null);
		MenuBar bar = ((NG_Menu) bean.getComponent(0)).m_MenuBar;

		assertEquals(2, bar.getMenuCount());
		Menu file = bar.getMenu(0), view = bar.getMenu(1);
		assertEquals("Open,Save As,-", labels(file));
		assertEquals(KeyEvent.VK_O, file.getItem(0).getShortcut().getKey());
		assertFalse(file.getItem(0).getShortcut().usesShiftModifier());
		assertTrue(file.getItem(1).getShortcut().usesShiftModifier());
		assertEquals("View", view.getLabel());
		assertEquals("Grid,Zoom", labels(view));
		assertTrue(view.getItem(0) instanceof CheckboxMenuItem);
		// The Zoom entry becomes a submenu of View, and the Fit Page item lands inside it.
		assertEquals("Fit Page", labels((Menu) view.getItem(1)));

		((Menu) view.getItem(1)).getItem(0).dispatchEvent(new ActionEvent(((Menu) view.getItem(1)).getItem(0), ActionEvent.ACTION_PERFORMED, "Fit Page"));
		// The event key is "fit", not the "Fit Page" label.
		assertEquals("fit", events.get(0).getKey());
	}

	@Test
	void aCheckboxClickedInItsGroupStaysCheckedAndClearsTheOthers() throws Exception
	{
		MenuBarBean bean = bean(file("menu.properties", "NoOfKeys=3\nS1=MN_view_View\nS2=MC_view_grid_Grid\nS3=MC_view_rulers_Rulers\n"), new Vector(), null);
		// Groups are set up after construction, and items join a group by their key.
		bean.addGroup("marks", true);
		bean.addMenuBarItemToGroup("grid", "marks");
		bean.addMenuBarItemToGroup("rulers", "marks");
		Menu view = ((NG_Menu) bean.getComponent(0)).m_MenuBar.getMenu(0);
		CheckboxMenuItem grid = (CheckboxMenuItem) view.getItem(0), rulers = (CheckboxMenuItem) view.getItem(1);
		// setState raises no event, so only the dispatched ItemEvent below reaches the listener;
		// the first event is therefore the grid one.
		rulers.setState(true);
		grid.setState(true);
		grid.dispatchEvent(new ItemEvent(grid, ItemEvent.ITEM_STATE_CHANGED, "Grid", ItemEvent.SELECTED));

		assertTrue(grid.getState());
		assertFalse(rulers.getState());
		assertEquals("grid", events.get(0).getKey());
		assertTrue(events.get(0).getState());
	}

	@Test
	void internationalFileTranslatesLabelsKeepsKeysAndItsLanguageDropsShortcuts() throws Exception
	{
		MenuBarBean bean = bean(file("menu.properties", "NoOfKeys=2\nLanguage=English\nS1=MN_file_File\nS2=MI_file_open_Open File#VK_O\n"),
			new Vector(), file("intl.properties", "Language=German\nMENUBAR_File=Datei\nMENUBAR_OpenFile=Oeffnen\n"));
		Menu file = ((NG_Menu) bean.getComponent(0)).m_MenuBar.getMenu(0);

		assertEquals("Datei", file.getLabel());
		assertEquals("Oeffnen", labels(file));
		// The shortcut is dropped because the languages differ, while the event key stays "open".
		assertNull(file.getItem(0).getShortcut());
		file.getItem(0).dispatchEvent(new ActionEvent(file.getItem(0), ActionEvent.ACTION_PERFORMED, "Oeffnen"));
		assertEquals("open", events.get(0).getKey());
	}
}
