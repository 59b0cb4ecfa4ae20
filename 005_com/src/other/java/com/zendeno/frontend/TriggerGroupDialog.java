/*
 * Lets the user pick one trigger group id and choose whether to enable or disable it. The base
 * selection dialog lists the ids. This subclass adds two radio buttons in extra rows below the
 * list and requires exactly one selected id. Read isEnableSelected after the dialog closes to get
 * the radio choice.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SelectionDialog;

import javax.swing.JPanel;

public class TriggerGroupDialog extends SelectionDialog<String> {
    private static final int defaultWidth = 350;
    private static final int defaultHeight = 350;

    private EnumRadioButtonGroup<TriggerState> stateSelector;

    public TriggerGroupDialog(FrontendContext frontend) {
        super(frontend.getWindow(), null, Messages2.getString("select.trigger.group.ids.title"),
                Messages2.getString("available.trigger.group.ids.label"), defaultWidth, defaultHeight);
    }

    public boolean isEnableSelected() {
        return stateSelector.getSelectedValue() == TriggerState.ENABLE;
    }

    @Override
    protected boolean isMultipleSelection() {
        return false;
    }

    @Override
    protected int getExtraRowCount() {
        // Two extra rows, matching the two "[]" rows appended in getRowConstraints and the two
        // buttons added in addExtraComponents.
        return 2;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // Built here. Both addExtraComponents and isEnableSelected read this field.
        stateSelector = new EnumRadioButtonGroup<>(TriggerState.values());
    }

    @Override
    protected String getRowConstraints() {
        // "unrel" puts an unrelated-component gap between the base rows and the two radio rows.
        return super.getRowConstraints() + "unrel[][]";
    }

    @Override
    protected void addExtraComponents(JPanel panel) {
        panel.add(stateSelector.getButton(TriggerState.ENABLE));
        panel.add(stateSelector.getButton(TriggerState.DISABLE));
    }

    /**
     * The radio choices. toString returns the localized label.
     */
    private enum TriggerState {
        ENABLE(Messages2.getString("trigger.state.enable")),
        DISABLE(Messages2.getString("trigger.state.disable"));

        private final String label;

        TriggerState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    protected boolean isEmptySelectionAllowed() {
        return false;
    }
}
