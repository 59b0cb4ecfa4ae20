/*
 * Hosts a ClassSelectionPanel in a DialogHolder bound to a FrameSession, with the array tab always
 * on. The panel supplies the dialog's content, title and default size. Through SelectionOwner, the
 * panel's tabs toggle the accept button and accept on a double-click, and the caller then reads
 * getSelectedResult.
 */
package com.zendeno.frontend.tree.selection;

import com.zendeno.core.config.filter.ContentElement;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.display.base.DialogHolder;
import com.zendeno.frontend.display.base.SelectionSettings.SelectionType;

import javax.swing.JButton;
import javax.swing.JComponent;

public class ArraySelectionDialog extends DialogHolder implements ClassSelectionPanel.SelectionOwner {
	private ClassSelectionPanel panel;

	public ArraySelectionDialog(FrameSession frameSession, SelectionType selectionType) {
		// Defaults to allowing packages and setting arrayOnly, which changes how the array tab's
		// hint is chosen.
		this(frameSession, selectionType, true, true);
	}

	public ArraySelectionDialog(FrameSession frameSession, SelectionType selectionType, boolean allowPackages, boolean arrayOnly) {
		super(frameSession);
		// The panel has to exist before initDialog, because createContent, getTitle and both
		// default sizes read from it.
		panel = new ClassSelectionPanel(this, selectionType, allowPackages, true, arrayOnly);
		initDialog();
	}

	@Override
	public JButton getAcceptButton() {
		return super.getAcceptButton();
	}

	@Override
	public void acceptSelection() {
		accept();
	}

	@Override
	protected JComponent createContent() {
		return panel;
	}

	@Override
	protected String getTitle() {
		return panel.getTitle();
	}

	public ContentElement getSelectedResult() {
		return panel.getSelectedResult();
	}

	@Override
	public void setVisible2(boolean b) {
		// Refreshing before the dialog is shown brings the hints, the tree focus and the accept
		// button in line with the current selection.
		if (b)
			panel.refresh();
		super.setVisible2(b);
	}

	@Override
	protected int getDefaultWidth() {
		return panel.getPreferredWidth();
	}

	@Override
	protected int getDefaultHeight() {
		return panel.getPreferredHeight();
	}
}
