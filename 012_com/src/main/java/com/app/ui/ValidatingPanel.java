/*
 * Base for pages of a TabbedDialog: the on...Changed helpers mark the owner pending only when a
 * value really differs, and the other hooks are empty for subclasses to fill.
 */
package com.app.ui;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public abstract class ValidatingPanel extends JPanel {

	private TabbedDialog owner;

	private static final Border PANEL_BORDER = new EmptyBorder(7, 7, 7, 7);

	public ValidatingPanel(TabbedDialog owner) {
		this.owner = owner;
		setBorder(PANEL_BORDER);
	}

	/**
	 * Registers this page with the owner; unlike markDirty, this needs a non-null owner.
	 */
	public void notifyOwner() {
		owner.addPage(this);
	}

	public void revalidateLayout() {
		revalidate();
	}

	public void onOpen() {
	}

	public void onClose() {
	}

	public TabbedDialog getOwner() {
		return owner;
	}

	protected void onCreated() {

	}

	public void beforeShow() {
	}

	public void afterShow() {
	}

	public void onIntChanged(int oldValue, int newValue) {
		if (oldValue != newValue) {
			markDirty();
		}
	}

	public void onObjectChanged(Object oldValue, Object newValue) {
		// Uses equals, so a null oldValue throws instead of marking the page dirty.
		if (!oldValue.equals(newValue)) {
			markDirty();
		}
	}

	public void onEnumChanged(net.sf.retrotranslator.runtime.java.lang.Enum_ oldValue,
							  net.sf.retrotranslator.runtime.java.lang.Enum_ newValue) {
		if (oldValue != newValue) {
			markDirty();
		}
	}

	public void onBooleanChanged(boolean oldValue, boolean newValue) {
		if (oldValue != newValue) {
			markDirty();
		}
	}

	public void markDirty() {
		if (owner != null) {
			owner.setPending(true);
		}
	}

	public abstract boolean isInputValid();

	protected BaseDialog getOwnerDialog() {
		return owner;
	}
}
