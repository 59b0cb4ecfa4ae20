/*
 * Detail panel for filtered actions that edits the action's method and class filters in one
 * FilterEditorPanel. update copies both filters from the action into the editor, and reset copies
 * the editor's filters back into the action.
 */
package com.zendeno.frontend.probes.settings;

import com.zendeno.frontend.settings.filters.FilterEditorPanel;
import com.zendeno.model.trigger.action.FilteredAction;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ActionOptionsPanel extends ActionPanel {
    private FilterEditorPanel optionsView;

    public ActionOptionsPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    protected void update() {
        super.update();
        FilteredAction action = getAction();
        optionsView.setMethodFilter(action.getMethodFilter());
        optionsView.setClassFilter(action.getClassFilter());
    }

    @Override
    public void reset() {
        super.reset();
        FilteredAction action = getAction();
        action.setMethodFilter(optionsView.getMethodFilter());
        action.setClassFilter(optionsView.getClassFilter());
    }

    private FilteredAction getAction() {
        // Assumes this panel is only given FilteredAction items; any other item type fails with
        // ClassCastException.
        return (FilteredAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // Created here because createBody adds optionsView and needs it to exist already.
        optionsView = new FilterEditorPanel(this, true);
    }

    @Override
    protected JComponent createBody() {
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]"));
        styleComponent(panel);
        panel.add(optionsView, "growx");
        return panel;
    }
}
