/*
 * Builds and runs the snapshot comparison window as a profiler frame. createComponents makes the
 * refresh, new-window and close actions, and createPanels makes the footer, the comparison list
 * and the content panel. The menu, toolbar, layout and state updates read those fields, so both
 * hooks must have run before them. On activation the frame applies the status bar layout and loads
 * the application's snapshot files, or asks for snapshots when there are none. Item, search and
 * status events are forwarded to the session's shortcut settings object. The HTML export writes
 * the selected comparison's snapshots and the export time as table rows.
 */
package com.zendeno.frontend.comparison;

import com.common.ui.widget.Answer;
import com.common.ui.widget.KeyUtil;
import com.common.ui.widget.WindowChoice;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.action.CloseAction;
import com.zendeno.frontend.comparison.action.NewWindowAction;
import com.zendeno.frontend.comparison.action.RefreshAction;
import com.zendeno.frontend.comparison.ui.ComparisonBuilder;
import com.zendeno.frontend.comparison.ui.ComparisonView;
import com.zendeno.frontend.comparison.ui.status.StatusBar;
import com.zendeno.frontend.config.SessionManager;
import com.zendeno.frontend.config.settings.ShortcutSettings;
import com.zendeno.frontend.config.warning.WarningType;
import com.zendeno.frontend.frame.action.ExportAction;
import com.zendeno.frontend.frame.view.FooterHost;
import com.zendeno.frontend.frame.view.ViewPanel;
import com.zendeno.frontend.frame.view.ViewPlaceholder;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class TreeContext extends com.zendeno.frontend.frame.ProfilerFrame {

  public final static ImageIcon ICON_16 =
    FrontendApplication.loadIcon("compare_16.png");
  public final static ImageIcon ICON_24 =
    FrontendApplication.loadIcon("compare_24.png");
  private final static ImageIcon ICON_32 =
    FrontendApplication.loadIcon("compare_32.png");

  /**
   * Serves as the persistence key when no view is selected, and as the comparison list's settings
   * key.
   */
  public final static String SETTINGS_KEY = "zendeno.comparisons";

  public static final ViewPlaceholder<TreeContext> COMPARISON_PROVIDER =
    new ComparisonPlaceholder();

  private ComparisonFooter comparisonView;
  private ComparisonContentPanel contentPanel;

  private RefreshAction refreshAction;
  private NewWindowAction newWindowAction;
  private CloseAction closeAction;

  private ComparisonList comparisonList;

  /**
   * Last id handed out by nextId; it starts at 0, so the first id is 1.
   */
  private int idCounter;

  /**
   * Arguments stored by setArguments and queried through FooterHost.hasArgument; null until
   * setArguments runs.
   */
  private String[] arguments;

  public TreeContext() {
    // Marks this frame as not being the main application frame.
    setMainFrame(false);
  }

  @Override
  public Icon getIcon() {
    return ICON_16;
  }

  @Override
  public List<? extends Image> getIcons() {
    return Arrays.asList(ICON_16.getImage(), ICON_32.getImage());
  }
  
  /**
   * Pre-increment makes the first id 1. synchronized keeps two callers from receiving the same
   * value.
   */
  public synchronized int nextId() {
    return ++idCounter;
  }

  /**
   * Needs contentPanel, so it works only after createPanels has run.
   */
  public void openSnapshot(File f) {
    contentPanel.getSnapshotList().addSnapshot(new Snapshot(f));
  }

  public ComparisonList getComparisons() {
    return comparisonList;
  }

  @Override
  public boolean canClose() {
    // Returns true only when the user answers yes in the confirm dialog.
    return FrontendApplication.showConfirmDialog(getFrameComponent(),
      "Really close snapshot comparison window?",
      Answer.YES, Answer.NO, 3, WarningType.CLOSE_COMPARISONS).isYes();
  }
  
  @Override
  public void setActive(boolean active) {
    // The previous state is read before super.setActive, so the block runs only on a false-to-true
    // change and re-activation does not load the files twice.
    boolean wasActive = isActivated();
    super.setActive(active);
    if (active && !wasActive) {
      SessionManager sessionManager = SessionManager.getInstance();
      StatusBar.apply(sessionManager.getShortcutSettings().getLayoutSettings().getComparisonSettings(), this);

      SnapshotList view = contentPanel.getSnapshotList();
      List<File> newSnapshots = FrontendApplication.getInstance().getSnapshotFiles();
      for (File f : newSnapshots) {
        view.addSnapshot(new Snapshot(f));
      }
      // With no files from the application, the snapshot list is asked to let the user pick
      // snapshots instead.
      if (newSnapshots.size() == 0)
        view.selectSnapshots();
    }
  }

  public RefreshAction getRefreshAction() {
    return refreshAction;
  }

  public NewWindowAction getNewWindowAction() {
    return newWindowAction;
  }

  public CloseAction getCloseAction() {
    return closeAction;
  }

  @Override
  public void onVisibilityChange(boolean visible) {
    // not used here
  }

  @Override
  public void onClosing() {
    // not used here
  }

  @Override
    public String getPersistenceKey() {
    // The selected view's key is used when present; with no selection it is null and the window
    // key applies.
    String result = comparisonList.getSelectedViewKey();
    if (result == null)
      return TreeContext.SETTINGS_KEY;

    return result;
  }

  @Override
  public void onItemAdded(ViewPanel item) {
    getComparisonController().itemAdded(item);
  }

  @Override
  public void onItemRemoved(ViewPanel item) {
    getComparisonController().itemRemoved(item);
  }

  @Override
  public void onSearch(String filter) {
    getComparisonController().search(filter);
  }

  @Override
  public void onStatusMessage(String message) {
    getComparisonController().showStatusMessage(message);
  }

  /**
   * Returns the session's shortcut settings object, which receives the four forwarded events
   * above.
   */
  private ShortcutSettings getComparisonController() {
    return SessionManager.getInstance().getShortcutSettings();
  }

  @Override
  public WindowChoice chooseWindowMode() {
    // With no comparisons open, the current window is reused without asking.
    if (comparisonList.getComparisons().isEmpty())
      return WindowChoice.THIS_WINDOW;

    String question = "This window is currently in use. Do you want to open a new window or use this window?\n\nIf you select \"This Window\", all comparisons will be closed.";
    // Otherwise the user's choice from the dialog is returned unchanged.
    return FrontendApplication.showWindowChoiceDialog(getFrameComponent(), question,
      WindowChoice.NEW_WINDOW, WindowChoice.CANCEL, 3);
  }
  
  @Override
  protected String getWindowTitle() {
    return "Snapshot comparison - ZendeNo 6.0.6";
  }

  @Override
  protected String getMenuTitle() {
    return "File";
  }

  @Override
  public com.zendeno.frontend.frame.FrameFooter getComparisonView() {
    return comparisonView;
  }

  public ComparisonContentPanel getContentPanel() {
    return contentPanel;
  }

  @Override
  protected void buildMenu(JMenu menu) {
    JMenuItem item;

    // F5, F6 and F7 without modifiers are bound to refresh, new window and close, each registered
    // with both its item and its action.
    item = menu.add(refreshAction);
    registerShortcut(item, refreshAction, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
    item = menu.add(newWindowAction);
    registerShortcut(item, newWindowAction, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
    item = menu.add(closeAction);
    registerShortcut(item, closeAction, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));

    menu.addSeparator();

    // The base frame's entries follow this window's actions and separator; the F mnemonic is set
    // after the base menu has been built.
    super.buildMenu(menu);
    menu.setMnemonic(KeyEvent.VK_F);

    ExportAction action = getExportAction();
    item = menu.add(action);
    // Export is bound to F12 with the platform menu modifier.
    registerShortcut(item, action, KeyStroke.getKeyStroke(KeyEvent.VK_F12, KeyUtil.MENU_MASK));

    menu.addSeparator();
  }

  @Override
  protected void buildToolBar(JToolBar toolbar, boolean embedded) {
    toolbar.add(refreshAction.forToolBar(true));
    toolbar.add(newWindowAction.forToolBar(true));
    toolbar.add(closeAction.forToolBar(true));

    toolbar.addSeparator();
    // The close-window button appears only when the frame is not embedded.
    if (!embedded) {
      toolbar.add(getCloseWindowAction().forToolBar(true));
    }
    
    toolbar.addSeparator();
    
    toolbar.add(getHelpAction().forToolBar(true));
  }

  @Override
  protected void addMenuBar(JMenuBar menu) {
    super.addMenuBar(menu);
  }

  @Override
  protected void createComponents() {
    // super runs first; the help and find actions adjusted below are obtained from the base frame.
    super.createComponents();

    refreshAction = new RefreshAction(this);
    newWindowAction = new NewWindowAction(this);
    closeAction = new CloseAction(this);

    getHelpAction().setVisibleInMenu(false);
    getFindAction().setVisibleInToolBar(false);
  }

  @Override
  protected void createPanels() {
    super.createPanels();

    // The comparison list exists before any ComparisonView is built, because a view's constructor
    // reads it through getComparisons.
    comparisonView = new ComparisonFooter(this);
    comparisonList = new ComparisonList(this);
    contentPanel = new ComparisonContentPanel(this);
  }

  @Override
  protected void updateState(boolean exiting) {
    super.updateState(exiting);

    // The list is refreshed on every state update, but the action states only once the application
    // has started.
    comparisonList.update();

    if (FrontendApplication.getInstance().isStarted()) {
      refreshAction.refreshState();
      newWindowAction.refreshState();
      closeAction.refreshState();
    }
  }

  @Override
  protected void layoutContent(JPanel contentPane) {
    contentPane.add(contentPanel, BorderLayout.CENTER);
    contentPane.add(comparisonView, BorderLayout.SOUTH);
  }

  @Override
  public void exportHtml(PrintWriter out) {
    // Reads the currently selected comparison. Each snapshot is printed as a numbered line, so the
    // second one reads "2. name [time]" followed by a line break.
    ComparisonView selectedView = comparisonList.getSelectedComparison();
    ComparisonBuilder comparison = selectedView.getComparison();

    out.print("<tr>");
    out.print("<td valign=\"top\">");
    {
      out.print("<b>Snapshots:</b>");
    }
    out.print("</td> ");
    out.print("<td>");
    {
      List<Snapshot> snapshots = comparison.getSnapshots();
      int count = snapshots.size();
      for (int i = 0; i < count; i++) {
        Snapshot snap = (Snapshot)snapshots.get(i);
        out.print(i + 1);
        out.print(". ");
        out.print(snap.getFile().getName());
        out.print(" [");
        out.print(snap.getFileTime());
        out.print("]");
        out.print("<br />");
      }
    }
    out.print("</td>");
    out.print("</tr>\n");
    
    out.print("<tr>");
    out.print("<td>");
    {
      out.print("<b>Time of export:</b>");
    }
    out.print("</td> ");
    out.print("<td>");
    {
      // FULL date and time styles in the default locale, formatted at the moment of export.
      DateFormat df = DateFormat.getDateTimeInstance(
          DateFormat.FULL, DateFormat.FULL);
      out.print(df.format(new Date()));
    }
    out.print("</td>");
    out.print("</tr>\n");
  }

  /**
   * The array is stored before applyArguments runs, so hasArgument calls made while applying see
   * it.
   */
  public void setArguments(String[] arguments) {
    this.arguments = arguments;
    
    applyArguments();
  }
  
  public boolean hasArgument(String key) {
    return FooterHost.hasArgument(key, arguments);
  }
}
