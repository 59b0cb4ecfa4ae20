/*
 * Settings dialog for a tree view that adds an expansion-threshold section to the inherited
 * content panel. The checkbox enables or disables every component passed through
 * registerComponent. getThreshold reads the spinner only while the box is checked and returns 0
 * otherwise. The hint text names the metric according to the view's node formatter.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.BaseFrame;
import com.sylanex.ui.widgets.HintLabel;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.E.A.treeview.SettingsDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class ExpansionSettingsDialog extends SettingsDialog {
	/**
	 * Per mille of the parent's value, so 5 means half a percent.
	 */
	private static final int DEFAULT_THRESHOLD = 5;
	
	private JCheckBox useThresholdBox;
	private JSpinner thresholdSpinner;

	/**
	 * Components that the checkbox switches on and off together; the checkbox itself is not among
	 * them.
	 */
	private Set<JComponent> enableableComponents;

	public static ExpansionSettingsDialog create(AbstractTreeView view) {
		// The owner is assumed to be a BaseFrame or a BaseDialog; any other window type fails
		// the cast.
		Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, view);
		// The owner's window type chooses the constructor.
		if (parent instanceof BaseFrame)
			return new ExpansionSettingsDialog((BaseFrame) parent, view);
		else
			return new ExpansionSettingsDialog((BaseDialog) parent, view);
	}
	
	private ExpansionSettingsDialog(BaseDialog dialog, AbstractTreeView view) {
		super(dialog, view);
	}
	
	private ExpansionSettingsDialog(BaseFrame frame, AbstractTreeView view) {
		super(frame, view);
	}
	
	public int getThreshold() {
		// With the box checked and the spinner at 12 this returns 12. With it unchecked it returns
		// 0 whatever the spinner shows.
		return useThresholdBox.isSelected() ? ((Integer) thresholdSpinner.getValue()) : 0;
	}
	
	@Override
	protected void initComponents() {
		super.initComponents();
		// The set must exist before createExpansionPanel registers components into it.
		enableableComponents = new HashSet<JComponent>();
		useThresholdBox = new JCheckBox("Use expansion threshold", true);
		thresholdSpinner = createSpinner(4, 1, 1000, DEFAULT_THRESHOLD);
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		useThresholdBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only clicks update the state; the box starts checked, which matches the
				// components' initial enabled state.
				updateEnabledState();
			}
		});
	}

	private void updateEnabledState() {
		boolean enabled = useThresholdBox.isSelected();
		for (JComponent comp : enableableComponents)
			comp.setEnabled(enabled);
	}
	
	@Override
	protected JPanel createContentPanel() {
		JPanel panel = super.createContentPanel();
		panel.add(createExpansionPanel());
		return panel;
	}
	
	private JPanel createExpansionPanel() {
		JPanel panel = SwingLafUtils.createTitledPanel("Expansion Detail");
		panel.setLayout(new MigLayout("insets 0", "[][grow]", "[][][]"));
		panel.add(useThresholdBox, "spanx");
		panel.add(registerComponent(new JLabel("Threshold:")), "gapleft " + gapIndent);
		panel.add(registerComponent(thresholdSpinner), "split");
		panel.add(registerComponent(new JLabel(" per mille")), "wrap");
		String metric = getMetricName();
		panel.add(registerComponent(new HintLabel("Only nodes whose " + metric + " exceeds this fraction of the parent's node " + metric + " will be expanded")),
				"w 300, skip");
		return panel;
	}

	private JComponent registerComponent(JComponent comp) {
		enableableComponents.add(comp);
		return comp;
	}

	@Override
	protected AbstractTreeView getView() {
		return (AbstractTreeView) super.getView();
	}

	private String getMetricName() {
		// Other formatter values fall back to the neutral word "value".
		switch (getView().createNodeFormatter()) {
			case TIME:
				return "total time";
			case SIZE:
				return "total allocated memory";
			default:
				return "value";
		}
	}
}
