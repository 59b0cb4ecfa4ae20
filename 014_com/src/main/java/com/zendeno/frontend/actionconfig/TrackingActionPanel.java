/*
 * Extends the probe panel for a TrackingAction. It limits the probes to ProbeType.nonCustomProbes
 * and adds a value type, an object type and a description. Two private enums map display labels to
 * ProbeValueType and ProbeObjectType. loadFromAction fills the controls from the action's
 * TrackingInfo and joins its descriptions with semicolons. applyToAction writes them back,
 * splitting on semicolons only when the multiple-values box is ticked. While "Hot spots" is
 * selected, the value list drops "Throughput".
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.settings.ProbeType;
import com.zendeno.trigger.action.ProbeAction;
import com.zendeno.settings.trigger.action.TrackingAction;

import java.util.EnumSet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * @see TrackingAction
 */
public class TrackingActionPanel extends EnumActionPanel {
    /**
     * Selects what the tracked values belong to, and its choice limits valueTypeCombo.
     */
    private EnumComboBox<TrackObjectType> objectTypeCombo;
    /**
     * Selects which measurement is tracked; the values it offers depend on objectTypeCombo.
     */
    private EnumComboBox<TrackValueType> valueTypeCombo;
    /**
     * Holds one description, or several joined by semicolons.
     */
    private JTextField descriptionField;
    /**
     * Controls whether applyToAction splits the description text on semicolons.
     */
    private JCheckBox multipleValues;

    public TrackingActionPanel(ActionListPanel p) { super(p); }

    @Override
    protected EnumSet<ProbeType> allowedValues() {
        return ProbeType.nonCustomProbes;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        valueTypeCombo = registerComponent(new EnumComboBox<TrackValueType>(TrackValueType.values()));
        objectTypeCombo = registerComponent(new EnumComboBox<TrackObjectType>(TrackObjectType.values()));
        descriptionField = registerComponent(new UndoableTextField());
        multipleValues = registerComponent(new JCheckBox("multiple values delimited by semicolons"));

        // This runs once both combos exist, so the initial value list matches the initial object
        // type; the listener in addListeners keeps them in step later.
        updateValueTypes();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Each change of object type rebuilds the value-type list.
        objectTypeCombo.addSelectionListener(e -> {
            updateValueTypes();
        });
    }

    @Override
    protected JComponent createPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", ""));
        registerComponent(p);

        p.add(registerComponent(new JLabel("Probe:")));
        p.add(getCombo());
        p.add(registerComponent(new JLabel("Track:")));
        // "split" keeps the value combo, the "of" label and the object combo in one cell, and
        // "wrap" ends that row.
        p.add(valueTypeCombo, "split");
        p.add(registerComponent(new JLabel("of")));
        p.add(objectTypeCombo, "wrap");
        p.add(registerComponent(new JLabel("Description:")));
        p.add(descriptionField, "growx");
        // skip puts the checkbox under the description field instead of under the labels.
        p.add(multipleValues, "skip");

        return p;
    }

    @Override
    protected void loadFromAction() {
        super.loadFromAction();

        TrackingInfo i = getTrackingConfig().getTrackingInfo();

        // The from* lookups return null when no constant maps to the stored type.
        valueTypeCombo.setSelectedValue(TrackValueType.fromProbeValueType(i.getValueType()));
        objectTypeCombo.setSelectedValue(TrackObjectType.fromProbeObjectType(i.getObjectType()));

        String[] descriptions = i.getDescriptions();
        descriptionField.setText(joinDescriptions(descriptions));
        // The box is ticked only for two or more descriptions. For example {"a","b"} shows "a;b"
        // ticked, {"a"} shows "a" unticked, and null shows "" unticked.
        multipleValues.setSelected(descriptions != null && descriptions.length > 1);
    }

    private String joinDescriptions(String[] descriptions) {
        // A null array shows as an empty field.
        if (descriptions == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < descriptions.length; i++) {
            if (i > 0) {
                sb.append(";");
            }
            sb.append(descriptions[i]);
        }

        return sb.toString();
    }


    @Override
    protected void applyToAction() {
        super.applyToAction();
        TrackingInfo i = getTrackingConfig().getTrackingInfo();
        i.setObjectType(objectTypeCombo.getSelectedValue().getProbeObjectType());
        i.setValueType(valueTypeCombo.getSelectedValue().getProbeValueType());
        String description = descriptionField.getText().trim();
        if (multipleValues.isSelected()) {
            // String.split drops trailing empty parts and does not trim: "a;b;" gives ["a","b"],
            // "a;;b" gives ["a","","b"], and "a; b" gives ["a"," b"].
            i.setDescriptions(description.split(";"));
        } else {
            // Unticked, the whole text, semicolons included, is stored as one description.
            i.setDescriptions(new String[]{ description });
        }
    }

    protected TrackingAction getTrackingConfig() {
        // super.getConfig casts to ProbeAction, and this narrows it further, so the action must be
        // a TrackingAction.
        return (TrackingAction) super.getConfig();
    }

    private void updateValueTypes() {
        TrackObjectType objectType = objectTypeCombo.getSelectedValue();
        // Hot spots offer only TIMES and COUNTS; every other object type gets all three value
        // types, including THROUGHPUT.
        if (objectType == TrackObjectType.HOT_SPOTS) {
            valueTypeCombo.setValues(EnumSet.of(TrackValueType.TIMES, TrackValueType.COUNTS));
        } else {
            valueTypeCombo.setValues(TrackValueType.values());
        }
    }

    @Override
    protected ProbeAction getConfig() {
        return getTrackingConfig();
    }

    /**
     * @see com.zendeno.api.agent.ProbeObjectType
     */
    private enum TrackObjectType {
        HOT_SPOTS("Hot spots", ProbeObjectType.HOTSPOT),
        CONTROL_OBJECTS("Control objects", ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);

        private String label;
        private ProbeObjectType probeObjectType;

        /**
         * This is a linear search by identity, and it returns null for any ProbeObjectType other
         * than HOTSPOT or CONTROL_OBJECT_FROM_DESCRIPTION.
         */
        static TrackObjectType fromProbeObjectType(ProbeObjectType probeObjectType) {
            for (TrackObjectType candidate : values()) {
                if (candidate.getProbeObjectType() == probeObjectType) {
                    return candidate;
                }
            }
            return null;
        }

        private TrackObjectType(String label, ProbeObjectType probeObjectType) {
            this.label = label;
            this.probeObjectType = probeObjectType;
        }

        public ProbeObjectType getProbeObjectType() {
            return probeObjectType;
        }

        @Override
        public String toString() {
            // The label replaces the constant name wherever toString is used.
            return label;
        }
    }

    /**
     * @see com.zendeno.api.agent.ProbeValueType
     */
    private enum TrackValueType {
        TIMES("Times", ProbeValueType.TIMES),
        /**
         * COUNTS maps to ProbeValueType.COUNT, in the singular.
         */
        COUNTS("Counts", ProbeValueType.COUNT),
        THROUGHPUT("Throughput", ProbeValueType.THROUGHPUT);

        private String label;
        private ProbeValueType probeValueType;

        /**
         * This is a linear search by identity, and it returns null for a ProbeValueType that none
         * of the three constants maps to.
         */
        static TrackValueType fromProbeValueType(ProbeValueType probeValueType) {
            for (TrackValueType candidate : values()) {
                if (candidate.getProbeValueType() == probeValueType) {
                    return candidate;
                }
            }
            return null;
        }

        private TrackValueType(String label, ProbeValueType probeValueType) {
            this.label = label;
            this.probeValueType = probeValueType;
        }

        public ProbeValueType getProbeValueType() {
            return probeValueType;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
