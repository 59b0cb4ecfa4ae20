/*
 * Shows the current view filter text in a prompt section, optionally with a clear button, and
 * hides itself whenever the text is empty.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.PromptSectionPanel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.calltree.actions.ClearFilterAction;

import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

public class ViewFilterDisplay extends PromptSectionPanel {

    public static final String VIEW_FILTER_NAME = "viewFilterDisplay";
    private JButton clearButton;

    public ViewFilterDisplay(CallTreeView view, boolean isFilterButton) {
        setName(VIEW_FILTER_NAME);

        // The button is always created but is only added when isFilterButton is true.
        clearButton = new ClearFilterAction(view).createButton(false);

        // An extra column is declared only when the clear button is added.
        setLayout(new MigLayout("insets 0", "[grow]" + (isFilterButton ? "[]" : ""), "[grow]"));
        add(getPromptSection(), "grow");
        if(isFilterButton)
            add(clearButton);

        SwingUtils.makeTransparentRecursive(this);
        setVisible(false);
    }

    /**
     * Null is treated as empty text, which hides the panel.
     */
    public void setFilterText(String filterText) {

        if (filterText == null) {
            filterText = "";
        }
        getPromptSection().setText(filterText);
        setVisible(!filterText.isEmpty());
    }

}
