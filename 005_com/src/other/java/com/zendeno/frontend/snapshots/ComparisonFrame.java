/*
 * Builds the top-level window for comparing profiling snapshots. createActions makes the four
 * comparison actions and createComponents makes the footer, the tabbed comparison list and the
 * compare panel. The menu, toolbar, layout and setup hooks read those fields, so both builders
 * must have run before them. When the window first becomes visible, it loads saved view filters
 * and fills the snapshot list from the application's opened files. An optional class filter
 * decides which classes the comparison views may show, and changing it refreshes every view.
 */
package com.zendeno.frontend.snapshots;

import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.IconUtils;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.commandlink.CommandLink;
import com.welneria.framework.gui.commandlink.CommandLinkPanel;
import com.welneria.framework.gui.menutoolbar.ButtonGroupInfo;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.menu.OwnedDialog;
import com.zendeno.frontend.actions.GeneralSettingsAction;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.snapshots.actions.CpuComparisonAction;
import com.zendeno.frontend.snapshots.actions.MemoryComparisonAction;
import com.zendeno.frontend.snapshots.actions.ProbeComparisonAction;
import com.zendeno.frontend.snapshots.actions.TelemetryComparisonAction;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings3.Feature;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class ComparisonFrame extends ActiveViewHolder {

    public static final Icon COMPARE_16_ICON = Dialogs.loadIcon("compare_16.png");
    public static final Icon COMPARE_24_ICON = Dialogs.loadIcon("compare_24.png");
    /**
     * Only used for the larger frame image; the 16 and 24 pixel icons are public because other
     * code shows them.
     */
    private static final Icon COMPARE_32_ICON = Dialogs.loadIcon("compare_32.png");
    public static final DetailColumn<ComparisonFrame> DEFAULT_VIEW = new DefaultViewMode();
    /**
     * Serves as the comparison list's view id and as the fallback view name when no comparison is
     * selected.
     */
    public static final String COMPARISONS_KEY = "zendeno.comparisons";
    private ComparisonFooter footer;
    private ComparePanel snapshotPanel;
    private MemoryComparisonAction callTreeComparison;
    private CpuComparisonAction hotSpotComparison;
    private TelemetryComparisonAction objectsComparison;
    private ProbeComparisonAction classComparison;
    private ComparisonList comparisonList;
    /**
     * Only advanced through nextId; it starts at zero, so the first id handed out is 1.
     */
    private int idCounter;
    /**
     * Null means no filter, and then isAllowed accepts every class.
     */
    private ViewFilter compareFilter;

    public ComparisonFrame() {
        // Marks this as a secondary window rather than the application's main frame.
        setMainFrame(false);
    }

    @Override
    public Icon getFrameIcon() {
        return COMPARE_16_ICON;
    }

    @Override
    public List<? extends Image> getFrameImages() {
        // Offers 16 and 32 pixel versions so the platform can pick a suitable size for title bar
        // and task switcher.
        return Arrays.asList(IconUtils.toImage(COMPARE_16_ICON),
                IconUtils.toImage(COMPARE_32_ICON));
    }

    /**
     * Synchronized so that concurrent callers each get a distinct, strictly increasing id.
     */
    public synchronized int nextId() {
        return ++idCounter;
    }

    public void addSnapshot(File file) {
        // Duplicates are recognised by file, and a new entry is appended through a deferred Swing
        // call, so it does not appear at once.
        snapshotPanel.getSnapshotList().addSnapshotIfAbsent(new SnapshotFile(file));
    }

    public ComparisonList getComparisonList() {
        return comparisonList;
    }

    @Override
    protected String getFrameTitle() {
        return SnapshotMessages.getString("snapshot.comparison.title") + " - " + FrontendApplication.APP_TITLE;
    }

    @Override
    protected String getFileMenuName() {
        return SnapshotMessages.getString("file.menu");
    }

    @Override
    public OwnedDialog getFooter() {
        return footer;
    }

    public ComparePanel getSnapshotPanel() {
        return snapshotPanel;
    }

    @Override
    public boolean confirmClose() {
        // Returns true only for an affirmative answer. The dialog can be suppressed under the
        // CLOSE_COMPARISONS feature, so a user may stop seeing it.
        return Dialogs.showEnumDialogSuppressible(
                getFrame(),
                SnapshotMessages.getString("confirm.close.comparisons.alert"),
                SnapshotMessages.getString("confirm.close.comparisons.message"),
                ConfirmChoice3.YES,
                ConfirmChoice3.NO,
                3,
                Feature.CLOSE_COMPARISONS).isAffirmative();
    }

    @Override
    public WindowChoice askWindowChoice() {
        // With no open comparisons there is nothing to lose, so this window is reused without
        // asking.
        if (comparisonList.getComparisons().isEmpty()) {
            return WindowChoice.THIS_WINDOW;
        }

        // Offers a new window (highlighted as the suggested choice) or this window, whose
        // description warns that all open comparisons will be closed.
        WindowChoice windowChoice = (WindowChoice) Dialogs.showCommandLinkDialog(getFrame(),
                new CommandLinkPanel(
                        Arrays.asList(
                                new CommandLink(WindowChoice.NEW_WINDOW).setHighlighted(true),
                                new CommandLink(WindowChoice.THIS_WINDOW)
                                        .setDescription(SnapshotMessages.getHtml("snapshot.frame.close.this.window",
                                                "If you select this option, all open snapshot comparisons will be closed."))
                        )
                )
                        .setTitle(FrontendMessages.getString("current.window.in.use.title"))
                        .setDescription(Messages2.getString("command.link.default.header")),
                true
        );
        // A dismissed dialog yields null, which is treated as cancelling the whole action.
        if (windowChoice == null) {
            windowChoice = WindowChoice.CANCEL;
        }
        return windowChoice;
    }

    @Override
    public void showFrame(boolean show) {
        // Visibility is read before the superclass changes it, so the set-up below runs only on a
        // hidden-to-shown change. For example, a second showFrame(true) on a visible window does
        // nothing extra.
        boolean isVisible = isFrameShown();
        super.showFrame(show);
        if (show && !isVisible) {
            // load the filter settings if a new window is opened
            ViewFilterPanel.loadFilterSettings(ConfigManager.getInstance().getAgentSettings().getFilterSettings().getFilters(), this);
            SnapshotListPanel snapshotList = snapshotPanel.getSnapshotList();
            List<File> files = FrontendApplication.getInstance().getOpenedFiles();
            for (File file : files) {
                snapshotList.addSnapshotIfAbsent(new SnapshotFile(file));
            }
            // Nothing was opened in the application, so the user is prompted to pick snapshot
            // files straight away.
            if (files.size() == 0) {
                snapshotList.showAddDialog();
            }
        }
    }

    public MemoryComparisonAction getCallTreeComparison() {
        return callTreeComparison;
    }

    public CpuComparisonAction getHotSpotComparison() {
        return hotSpotComparison;
    }

    public TelemetryComparisonAction getObjectsComparison() {
        return objectsComparison;
    }

    public ProbeComparisonAction getClassComparison() {
        return classComparison;
    }

    @Override
    public void setExamplesMode(boolean examplesMode) {
    }

    @Override
    public void saveState() {
    }

    @Override
    public void restoreState() {
    }

    @Override
    public String getViewName() {
        // Falls back to COMPARISONS_KEY when no comparison tab is selected and the list returns
        // null.
        return Objects.requireNonNullElse(comparisonList.getSelectedViewName(), COMPARISONS_KEY);
    }

    @Override
    public String getFrameType() {
        return "SnapshotFrame";
    }

    @Override
    protected void populateFileMenu(JMenu menu) {
        // Binds the four comparisons to F5 through F8 with no modifier, in the same order they
        // appear on the toolbar and in the snapshot context menu.
        registerShortcut(menu.add(callTreeComparison), callTreeComparison, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
        registerShortcut(menu.add(hotSpotComparison), hotSpotComparison, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
        registerShortcut(menu.add(objectsComparison), objectsComparison, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
        registerShortcut(menu.add(classComparison), classComparison, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
        menu.addSeparator();
        super.populateFileMenu(menu);
        GeneralSettingsAction settingsAction = getGeneralSettingsAction();
        // The settings entry uses F12 combined with the platform's menu shortcut modifier.
        registerShortcut(menu.add(settingsAction), settingsAction, KeyStroke.getKeyStroke(KeyEvent.VK_F12, ShortcutMenu.menuShortcutMask));

        menu.addSeparator();
    }

    @Override
    protected boolean hasSessionMenu() {
        // Pairs with createActions, which also marks the session action unavailable.
        return false;
    }

    @Override
    protected void buildToolBar(ToolBarBuilder builder) {
        builder.addAction(callTreeComparison, ToolBarBuilder.PRIORITY_MEDIUM);
        builder.addAction(hotSpotComparison, ToolBarBuilder.PRIORITY_MEDIUM);
        builder.addAction(objectsComparison, ToolBarBuilder.PRIORITY_MEDIUM);
        builder.addAction(classComparison, ToolBarBuilder.PRIORITY_MEDIUM);
        builder.addButtonGroup(new ButtonGroupInfo().setHighlighted(true),
                ToolBarBuilder.PRIORITY_MEDIUM);
        builder.addSeparator(ToolBarBuilder.PRIORITY_MEDIUM);
        builder.addAction(getSettingsButtonAction(),
                ToolBarBuilder.PRIORITY_MEDIUM);
        builder.addSeparator(ToolBarBuilder.PRIORITY_MEDIUM);
        // The close action gets high priority, so it is kept when lower-priority toolbar entries
        // give way for space.
        builder.addAction(getCloseAction(),
                ToolBarBuilder.PRIORITY_HIGH);
    }


    @Override
    protected void buildMenuBar(JMenuBar menuBar) {
        super.buildMenuBar(menuBar);
    }

    @Override
    protected void createActions() {
        // The superclass actions are created first, because the close and session actions are
        // fetched from it below.
        super.createActions();
        callTreeComparison = new MemoryComparisonAction(this);
        hotSpotComparison = new CpuComparisonAction(this);
        objectsComparison = new TelemetryComparisonAction(this);
        classComparison = new ProbeComparisonAction(this);
        getCloseAction().setAvailable(false);
        getSessionAction().setAvailable(false);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Each component receives this frame as its owner, and the getters above hand them out
        // afterwards.
        footer = new ComparisonFooter(this);
        comparisonList = new ComparisonList(this);
        snapshotPanel = new ComparePanel(this);
    }

    @Override
    protected void setupFrame(boolean examplesMode) {
        super.setupFrame(examplesMode);
        // The tabs are rebuilt before the selection is updated, so the next and previous
        // navigation state is computed from the current tab count.
        comparisonList.refreshTabs();
        comparisonList.updateSelection();
        // In silent mode the four comparison actions are switched off, which also affects their
        // menu, toolbar and context-menu entries.
        if (FrontendApplication.getInstance().isSilent()) {
            callTreeComparison.deactivate();
            hotSpotComparison.deactivate();
            objectsComparison.deactivate();
            classComparison.deactivate();
        }
    }

    @Override
    protected void layoutContent(JPanel parent) {
        parent.add(snapshotPanel, BorderLayout.CENTER);
        parent.add(footer, BorderLayout.SOUTH);
    }

    @Override
    public void printExportHeader(PrintWriter writer) {
        // print comparison metadata
        ComparisonData comparison = comparisonList.getSelectedComparison().getData();
        writer.print("<tr>");
        writer.print("<td valign=\"top\"><b>Snapshots:</b></td> ");
        writer.print("<td>");
        List<SnapshotFile> snapshots = comparison.getSnapshots();
        int size = snapshots.size();
        // Numbers snapshots from 1 in comparison order. With two snapshots a and b this prints "1.
        // a [time]<br />2. b [time]<br />" inside one table cell.
        for (int i = 0; i < size; i++) {
            SnapshotFile snapshot = snapshots.get(i);
            writer.print(i + 1);
            writer.print(". ");
            writer.print(snapshot.getFile().getName());
            writer.print(" [");
            writer.print(snapshot.getTimestampString());
            writer.print("]");
            writer.print("<br />");
        }
        writer.print("</td></tr>\n");
        // The comparison's snapshot list goes first, followed by the details common to all
        // exports.
        printExportDetails(writer);
    }

    public void setCompareFilter(ViewFilter pf) {
        this.compareFilter = pf;
        // Views are refreshed at once so they ask isAllowed again with the new filter.
        refreshViews();
    }

    public boolean isAllowed(String className) {
        // A class is hidden only when a filter exists and that filter does not count the class as
        // profiled.
        return compareFilter == null ? true : compareFilter.isProfiled(className);
    }

    @Override
    public boolean supportsViewNavigation() {
        return true;
    }

    @Override
    public void selectNextView() {
        // View navigation maps onto the comparison tabs, so next and previous move between
        // comparisons.
        comparisonList.selectNext();
    }

    @Override
    public void selectPreviousView() {
        comparisonList.selectPrevious();
    }

    @Override
    public void focusCurrentView() {
        comparisonList.focusSelected();
    }
}
