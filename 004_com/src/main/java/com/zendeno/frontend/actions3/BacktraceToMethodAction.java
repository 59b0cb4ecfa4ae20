/*
 * Computes backtraces to the selected node's method or payload with CallTreeTransformer and shows
 * them in a BacktraceTreeView. calculate picks the transformer call from the node type, and
 * configure turns on node merging before NodeModel freezes the filter. The constructor flag comes
 * back from shouldRefresh. AnalysisView.addAction uses it to decide whether the action needs a
 * parent action of the same class in the source view.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.PopupMenuItem;
import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.core.calltree.CallTreeTransformer;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.backtrace.view.BacktraceTreeView;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.PayloadNode;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.views.ViewContext;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

public class BacktraceToMethodAction extends AnalysisAction {
	/**
	 * Built from B with Alt plus the platform shortcut mask taken from PopupMenuItem.
	 */
	public final static KeyStroke ACCELERATOR_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.ALT_MASK | PopupMenuItem.shortcutKeyMask);

	/**
	 * Returned by shouldRefresh. The no-argument constructor sets it to true.
	 */
	private boolean backtraces;

	public BacktraceToMethodAction() {
		this(true);
	}

	public BacktraceToMethodAction(boolean backtraces) {
		this.backtraces = backtraces;

		putValue(Action.NAME, FrontendMessages.getMessage("calculate.backtraces.to.method.action"));
		putValue(Action.ACCELERATOR_KEY, ACCELERATOR_KEY);
		putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("calculate.backtraces.to.method.description"));
	}

	/**
	 * A CallTreeNode gives method backtraces, with the third argument set to the opposite of
	 * view.isSortable(). A PayloadNode gives payload backtraces by id and type, but only if the
	 * view is a TimeBasedNode that supplies the status. Any other node throws
	 * IllegalArgumentException with the node's text, and a null node throws NullPointerException
	 * instead.
	 */
	protected CallTreeTransformer.BacktraceResult calculate(CallTreeNode2 base, AnalysisView view) {
		DefaultMutableTreeNode node = view.getNode();

		if (node instanceof CallTreeNode) {
			CallTreeNode2 callTree = ((CallTreeNode) node).getCallTree();
			return new CallTreeTransformer().calculateBacktraces(base, callTree.getMethodId(), !view.isSortable());
		} else if (node instanceof PayloadNode && view instanceof TimeBasedNode) {
			PayloadNode payloadNode = (PayloadNode) node;

			return new CallTreeTransformer().calculatePayloadBacktraces(base, ((TimeBasedNode) view).getStatus(), payloadNode.getPayloadId(), payloadNode.getPayload().getType());
		} else {
			throw new IllegalArgumentException(node.toString());
		}
	}

	/**
	 * With this default, hasNoResults is always false. NodeModel.execute therefore never reaches
	 * getNoResultsKey, which throws, unless a subclass returns true here.
	 */
	protected boolean isSkipped(CallTreeTransformer.BacktraceResult transformer) {
		return false;
	}

	@Override
	protected String getNoResultsKey() {
		throw new UnsupportedOperationException();
	}

	protected BacktraceTreeView createBacktraceView(ViewContext context, AnalysisView originView) {
		return new BacktraceTreeView(context, originView, this);
	}

	/**
	 * NONE makes NodeModel.getNodeChildren return an empty frame list whatever node is selected.
	 */
	@Override
	protected Target2 getScope() {
		return Target2.NONE;
	}

	@Override
	protected void configure(ActionSettings filter) {
		super.configure(filter);
		// Set after the superclass defaults; NodeModel.createFilter freezes the filter right after
		// configure returns.
		filter.setMergeNodes(true);
	}

	@Override
	public boolean shouldRefresh() {
		return backtraces;
	}

	@Override
	public void updateEnabled(boolean selectionPathNonNull, boolean isRootNodeSelected, boolean forRecording, boolean hasSplitViews) {
		// With no context, showingRoot is false. Then a selected root alone is enough to enable
		// the action, as long as it is not for a recording.
		boolean showingRoot = getContext() != null && getContext().getModel().getView().isShowingRoot();
		setEnabled(!forRecording && (selectionPathNonNull || !showingRoot && isRootNodeSelected));
	}

	@Override
	protected CallTreeBase createResult(CallTreeNode2 base, AnalysisView originView) {
		return calculate(base, originView);
	}

	@Override
	protected DockableView createView(ViewContext context, AnalysisView originView) {
		return createBacktraceView(context, originView);
	}

	@Override
	protected boolean hasNoResults(Object result) {
		return isSkipped((CallTreeTransformer.BacktraceResult) result);
	}
}
