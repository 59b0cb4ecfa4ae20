/*
 * Call-tree variant of the allocation view: createView supplies an AllocationCallTreePanel, and
 * getView and getCallTreePanel cast the content back to that type, so getNodes and getCallTreeView
 * read from the same panel. The remaining overrides return localized texts for the toolbar and the
 * calculate action.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.CallTreeView;

import java.util.List;

public class AllocationCallTreeView extends AbstractAllocationView
	{
	public AllocationCallTreeView(MemorySection parent)
		{
		super(parent);
		}

	@Override
	protected AllocationViewBase createView()
		{
		return new AllocationCallTreePanel(getContext(), this);
		}

	protected AllocationCallTreePanel getCallTreePanel()
		{
		// The cast holds because the base class sets its content view only from createView, which
		// here returns this panel type.
		return (AllocationCallTreePanel) super.getView();
		}

	public List<ObjectLocation> getNodes()
		{
		return getCallTreePanel().getNodes();
		}

	public CallTreeView getCallTreeView()
		{
		return getCallTreePanel();
		}

	@Override
	public String getToolbarText()
		{
		return FrontendMessages.getMessage("calculate.call.tree.toolbar");
		}

	@Override
	public String getCalculateTextBefore()
		{
		return FrontendMessages.getMessage("allocation.call.tree.calculate.prefix");
		}

	@Override
	public String getCalculateTextAfter()
		{
		return FrontendMessages.getMessage("allocation.call.tree.calculate.suffix");
		}

	@Override
	public String getActionName()
		{
		return FrontendMessages.getMessage("calculate.allocation.call.tree.action");
		}

	@Override
	public String getActionDescription()
		{
		return FrontendMessages.getMessage("calculate.allocation.call.tree.description");
		}

	@Override
	protected AllocationViewBase getView()
		{
		return getCallTreePanel();
		}
	}
