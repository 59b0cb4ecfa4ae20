/*
 * Options panel that adds a check box for collapsing recursions in a merged call tree fragment.
 * Loading a result writes the recursion count into the box text and hides the box when the count
 * is zero. Toggling the box stores a static default for new panels and refreshes the tree, and
 * copyStateFrom carries the selection over from another collapse panel.
 */
package com.zendeno.frontend.calltree.async;

import com.zendeno.core.calltree.CallTreeResult;
import com.zendeno.core.calltree.MergeResult;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree.tracking.CallTreeContext;

import javax.swing.JCheckBox;

public abstract class CollapseOptionsPanel<R extends MergeResult> extends AbstractOptionsPanel {

    public static final String NAME = "collapse";

    /**
     * Static, so a choice made in one panel is the starting state of every later one;
     * setCollapseDefault lets other code set it directly.
     */
    private static boolean collapseDefault = false;
    private JCheckBox collapseBox;


    public static void setCollapseDefault(boolean collapseDefault) {
        CollapseOptionsPanel.collapseDefault = collapseDefault;
    }

    public CollapseOptionsPanel(FrontendContext context, CallTreeContext ctx, AbstractTreeView view) {
        super(context, ctx, view);
    }

    public void loadCollapseData(R result) {
        super.loadSample(result);
        int count = result.getRecursionInfo().getRecursionCount();
        // 4 recursions give "Collapse 4 recursions in the merged call tree fragment". With 0 the
        // text is still set, but the box is hidden below.
        collapseBox.setText("Collapse " + count + " recursions in the merged call tree fragment");
        collapseBox.setName(NAME);

        // The box is hidden when no recursions were detected
        collapseBox.setVisible(count > 0);
    }

    @Override
    protected void createCheckBoxes() {
        // Created before super.createCheckBoxes, the same order the async panel uses for its
        // boxes.
        collapseBox = new JCheckBox("", collapseDefault);
        super.createCheckBoxes();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        collapseBox.addActionListener(e -> {
            collapseDefault = collapseBox.isSelected();
            getTreeView().refresh(true);
        });
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Subclasses can insert controls through addExtraControls, which places them between the
        // parent's layout and the collapse box.
        addExtraControls();
        add(collapseBox, "spanx");
    }

    protected void addExtraControls() {
    }

    public boolean isCollapseSelected() {
        return collapseBox.isSelected();
    }

    @Override
    public void copyStateFrom(AbstractOptionsPanel panel) {
        super.copyStateFrom(panel);
        // Only another CollapseOptionsPanel passes on its collapse selection; other panel types
        // contribute just the parent's copied state.
        if (panel instanceof CollapseOptionsPanel) {
            CollapseOptionsPanel<R> cop = (CollapseOptionsPanel<R>) panel;
            collapseBox.setSelected(cop.collapseBox.isSelected());
        }
    }

    @Override
    public void loadSample(CallTreeResult result) {
        loadCollapseData((R) result);
    }
}
