/*
 * Shows one checkbox for every ActionOption constant and keeps each box in step with the option
 * flags of an OptionsAction. init builds the boxes into an EnumMap, so createPanel places them one
 * per row in enum declaration order and calls addExtraControls after each one. load copies each
 * flag into its box and save copies each box back. Both user clicks and load end in the
 * onSelectionChanged hook that subclasses override.
 */
package com.zendeno.frontend.settings.editors;

import com.zendeno.backend.triggers.actions.ActionOption;
import com.zendeno.backend.triggers.actions.OptionsAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Editor panel that contains a set of checkboxes.
 */
public class CheckBoxGroupPanel extends ActionEditor implements ActionListener {
    /**
     * Keyed by enum, so iteration in load, save and createPanel follows declaration order; it is
     * filled once in init.
     */
    private EnumMap<ActionOption, JCheckBox> checkBoxes;

    public CheckBoxGroupPanel(ActionTableModel model) {
        super(model);
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Only events from the option boxes reach the hook; containsValue scans the map's values.
        if (checkBoxes.containsValue(src)) {
            onSelectionChanged();
        }
    }

    /**
     * This method is called whenever a checkbox selection changes and after the selection has been loaded.
     */
    protected void onSelectionChanged() {
    }

    @Override
    protected void save() {
        super.save();
        OptionsAction model = getModel();
        for (Map.Entry entry : checkBoxes.entrySet()) {
            model.setOptionSelected((ActionOption) entry.getKey(), ((JCheckBox) entry.getValue()).isSelected());
        }
    }

    @Override
    protected void load() {
        super.load();
        OptionsAction model = getModel();
        for (Map.Entry<ActionOption, JCheckBox> entry : checkBoxes.entrySet()) {
            entry.getValue().setSelected(model.isOptionSelected(entry.getKey()));
        }
        // setSelected on a JCheckBox fires no ActionEvent, so the hook is called here explicitly,
        // once, after all boxes are set.
        onSelectionChanged();
    }

    private OptionsAction getModel() {
        return (OptionsAction) getAction();
    }

    @Override
    protected void init() {
        super.init();
        checkBoxes = new EnumMap<>(ActionOption.class);
        for (ActionOption choice : ActionOption.values()) {
            JCheckBox box = new JCheckBox(choice.toString());
            // The component name is the enum constant name, while the visible text comes from the
            // constant's toString.
            box.setName(choice.name());
            registerComponent(box);
            box.addActionListener(this);
            checkBoxes.put(choice, box);
        }
    }

    protected JComponent createPanel() {
        // Two columns: the checkbox in the first, and room in the second for any controls that
        // addExtraControls adds on the same row.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap, gapy 0", "[][]", ""));
        registerComponent(p);
        for (Map.Entry entry : checkBoxes.entrySet()) {
            p.add((Component) entry.getValue(), "newline");
            addExtraControls(p, (ActionOption) entry.getKey());
        }
        return p;
    }

    protected void addExtraControls(JPanel panel, ActionOption choice) {
    }

    /**
     * Reads the current checkbox state rather than the stored action, so subclasses see edits that
     * are not yet saved.
     */
    protected boolean isOptionSelected(ActionOption option) {
        return checkBoxes.get(option).isSelected();
    }
}
