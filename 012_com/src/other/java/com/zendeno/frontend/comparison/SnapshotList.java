/*
 * Snapshot list of the comparison side panel. It extends the generic list panel with sorting by
 * modification time or name, opening snapshots in new windows, adding files through a chooser, and
 * removal that accounts for comparisons using the snapshots. Extra buttons and menu items are made
 * in createButtons, wired to this object in addListeners and dispatched in actionPerformed, with
 * unknown sources passed to the superclass. The toolbars are built on request so the side panel
 * can place them, and the list reaches comparisons and the window's actions through its owner.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.ButtonUtils;
import com.welneria.framework.gui.AppFileChooser;
import com.app.ui.DropDownButton;
import com.app.ui.ListPanel;
import com.app.ui.MessageDialogs;
import com.app.ui.ToolButtons;
import com.zendeno.frontend.SnapshotFormat;
import com.zendeno.frontend.settings.AppServices;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.settings2.DirectoryPresets;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

public class SnapshotList extends ListPanel<SnapshotFile> {
    private static final Icon sortIcon = FrontendUtil.loadImage("sort_az_desc_16.png");
    private static final Icon openIcon = FrontendUtil.loadImage("open_window_16.png");

    /**
     * Orders by last-modified time, oldest first. It compares the sign of the difference instead
     * of casting the long to int, which would wrongly turn a gap of exactly 2^32 into 0.
     */
    private static final Comparator<SnapshotFile> byTimeComparator = new Comparator() {
        public int compareByTime(SnapshotFile a, SnapshotFile b) {
            long diff = a.getLastModified() - b.getLastModified();
            if (diff == 0)
                return 0;
            return diff > 0 ? 1 : -1;
        }

        public int compare(Object arg0, Object arg1) {
            return compareByTime((SnapshotFile)arg0, (SnapshotFile)arg1);
        }
    };

    /**
     * String.compareTo is case-sensitive, so names starting with capitals sort before lower-case
     * ones.
     */
    private static final Comparator<SnapshotFile> byNameComparator = new Comparator() {
        public int compareByName(SnapshotFile a, SnapshotFile b) {
            return a.getFile().getName().compareTo(b.getFile().getName());
        }

        public int compare(Object arg0, Object arg1) {
            return compareByName((SnapshotFile)arg0, (SnapshotFile)arg1);
        }
    };

    private SnapshotSidePanel owner;
    private DropDownButton sortButton;
    private JButton openButton;
    private JMenuItem openWindowItem;
    private JMenuItem sortByTimeItem;
    private JMenuItem sortByNameItem;
    private JFileChooser fileChooser;

    public SnapshotList(SnapshotSidePanel owner) {
        super(owner);
        this.owner = owner;
    }

    public SnapshotSidePanel getOwner() {
        return owner;
    }

    /**
     * Sources are matched by identity against the buttons and menu items built in createButtons.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == sortByTimeItem)
            sortByCreationTime();
        else if (source == sortByNameItem)
            sortByName();
        else if (source == openButton || source == openWindowItem)
            openSelected();
        else
            super.actionPerformed(e);
    }

    private void sortByName() {
        sortWith(byNameComparator);
    }

    public void sortByCreationTime() {
        sortWith(byTimeComparator);
    }

    /**
     * Duplicates are found by File equality, so a second SnapshotFile for an already listed path
     * is ignored.
     */
    public void addIfAbsent(SnapshotFile snapshot) {
        File file = snapshot.getFile();
        for (SnapshotFile entry : getItems())
            if (entry.getFile().equals(file))
                return;

        addItem(snapshot);
    }

    protected ListCellRenderer createCellRenderer() {
        return new SnapshotCellRenderer(this);
    }

    public int getItemCount() {
        return count();
    }

    /**
     * Entries come in the order selectedIndices returns them.
     */
    public LinkedList<SnapshotFile> getSelectedSnapshots() {
        LinkedList<SnapshotFile> result = new LinkedList<SnapshotFile>();
        for (int index : selectedIndices())
            result.add(getItems().get(index));
        return result;
    }

    /**
     * The chooser is made once and reused; each call resets it to the saved snapshots directory,
     * the snapshot file filter and multi-selection of files.
     */
    protected void addSnapshots() {
        if (fileChooser == null)
            fileChooser = new AppFileChooser();

        DirectoryPresets settings = AppServices.current().configurePlatformDefaults().getDirectoryPresets();
        fileChooser.setCurrentDirectory(new File(settings.getSnapshotsDir()));
        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileFilter(SnapshotFormat.ZENDENO.getFileFilter());
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setDialogTitle("Add snapshots to list");
        if (fileChooser.showOpenDialog(owner.getContainer().getFrame()) != JFileChooser.APPROVE_OPTION)
            return;

        File[] files = fileChooser.getSelectedFiles();
        ArrayList<SnapshotFile> added = new ArrayList();
        boolean notify = false;

        // Files already listed, by SnapshotFile equality, are skipped. For each new file the saved
        // directory moves to its parent, so the last new file decides where the chooser opens
        // next.
        for (File file : files) {
            SnapshotFile addition = new SnapshotFile(file);
            if (!getItems().contains(addition)) {
                added.add(new SnapshotFile(file));
                settings.setSnapshotsDir(file.getParent());
                notify = true;
            }
        }

        // Settings are written once, and only when at least one file was new.
        if (notify)
            AppServices.current().saveSettings();

        // New files are appended oldest first after the existing entries, which keep their places;
        // picking files modified at 5 and 2 appends the one at 2 first.
        Collections.sort(added, byTimeComparator);
        for (SnapshotFile addition : added)
            addItem(addition);

        refreshList();
    }

    protected boolean isMultiSelectAllowed() {
        return false;
    }

    /**
     * Gathers every comparison that uses any selected snapshot; the LinkedHashSet keeps a
     * comparison shared by several snapshots only once and lists them in discovery order.
     */
    protected void removeSelected() {
        ComparisonList comparisons = owner.getComparisons();
        Set<ComparisonTab> impactedTabs = new LinkedHashSet();
        int[] selection = selectedIndices();

        for (int index : selection)
            impactedTabs.addAll(comparisons.findComparisonsUsing(getItems().get(index)));

        if (impactedTabs.size() > 0) {
            StringBuffer message = new StringBuffer("<html>");

            if (selection.length == 1)
                message.append("The selected snapshot is used by");
            else
                message.append("The selected snapshots are used by");

            message.append(" the following comparisons: <ul>");

            for (ComparisonTab tab : impactedTabs) {
                message.append("<li>");
                message.append(tab.getInfo().getTitle());
                message.append("</li>");
            }

            message.append("</ul> If you remove this snapshot, these comparisons will be closed.<br><br>");
            message.append("Do you wish to proceed?</html>");
            // Any answer other than the first option cancels the whole removal, leaving snapshots
            // and comparisons as they were.
            if (FrontendUtil.askOption2(owner, message.toString(),
                MessageDialogs.YES_NO_OPTIONS, 3) != 0)
                return;

            // Affected comparisons close before the items go, so no open tab refers to a removed
            // snapshot.
            for (ComparisonTab tab : impactedTabs)
                comparisons.removeComparison(tab);
        }

        // With no affected comparison, the removal goes ahead without a prompt.
        super.removeSelected();
    }

    protected String getItemName(boolean isPlural) {
        return isPlural ? "snapshots" : "snapshot";
    }

    /**
     * The fields set here are used by addListeners, updateButtonStates, createContextMenu and the
     * toolbar builders, so those need this to have run first.
     */
    protected void createButtons() {
        super.createButtons();
        sortByTimeItem = new JMenuItem("Sort by Creation Time");
        sortByNameItem = new JMenuItem("Sort by Name");
        JPopupMenu sortingMenu = new JPopupMenu();
        sortingMenu.add(sortByTimeItem);
        sortingMenu.add(sortByNameItem);
        sortButton = new DropDownButton(null, sortIcon, sortingMenu);
        sortButton.setToolTipText("Sort the list of snapshots");
        ToolButtons.styleToolButton(sortButton);
        openButton = new JButton(openIcon);
        openButton.setToolTipText("Open the snapshot in a new window");
        ToolButtons.styleToolButton(openButton);
        openWindowItem = new JMenuItem("Open in New Window", openIcon);
    }

    /**
     * The menu holds the window's refresh, save and close actions, then open and remove, then add
     * and clear.
     */
    protected void createContextMenu() {
        ComparisonWindow model = owner.getContainer();
        JPopupMenu menu = createPopupMenu();
        menu.add(model.getRefreshAction());
        menu.add(model.getSaveAction());
        menu.add(model.getCloseAction());
        menu.addSeparator();
        menu.add(openWindowItem);
        menu.add(createRemoveItem());
        menu.addSeparator();
        menu.add(createAddItem());
        menu.add(createClearItem());
    }

    /**
     * Opening needs at least one selected snapshot, so the open button and menu item follow the
     * selection.
     */
    protected void updateButtonStates() {
        super.updateButtonStates();

        boolean isAnySelected = selectedIndices().length > 0;
        openButton.setEnabled(isAnySelected);
        openWindowItem.setEnabled(isAnySelected);
    }

    protected void addListeners() {
        super.addListeners();
        openButton.addActionListener(this);
        sortByTimeItem.addActionListener(this);
        sortByNameItem.addActionListener(this);
        openWindowItem.addActionListener(this);
    }

    protected boolean isHeaderVisible() {
        return false;
    }

    protected void styleScrollPane(JScrollPane pane) {
        pane.setBorder(null);
    }

    public Box createSortToolbar() {
        Box leftButtons = Box.createHorizontalBox();
        leftButtons.add(ButtonUtils.whiteBackground(createSortOrderButton()));
        leftButtons.add(ButtonUtils.whiteBackground(sortButton));
        return leftButtons;
    }

    /**
     * The glue pushes the move up and move down buttons to the right end, away from open and
     * remove.
     */
    public Box createActionToolbar() {
        Box box = Box.createHorizontalBox();
        box.add(ButtonUtils.whiteBackground(openButton));
        box.add(ButtonUtils.whiteBackground(createRemoveButton()));
        box.add(Box.createHorizontalGlue());
        box.add(ButtonUtils.whiteBackground(createMoveUpButton()));
        box.add(ButtonUtils.whiteBackground(createMoveDownButton()));
        return box;
    }

    /**
     * Asks for confirmation only when more than one snapshot is selected; the first option
     * continues, and anything else stops.
     */
    private void openSelected() {
        if (selectedIndices().length > 1) {
            String message = "Opening multiple snapshots may consume a lot of memory and take a long time.\n\nDo you wish to continue?";

            if (FrontendUtil.askOption2(this, message, MessageDialogs.YES_NO_OPTIONS, 3) != 0)
                return;
        }

        owner.openSnapshots(getSelectedSnapshotArray());
    }

    /**
     * Sorts a copy and hands it back through setItems; Collections.sort is stable, so entries with
     * equal keys keep their current relative order.
     */
    private void sortWith(Comparator<SnapshotFile> comparator) {
        List<SnapshotFile> items = copyItems();
        Collections.sort(items, comparator);
        setItems(items);
    }

    /**
     * Builds an array in selection order for openSnapshots.
     */
    private SnapshotFile[] getSelectedSnapshotArray() {
        int[] selection = selectedIndices();
        SnapshotFile[] selected = new SnapshotFile[selection.length];

        for (int i = 0; i < selection.length; i++) {
            int selectedIndex = selection[i];
            selected[i] = getItems().get(selectedIndex);
        }

        return selected;
    }
}
