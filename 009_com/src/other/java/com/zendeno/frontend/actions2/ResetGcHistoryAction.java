/*
 * Starts disabled with reset icons and texts. Each click fires a RESET_GC_PROPERTY change with no
 * values, and listeners registered on the action handle it.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.liveness2.MemoryMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Asks listeners to reset the GC history.
 */
public class ResetGcHistoryAction extends ButtonSpec {

	/**
	 * Name listeners filter on; its old and new values are always null.
	 */
	public static final String RESET_GC_PROPERTY = "resetGC";

	private static final Icon smallIcon = Resources.getIcon("reset_gc_16.png");
	private static final Icon largeIcon = Resources.getIcon("reset_gc_24.png");

	public ResetGcHistoryAction() {
		setActionName(MemoryMessages.getMessage("reset.gc.history.action"));
		putValue(SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		putValue(SHORT_DESCRIPTION, MemoryMessages.getMessage("reset.gc.history.description"));
		setToolbarText(MemoryMessages.getMessage("reset.gc.history.toolbar"));

		// Its owner must enable it before clicks fire anything.
		setEnabled(false);
	}

	/**
	 * Notifies all listeners that GC history should be reset.
	 *
	 * @param event Action event
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// With both values null, Swing's property-change equality check cannot suppress the event,
		// so it is delivered on every click.
		firePropertyChange(RESET_GC_PROPERTY, null, null);
	}

}
