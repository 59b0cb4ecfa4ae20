/*
 * Base class for the comparison wizard's pages. A page is tied to a comparison definition, either
 * its own or the wizard's current one. Validation may add a validator, which either runs at once
 * or is queued behind steps already pending so that the checks run in order. While queued steps
 * run, the page can disable its enabled inputs and report where its content sits. The wizard uses
 * that position to place the progress overlay.
 */
package com.zendeno.frontend.wizard;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.comparison.TreeContext;
import com.zendeno.frontend.wizard.WizardPage;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

abstract public class ComparisonPage extends WizardPage {
	private Box contentBox;
	private ComparisonType definition;

	protected ComparisonPage(ComparisonWizard wizard, String name) {
		super(wizard, name);
	}

	protected ComparisonPage(ComparisonType def, String name) {
		super(def.getWizard(), name);
		// When this constructor is not used, definition stays null and getDefinition falls back to
		// the wizard's current definition.
		definition = def;
	}

	public void onShow() {
	}

	@Override
	protected void onFinish() {
		getWizard().finish();
	}

	abstract public String getPageTitle();

	@Override
	protected Box createContentBox() {
		contentBox = super.createContentBox();
		return contentBox;
	}

	public Rectangle getContentBounds() {
		// Needs the content box to exist and to sit inside a root pane, so this may only be called
		// after the page has been built and shown.
		JRootPane rootPane = (JRootPane)SwingUtilities.getAncestorOfClass(JRootPane.class, contentBox);
		JComponent contentPane = (JComponent)rootPane.getContentPane();
		// The bounds are converted to content-pane coordinates; ComparisonWizard stores them and
		// places its progress panel just above this area.
		return SwingUtilities.convertRectangle(
			contentBox.getParent(),
			contentBox.getBounds(),
			contentPane
		);
	}

	@Override
	public boolean validatePage() {
		if (super.validatePage()) {
			ComparisonValidator step = createValidator();
			if (step != null) {
				ComparisonWizard wizard = getWizard();
				// If steps are queued or running, the validator joins the queue so it runs after
				// them. The page then passes for now, and a failure surfaces later from the
				// worker.
				if (wizard.hasPendingSteps() || wizard.isProcessing())
					wizard.enqueue(step);
				else if (!step.execute(wizard)) {
					step.showFailure(wizard);
					return false;
				}
			}
			return true;
		}
		return false;
	}

	protected ComparisonValidator createValidator() {
		return null;
	}

	protected ComparisonWizard getWizard() {
		return (ComparisonWizard)getParentWizard();
	}

	protected TreeContext getMainWindow() {
		return getWizard().getMainWindow();
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		pagePanel.setEnabled(true);
	}

	protected void activate() {
		getParentWizard().showStep(getName());
	}

	protected ComparisonType getDefinition() {
		// A definition given at construction always wins over the wizard's current one.
		return definition != null? definition : getWizard().getDefinition();
	}

	public void disableInputs(List<JComponent> disabledComponents) {
		disableInputsIn(this, disabledComponents);
	}

	private void disableInputsIn(JComponent root, List<JComponent> disabledComponents) {
		Component comp[] = root.getComponents();
		for (int i = 0; i < comp.length; i++) {
			if (!(comp[i] instanceof JComponent))
				continue;
			JComponent c = (JComponent)comp[i];
			// Only inputs that are currently enabled are disabled and recorded, so re-enabling
			// later restores just these and leaves inputs that were already disabled alone. Input
			// components are not searched for children; any other component is searched
			// recursively.
			if (isInputComponent(c) && c.isEnabled()) {
				c.setEnabled(false);
				disabledComponents.add(c);
			} else {
				disableInputsIn(c, disabledComponents);
			}
		}
	}

	protected boolean isInputComponent(JComponent c) {
		return c instanceof JTextField ||
		       c instanceof JButton ||
		       c instanceof JRadioButton ||
		       c instanceof JComboBox ||
		       c instanceof ComparisonInput;
	}

	protected boolean isRestricted() {
		return FrontendApplication.getInstance().isRestricted();
	}
}
