/*
 * Detail panel for probe actions that sets what a probe tracks: the probe, a value type, an object
 * type and one or more descriptions. update fills the widgets from the action's TrackingInfo, and
 * reset writes them back. Descriptions are stored as an array but edited as one semicolon-joined
 * text. The value-type choices depend on the object type and are narrowed whenever the object-type
 * selection changes.
 */
package com.zendeno.frontend.probes.settings;

import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.action.ProbeAction;
import com.sylanex.gui.widgets.EnumCombo;
import com.sylanex.gui.widgets.text.HintTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class TrackingPanel extends ProbeSelectionPanel {
    private EnumCombo<ObjectTypeChoice> objectTypeCombo;
    private EnumCombo<ValueTypeChoice> valueTypeCombo;
    private JTextField descriptionField;
    private JCheckBox multipleValuesBox;

    public TrackingPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // Both combos must exist before updateValueChoices below, which reads the object combo and
        // restricts the value combo.
        valueTypeCombo = styleComponent(new EnumCombo<ValueTypeChoice>(ValueTypeChoice.values()));
        objectTypeCombo = styleComponent(new EnumCombo<ObjectTypeChoice>(ObjectTypeChoice.values()));
        descriptionField = styleTextField(new HintTextField());
        multipleValuesBox = styleComponent(new JCheckBox("multiple values delimited by semicolons"));

        updateValueChoices();
    }

    @Override
    protected void installFocusHandler() {
        super.installFocusHandler();
        // Re-applies the value-choice rule each time another object type is selected.
        objectTypeCombo.addSelectionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TrackingPanel.this.updateValueChoices();
            }
        });
    }

    @Override
    protected JComponent createBody() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", ""));
        styleComponent(panel);

        panel.add(styleComponent(new JLabel("Probe:")));
        panel.add(getProbeCombo());
        panel.add(styleComponent(new JLabel("Track:")));
        // split keeps the value combo, the word "of" and the object combo in one cell, and wrap
        // ends that row.
        panel.add(valueTypeCombo, "split");
        panel.add(styleComponent(new JLabel("of")));
        panel.add(objectTypeCombo, "wrap");
        panel.add(styleComponent(new JLabel("Description:")));
        panel.add(descriptionField, "growx");
        // skip leaves the label column empty, so the checkbox lines up under the description
        // field.
        panel.add(multipleValuesBox, "skip");
        return panel;
    }

    @Override
    protected void update() {
        super.update();
        TrackingInfo settings = getSettings().getTrackingInfo();

        valueTypeCombo.setSelected(ValueTypeChoice.fromValueType(settings.getValueType()));
        objectTypeCombo.setSelected(ObjectTypeChoice.fromObjectType(settings.getObjectType()));

        String[] descriptions = settings.getDescriptions();
        descriptionField.setText(joinDescriptions(descriptions));
        // The box is checked only for two or more descriptions; a single description or null
        // leaves it cleared.
        multipleValuesBox.setSelected(descriptions != null && descriptions.length > 1);
    }

    /**
     * Puts ; between items, so {"a", "b"} gives "a;b", and null gives an empty field.
     */
    private String joinDescriptions(String[] descriptions) {
        if (descriptions == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < descriptions.length; i++) {
            String description = descriptions[i];
            if (i > 0) {
                buffer.append(";");
            }
            buffer.append(description);
        }
        return buffer.toString();
    }

    @Override
    public void reset() {
        super.reset();
        TrackingInfo settings = getSettings().getTrackingInfo();
        settings.setObjectType(objectTypeCombo.getSelected().getObjectType());
        settings.setValueType(valueTypeCombo.getSelected().getValueType());
        // Only the whole text is trimmed, so spaces around each ; stay in the split parts.
        String description = descriptionField.getText().trim();
        if (multipleValuesBox.isSelected()) {
            // String.split drops trailing empty parts, so "a;b;" becomes {"a", "b"}, while "a;;b"
            // keeps an empty middle entry.
            settings.setDescriptions(description.split(";"));
        } else {
            // When the box is unchecked, the text is stored as one description even if it contains
            // ;, so "a;b" stays {"a;b"}.
            settings.setDescriptions(new String[]{description});
        }
    }

    @Override
    protected ProbeAction getSettings() {
        // Narrows the base settings to ProbeAction so getTrackingInfo is available; any other
        // settings type fails with ClassCastException.
        return (ProbeAction) super.getSettings();
    }

    // hot spots can only be tracked by times or counts
    private void updateValueChoices() {
        ObjectTypeChoice oC = objectTypeCombo.getSelected();
        if (oC == ObjectTypeChoice.HOT_SPOTS) {
            valueTypeCombo.restrictTo(EnumSet.of(ValueTypeChoice.TIMES, ValueTypeChoice.COUNTS));
        } else {
            // Any other object type offers all three value types again.
            valueTypeCombo.setChoices(ValueTypeChoice.values());
        }
    }

    /**
     * Pairs each value choice with its ProbeValueType and display label; fromValueType returns
     * null when no choice matches.
     */
    private enum ValueTypeChoice {
        TIMES              ("Times", ProbeValueType.TIMES),
        COUNTS             ("Counts", ProbeValueType.COUNT),
        THROUGHPUT         ("Throughput", ProbeValueType.THROUGHPUT);

        static ValueTypeChoice fromValueType(ProbeValueType valueType) {
            for (ValueTypeChoice choice : ValueTypeChoice.values()) {
                if (choice.getValueType() == valueType) {
                    return choice;
                }
            }
            return null;
        }

        private String label;
        private ProbeValueType valueType;

        ValueTypeChoice(String label, ProbeValueType valueType) {
            this.label = label;
            this.valueType = valueType;
        }

        public ProbeValueType getValueType() {
            return valueType;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Pairs each object choice with its ProbeObjectType and display label; fromObjectType returns
     * null for object types without a choice.
     */
    private enum ObjectTypeChoice {
        HOT_SPOTS               ("Hot spots", ProbeObjectType.HOTSPOT),
        CONTROL_OBJECTS         ("Control objects", ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION);

        static ObjectTypeChoice fromObjectType(ProbeObjectType objectType) {
            for (ObjectTypeChoice choice : ObjectTypeChoice.values()) {
                if (choice.getObjectType() == objectType) {
                    return choice;
                }
            }
            return null;
        }

        private String label;
        private ProbeObjectType objectType;

        ObjectTypeChoice(String label, ProbeObjectType objectType) {
            this.label = label;
            this.objectType = objectType;
        }

        public ProbeObjectType getObjectType() {
            return objectType;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
