/*
 * Dominator-tree reference view for the biggest-objects panel. It listens for DominatedSuccessors
 * results, passes each one to the owning panel, and wakes threads blocked in requestAndWait. Its
 * fill, state and selection hooks are empty or return fixed values, and each reference the base
 * view reports is forwarded to the panel through onReference. getLevelOptions turns the session's
 * grouping options into rules that decide which levels show details, group, or cumulate.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.UpdateContext;
import com.zendeno.core.data.events.DataEvent;
import com.zendeno.core.data.results.DominatedSuccessors;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.core.heap.HeapReference;
import com.zendeno.core.heap.ReferenceContainer;
import com.zendeno.frontend.views.heapwalker.trees.references.HeapViewType;
import com.zendeno.frontend.views.heapwalker.trees.references.LevelOptions;
import com.zendeno.frontend.views.heapwalker.trees.references.base.ReferencesPanel;
import com.zendeno.frontend.views.heapwalker.trees.references.base.ReferencesView;

import java.util.Collection;

public class BiggestObjectsView extends ReferencesView {
    public BiggestObjectsView(BiggestObjectsPanel owner) {
        super(owner);
        // Registers for results in the constructor, so a result can arrive for any request made
        // later.
        getController().getDataManager().addDataListener(DominatedSuccessors.class, this);
    }

    protected BiggestObjectsPanel getOwner() {
        return (BiggestObjectsPanel) super.getPanel();
    }

    @Override
    protected boolean isDominatorTree() {
        return true;
    }

    @Override
    protected boolean isIncomingTree() {
        return false;
    }

    @Override
    public HeapViewType getViewType() {
        return HeapViewType.BIGGEST_OBJECTS;
    }

    @Override
    protected void applyState(UpdateContext context) {

    }

    @Override
    protected void fillReferenceContainer(ReferenceContainer<HeapReference> container, HeapEntry root) {

    }

    @Override
    protected void fillReferenceCollection(Collection<HeapReference> references, HeapEntry root) {

    }

    @Override
    protected int getSelectedIndex() {
        return 0;
    }

    @Override
    protected void setSelectedIndex(int index) {
    }

    @Override
    protected boolean isReferenceFilterEnabled() {
        return false;
    }

    @Override
    protected void onReference(HeapReference reference, HeapEntry targetObject) {
        getOwner().addReference(reference, targetObject);
    }

    /**
     * Holds dataLock while issuing the request. The result handler must take the same lock before
     * notifyAll, so its notify cannot run between the request and the wait.
     */
    public void requestAndWait(HeapEntry targetCls) {
        synchronized (dataLock) {
            getController().getDataManager().requestData(targetCls);
            // woken up by profilingDataAvailable once the result has arrived
            try {
                dataLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void profilingDataAvailable(DataEvent event) {
        // Uses an exact class match, so subclasses of DominatedSuccessors go to the inherited
        // handler.
        if (event.getData().getClass() == DominatedSuccessors.class) {
            DominatedSuccessors summary = (DominatedSuccessors) event.getData();
            // The summary is handed to the owner before waiters are notified, so a woken caller
            // finds it already set.
            getOwner().setSummary(summary);
            synchronized (dataLock) {
                dataLock.notifyAll();
            }
            // Errors are reported after notifyAll, so a waiting caller is released even when the
            // result carries an error.
            if (summary.hasError()) {
                getErrorReporter().reportError(summary, "Error finding dominated successors");
            }
        } else {
            super.profilingDataAvailable(event);
        }
    }

    @Override
    protected ReferencesPanel getPanel() {
        return getOwner();
    }

    @Override
    public LevelOptions getLevelOptions() {
        // Captures the GroupingOptions object current at this call; the returned LevelOptions
        // keeps using that object.
        final GroupingOptions options = getOwner().getSession().getGroupingOptions();
        return new LevelOptions() {
            @Override
            public boolean showsDetails(int level) {
                // With class grouping, no level shows details. With class-loader grouping only,
                // level 1 is the grouping level and only levels above 1 show details. With
                // neither, every level shows details.
                if (options.isGroupByClass()) return false;
                else if (options.isGroupByClassLoader()) return level > 1;
                return true;
            }

            @Override
            public boolean isGroupingLevel(int level) {
                return options.isGroupByClassLoader() && level == 1;
            }

            @Override
            public boolean isCumulated() {
                return options.isGroupByClass();
            }
        };
    }
}
