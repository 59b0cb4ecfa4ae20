/*
 * A list selector of snapshots for the comparison window. Snapshots are added one at a time
 * through addSnapshot, which skips a file already listed and defers the insertion to the event
 * thread. They are also added in batches from a multi-select file chooser, which records the last
 * directory used and sorts the new entries by creation time. Removing snapshots first closes,
 * after confirmation, every comparison that uses them. Sorting replaces the whole item list, and
 * opening hands the selected snapshots to the results panel, asking first when more than one is
 * selected.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.DropDownButton;
import com.welneria.framework.gui.EdtUtil;
import com.welneria.framework.gui.GuiPopupMenu;
import com.welneria.framework.gui.ProceedChoice;
import com.welneria.framework.gui.ScalableIcon;
import com.welneria.framework.gui.SelectionEvent;
import com.welneria.framework.gui.ToolbarButtons;
import com.welneria.framework.gui.list.SelectorItemModel;
import com.welneria.framework.gui.toolbar.ToolBarLayout;
import com.install4j.runtime.filechooser.FileChooser;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.options.DataType;
import com.zendeno.config.options.SnapshotCatalog;
import com.zendeno.core.session.SessionConfiguration;
import com.zendeno.core.snapshot.SnapshotFormat;
import com.zendeno.frontend.ChooserQuestions;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FileChoosers;
import com.zendeno.frontend.comparison2.actions.SortAction;
import com.zendeno.frontend.comparison2.data.ComparisonExporter;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class SnapshotListPanel extends com.welneria.framework.gui.selector.list.ListSelector<ComparisonSnapshot> {
  public static final String SORT_ID = "sort";

  private static final ScalableIcon SORT_ICON = DialogUtil.loadIcon("sort.svg");

  public static final String CREATION_SORT_ITEM = "sortByCreationMenuItem";
  public static final String NAME_SORT_ITEM = "sortByNameMenuItem";

  /**
   * Returns only the sign of the long difference instead of casting it to int, so a gap such as
   * 5000000000 still gives 1 rather than a truncated value.
   */
  private static final Comparator<ComparisonSnapshot> BY_CREATION =
          (first, second) -> {
            long diff = first.getCreationTime() - second.getCreationTime();
            if (diff == 0) {
              return 0;
            } else {
              return diff > 0 ? 1 : -1;
            }
          };
  /**
   * Uses only the file name in natural String order; List.sort is stable, so snapshots with equal
   * names keep their relative order.
   */
  private static final Comparator<ComparisonSnapshot> BY_NAME = Comparator.comparing(snapshot -> snapshot.getFile().getName());

  /**
   * The owning results panel, used to reach the comparison window, the model and the open
   * operation.
   */
  private ResultsPanel resultsPanel;
  private SortAction sortAction;
  private DropDownButton sortButton;

  public SnapshotListPanel(ResultsPanel resultsPanel) {
    super(resultsPanel);
    this.resultsPanel = resultsPanel;
  }

  public ResultsPanel getResultsPanel() {
    return resultsPanel;
  }

  private void sortByName() {
    sortBy(BY_NAME);
  }

  public void sortByCreation() {
    sortBy(BY_CREATION);
  }

  public void addSnapshot(ComparisonSnapshot snapshot) {
    File file = snapshot.getFile();
    // A snapshot whose file equals that of one already listed leaves the list unchanged.
    for (ComparisonSnapshot existingSnapshot : getItems()) {
      if (existingSnapshot.getFile().equals(file)) {
        return;
      }
    }

    // The element is added later on the event thread, not inside this call.
    EdtUtil.invokeLater(() -> addElement(snapshot));
  }

  @Override
  protected SelectorItemModel createSelectorModel()
  {
    return new SelectorModel(this);
  }

  public int getSelectedCount() {
    return getSelectedIndexCount();
  }

  public LinkedList<ComparisonSnapshot> getSelectedSnapshots() {
    LinkedList<ComparisonSnapshot> selectedSnapshots = new LinkedList<>();
    // Maps the selected indices to their items in index order.
    for (int index : getSelectedIndices()) {
      selectedSnapshots.add(getItems().get(index));
    }
    return selectedSnapshots;
  }

  @Override
  public void addSnapshots() {
    SnapshotCatalog snapshotCatalog = ConfigManager.getInstance().getCatalog().getSnapshotCatalog();
    // The chooser opens in the last directory recorded in the snapshot catalog and allows several
    // files to be chosen at once.
    FileChooser fileChooser = FileChooser.create()
            .parent(resultsPanel.getComparison().getFrame())
            .title(Texts.get("add.snapshots.to.list.title"))
            .currentDirectory(new File(snapshotCatalog.getLastDirectory()))
            .addFileChooserQuestion(ChooserQuestions.SAME_CONFIG_QUESTION)
            .multiple(true);
    FileChoosers.configure(fileChooser);
    if (fileChooser.select()) {
      SessionConfiguration sessionConfiguration;
      // When the same-configuration question is ticked, every chosen snapshot shares the
      // comparison window's session configuration; otherwise each one gets null.
      if (ChooserQuestions.SAME_CONFIG_QUESTION.isSelected()) {
        sessionConfiguration = resultsPanel.getComparison().getSessionConfiguration();
      } else {
        sessionConfiguration = null;
      }
      Collection<File> selectedFiles = fileChooser.getSelectedFiles();
      ArrayList<ComparisonSnapshot> snapshots = new ArrayList<>();
      boolean lastDirectoryModified = false;
      for (File file : selectedFiles) {
        ComparisonSnapshot snapshot = new ComparisonSnapshot(file, sessionConfiguration);
        // Snapshots the list already contains are skipped, and the last directory becomes the
        // parent of each newly accepted file, so the last one in iteration order wins.
        if (!getItems().contains(snapshot)) {
          snapshots.add(snapshot);
          snapshotCatalog.setLastDirectory(file.getParent());
          lastDirectoryModified = true;
        }
      }
      // The configuration is saved once after the loop, and only if a new snapshot changed the
      // directory.
      if (lastDirectoryModified) {
        ConfigManager.getInstance().saveAsync();
      }
      // Only the new batch is sorted, oldest first, before it is appended; existing items keep
      // their positions.
      snapshots.sort(BY_CREATION);
      boolean hprofOrPhdAdded = false;
      for (ComparisonSnapshot snapshot : snapshots) {
        addElement(snapshot);
        SnapshotFormat type = SnapshotFormat.detect(snapshot.getFile());
        if (type == SnapshotFormat.HPROF) {
          hprofOrPhdAdded = true;
        }
      }
      // A single list change is signalled for the whole batch rather than one per element.
      listChanged();

      // The notice appears at most once per batch, when any added file is detected as HPROF.
      if (hprofOrPhdAdded) {
        DialogUtil.showDialog(this, Texts.get("limited.comparisons.alert"),
                Texts.getWithDefault("limited.comparisons.message", "Please note: The only comparison that will " +
                        "show results for HPROF and PHD files is\n\nMemory comparisons->Objects comparison\n\n" +
                        "All other comparisons will show empty results."), 1, DataType.HPROF_COMPARISON);
      }
    }
  }

  @Override
  protected boolean allowsEdit() {
    return false;
  }

  @Override
  protected void confirmRemove() {
    ComparisonModel model = resultsPanel.getModel();

    // A LinkedHashSet lists and closes each comparison once, in the order found, even when it uses
    // several of the selected snapshots.
    Set<ComparisonExporter> usingComparisons = new LinkedHashSet<>();
    int[] indices = getSelectedIndices();
    for (int index : indices) {
      ComparisonSnapshot snapshot = getItems().get(index);
      usingComparisons.addAll(model.getComparisonsUsing(snapshot));
    }

    if (!usingComparisons.isEmpty()) {
      StringBuilder buffer = new StringBuilder();
      // The singular or plural text is chosen by the number of selected snapshots, both here and
      // for the closing sentence.
      if (indices.length == 1) {
        buffer.append(Texts.get("snapshot.used.by.comparisons"));
      } else {
        buffer.append(Texts.get("snapshots.are.used.by.comparisons"));
      }
      buffer.append("\n\n");
      for (ComparisonExporter comparisonFile : usingComparisons) {
        buffer.append("* ");
        buffer.append(comparisonFile.getSnapshotList().getTitle());
        buffer.append("\n");
      }
      buffer.append("\n");
      if (indices.length == 1) {
        buffer.append(Texts.get("remove.snapshot.to.close.comparisons"));
      } else {
        buffer.append(Texts.get("remove.snapshots.to.close.comparisons"));
      }
      buffer.append("\n\n");
      buffer.append(Texts.get("proceed.message"));
      // Cancelling aborts the whole removal, so no comparison is closed and no snapshot is
      // removed.
      if (!DialogUtil.showDialog(resultsPanel, Texts.get("close.related.comparisons.alert"), buffer.toString(), ProceedChoice.PROCEED,
              ProceedChoice.CANCEL, 3).isConfirmed()) {
        return;
      }

      // The dependent comparisons are closed before the superclass removes the snapshots
      // themselves.
      for (ComparisonExporter comparisonFile : usingComparisons) {
        model.closeComparison(comparisonFile);
      }
    }

    super.confirmRemove();
  }

  @Override
  protected String getEditDescription() {
    return Texts.get("edit.snapshot.description");
  }

  @Override
  protected String getAddActionName() {
    return Texts.get("add.snapshot.action");
  }

  @Override
  protected String getAddDescription() {
    return Texts.get("add.snapshot.description");
  }

  @Override
  protected String getDeleteMessage(int snapshotCount) {
    return Texts.get("delete.snapshots.alert", snapshotCount);
  }

  @Override
  protected void createSortAction() {
    super.createSortAction();
    sortAction = new SortAction(this);
  }

  @Override
  protected void createSortButton() {
    super.createSortButton();
    GuiPopupMenu sortMenu = new GuiPopupMenu();
    // Each menu item gets a fixed component name so it can be found by name.
    addMenuItem(sortMenu, Texts.get("sort.by.creation.time.menu"), CREATION_SORT_ITEM, event -> sortByCreation());
    addMenuItem(sortMenu, Texts.get("sort.by.name.menu"), NAME_SORT_ITEM, event -> sortByName());
    sortButton = new DropDownButton(null, SORT_ICON, sortMenu);
    sortButton.setName(SORT_ID);
    sortButton.setToolTipText(Texts.get("sort.snapshots.description"));
  }

  private void addMenuItem(JPopupMenu parent, String text, String name, ActionListener listener) {
    JMenuItem menuItem = parent.add(text);
    menuItem.setName(name);
    menuItem.addActionListener(listener);
  }

  @Override
  protected void addToolbarItems(ToolBarLayout toolBar) {
    ComparisonFrame comparison = resultsPanel.getComparison();
    toolBar.addAction(comparison.getCompareAction(), ToolBarLayout.DEFAULT);
    toolBar.addAction(comparison.getObjectsAction(), ToolBarLayout.DEFAULT);
    toolBar.addAction(comparison.getClassAction(), ToolBarLayout.DEFAULT);
    toolBar.addAction(comparison.getGcAction(), ToolBarLayout.DEFAULT);
    toolBar.addSeparator(ToolBarLayout.DEFAULT);
    toolBar.addAction(sortAction, ToolBarLayout.DEFAULT);
    toolBar.addAction(getRemoveAction(), ToolBarLayout.DEFAULT);
    toolBar.addSeparator(ToolBarLayout.DEFAULT);
    toolBar.addAction(getMoveUpAction(), ToolBarLayout.DEFAULT);
    toolBar.addAction(getMoveDownAction(), ToolBarLayout.DEFAULT);
  }

  @Override
  protected void updateActions() {
    super.updateActions();
    // The sort action is enabled only while at least one item is selected.
    sortAction.setEnabled(getSelectedIndices().length > 0);
  }

  @Override
  protected boolean isMultiSelectEnabled() {
    return false;
  }

  @Override
  protected void handleSelection(SelectionEvent selectionEvent) {
    super.handleSelection(selectionEvent);
    // After the base handling, the event is marked consumed.
    selectionEvent.consume();
  }

  public Box createTopToolbar() {
    Box topToolbar = Box.createHorizontalBox();
    topToolbar.add(ToolbarButtons.prepare(getSelectionButton().createButton(false)));
    topToolbar.add(ToolbarButtons.prepare(sortButton));
    return topToolbar;
  }

  public Box createBottomToolbar() {
    Box bottomToolbar = Box.createHorizontalBox();
    bottomToolbar.add(ToolbarButtons.prepare(sortAction.createButton(false)));
    bottomToolbar.add(ToolbarButtons.prepare(getRemoveAction().createButton(false)));
    bottomToolbar.add(Box.createHorizontalGlue());
    bottomToolbar.add(ToolbarButtons.prepare(getMoveUpAction().createButton(false)));
    bottomToolbar.add(ToolbarButtons.prepare(getMoveDownAction().createButton(false)));
    return bottomToolbar;
  }

  public void openSelected() {
    // Confirmation is asked only when more than one snapshot is selected; a single snapshot opens
    // directly.
    if (getSelectedIndices().length > 1) {
      if (!DialogUtil.showDialog(this, Texts.get("confirm.open.multiple.snapshots.alert"),
              Texts.getWithDefault("confirm.open.multiple.snapshots.message", "Opening multiple snapshots may " +
                      "consume a lot of memory and take a long time.\n\nDo you wish to proceed?"), ProceedChoice.PROCEED,
              ProceedChoice.CANCEL, 3).isConfirmed()) {
        return;
      }
    }

    resultsPanel.open(getSelectedArray());
  }

  private void sortBy(Comparator<ComparisonSnapshot> comparator) {
    // All items are sorted as one list, which then replaces the current contents through setItems.
    List<ComparisonSnapshot> snapshots = getAllItems();

    snapshots.sort(comparator);
    setItems(snapshots);
  }

  /**
   * Builds an array of the selected items in selected-index order, for passing to the results
   * panel.
   */
  private ComparisonSnapshot[] getSelectedArray() {
    int[] indices = getSelectedIndices();
    ComparisonSnapshot[] snapshots = new ComparisonSnapshot[indices.length];
    for (int i = 0; i < indices.length; i++) {
      snapshots[i] = getItems().get(indices[i]);
    }
    return snapshots;
  }
}
