/*
 * Lets the user pick one of several open session windows, each shown by its display name and icon.
 * setItems fills the list and compares the windows' connection keys to choose the message shown
 * above it. One message is for windows that span several VMs, the other for windows that all share
 * one VM.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.ListSelectionDialog;
import com.zendeno.frontend.SessionFrame;

import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;

public class WindowSelectDialog extends ListSelectionDialog<SessionFrame> {
	private static final int DIALOG_WIDTH = 500;
	private static final int DIALOG_HEIGHT = 400;
	
	private HtmlTextPane messageLabel;

	public WindowSelectDialog(CascadingFrame frame) {
		super(frame, null, "Select Target Window", "", DIALOG_WIDTH, DIALOG_HEIGHT);
	}
	
	/**
	 * Returning false keeps this dialog instance after it is hidden instead of disposing it.
	 */
	@Override
	protected boolean shouldDisposeOnHide() {
		return false;
	}

	/**
	 * Installs the window renderer after the superclass has created its buttons.
	 */
	@Override
	protected void createButtons() {
		super.createButtons();
		getList().setCellRenderer(new WindowCellRenderer());
	}

	@Override
	protected boolean isFilterEnabled() {
		return false;
	}

	@Override
	protected String getExtraRowConstraints() {
		return "[]";
	}

	@Override
	protected void addExtraControls(JPanel panel) {
		messageLabel = new HtmlTextPane();
		panel.add(messageLabel, "newline, growx, gapbottom unrel");
	}

	/**
	 * Example: two windows with the same connection key give a set of size 1, so the same-VM
	 * message is shown. Keys A and B give size 2 and the multiple-windows message.
	 */
	@Override
	public void setItems(List<SessionFrame> items) {
		super.setItems(items);
		Set<Object> vmKeys = new HashSet<Object>();
		for (SessionFrame frame : items) {
			vmKeys.add(frame.getController().getConnectionKey());
		}
		// more than one key means the frames belong to different VMs
		setBusy(vmKeys.size() > 1);
	}

	/**
	 * Writes to messageLabel, which is created only in addExtraControls.
	 */
	private void setBusy(boolean isReal) {
		String msg;
		if (isReal) {
			msg = "<b>The selected execution site was found in multiple open windows.</b>";
		} else {
			msg = "<b>Multiple windows are open for the same remote VM.</b> It is recommended "
					+ "to only keep one window open for any VM in order to avoid this dialog.";
		}

		messageLabel.setText(msg + "<br><br>Please select the window that you "
				+ "would like to jump to.");
	}
	
	private static class WindowCellRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// Passes the display name, not the frame, to the default renderer, so the cell text is
			// the name. It then sets the frame's icon on the same label.
			SessionFrame frontend = (SessionFrame) value;
			super.getListCellRendererComponent(list, frontend.getDisplayName(), index, isSelected, cellHasFocus);
			setIcon(frontend.getIcon());
			return this;
		}
	}
}
