/*
 * Shows a secondary profiler window that compares snapshot files. createComponents builds the
 * status panel, the ComparisonSession and the comparisons panel, and createActions builds the four
 * comparison actions. The menu, toolbar and refresh code read those fields without null checks, so
 * both creation methods must run before them. The first time the frame becomes visible it loads
 * the application's startup snapshots into the snapshot selector, or asks the user to choose some
 * if there are none. Titles, views, the settings key and find commands are handed to the session,
 * while the optional name filter is kept here and read through matchesFilter.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.snapshots.SnapshotMessages;

import static java.awt.event.KeyEvent.VK_F12;
import static java.awt.event.KeyEvent.VK_F5;
import static java.awt.event.KeyEvent.VK_F6;
import static java.awt.event.KeyEvent.VK_F7;
import static java.awt.event.KeyEvent.VK_F8;
import static javax.swing.KeyStroke.getKeyStroke;

import com.welneria.framework.gui.IconUtil;
import com.welneria.framework.gui.KeyModifiers;
import com.welneria.framework.gui.MessageChoice;
import com.welneria.framework.gui.Strings;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.welneria.framework.gui.toolbar.ToolBarSpacer;
import com.zendeno.core.dump.NameFilter;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.actions.HotspotComparisonAction;
import com.zendeno.frontend.comparison.actions.MemoryComparisonAction;
import com.zendeno.frontend.comparison.actions.OverviewComparisonAction;
import com.zendeno.frontend.comparison.actions.TreeComparisonAction;
import com.zendeno.frontend.comparison.model.SnapshotList;
import com.zendeno.frontend.frame.BasePanel;
import com.zendeno.frontend.frame.ProfilerFrame;
import com.zendeno.frontend.frame.actions.OptionsAction;
import com.zendeno.frontend.frame.support.FrameFactory;
import com.zendeno.frontend.frame.support.FrameSupport;
import com.zendeno.settings.MessageFlag;

import java.awt.Image;
import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * The frame for a comparison of snapshots.
 */
public class ComparisonFrame extends ProfilerFrame {
    /**
     * 16x16 icon for comparison frames.
     */
    public static final Icon ICON_16 = FrontendUtil.getIcon("compare_16.png");
    /**
     * 24x24 icon for comparison frames.
     */
    public static final Icon ICON_24 = FrontendUtil.getIcon("compare_24.png");
    /**
     * Kept private because it is only used to give the window a second, larger icon image next to
     * ICON_16.
     */
    private static final Icon ICON_32 = FrontendUtil.getIcon("compare_32.png");
    /**
     * Factory for {@link ComparisonFrame} objects.
     */
    public final static FrameFactory<ComparisonFrame> FACTORY = new ComparisonFrameFactory();

    /**
     * Default settings key for comparison frames.
     */
    public final static String COMPARISONS_KEY = "zendeno.comparisons";
    /**
     * Created in createComponents and laid out at the bottom of the frame; also returned as the
     * status component.
     */
    private ComparisonStatusPanel statusPanel;
    private ComparisonsPanel comparisonsPanel;
    private OverviewComparisonAction overviewAction;
    private TreeComparisonAction treeAction;
    private HotspotComparisonAction hotspotAction;
    private MemoryComparisonAction memoryAction;
    /**
     * Created in createComponents before the comparisons panel; the settings key, refreshes,
     * support info and the find commands all go through it.
     */
    private ComparisonSession session;
    /**
     * Starts at zero, so the first nextId call returns 1.
     */
    private int idCounter;
    /**
     * Null means no filtering: matchesFilter then accepts every name.
     */
    private NameFilter filter;

    /**
     * Constructor.
     */
    public ComparisonFrame() {
        // Marks this frame as a secondary window rather than the application's main window.
        setMainWindow(false);
    }

    /**
     * Returns the icon for the frame.
     *
     * @return the small icon.
     */
    @Override
    public Icon getFrameIcon() {
        return ICON_16;
    }

    /**
     * Returns a list of images representing the frame at different resolutions.
     *
     * @return a list of Images.
     */
    @Override
    public List<? extends Image> getFrameIconImages() {
        // Two sizes, 16 and 32 pixels, so the window system can pick the one that fits its
        // resolution.
        return Arrays.asList(IconUtil.toImage(ICON_16), IconUtil.toImage(ICON_32));
    }

    /**
     * Returns the next id.
     *
     * @return increasing id.
     */
    public synchronized int nextId() {
        // Pre-increment under the frame's lock, so concurrent callers each get a distinct value:
        // 1, then 2, and so on.
        return ++idCounter;
    }

    /**
     * Opens the snapshot in the given file.
     *
     * @param file the snapshot.
     */
    public void openSnapshot(File file) {
        // Relies on createComponents having run; before that the comparisons panel is null.
        ComparisonsPanel scp = comparisonsPanel;
        SnapshotSelector ml = scp.getSnapshotSelector();
        ml.addSnapshot(new SnapshotFile(file));
    }

    /**
     * @return the session this frame is bound to.
     */
    public ComparisonSession getSession() {
        return session;
    }

    /**
     * Returns <code>true</code> if the frame can be closed.
     *
     * @return a boolean
     */
    @Override
    public boolean canClose() {
        // Only an explicit yes lets the frame close; any other answer keeps it open.
        MessageChoice mc = FrontendUtil.showConfirmDialog(getDialogParent(), SnapshotMessages.getString("confirm.close.comparisons.alert"), SnapshotMessages.getString("confirm.close.comparisons.message"), MessageChoice.YES, MessageChoice.NO, 3, MessageFlag.CLOSE_COMPARISONS);
        return mc.isYes();
    }

    /**
     * Sets the frame visible.
     *
     * @param visible set to <code>true</code> to show frame.
     */
    @Override
    public void setFrameVisible(boolean visible) {
        // The previous visibility is read before the base call changes it, so the setup below runs
        // only on a hidden-to-visible change and a repeated show does not add the startup
        // snapshots twice.
        boolean oldVisible = isFrameVisible();
        super.setFrameVisible(visible);
        if (visible && !oldVisible) {
            // Applies the global default window settings to this frame.
            FrameSupport.applyWindowSettings(com.zendeno.session.Configuration.getInstance().getGlobalSettings().getWindowSettings().getDefaults(), this);
            SnapshotSelector ml = comparisonsPanel.getSnapshotSelector();
            List<File> files = FrontendApplication.getInstance().getStartupSnapshots();
            for (File file : files) {
                ml.addSnapshot(new SnapshotFile(file));
            }
            // With no startup snapshots there is nothing to compare, so the user is prompted to
            // pick files.
            if (files.size() == 0) {
                ml.chooseSnapshots();
            }
        }
    }

    /**
     * @return the overview action.
     */
    public OverviewComparisonAction getOverviewAction() {
        return overviewAction;
    }

    /**
     * @return the tree action.
     */
    public TreeComparisonAction getTreeAction() {
        return treeAction;
    }

    /**
     * @return the hotspot action.
     */
    public HotspotComparisonAction getHotspotAction() {
        return hotspotAction;
    }

    /**
     * @return the memory action.
     */
    public MemoryComparisonAction getMemoryAction() {
        return memoryAction;
    }

    /**
     * Busy state is ignored by this frame.
     */
    @Override
    public void setBusy(boolean tilt) {

    }

    /**
     * Session start and stop have no effect here; the frame shows no session menu.
     */
    @Override
    public void onSessionStart() {

    }

    @Override
    public void onSessionStop() {

    }

    @Override
    public String getSettingsKey() {
        // Uses the session's own key and falls back to COMPARISONS_KEY only when that key is null.
        return Objects.requireNonNullElse(session.getKey(), COMPARISONS_KEY);
    }

    @Override
    public String getFrameType() {
        return "SnapshotFrame";
    }

    @Override
    public WindowChoice askCloseOption() {
        // With no open comparisons, closing just reuses this window without asking.
        WindowChoice closeOption = WindowChoice.THIS_WINDOW;
        if (!session.getOpenComparisons().isEmpty()) {
            // The new-window choice is the default; the this-window choice explains that the open
            // comparisons would be closed.
            CommandLinkPanel clp = new CommandLinkPanel(Arrays.asList(
                    new CommandLink(WindowChoice.NEW_WINDOW).setDefault(true),
                    new CommandLink(WindowChoice.THIS_WINDOW).setDescription(SnapshotMessages.getText("snapshot.frame.close.this.window", "If you select this option, all open snapshot comparisons will be closed."))
            ));
            clp.setTitle(FrontendMessages.getMessage("current.window.in.use.title"));
            clp.setHeader(Strings.getString("command.link.default.header"));
            closeOption = (WindowChoice) FrontendUtil.showCommandLinkDialog(getDialogParent(), clp, true);
            // A dismissed dialog returns null, which is treated as cancelling the close.
            if (closeOption == null) {
                closeOption = WindowChoice.CANCEL;
            }
        }
        return closeOption;
    }

    /**
     * Returns the title of the frame.
     *
     * @return the title.
     */
    @Override
    protected String getFrameTitle() {
        String title = SnapshotMessages.getString("snapshot.comparison.title");
        String appName = FrontendApplication.PRODUCT_NAME;
        // For example, a localized title "Snapshot Comparison" gives "Snapshot Comparison - "
        // followed by the product name.
        return title + " - " + appName;
    }

    @Override
    protected String getFileMenuName() {
        return SnapshotMessages.getString("file.menu");
    }

    @Override
    protected boolean hasSessionMenu() {
        return false;
    }
    @Override
    public BasePanel getStatusComponent() {
        return statusPanel;
    }

    /**
     * @return the panel for the snapshots.
     */
    public ComparisonsPanel getComparisonsPanel() {
        return comparisonsPanel;
    }

    /**
     * Builds the menu to be used for the frame.
     *
     * @param menu the menu.
     */
    @Override
    protected void buildMenu(JMenu menu) {
        // Each comparison action gets a plain function key with no modifier: F5 overview, F6 tree,
        // F7 hotspot and F8 memory.
        JMenuItem mi = menu.add(overviewAction);
        setAccelerator(mi, overviewAction, getKeyStroke(VK_F5, 0));
        mi = menu.add(treeAction);
        setAccelerator(mi, treeAction, getKeyStroke(VK_F6, 0));
        mi = menu.add(hotspotAction);
        setAccelerator(mi, hotspotAction, getKeyStroke(VK_F7, 0));
        mi = menu.add(memoryAction);
        setAccelerator(mi, memoryAction, getKeyStroke(VK_F8, 0));
        menu.addSeparator();
        // The base frame's own entries follow the comparison actions after a separator.
        super.buildMenu(menu);
        OptionsAction tuo = getOptionsAction();
        mi = menu.add(tuo);
        // Options is bound to F12 combined with the platform's menu shortcut modifier.
        setAccelerator(mi, tuo, getKeyStroke(VK_F12, KeyModifiers.MENU_SHORTCUT));
        menu.addSeparator();
    }

    /**
     * Builds the toolbar for the frame.
     *
     * @param toolbar the toolbar.
     */
    @Override
    protected void buildToolBar(ToolBarBuilder toolbar) {
        // The four comparison actions come first on the leading side, in the same order as the
        // menu.
        toolbar.addAction(overviewAction, ToolBarBuilder.LEADING);
        toolbar.addAction(treeAction, ToolBarBuilder.LEADING);
        toolbar.addAction(hotspotAction, ToolBarBuilder.LEADING);
        toolbar.addAction(memoryAction, ToolBarBuilder.LEADING);

        // The expanding spacer fills the free width, so the items added after it end up at the far
        // edge of the toolbar.
        toolbar.add(new ToolBarSpacer().setExpanding(true), ToolBarBuilder.LEADING);

        toolbar.addSeparator(ToolBarBuilder.LEADING);
        toolbar.addAction(getWindowAction(), ToolBarBuilder.LEADING);

        toolbar.addSeparator(ToolBarBuilder.LEADING);
        // Help is the only item placed on the trailing side.
        toolbar.addAction(getHelpAction(), ToolBarBuilder.TRAILING);

    }

    @Override
    protected void buildMenuBar(JMenuBar menuBar) {
        super.buildMenuBar(menuBar);
    }

    /**
     * Builds the actions to be used for the frame.
     */
    @Override
    protected void createActions() {
        // The base actions are created first, because the help and start-center actions changed
        // below come from the base frame.
        super.createActions();
        overviewAction = new OverviewComparisonAction(this);
        treeAction = new TreeComparisonAction(this);
        hotspotAction = new HotspotComparisonAction(this);
        memoryAction = new MemoryComparisonAction(this);

        getHelpAction().setShowLabel(false);
        getStartCenterAction().setShowLabel(false);
    }

    /**
     * Builds the panes and other components to be used for the frame.
     */
    @Override
    protected void createComponents() {
        super.createComponents();
        // Other methods use these three fields without null checks, so they all depend on this
        // method having run.
        statusPanel = new ComparisonStatusPanel(this);
        session = new ComparisonSession(this);
        comparisonsPanel = new ComparisonsPanel(this);
    }

    @Override
    protected void refresh(boolean tilt) {
        super.refresh(tilt);
        // Titles and views are refreshed on every call, but action enabled states are only updated
        // once the application has finished initializing.
        session.updateTitles();
        session.updateViews();
        if (FrontendApplication.getInstance().isInitialized()) {
            overviewAction.updateEnabledState();
            treeAction.updateEnabledState();
            hotspotAction.updateEnabledState();
            memoryAction.updateEnabledState();
        }
    }

    @Override
    protected void layoutContent(JPanel panel) {
        // The string constraints are BorderLayout positions: the comparisons fill the center and
        // the status panel sits below.
        panel.add(comparisonsPanel, "Center");
        panel.add(statusPanel, "South");
    }

    @Override
    public void writeSupportInfo(PrintWriter out) {
        // Writes one HTML table row that lists each snapshot with a 1-based number, for example
        // "1. first.jps [date text]", one per line, followed by the base frame's common info.
        SnapshotList ml = session.getSnapshotPanel().getSnapshotList();

        out.print("<tr>");
        out.print("<td valign=\"top\"><b>Snapshots:</b></td> ");
        out.print("<td>");
        List<SnapshotFile> files = ml.getSnapshots();
        int count = files.size();
        for (int i = 0; i < count; i++) {
            SnapshotFile file = files.get(i);
            out.print(i + 1);
            out.print(". ");
            out.print(file.getFile().getName());
            out.print(" [");
            out.print(file.getDateText());
            out.print("]");
            out.print("<br />");
        }
        out.print("</td></tr>\n");

        writeCommonInfo(out);

    }

    /**
     * Sets the filter.
     *
     * @param filter the filter.
     */
    public void setFilter(NameFilter filter) {
        // Setting a filter or clearing it with null refreshes the views so they re-check names
        // against it.
        this.filter = filter;
        refreshViews();
    }

    /**
     * Checks if a name matches the filter.
     *
     * @param name the name to check.
     * @return <code>true</code> if the name matches.
     */
    public boolean matchesFilter(String name) {
        return filter == null || filter.matches(name);
    }

    @Override
    public boolean canFind() {
        // Find is always offered; all three find commands go to the session.
        return true;
    }

    @Override
    public void find() {
        session.find();
    }

    @Override
    public void findNext() {
        session.findNext();
    }

    @Override
    public void findPrevious() {
        session.findPrevious();
    }
}
