/*
 * A list dialog for choosing methods, whose renderer comes from subclasses. In multi-select mode
 * it adds radio buttons for "All methods" or a single method from the list. The list is enabled
 * only while the single option is selected, and OK is enabled only when the chosen option has
 * something to return. getSelection turns the outcome into a result.
 */
package com.zendeno.frontend.split;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.TypedList;

import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class SelectionListDialog<E> extends ListSelectionDialog<E> {
    private static final int WIDTH=600;
    private static final int HEIGHT=400;
    private MethodSource owner;
    private boolean multiSelect;

    /**
     * The label of each constant doubles as its radio button text through toString.
     */
    private enum MethodChoice {
        ALL("All methods"), SINGLE("Select a single method:");

        private String label;

        MethodChoice(String label) {
            this.label=label;
        }

        public String toString() {
            return label;
        }
    }
    private RadioButtonGroup<MethodChoice> choice;

    public SelectionListDialog(MethodSource owner, boolean multiSelect) {
        // Both the title and the prompt switch wording depending on multiSelect.
        super(CascadingFrame.getActiveWindow(), null, multiSelect ? "Select methods" : "Select a method",
                multiSelect ? "Choose one or all methods from the selected class" : "Select a method:", WIDTH, HEIGHT);
        this.owner=owner;
        this.multiSelect=multiSelect;
        // Called only after owner and multiSelect are stored, since the layout and the controls
        // read multiSelect.
        initialize2();
    }

    public boolean isAllSelected() {
        return choice.isSelected(MethodChoice.ALL);
    }

    protected boolean shouldInitialize() {
        // Returns false; the constructor calls initialize2 itself.
        return false;
    }

    protected boolean shouldDisposeOnHide() {
        return false;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        TypedList.applyRenderer(getList(), createCellRenderer());
        choice=new RadioButtonGroup<MethodChoice>(MethodChoice.values());
        // Defaults to SINGLE, so a single-select dialog, which shows no radio buttons, always
        // works from the list.
        choice.select(MethodChoice.SINGLE);
    }

    protected void addListeners() {
        super.addListeners();

        // The list's enabled state follows the SINGLE radio button.
        SwingLafUtils.bindEnabled(getList(), choice.labelOf(MethodChoice.SINGLE));
        // Switching the option changes what counts as a selection, so the OK state is recomputed.
        choice.addActionListener((ActionListener) e -> getOkButton().setEnabled(hasSelection()));
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        getList().requestFocusInWindow();
    }

    protected abstract ListCellRenderer createCellRenderer();

    @Override
    protected boolean isFilterEnabled() {
        return false;
    }

    @Override
    protected String getExtraRowConstraints() {
        // Adds two rows, one per radio button, only when they are shown.
        if(multiSelect) return "unrel[]0[]";
        else return "";
    }

    @Override
    protected void addExtraControls(JPanel panel) {
        if(multiSelect) {
            choice.addTo(panel, "newline");
        }
    }

    @Override
    protected boolean hasSelection() {
        // SINGLE needs a selected list item; ALL counts only in multi-select mode. With
        // multiSelect true, choosing ALL enables OK even when the list is empty.
        return (choice.isSelected(MethodChoice.SINGLE) && super.hasSelection())
                || (multiSelect && choice.isSelected(MethodChoice.ALL));
    }

    public E getSelection(E src) {
        // Cancelling yields null; ALL returns the caller's src unchanged; otherwise the selected
        // list value is returned, which may be null.
        if(isCancelled()) return null;
        if(isAllSelected()) return src;
        else return getSelectedValue();
    }
}
