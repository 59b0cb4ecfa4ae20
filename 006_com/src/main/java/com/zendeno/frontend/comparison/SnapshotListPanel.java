/*
 * Lists the snapshot files that are available for comparison. Files arrive through the file
 * chooser in onActivate, or through addSnapshot, which skips a file already listed and defers the
 * add through an OpenSnapshotTask. Deleting first closes, after the user confirms, the comparisons
 * that use the selected snapshots. createTopBar and createBottomBar give ComparePanel the add,
 * sort, open, delete and reorder buttons. They depend on the sort button from initScrollPane and
 * the open action from initActions already existing. openSelected passes the selected files to
 * ComparePanel, which opens each one in a new session.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.ProceedCancelChoice;
import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.list.selection.JListView;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.DirectoryPresets;
import com.zendeno.settings.HelpTopic;
import com.zendeno.core.comm.FileFormat;
import com.zendeno.frontend.FileChooserUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.f.actions.OpenInNewWindowAction;
import com.zendeno.frontend.f.comparison.ComparisonPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public class SnapshotListPanel extends JListView {
    private static final Icon sortIcon = FrontendUtil.loadImage("sort_az_desc_16.png");
    private static final Comparator timeComparator = new TimeComparator();
    private static final Comparator nameComparator = new SnapshotNameComparator();

    private ComparePanel panel;
    /**
     * The open-in-new-window action; it is shared by the context menu and the bottom bar and
     * enabled in updateState.
     */
    private OpenInNewWindowAction toolbar;
    private DropdownButton sortButton;
    /**
     * Created on the first activation and reused, but its directory, filters and options are set
     * again on every activation.
     */
    private JFileChooser fileChooser;

    public SnapshotListPanel(ComparePanel panel) {
        super(panel);
        this.panel = panel;
    }

    public ComparePanel getPanel() {
        return panel;
    }

    /**
     * Package-private so that SortByNameListener can call it.
     */
    final void sortByName() {
        sortWith(nameComparator);
    }

    public void sortByTime() {
        sortWith(timeComparator);
    }

    public void addSnapshot(SnapshotFile snapshotFile) {
        File file = snapshotFile.getFile();

        List items = getItemsView();
        // Matches on File.equals; when the same file is already listed, the method returns without
        // adding anything.
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            SnapshotFile existing = (SnapshotFile) iterator.next();
            if (existing.getFile().equals(file)) {
                return;
            }
        }

        // The add is deferred through invokeSafely rather than done here, so the item appears only
        // when the task runs.
        FrontendUtil.invokeSafely(new OpenSnapshotTask(this, snapshotFile));
    }

    @Override
    protected HighlightRenderer createRenderer() {
        return new SnapshotCellRenderer(this);
    }

    public int getSelectedCount() {
        return getItemCount();
    }

    /**
     * Items come back in the order of the selected indices, read from getItemsView.
     */
    public LinkedList getSelectedItemList() {
        LinkedList result = new LinkedList();
        int[] indices = getSelectedIndices();
        for (int i = 0; i < indices.length; i++) {
            int index = indices[i];
            result.add(getItemsView().get(index));
        }
        return result;
    }

    @Override
    public void onActivate() {
        if (fileChooser == null) {
            fileChooser = new AppFileChooser();
        }

        DirectoryPresets presets = ConfigStore.getInstance().getOptionsStore().getDirectoryPresets();
        // The chooser opens in the stored snapshot directory.
        fileChooser.setCurrentDirectory(new File(presets.getSnapshotsDir()));

        // The filters are cleared before they are added again; without this, each activation would
        // stack another copy of the same filters.
        fileChooser.resetChoosableFileFilters();
        FileChooserUtils.addFileFilters(fileChooser);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setMultiSelectionEnabled(true);
        fileChooser.setDialogTitle("Add snapshots to list");

        // Cancelling or closing the dialog leaves the list and the stored directory unchanged.
        if (fileChooser.showOpenDialog((panel.getContext().getWindowHandle())) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File[] files = fileChooser.getSelectedFiles();
        boolean saveProps = false;
        ArrayList items = new ArrayList();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            SnapshotFile snapshotFile = new SnapshotFile(file);
            // contains uses SnapshotFile.equals, which compares only the file, so choosing a.hprof
            // and b.hprof while a.hprof is listed adds only b.hprof.
            if (!getItemsView().contains(snapshotFile)) {
                items.add(new SnapshotFile(file));
                // The preset ends up as the parent folder of the last new file, and it is saved
                // once after the loop, and only when something new was added.
                presets.setSnapshotsDir(file.getParent());
                saveProps = true;
            }
        }
        if (saveProps) {
            ConfigStore.getInstance().saveDefault();
        }

        // Only the new files are ordered by time before being appended; the items already in the
        // list keep their order.
        Collections.sort(items, timeComparator);

        boolean needsWarning = false;

        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            SnapshotFile snapshotFile1 = (SnapshotFile) iterator.next();
            addItem(snapshotFile1);

            // Any HPROF file among the new ones triggers a single notice, which is shown after all
            // files have been added and the last one selected.
            if (FileFormat.detect(snapshotFile1.getFile()) == FileFormat.HPROF) {
                needsWarning = true;
            }
        }
        selectLastItem();

        if (needsWarning) {
            FrontendUtil.showMessage(this, "<html>Please note: The only comparison that will show results for HPROF files is<br>" +
                    "<br><b>Memory comparisons->Objects comparison</b><br>" +
                    "<br>All other comparisons will show empty results.", JOptionPane.INFORMATION_MESSAGE, HelpTopic.HPROF_COMPARISON);
        }


    }

    @Override
    protected boolean needsConfirmation() {
        return false;
    }

    @Override
    protected void onDelete() {
        ComparisonsView comparisons = panel.getComparisons();
        // A LinkedHashSet, so a comparison that uses two selected snapshots is listed and closed
        // only once, in the order it was first found.
        Set affectedComparisons = new LinkedHashSet();
        int[] selectedIndices = getSelectedIndices();
        for (int i = 0; i < selectedIndices.length; i++) {
            int index = selectedIndices[i];
            affectedComparisons.addAll(comparisons.comparisonsUsing((SnapshotFile)getItemsView().get(index)));
        }
        if (affectedComparisons.size() > 0) {
            StringBuilder message = new StringBuilder();
            message.append("<html>");
            // The singular or plural wording follows the number of selected snapshots, not the
            // number of comparisons.
            if (selectedIndices.length == 1) {
                message.append("The selected snapshot is used by");
            }
            else {
                message.append("The selected snapshots are used by");
            }
            message.append(" the following comparisons: <ul>");
            for (Iterator iterator = affectedComparisons.iterator(); iterator.hasNext();) {
                ComparisonPanel panel = (ComparisonPanel) iterator.next();
                message.append("<li>");
                message.append(panel.getData().getName());
                message.append("</li>");
            }
            message.append("</ul> If you remove this snapshot, these comparisons will be closed.<br><br>");
            message.append("Do you wish to proceed?</html>");
            ProceedCancelChoice choice = (ProceedCancelChoice) FrontendUtil.askEnumOption(panel, message.toString(), ProceedCancelChoice.PROCEED, ProceedCancelChoice.CANCEL, JOptionPane.QUESTION_MESSAGE);
            // Cancelling leaves both the snapshot list and the comparisons untouched.
            if (!choice.isProceed()) {
                return;
            }

            // The comparisons are closed before super.onDelete removes the list items; when no
            // comparison is affected, the method skips the question and deletes directly.
            for (Iterator iterator = affectedComparisons.iterator(); iterator.hasNext();) {
                ComparisonPanel panel = (ComparisonPanel) iterator.next();
                comparisons.removeComparison(panel);
            }
        }
        super.onDelete();
    }

    @Override
    public String getItemLabel(boolean plural) {
        return plural ? "snapshots" : "snapshot";
    }

    @Override
    protected void initActions() {
        super.initActions();
        toolbar = new OpenInNewWindowAction(this);
    }

    @Override
    protected void initScrollPane() {
        super.initScrollPane();
        
        JPopupMenu popupMenu = new JPopupMenu();
        // The two menu items call sortByTime and sortByName through their listeners; the button
        // itself is placed by createTopBar.
        popupMenu.add("Sort By Creation Time").addActionListener(new SortByTimeListener(this));
        popupMenu.add("Sort By Name").addActionListener(new SortByNameListener(this));
        sortButton = new DropdownButton(null, sortIcon, popupMenu);
        sortButton.setName("sort");
        sortButton.setToolTipText("Sort the list of snapshots");
        IconLoader.styleToolbarButton(sortButton);
    }

    @Override
    protected void buildMenuItems(MenuBuilder menuBuilder) {
        SnapshotComparisonFrame context = panel.getContext();
        // The context menu shows the frame's three view actions, then open and delete, then the
        // sort and reorder sections.
        menuBuilder.addAction(context.getClassView(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(context.getObjectView(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(context.getReferenceView(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(toolbar, MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(getDeleteSection(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(getSortSection(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addAction(getReorderSection(), MenuBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected void updateState() {
        super.updateState();
        // Opening in a new window is enabled only while at least one row is selected.
        toolbar.setEnabled(getSelectedIndices().length > 0);
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected void styleScrollPane(JScrollPane scrollPane) {
        scrollPane.setBorder(null);
    }

    public Box createTopBar() {
        Box box = Box.createHorizontalBox();
        // Uses sortButton, which initScrollPane creates; if that has not run, a null component is
        // added.
        addFixed(box, getAddSection().createButton(false));
        addFixed(box, sortButton);
        return box;
    }

    /**
     * Adds the component to the bar at its fixed preferred size.
     */
    private static void addFixed(Box box, JComponent component) {
        ButtonUtils.fixSize(component);
        box.add(component);
    }

    public Box createBottomBar() {
        Box box = Box.createHorizontalBox();
        addFixed(box, toolbar.createButton(false));
        addFixed(box, getDeleteSection().createButton(false));
        // The glue keeps open and delete on the left and pushes sort and reorder to the right
        // edge.
        box.add(Box.createHorizontalGlue());
        addFixed(box, getSortSection().createButton(false));
        addFixed(box, getReorderSection().createButton(false));
        return box;
    }

    public void openSelected() {
        // The memory warning appears only when two or more snapshots are selected; with one
        // selected, or none (an empty array), the method passes them on directly.
        if (getSelectedIndices().length > 1) {
            ProceedCancelChoice choice = (ProceedCancelChoice) FrontendUtil.askEnumOption(
                    this,
                    "Opening multiple snapshots may consume a lot of memory and take a long time.\n\nDo you wish to proceed?",
                    ProceedCancelChoice.PROCEED,
                    ProceedCancelChoice.CANCEL,
                    JOptionPane.QUESTION_MESSAGE);
            if (!choice.isProceed()) {
                return;
            }
        }
        panel.openSnapshots(getSelectedSnapshots());
    }

    private void sortWith(Comparator comparator) {
        // Sorts what getItems returns and writes it back through setItems, so the list refreshes
        // in the new order.
        List items = getItems();
        Collections.sort(items, comparator);
        setItems(items);
    }

    private SnapshotFile[] getSelectedSnapshots() {
        int[] selectedIndices = getSelectedIndices();
        // Filled in the order of the selected indices.
        SnapshotFile[] result = new SnapshotFile[selectedIndices.length];
        for (int i = 0; i < selectedIndices.length; i++) {
            int index = selectedIndices[i];
            SnapshotFile snapshotFile = (SnapshotFile) getItemsView().get(index);
            result[i] = snapshotFile;
        }
        return result;
    }

}
