/*
 * Start-center page for opening snapshots, with a button for a single snapshot, one for comparing
 * several, and a recent-snapshots button. Each choice stores the resulting action type in
 * selectedType before calling fireAction, so the listener should read getType only after the event
 * arrives. For a recent file, the listener should also read getRecentSnapshot at that point. The
 * constructor must create the components before laying them out and attaching listeners, because
 * both of those steps use the button fields.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.gui.recent.RecentFilesButton;
import com.zendeno.frontend.RecentSnapshotSupport;
import com.zendeno.frontend.FrontendContext;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class SnapshotsPanel extends SessionPanel {
    public static final String COMPARE_NAME = "compare";
    public static final String SINGLE_NAME = "single";
    public static final String TITLE = "<html><center>Open<br>Snapshots";
    private JButton singleButton;
    private JButton compareButton;
    /**
     * Set only when a snapshot is picked from the recent list; reset clears it but leaves
     * selectedType as it was.
     */
    private SelectedSnapshot recentSnapshot;
    private RecentFilesButton recentSnapshotsPanel;
    private ActionType selectedType;

    public SnapshotsPanel(FrontendContext mainFrame, ActionListener actionListener) {
        super(mainFrame, actionListener);
        createComponents();
        layoutComponents();
        addListeners();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public ActionType getType() {
        return this.selectedType;
    }

    @Override
    public void onItemSelected(StartType item) {
        super.onItemSelected(item);
        if (item == StartType.SNAPSHOT) {
            // invokeLater queues the type change and its fireAction to run after the current event
            // has been processed.
            SwingUtilities.invokeLater(() -> setSelectedType(ActionType.TYPE_SNAPSHOT));
        }
    }

    private void createComponents() {
        this.singleButton = new JButton("Open a Single Snapshot");
        this.singleButton.setName(SINGLE_NAME);
        this.compareButton = new JButton("Compare Multiple Snapshots");
        this.compareButton.setName(COMPARE_NAME);
        this.recentSnapshotsPanel = new RecentFilesButton("Recent Snapshots", RecentSnapshotSupport.createOpenHandler((file, handler) -> {
            // The snapshot is stored before fireAction so the listener can already fetch it
            // through getRecentSnapshot.
            this.recentSnapshot = new SelectedSnapshot(file, handler);
            this.selectedType = ActionType.TYPE_SNAPSHOT;
            fireAction();
        }));
    }

    private void layoutComponents() {
        setLayout(new MigLayout("", "[grow]"));
        addSection(this.singleButton, "Use this option to analyze a snapshot in detail. All views are available just like for a live profiling session.");
        addSection(this.recentSnapshotsPanel, "Use this option to re-open a recently opened snapshot.");
        addSection(this.compareButton, "Use this option to compare certain aspects of different snapshots. ZendeNo will switch to the snapshot comparison window.");
    }

    private void addSection(JButton jButton, String str) {
        // The size group named open gives all three section buttons the same size, and each
        // description below its button is indented by SizeConstants.INDENT.
        add(jButton, "sg open, wrap");
        add(new MultiLineLabel(str), "wrap para, growx, gapleft " + SizeConstants.INDENT);
    }

    private void addListeners() {
        this.singleButton.addActionListener(actionEvent -> setSelectedType(ActionType.TYPE_SNAPSHOT));
        this.compareButton.addActionListener(actionEvent -> setSelectedType(ActionType.TYPE_COMPARE_SNAPSHOTS));
    }

    public SelectedSnapshot getRecentSnapshot() {
        return this.recentSnapshot;
    }

    @Override
    public void reset() {
        super.reset();
        this.recentSnapshot = null;
    }

    @Override
    public void nodeShown() {
        super.nodeShown();
        // The recent-files list is rebuilt every time the page is shown.
        this.recentSnapshotsPanel.updateRecentFiles();
    }

    private void setSelectedType(ActionType startCenterResult) {
        this.selectedType = startCenterResult;
        fireAction();
    }
}
