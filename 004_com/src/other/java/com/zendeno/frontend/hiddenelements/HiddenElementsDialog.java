/*
 * Dialog listing hidden element items with multiple-interval selection, in the order they are
 * given, drawn by FilterListRenderer. It keeps the controller so the renderer can reach session
 * data through getController.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.ListDialog;
import com.welneria.framework.gui.ListUtils;
import com.welneria.framework.gui.PersistentFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.analysis.hiddenelements.items.ElementItem;

import javax.swing.ListSelectionModel;

public class HiddenElementsDialog extends ListDialog<ElementItem> {
	/**
	 * Despite its name this holds the controller, not the parent frame passed to the superclass.
	 */
	private HiddenElementsController owner;

    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 500;
	
	public HiddenElementsDialog(PersistentFrame owner, HiddenElementsController controller) {
		super(owner, null, FrontendMessages.getMessage("show.hidden.elements.title"), FrontendMessages.getMessage("hidden.elements.label"), DEFAULT_WIDTH, DEFAULT_HEIGHT);
		this.owner = controller;
	}

	public HiddenElementsController getController() {
		return owner;
	}

    @Override
    protected int getSelectionMode() {
		return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		// Installed after the superclass has built the list; the renderer gets this dialog so it
		// can look up thread and method names.
		ListUtils.setCellRenderer(getList(), new FilterListRenderer(this));
	}

	@Override
	protected boolean isSorted() {
		return false;
	}
}
