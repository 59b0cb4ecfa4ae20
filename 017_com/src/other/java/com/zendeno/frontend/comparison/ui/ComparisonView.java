/*
 * Abstract tab for one comparison inside the comparison list, holding its builder, a header panel
 * and a content view that subclasses create. The view framework's hooks build it in stages.
 * createActions makes the rename and remove actions. createChildren creates and initialises the
 * content view, the header and the merged menu and toolbar lists. layoutComponents places the
 * header and content into the main panel. Refresh, help topic and status text are delegated to the
 * content view, while closing and renaming go back through the window's comparison list. Table
 * helpers add property columns and insert the file name and time.
 */
package com.zendeno.frontend.comparison.ui;

import com.common.ui.system.SystemChecks;
import com.common.ui.widget.menu.ActionGroup;
import com.common.ui.widget.menu.MenuItemList;
import com.common.ui.widget.menu.ToolBarButtonList;
import com.zendeno.core.session.ComparisonSession;
import com.zendeno.core.session.CoreException;
import com.zendeno.frontend.base.filter.FilterState;
import com.zendeno.frontend.comparison.ComparisonContentPanel;
import com.zendeno.frontend.comparison.ComparisonTask;
import com.zendeno.frontend.comparison.Snapshot;
import com.zendeno.frontend.comparison.TreeContext;
import com.zendeno.frontend.comparison.ui.action.RemoveComparisonAction;
import com.zendeno.frontend.comparison.ui.action.RenameComparisonAction;
import com.zendeno.frontend.config.ProfileView;
import com.zendeno.frontend.frame.view.ColumnSpec;
import com.zendeno.frontend.frame.view.ContentView;
import com.zendeno.frontend.frame.view.InputDialog;
import com.zendeno.frontend.frame.view.ViewPanel;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public abstract class ComparisonView extends ViewPanel<TreeContext>
  implements ComparisonTask, ContentView.Host<TreeContext> {

  private ComparisonBuilder comparison;
  private ComparisonHeaderPanel headerPanel;
  private ContentView<TreeContext> contentView;

  private RenameComparisonAction renameAction;
  private RemoveComparisonAction removeAction;

  private MenuItemList menuItems;
  private ToolBarButtonList toolBarButtons;

  /**
   * Returns the property's value, or the default when the key is absent; the one-key form uses
   * null. A present property with a null value also yields null.
   */
  public static Object getValue(String key, Map<String, ComparisonProperty> map) {
    return getValue(key, map, null);
  }

  public static Object getValue(String key, Map<String, ComparisonProperty> map,
                                Object defaultValue) {
    ComparisonProperty item = map.get(key);
    if (item == null) {
      return defaultValue;
    }
    return item.getValue();
  }

  public ComparisonView(ComparisonBuilder comparison, TreeContext context) {
    // The window's comparison list becomes the parent, so the context's panels must already have
    // been created.
    super(context.getComparisons());

    this.comparison = comparison;
  }
  
  protected abstract ContentView<TreeContext> createContentView();
  
  /**
   * Calls the factory again rather than returning the view stored in contentView.
   */
  public ContentView<TreeContext> provideContentView() {
    return createContentView();
  }
  
  public ComparisonBuilder getComparison() {
    return comparison;
  }

  public ContentView<TreeContext> getContentView() {
    return contentView;
  }

  public ContentView<TreeContext> getActiveContentView() {
    return contentView;
  }

  @Override
  public void onRefresh() {
    super.onRefresh();

    // The status text is copied first, then the snapshot list is repainted, and only then is the
    // content view updated.
    setStatusText(contentView.getStatusText());
    
    repaintContent();
    contentView.update();
  }

  @Override
  public FilterState getHelpTopic() {
    return contentView.getHelpTopic();
  }

  public void close() {
    // After removal the snapshot list is repainted so its rows are drawn again with freshly
    // computed index numbers.
    getContext().getComparisons().removeComparison(this);
    repaintContent();
  }

  private void repaintContent() {
    TreeContext context = getContext();
    ComparisonContentPanel cc = context.getContentPanel();
    cc.getSnapshotList().repaint();
  }

  @Override
  protected void addMenuActions(ActionGroup actions) {
    super.addMenuActions(actions);

    actions.addAction(renameAction, ActionGroup.MAIN);
    actions.addAction(removeAction, ActionGroup.MAIN);
    actions.addSeparator(ActionGroup.MAIN);
  }

  public void renameComparison() {
    String title = "Rename comparison";
    String message = "Please enter a name for the selected comparison:";

    String oldName = comparison.getName();
    String newName = InputDialog.show(getDialogParent(), title, message, oldName);
    // Renames only when the dialog was not cancelled (null), the text is not blank and it differs
    // from the old name. Input of "  " is ignored, while padded names are stored as typed.
    if (newName != null && newName.trim().length() > 0 && !oldName.equals(newName)) {
      comparison.setName(newName);
      // Pushes the new name onto the view's tab.
      getContext().getComparisons().updateComparison(this);
    }
  }

  public void showHelp() {
    SystemChecks.showHelp();
  }
  
  public void onSnapshotUpdate(int ticket, ComparisonSession sess) throws CoreException {
  }
  
  public void saveComparison() throws CoreException {
    String name = comparison.getName();
    
    // Saves under the comparison's current name.
    save(name);
  }  
  
  @Override
  protected void addToolBarActions(ActionGroup actions) {
    super.addToolBarActions(actions);

    actions.addAction(renameAction, ActionGroup.MAIN);
    actions.addAction(removeAction, ActionGroup.MAIN);
    actions.addSeparator(ActionGroup.MAIN);
  }

  public boolean isDirty() {
    return false;
  }
  
  @Override
  public JMenuItem[] getMenuItems() {
    return menuItems.getItems();
  }

  @Override
  public AbstractButton[] getToolBarButtons() {
    return toolBarButtons.getButtons();
  }

  @Override
  protected void createActions() {
    super.createActions();

    renameAction = new RenameComparisonAction(this);
    removeAction = new RemoveComparisonAction(this);
  }

  @Override
  protected void createChildren() {
    super.createChildren();

    contentView = createContentView();
    contentView.init();

    headerPanel = new ComparisonHeaderPanel(this);
    
    // Merges this view's own items with the content view's, so the content view must be created
    // first.
    menuItems = new MenuItemList(getOwnMenuItems(), contentView.getOwnMenuItems());
    toolBarButtons = new ToolBarButtonList(getOwnToolBarButtons(),
      contentView.getOwnToolBarButtons());
  }

  public int getInitialIndex() {
    return 0;
  }

  @Override
  protected void layoutComponents() {
    super.layoutComponents();

    JPanel pa = getMainPanel();
    pa.setLayout(new BorderLayout());

    pa.add(headerPanel, BorderLayout.NORTH);
    pa.add(contentView, BorderLayout.CENTER);
  }

  /**
   * Adds every property as a column, including those the header skips for lacking a label.
   */
  public void addColumns(List<ColumnSpec> columns) {
    columns.addAll(comparison.getProperties().values());
  }

  public String getTitle() {
    return getComparison().getTitle();
  }

  public void addColumnNames(List<String> newColumns) {
    // Inserting at 1 and 2 shifts later names, so [A, B] becomes [A, File name, File time, B]; the
    // list needs at least one entry.
    newColumns.add(1, "File name");
    newColumns.add(2, "File time");
  }

  public boolean addRowDetails(int statNodeIndex, List<String> rowCells) {
    List<Snapshot> list = comparison.getSnapshots();
    // statNodeIndex indexes the comparison's snapshot list, so row i describes snapshot i. The
    // method always returns true.
    Snapshot snap = (Snapshot)list.get(statNodeIndex);
    rowCells.add(1, snap.getFile().getName());
    rowCells.add(2, snap.getFileTime());
    return true;
  }

  protected ProfileView createDetailPanel(ComparisonSession sess) {
    ProfileView view = new ProfileView();
    // The detail panel is named after the session's configuration name.
    view.setSessionName(sess.getConfig().getName());
    return view;
  }
}
