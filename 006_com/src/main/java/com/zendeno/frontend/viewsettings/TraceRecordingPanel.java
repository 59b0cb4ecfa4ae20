/*
 * Holds a styled panel with two trace-recording options: a spinner for the maximum number of
 * recorded call traces and a checkbox for recording calls into filtered classes. Callers read and
 * write them through the getter and setter pairs. The styling flag and the target component are
 * fixed in the constructor and reported to StyledPanel through isStyled and getTargetComponent.
 * initFields must run before buildLayout, which adds the fields it creates.
 */
package com.zendeno.frontend.viewsettings;

import com.welneria.framework.gui.listedit.panels.StyledPanel;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class TraceRecordingPanel extends StyledPanel
{
	private JComponent contentComponent;
	private boolean enabled;
		
	private JSpinner maxTracesSpinner;
	private JCheckBox recordFilteredBox;
	
	public TraceRecordingPanel(JComponent contentComponent, boolean enabled)
	{
		this.contentComponent = contentComponent;
		this.enabled = enabled;
		initFields();
		buildLayout();
	}
	
	@Override
	protected boolean isStyled()
	{
		return enabled;
	}
	
	@Override
	protected JComponent getTargetComponent()
	{
		return contentComponent;
	}

	public int getMaxTraces()
	{
		// The cast holds because the model starts with an Integer and setMaxTraces boxes an int.
		return ((Integer) maxTracesSpinner.getValue()).intValue();
	}

	public void setMaxTraces(int maxTraces)
	{
		maxTracesSpinner.setValue(maxTraces);
	}

	public boolean isRecordFiltered()
	{
		return recordFilteredBox.isSelected();
	}

	public void setRecordFiltered(boolean recordFiltered)
	{
		recordFilteredBox.setSelected(recordFiltered);
	}

	private void initFields()
	{
		maxTracesSpinner = createTraceSpinner();
		styleComponent(maxTracesSpinner);
		recordFilteredBox = new JCheckBox("Record calls into filtered classes");
		styleComponent(recordFilteredBox);
	}

	private void buildLayout()
	{
		styleComponent(this);
		// Two columns with the second growing, and an unrelated-size gap between the two rows. The
		// label and spinner share the first row, and the checkbox spans both columns below.
		setLayout(new MigLayout("insets 0", "[][grow]", "[]unrel[]"));
		add(styleComponent(new JLabel("Maximum number of recorded call traces:")));
		add(maxTracesSpinner, "wrap");
		add(recordFilteredBox, "spanx");
	}

	private JSpinner createTraceSpinner()
	{
		// A default SpinnerNumberModel starts at 0 with no bounds; here the minimum is raised to
		// 0, but no maximum is set, and each arrow click moves by 10000. The editor's text field
		// is sized to seven columns.
		SpinnerNumberModel model = new SpinnerNumberModel();
		model.setMinimum(0);
		model.setStepSize(10000);
		JSpinner spinner = new JSpinner(model);
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(7);
		return spinner;
	}
}
