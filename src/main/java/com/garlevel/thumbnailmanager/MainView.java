/*
 * Builds the main window: a tree of cabinets on the left and a message log on the right, with a
 * Cabinets menu that registers or removes cabinets and starts or stops thumbnail generation for
 * the selected one. Each cabinet gets a ThumbNailGenerator stored in cabinetVector at the same
 * index as its node under the tree root, and selectedIndex, set from the tree selection, is the
 * key both lists are read through. Menu commands open modal dialogs (RegWin, PasswordDialog,
 * SearchWin), read their results once they close, then call into the selected generator, while
 * setMenu enables the items that fit that generator's state. Closing the window or choosing Exit
 * stops every generator and waits for each to go idle before exiting.
 */
package com.garlevel.thumbnailmanager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The frame is the listener for its own menu items, the Clear button and the tree, so every
 * command is routed through actionPerformed by its action command string.
 */
public class MainView extends JFrame implements ActionListener, TreeSelectionListener
{
	private Container contentPane;
	private JSplitPane jsp;

	private JScrollPane scrollLeft;
	private JScrollPane scrollRight;

	private JTree cabinets;
	private DefaultTreeModel dtm;
	private JTextArea messages;
	private Box rightPane;
	private Box buttonBox;
	private JMenuBar menuBar;
	private JMenu menu;
	private JButton clear;
	private DefaultMutableTreeNode root;
	private JMenuItem register;
	private JMenuItem unRegister;
	private JMenuItem startNormal;
	private JMenuItem stopNormal;
	private JMenuItem startInstant;
	private JMenuItem stopInstant;
	private JMenuItem exit;

	private SearchWin searchWin;
	private RegWin regWin;
	private PasswordDialog pwdDialog;

	/**
	 * Screen size, read once at construction, is used to centre each dialog.
	 */
	private Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

	private CabinetInfo data;
	/**
	 * Holds one ThumbNailGenerator per cabinet; element i pairs with child i of root, which the
	 * register, unregister and selection code all depend on.
	 */
	private Vector cabinetVector;
	/**
	 * The credentials from the last PasswordDialog are kept in fields so the later "instant"
	 * command can pass them to the generator; they are then reset to null.
	 */
	private String userName;
	private String password;
	/**
	 * Index of the selected cabinet in both cabinetVector and root's children, or -1 when the
	 * selection is not a cabinet node.
	 */
	private int selectedIndex = -1;
	private javax.swing.ImageIcon imgIcon;

	public MainView()
	{
		super("Thumbnail Manager");

		cabinetVector = new Vector();

		contentPane=getContentPane();

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				stopAllThreads();
				System.exit(0);
			}
		});

		// Must run before setJMenuBar below, because it creates menuBar.
		initMenu();

		root = new DefaultMutableTreeNode("Cabinets");

		dtm = new DefaultTreeModel(root);

		// Add each cabinet as a child of root.
		Enumeration e = EWUtility.getCabinets();
		ThumbNailGenerator tg;
		CabinetInfo ci;
		// Tree node and generator are appended in the same order, which sets up the index pairing
		// with cabinetVector.
		while(e.hasMoreElements())
		{
			ci = (CabinetInfo)e.nextElement();
			tg = new ThumbNailGenerator(ci,this);
			dtm.insertNodeInto(new DefaultMutableTreeNode(ci),root,root.getChildCount());
			cabinetVector.addElement(tg);
		}

		cabinets = new JTree(dtm);
		cabinets.addTreeSelectionListener(this);

		messages = new JTextArea();
		messages.setEditable(false);
		messages.setBackground(Color.lightGray);

		scrollLeft = new JScrollPane(cabinets,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollRight = new JScrollPane(messages,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollRight.setPreferredSize(new Dimension(500,500));
		clear = new JButton("Clear");
		clear.setActionCommand("clear");
		clear.addActionListener(this);
		clear.setMnemonic('l');
		rightPane = Box.createVerticalBox();
		rightPane.add(scrollRight);
		rightPane.add(Box.createVerticalGlue());
		buttonBox = Box.createHorizontalBox();
		buttonBox.add(clear);
		rightPane.add(buttonBox);
		rightPane.add(Box.createVerticalGlue());

		// The divider starts 150 pixels from the left, giving the tree a narrow column beside the
		// message area.
		jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,false,scrollLeft,rightPane);
		jsp.setOneTouchExpandable(true);
		jsp.setDividerLocation(150);
		contentPane.add(jsp);

		this.setJMenuBar(menuBar);

		// The icon path is relative to the working directory.
		imgIcon = new javax.swing.ImageIcon("images"+File.separator+"panorama.gif");
		this.setIconImage(imgIcon.getImage());

		setSize(800,580);
		setVisible(true);
	}
	private void initMenu()
	{
		menu=new JMenu("Cabinets");
		register=new JMenuItem("Register Cabinet");
		unRegister=new JMenuItem("UnRegister Cabinet");
		startNormal=new JMenuItem("Start Thumbnail Generation");
		stopNormal=new JMenuItem("Stop Thumbnail Generation");
		startInstant=new JMenuItem("Start Instant Generation");
		stopInstant=new JMenuItem("Stop Instant Generation");
		exit=new JMenuItem("Exit");

		register.setActionCommand("register");
		unRegister.setActionCommand("unregister");
		startNormal.setActionCommand("startnormal");
		stopNormal.setActionCommand("stopnormal");
		startInstant.setActionCommand("startinstant");
		stopInstant.setActionCommand("stopinstant");
		exit.setActionCommand("exit");

		register.addActionListener(this);
		unRegister.addActionListener(this);
		startNormal.addActionListener(this);
		stopNormal.addActionListener(this);
		startInstant.addActionListener(this);
		stopInstant.addActionListener(this);
		exit.addActionListener(this);

		menu.add(register);
		menu.add(unRegister);
		menu.add(startNormal);
		menu.add(stopNormal);
		menu.add(startInstant);
		menu.add(stopInstant);
		menu.addSeparator();
		menu.add(exit);
		menu.setMnemonic('C');
		// Ctrl+W fires the "exit" command whenever the window has focus, even while the menu is
		// closed.
		exit.registerKeyboardAction(this,"exit",KeyStroke.getKeyStroke(KeyEvent.VK_W,InputEvent.CTRL_MASK),JComponent.WHEN_IN_FOCUSED_WINDOW);

		// The state-dependent items start disabled until a cabinet is selected; Register and Exit
		// are never passed to setMenu, so they stay enabled.
		setMenu(false, false, false, false, false);

		menuBar=new JMenuBar();
		menuBar.add(menu);
	}


	public void actionPerformed(ActionEvent e)
	{
		if(e.getActionCommand().equalsIgnoreCase("register"))
		{
			regWin=new RegWin(this,true);
			regWin.setSize(320,240);
			// Centres the 320x240 dialog: on a 1920x1080 screen it is placed at (800, 420).
			regWin.setLocation(d.width/2-320/2,d.height/2-240/2);
			// RegWin is modal, so this call blocks until the dialog hides; after that, keyPressed
			// holds the user's choice.
			regWin.setVisible(true);

			if(regWin.keyPressed==RegWin.OK)
			{
				data=regWin.getData();
				boolean duplicate=false;
				Enumeration en=cabinetVector.elements();
				// A cabinet that any generator already holds (compared by isEqual) is skipped, so
				// registering it twice has no effect.
				while(en.hasMoreElements())
				{
					if(((ThumbNailGenerator)en.nextElement()).isEqual(data))
					{
						duplicate=true;
						break;
					}
				}
				if(!duplicate)
				{
					// Appends the generator and the tree node at the end of both lists to keep
					// their indexes paired, then stores the cabinet through EWUtility.
					ThumbNailGenerator tg = new ThumbNailGenerator(data,this);
					cabinetVector.addElement(tg);
					DefaultMutableTreeNode t = new DefaultMutableTreeNode(data);
					dtm.insertNodeInto(t,root,root.getChildCount());
					scrollLeft.repaint();
					EWUtility.addCabinet(data);
				}
			}
			regWin.dispose();
			regWin=null;
		}

		if(e.getActionCommand().equalsIgnoreCase("unregister"))
		{
			// Removes the same index from the tree and cabinetVector so the pairing holds;
			// selecting the root afterwards resets selectedIndex to -1 and disables the cabinet
			// items.
			DefaultMutableTreeNode t = (DefaultMutableTreeNode) root.getChildAt(selectedIndex);
			EWUtility.removeCabinet((CabinetInfo) t.getUserObject());
			cabinetVector.removeElementAt(selectedIndex);
			root.remove(t);
			dtm.reload(root);
			cabinets.setSelectionPath(new TreePath(root.getPath()));
		}

		if(e.getActionCommand().equalsIgnoreCase("startnormal"))
		{
			userName=null;
			password=null;
			pwdDialog=new PasswordDialog(this,true);
			pwdDialog.setSize(300,180);
			pwdDialog.setLocation(d.width/2-300/2,d.height/2-180/2);
			pwdDialog.setVisible(true);
			// The dialog's values are read even on Cancel, but they are used only when OK was
			// chosen.
			userName=pwdDialog.getName();
			password=pwdDialog.getPassword();
			if(pwdDialog.keyPressed==PasswordDialog.OK)
			{
				// generation mode 1: normal
				((ThumbNailGenerator)cabinetVector.elementAt(selectedIndex)).startGeneration(1,userName,password);
				// While normal generation runs, only Stop Thumbnail Generation stays enabled.
				setMenu(false, false, true, false, false);
			}
			pwdDialog.dispose();
			pwdDialog = null;
		}
		// Both stop commands end whatever mode the selected generator is running and return the
		// menu to the idle set.
		if(e.getActionCommand().equalsIgnoreCase("stopnormal") || e.getActionCommand().equalsIgnoreCase("stopinstant"))
		{
			((ThumbNailGenerator)cabinetVector.elementAt(selectedIndex)).stopGeneration();
			setMenu(true, true, false, true, false);
		}

		if(e.getActionCommand().equalsIgnoreCase("startinstant"))
		{
			userName=null;
			password=null;
			pwdDialog=new PasswordDialog(this,true);
			pwdDialog.setSize(300,180);
			pwdDialog.setLocation(d.width/2-300/2,d.height/2-180/2);
			pwdDialog.setVisible(true);
			userName=pwdDialog.getName();
			password=pwdDialog.getPassword();
			if(pwdDialog.keyPressed==PasswordDialog.OK)
			{
				// The credentials are not used for generation here; SearchWin receives them for
				// the cabinet, and generation starts only on the later "instant" command.
				CabinetInfo ci = ((ThumbNailGenerator)cabinetVector.elementAt(selectedIndex)).getCabinetInfoObject();
				searchWin = new SearchWin(this,"Search In " + ci.getCabinetName(),true);
				searchWin.setSize(720,540);
				searchWin.setLocation((d.width/2)-(searchWin.getSize().width/2),(d.height/2)-(searchWin.getSize().height/2));
				searchWin.setInfo(ci,userName,password);
				searchWin.setVisible(true);
			}
			pwdDialog.dispose();
			pwdDialog = null;
		}

		// Relies on searchWin and the credentials set by the startinstant branch; the chosen
		// folders replace the cabinet node's children in the tree and become the generator's
		// folder list.
		if(e.getActionCommand().equalsIgnoreCase("instant"))
		{
			if(searchWin.validateData())
			{
				Vector v = searchWin.getFolderList();
				Enumeration en = v.elements();
				DefaultMutableTreeNode t = (DefaultMutableTreeNode) root.getChildAt(selectedIndex);
				t.removeAllChildren();
				while(en.hasMoreElements())
				{
					dtm.reload(t);
					dtm.insertNodeInto(new DefaultMutableTreeNode((FolderInfo)en.nextElement()),t,t.getChildCount());
				}
				ThumbNailGenerator gen = (ThumbNailGenerator)cabinetVector.elementAt(selectedIndex);
				gen.setFolderList(v);
				// generation mode 2: instant
				gen.startGeneration(2,userName,password);
				// The credentials are cleared once they have been handed to the generator.
				userName = null;
				password = null;
				setMenu(false, false, false, false, true);
				searchWin.dispose();
				searchWin.disconnectCabinet();
				scrollLeft.repaint();
			}
		}
		if(e.getActionCommand().equalsIgnoreCase("exit"))
		{
			stopAllThreads();
			System.exit(0);
		}
		if(e.getActionCommand().equalsIgnoreCase("clear"))
			messages.setText("");
	}
	/**
	 * Signals every generator first so they all wind down together, then polls each one every 3
	 * seconds until its state is 0; the caller blocks as long as the slowest generator takes.
	 */
	protected void stopAllThreads()
	{
		setMenu(false, false, false, false, false);
		int count = 0;
		Enumeration en = cabinetVector.elements();
		while(en.hasMoreElements())
		{
			((ThumbNailGenerator)en.nextElement()).stopGeneration();
			count++;
		}
		ThumbNailGenerator g;
		for(int i = 0 ; i < count ; i++)
		{
			g = (ThumbNailGenerator)cabinetVector.elementAt(i);
			// wait until the generator is idle (state 0)
			while(g.getState() != 0)
			{
				try
				{
					Thread.sleep(3000);
				}
				catch(InterruptedException ignored){}
			}
		}
	}
	/**
	 * A path of two nodes (root, then a cabinet) is the only selection that picks a cabinet; the
	 * root or a folder node clears selectedIndex and disables the cabinet items.
	 */
	public void valueChanged(TreeSelectionEvent tse)
	{
		TreePath tp = tse.getPath();
		selectedIndex = -1;
		if(tp.getPathCount() == 2)
		{
			CabinetInfo ci = (CabinetInfo)((DefaultMutableTreeNode)tp.getPathComponent(1)).getUserObject();
			// Counts generators until one matches the node's CabinetInfo, so selectedIndex ends at
			// that generator's position; for example, matching the third generator leaves it at 2.
			selectedIndex = 0;
			boolean cabinetFound = false;
			Enumeration en = cabinetVector.elements();
			while(en.hasMoreElements())
			{
				ThumbNailGenerator t = ((ThumbNailGenerator)en.nextElement());
				if(t.isEqual(ci))
				{
					cabinetFound = true;
					// generator state: 0 idle, 1 normal, 2 instant
					switch(t.getState())
					{
						// State 0 (idle) enables Unregister and both starts; states 1 and 2 leave
						// only the matching stop item enabled.
						case 0:	setMenu(true, true, false, true, false);	break;
						case 1:	setMenu(false, false, true, false, false);	break;
						case 2:	setMenu(false, false, false, false, true);	break;
					}
					break;
				}
				else
					selectedIndex++;
			}
			if(cabinetFound == false)
				selectedIndex = -1;
		}
		else
			setMenu(false, false, false, false, false);
	}

	/**
	 * Sets the five cabinet-specific items in menu order; Register and Exit are left untouched.
	 */
	private void setMenu(boolean unRegister, boolean startNormal, boolean stopNormal, boolean startInstant, boolean stopInstant)
	{
		this.unRegister.setEnabled(unRegister);
		this.startNormal.setEnabled(startNormal);
		this.stopNormal.setEnabled(stopNormal);
		this.startInstant.setEnabled(startInstant);
		this.stopInstant.setEnabled(stopInstant);
	}
	/**
	 * Appends without adding a newline, so callers supply their own line breaks.
	 */
	public void appendMessage(String str)
	{
		messages.append(str);
	}
	/**
	 * Refreshes the menu for a generator's new state, but only when g is the very object (by
	 * reference) at selectedIndex, so a change in an unselected cabinet leaves the menu alone.
	 */
	public void updateMenu(ThumbNailGenerator g)
	{
		if(selectedIndex != -1)
			if(cabinetVector.elementAt(selectedIndex) == g)
				switch(g.getState())
				{
					case 0:	setMenu(true, true, false, true, false);	break;
					case 1:	setMenu(false, false, true, false, false);	break;
					case 2:	setMenu(false, false, false, false, true);	break;
				}
	}
}
