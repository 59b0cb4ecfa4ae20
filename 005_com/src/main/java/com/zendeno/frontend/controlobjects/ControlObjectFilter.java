/*
 * Provides the open/closed state filter of a probe's control object view, a FilterBase over
 * ProbedObject rows whose choices are ProbeFilterState values. It reads the probe model through
 * the owning ControlObjectsView to build the preference key and the label, and offers every
 * ProbeFilterState value in a combo box with a localized entry for all states.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.core.heap2.ProbedObject;
import com.zendeno.frontend.d.display.RowTypeComboBox;
import com.zendeno.frontend.ui.table.grid.filter.FilterBase;
import com.zendeno.frontend.ui.table.grid.filter.FilterHost;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.probe.timeline.ProbeFilterState;

public class ControlObjectFilter extends FilterBase<ProbedObject,ProbeFilterState> {

    public ControlObjectFilter( ControlObjectsView node ) {
        super( node );
    }

    protected ProbeModel getProbe() {
        return getNode().getHolder().getModel();
    }

    protected ControlObjectsView getNode() {
        return (ControlObjectsView) super.getHost();
    }

    @Override
    public String getPreferenceKey() {
        // The key includes the probe name so each probe stores its own filter choice; for a probe
        // named "files" it is "probe_controlObjects_files".
        return "probe_controlObjects_" + getProbe().getProbeName();
    }

    @Override
    public String getLabel() {
        return getProbe().getCategoryLabel();
    }

    @Override
    protected RowTypeComboBox<ProbeFilterState> createComboBox( Runnable enabledCallback ) {
        // Each state is labelled through labelOf.
        return new RowTypeComboBox<ProbeFilterState>( ProbeFilterState.values(), this::labelOf ) {
            @Override
            public String allTypesLabel() {
                return ProbeMessages.getString( "control.object.filter.state.all" );
            }
        };
    }

    @Override
    protected FilterHost getHost() {
        return getNode();
    }

}
