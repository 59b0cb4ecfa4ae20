/*
 * Analysis action that fetches the classes allocated at the call stack of a selected allocation
 * tree node and shows them in an AllocationClassesView. fetchResult asks the AllocationResolver
 * for a TreeRequest built from the node's path. It sends that request to the session controller as
 * an ALLOCATION_TREE_CLASSES command and expects ObjectListData back. An empty class list is
 * reported with the empty message; otherwise the new view receives the list through
 * showAllocation. The action is enabled only when the superclass allows it and class resolution is
 * enabled for the session.
 */
package com.zendeno.frontend.j.allocationview;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.KeyBindings;
import com.zendeno.core.agent.AgentCommand;
import com.zendeno.core.recording.tree.TreeRequest;
import com.zendeno.core.snapshot.ObjectListData;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.views2.CpuViewBase;
import com.zendeno.frontend.views.analysis.calltree.CallTreeModel;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.analysis.actions.AbstractAnalysis;
import com.zendeno.frontend.analysis.actions.AllocationsView;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.analysis.actions.AnalysisOptions;
import com.zendeno.frontend.allocation2.ClassResolutionGuard;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ShowClassesAction extends AnalysisAction
{
	/**
	 * Alt plus the platform's menu shortcut modifier plus C.
	 */
	public static final KeyStroke SHORTCUT_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK | KeyBindings.menuShortcutMask);
	
	private AllocationResolver source;
	/**
	 * Passed into the analysis options in configureOptions.
	 */
	private boolean newView;

	public ShowClassesAction(AllocationResolver source, boolean newView)
	{
		this.source = source;
		this.newView = newView;
		putValue(Action.NAME, "Show Classes");
		putValue(Action.ACCELERATOR_KEY, SHORTCUT_KEY);
		putValue(Action.SHORT_DESCRIPTION, "Show classes at this allocation spot in a new view");
	}
	
	protected ObjectListData findClasses(AbstractAnalysis tree)
	{
		TreeRequest request = source.resolveTree((AllocationsView) tree, CallTreeModel.pathOf((CallTreeNode) tree.getTreeNode()));
		// A null request from the resolver means no command is sent and the fetch result is null.
		if (request != null)
			return ((SessionFrame) getHost().getFrame()).getController().request(AgentCommand.ALLOCATION_TREE_CLASSES, request, ObjectListData.class);
		else
			return null;
	}
	
	protected boolean hasNoClasses(ObjectListData classList)
	{
		return classList.getObjects().isEmpty();
	}

	@Override
	protected String getEmptyMessage()
	{
		return "No allocations were found at the selected call stack";
	}

	protected AllocationClassesView createClassesView(CpuViewBase base, AbstractAnalysis tree)
	{
		// The view keeps this action so that its summary panel can return it as the host's
		// analysis action.
		return new AllocationClassesView(base, this);
	}

	protected void populateView(AllocationClassesView classes, ObjectListData classList, AbstractAnalysis stack)
	{
		classes.showAllocation(stack, classList);
	}
	
	@Override
	protected boolean isUpdatable()
	{
		return false;
	}
	
	@Override
	public boolean isEnabledFor(AbstractAnalysis tree)
	{
		return super.isEnabledFor(tree) && ClassResolutionGuard.isClassResolutionEnabled(CascadingFrame.getActiveWindow(), (SessionFrame) getHost().getFrame());
	}

	@Override
	protected void configureOptions(AnalysisOptions options)
	{
		options.setNewView(newView);
	}

	@Override
	protected void showResult(AutoUpdatable view, Object rawData, AbstractAnalysis tree)
	{
		// The raw data is cast to ObjectListData, the type that fetchResult produces.
		ObjectListData classList = (ObjectListData) rawData;
		populateView((AllocationClassesView) view, classList, tree);
	}

	@Override
	protected AutoUpdatable createResultView(CpuViewBase base, AbstractAnalysis tree)
	{
		return createClassesView(base, tree); 
	}

	@Override
	protected boolean isEmptyResult(Object rawData)
	{
		ObjectListData classList = (ObjectListData) rawData;
		return hasNoClasses(classList);
	}

	@Override
	protected Object fetchResult(AbstractAnalysis tree)
	{
		return findClasses(tree);
	}
}
