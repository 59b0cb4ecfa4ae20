/*
 * Shows editor content in a JidePopup bound to one editor, and the user can neither move nor
 * resize it. Before each show the popup is shifted left just enough to fit within the screen
 * width. Lightweight and heavyweight containers both get the common popup background. packPopup
 * drops any fixed preferred size, so each repack measures the current content.
 */
package com.welneria.codeeditor.completion2;

import com.welneria.codeeditor.config.EditorModel;
import com.welneria.framework.gui.CommonIcons;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.ResizablePanel;
import com.jidesoft.swing.ResizableWindow;
import com.jidesoft.utils.PortingUtils;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.UIManager;

public class CompletionPopup extends JidePopup {
	private BaseCodeEditor owner;

	public CompletionPopup(BaseCodeEditor<? extends EditorActionSupport, ? extends EditorModel> owner) {
		this.owner = owner;
		setMovable(false);
		setResizable(false);
		setOwner(owner);
	}

	@Override
	public void updateUI() {
		super.updateUI();
		setPopupBorder(UIManager.getBorder("PopupMenu.border"));
	}

	public BaseCodeEditor getEditor() {
		return owner;
	}

	@Override
	protected void internalShowPopup(int x, int y, Component aComponent) {
		// Reapplies the owner on every show, keeping the popup tied to its editor even if the
		// owner was changed after construction.
		setOwner(this.owner);
		Dimension screenSize = PortingUtils.getScreenSize(aComponent);
		int preferredWidth = getPreferredSize().width;
		// shift left so the popup does not extend past the right screen edge
		int overflow = (x + preferredWidth) - screenSize.width;
		// For example, x = 1800, width 300 and screen width 1920 give an overflow of 180, so the
		// popup opens at x = 1620.
		if (overflow > 0) {
			x -= overflow;
		}
		super.internalShowPopup(x, y, aComponent);
	}

	@Override
	protected ResizablePanel createLightweightPopupContainer(Component content) {
		ResizablePanel createLightweightPopupContainer = super.createLightweightPopupContainer(content);
		createLightweightPopupContainer.setBackground(CommonIcons.getPopupBackground());
		return createLightweightPopupContainer;
	}

	@Override
	protected ResizableWindow createHeavyweightPopupContainer(Component component) {
		ResizableWindow createHeavyweightPopupContainer = super.createHeavyweightPopupContainer(component);
		createHeavyweightPopupContainer.getContentPane().setBackground(CommonIcons.getPopupBackground());
		return createHeavyweightPopupContainer;
	}

	public void dismiss() {
		hidePopup(true);
	}

	@Override
	public void packPopup() {
		// A null preferred size makes Swing compute it from the content again, so the popup grows
		// or shrinks with what it shows.
		setPreferredSize(null);
		super.packPopup();
	}
}
