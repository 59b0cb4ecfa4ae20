/*
 * Base for actions whose result is shown in a call-tree-style view. compute() loads the item's
 * tree, letting getCallback adjust the request, and passes a non-null tree to the subclass's
 * buildResult. A null tree gives a null result. applyResult resets the view's data source and then
 * shows the result. configure marks the view sortable according to getWindowManager, which
 * defaults to true.
 */
package com.zendeno.frontend.analysis.views;

import com.zendeno.core.calltree.request.TrackingRequest;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.NodeHolder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.async.hotspots.AbstractCallTreeView;
import com.zendeno.frontend.d.display.ViewPanel;

import java.util.function.Consumer;

@SuppressWarnings("serial")
public abstract class TreeAction<V extends AbstractCallTreeView<R, ?>, R extends NodeHolder>
    extends NodeAction {

	protected abstract R buildResult(CallTreeNode2 n, TreeNodeItem item);

	protected final R computeResult(TreeNodeItem item) {
		
		// The callback is the only hook subclasses have to change the request, and it defaults to
		// a no-op.
		CallTreeNode2 tree = item.loadTree(((FrontendContext)getModel2().getFrontendContext()).getConnection(), getCallback());
		if (tree != null) {
			return this.buildResult(tree, item);
		}
		return null;
	}

	public Consumer<TrackingRequest<?>> getCallback() {
		return tr -> {};
	}

	protected final void applyResult(V view, R result, TreeNodeItem treeItem, boolean updateView) {
		// The data source is reset before the new result is shown; keep this order.
		view.getDataSource3().reset();
		view.showResult(result, treeItem, updateView);
	}

	@Override
	protected void configure(ActionContext viewInfo) {
		super.configure(viewInfo);
		viewInfo.setSortable(this.getWindowManager());
	}
	
	public boolean getWindowManager() {
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public V getView4() {
		return (V)super.getView();
	}
	
	@Override
	public ViewPanel getView() {
		return getView4();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void applyResult(ViewPanel view, Object result, TreeNodeItem treeItem, boolean updateView) {
		// Bridges the untyped NodeAction hook to the typed overload. A mismatched view or result
		// fails here with ClassCastException.
		this.applyResult((V)view, (R)result, treeItem, updateView);
	}

	@Override
	protected Object compute(TreeNodeItem item) {
		return this.computeResult(item);
	}
}
