/*
 * Hot spots variant of the allocation view: createView supplies an AllocationHotSpotsTree that
 * receives this view, and the other overrides return localized toolbar and calculate-action texts.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.frontend.sections.MemorySection;
import com.zendeno.frontend.FrontendMessages;

public class AllocationHotSpotsView extends AbstractAllocationView
	{
	public AllocationHotSpotsView(MemorySection parent)
		{
		super(parent);
		}

	@Override
	protected AllocationViewBase createView()
		{
		return new AllocationHotSpotsTree(getContext(), this);
		}

	@Override
	public String getToolbarText()
		{
		return FrontendMessages.getMessage("calculate.hot.spots.toolbar");
		}

	@Override
	public String getCalculateTextBefore()
		{
		return FrontendMessages.getMessage("allocation.hot.spots.calculate.prefix");
		}

	@Override
	public String getCalculateTextAfter()
		{
		return FrontendMessages.getMessage("allocation.hot.spots.calculate.suffix");
		}

	@Override
	public String getActionName()
		{
		return FrontendMessages.getMessage("calculate.allocation.hot.spots.action");
		}

	@Override
	public String getActionDescription()
		{
		return FrontendMessages.getMessage("calculate.allocation.hot.spots.description");
		}
	}
