/*
 * Shows the current view filter text in a panel that stays hidden while the text is empty,
 * optionally with a button for the filter action next to it.
 */
package com.zendeno.frontend.calltree.tracking;

import com.welneria.framework.gui.ContentPanel;
import com.welneria.framework.gui.EditorUiUtils;
import com.zendeno.frontend.views.calltree.tracking.actions.FilterAction;

import javax.swing.JButton;

import net.miginfocom.swing.MigLayout;

public class ViewFilterPanel extends ContentPanel {
    public static final String VIEW_FILTER_NAME = "viewFilterDisplay";
    private JButton actionButton;

    public ViewFilterPanel(CallTreeContext context, boolean displayButton) {
        setName(VIEW_FILTER_NAME);
        // The button is created even when displayButton is false, but then it is never added.
        actionButton = new FilterAction(context).createButton(false);

        // A second layout column is declared only when the button is shown.
        setLayout(new MigLayout("insets 0", "[grow]" + (displayButton ? "[]" : ""), "[grow]"));
        add(getTextView(), "grow");
        if (displayButton) {
            add(actionButton);
        }

        EditorUiUtils.styleAsPanel(this);
        setVisible(false);
    }

    /**
     * Null is treated as empty, and an empty text hides the panel.
     */
    public void setFilterText(String text) {
        if (text == null) {
            text = "";
        }
        getTextView().setText(text);
        setVisible(!text.isEmpty());
    }
}
