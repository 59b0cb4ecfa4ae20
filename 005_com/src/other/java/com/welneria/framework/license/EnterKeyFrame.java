/*
 * Shows a LicenseForm in a stand-alone frame, copying the owner's icons when an owner is given.
 * Closing calls the form's cancel and Enter triggers the form's default button. Focus goes to the
 * key field on every activation.
 */
package com.welneria.framework.license;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.SwingUtils;
import com.install4j.api.Util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class EnterKeyFrame extends BaseFrame {
	private LicenseForm licenseForm;

	public EnterKeyFrame(LicenseForm licenseForm, BaseFrame owner) {
		this.licenseForm = licenseForm;
		this.initialize(owner);
	}

	@Override
	protected int getDefaultHeight() {
		return -1;
	}

	@Override
	protected int getDefaultWidth() {
		return -1;
	}

	private void initialize(BaseFrame owner) {
		if (owner != null) {
			SwingUtils.copyIconImages(owner, this);
		}

		this.setContentPane(this.licenseForm);
		this.pack();
		this.setTitle(LicenseMessages.getMessage("enter.license.key.title"));
		this.setBounds(this.computeBounds(true));
		// With DO_NOTHING_ON_CLOSE, the close button only triggers windowClosing below.
		this.setDefaultCloseOperation(0);
		this.getRootPane().setDefaultButton(this.licenseForm.getDefaultButton());
		this.addWindowListener(new WindowAdapter() {
			boolean activated = false;

			@Override
			public void windowClosing(WindowEvent e) {
				EnterKeyFrame.this.licenseForm.cancel();
			}

			@Override
			public void windowActivated(WindowEvent e) {
				EnterKeyFrame.this.licenseForm.getKeyField().adjustFocus();
				if (!this.activated) {
					this.activated = true;
					// On Linux the bounds are computed again once, at the first activation after
					// the frame is shown.
					if (Util.isLinux()) {
						EnterKeyFrame.this.setBounds(EnterKeyFrame.this.computeBounds(true));
					}
				}
			}
		});
	}
}
