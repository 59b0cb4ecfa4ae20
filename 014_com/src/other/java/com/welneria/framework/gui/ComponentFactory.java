/*
 * Static helpers that build MigLayout panels, labelled rows and number spinners. All row helpers
 * go through addSplitRow. The panel helpers differ only in the container they get from GuiUtil and
 * the layout they install on it. All spinner helpers end in configureSpinner.
 */
package com.welneria.framework.gui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class ComponentFactory {
	public static void addAlignedRow(JComponent comp, JPanel target, String label) {
		addSplitRow(comp, "sgx alignedComponents", target, label);
	}
	public static void addRow(JComponent comp, JPanel target, String label) {
		addSplitRow(comp, null, target, label);
	}
	
	public static void addSplitRow(JComponent comp, String constraints, JPanel target, String label) {
		String firstConstraint = "split 2";
		if(constraints != null && !constraints.isEmpty()) {
			firstConstraint += ", " + constraints;
		}
		// split 2 puts this component and the labelled ComponentGroup added next into one cell;
		// extra constraints, such as the sgx size group from addAlignedRow, are appended after a
		// comma.
		target.add(comp, firstConstraint);
		target.add(GuiUtil.bindVisible(new ComponentGroup(label, new JComponent[]{comp}), comp));
	}
	
	public static JPanel createVerticalPanel(String borderName) {
		return createOrientedPanel(borderName, LayoutOrientation.VERTICAL);
	}
	
	public static JPanel createPanel(String borderName) {
		return createWrapPanel(borderName, (String)null);
	}
	
	public static JPanel createWrapPanel(String borderName, String columnFormat) {
		JPanel panel = GuiUtil.createTitledPanel(borderName, columnFormat);
		// The layout set here replaces the one on the panel from createTitledPanel: a single
		// growing column that wraps after every component.
		panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
		return panel;
	}
	
	public static JPanel createNoWrapPanel(String borderName, String columnFormat) {
		JPanel panel = GuiUtil.createTitledPanel(borderName, columnFormat);
		panel.setLayout(new MigLayout("insets 0"));
		return panel;
	}
	
	public static JPanel createHorizontalPanel(String borderName) {
		return createOrientedPanel(borderName, LayoutOrientation.HORIZONTAL);
	}
	
	public static JPanel createOrientedPanel(String borderName, LayoutOrientation orientation) {
		JPanel panel = GuiUtil.createBorderPanel(borderName);
		panel.setLayout(orientation.createLayout());
		return panel;
	}
	
	public static JSpinner createSpinner(int columns, int stepSize, String name) {
		SpinnerNumberModel model = new SpinnerNumberModel();
		return configureSpinner(columns, stepSize, name, model);
	}
	
	public static JSpinner configureSpinner(int columns, int stepSize, String name, SpinnerNumberModel model) {
		// The model's minimum becomes 1. The editor cast holds because a number model gets a
		// NumberEditor, which is a DefaultEditor subclass.
		model.setMinimum(1);
		model.setStepSize(stepSize);
		
		JSpinner spinner = new JSpinner(model);
		spinner.setName(name);
		((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setColumns(columns);
		
		return spinner;
	}
	
	public static JSpinner createPowerOfTwoSpinner(final int exp, String name) {
		SpinnerNumberModel model = new SpinnerNumberModel() {
			{
				// The maximum is 2^exp - 1, for example 15 when exp is 4.
				setMaximum((int)Math.round(Math.pow(2.0, exp)) - 1);
			}
			boolean adjusting;
			
			public Object getNextValue() {
				setStepSize(computeStep(0, 1));
				return super.getNextValue();
			}
			public Object getPreviousValue() {
				setStepSize(computeStep(-1, -1));
				return super.getPreviousValue();
			}
			
			// Each arrow press recomputes the step from the current value before delegating; a
			// nested setStepSize made while one is running is dropped.
			public void setStepSize(Number step) {
				if(!adjusting) {
					adjusting = true;
					try {
						super.setStepSize(step);
					} finally {
						adjusting = false;
					}
				}
			}
			
			// step that moves the value to the next or previous power of two
			private double computeStep(int expAdd, int startMult) {
				int value = (Integer)getValue();
				int max = (Integer)getMaximum();
				// The maximum is treated as the power of two above it. With max 15: next from 4
				// gives step 4, reaching 8; next from 8 gives step 8, one past max, cut to 7 to
				// reach 15; previous from 15 uses value 16 and step 8, cut to 7, going back to 8.
				if(value == max) value++;
				int prev = (int)Math.floor(Math.log(value) / Math.log(2));
				int prevVal = (int)Math.pow(2, prev);
				double step = Math.pow(2, prev + expAdd) + startMult * (prevVal - value);
				
				if((startMult == 1 && value + step == max + 1) || (startMult == -1 && value == max + 1)) {
					step--;
				}
				return step;
			}
		};
		
		// Seven editor columns and a starting step of 1; the step is recomputed on every arrow
		// press.
		return configureSpinner(7, 1, name, model);
	}
}
