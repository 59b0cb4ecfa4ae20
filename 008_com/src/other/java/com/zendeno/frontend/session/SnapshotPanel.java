/*
 * Start-center tab that offers two mutually exclusive ways of opening snapshots, each a radio
 * button with a description below it. StartCenterPanel reads the choice through getSnapshotMode
 * when the dialog is accepted on this tab.
 */
package com.zendeno.frontend.session;

import com.zendeno.frontend.window.BaseWindow;
import com.welneria.framework.gui.SizeConstants;
import com.welneria.framework.gui.MultiLineLabel;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class SnapshotPanel extends StartPage {
    private JRadioButton singleRadio;
    private JRadioButton compareRadio;
    private ButtonGroup modeGroup;
    private MultiLineLabel singleDescription;
    private MultiLineLabel compareDescription;

    public SnapshotPanel(BaseWindow frontend, ActionListener listener) {
        super(frontend, listener);
        createComponents();
        layoutComponents();
    }

    public int getSnapshotMode() {
        // Returns TAB_OPEN_SNAPSHOTS (3) for the compare choice and TAB_CONVERT_SESSION (2) for
        // the single choice; StartCenterPanel.accept stores the returned value as its selected
        // action.
        return compareRadio.isSelected() ? StartCenterPanel.TAB_OPEN_SNAPSHOTS : StartCenterPanel.TAB_CONVERT_SESSION;
    }

    @Override
    protected boolean isOpenEnabled() {
        // Always true, so the Start button stays enabled whenever this tab is the selected one.
        return true;
    }

    private void createComponents() {
        // Single is preselected, and the ButtonGroup below keeps at most one of the two buttons
        // selected.
        singleRadio = new JRadioButton("Open a single saved snapshot", true);
        singleRadio.setName("single");
        compareRadio = new JRadioButton("Compare multiple snapshots");
        compareRadio.setName("compare");
        modeGroup = new ButtonGroup();
        modeGroup.add(singleRadio);
        modeGroup.add(compareRadio);
        singleDescription = new MultiLineLabel();
        singleDescription.setText("Use this option to analyze a snapshot in detail. All views are available just like for a live profiling session.");

        compareDescription = new MultiLineLabel();
        compareDescription.setText("Use this option to compare certain aspects of different snapshots. ZendeNo will switch to the snapshot comparison window.");
     }

    private void layoutComponents() {
        // There is one column, and the rows are a button, its description, an unrelated gap, then
        // the second button and its description.
        setLayout(new MigLayout("wrap", "[grow]", "[][]unrel[][]"));
        addOption(singleRadio, singleDescription);
        addOption(compareRadio, compareDescription);
    }

    /**
     * Used for both options: adds the button, then its description indented by SizeConstants.INDENT.
     */
    private void addOption(JRadioButton singleRadio, MultiLineLabel compareDescription) {
        add(singleRadio);
        add(compareDescription, "growx, gapleft " + SizeConstants.INDENT);
    }
}
