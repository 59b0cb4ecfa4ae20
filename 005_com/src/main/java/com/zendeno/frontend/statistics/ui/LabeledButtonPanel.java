/*
 * A toolbar panel that lays out a text label, a button bound to a ToolbarAction and an optional
 * trailing label with MigLayout. The constructor stores its inputs and then builds the button
 * before the layout, because buildLayout adds the actionButton field and would get null if the
 * order were swapped. The chosen LabelAlignment supplies every layout constraint and the compact
 * flag for the button.
 */
package com.zendeno.frontend.statistics.ui;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.ViewPanel;

import javax.swing.JButton;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class LabeledButtonPanel<F extends ActiveViewHolder> extends ToolbarPanel<F> {
    /**
     * Each constant bundles MigLayout column, row and cell constraints. TOP_LEFT leaves the grid
     * at its defaults and splits the label's cell so the button joins it. CENTER lets one cell
     * grow and pushes gaps on both sides so the group sits in the middle. leftAligned is passed as
     * the compact flag to createButton.
     */
    public enum LabelAlignment {
        TOP_LEFT("", "", "split", "", true),
        CENTER("[grow]", "[grow]", "gapleft push, split", "gapright push", false);

        private final String columnConstraints;
        private final String rowConstraints;
        private final String labelConstraints;
        private final String componentConstraints;
        private final boolean leftAligned;

        LabelAlignment(String columnConstraints, String rowConstraints, String labelConstraints, String componentConstraints, boolean leftAligned) {
            this.columnConstraints = columnConstraints;
            this.rowConstraints = rowConstraints;
            this.labelConstraints = labelConstraints;
            this.componentConstraints = componentConstraints;
            this.leftAligned = leftAligned;
        }

    }

    private JButton actionButton;
    private ToolbarAction action;
    private String label;
    private String suffixLabel;
    private LabelAlignment alignment;

    public LabeledButtonPanel(ViewPanel<F> view, ToolbarAction action, String label, String suffixLabel) {
        this(view, action, label, suffixLabel, LabelAlignment.TOP_LEFT);
    }

    public LabeledButtonPanel(ViewPanel<F> view, ToolbarAction action, String label, String suffixLabel, LabelAlignment alignment) {
        super(view);
        this.action = action;
        this.label = label;
        this.suffixLabel = suffixLabel;
        this.alignment = alignment;
        buildButton();
        buildLayout();
    }

    @Override
    public void setActive(boolean active) {
        // Switches the action rather than the button, so anything else built from the same action
        // is switched too.
        action.setEnabled(active);
    }

    public ToolbarAction getAction() {
        return action;
    }

    protected void buildButton() {
        actionButton = createButton(action, alignment.leftAligned);
    }

    protected void buildLayout() {
        // MigLayout reads the insets as top, left, bottom, right, so here that is 3 above and
        // below and 8 on each side.
        setLayout(new MigLayout("insets 3 8 3 8", alignment.columnConstraints, alignment.rowConstraints));
        add(new JLabel(label), alignment.labelConstraints);
        add(actionButton);
        // suffixLabel must not be null; an empty string leaves out the trailing label altogether.
        if (!suffixLabel.isEmpty()) {
            add(new JLabel(suffixLabel), alignment.componentConstraints);
        }
    }

    public JButton getButton() {
        return actionButton;
    }

}
