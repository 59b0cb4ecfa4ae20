/*
 * Shows the hidden-node filters in a non-modal, single-selection list drawn with
 * HiddenNodeRenderer. It keeps the call tree context it was opened for, so getModel can hand that
 * context back.
 */
package com.zendeno.frontend.hiddennodes;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ElementListDialog;
import com.welneria.framework.gui.TypedList;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;

public class HiddenElementsDialog extends ElementListDialog<HiddenNodeFilter>
{
	private static final int dialogWidth = 500;
	private static final int dialogHeight = 500;

	private CallTreeContext model;

	public HiddenElementsDialog(BaseFrame parent, CallTreeContext model)
	{
		super(parent, null, CommonMessages.getString("select.hidden.elements.title"),
			FrontendMessages.getMessage("hidden.elements.label"), dialogWidth, dialogHeight);
		this.model = model;	
	}

	public CallTreeContext getModel()
	{
		return model;
	}

	@Override
	protected boolean isModalDialog()
	{
		// The dialog is non-modal, so other windows stay usable while the list is open.
		return false;
	}

	@Override
	protected int getVisibleRows()
	{
		return 2;
	}

	@Override
	protected void initialize()
	{
		super.initialize();
		// Each HiddenNodeFilter is shown through its node's icon and label.
		TypedList.setCellRendererOf(getList(), new HiddenNodeRenderer());
	}

	@Override
	protected boolean allowsMultiSelect()
	{
		return false;
	}
}
