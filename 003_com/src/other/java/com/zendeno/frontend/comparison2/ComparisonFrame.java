/*
 * A non-persistent, single-instance window for comparing snapshots. createActions builds the four
 * comparison actions and createComponents builds the footer panel, the comparison model and the
 * results panel; these objects are then wired into the menu, the toolbar and a docked layout. On
 * first activation the window applies the table settings and loads any snapshot files handed over
 * by the application, or opens a chooser when there are none. On opening it initializes the model
 * and, while a session is being restored, reloads every action. Refresh, export and clear requests
 * go to the model, and an optional path filter decides which paths the views accept.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.Keys;
import com.welneria.framework.gui.ScalableIcon;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.YesNoChoice;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkDialog;
import com.welneria.framework.gui.toolbar.ToolBarFiller;
import com.welneria.framework.gui.toolbar.ToolBarModel;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.options.DataType;
import com.zendeno.core.tree.TreeSortOrder;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison2.actions.ClassAction;
import com.zendeno.frontend.comparison2.actions.CompareAction;
import com.zendeno.frontend.comparison2.actions.GcAction;
import com.zendeno.frontend.comparison2.actions.ObjectsAction;
import com.zendeno.frontend.comparison2.data.ComparisonExporter;
import com.zendeno.frontend.comparison2.data.SnapshotList;
import com.zendeno.frontend.windows.FrontendWindow;
import com.zendeno.frontend.windows.ViewPanel;
import com.zendeno.frontend.windows.actions.ExportAction;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.export.ViewComponent;
import com.zendeno.frontend.export.ViewModel;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class ComparisonFrame extends FrontendWindow {
  /**
   * Loaded once and shared by every instance of the window.
   */
  private static final ScalableIcon COMPARE_ICON = DialogUtil.loadIcon("compare.svg");

  public static final ViewModel<ComparisonFrame> FACTORY = new ComparisonFrameFactory();
  public static final String COMPARISONS_ID = "zendeno.comparisons";

  private FooterPanel footerPanel;
  private ResultsPanel centerPanel;

  private CompareAction compareAction;
  private ObjectsAction objectsAction;
  private ClassAction classAction;
  private GcAction gcAction;

  private ComparisonModel model;

  /**
   * Backs nextId and starts at zero, so the first id handed out is 1.
   */
  private int idCounter;
  /**
   * Null means no filtering, so accepts returns true for every path.
   */
  private TreeSortOrder filter;

  public ComparisonFrame() {
    setPersistent(false);
  }


  @Override
  public ScalableIcon getIcon() {
    return COMPARE_ICON;
  }

  /**
   * Synchronized so concurrent callers never get the same id; the pre-increment makes the calls
   * return 1, 2, 3 in turn.
   */
  public synchronized int nextId() {
    return ++idCounter;
  }

  /**
   * A file already in the list is ignored by addSnapshot, and the insertion itself happens later
   * on the event thread.
   */
  public void openFile(File file) {
    centerPanel.getSnapshotList().addSnapshot(new ComparisonSnapshot(file));
  }

  public ComparisonModel getModel() {
    return model;
  }

  @Override
  public boolean confirmClose() {
    return DialogUtil.showDialog(getFrame(), Texts.get("confirm.close.comparisons.alert"),
            Texts.get("confirm.close.comparisons.message"), YesNoChoice.YES,
            YesNoChoice.NO, 3, DataType.CLOSE_COMPARISONS).isConfirmed();
  }


  @Override
  public void setActive(boolean active) {
    // The previous state is read before super changes it, so snapshot loading runs only on the
    // change from inactive to active, not on every repeated activation.
    boolean wasActive = isActivated();
    super.setActive(active);
    if (active && !wasActive) {
      TableModelSource.apply(ConfigManager.getInstance().getOptions().getViewOptions().getTableSettings(), this);

      SnapshotListPanel snapshotList = centerPanel.getSnapshotList();
      List<File> fileList = FrontendApplication.getInstance().getComparisonFiles();
      for (File file : fileList) {
        snapshotList.addSnapshot(new ComparisonSnapshot(file));
      }
      // With no files handed over, the user is asked to pick snapshots through the file chooser
      // instead.
      if (fileList.isEmpty()) {
        snapshotList.addSnapshots();
      }
    }
  }

  public CompareAction getCompareAction() {
    return compareAction;
  }

  public ObjectsAction getObjectsAction() {
    return objectsAction;
  }

  public ClassAction getClassAction() {
    return classAction;
  }

  public GcAction getGcAction() {
    return gcAction;
  }

  @Override
  public void onVisibilityChanged(boolean visible)
  {
  }

  @Override
  public void onResize()
  {
  }

  @Override
  public void onMove()
  {
  }

  @Override
  public String getPreferenceKey() {
    // Falls back to COMPARISONS_ID when the model has no settings key, so a null key yields
    // "zendeno.comparisons".
    return Objects.requireNonNullElse(model.getSettingsKey(), COMPARISONS_ID);
  }

  @Override
  public String getFrameName() {
    return "SnapshotFrame";
  }

  @Override
  public WindowChoice chooseWindowAction() {
    // With no snapshots loaded there is nothing to lose, so this window is reused without asking.
    if (model.getSnapshotList().isEmpty()) {
      return WindowChoice.THIS_WINDOW;
    }

    WindowChoice action = (WindowChoice) DialogUtil.showDialog(getFrame(), new CommandLinkDialog(
            Arrays.asList(
                    new CommandLink(WindowChoice.NEW_WINDOW).setDefault(true),
                    new CommandLink(WindowChoice.THIS_WINDOW).setDescription(Texts.get("snapshot.frame.close.this.window", "If you select this option, all open snapshot" +
                            " comparisons will be closed."))
            )).setTitle(FrontendMessages.getMessage("current.window.in.use.title")).setHeader(Messages.getString("command.link.default.header")), true);
    // A dialog closed without a choice returns null, which is treated as CANCEL.
    if (action == null) {
      action = WindowChoice.CANCEL;
    }
    return action;
  }

  @Override
  protected String getTitle() {
    return Texts.get("snapshot.comparison.title") + " - " + FrontendApplication.PRODUCT_NAME;
  }

  @Override
  protected String getFileMenuTitle() {
    return Texts.get("file.menu");
  }

  @Override
  public ViewPanel getContent() {
    // Only the footer panel is reported as content, although layoutPanel places both the results
    // and footer panels.
    return footerPanel;
  }

  @Override
  public boolean isMultiInstance() {
    return false;
  }

  @Override
  public void onClose() {
  }

  public ComparisonExporter getSnapshotPanel() {
    return model.getExporter();
  }

  public ResultsPanel getResultsPanel() {
    return centerPanel;
  }

  @Override
  protected void addMenuItems(JMenu menu) {
    // F5 to F8 open the four comparison actions, followed by the superclass items and then export
    // on F12 combined with the platform menu mask.
    addMenuItem(menu.add(compareAction), compareAction, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
    addMenuItem(menu.add(objectsAction), objectsAction, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
    addMenuItem(menu.add(classAction), classAction, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
    addMenuItem(menu.add(gcAction), gcAction, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
    menu.addSeparator();
    super.addMenuItems(menu);
    ExportAction exportAction = getExportAction();
    addMenuItem(menu.add(exportAction), exportAction, KeyStroke.getKeyStroke(KeyEvent.VK_F12, Keys.MENU_MASK));
    menu.addSeparator();
  }


  @Override
  protected void addToolbarItems(ToolBarModel toolBar) {
    toolBar.addAction(compareAction, ToolBarModel.LEFT);
    toolBar.addAction(objectsAction, ToolBarModel.LEFT);
    toolBar.addAction(classAction, ToolBarModel.LEFT);
    toolBar.addAction(gcAction, ToolBarModel.LEFT);
    // A filling spacer takes up the free width between the comparison actions and the export
    // action.
    toolBar.add(new ToolBarFiller().setFill(true), ToolBarModel.LEFT);
    toolBar.addSeparator(ToolBarModel.LEFT);
    toolBar.addAction(getToolBarExportAction(), ToolBarModel.LEFT);
    toolBar.addSeparator(ToolBarModel.LEFT);
    toolBar.addAction(getHelpAction(), ToolBarModel.RIGHT);
  }


  @Override
  protected boolean isAutoRefresh() {
    return false;
  }

  @Override
  protected void initMenuBar(JMenuBar menuBar) {
    super.initMenuBar(menuBar);
  }

  @Override
  protected void createActions() {
    // The actions are created with this frame as their owner, after the superclass has created its
    // own, so the help and session actions exist by the time they are made unavailable.
    super.createActions();
    compareAction = new CompareAction(this);
    objectsAction = new ObjectsAction(this);
    classAction = new ClassAction(this);
    gcAction = new GcAction(this);
    getHelpAction().setAvailable(false);
    getSessionAction().setAvailable(false);
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    footerPanel = new FooterPanel(this);
    model = new ComparisonModel(this);
    centerPanel = new ResultsPanel(this);
  }

  @Override
  protected void onOpened(boolean activate) {
    super.onOpened(activate);
    // The model is initialized before its snapshots are refreshed; the actions reload their state
    // only while the application is restoring a session.
    model.initialize();
    model.refreshSnapshots();
    if (FrontendApplication.getInstance().isRestoringSession()) {
      compareAction.reload();
      objectsAction.reload();
      classAction.reload();
      gcAction.reload();
    }
  }

  @Override
  protected void layoutPanel(JPanel panel) {
    panel.add(centerPanel, "dock center");
    panel.add(footerPanel, "dock south");
  }

  @Override
  public void writeSnapshotList(PrintWriter out) {
    // Writes one HTML table row that lists the snapshots numbered from 1, e.g. "1. a.hprof
    // [desc]<br />", and then appends the details.
    SnapshotList list = getSnapshotPanel().getSnapshotList();

    out.print("<tr>");
    out.print("<td valign=\"top\"><b>Snapshots:</b></td> ");
    out.print("<td>");
    List<ComparisonSnapshot> items = list.getItems();
    int len = items.size();
    for (int i = 0; i < len; i++) {
      ComparisonSnapshot snapshot = items.get(i);
      out.print(i + 1);
      out.print(". ");
      out.print(snapshot.getFile().getName());
      out.print(" [");
      out.print(snapshot.getDescription());
      out.print("]");

      out.print("<br />");
    }
    out.print("</td></tr>\n");

    writeDetails(out);
  }

  public void setFilter(TreeSortOrder filter) {
    this.filter = filter;
    // Views are updated right away so they re-check accepts against the new filter.
    updateViews();
  }

  public boolean accepts(String path) {
    return filter == null || filter.matches(path);
  }


  @Override
  public boolean isSupported() {
    return true;
  }

  /**
   * Refresh, export and clear are all forwarded unchanged to the model.
   */
  @Override
  public void refreshResults() {
    model.refreshResults();
  }

  @Override
  public void exportResults() {
    model.exportResults();
  }

  @Override
  public void clearResults() {
    model.clearResults();
  }

  @Override
  public ViewComponent getDataView() {
    return getSnapshotPanel();
  }
}
