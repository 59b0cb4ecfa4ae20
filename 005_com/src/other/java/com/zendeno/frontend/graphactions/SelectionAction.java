/*
 * Base for actions that work on heap items picked in a references view. Callers first store the
 * items with setSelection. When the action fires, a subclass builds a request from those items and
 * passes it to the panel, together with the view returned by createResultView. Enabling or
 * disabling the action also toggles the session's use flag.
 */
package com.zendeno.frontend.graphactions;

import com.zendeno.core.model.HeapItem;
import com.zendeno.core.util.collections.SampleCounters;
import com.zendeno.core.util.collections.counters.SampleCounter;
import com.zendeno.core.util.collections.counters.SampleCounterImpl;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.description.ReferenceChainSection;
import com.zendeno.frontend.description.SelectionResultView;
import com.zendeno.frontend.views.heapwalker.panes.common.BaseViewAction;
import com.zendeno.frontend.references.view.AbstractReferencesView;
import com.zendeno.frontend.references.view.SelectedNode;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

abstract public class SelectionAction extends BaseViewAction
{
    private AbstractReferencesView context;
    /**
     * Holds exactly the collection passed to the last setSelection call, without copying it. It is
     * null until the first call.
     */
    private Collection<HeapItem> selection;

    protected SelectionAction(AbstractReferencesView context)
    {
        super(context.getSession());
        this.context = context;
    }

    abstract protected ReferenceChainSection createView(List<SelectedNode> list);

    protected AbstractReferencesView getContext()
    {
        return this.context;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Keeps the session's use state matched to this action's enabled state on every change.
        this.context.getSession().setUseEnabled(enabled);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The references view is disposed before the inherited handling runs. Subclasses that call
        // super first therefore do their own work after the disposal.
        this.context.onDispose();
        super.actionPerformed(e);
    }

    public void setSelection(HeapItem selection)
    {
        // A single item is wrapped in an immutable one-element list, so the rest of the code
        // handles one code path.
        setSelection(Collections.singletonList(selection));
    }

    public void setSelection(Collection<HeapItem> selection)
    {
        this.selection = selection;
    }

    protected Collection<HeapItem> getSelection()
    {
        return this.selection;
    }

    protected SelectionStep createResultView()
    {
        // A null tab list selects the generic view titled "Selection in reference graph". Any
        // non-null list, even an empty one, goes to the subclass's createView.
        List<SelectedNode> nodes = this.context.getReferenceTabs();
        return nodes != null ? createView(nodes) : new SelectionResultView("Selection in reference graph",
            getModel());
    }

    protected SampleCounter buildSelectionSet()
    {
        return buildSet(this.selection);
    }

    protected SampleCounter buildSet(Collection<HeapItem> items)
    {
        // A null collection gives the shared empty counter. Otherwise the counter is sized to the
        // item count, and each item's id is added in iteration order.
        if (items != null) {
            SampleCounter samples = new SampleCounterImpl(items.size());
            for (HeapItem item: items) {
                samples.add(item.getId());
            }
            return samples;
        } else {
            return SampleCounters.empty();
        }
    }
}
