package com.zendeno.frontend.graph.actions2;

import com.zendeno.core.graph.Selectable;
import com.zendeno.frontend.heap.walker.views.graph.GraphView;

import java.util.Collection;

/**
 * Abstract base class for actions that work on a primary selection of items plus another selection of extra items.
 */
@SuppressWarnings("serial")
public abstract class AbstractExtraSelectionAction extends AbstractSelectionAction
{
    private Collection<Selectable> extraSelection;

    protected AbstractExtraSelectionAction(GraphView host)
    {
        super(host);
    }

    /**
     * The extra selection is stored before the primary one, so both are set once the inherited
     * setter has run.
     */
    public void setSelections(Collection<Selectable> selection, Collection<Selectable> extraSelection)
    {
        this.extraSelection = extraSelection;
        super.setSelection(selection);
    }
    
    /**
     * May be null when only the inherited setSelection was used.
     */
    protected Collection<Selectable> getExtraSelection()
    {
        return extraSelection;
    }
}
