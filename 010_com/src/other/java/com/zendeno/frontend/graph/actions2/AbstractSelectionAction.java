/*
 * Base for graph actions that work on a collection of selected items. It stores the selection and
 * the graph view host, and it lets the host prepare before each run. Subclasses receive the
 * selection through setSelection or selectItem. Their actionPerformed calls this one, which calls
 * host.beforeAction before the inherited action. They then build a request from getSelection or
 * getSelectedIds and pass createResultView to the session, which gives their own createPanel view
 * whenever the host has a history.
 */
package com.zendeno.frontend.graph.actions2;

import com.zendeno.agent.util.collections.LongIdList;
import com.zendeno.agent.util.collections.LongIds;
import com.zendeno.core.graph.Selectable;
import com.zendeno.frontend.heap.walker.ResultView;
import com.zendeno.frontend.heap.walker.results.PathResultView;
import com.zendeno.frontend.heap.walker.results.SelectionResultView;
import com.zendeno.frontend.heap.walker.views.base.AbstractHeapWalkerAction;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;
import com.zendeno.frontend.gcroot.PathSelection;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Base class for actions that work on a selection of Selectable items.
 */
@SuppressWarnings("serial")
public abstract class AbstractSelectionAction extends AbstractHeapWalkerAction
{
    private GraphView host;
    
    private Collection<Selectable> selection;
    
    protected AbstractSelectionAction(GraphView host)
    {
        super(host.getGraphComponent());
        this.host = host;
    }
    
    protected abstract PathResultView createPanel(List<PathSelection> history);
    
    protected GraphView getHost()
    {
        return host;
    }

    @Override
    public void setEnabled(boolean isEnabled)
    {
        super.setEnabled(isEnabled);
        // Enabling or disabling this action also toggles all actions of the host's graph
        // component.
        host.getGraphComponent().setActionsEnabled(isEnabled);
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        host.beforeAction();
        super.actionPerformed(e);
    }
    
    public void selectItem(Selectable item)
    {
        setSelection(Collections.singletonList(item));
    }
        
    public void setSelection(Collection<Selectable> selection)
    {
        this.selection = selection;
    }
    
    protected Collection<Selectable> getSelection()
    {
        return selection;
    }
    
    protected ResultView createResultView()
    {
        // Without a history there is no path view to build, so a generic selection view with a
        // fixed title is used instead.
        List history = host.getHistory();
        if (history != null) {
            return createPanel(history);
        }
        else {
            return new SelectionResultView("Selection in reference graph", getSnapshot());
        }
    }

    protected LongIds getSelectedIds()
    {
        return toIds(selection);
    }

    /**
     * A null collection gives an empty id list. Otherwise each item's id is added in iteration
     * order, so three items give three ids.
     */
    protected LongIds toIds(Collection<Selectable> selectables)
    {
        if (selectables != null) {
            LongIds longs = new LongIdList(selectables.size());
            for (Selectable selectable : selectables) {
                longs.add(selectable.getId());
            }
            return longs;
        }
        else {
            return LongIds.of();
        }
    }
}
