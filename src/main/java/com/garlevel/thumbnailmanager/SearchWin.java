/*
 * A modal-capable dialog for finding folders in a cabinet by name and choosing some of them for
 * instant generation. A search sends a folder-search request to the cabinet's server, connecting
 * first if no session exists yet. The results are paged in batches with the << and >> buttons, and
 * each result's path is fetched with a second request. Ticking a result's checkbox makes it a
 * folder the next search is limited to. Selected results are copied with Add into a second table,
 * which validateData and getFolderList expose to the parent. setInfo must be called before any
 * search, because every request reads the cabinet details it stores.
 */
package com.garlevel.thumbnailmanager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class SearchWin extends JDialog implements ActionListener, TableModelListener {

    /**
     * Receives the instant button's action events; this dialog does not handle that command
     * itself.
     */
    private MainView parent;
    private JTextField folderName;
    private JList searchIn;
    JButton search;
    private JButton instant;
    private JButton add, remove, cancel, clear;
    private JButton next, previous;
    private JTable searched;
    private JTable added;
    private JScrollPane scrollLeft, scrollRight, scrollTop;
    private JLabel label1, label2, label3, label4, label5;
    private JCheckBox includeSubfolders;
    private Box b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, b10, b11;
    /**
     * includeSubfoldersChecked holds "Y" or "N" and is passed straight into the search request.
     * The folder indexes are 1-based start positions of result batches, kept as strings and parsed
     * whenever arithmetic is needed.
     */
    private String includeSubfoldersChecked = "N", prevFolderIndex = "0";
    private String nextFolderIndex = "0", folderNameForCurrentBatch;
    /**
     * foldersSearched is kept index-for-index with the rows of dtm[0], and foldersAdded with the
     * rows of dtm[1]. Add, remove and tableChanged all look folders up by table row number, so
     * each pair must change together.
     */
    private Vector foldersSearched, foldersAdded;
    /**
     * While true, searchInFolders holds only the cabinet label string and searches run across the
     * whole cabinet; while false, it holds only FolderInfo objects.
     */
    private boolean folderToLookInIsRoot = true;
    private int batchSize, foldersLeft;
    private CabinetInfo cab;
    private String inputXml, outputXml, userDbId;
    private EWXmlResponse xmlResponse;
    private String name, password;
    private String columnNames1[] = {"Include In Search", "Folder Name", "Folder Path"};
    private String columnNames2[] = {"Folder Name", "Folder Path"};
    private EWTableModel dtm[];
    /**
     * Shown directly in the searchIn list, so it holds either one "CABINET : name" string or the
     * ticked folders, never both.
     */
    private Vector searchInFolders;
    /**
     * Created once so the batch-size check can throw it and reuse the same catch block that
     * handles an unparseable ini value.
     */
    private NumberFormatException nfe = new NumberFormatException();

    /**
     * Creates a new instance of SearchWin
     */
    public SearchWin(MainView parent, String title, boolean modality) {
        super(parent, title, modality);
        this.parent = parent;
        search = new JButton("Search");
        instant = new JButton("Start Instant Generation");
        add = new JButton("Add For Instant Generation");
        remove = new JButton("Remove");
        cancel = new JButton("Cancel");
        clear = new JButton("Clear");
        next = new JButton(">>");
        previous = new JButton("<<");
        includeSubfolders = new JCheckBox("Include Subfolders");
        label1 = new JLabel("Type The Name Of the Folder To Search :");
        label2 = new JLabel("Folders Found For Your Query :");
        label3 = new JLabel("Folders For Instant Generation :");
        label5 = new JLabel("Folders To Be Searched In :");

        folderName = new JTextField("", 55);

        searchIn = new JList();

        dtm = new EWTableModel[2];
        dtm[0] = new EWTableModel(columnNames1);
        dtm[1] = new EWTableModel(columnNames2);
        // Only the results table is listened to, so ticking its checkbox column drives
        // tableChanged; the added table's edits are ignored.
        dtm[0].addTableModelListener(this);
        searched = new JTable(dtm[0]);
        added = new JTable(dtm[1]);
        searched.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        added.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        searched.getColumn(columnNames1[0]).setWidth(120);
        searched.getColumn(columnNames1[1]).setWidth(240);
        searched.getColumn(columnNames1[2]).setWidth(300);
        added.getColumn(columnNames2[0]).setWidth(240);
        added.getColumn(columnNames2[1]).setWidth(420);

        scrollLeft = new JScrollPane(searched, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollRight = new JScrollPane(added, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollTop = new JScrollPane(searchIn, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        scrollLeft.setPreferredSize(new Dimension(150, 100));
        scrollRight.setPreferredSize(new Dimension(150, 100));
        scrollTop.setPreferredSize(new Dimension(300, 35));

        folderName.setMaximumSize(new Dimension(320, 22));
        search.setAlignmentY(Component.CENTER_ALIGNMENT);
        clear.setAlignmentY(Component.CENTER_ALIGNMENT);
        includeSubfolders.setAlignmentY(Component.CENTER_ALIGNMENT);
        next.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        previous.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        label2.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        label3.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        label1.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        label5.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        initView();
        search.setActionCommand("search");
        instant.setActionCommand("instant");
        add.setActionCommand("add");
        remove.setActionCommand("remove");
        includeSubfolders.setActionCommand("includeSubfolders");
        cancel.setActionCommand("cancel");
        next.setActionCommand(">>");
        previous.setActionCommand("<<");
        clear.setActionCommand("clear");
        search.addActionListener(this);
        // The instant button is wired to the parent rather than to this dialog.
        instant.addActionListener(parent);

        add.addActionListener(this);
        remove.addActionListener(this);
        next.addActionListener(this);
        previous.addActionListener(this);
        includeSubfolders.addActionListener(this);
        cancel.addActionListener(this);
        clear.addActionListener(this);

        // Paging needs a first search, and Clear and Include Subfolders need at least one ticked
        // folder, so all of these start disabled.
        next.setEnabled(false);
        previous.setEnabled(false);
        clear.setEnabled(false);
        includeSubfolders.setEnabled(false);

        searched.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        added.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        foldersSearched = new Vector();
        foldersAdded = new Vector();
        searchInFolders = new Vector();
        searched.setShowGrid(false);
        added.setShowGrid(false);

        // Pressing Enter in the folder name field starts the search.
        folderName.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // doClick fires the same "search" command as a mouse click, so Enter also
                    // resets paging to the first batch.
                    search.doClick();
                }
            }
        });
    }

    /**
     * Implementation of ActionListener
     */
    public void actionPerformed(ActionEvent e) {

        //If the search, next or previous button has been clicked.
        if (e.getActionCommand().equals("search") || e.getActionCommand().equals(">>")
                || e.getActionCommand().equals("<<")) {

            /*
             * If the next
             * button has been clicked, set previous button to enabled
             * If the previous
             * button has been clicked, set next button to enabled
             * For a new search,
             * reset the paging and take the folder name for the current batch
             * from the field; paging keeps the name of the last search.
             */
            if (e.getActionCommand().equals(">>")) {
                // Moving forward always leaves an earlier batch to return to.
                previous.setEnabled(true);
            } else if (e.getActionCommand().equals("<<")) {
                // Moving back always leaves a later batch, so next is enabled without asking the
                // server.
                next.setEnabled(true);
            } else if (e.getActionCommand().equals("search")) {
                /*
                 * set next folder index
                 */
                nextFolderIndex = "1";
                next.setEnabled(false);
                previous.setEnabled(false);
                folderNameForCurrentBatch = folderName.getText().trim();
            }
            /**
             * Get the batch size from the ini
             */
            try {

                // The batch size is reread from the ini on every search and page click, so a
                // changed value takes effect on the next request.
                batchSize = Integer.parseInt(EWUtility.getIniValue("[UI]", "batchsize").trim());
                if (batchSize > Short.MAX_VALUE) {
                    // Values above Short.MAX_VALUE are treated like unparseable ones and fall back
                    // to 20.
                    throw nfe;
                }

            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(this,
                        "The batch size specified in the ini seems to be incorrect.\n" + "Using 20 as the batch size",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                batchSize = 20;
            }
            //Clear foldersSeached, since the folders will be being added for the current search now.
            foldersSearched.removeAllElements();
            //Clear dtm[0] & foldersSearched, so that only the ones found in this search are
            //there in the result set in the table.
            dtm[0].removeAllRows();
            // Results are cleared before the request is sent, so a failed request leaves the table
            // empty rather than showing the previous batch.
            searched.repaint();

            try {
                // The session is opened lazily on the first request. If connecting throws,
                // userDbId stays null and the next search tries again.
                if (userDbId == null) {
                    connectToServer();
                }
                /*
                 * Frame and execute the search folder input xml and parse the output xml
                 */
                if (e.getActionCommand().equals("<<")) {
                    int i;

                    // The previous batch starts batchSize before the current one, clamped to 1.
                    // For example, with batchSize 20 and prevFolderIndex 41, the request starts at
                    // 21; with prevFolderIndex 21 the difference is 1, and with 11 it is -9, which
                    // clamps to 1.
                    if (Integer.parseInt(prevFolderIndex) - batchSize > 0) {
                        i = Integer.parseInt(prevFolderIndex) - batchSize;
                    } else {
                        i = 1;
                    }
                    inputXml = EWInputXML.getSearchFolderXml(cab.getCabinetName(), userDbId,
                            ((folderToLookInIsRoot) ? null : searchInFolders), includeSubfoldersChecked,
                            folderNameForCurrentBatch, "" + i, batchSize);

                    outputXml = EWInputXML.execute(inputXml, cab.getJtsIp(), cab.getJtsPort(), cab.getCabinetEncoding());
                    xmlResponse = new EWXmlResponse(outputXml);

                    // The batch that was current becomes the next one. For example, prev 41 and i
                    // 21 give next 41 and prev 21.
                    nextFolderIndex = prevFolderIndex;
                    prevFolderIndex = i + "";
                    // Reaching position 1 means there is no earlier batch.
                    if (i == 1) {
                        previous.setEnabled(false);
                    }
                } else {
                    // A null folder list asks the server to search the whole cabinet; otherwise
                    // only the ticked folders are searched.
                    inputXml = EWInputXML.getSearchFolderXml(cab.getCabinetName(), userDbId,
                            ((folderToLookInIsRoot) ? null : searchInFolders), includeSubfoldersChecked,
                            folderNameForCurrentBatch, nextFolderIndex, batchSize);

                    outputXml = EWInputXML.execute(inputXml, cab.getJtsIp(), cab.getJtsPort(), cab.getCabinetEncoding());
                    xmlResponse = new EWXmlResponse(outputXml);

                    prevFolderIndex = nextFolderIndex;
                    // The next start is this start plus the number of records fetched. For
                    // example, a start of 1 with 20 fetched sets prev to 1 and next to 21; a start
                    // of 21 with 7 fetched sets next to 28.
                    nextFolderIndex = ((Integer.parseInt(xmlResponse.getVal("NoOfRecordsFetched")) +
                            Integer.parseInt(nextFolderIndex)) + "");

                    // The server's counts are compared as strings; equal totals mean everything
                    // fit in one response, so next is disabled.
                    if (xmlResponse.getVal("TotalNoOfRecords").equals(xmlResponse.getVal("NoOfRecordsFetched"))) {
                        next.setEnabled(false);
                    } else {
                        next.setEnabled(true);
                    }
                }
                //Get the list of folders from the output xml and add them to dtm[0].
                EWXmlList folderList = xmlResponse.createList("Folders", "Folder");
                // Counts the rows added so an empty result can be reported after the loop.
                int i = 0;
                String folderPath;
                for (folderList.reInitialize(); folderList.hasMoreElements();) {
                    i++;
                    // getPath sends its own request and replaces the shared xmlResponse field, but
                    // folderList was already built from the search response, so iteration is
                    // unaffected. Any further values from the search response must be read before
                    // this loop.
                    folderPath = getPath(folderList.getVal("FolderIndex"));
                    // Added in the same order as the table row below, which keeps foldersSearched
                    // index-aligned with dtm[0].
                    foldersSearched.addElement(new FolderInfo(folderList.getVal("FolderName"),
                            folderList.getVal("FolderIndex"), folderPath));
                    Vector vColumnData = new Vector();
                    // The first column starts unticked; ticking it later fires an UPDATE event
                    // handled by tableChanged.
                    vColumnData.addElement(new Boolean(false));
                    vColumnData.addElement(folderList.getVal("FolderName"));
                    vColumnData.addElement(folderPath);
                    dtm[0].addRow(vColumnData);
                    folderList.skip();
                }
                if (i == 0) {
                    JOptionPane.showMessageDialog(this,
                            "No folders found.",
                            "Folder Search",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (EWException ex) {
                JOptionPane.showMessageDialog(this,
                        "Error in search folder : " + ex.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this,
                        "Error in search folder : " + ex.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            } catch (NumberFormatException ex) {
                // Raised when NoOfRecordsFetched or a stored folder index does not parse as an
                // integer.
                JOptionPane.showMessageDialog(this,
                        "Error in search folder : invalid response from server",
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        if (e.getActionCommand().equals("add")) {
            // Selected row numbers index foldersSearched directly, which relies on both being
            // rebuilt together on each search.
            int rows[] = searched.getSelectedRows();
            FolderInfo fi;
            for (int k = 0; k < rows.length; k++) {
                fi = (FolderInfo) foldersSearched.elementAt(rows[k]);
                // Folders are matched by folder id, so adding the same folder again from another
                // batch or search is silently skipped.
                if (!contains(foldersAdded, fi)) {
                    foldersAdded.addElement(fi);
                    Vector vColumnData = new Vector();
                    vColumnData.addElement(fi.getFolderName());
                    vColumnData.addElement(fi.getFolderPath());
                    dtm[1].addRow(vColumnData);
                }
            }
        }
        if (e.getActionCommand().equals("remove")) {
            int rows[] = added.getSelectedRows();
            // getSelectedRows returns rows in ascending order, and removal goes from the last to
            // the first so earlier indexes stay valid. For example, with rows {1, 3}, row 3 is
            // removed before row 1; removing 1 first would shift the old row 3 to index 2.
            for (int k = rows.length; k > 0; k--) {
                foldersAdded.removeElementAt(rows[k - 1]);
                dtm[1].removeRow(rows[k - 1]);
            }

        }
        if (e.getActionCommand().equals("includeSubfolders")) {
            if (includeSubfolders.isSelected()) {
                // Only the flag sent with the next search changes; the current results are not
                // refreshed.
                includeSubfoldersChecked = "Y";
            } else {
                includeSubfoldersChecked = "N";
            }
        }
        if (e.getActionCommand().equals("clear")) {
            clear.setEnabled(false);
            includeSubfolders.setSelected(false);
            includeSubfolders.setEnabled(false);

            int rowCount = dtm[0].getRowCount();
            for (int m = 0; m < rowCount; m++) {
                // Each setValueAt fires an UPDATE event, so tableChanged removes that folder from
                // searchInFolders as the boxes are cleared.
                if (((Boolean) dtm[0].getValueAt(m, 0)).booleanValue()) {
                    /**
                     * Code for unselecting the checkbox
                     */
                    dtm[0].setValueAt(new Boolean(false), m, 0);
                }
            }
            // The list is rebuilt as the cabinet-only entry regardless of what tableChanged left,
            // which also covers ticked folders that are no longer in the current result page.
            searchInFolders.removeAllElements();
            searchInFolders.addElement("CABINET : " + cab.getCabinetName());
            folderToLookInIsRoot = true;
            searchIn.setListData(searchInFolders);
        }
        if (e.getActionCommand().equals("cancel")) {
            // A logout request is sent only if a session was opened by a search.
            if (userDbId != null) {
                disconnectCabinet();
            }
            // disconnectCabinet swallows its own exceptions, so the dialog is always disposed.
            dispose();
        }
    }

    /**
     * Checks whether a folder with the same folder id is already in the vector.
     */
    public boolean contains(Vector v, FolderInfo f) {
        // A linear scan comparing folder ids with equals; object identity and folder names are not
        // compared.
        FolderInfo fi;
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            fi = (FolderInfo) e.nextElement();
            if (fi.getFolderId().equals(f.getFolderId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows an error and returns false if no folder has been added.
     */
    public boolean validateData() {
        // Returns true as soon as at least one folder has been added.
        if (foldersAdded.isEmpty()) {
            JOptionPane.showMessageDialog(this, "No folders have been added for instant extraction.", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Returns the folders added for instant generation.
     */
    public Vector getFolderList() {
        // Returns the dialog's own vector, so later Add and Remove clicks change what the caller
        // holds.
        return foldersAdded;
    }

    /**
     * Sets the cabinet and login details and shows the cabinet as the place to search in.
     */
    public void setInfo(CabinetInfo cab, String name, String password) {
        // Stores a CabinetInfo built from the given one rather than the caller's object. Each call
        // appends another cabinet entry to the search-in list.
        this.cab = new CabinetInfo(cab);
        this.name = name;
        this.password = password;
        searchInFolders.addElement("CABINET : " + this.cab.getCabinetName());
        searchIn.setListData(searchInFolders);
    }

    /**
     * Keeps the folders to be searched in matched with the checked rows of the result table.
     */
    public void tableChanged(TableModelEvent e) {
        // Row inserts and deletions from a new search or from Remove are ignored; only cell edits
        // are handled.
        if (e.getType() == TableModelEvent.UPDATE) {
            Enumeration folders;
            FolderInfo fi, fi1 = null;
            int row = e.getFirstRow(), column = e.getColumn();
            Boolean data;
            boolean contains = false; //will be use to signify which form will the process take

            int x;
            // The changed cell is cast to Boolean, which assumes only the checkbox column is
            // edited.
            data = (Boolean) dtm[0].getValueAt(row, column);
            folders = searchInFolders.elements();
            x = 0;
            // The table row number maps to the folder at the same index in foldersSearched.
            fi = (FolderInfo) foldersSearched.elementAt(row);

            if (data.booleanValue() == false) {
                // The root check guards the cast below, because in root mode the list holds only
                // the cabinet label string.
                while (!folderToLookInIsRoot && folders.hasMoreElements()) {
                    fi1 = (FolderInfo) folders.nextElement();
                    // Folders are matched by folder id here, as in contains.
                    if (fi.getFolderId().equals(fi1.getFolderId())) {
                        // x tracks the enumeration position so removal hits the matched element.
                        // The break ends the loop right after removing, so the enumeration is not
                        // used after the vector changes.
                        searchInFolders.removeElementAt(x);
                        if (searchInFolders.isEmpty()) {
                            clear.setEnabled(false);
                            includeSubfolders.setSelected(false);
                            includeSubfolders.setEnabled(false);
                            // Once the last ticked folder is unticked, the dialog returns to
                            // searching the whole cabinet.
                            searchInFolders.addElement("CABINET : " + cab.getCabinetName());
                            folderToLookInIsRoot = true;
                        }
                        break;
                    }
                    x++;
                }
            } else {
                // Looks for the folder among those already ticked so the same id is not listed
                // twice.
                while (!folderToLookInIsRoot && folders.hasMoreElements()) {
                    fi1 = (FolderInfo) folders.nextElement();
                    if (fi.getFolderId().equals(fi1.getFolderId())) {
                        contains = true;
                        break;
                    }
                }

                if (!contains) {
                    if (folderToLookInIsRoot) {
                        // The first ticked folder replaces the cabinet label, switching the list
                        // from root mode to folder mode.
                        searchInFolders.removeAllElements();
                        folderToLookInIsRoot = false;
                    }
                    searchInFolders.addElement(fi);
                    clear.setEnabled(true);
                    includeSubfolders.setEnabled(true);
                }
            }
            // The list view is refreshed on every update, including when nothing changed.
            searchIn.setListData(searchInFolders);
        }
    }

    /**
     * Connects to the server.
     */
    private void connectToServer() throws EWException, IOException {
        // Sends the stored name and password with the fixed "S" value and keeps the returned
        // UserDBId, which every later request in this dialog uses.
        inputXml = EWInputXML.getConnectCabinetXml(cab.getCabinetName(), name, password, "S");
        outputXml = EWInputXML.execute(inputXml, cab.getJtsIp(), cab.getJtsPort(), cab.getCabinetEncoding());
        xmlResponse = new EWXmlResponse(outputXml);
        userDbId = xmlResponse.getVal("UserDBId");
    }

    /**
     * Disconnects from server.
     */
    protected void disconnectCabinet() {
        try {
            // Errors from the logout request are ignored so that cancelling always closes the
            // dialog.
            inputXml = EWInputXML.getDisconnebtCabinetXML(cab.getCabinetName(), userDbId);
            EWInputXML.execute(inputXml, cab.getJtsIp(), cab.getJtsPort(), cab.getCabinetEncoding());
        } catch (Exception e) {
        }
    }

    /* Builds the folder path from the folder's ancestors; empty on error */
    public String getPath(String folderIndex) {
        StringBuffer path = new StringBuffer();
        // Uses the session opened by the search that calls this method, since userDbId is only set
        // by connectToServer.
        inputXml = EWInputXML.getGetAncestorListXML(cab.getCabinetName(), userDbId, folderIndex);

        try {
            //Execute the input xml and parse the output xml.
            outputXml = EWInputXML.execute(inputXml, cab.getJtsIp(), cab.getJtsPort(), cab.getCabinetEncoding());

            xmlResponse = new EWXmlResponse(outputXml);
            EWXmlList folderList = xmlResponse.createList("Folders", "Folder");
            folderList.reInitialize();
            // The first entry of the ancestor list is not part of the built path.
            folderList.skip();//Skip the first element.
            for (; folderList.hasMoreElements();) {
                // Each remaining ancestor name gets a " / " prefix. For example, entries Root, A
                // and B give " / A / B".
                path.append(" / " + folderList.getVal("FolderName"));
                folderList.skip();
            }
        } catch (EWException e) {
            // Discards any partly built path, so a failed request yields an empty string and the
            // search still lists the folder.
            path.setLength(0);
        } catch (IOException f) {
            path.setLength(0);
        }
        return path.toString();
    }

    /**
     * Lays out the dialog.
     */
    private void initView() {
        //First Box
        b0 = Box.createHorizontalBox();
        b0.add(Box.createHorizontalStrut(20));
        b0.add(label1);
        b0.add(Box.createHorizontalGlue());

        //Second Box
        b1 = Box.createHorizontalBox();
        b1.add(Box.createHorizontalStrut(20));
        b1.add(folderName);
        b1.add(Box.createHorizontalStrut(10));
        b1.add(search);
        b1.add(Box.createHorizontalStrut(20));
        b1.add(includeSubfolders);
        b1.add(Box.createHorizontalGlue());

        //Eighth Box
        b8 = Box.createHorizontalBox();
        b8.add(Box.createHorizontalStrut(20));
        b8.add(label5);
        b8.add(Box.createHorizontalGlue());

        //Ninth Box
        b9 = Box.createHorizontalBox();
        b9.add(Box.createHorizontalStrut(20));
        b9.add(scrollTop);
        b9.add(Box.createHorizontalStrut(10));
        b9.add(clear);
        b9.add(Box.createHorizontalGlue());

        //Third Box
        b2 = Box.createHorizontalBox();
        b2.add(Box.createHorizontalStrut(20));
        b2.add(label2);
        b2.add(Box.createHorizontalGlue());
        b2.add(previous);
        b2.add(Box.createHorizontalStrut(5));
        b2.add(next);
        b2.add(Box.createHorizontalStrut(20));


        //11th Box
        b10 = Box.createHorizontalBox();
        b10.add(Box.createHorizontalGlue());
        b10.add(add);
        b10.add(Box.createHorizontalGlue());
        b10.add(remove);
        b10.add(Box.createHorizontalGlue());

        //Fourth Box
        b3 = Box.createHorizontalBox();
        b3.add(Box.createHorizontalStrut(20));
        b3.add(label3);
        b3.add(Box.createHorizontalGlue());


        //Fifth Box
        b4 = Box.createHorizontalBox();
        b4.add(Box.createHorizontalGlue());
        b4.add(instant);
        b4.add(Box.createHorizontalGlue());
        b4.add(cancel);
        b4.add(Box.createHorizontalGlue());

        //Sixth Box
        b6 = Box.createHorizontalBox();
        b6.add(Box.createHorizontalStrut(20));
        b6.add(scrollLeft);
        b6.add(Box.createHorizontalStrut(20));

        //Seventh Box
        b7 = Box.createHorizontalBox();
        b7.add(Box.createHorizontalStrut(20));
        b7.add(scrollRight);
        b7.add(Box.createHorizontalStrut(20));


        //Main Vertical Box
        b5 = Box.createVerticalBox();
        // Stacks the rows top to bottom: search label, name field with search controls, search-in
        // label, search-in list with Clear, results label with paging buttons, results table, Add
        // and Remove, added label, added table, and the instant and cancel buttons. Vertical glue
        // separates each group.
        b5.add(Box.createVerticalGlue());
        b5.add(b0);
        b5.add(b1);
        b5.add(Box.createVerticalGlue());
        b5.add(b8);
        b5.add(b9);
        b5.add(Box.createVerticalGlue());
        b5.add(b2);
        b5.add(b6);
        b5.add(Box.createVerticalGlue());
        b5.add(b10);
        b5.add(Box.createVerticalGlue());
        b5.add(b3);
        b5.add(b7);
        b5.add(Box.createVerticalGlue());
        b5.add(b4);
        b5.add(Box.createVerticalGlue());

        // The whole layout sits in a single vertical box in the content pane.
        getContentPane().add(b5);

    }
}
