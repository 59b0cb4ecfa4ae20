package com.zendeno.frontend.d.b.i.selection;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.graph.SelectionView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * An action which clears the current selection in a view.
 */
public class ClearSelectionAction extends ToolbarAction
{
    private static final Icon clearIcon = FrontendUtil.loadImage("clear_selection_16.png");

    private SelectionView view;

    /**
     * Creates a new action to clear the current selection for the given view. 
     * 
     * @param view a non-null view
     */
    public ClearSelectionAction(SelectionView view)
    {
        this.view = view;
        
        // The label wording depends on the selection mode read once here, so changing the mode
        // later does not update the name or tooltip.
        boolean multi = view.getSelectionMode() == SelectionView.Mode.MULTIPLE_INTERVALS;
        
        putValue(SMALL_ICON, clearIcon);
        putValue(NAME, multi ?
                FrontendMessages.getMessage("clear.selections.action") :
                FrontendMessages.getMessage("clear.selection.action"));
        putValue(SHORT_DESCRIPTION, multi ?
                FrontendMessages.getMessage("clear.selections.description") :
                FrontendMessages.getMessage("clear.selection.description"));
        
        // Starts disabled because there is nothing to clear yet; whoever tracks the selection must
        // enable it.
        setEnabled(false);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        view.clearSelection();
    }
}
