/*
 * Snapshot comparison window. It builds four comparison actions, a snapshot list panel, a status
 * panel and a comparison list, and wires them into the menu, toolbar and layout hooks of its base
 * window. The creation hooks must run first, since createLayout and several methods dereference
 * the comparison list from createQuickStartPanel and the actions from createActions. When first
 * shown, the window loads the files the application already has open, or asks for snapshots if
 * there are none. Filter-listener registration and class notifications go to the global session
 * options, and an optional class filter decides which names match.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.settings3.Feature;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.comparison.actions.ChartAction;
import com.zendeno.frontend.comparison.actions.CompareAction;
import com.zendeno.frontend.comparison.actions.ReportAction;
import com.zendeno.frontend.comparison.actions.TableAction;
import com.zendeno.frontend.comparison.results.ComparisonInfo;
import com.zendeno.frontend.f.b.aggregation.SearchView;
import com.zendeno.frontend.views.FrontendPanel;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.views.actions.GeneralSettingsAction;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.settings.FilterListener;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings2.SessionSettings;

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
import javax.swing.KeyStroke;

public class AnalysisHost extends ProfilerWindow {
    public static final ImageIcon ICON_16 = IconLoader.loadImage("compare_16.png");
    public static final ImageIcon ICON_24 = IconLoader.loadImage("compare_24.png");
    private static final ImageIcon ICON_32 = IconLoader.loadImage("compare_32.png");
    /**
     * Shared fallback column that accepts every panel.
     */
    public static final ViewColumn<AnalysisHost> DEFAULT_ADAPTER = new ComparisonDefaultAdapter();
    /**
     * Used by getSettingsKey whenever the comparison list supplies no key of its own.
     */
    public static final String SETTINGS_KEY = "zendeno.comparisons";
    private SnapshotListTab statusBar;
    private SnapshotsPanel contentPanel;
    private CompareAction compareAction2;
    private ReportAction reportAction;
    private ChartAction chartAction;
    private TableAction tableAction;
    private ComparisonList snapshotManager;
    /**
     * Changed only by createMenus, under the instance lock.
     */
    private int windowCounter;
    /**
     * Null means no filtering: isFilterMatch then accepts every name.
     */
    private ClassSelection snapshotFilter;

    public AnalysisHost() {
        initialize(false);
    }

    @Override
    public Icon getIcon() {
        return ICON_16;
    }

    @Override
    public List<? extends Image> getIconImages() {
        // Supplies both the 16- and 32-pixel images so the platform can pick a size.
        return Arrays.asList(ICON_16.getImage(), ICON_32.getImage());
    }

    /**
     * Synchronized so concurrent callers each get a distinct number; the first call returns 1, the
     * second 2.
     */
    public synchronized int createMenus() {
        windowCounter++;
        return windowCounter;
    }

    /**
     * Requires createQuickStartPanel to have run, since contentPanel is null before it.
     */
    public void openSnapshot(File file) {
        contentPanel.getSnapshotList().addSnapshot(new Snapshot(file));
    }

    public ComparisonList getSnapshotManager() {
        return snapshotManager;
    }

    @Override
    public boolean canClose() {
        // Closing proceeds only if the dialog result reports confirmation.
        return IconLoader.showEnumOption(getDialogParent(), "Confirm closing comparisons", "Really close snapshot comparison window?",
                YesNo.YES, YesNo.NO, 3, Feature.CLOSE_COMPARISONS).isConfirmed();
    }

    @Override
    public void setWindowVisible(boolean b) {
        // The previous state is read before the base call, so the loading below runs only on a
        // hidden-to-visible transition, not on a repeated show or on hide.
        boolean oldB = isWindowVisible();
        super.setWindowVisible(b);
        if (b && !oldB) {
            SearchView.applyState(ProfilerConfig.getInstance().getOptions().getComparisonOptions().getViewState(), this);
            SnapshotList slist = contentPanel.getSnapshotList();
            List<File> openList = FrontendApplication.getInstance().getOpenedFiles();
            for (File snapshot : openList) {
                slist.addSnapshot(new Snapshot(snapshot));
            }
            // With no files open elsewhere, addSnapshots is called instead; for example, two open
            // files add two snapshots and skip this call.
            if (openList.size() == 0) {
                slist.addSnapshots();
            }
        }
    }

    public CompareAction getCompareAction() {
        return compareAction2;
    }

    public ReportAction getReportAction() {
        return reportAction;
    }

    public ChartAction getChartAction() {
        return chartAction;
    }

    public TableAction getTableAction() {
        return tableAction;
    }

    @Override
    public void setBusy(boolean b) {
    }

    @Override
    public void refreshView() {
    }

    @Override
    public String getSettingsKey() {
        // Example: a null key from the comparison list yields zendeno.comparisons.
        String key = snapshotManager.getSettingsKey();
        if (key == null) {
            key = SETTINGS_KEY;
        }
        return key;
    }

    @Override
    public String getFrameName() {
        return "SnapshotFrame";
    }

    @Override
    public void showDocument(AutoUpdatable p) {
        // p must also implement FilterListener, otherwise the cast throws ClassCastException.
        getSnapshotService().addListener((FilterListener)p);
    }

    @Override
    public void hideDocument(AutoUpdatable p) {
        getSnapshotService().removeListener((FilterListener)p);
    }

    @Override
    public void notifyAdded(String className) {
        getSnapshotService().notifyAdded(className);
    }

    @Override
    public void notifyRemoved(String className) {
        getSnapshotService().notifyRemoved(className);
    }

    /**
     * All listener and class notifications go to the single options object held by ProfilerConfig,
     * not to this window.
     */
    private SessionSettings getSnapshotService() {
        return ProfilerConfig.getInstance().getOptions();
    }

    @Override
    public WindowChoice getNewWindowMode() {
        // With no comparisons open, the current window is reused without asking.
        if (snapshotManager.getComparisons().isEmpty()) {
            return WindowChoice.THIS_WINDOW;
        }
        WindowChoice result = (WindowChoice) IconLoader.showCommandLinks(getDialogParent(),
                new CommandLinkPanel(Arrays.asList(new CommandLinkButton(WindowChoice.NEW_WINDOW).withRecommended(true),
                                new CommandLinkButton(WindowChoice.THIS_WINDOW).withDescription("If you select this option, all open snapshot comparisons will be closed.")))
                        .withTitle("The Current Window Is In Use").withDescription("How do you wish to proceed?"), true);
        // A dismissed dialog returns null, which is mapped to CANCEL.
        if (result == null) {
            result = WindowChoice.CANCEL;
        }
        return result;
    }

    @Override
    protected String getWindowTitle() {
        return "Snapshot comparison - " + FrontendApplication.WINDOW_TITLE;
    }

    @Override
    protected String getMenuTitle() {
        return "File";
    }

    @Override
    public FrontendPanel getViewContainer() {
        return statusBar;
    }

    public SnapshotsPanel getContentPanel() {
        return contentPanel;
    }

    @Override
    protected void populateMenu(JMenu menu) {
        JMenuItem mitem;

        // Comparison actions take F5 to F8, in the same order as on the toolbar, ahead of the base
        // menu entries.
        mitem = menu.add(compareAction2);
        bindAccelerator(mitem, compareAction2, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        mitem = menu.add(reportAction);
        bindAccelerator(mitem, reportAction, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
        mitem = menu.add(chartAction);
        bindAccelerator(mitem, chartAction, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
        mitem = menu.add(tableAction);
        bindAccelerator(mitem, tableAction, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
        menu.addSeparator();

        super.populateMenu(menu);
        menu.setMnemonic(KeyEvent.VK_F);

        // configuration menu

        GeneralSettingsAction settingsAction = getHeapActions();
        mitem = menu.add(settingsAction);
        // The settings action comes after the base entries and is bound to F12 with the platform
        // shortcut modifier.
        bindAccelerator(mitem, settingsAction, KeyStroke.getKeyStroke(KeyEvent.VK_F12, KeyBindings.shortcutKeyMask));

        menu.addSeparator();
    }

    @Override
    protected void customizeToolBar(ToolBarBuilder buttonList) {
        buttonList.addAction(compareAction2, ToolBarBuilder.PRIORITY_LOW);
        buttonList.addAction(reportAction, ToolBarBuilder.PRIORITY_LOW);
        buttonList.addAction(chartAction, ToolBarBuilder.PRIORITY_LOW);
        buttonList.addAction(tableAction, ToolBarBuilder.PRIORITY_LOW);
        // The glue separates the comparison actions from the open and about actions.
        buttonList.appendGlue(ToolBarBuilder.PRIORITY_LOW);
        buttonList.addSeparator(ToolBarBuilder.PRIORITY_LOW);
        buttonList.addAction(getOpenAction(), ToolBarBuilder.PRIORITY_LOW);
        buttonList.addSeparator(ToolBarBuilder.PRIORITY_LOW);
        buttonList.addAction(getAboutAction(), ToolBarBuilder.PRIORITY_LAST);
    }

    @Override
    protected boolean hasViewActions() {
        return false;
    }

    @Override
    protected void customizeMenuBar(JMenuBar menuBar) {
        super.customizeMenuBar(menuBar);
    }

    @Override
    protected void createActions() {
        // The four comparison actions are created only here, so their fields stay null until this
        // hook has run.
        super.createActions();
        compareAction2 = new CompareAction(this);
        reportAction = new ReportAction(this);
        chartAction = new ChartAction(this);
        tableAction = new TableAction(this);
        // The base window's about action and snapshot actions are marked unavailable in this
        // window.
        getAboutAction().setAvailable(false);
        getSnapshotActions().setAvailable(false);
    }

    @Override
    protected void createQuickStartPanel() {
        super.createQuickStartPanel();
        // The comparison list is created here, before createLayout calls initializeLayout on it.
        statusBar = new SnapshotListTab(this);
        snapshotManager = new ComparisonList(this);
        contentPanel = new SnapshotsPanel(this);
    }

    @Override
    protected void createLayout(boolean restartMode) {
        super.createLayout(restartMode);
        snapshotManager.initializeLayout();
        // In console mode each action's state is refreshed right after layout.
        if (FrontendApplication.getInstance().isConsoleMode()) {
            compareAction2.update();
            reportAction.update();
            chartAction.update();
            tableAction.update();
        }
    }

    @Override
    protected void customizePanel(JPanel jp) {
        // The snapshot list panel fills the centre and the status tab sits along the bottom.
        jp.add(contentPanel, BorderLayout.CENTER);
        jp.add(statusBar, BorderLayout.SOUTH);
    }

    @Override
    public void dumpState(PrintWriter writer) {
        // Assumes a comparison is selected; a null selection would throw NullPointerException.
        ComparisonInfo sd = snapshotManager.getSelectedComparison().getInfo();

        writer.print("<tr>");
        writer.print("<td valign=\"top\"><b>Snapshots:</b></td> ");
        writer.print("<td>");
        // Each snapshot becomes a numbered line; for example, the first prints as 1. followed by
        // the file name and its date in brackets.
        List snapshots = sd.getSnapshots();
        int size = snapshots.size();
        for (int i = 0; i < size; i++) {
            Snapshot registeredClassLoader = (Snapshot) snapshots.get(i);
            writer.print(i + 1);
            writer.print(". ");
            writer.print(registeredClassLoader.getFile().getName());
            writer.print(" [");
            writer.print(registeredClassLoader.getFormattedDate());
            writer.print("]");
            writer.print("<br />");
        }
        writer.print("</td></tr>\n");

        writer.print("<tr>");
        writer.print("<td><b>Time of export:</b></td> ");
        writer.print("<td>");
        // The export time is the current time in the default locale's full date and time format.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        writer.print(df.format(new Date()));
        writer.print("</td></tr>\n");
    }

    /**
     * Replaces the filter, where null clears it, then notifies listeners.
     */
    public void setSnapshotFilter(ClassSelection filter) {
        this.snapshotFilter = filter;
        notifyListeners();
    }

    public boolean isFilterMatch(String name) {
        return snapshotFilter == null ? true : snapshotFilter.matches(name);
    }

    @Override
    public boolean allowsNewWindows() {
        return true;
    }

    /**
     * Tree expansion, collapse and refresh are delegated to the comparison list.
     */
    @Override
    public void expandAll() {
        snapshotManager.expandAll();
    }

    @Override
    public void collapseAll() {
        snapshotManager.collapseAll();
    }

    @Override
    public void refreshAll() {
        snapshotManager.refreshAll();
    }
}
