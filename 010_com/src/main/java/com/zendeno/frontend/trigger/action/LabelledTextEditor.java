/*
 * Base editor for actions that carry a free-text label. One text field is created, loaded from and
 * saved to the item's label, and shown with an info text that each subclass supplies. Subclasses
 * extend the panel by overriding addComponents and calling super first, which keeps the label row
 * at the top, and they can add focus targets by chaining onFocusTarget.
 */
package com.zendeno.frontend.trigger.action;

import com.welneria.framework.gui.SpinnerFactory;
import com.zendeno.trigger.action.LabelledModel;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public abstract class LabelledTextEditor extends ActionEditor {
    private JTextField labelField;

    protected abstract String getInfoText();

    public LabelledTextEditor(ActionSelector parent) {
        super(parent);
    }

    @Override
    public void onFocusTarget(String target) {
        super.onFocusTarget(target);
        // The "label" target moves keyboard focus to the label field; other targets are left to
        // subclasses.
        if (target.equals("label")) {
            labelField.requestFocus();
        }
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        // Leading and trailing spaces are dropped, so a blank entry is stored as an empty label.
        getLabelModel().setLabel(labelField.getText().trim());
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        LabelledModel labelModel = getLabelModel();
        labelField.setText(labelModel.getLabel());
    }

    private LabelledModel getLabelModel() {
        return (LabelledModel)getItem();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        labelField = new JTextField();
        registerComponent(labelField);
    }

    @Override
    protected JComponent createPanel() {
        // Two columns: the caption, then the field, which grows to fill the width.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]", "[]"));
        registerComponent(panel);
        addComponents(panel);
        return panel;
    }

    protected void addComponents(JPanel panel) {
        panel.add(registerComponent(new JLabel(FrontendMessages.getMessage("label.label"))));
        SpinnerFactory.addLabeledRowDefault(labelField, "growx|", panel, getInfoText());
    }
}
