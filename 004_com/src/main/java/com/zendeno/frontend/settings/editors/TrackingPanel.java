/*
 * Edits a tracking action on a standard probe. Besides the inherited probe combo it offers what to
 * track (times, counts or throughput), for which object kind (hot spots or control objects), and a
 * description that may hold several values separated by semicolons. Two private enums pair each
 * combo label with the agent-side ProbeObjectType or ProbeValueType. load and save move these
 * values between the widgets and the action's TrackingInfo, and a listener on the object combo
 * narrows the value choices for hot spots.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.SelectionComboBox;
import com.welneria.framework.gui.text.PlainTextField;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.triggers.actions.ProbeAction;
import com.zendeno.backend.triggers.actions.TrackingAction;
import com.zendeno.frontend.FrontendMessages;

import java.util.EnumSet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings({"ALL"})
public class TrackingPanel extends ProbeComboPanel {
    private SelectionComboBox<ObjectType> objectTypeCombo;
    private SelectionComboBox<ValueType> valueTypeCombo;
    private JTextField descriptionField;
    private JCheckBox multipleValuesBox;

    // Maps combo entries to ProbeObjectType; toString supplies the localized label shown in the
    // combo.
    private enum ObjectType {
        HOT_SPOTS(FrontendMessages.getMessage("object.type.selection.hot.spots"), ProbeObjectType.HOTSPOT),
        CONTROL_OBJECTS(FrontendMessages.getMessage("object.type.selection.control.objects"),
                        ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);


        private String label;
        private ProbeObjectType objectType;

        /**
         * Linear search over the constants; a type with no matching constant gives null, which
         * load then passes on to the combo.
         */
        static ObjectType fromObjectType(ProbeObjectType type) {
            for (ObjectType b : values()) {
                if (b.getObjectType() == type) {
                    return b;
                }
            }
            return null;
        }


        ObjectType(String label, ProbeObjectType type) {
            this.label = label;
            objectType = type;
        }

        public ProbeObjectType getObjectType() {
            return objectType;
        }

        public String toString() {
            return label;
        }
    }

    // Maps combo entries to ProbeValueType; COUNTS corresponds to ProbeValueType.COUNT.
    private enum ValueType {
        TIMES(FrontendMessages.getMessage("value.type.selection.times"), ProbeValueType.TIMES),
        COUNTS(FrontendMessages.getMessage("value.type.selection.counts"), ProbeValueType.COUNT),
        THROUGHPUT(FrontendMessages.getMessage("value.type.selection.throughput"), ProbeValueType.THROUGHPUT);

        private String label;
        private ProbeValueType valueType;

        /**
         * Same lookup as ObjectType.fromObjectType, returning null for an unmapped value type.
         */
        static ValueType fromValueType(ProbeValueType type) {
            for (ValueType b : values()) {
                if (b.getValueType() == type) {
                    return b;
                }
            }
            return null;
        }


        ValueType(String label, ProbeValueType type) {
            this.label = label;
            valueType = type;
        }

        public ProbeValueType getValueType() {
            return valueType;
        }

        public String toString() {
            return label;
        }
    }

    public TrackingPanel(ActionTableModel model) {
        super(model);
    }

    @Override
    protected EnumSet<ProbeType> getAllowedProbes() {
        return ProbeType.standardProbes;
    }

    @Override
    protected void init() {
        super.init();
        valueTypeCombo = registerComponent(new SelectionComboBox<ValueType>(ValueType.values()));
        objectTypeCombo = registerComponent(new SelectionComboBox<ObjectType>(ObjectType.values()));
        descriptionField = registerComponent(new PlainTextField());
        multipleValuesBox = registerComponent(new JCheckBox(FrontendMessages.getMessage("multiple.values.delimited.by.semicolons.checkbox")));

        // Runs once after both combos exist, so the value list matches the initial object type
        // before bindListeners attaches the listener.
        updateValueTypes();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        // Every change of object type rebuilds the value-type list through updateValueTypes.
        objectTypeCombo.addSelectionListener(e -> updateValueTypes());
    }

    @Override
    @SuppressWarnings({"SuspiciousNameCombination"})
    protected JComponent createPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", ""));
        registerComponent(p);

        p.add(registerComponent(new JLabel(FrontendMessages.getMessage("probe.label"))));
        p.add(getTypeCombo());
        p.add(registerComponent(new JLabel(FrontendMessages.getMessage("track.label"))));
        // split puts the value combo, the "of" label and the object combo in one cell, and wrap
        // ends that row.
        p.add(valueTypeCombo, "split");
        p.add(registerComponent(new JLabel(FrontendMessages.getMessage("of.label"))));
        p.add(objectTypeCombo, "wrap");
        p.add(registerComponent(new JLabel(FrontendMessages.getMessage("description.label"))));
        p.add(descriptionField, "growx");
        // skip leaves the label column empty so the checkbox sits under the description field.
        p.add(multipleValuesBox, "skip");

        return p;
    }

    @Override
    protected void load() {
        super.load();
        TrackingAction trackingInfo = getTrackingInfo();
        TrackingInfo info = trackingInfo.getInfo();
        valueTypeCombo.setSelectedValue(ValueType.fromValueType(info.getValueType()));
        objectTypeCombo.setSelectedValue(ObjectType.fromObjectType(info.getObjectType()));

        String[] descriptions = info.getDescriptions();
        descriptionField.setText(joinDescriptions(descriptions));
        // The box is checked only when two or more descriptions are stored; a single description
        // or none leaves it clear.
        multipleValuesBox.setSelected(descriptions != null && descriptions.length > 1);
    }

    // Joins with ";" and no spaces, so {"a", "b"} gives "a;b"; a null array gives an empty string.
    private String joinDescriptions(String[] descriptions) {
        if (descriptions == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < descriptions.length; i++) {
            String s = descriptions[i];

            if (i > 0) {
                b.append(";");
            }
            b.append(s);
        }
        return b.toString();
    }

    @Override
    protected void save() {
        super.save();
        TrackingAction trackingInfo = getTrackingInfo();
        TrackingInfo info = trackingInfo.getInfo();
        // Both combos must have a selection here, because getSelectedValue is dereferenced
        // directly.
        info.setObjectType(objectTypeCombo.getSelectedValue().getObjectType());
        info.setValueType(valueTypeCombo.getSelectedValue().getValueType());
        String text = descriptionField.getText().trim();
        if (multipleValuesBox.isSelected()) {
            // String.split drops trailing empty pieces, so "a;b;;" saves {"a", "b"}, while an
            // empty text saves {""}, which has one element and so reloads with the box cleared.
            info.setDescriptions(text.split(";"));
        } else {
            // With the box unchecked, the whole trimmed text is one description even if it
            // contains semicolons.
            info.setDescriptions(new String[] {text});
        }
    }

    // Calls super.getProbeModel explicitly because getProbeModel below is overridden to call this
    // method; going through the override would recurse without end.
    protected TrackingAction getTrackingInfo() {
        return (TrackingAction) super.getProbeModel();
    }

    private void updateValueTypes() {
        ObjectType objectType = objectTypeCombo.getSelectedValue();
        // Hot spots offer only TIMES and COUNTS; any other object type offers all three value
        // types, including THROUGHPUT.
        if (objectType == ObjectType.HOT_SPOTS) {
            valueTypeCombo.setValues(EnumSet.of(ValueType.TIMES, ValueType.COUNTS));
        } else {
            valueTypeCombo.setValues(ValueType.values());
        }
    }

    @Override
    protected ProbeAction getProbeModel() {
        return getTrackingInfo();
    }
}
