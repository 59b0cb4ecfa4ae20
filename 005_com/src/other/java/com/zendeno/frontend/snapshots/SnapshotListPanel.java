/*
 * Lists the snapshot files the user can compare, and drives adding, sorting, removing and opening
 * them. New files come through a multi-select file chooser, are appended in modification-time
 * order, and remember their folder for the next dialog. Removing snapshots first closes any open
 * comparisons that use them, after the user confirms. The context menu and the right-hand toolbar
 * expose the owning frame's comparison actions next to the list's own actions.
 */
package com.zendeno.frontend.snapshots;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.DropDownButton;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.quicksearch.QuickSearchRenderer;
import com.welneria.framework.gui.list.SelectorList;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.core.base.AgentType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.SnapshotFileType;
import com.zendeno.frontend.snapshots.actions.OpenInNewWindowAction;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.Feature;
import com.zendeno.settings.prefs.FileDialogSettings;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SnapshotListPanel extends SelectorList<SnapshotFile> {

    public static final String SORT_MENU_NAME = "sort";
    private static final Icon SORT_ICON = DialogUtil.loadIcon("sort_az_desc_16.png");
    public static final String SORT_BY_CREATION_ITEM = "sortByCreationMenuItem";
    public static final String SORT_BY_NAME_ITEM = "sortByNameMenuItem";

    /**
     * Orders by last-modified time, oldest first, using only the sign of the difference. Casting
     * the long difference to int would lose information; a gap of 2^32 ms, for example, would
     * become 0.
     */
    private static final Comparator<SnapshotFile> BY_CREATION_COMPARATOR = (s1, s2) -> {
        long d = s1.getLastModified() - s2.getLastModified();
        if (d == 0) {
            return 0;
        }
        if (d > 0) {
            return 1;
        }
        return -1;
    };

    /**
     * Compares file names with String's natural, case-sensitive order.
     */
    private static final Comparator<SnapshotFile> BY_NAME_COMPARATOR = Comparator.comparing(s -> s.getFile().getName());

    private ComparePanel owner;

    /**
     * Opens the selected snapshots; updateActions enables it only while at least one entry is
     * selected.
     */
    private OpenInNewWindowAction comparisonActions;
    private DropDownButton sortButton;

    public SnapshotListPanel(ComparePanel owner) {
        super(owner);
        this.owner = owner;
    }

    public ComparePanel getOwner() {
        return owner;
    }

    private void sortByName() {
        sortBy(BY_NAME_COMPARATOR);
    }

    public void sortByCreationTime() {
        sortBy(BY_CREATION_COMPARATOR);
    }

    public void addSnapshotIfAbsent(final SnapshotFile snapshot) {
        File newFile = snapshot.getFile();
        // Duplicates are detected by equal File objects, not by SnapshotFile equality.
        for (SnapshotFile currentSnapshot : getItems()) {
            if (currentSnapshot.getFile().equals(newFile)) {
                return;
            }
        }
        // The element is added on a later Swing event, so the list is not yet changed when this
        // method returns.
        SwingUtils.runLater(() -> addElement(snapshot));
    }

    @Override
    protected QuickSearchRenderer createRenderer() {
        return new SnapshotCellRenderer(this);
    }

    public int getSelectionCount() {
        return countSelected();
    }

    public LinkedList<SnapshotFile> getSelectedSnapshots() {
        LinkedList<SnapshotFile> result = new LinkedList<SnapshotFile>();
        // Entries come back in the order of the selected indices.
        for (int index : getSelectedIndices2()) {
            result.add(getItems().get(index));
        }
        return result;
    }

    @Override
    public void showAddDialog() {
        FileDialogSettings settings = ConfigManager.getInstance().getGlobalSettings().getFileDialogSettings();
        FileChooser chooser = FileChooser.create()
                .parent(owner.getOwner().getFrame())
                .title(SnapshotMessages.getString("add.snapshots.to.list.title"))
                .currentDirectory(new File(settings.getLastDirectory()))
                .multiple(true);

        SnapshotFileType.addFileFilters(chooser);

        // A cancelled chooser leaves the list and settings untouched.
        if (chooser.select()) {
            Collection<File> selectedFiles = chooser.getSelectedFiles();
            ArrayList<SnapshotFile> sortedFiles = new ArrayList<SnapshotFile>();
            boolean changed = false;
            for (File file : selectedFiles) {
                SnapshotFile newSnapshot = new SnapshotFile(file);
                // Files already in the list, judged by SnapshotFile equality, are skipped. The
                // last-directory setting follows each new file, so the folder of the last new one
                // is kept.
                if (!getItems().contains(newSnapshot)) {
                    sortedFiles.add(new SnapshotFile(file));
                    settings.setLastDirectory(file.getParent());
                    changed = true;
                }
            }
            // Settings are saved only when at least one new file was accepted.
            if (changed) {
                ConfigManager.getInstance().saveAsync();
            }
            // Only the newly chosen files are sorted; they are appended after the existing
            // entries, whose order does not change.
            sortedFiles.sort(BY_CREATION_COMPARATOR);
            boolean hasImportedFiles = false;
            for (SnapshotFile f : sortedFiles) {
                addElement(f);
                // Any HPROF file among the new entries triggers a suppressible notice once, after
                // the list has refreshed.
                if (AgentType.detect(f.getFile()) == AgentType.HPROF) {
                    hasImportedFiles = true;
                }
            }

            refreshList();

            if (hasImportedFiles) {
                DialogUtil.showSuppressibleMessage(this, SnapshotMessages.getString("limited.comparisons.alert"),
                        SnapshotMessages.getText("limited.comparisons.message",
                                "Please note: The only comparison that will show results for HPROF and PHD files is\n\n" +
                                        "Memory comparisons->Objects comparison\n\n" +
                                        "All other comparisons will show empty results."),
                        1, Feature.HPROF_COMPARISON);
            }
        }
    }


    @Override
    protected boolean canEdit() {
        return false;
    }

    @Override
    protected void removeSelected() {
        ComparisonList views = owner.getSnapshotView();
        Set<AbstractComparisonView> dependentViews = new LinkedHashSet<AbstractComparisonView>();
        // A LinkedHashSet lists a comparison only once even when it uses several selected
        // snapshots, and keeps the order in which comparisons were found.
        int[] selectedIndices = getSelectedIndices2();
        for (int index : selectedIndices) {
            dependentViews.addAll(views.findComparisonsWith(getItems().get(index)));
        }
        if (dependentViews.size() > 0) {
            StringBuilder b = new StringBuilder();
            // Singular or plural wording depends on how many snapshots are selected, not on how
            // many comparisons are affected.
            if (selectedIndices.length == 1) {
                b.append(SnapshotMessages.getString("snapshot.used.by.comparisons"));
            } else {
                b.append(SnapshotMessages.getString("snapshots.are.used.by.comparisons"));
            }
            b.append("\n\n");
            for (AbstractComparisonView view : dependentViews) {
                b.append("* ");
                b.append(view.getData().getName());
                b.append("\n");
            }
            b.append("\n");
            if (selectedIndices.length == 1) {
                b.append(SnapshotMessages.getString("remove.snapshot.to.close.comparisons"));
            } else {
                b.append(SnapshotMessages.getString("remove.snapshots.to.close.comparisons"));
            }
            b.append("\n\n");
            b.append(SnapshotMessages.getString("proceed.message"));
            // Cancelling here aborts the whole removal, so neither comparisons nor snapshots are
            // removed.
            if (!DialogUtil.showEnumDialog(owner,
                    SnapshotMessages.getString("close.related.comparisons.alert"),
                    b.toString(),
                    ConfirmChoice.PROCEED,
                    ConfirmChoice.CANCEL,
                    3).isProceed()) {
                return;
            }
            // Dependent comparisons are closed before the snapshots are removed, so no comparison
            // is left without its snapshot.
            for (AbstractComparisonView view : dependentViews) {
                views.removeComparison(view);
            }
        }
        super.removeSelected();
    }

    @Override
    protected String getEditDescription() {
        return SnapshotMessages.getString("edit.snapshot.description");
    }

    @Override
    protected String getAddActionName() {
        return SnapshotMessages.getString("add.snapshot.action");
    }

    @Override
    protected String getAddDescription() {
        return SnapshotMessages.getString("add.snapshot.description");
    }

    @Override
    protected String getDeleteConfirmation(int count) {
        // The number of entries to delete is passed in to fill the message.
        return SnapshotMessages.getString("delete.snapshots.alert", count);
    }

    @Override
    protected void initActions() {
        super.initActions();
        // Created after the superclass actions, because updateActions and the toolbars below use
        // it.
        comparisonActions = new OpenInNewWindowAction(this);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        DefaultPopupMenu sortButtonMenu = new DefaultPopupMenu();
        // The sort drop-down offers creation-time and name orders; each item re-sorts the whole
        // list once when clicked.
        addMenuItem(sortButtonMenu, SnapshotMessages.getString("sort.by.creation.time.menu"),
                SORT_BY_CREATION_ITEM, event -> sortByCreationTime());
        addMenuItem(sortButtonMenu, SnapshotMessages.getString("sort.by.name.menu"),
                SORT_BY_NAME_ITEM, event -> sortByName());
        sortButton = new DropDownButton(null, SORT_ICON, sortButtonMenu);
        sortButton.setName(SORT_MENU_NAME);
        sortButton.setToolTipText(SnapshotMessages.getString("sort.snapshots.description"));
    }

    private void addMenuItem(JPopupMenu menu, String text, String name, ActionListener listener) {
        JMenuItem item = menu.add(text);
        // The item gets a name so that it can be found by name, using the public constants above.
        item.setName(name);
        item.addActionListener(listener);
    }

    @Override
    protected void buildContextMenu(MenuBuilder builder) {
        ComparisonFrame frame = owner.getOwner();
        // The frame's four comparison actions come first, the same ones bound to F5 through F8 in
        // its File menu.
        builder.addAction(frame.getCallTreeComparison(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(frame.getHotSpotComparison(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(frame.getObjectsComparison(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(frame.getClassComparison(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addSeparator(MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(comparisonActions, MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(getRemoveAction(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addSeparator(MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(getMoveUpAction(), MenuBuilder.PRIORITY_MEDIUM);
        builder.addAction(getMoveDownAction(), MenuBuilder.PRIORITY_MEDIUM);
    }

    @Override
    protected void updateActions() {
        super.updateActions();
        comparisonActions.setEnabled(getSelectedIndices2().length > 0);
    }

    @Override
    protected boolean hasDefaultToolbar() {
        // The list's buttons come from createLeftToolbar and createRightToolbar.
        return false;
    }

    @Override
    protected void configureScrollPane(ScrollPane scrollPane) {
        super.configureScrollPane(scrollPane);
        scrollPane.applyListStyle();
    }

    public Box createLeftToolbar() {
        Box box = Box.createHorizontalBox();
        box.add(ButtonBars.normalizeButton((AbstractButton) getAddAction().createButton(false)));
        box.add(ButtonBars.normalizeButton((AbstractButton) this.sortButton));
        return box;
    }

    public Box createRightToolbar() {
        Box box = Box.createHorizontalBox();
        box.add(ButtonBars.normalizeButton((AbstractButton) comparisonActions.createButton(false)));
        box.add(ButtonBars.normalizeButton((AbstractButton) getRemoveAction().createButton(false)));
        // The glue pushes the move up and move down buttons to the far right of the bar.
        box.add(Box.createHorizontalGlue());
        box.add(ButtonBars.normalizeButton((AbstractButton) getMoveUpAction().createButton(false)));
        box.add(ButtonBars.normalizeButton((AbstractButton) getMoveDownAction().createButton(false)));
        return box;
    }

    public void openSelected() {
        // Opening more than one snapshot needs confirmation because of the memory and time cost;
        // opening one snapshot does not.
        if (getSelectedIndices2().length > 1) {
            if (!DialogUtil.showEnumDialog(
                    this,
                    SnapshotMessages.getString("confirm.open.multiple.snapshots.alert"),
                    SnapshotMessages.getText("confirm.open.multiple.snapshots.message",
                    "Opening multiple snapshots may consume a lot of memory and take a long time.\n\n" +
                    "Do you wish to proceed?"),
                    ConfirmChoice.PROCEED,
                    ConfirmChoice.CANCEL,
                    3).isProceed()) {
                return;
            }
        }
        owner.openSnapshots(getSelectedArray());
    }

    private void sortBy(Comparator<SnapshotFile> comparator) {
        // Sorts a copy and then replaces the items, so the list is rebuilt in the new order in one
        // step.
        List<SnapshotFile> l = copyItems();
        l.sort(comparator);
        setItems(l);
    }

    private SnapshotFile[] getSelectedArray() {
        // The array follows the order of the selected indices.
        int[] selectedIndices = getSelectedIndices2();
        SnapshotFile[] ret = new SnapshotFile[selectedIndices.length];
        for (int i = 0; i < selectedIndices.length; i++) {
            ret[i] = getItems().get(selectedIndices[i]);
        }
        return ret;
    }
}
