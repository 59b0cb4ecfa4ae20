/*
 * Base class for the two method pickers: a list dialog that, when allowAll is set, adds radio
 * buttons to choose between all methods and one method from the list. Subclasses supply only the
 * cell renderer. The radio group is created in createButtons, before addListeners binds to it.
 * hasSelection decides whether OK is enabled, and SelectionChangeListener re-evaluates it on every
 * mode change.
 */
package com.zendeno.frontend.config.intercept.methods;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SelectionListDialog;
import com.welneria.framework.gui.SwingUtils;

import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class MethodSelectionDialog extends SelectionListDialog {

    private static final int DIALOG_WIDTH = 600;
    private static final int DIALOG_HEIGHT = 400;

    private MethodSelectionHost host;
    private boolean allowAll;
    private RadioButtonGroup modeSelector;

    public MethodSelectionDialog(MethodSelectionHost host, boolean allowAll) {
        super(host.getParentWindow(), null, allowAll ? "Select methods" : "Select a method", 
                allowAll ? "Choose one or all methods from the selected class" : "Select a method:", 
                DIALOG_WIDTH, DIALOG_HEIGHT);
        this.host = host;
        this.allowAll = allowAll;
        // buildDialog runs after host and allowAll are set, because the layout and help hooks read
        // them.
        buildDialog();
    }

    /**
     * The mode starts on SINGLE, and without allowAll the radios are never shown, so this then
     * stays false.
     */
    public boolean isAllSelected() {
        return modeSelector.isSelected(SelectionMode.ALL);
    }

    @Override
    protected boolean shouldInitOnCreate() {
        return false;
    }

    @Override
    protected String getHelpKey() {
        return host.getDialogTitle();
    }

    @Override
    protected boolean shouldDisposeOnHide() {
        return false;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // The renderer comes from the subclass hook and is installed here, where the list already
        // exists.
        getList().setCellRenderer(createRenderer());
        modeSelector = new RadioButtonGroup(SelectionMode.values());
        modeSelector.setSelected(SelectionMode.SINGLE);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        SwingUtils.bindToggleEnabled(getList(), modeSelector.getButton(SelectionMode.SINGLE));
        modeSelector.addActionListener(new SelectionChangeListener(this));
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        getList().requestFocusInWindow();
    }

    protected abstract ListCellRenderer createRenderer();

    @Override
    protected boolean hasFilter() {
        return false;
    }

    /**
     * The extra top rows are used only when the radio buttons are shown.
     */
    @Override
    protected String getTopConstraints() {
        return allowAll ? "unrel[]0[]" : "";
    }

    @Override
    protected void customizeTop(JPanel top) {
        if (allowAll) {
            modeSelector.addAllTo(top, "newline");
        }
    }

    /**
     * && binds tighter than ||, so OK is allowed in single mode with a list selection, or in all
     * mode when allowAll is set. For example, All with nothing selected in the list still allows
     * OK.
     */
    @Override
    protected boolean hasSelection() {
        return modeSelector.isSelected(SelectionMode.SINGLE) && super.hasSelection()
                || allowAll && modeSelector.isSelected(SelectionMode.ALL);
    }

}
