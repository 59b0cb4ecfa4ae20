/*
 * Edits a TrackedObjectAction: which probe to track, whether to track times, counts or throughput,
 * of hot spots or control objects, and a description that may hold several semicolon-separated
 * values. The two private enums each pair a localized label with the agent's ProbeObjectType or
 * ProbeValueType and map back from those types. initRenderer builds the widgets and addListeners
 * narrows the value choices whenever the object type changes. ensureBuilt loads the tracking info
 * into the widgets and updateColors writes it back. getNamedAction is overridden to return the
 * same object as getProbeModel.
 */
package com.zendeno.frontend.probesettings;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.undo.BasePanel;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;
import com.zendeno.probe.action.NamedAction;
import com.zendeno.probe.action.TrackedObjectAction;

import java.util.EnumSet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class ProbeTrackingPanel extends TypedActionPanel {

    private EnumComboPanel<ObjectTypeChoice> objectTypeBox;
    private EnumComboPanel<ValueTypeChoice> valueTypeBox;
    private JTextField descriptionField;
    private JCheckBox multipleValuesBox;

    public ProbeTrackingPanel( ActionTableModel actionTableModel ) {
        super(actionTableModel);
    }

    @Override
    protected EnumSet<Probe2> getTypes() {
        return Probe2.nonCustomProbes;
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        valueTypeBox = prepareComponent(new EnumComboPanel<ValueTypeChoice>(ValueTypeChoice.values()));
        objectTypeBox = prepareComponent(new EnumComboPanel<ObjectTypeChoice>(ObjectTypeChoice.values()));
        descriptionField = prepareComponent(new BasePanel());
        multipleValuesBox = prepareComponent(new JCheckBox(FrontendMessages.getMessage(
                "multiple.values.delimited.by.semicolons.checkbox")));
        // Called only after both combos exist, because it reads objectTypeBox and rewrites
        // valueTypeBox.
        updateValueTypeChoices();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Each change of the object type resets the allowed value types; for example, choosing hot
        // spots leaves only times and counts.
        objectTypeBox.addSelectionListener(( e ) -> updateValueTypeChoices());
    }

    @Override
    protected JComponent createContent() {
        JPanel mainPanel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", ""));
        prepareComponent(mainPanel);
        mainPanel.add(prepareComponent(new JLabel(FrontendMessages.getMessage("probe.label"))));
        mainPanel.add(getTypeCombo());
        mainPanel.add(prepareComponent(new JLabel(FrontendMessages.getMessage("track.label"))));
        mainPanel.add(valueTypeBox, "split");
        mainPanel.add(prepareComponent(new JLabel(FrontendMessages.getMessage("of.label"))));
        mainPanel.add(objectTypeBox, "wrap");
        mainPanel.add(prepareComponent(new JLabel(FrontendMessages.getMessage("description.label"))));
        mainPanel.add(descriptionField, "growx");
        mainPanel.add(multipleValuesBox, "skip");
        return mainPanel;
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        TrackingInfo trackingInfo = getProbeModel().getTrackingInfo();
        // fromProbeValueType and fromProbeObjectType return null for a type with no matching
        // choice, and that null is passed to setSelectedValue unchanged.
        valueTypeBox.setSelectedValue(ValueTypeChoice.fromProbeValueType(trackingInfo.getValueType()));
        objectTypeBox.setSelectedValue(ObjectTypeChoice.fromProbeObjectType(trackingInfo.getObjectType()));
        String[] descriptions = trackingInfo.getDescriptions();
        descriptionField.setText(joinDescriptions(descriptions));
        // The box is checked only for two or more descriptions; a single description, an empty
        // array or null leaves it unchecked.
        multipleValuesBox.setSelected(descriptions != null && descriptions.length > 1);
    }

    /**
     * Joins with semicolons, the inverse of the split in updateColors: {"a", "b"} gives "a;b",
     * while an empty array or null gives "".
     */
    private String joinDescriptions( String[] descriptions ) {
        if (descriptions == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < descriptions.length; i++) {
            if (i > 0) {
                builder.append(";");
            }
            builder.append(descriptions[i]);
        }
        return builder.toString();
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        TrackingInfo trackingInfo = getProbeModel().getTrackingInfo();
        trackingInfo.setObjectType(objectTypeBox.getSelectedValue().getProbeObjectType());
        trackingInfo.setValueType(valueTypeBox.getSelectedValue().getProbeValueType());
        // Trimming removes only the outer whitespace; the parts between semicolons keep theirs.
        String rawDescription = descriptionField.getText().trim();
        if (multipleValuesBox.isSelected()) {
            // String.split drops trailing empty parts, so "a;b;" becomes {"a", "b"}, while an
            // empty field becomes {""}, a single empty description.
            trackingInfo.setDescriptions(rawDescription.split(";"));
        } else {
            // With the box unchecked, the whole text is one description even if it contains
            // semicolons; reloading it shows the same text with the box unchecked.
            trackingInfo.setDescriptions(new String[]{ rawDescription });
        }
    }

    protected TrackedObjectAction getProbeModel() {
        // The cast requires the named action to be a TrackedObjectAction.
        return (TrackedObjectAction) super.getNamedAction();
    }

    private void updateValueTypeChoices() {
        ObjectTypeChoice objectType = objectTypeBox.getSelectedValue();
        // hot spots only offer times and counts
        if (objectType == ObjectTypeChoice.HOT_SPOTS) {
            valueTypeBox.setValues(EnumSet.of(ValueTypeChoice.TIMES, ValueTypeChoice.COUNTS));
        } else {
            // Every other object type gets all three value types back.
            valueTypeBox.setValues(ValueTypeChoice.values());
        }
    }

    @Override
    protected NamedAction getNamedAction() {
        return getProbeModel();
    }

    private enum ObjectTypeChoice {

        /**
         * Labels are looked up once, when the enum is first initialized.
         */
        HOT_SPOTS(FrontendMessages.getMessage("object.type.selection.hot.spots"), ProbeObjectType.HOTSPOT),
        CONTROL_OBJECTS(FrontendMessages.getMessage("object.type.selection.control.objects"),
                ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);

        /**
         * Linear search over the constants; returns null when no constant carries the given type,
         * which includes a null argument.
         */
        static ObjectTypeChoice fromProbeObjectType( ProbeObjectType probeObjectType ) {
            for (ObjectTypeChoice choice : values()) {
                if (choice.getProbeObjectType() == probeObjectType) {
                    return choice;
                }
            }
            return null;
        }

        private final String label;
        private final ProbeObjectType probeObjectType;

        ObjectTypeChoice( String label, ProbeObjectType probeObjectType ) {
            this.label = label;
            this.probeObjectType = probeObjectType;
        }

        public ProbeObjectType getProbeObjectType() {
            return probeObjectType;
        }

        @Override
        public String toString() {
            return label;
        }

    }

    private enum ValueTypeChoice {

        TIMES(FrontendMessages.getMessage("value.type.selection.times"), ProbeValueType.TIMES),
        COUNTS(FrontendMessages.getMessage("value.type.selection.counts"), ProbeValueType.COUNT),
        THROUGHPUT(FrontendMessages.getMessage("value.type.selection.throughput"), ProbeValueType.THROUGHPUT);

        /**
         * Same lookup as for object types: COUNTS maps to ProbeValueType.COUNT, and an unmatched
         * type gives null.
         */
        static ValueTypeChoice fromProbeValueType( ProbeValueType probeValueType ) {
            for (ValueTypeChoice choice : values()) {
                if (choice.getProbeValueType() == probeValueType) {
                    return choice;
                }
            }
            return null;
        }

        private final String label;
        private final ProbeValueType probeValueType;

        ValueTypeChoice( String label, ProbeValueType probeValueType ) {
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
