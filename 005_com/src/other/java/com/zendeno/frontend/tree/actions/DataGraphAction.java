/*
 * Builds a query for the selected tree path through a cached QueryBuilder and wraps it, together
 * with the builder's result, in a filter description. The builder is created lazily and replaced
 * whenever the description context's parent frame differs from the one it was built for. No
 * request is made when the context has no data.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.core.base.request.params.QueryRequest;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree.legend.AttributeProvider;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.description.FilterDescription;
import com.zendeno.frontend.views.heap.walker.references.selection.QueryBuilder;
import com.zendeno.frontend.views.heap.walker.references.selection.TreeSelection;
import com.zendeno.frontend.graph.tree.OutgoingReferencesView;
import com.zendeno.settings.ConfigSource;
import com.zendeno.settings.SessionSettings;

import java.util.List;

public class DataGraphAction extends TreeNodeAction {

    private QueryBuilder cache;

    public DataGraphAction(OutgoingReferencesView context) {
        super(context);
    }

    @Override
    protected QueryRequest createData(TreeSelection selection) {
        DescriptionContext context = getDescriptionContext();
        if (!context.hasData()) { return null; }
        BaseFrame parent = context.getParentFrame();
        // the builder is bound to its parent frame
        if (cache == null || cache.getFrame() != parent) {
            cache = new QueryBuilder(parent, new SessionSettings((ConfigSource)context.getFrontend()), (FrontendContext)getDescriptionContext().getFrontend());
        }
        cache.apply(getObjectIndex(context), selection);
        return (QueryRequest)cache.build();
    }

    @Override
    protected FilterDescription createResult(QueryRequest data, TreeSelection selection, List<AttributeProvider> attrs) {
        // Relies on createData having run just before in actionPerformed, since cache is null
        // until then and its result belongs to the request just built.
        return new FilterDescription(getDescriptionContext(), selection, attrs, data, cache.getResult());
    }

}
