/*
 * Abstract base for a tabbed section of the host: it holds the section model and declares the
 * lifecycle hooks. Subclasses must implement start, stop, activate, deactivate and dispose, while
 * show, hide, update and the two trace event hooks do nothing by default.
 */
package com.zendeno.frontend.view;

import com.zendeno.core.trace.TraceStream;
import com.zendeno.frontend.Host;
import com.zendeno.frontend.actions2.SectionModel;

/**
 * Section view
 *
 * @see DefaultViewStateRules
 * @see ViewContainer
 */
public abstract class SectionView
    extends AbstractTabbedView<Host>
{

    /*
     ******************************************************************************
     * CONSTANTS
     ******************************************************************************
     */

    public static final DefaultViewStateRules DEFAULT_STATE_RULES = new DefaultViewStateRules();

    /*
     ******************************************************************************
     * VARIABLES
     ******************************************************************************
     */

    private SectionModel model;

    /*
     ******************************************************************************
     * ACCESSORS
     ******************************************************************************
     */

    public SectionModel getModel()
    {
        return model;
    }

    /*
     ******************************************************************************
     * COMMUNICATION
     ******************************************************************************
     */

    public abstract void onActivate();

    public abstract void onDeactivate();

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public abstract void onDispose();

    public void onUpdate()
    {
    }

    /**
     * Resets the section model.
     */
    public void resetModel()
    {
        // Delegates to the model passed to the constructor; if that model was null, this throws
        // NullPointerException.
        model.reset();
    }

    public abstract void onStart();

    public abstract void onStop();

    /**
     * Called with a trace stream when an event is added. Both event hooks are empty here, so
     * sections that keep no per-event state need not override them.
     */
    public void onEventReceived(TraceStream event)
    {
    }

    public void onEventRemoved(TraceStream event)
    {
    }

    /*
     ******************************************************************************
     * INIT
     ******************************************************************************
     */

    public SectionView(Host host, SectionModel sectionModel, ViewContext<Host> rules)
    {
        // This constructor does not call init(); the shown subclasses call it themselves after
        // super returns.
        super(host, rules);
        this.model = sectionModel;
    }
}
