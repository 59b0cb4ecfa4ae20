/*
 * Base for session-scoped async tree views. It turns off merging, collapsing, splitting and
 * expanding, keeps the root row visible, and takes its async selection from the options panel's
 * add-async check box. A static helper builds a FilterProvider that resolves each key against the
 * session configuration's filter settings, using the current session key.
 */
package com.zendeno.frontend.calltree.async;

import com.zendeno.core.calltree.FilterProvider;
import com.zendeno.core.a.calltree.AsyncTreeConverter;
import com.zendeno.core.comm.request.query.TreeQuery;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.views.calltree.async.actions.AnalysisContext;
import com.zendeno.frontend.views.calltree.async.actions.AnalysisSource;

import java.util.List;

public abstract class AbstractSessionTreeView<R extends AsyncTreeConverter.TreeResult,
            V extends AsyncOptionsPanel<R>> extends AbstractTreeView<R, V> {

    /**
     * The lambda reads the session configuration and the session key on every lookup, not once at
     * creation, so later changes to either are seen by the provider.
     */
    public static FilterProvider sessionAsyncFilter(FrontendContext app) {
        return key -> app.getSessionConf().getFilterSettings().filterFor(key, app.getSession().getSessionKey());
    }

    public AbstractSessionTreeView(ViewHost viewHost, AnalysisAction analysisAction, AnalysisContext dataset) {
        super(viewHost, analysisAction, dataset);
    }

    @Override
    public TreeQuery createQuery(AnalysisSource source, List<ObjectLocation> roots) {
        return null;
    }

    @Override
    protected boolean canMerge() {
        return false;
    }

    @Override
    public boolean canCollapse() {
        return false;
    }

    @Override
    public boolean canSplit() {
        return false;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    /**
     * The raw cast relies on the panel being an AsyncOptionsPanel, which the class's panel type
     * bound requires. While that panel's add-async box is hidden, this reports true.
     */
    @Override
    protected boolean isSelectionAsync() {
        return ((AsyncOptionsPanel) getOptionsPanel()).isAsyncIncluded();
    }


    @Override
    public boolean isRootVisible() {
        return true;
    }
}
