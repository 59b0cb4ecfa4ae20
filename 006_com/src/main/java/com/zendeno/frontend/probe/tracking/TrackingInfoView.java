/*
 * Edits the TrackingInfo of a TrackedConfig, adding value type, object type and descriptions to
 * the inherited probe selection. Choosing an object type calls updateValueOptions through a
 * TrackingTypeListener, which narrows the value types offered for hot spots. The view shows
 * descriptions joined by semicolons. On apply it splits the text on semicolons only when the
 * multiple-values box is ticked, and otherwise stores the text as a single description.
 */
package com.zendeno.frontend.probe.tracking;

import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.undo.UndoTextField;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.action.NamedAction;
import com.zendeno.action.TrackedConfig;

import java.util.EnumSet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class TrackingInfoView extends ProbeViewBase {
	private EnumComboBox objectTypeBox;
	private EnumComboBox valueTypeBox;
	private JTextField descriptionField;
	private JCheckBox multipleValuesBox;

	public TrackingInfoView(ActionEditor e) {
		super(e);
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		valueTypeBox = addComponent(new EnumComboBox(ValueTypeOption.values()));
		objectTypeBox = addComponent(new EnumComboBox(ObjectTypeOption.values()));
		descriptionField = addComponent(new UndoTextField());
		multipleValuesBox = addComponent(new JCheckBox("multiple values delimited by semicolons"));

		// Fills the value box to match the object box's initial selection, since no listener has
		// run yet at this point.
		updateValueOptions();
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		objectTypeBox.addSelectionListener(new TrackingTypeListener(this));
	}

	@Override
	protected JComponent createContent() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", ""));
		addComponent(panel);

		panel.add(addComponent(new JLabel("Probe:")));
		panel.add(getModel());

		panel.add(addComponent(new JLabel("Track:")));
		// "split" keeps the value box, the "of" label and the object box in one cell, and "wrap"
		// after the object box ends that row.
		panel.add(valueTypeBox, "split");

		panel.add(addComponent(new JLabel("of")));
		panel.add(objectTypeBox, "wrap");

		panel.add(addComponent(new JLabel("Description:")));
		panel.add(descriptionField, "growx");
		// "skip" leaves the label column empty, so the check box sits under the description field.
		panel.add(multipleValuesBox, "skip");
		return panel;
	}

	@Override
	protected void loadFromModel() {
		super.loadFromModel();

		TrackingInfo trackingInfo = getTrackingSettings().getTrackingInfo();
		valueTypeBox.setSelectedValue(ValueTypeOption.fromValueType(trackingInfo.getValueType()));
		objectTypeBox.setSelectedValue(ObjectTypeOption.fromObjectType(trackingInfo.getObjectType()));
		String[] descriptions = trackingInfo.getDescriptions();
		descriptionField.setText(joinDescriptions(descriptions));
		// Ticked only for more than one description: {"a","b"} shows "a;b" ticked, {"a"} shows "a"
		// unticked, and null shows "" unticked.
		multipleValuesBox.setSelected(descriptions != null && descriptions.length > 1);
	}

	/**
	 * Returns "" for null and puts ";" only between elements, so {"x","y","z"} becomes "x;y;z"
	 * with no trailing separator.
	 */
	private String joinDescriptions(String[] strings) {
		if (strings == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < strings.length; i++) {
			if (i > 0) {
				builder.append(";");
			}
			builder.append(strings[i]);
		}
		return builder.toString();
	}

	@Override
	public void applyChanges() {
		// The superclass runs first, so the probe name is stored before the tracking fields.
		super.applyChanges();
		TrackingInfo trackingInfo = getTrackingSettings().getTrackingInfo();
		trackingInfo.setObjectType(((ObjectTypeOption)objectTypeBox.getSelectedValue()).getObjectType());
		trackingInfo.setValueType(((ValueTypeOption)valueTypeBox.getSelectedValue()).getValueType());
		// Only the whole text is trimmed, and split drops trailing empty strings. For example, " a
		// ; b ;" becomes "a ; b ;" and then {"a ", " b "}, so the inner spaces are kept.
		String text = descriptionField.getText().trim();
		if (multipleValuesBox.isSelected()) {
			trackingInfo.setDescriptions(text.split(";"));
		}
		else {
			// Unticked, any semicolons stay inside the one description.
			trackingInfo.setDescriptions(new String[] { text });
		}
	}

	@Override
	protected NamedAction getProbeSettings() {
		return getTrackingSettings();
	}

	/**
	 * Calls the superclass version directly, because calling getProbeSettings here would loop back
	 * through the override.
	 */
	protected TrackedConfig getTrackingSettings() {
		return (TrackedConfig)super.getProbeSettings();
	}

	// hot spots can only be tracked by times and counts
	void updateValueOptions() {
		// EnumSet iterates in declaration order, so hot spots offer TIMES then COUNTS; any other
		// selection, including none, offers all three values.
		if (((ObjectTypeOption)objectTypeBox.getSelectedValue()) == ObjectTypeOption.HOT_SPOTS) {
			valueTypeBox.setItems(EnumSet.of(ValueTypeOption.TIMES, ValueTypeOption.COUNTS));
		}
		else {
			valueTypeBox.setItems(ValueTypeOption.values());
		}
	}
}
