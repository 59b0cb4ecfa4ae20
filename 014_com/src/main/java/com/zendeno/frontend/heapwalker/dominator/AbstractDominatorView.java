/*
 * Base view for dominator-based reference trees: it fixes the direction to incoming, wires a
 * dominator context menu and adds an unreferenced-objects mode toggle. The toggle is created in
 * initToggles, turned into a menu item in initComponents, added to the referenced-items popup and
 * enabled only when the advanced view is usable. Both tree-model factories build a new
 * IncomingSortKeys for this view on each call.
 */
package com.zendeno.frontend.heapwalker.dominator;

import com.zendeno.core.recording.ReferenceDirection;
import com.zendeno.core.messages.ReferenceMode;
import com.zendeno.frontend.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.views.references.ReferencesPanel;
import com.zendeno.frontend.calltree.ContextMenu;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeModel;

public abstract class AbstractDominatorView extends ReferencesView
{
	private ModeAction unreferencedToggle;
	private JMenuItem unreferencedMenuItem;
	
	protected AbstractDominatorView(ReferencesPanel modeToggle, HeapWalkerView parent)
	{
		super(modeToggle, parent);
	}
	
	/**
	 * Returns the unreferenced-objects toggle, which DominatorMenu adds to the context menu; it is
	 * null until initToggles has run.
	 */
	public ModeAction collectSelectedNodes()
	{
		return unreferencedToggle;
	}

	@Override
	protected ReferenceDirection getDirection()
	{
		return ReferenceDirection.INCOMING;
	}

	@Override
	protected ContextMenu createPopupMenu()
	{
		return new DominatorMenu(this);
	}
	
	@Override
	protected void initToggles()
	{
		super.initToggles();

		unreferencedToggle = new ModeAction(ReferenceMode.UNREFERENCED);
	}
	
	@Override
	protected void initComponents()
	{
		super.initComponents();
		
		// Uses the toggle created in initToggles, so that method has to run first or the menu item
		// gets a null action.
		unreferencedMenuItem = createMenuItem(unreferencedToggle, "Unreferenced Objects");
	}	
	
	protected IncomingSortKeys createDominatorModel()
	{
		return new IncomingSortKeys(this);
	}

	@Override
	public long measureNode(ReferenceNode node)
	{
		// Root nodes measure 0, and every other node gets the view-wide object count rather than a
		// per-node value.
		if (node instanceof RootReferenceNode)
		{
			return 0;
		}
		else
		{
			return getObjectCount();
		}
	}

	@Override
	public long getNodeCount(ReferenceNode node)
	{
		return node.getObject().getRetainedSize();
	}

	@Override
	public ReferenceNodeRenderer.TextAppender createRenderer()
	{
		return ReferenceNodeRenderer::appendReferenceHolders;
	}

	@Override
	protected void addReferencedItem(JPopupMenu menu)
	{
		super.addReferencedItem(menu);
		
		menu.add(unreferencedMenuItem);
	}
	
	@Override
	protected void updateEnabledState(boolean canUseAdvancedView)
	{
		super.updateEnabledState(canUseAdvancedView);

		unreferencedToggle.setEnabled(canUseAdvancedView);
	}
	
	@Override
	protected ReferenceTreeModel createTreeModel()
	{
		return createDominatorModel();
	}
	
	@Override
	protected TreeModel createTreeModel3()
	{
		return createDominatorModel();
	}
}
