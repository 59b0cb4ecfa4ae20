/*
 * Lets the user write a filter script for the selected reference chain in a FilterScriptEditDialog
 * and uses its result as the query. The same dialog's filter model is then passed into the result
 * view. buildResult only runs after createQuery has returned a non-null query, which means the
 * dialog has already been created.
 */
package com.zendeno.frontend.j.c.e.f.f.actions;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree.FilterNode;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.views.details.FilterSelectionView;
import com.zendeno.frontend.filter.value.FilterDescriber;
import com.zendeno.frontend.filter.value.FilterScriptEditDialog;
import com.zendeno.frontend.views.heapwalker.graph.heap.references.ReferenceView;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.settings.SessionProvider;

import java.util.List;

public class ComputeTreeAction extends BaseObjectAction
{
	/**
	 * Dialog kept across invocations. It is created lazily on the first run with a live session.
	 */
	private FilterScriptEditDialog calculator;

	public ComputeTreeAction(ReferenceView owner)
	{
		super(owner);
	}

	@Override
	protected EvaluationRequest createQuery(FilterDescriber path)
	{
		HeapWalkerView walker = getWalker();
		// Without a live session, null is returned before the dialog is touched, so nothing is
		// shown.
		if (!walker.checkLiveSession()) {
			return null;
		}
		CascadingFrame parentWindow = walker.getFrame();
		// The dialog is reused as long as it belongs to the same frame
		if (calculator == null || calculator.getParentWindow() != parentWindow) {
			// A new dialog is built on the first use or whenever the walker's frame changed since
			// the last one.
			calculator = new FilterScriptEditDialog(parentWindow, new SessionProvider((SessionConfigHolder) walker.getSessionSource()), (SessionFrame) getWalker().getSessionSource());
		}
		// The dialog is primed with the current object-set depth and the selected path before it
		// is shown.
		calculator.setFilter(getLevel(walker), path);
		// The dialog result is cast to EvaluationRequest. A null result leaves the base action
		// showing nothing.
		return (EvaluationRequest) calculator.showAndGetResult();
	}

	@Override
	protected FilterSelectionView buildResult(EvaluationRequest query, FilterDescriber path, List<FilterNode> list)
	{
		// Adds the dialog's filter model to the result, so the view gets the script filter that
		// produced the query.
		return new FilterSelectionView(getWalker(), path, list, query, calculator.getFilterModel());
	}
}
