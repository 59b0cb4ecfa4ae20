/*
 * Options subview with a check box that collapses recursions in the shown tree. The box is labeled
 * with the result's recursion count and shown only when there is at least one recursion. Toggling
 * it stores the choice in a static default and refreshes the owner with true.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.core.tree.ViewedNode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeView;

import javax.swing.JCheckBox;

public abstract class CollapseOptionsPanel<R extends ViewedNode> extends BacktraceSubview {
    public static final String COLLAPSE_NAME = "collapse";

    /**
     * Shared by all panels and read only when a box is created, so setCollapseDefault affects
     * panels created afterwards.
     */
    private static boolean collapseDefault = false;
    private JCheckBox collapseBox;

    public static void setCollapseDefault(boolean collapseDefault) {
        CollapseOptionsPanel.collapseDefault = collapseDefault;
    }

    public CollapseOptionsPanel(FrontendContext frontend, CallTreeView parent, AbstractCallTreeView owner) {
        super(frontend, parent, owner);
    }

    public void updateCheckbox(R result) {
        super.setResult(result);
        int recursions = result.getRecursions().getCount();
        collapseBox.setText(CommonMessages.getString("collapse.0.recursions.checkbox", recursions));
        collapseBox.setName(COLLAPSE_NAME);
        // With 3 recursions the box shows with 3 in its label; with 0 it is hidden.
        collapseBox.setVisible(recursions > 0);
    }

    @Override
    protected void createComponents() {
        collapseBox = new JCheckBox("", collapseDefault);
        super.createComponents();
    }

    @Override
    protected void afterInit() {
        super.afterInit();
        collapseBox.addActionListener(e -> {
            collapseDefault = collapseBox.isSelected();
            getOwner().refreshView(true);
        });
    }

    @Override
    protected void addComponents() {
        super.addComponents();
        addExtraControls();
        // The box goes after super's components and any subclass controls, on a new row when rows
        // are split.
        add(collapseBox, "spanx" + (isSplitRows() ? ",newline" : ""));
    }

    protected void addExtraControls() {
    }

    public boolean isCollapsed() {
        return collapseBox.isSelected();
    }

    @Override
    public void copyFrom(BacktraceSubview source) {
        // Only the selection is copied, and only from another CollapseOptionsPanel; any other
        // source leaves the box untouched.
        if (source instanceof CollapseOptionsPanel) {
            CollapseOptionsPanel otherPanel = (CollapseOptionsPanel) source;
            collapseBox.setSelected(otherPanel.collapseBox.isSelected());
        }
    }

    @Override
    public void setResult(Object item) {
        updateCheckbox((R) item);
    }
}
