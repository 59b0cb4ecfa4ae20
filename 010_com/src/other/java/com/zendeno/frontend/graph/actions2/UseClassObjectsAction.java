/*
 * Toolbar action that runs one of two selection actions of the graph view and then shows the
 * model's current view, all under the heap walker panel's monitor. A mode flag picks either the
 * class-objects action or, in instances mode, the class-object-instances action, and it also sets
 * the matching action name. Disabling the action resets it to the class-objects mode.
 */
package com.zendeno.frontend.graph.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;

import java.awt.event.ActionEvent;

/**
 * Action that runs the action for the selected java.lang.Class objects or,
 * in instances mode, the action for their instances.
 */
@SuppressWarnings("serial")
public class UseClassObjectsAction extends ToolbarAction
{
    private GraphView host;
    private boolean instancesMode;

	public UseClassObjectsAction(GraphView host)
	{
	    this.host = host;
		putValue(SMALL_ICON, Dialogs.USE_ICON);
		
		setInstancesMode(false);
		
	    // Whenever the enabled property changes to false, instances mode is dropped, so after
	    // being disabled the action is back in class-objects mode with that name.
	    addPropertyChangeListener(event ->
        {
            if (event.getPropertyName().equals("enabled")) {
                if (!isEnabled()) {
                    setInstancesMode(false);
                }
            }
        });
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
	    synchronized (host.getHeapWalkerPanel())
        {
            ActionEvent event = new ActionEvent(this, 0, null);
            currentAction().actionPerformed(event);
            host.getHeapWalkerPanel().showView(host.getGraphComponent().getModel().getCurrentView());
        }
	}

    private AbstractSelectionAction currentAction()
    {
        if (instancesMode)
        {
            return host.getClassObjectInstancesAction();
        }
        else
        {
            return host.getClassObjectsAction();
        }
    }
    
    public void setInstancesMode(boolean instancesMode)
	{
		this.instancesMode = instancesMode;
        if (instancesMode) {
            setActionName(HeapWalkerMessages.getString("use.instances.of.java.lang.class.objects.action"));
        }
        else {
            setActionName(HeapWalkerMessages.getString("use.selected.java.lang.class.objects.action"));
        }
	}
}
