/*
 * Base dialog for picking one method from a list or, when allowAll is set, for taking all listed
 * methods at once through two radio buttons. Subclasses supply only the cell renderer, which
 * createComponents installs, and the mode selector starts on SINGLE. canConfirm decides from the
 * mode and the list selection when OK is possible. resolveResult turns the outcome into null on
 * cancel, the caller's value for ALL, or the selected item.
 */
package com.zendeno.frontend.methodselection;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.ListUtils;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

abstract public class MethodSelectionDialog<E> extends ListSelectionDialog<E> {

	private static final int WIDTH = 600;
	private static final int HEIGHT = 400;

	/**
	 * The mode how methods are selected from the dialog.
	 */
	private enum SelectionMode {
		/**
		 * Labels are looked up once, when the enum is loaded, and toString returns them as each
		 * mode's display text.
		 */
		ALL(FrontendMessages.getMessage("class.selection.all")), SINGLE(FrontendMessages.getMessage("class.selection.single"));

		private String label;

		private SelectionMode(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private RadioButtonGroup<SelectionMode> modeSelector;
	private boolean allowAll;

	public MethodSelectionDialog(boolean allowAll) {
		// Title and prompt use the plural wording when allowAll is set; the dialog size is 600 by
		// 400.
		super(BaseFrame.getActiveWindow(), null, (allowAll ? FrontendMessages.getMessage("select.methods.title") : FrontendMessages
				.getMessage("select.method.title")), (allowAll ? FrontendMessages.getMessage("choose.one.or.all.methods.label") : FrontendMessages
				.getMessage("select.method.label")), WIDTH, HEIGHT);

		// Assigned before initDialog, so it is already set if building the dialog calls
		// getExtraRowConstraints or addExtraComponents, which read it.
		this.allowAll = allowAll;

		initDialog();
	}

	/**
	 * Tell whether all methods are selected.
	 * 
	 * @return <code>true</code> if all methods are selected.
	 */
	public boolean isAllSelected() {
		// Without allowAll the buttons are never added, so the mode stays SINGLE and this returns
		// false.
		return modeSelector.isSelected(SelectionMode.ALL);
	}

	@Override
	protected boolean isMultipleSelection() {
		return false;
	}

	@Override
	protected boolean isSearchable() {
		return false;
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		ListUtils.setCellRenderer(getList(), createCellRenderer());

		modeSelector = new RadioButtonGroup<>(SelectionMode.values());
		// SINGLE is the starting mode, so the list selection governs OK until ALL is picked.
		modeSelector.setSelected(SelectionMode.SINGLE);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		
		GuiUtils.setEnabledRespectingParent(getList(), modeSelector.getButton(SelectionMode.SINGLE));
		// A mode switch rechecks whether OK may be enabled, since canConfirm depends on the mode.
		this.modeSelector.addActionListener((ActionListener) e -> {
			updateConfirmState();
		});
	}

	@Override
	protected void afterShow() {
		super.afterShow();
		// Focus starts in the list, so a method can be chosen from the keyboard at once.
		getList().requestFocusInWindow();
	}

	abstract protected ListCellRenderer createCellRenderer();

	@Override
	protected boolean isSortingEnabled() {
		return false;
	}

	@Override
	protected String getExtraRowConstraints() {
		// Adds two rows after an unrelated gap, one per radio button; without allowAll no rows are
		// added.
		return allowAll ? "unrel[][]" : "";
	}

	@Override
	protected void addExtraComponents(JPanel mainPanel) {
		if (allowAll) {
			modeSelector.addTo(mainPanel, "newline");
		}
	}

	@Override
	protected boolean canConfirm() {
		// SINGLE needs the base class's own check to pass, and ALL needs allowAll; for example,
		// allowAll false with ALL selected cannot confirm.
		return ((modeSelector.isSelected(SelectionMode.SINGLE)) && super.canConfirm()) || (allowAll && modeSelector.isSelected(SelectionMode.ALL));
	}

	public E resolveResult(E originalList) {
		// Cancel takes precedence over the mode and yields null even when ALL was chosen. For ALL
		// the argument comes back unchanged; otherwise the single selected item is returned.
		if (isCanceled()) {
			return null;
		} else if (isAllSelected()) {
			return originalList;
		} else {
			return getSelectedItem();
		}
	}
}
