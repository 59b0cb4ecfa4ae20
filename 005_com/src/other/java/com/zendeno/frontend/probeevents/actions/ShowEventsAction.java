/*
 * Probe toolbar action that filters a ProbeEventsView down to its selected rows. Its display name
 * and tooltip are built from the probe model's category. It is bound to C with Alt plus the
 * platform menu shortcut modifier.
 */
package com.zendeno.frontend.probeevents.actions;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.toolbar.actions2.ObjectToolbarAction;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Action to show the events in a probe view for a given object.
 */
public class ShowEventsAction extends ObjectToolbarAction {

	/**
	 * Combines the Alt mask with the platform's menu shortcut mask, so the modifier differs
	 * between systems.
	 */
	private static final KeyStroke showEventsKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C,InputEvent.ALT_DOWN_MASK|ShortcutMenu.menuShortcutMask);

	private ProbeEventsView target;

	public ShowEventsAction(ProbeEventsView view) {
		super(view.getProbe());
		target = view;
		ProbeModel probeModel = view.getProbe().getModel();

		String targetName = probeModel.getCategory();
		setDisplayName(ProbeMessages.getString("show.0.for.events.action", targetName));
		// The category is quoted and fills both placeholders of the description.
		putValue(Action.SHORT_DESCRIPTION, ProbeMessages.getString("show.0.for.event.in.1.view.description", ListUtil.quote(targetName), ListUtil.quote(probeModel.getCategory())));
		putValue(Action.ACCELERATOR_KEY, showEventsKeyStroke);
	}

	public void actionPerformed(ActionEvent event) {
		// Delegates to the view given to the constructor.
		target.filterToSelectedRows();
	}
}
