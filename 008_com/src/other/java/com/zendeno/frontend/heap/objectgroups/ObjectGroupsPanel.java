/*
 * White panel that places a label above a growing ObjectGroupTablePanel and forwards inspection
 * results and selection restores to it.
 */
package com.zendeno.frontend.heap.objectgroups;

import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.heap.actions.HeapAction;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ObjectGroupsPanel extends JPanel {

    private ObjectGroupTablePanel groupPanel;
    private HeapWalkerView heap;

    public ObjectGroupsPanel(HeapWalkerView heap) {
        this.heap = heap;
        createGroupPanel();
        buildLayout();
        initialize();
    }

    private void createGroupPanel() {
        groupPanel = new ObjectGroupTablePanel(heap);
    }

    private void buildLayout() {
        setBackground(Color.WHITE);
        // One column that grows, with one row for the label and a second, growing row for the
        // table.
        setLayout(new MigLayout("insets 5, wrap", "[grow]", "[][grow]"));
        add(new JLabel("Object groups:"));
        add(groupPanel, "grow");
    }

    private void initialize() {
    }

    public void setData(InspectionResult result, HeapAction action) {
        groupPanel.setData(result);
        groupPanel.updateTable();
        // Without an action only the table is refreshed; with one, the action runs and the first
        // row is selected.
        if (action != null) {
            groupPanel.performAction(action);
        }
    }

    public void selectCurrentGroup() {
        groupPanel.restoreSelection();
    }
}
