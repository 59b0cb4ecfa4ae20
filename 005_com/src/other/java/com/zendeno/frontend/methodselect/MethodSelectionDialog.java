/*
 * Abstract 600 by 400 list dialog on the active window for picking a method; subclasses supply
 * only the cell renderer. With allSelectable, ALL/SINGLE radio buttons appear below the list, and
 * the list is bound to the SINGLE button. OK is enabled for ALL, or for SINGLE when the inherited
 * check passes. resolveResult turns the dialog state into a result: null when canceled, the
 * caller's value for ALL, otherwise the selected item.
 */
package com.zendeno.frontend.methodselect;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.ListSelectionDialog;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TypedList;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public abstract class MethodSelectionDialog<E> extends ListSelectionDialog<E>
{
    private static final int DIALOG_WIDTH = 600;
    private static final int DIALOG_HEIGHT = 400;

    /**
     * Copied from allSelectable; it decides whether the radio group is shown and whether ALL can
     * enable OK.
     */
    private boolean multiSelect;
    private EnumRadioButtonGroup<SelectionMode> selectionGroup;

    /**
     * Labels are read from the messages when the enum is initialized, and toString returns them.
     */
    private enum SelectionMode
    {
        ALL(FrontendMessages.getMessage("class.selection.all")),
        SINGLE(FrontendMessages.getMessage("class.selection.single"));

        private final String label;

        SelectionMode(String label)
        {
            this.label = label;
        }

        @Override
        public String toString()
        {
            return label;
        }
    }

    public MethodSelectionDialog(boolean allSelectable)
    {
        super(BaseFrame.getActiveWindow(), null,
              allSelectable ? FrontendMessages.getMessage("select.methods.title") : FrontendMessages.getMessage("select.method.title"),
              allSelectable ? FrontendMessages.getMessage("choose.one.or.all.methods.label") : FrontendMessages.getMessage("select.method.label"),
              DIALOG_WIDTH, DIALOG_HEIGHT);
        this.multiSelect = allSelectable;
        // Called only after multiSelect is assigned, so any setup step reading the flag sees its
        // final value.
        initialize();
    }

    public boolean isAllSelected()
    {
        // Without allSelectable the group is never added to the dialog and SINGLE is preselected,
        // so this stays false.
        return selectionGroup.isSelected(SelectionMode.ALL);
    }

    @Override
    protected boolean isSearchable()
    {
        return false;
    }

    @Override
    protected boolean isSorted()
    {
        return false;
    }

    @Override
    protected void setupComponents()
    {
        super.setupComponents();
        TypedList.setCellRendererOf(getList(), createRenderer());
        selectionGroup = new EnumRadioButtonGroup<>(SelectionMode.values());
        // SINGLE is preselected, so a fresh dialog starts in single mode.
        selectionGroup.setSelected(SelectionMode.SINGLE);
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        SwingLafUtils.bindEnabled(getList(), selectionGroup.getButton(SelectionMode.SINGLE));
        // Switching mode re-evaluates OK through updateButtons.
        selectionGroup.addActionListener((ActionListener) event -> updateButtons());
    }

    @Override
    protected void afterShow()
    {
        super.afterShow();
        getList().requestFocusInWindow();
    }

    protected abstract ListCellRenderer createRenderer();

    @Override
    protected boolean isMultipleSelection()
    {
        // Only one row can be picked; "all" comes from the radio group, not from multi-selection.
        return false;
    }

    @Override
    protected String getExtraRowConstraints()
    {
        // Two extra rows, after an unrelated gap, are added only when the radio group is shown.
        return multiSelect ? "unrel[][]" : "";
    }

    @Override
    protected void addExtraComponents(JPanel container)
    {
        if (multiSelect) {
            selectionGroup.addTo(container, "newline");
        }
    }

    @Override
    protected boolean isOkEnabled()
    {
        // In SINGLE mode OK follows the inherited check; in ALL mode it is enabled whenever
        // multiSelect is true.
        return (selectionGroup.isSelected(SelectionMode.SINGLE) && super.isOkEnabled())
               || (multiSelect && selectionGroup.isSelected(SelectionMode.ALL));
    }

    /**
     * For ALL the argument comes back unchanged, so the caller passes whatever value stands for
     * all methods. Cancel wins over both modes and yields null.
     */
    public E resolveResult(E selected)
    {
        if (isCanceled()) {
            return null;
        }
        if (isAllSelected()) {
           return selected;
        } else {
            return getSelectedValue();
        }
    }
}
