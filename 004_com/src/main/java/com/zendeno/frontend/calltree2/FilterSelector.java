/*
 * Shows the current view filter text in a message panel that is hidden whenever the text is null
 * or empty; with multiple set, a remove-filter button from RemoveViewFilterAction sits in a second
 * layout column.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.MessagePanel;
import com.zendeno.frontend.tree.action.RemoveViewFilterAction;

import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

public class FilterSelector extends MessagePanel
{
    public static final String VIEW_FILTER_NAME = "viewFilterDisplay";
    private JButton toggleButton;

    public FilterSelector(CallTreeContext context, boolean multiple)
    {
        setName(VIEW_FILTER_NAME);
        toggleButton = new RemoveViewFilterAction(context).createButton(false);
        // The extra "[]" column exists only when multiple is true, giving the button its own cell.
        setLayout(new MigLayout("insets 0", "[grow]" + (multiple ? "[]" : ""), "[grow]"));
        add(getContentLabel(), "grow");
        if (multiple)
            add(toggleButton);

        SwingUtils.makeTransparentRecursive(this);
        setVisible(false);
    }

    public void setFilter(String filter)
    {
        // Null is treated as empty, so the panel hides instead of failing on isEmpty.
        if (filter == null)
            filter = "";
        getContentLabel().setPlainText(filter);
        setVisible(!filter.isEmpty());
    }
}
