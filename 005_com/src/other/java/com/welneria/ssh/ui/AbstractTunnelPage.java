package com.welneria.ssh.ui;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.InvalidDataHandler;
import com.welneria.framework.wizard.Phase;
import com.welneria.ssh.config.SshConfig;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * The base page that is built on callback methods.
 */
public abstract class AbstractTunnelPage extends Phase implements InvalidDataHandler {
	/**
	 * Creates a new page.
	 * 
	 * @param wizard
	 *            the context.
	 * @param title
	 *            the title of the page.
	 */
	public AbstractTunnelPage(SshTunnelWizard wizard, String title) {
		super(wizard, title);
	}

	/**
	 * The constructor only accepts an SshTunnelWizard, so this cast holds.
	 */
	protected SshTunnelWizard getContext() {
		return (SshTunnelWizard) getWizard();
	}

	protected abstract void loadFrom(SshConfig config);

	protected abstract void saveTo(SshConfig config);

	@Override
	public boolean validateInput() {
		// With no config, nothing is saved, but validation still passes; this method always
		// returns true.
		SshConfig config = getContext().findLayeredPane();
		if (config != null) {
			saveTo(config);
		}
		return true;
	}

	@Override
	public void invalidData(String label, JComponent component) {
		Dialogs.getInstance().showMessage(this, label, null, JOptionPane.WARNING_MESSAGE);
		// Focus moves to the offending component after the warning is closed.
		component.requestFocus();
	}

	/**
	 * Whether the tunnel dialog being used is SSH enabled or not.
	 * 
	 * @return true if SSH.
	 */
	protected boolean isSshEnabled() {
		return getContext().createSidebar();
	}
}
