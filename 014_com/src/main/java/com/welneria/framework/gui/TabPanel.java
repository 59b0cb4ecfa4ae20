package com.welneria.framework.gui;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Component-generating methods and utilities for the pages of a {@link TabbedDialog}.
 * <p>
 * When displayed in a {@link TabbedDialog}, subclasses override {@link #onSelected()}
 * when this tab is selected and {@link #onDeselected()} when deselected.
 */
public abstract class TabPanel extends JPanel {
	private TabbedDialog dialog;

	private static final Border PAGE_BORDER = new EmptyBorder(7, 7, 7, 7);

	public TabPanel(TabbedDialog dialog) {
		this.dialog = dialog;
		setBorder(PAGE_BORDER); // default border
		setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
	}

	public void display() {
		dialog.showTab(this);
	}

	public void refresh() {
		revalidate();
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void onShow() {
	}

	/**
	 * Checks whether the content within the panel is valid. Called before the dialog is
	 * initialized; the first invalid tab is selected.
	 * 
	 * @return Whether the content within the panel is valid
	 */
	public abstract boolean isContentValid();

	/**
	 * Called when the tabbed dialog is cancelled.
	 */
	public void onCancel() {
	}

	public TabbedDialog getParentDialog() {
		return dialog;
	}

	protected AbstractDialog getStackedDialog() {
		return dialog;
	}
	
	protected void onPrepare() {
	}

	/**
	 * Called when the tab has been selected. Subclasses can
	 * override this to e.g. refresh a view.
	 */
	public void onSelected() {
		// default implementation empty
	}

	/**
	 * Called when the tab is no longer selected.
	 */
	public void onDeselected() {
		// default implementation empty
	}

	/**
	 * Overloads compare by identity for primitives and enums and by equals for other objects.
	 */
	public void markIfChanged(int prev, int curr) {
		if (prev != curr) {
			markDirty();
		}
	}

	public void markIfChanged(Object prev, Object curr) {
		// prev must not be null here; curr may be null.
		if (!prev.equals(curr)) {
			markDirty();
		}
	}

	public void markIfChanged(Enum prev, Enum curr) {
		if (prev != curr) {
			markDirty();
		}
	}

	public void markIfChanged(boolean prev, boolean curr) {
		if (prev != curr) {
			markDirty();
		}
	}

	// make the dialog dirty
	public void markDirty() {
		// Without an owning dialog, changes are not tracked.
		if (dialog != null) {
			dialog.setDirty(true);
		}
	}

	protected JSpinner createSpinner(int min, int max, String sizeToFit) {
		return ComponentFactory.createSpinner(min, max, sizeToFit);
	}

	protected JSpinner createSpinner(int min, int max, String sizeToFit, SpinnerNumberModel model) {
		return ComponentFactory.configureSpinner(min, max, sizeToFit, model);
	}

	protected JSpinner createPowerOfTwoSpinner(int defaultValue, String sizeToFit) {
		return ComponentFactory.createBinarySpinner(defaultValue, sizeToFit);
	}

	protected JPanel createPanel(String title) {
		return ComponentFactory.createDefaultPanel(title);
	}

	protected JPanel createNoWrapPanel(String title) {
		return ComponentFactory.createPlainPanel(title, null);
	}

	public void onActivated() {
		// do nothing
	}
}
