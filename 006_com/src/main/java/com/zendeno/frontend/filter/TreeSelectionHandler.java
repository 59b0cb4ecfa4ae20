/*
 * Keeps the single-package selector's primary button enabled only while its tree has a selected
 * path.
 */
package com.zendeno.frontend.filter;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionHandler implements TreeSelectionListener {
		final SinglePackageSelector owner;

		TreeSelectionHandler(SinglePackageSelector owner) {
			this.owner = owner;
		}

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			owner.getPrimaryButton().setEnabled(owner.getTree().getSelectionPath() != null);
		}
	}
