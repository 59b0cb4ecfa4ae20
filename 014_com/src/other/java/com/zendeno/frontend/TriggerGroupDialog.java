/*
 * A list selection dialog for choosing trigger group IDs, with a radio switch between enabling and
 * disabling them. createButtons creates the radio group, wrapWithToolBar places its two buttons,
 * and getLayoutConstraints reports the mode as true for ENABLE. The list filter is turned off, and
 * the dialog is not disposed when hidden.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.ListSelectionDialog;

import javax.swing.JPanel;

public class TriggerGroupDialog extends ListSelectionDialog<String> {
    private static final int WIDTH = 350;
    private static final int HEIGHT = 350;
    private RadioButtonGroup<TriggerGroupMode> modeSelector;

    public TriggerGroupDialog(SessionFrame sessionFrame) {
        // The 350 by 350 passed here are the same values as WIDTH and HEIGHT.
        super(sessionFrame.getFrame(), null, "Select Trigger Group IDs", "Available trigger group IDs:", 350, 350);
    }

    public boolean getLayoutConstraints() {
        // DISABLE yields false; modeSelector exists only after createButtons() has run.
        return this.modeSelector.getSelectedValue() == TriggerGroupMode.ENABLE;
    }

    @Override
    protected boolean shouldDisposeOnHide() {
        return false;
    }

    @Override
    protected int getSelectionMode() {
        return 2;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // wrapWithToolBar() and getLayoutConstraints() both dereference this field, so
        // createButtons() must run before either of them.
        this.modeSelector = new RadioButtonGroup<>(TriggerGroupMode.values());
    }

    @Override
    protected String getBottomConstraints() {
        return "[]0[]";
    }

    @Override
    protected void wrapWithToolBar(JPanel panel) {
        panel.add(this.modeSelector.getButton(TriggerGroupMode.ENABLE));
        panel.add(this.modeSelector.getButton(TriggerGroupMode.DISABLE));
    }

    @Override
    protected boolean isFilterEnabled() {
        return false;
    }

    private enum TriggerGroupMode {
        ENABLE("Enable trigger groups"),
        DISABLE("Disable trigger groups");

        private String label;

        TriggerGroupMode(String label) {
            this.label = label;
        }

        /**
         * Returns the label, so the label appears wherever the constant is shown as text.
         */
        @Override
        public String toString() {
            return this.label;
        }
    }
}
