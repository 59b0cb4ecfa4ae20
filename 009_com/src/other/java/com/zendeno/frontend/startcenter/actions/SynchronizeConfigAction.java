/*
 * Triggers the owning SessionList's synchronize. The constructor sets a localized label and
 * tooltip and uses the shared synchronize icon from Resources.
 */
package com.zendeno.frontend.startcenter.actions;

import com.welneria.framework.gui.action.base.OwnerAction;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.startcenter.SessionList;

import java.awt.event.ActionEvent;

public class SynchronizeConfigAction extends OwnerAction<SessionList> {

	public SynchronizeConfigAction(SessionList list) {
		super(list);

		setLabel(Messages.getMessage("synchronize.config.action"));
		putValue(SHORT_DESCRIPTION, Messages.getMessage("synchronize.config.description"));
		putValue(SMALL_ICON, Resources.SYNCHRONIZE_ICON);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getOwner().synchronize();
	}
}
