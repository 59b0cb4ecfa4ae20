/*
 * A dialog that asks how many levels of a tree view to expand. forOwner finds the window enclosing
 * the view and picks the matching constructor. Both constructors store the view before building
 * the dialog, so depthSpinner exists once construction returns. The spinner accepts 1 to 9999 in
 * steps of 10 and starts at 20. getExpandDepth reads its current value, and the subtitle comes
 * from the tree view.
 */
package com.zendeno.frontend.E.A.treeview;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.AbstractDialog;

import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class SettingsDialog extends AbstractDialog {

	private static final int DEFAULT_DEPTH = 20;
	
	private JSpinner depthSpinner;
	private TreeViewBase owner;

	public static SettingsDialog forOwner(TreeViewBase<?> owner) {
		// The view must sit inside a BaseFrame or a BaseDialog. Any other owner window fails the
		// cast below.
		Window dialogOwner = (Window) SwingUtilities.getAncestorOfClass(Window.class, owner);
		
		if (dialogOwner instanceof BaseFrame) {
			return new SettingsDialog((BaseFrame) dialogOwner, owner);
		} else {
			return new SettingsDialog((BaseDialog) dialogOwner, owner);
		}
		
	}
	
	protected SettingsDialog(BaseDialog owner, TreeViewBase treeViewBase) {
		super(owner);
		initOwner(treeViewBase);
	}

	protected SettingsDialog(BaseFrame owner, TreeViewBase treeViewBase) {
		super(owner);
		initOwner(treeViewBase);
	}

	/**
	 * owner is assigned before initDialog, so overrides reached from initDialog that read owner do
	 * not see null.
	 */
	private void initOwner(TreeViewBase owner) {
		this.owner = owner;
		initDialog();
	}

	public int getExpandDepth() {
		// The cast holds because the model was built only from int values, so it stores Integers.
		return (Integer) depthSpinner.getValue();
	}

	protected TreeViewBase getTreeView() {
		return owner;
	}
	
	@Override
	protected String getSubtitle() {
		return owner.getSubtitle();
	}

	@Override
	protected String getDialogTitle() {
		return "Expansion Parameters";
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		
		// Uses four text columns, step 10, maximum 9999 and a start of DEFAULT_DEPTH. The minimum
		// of 1 is fixed in createSpinner.
		depthSpinner = createSpinner(4, 10, 9999, DEFAULT_DEPTH);
	}

	@Override
	protected JPanel createContent() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
		
		panel.add(createDepthPanel(), "wmin 250");
		
		return panel;
	}

	private JPanel createDepthPanel() {
		JPanel depthPanel = SwingLafUtils.createTitledPanel("Expansion Depth");
		
		depthPanel.setLayout(new MigLayout("insets 0", "[][]", "[]"));
		
		depthPanel.add(new JLabel("Expand levels:"));
		depthPanel.add(depthSpinner);
		
		return depthPanel;
	}

	protected JSpinner createSpinner(int textColumns, int stepSize, int maxValue, int defaultValue) {
		final SpinnerNumberModel spm = new SpinnerNumberModel();
		// From the default of 20, one step down reaches 10. A further step would give 0, below the
		// minimum, so the spinner stays at 10, though values from 1 to 9 can still be typed.
		spm.setMinimum(1);
		spm.setMaximum(maxValue);
		spm.setStepSize(stepSize);
		spm.setValue(defaultValue);
		
		JSpinner spinner = new JSpinner(spm);
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(textColumns);
		
		return spinner;
	}	

	@Override
	protected int getDefaultWidth() {
		return -1;
	}
	
	@Override
	protected int getDefaultHeight() {
		return -1;
	}
}
