/*
 * Shows one checkbox per RecordingOption and keeps them in step with the checked flags of a
 * RecordingOptionsAction. createComponents builds the boxes, and createPanel puts each on its own
 * row. addExtraControls is a hook that can add controls after each box. onSelectionChanged runs
 * after loading and after each click on a box, so subclasses can update dependent controls.
 */
package com.zendeno.frontend.actionconfig;

import com.zendeno.action.RecordingOption;
import com.zendeno.settings.trigger.action.RecordingOptionsAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EnumCheckboxPanel extends ActionPanel implements ActionListener {
    /**
     * An EnumMap iterates in enum declaration order, so layout, loading and applying all follow
     * the order of RecordingOption.
     */
    private EnumMap<RecordingOption, JCheckBox> checkboxes;

    public EnumCheckboxPanel(ActionListPanel p) {
        super(p);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        // Only clicks on this panel's own boxes fire the hook. containsValue scans the map values
        // one by one.
        if (checkboxes.containsValue(source)) {
            onSelectionChanged();
        }
    }

    @Override
    protected void applyToAction() {
        super.applyToAction();
        RecordingOptionsAction config = getConfig();
        for (Map.Entry<RecordingOption, JCheckBox> entry : checkboxes.entrySet()) {
            // Every option is written, so options left unticked are stored as false and not
            // skipped.
            config.setChecked(entry.getKey(), entry.getValue().isSelected());
        }
    }

    @Override
    protected void loadFromAction() {
        super.loadFromAction();
        RecordingOptionsAction config = getConfig();
        for (Map.Entry<RecordingOption, JCheckBox> entry : checkboxes.entrySet()) {
            entry.getValue().setSelected(config.isChecked(entry.getKey()));
        }
        // The hook runs once, after all boxes hold the loaded state, and not once per box.
        onSelectionChanged();
    }

    private RecordingOptionsAction getConfig() {
        return (RecordingOptionsAction) getAction();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        checkboxes = new EnumMap<>(RecordingOption.class);
        for (RecordingOption option : RecordingOption.values()) {
            JCheckBox box = new JCheckBox(option.toString());
            // The component name is the enum constant name, while the visible text comes from
            // toString.
            box.setName(option.name());
            registerComponent(box);
            box.addActionListener(this);
            checkboxes.put(option, box);
        }
    }

    @Override
    protected JComponent createPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap, gapy 0", "[][]", ""));
        registerComponent(p);

        for (Map.Entry<RecordingOption, JCheckBox> entry : checkboxes.entrySet()) {
            // "newline" starts a row for each box, and anything addExtraControls adds follows it
            // on that row in the second column.
            p.add(entry.getValue(), "newline");
            RecordingOption option = entry.getKey();
            addExtraControls(p, option);
        }

        return p;
    }

    /**
     * This default adds nothing, so each row holds only its checkbox.
     */
    protected void addExtraControls(JPanel p, RecordingOption option) {}

    protected void onSelectionChanged() {}

    protected boolean isChecked(RecordingOption option) {
        // This throws NullPointerException if called before createComponents has filled the map.
        return checkboxes.get(option).isSelected();
    }
}
