/*
 * Forwards a click to one of two selection actions, chosen by instance mode, then switches the
 * profile view to the heap walker's objects view. Both steps run under the profile view's monitor.
 * The mode also sets the action's label, and disabling the action resets the mode to false.
 */
package com.zendeno.frontend.graphactions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.references.view.AbstractReferencesView;

import java.awt.event.ActionEvent;

public class UseJavaClassObjectsAction extends ToolbarAction
{
    private AbstractReferencesView context;
    private boolean instanceMode;

    public UseJavaClassObjectsAction(AbstractReferencesView context)
    {
        this.context = context;

        putValue(SMALL_ICON, Resources.EMPTY_ICON);
        // Sets both the starting mode and the starting label, since the constructor sets no name
        // of its own.
        setInstanceMode(false);

        // fall back to the selected-objects mode whenever the action gets disabled
        addPropertyChangeListener( event -> {
            // Only a change to disabled resets the mode. Enabling again keeps whatever mode was
            // set last.
            if (event.getPropertyName().equals("enabled") && !isEnabled()) {
                setInstanceMode(false);
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        synchronized(this.context.getProfileView()) {
            ActionEvent event = new ActionEvent(this, 0, null);
            currentTarget().actionPerformed(event);
            this.context.getProfileView().update(context.getSession().getHeapWalker().getObjectsView());
        }
    }

    private SelectionAction currentTarget()
    {
        // Mode true selects the array view and false selects the instance view. Each is read from
        // the references view at click time.
        return this.instanceMode ? context.getArrayView() : context.getInstanceView();
    }

    /**
     * The label follows the mode on every call, even when the mode value is unchanged.
     */
    public void setInstanceMode(boolean instanceMode)
    {
        this.instanceMode = instanceMode;

        if (instanceMode) {
            setName4(HeapWalkerMessages.getString("use.instances.of.java.lang.class.objects.action"));
        } else {
            setName4(HeapWalkerMessages.getString("use.selected.java.lang.class.objects.action"));
        }
    }
}
