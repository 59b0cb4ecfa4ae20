/*
 * A standalone BaseDialog owned by any Window that hosts a ClassSelectionPanel, with packages,
 * arrays and arrayOnly all configurable. The panel supplies the title, content and default size.
 * Through SelectionOwner, the panel enables the accept button and triggers acceptance on a
 * double-click, and the caller then reads getSelectedResult.
 */
package com.zendeno.frontend.tree.selection;

import com.welneria.framework.gui.BaseDialog;
import com.zendeno.core.config.filter.ContentElement;
import com.zendeno.frontend.display.base.SelectionSettings.SelectionType;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComponent;

public class ClassSelectionDialog extends BaseDialog implements ClassSelectionPanel.SelectionOwner {
	private ClassSelectionPanel panel;

	public ClassSelectionDialog(Window owner, SelectionType selectionType) {
		// All three options default to true: packages are allowed, the array tab is shown, and
		// arrayOnly is set.
		this(owner, selectionType, true, true, true);
	}

	public ClassSelectionDialog(Window owner, SelectionType selectionType, boolean allowPackages, boolean allowArrays, boolean arrayOnly) {
		super(owner);
		initPanel(selectionType, allowPackages, allowArrays, arrayOnly);
	}

	private void initPanel(SelectionType selectionType, boolean allowPackages, boolean allowArrays, boolean arrayOnly) {
		// The panel is built before initDialog, because createTitle, createContent and the default
		// sizes all read from it.
		panel = new ClassSelectionPanel(this, selectionType, allowPackages, allowArrays, arrayOnly);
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
	protected String createTitle() {
		return panel.getTitle();
	}

	@Override
	protected JComponent createContent() {
		return panel;
	}

	public ContentElement getSelectedResult() {
		return panel.getSelectedResult();
	}

	@Override
	public void setVisible(boolean b) {
		// Refreshing before the super call means the hints, focus and accept state match the
		// current selection when the dialog appears.
		if (b)
			panel.refresh();
		super.setVisible(b);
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
