package com.welneria.ssh.ui;

import com.welneria.framework.gui.Messages2;

/**
 * The page used by dialog wizard pages.
 */
public abstract class AbstractWizardPage extends AbstractTunnelPage {
	/**
	 * Creates a new wizard page.
	 * 
	 * @param wizard
	 *            the context.
	 * @param title
	 *            the title of the page.
	 */
	protected AbstractWizardPage(SshTunnelWizard wizard, String title) {
		super(wizard, title);
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		// Next starts disabled and the finish button is labelled as OK.
		nextButton.setEnabled(false);
		finishButton.setText(Messages2.getString("ok.action"));
	}

	@Override
	protected void onNext() {
		// The wizard moves on only when this page's canAdvance() passes.
		if (canAdvance()) {
			super.onNext();
		}
	}
}
