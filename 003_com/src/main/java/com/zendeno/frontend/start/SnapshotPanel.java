/*
 * Start-center panel for opening one snapshot, a recent snapshot, or two snapshots to compare.
 * Every choice records the wanted PanelType and then calls the shared action, which reads the type
 * back through getPanelType. A pick from the recent menu also stores the chosen file as
 * openedSnapshot for the listener to fetch.
 */
package com.zendeno.frontend.start;

import com.welneria.framework.gui.LayoutGaps;
import com.welneria.framework.gui.WrappingLabel;
import com.welneria.framework.gui.menu.MenuButton;
import com.zendeno.frontend.ListenerFactory;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.windows.FrontendWindow;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class SnapshotPanel extends ActionPanel {
    public static final String SINGLE_PROPERTY = "single";
    public static final String COMPARE_PROPERTY = "compare";

    public static final String SNAPSHOT_TITLE = wrapHtml(FrontendMessages.getMessage("startcenter.open.snapshots.toolbar"));

    private JButton openSingleButton;
    private JButton compareButton;
    private RecentSnapshot openedSnapshot;
    private MenuButton recentMenu;
    /**
     * Null until the first choice; it is set before each performAction.
     */
    private PanelType pendingType;

    public SnapshotPanel(FrontendWindow owner, ActionListener action) {
        super(owner, action);
        createButtons();
        layoutComponents();
        bindActions();
    }

    @Override
    public String getNodeTitle() {
        return SNAPSHOT_TITLE;
    }

    @Override
    public PanelType getPanelType() {
        return pendingType;
    }

    /**
     * A SNAPSHOT quickstart choice acts like pressing the single-snapshot button, deferred onto
     * the event queue.
     */
    @Override
    public void onOption(QuickstartOption option) {
        super.onOption(option);
        if (option == QuickstartOption.SNAPSHOT) {
            SwingUtilities.invokeLater(() -> switchTo(PanelType.TYPE_SNAPSHOT));
        }
    }

    private void createButtons() {
        openSingleButton = new JButton(FrontendMessages.getMessage("open.single.snapshot.action"));
        openSingleButton.setName(SINGLE_PROPERTY);
        compareButton = new JButton(FrontendMessages.getMessage("compare.snapshots.action"));
        compareButton.setName(COMPARE_PROPERTY);
        // A recent entry records its file and data, selects TYPE_SNAPSHOT and fires the action at
        // once, with no second step needed.
        recentMenu = new MenuButton(FrontendMessages.getMessage("recent.snapshots.menu"),
            ListenerFactory.recentFileListener((file, data) -> {
                openedSnapshot = new RecentSnapshot(file, data);
                pendingType = PanelType.TYPE_SNAPSHOT;
                performAction();
            }));
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets n n 0 n", "[grow]"));
        addRow(openSingleButton, FrontendMessages.getMessage("open.snapshot.single.label"));
        addRow(recentMenu, FrontendMessages.getMessage("open.snapshot.recent.label"));
        addRow(compareButton, FrontendMessages.getMessage("open.snapshot.compare.label"));
    }

    private void addRow(JButton button, String description) {
        // The size group open gives all three buttons the same size; each description sits on its
        // own indented row.
        add(button, "sg open, wrap");
        add(new WrappingLabel(description), "wrap para, growx, gapleft " + LayoutGaps.getIndent());
    }

    private void bindActions() {
        openSingleButton.addActionListener(e -> switchTo(PanelType.TYPE_SNAPSHOT));
        compareButton.addActionListener(e -> switchTo(PanelType.TYPE_COMPARE_SNAPSHOTS));
    }

    public RecentSnapshot getOpenedSnapshot() {
        return openedSnapshot;
    }

    /**
     * Also drops the remembered recent snapshot, so a later open does not reuse it.
     */
    @Override
    public void resetOpenState() {
        super.resetOpenState();
        openedSnapshot = null;
    }

    /**
     * Refreshes the recent entries each time the panel is shown.
     */
    @Override
    public void nodeShown() {
        super.nodeShown();
        recentMenu.updateItems();
    }

    /**
     * The type must be set before the action runs, because the listener reads it through
     * getPanelType.
     */
    private void switchTo(PanelType type) {
        pendingType = type;
        performAction();
    }
}
