/*
 * Base object view that forwards path selections, refresh and the object-id display state to an
 * ObjectSetController, so the view and the controller's ids toggle share one on/off state. The
 * controller also supplies the view options passed to the superclass.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.zendeno.frontend.views.heapwalker.objects.graph.ObjectView;
import com.zendeno.frontend.gcroot.PathSelection;

import java.util.List;

public abstract class AbstractObjectView extends ObjectView {
    private ObjectSetController controller;

    public AbstractObjectView(ObjectSetController controller) {
        super(controller.getViewOptions(), controller);
        this.controller = controller;
    }

    protected ObjectSetController getController() {
        return controller;
    }

    @Override
    public List<PathSelection> getPathSelections() {
        return controller.getPathSelections();
    }

    @Override
    protected void refresh() {
        controller.refresh();
    }

    @Override
    protected boolean isObjectIdsShown() {
        return controller.getObjectIdsToggle().isSelected();
    }

    /**
     * InstanceLabelRenderer reads this same toggle, so switching it here also switches ids in
     * rendered instance labels.
     */
    @Override
    public void setObjectIdsShown(boolean b) {
        controller.getObjectIdsToggle().setSelected(b);
    }
}
