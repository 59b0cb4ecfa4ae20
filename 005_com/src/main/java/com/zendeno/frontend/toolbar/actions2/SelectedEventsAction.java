package com.zendeno.frontend.toolbar.actions2;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.frontend.views.probes.ProbeContext;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;

/**
 * An action for viewing the events of the current selection.
 */
public class SelectedEventsAction extends EventDataAction {

    /**
     * Constructor.
     * @param owner the context owning this action
     * @param showAccelerator whether to show an accelerator key
     * @param byCategory whether to name the selection by the probe's category instead of its subtitle
     */
    public SelectedEventsAction( ProbeContext owner, boolean showAccelerator, boolean byCategory ) {
        // The super call stores the owner first, and then the probe model is read through it.
        super( owner, showAccelerator );
        ProbeModel model = owner.getHolder().getModel();
        // The name is either the category or the subtitle; the description quotes it while the
        // name uses it unquoted.
        String subtitle = byCategory ? model.getCategory() : model.getSubtitle();
        setName4( ProbeMessages.getString( "show.events.for.selected.0.action", new Object[]{ subtitle }));
        putValue( SHORT_DESCRIPTION, ProbeMessages.getString( "show.events.for.selected.0.description", new Object[]{ ListUtil.quote( subtitle )}));
    }

}
