/*
 * Edits a TriggerHeapdumpCommand through three check boxes, loading their states from the command
 * and writing them back on commit.
 */
package com.zendeno.frontend.settings.editor.panel;

import com.zendeno.frontend.settings.action.TriggerHeapdumpCommand;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ObjectTrackingPanel extends BaseActionPanel
{
	/**
	 * Maps to the command's full-GC flag.
	 */
	private JCheckBox removeUnreferencedBox;
	/**
	 * Maps to the only-recorded-objects flag.
	 */
	private JCheckBox selectRecordedBox;
	/**
	 * Maps to the record-primitive-data flag.
	 */
	private JCheckBox recordPrimitivesBox;

	public ObjectTrackingPanel(ActionsMenu controller)
	{
		super(controller);
	}

	public void commit()
	{
		TriggerHeapdumpCommand config = getConfig();

		// Each box writes exactly one flag, and updateRenderer reads the same three flags back, so
		// both methods must change together when a box is added.
		config.setFullGc(removeUnreferencedBox.isSelected());
		config.setOnlyRecordedObjects(selectRecordedBox.isSelected());
		config.setRecordPrimitiveData(recordPrimitivesBox.isSelected());

		super.commit();
	}

	protected void updateRenderer()
	{
		super.updateRenderer();

		TriggerHeapdumpCommand config = getConfig();

		removeUnreferencedBox.setSelected(config.isFullGc());
		selectRecordedBox.setSelected(config.isOnlyRecordedObjects());
		recordPrimitivesBox.setSelected(config.isRecordPrimitiveData());
	}

	private TriggerHeapdumpCommand getConfig()
	{
		return (TriggerHeapdumpCommand)getValue();
	}

	protected void createRenderer()
	{
		super.createRenderer();

		removeUnreferencedBox = new JCheckBox("Remove unreferenced and weakly referenced objects");
		selectRecordedBox = new JCheckBox("Select recorded objects only");
		recordPrimitivesBox = new JCheckBox("Record primitive data");

		styleComponent(removeUnreferencedBox);
		styleComponent(selectRecordedBox);
		styleComponent(recordPrimitivesBox);
	}

	protected JComponent getCenterComponent()
	{
		// One column with no vertical gap between the three rows, so the boxes stack tightly.
		JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[]", "[]0[]0[]"));

		styleComponent(result);

		result.add(removeUnreferencedBox);

		result.add(selectRecordedBox);

		result.add(recordPrimitivesBox);

		return result;
	}
}
