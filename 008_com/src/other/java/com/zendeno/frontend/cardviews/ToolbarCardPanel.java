/*
 * Adds a ChartToolbar to a card view and uses that toolbar as the action behind the empty card's
 * button. initToolbar creates the toolbar, and the two add hooks place it both in the top menu
 * builder and in the bottom toolbar area. createEmptyView builds the placeholder wording from
 * getItemName and isPlural, choosing singular or plural grammar.
 */
package com.zendeno.frontend.cardviews;

import com.sylanex.core.widgets.layout.ToolbarLayout;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.view.common.cards.toolbar.ChartToolbar;
import com.zendeno.frontend.view.common.data.DataModel;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.view.common.TableContext;
import com.zendeno.frontend.view.common.TableRowSource;
import com.zendeno.frontend.window.BaseWindow;

public abstract class ToolbarCardPanel<F extends BaseWindow> extends CardPanel<F>
{
	private ChartToolbar toolbar;


	public ToolbarCardPanel(TableContext<F> context)
	{
		super(context);
	}

	public ToolbarCardPanel(TableContext<F> context, TableRowSource<F> source)
	{
		super(context, source);
	}


	public void setData(DataModel dataModel)
	{
		// Delegates to the inherited applyData.
		applyData(dataModel);
	}


	public ChartToolbar getToolbar()
	{
		return toolbar;
	}


	public SelectableItem[] getTabs()
	{
		// No tabs by default; subclasses override this to supply some.
		return new SelectableItem[0];
	}


	@Override
	protected void initToolbar()
	{
		super.initToolbar();

		toolbar = new ChartToolbar(this);
	}


	@Override
	protected void addTopComponents(MenuBuilder builder)
	{
		super.addTopComponents(builder);

		// The toolbar goes into the top area, followed by a separator at the same priority.
		builder.add(toolbar, MenuBuilder.PRIORITY_TOP);
		builder.addSeparator(MenuBuilder.PRIORITY_TOP);
	}


	@Override
	protected void addBottomComponents(ToolbarLayout layout)
	{
		super.addBottomComponents(layout);

		layout.add(toolbar, ToolbarLayout.BOTTOM_AREA);
		layout.addSpacer(ToolbarLayout.BOTTOM_AREA);
	}


	/**
	 * Relies on initToolbar having already run, because the EmptyPanel constructor builds its
	 * button from the toolbar right away. With CardPanel's defaults ("statistics", not plural) the
	 * texts are "No statistics has been calculated. Press" and "to prepare a new statistics".
	 */
	@Override
	protected EmptyPanel createEmptyView()
	{
		String itemName = getItemName();
		String message;
		String hint;

		if (isPlural())
		{
			message = "No " + itemName + " have been calculated. Press";
			hint = "to prepare new " + itemName;
		}
		else
		{
			message = "No " + itemName + " has been calculated. Press";
			hint = "to prepare a new " + itemName;
		}

		return new EmptyPanel<>(this, toolbar, message, hint);
	}
}
