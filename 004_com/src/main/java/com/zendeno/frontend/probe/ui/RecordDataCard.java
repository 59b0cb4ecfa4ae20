/*
 * Hint card asking the user to start recording: the given toolbar action is shown between a
 * localized prefix text and a localized suffix text.
 */
package com.zendeno.frontend.probe.ui;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.cards.ActionHintCard;

public class RecordDataCard extends ActionHintCard<MainWindow> {

    public RecordDataCard(ProbeSessionView probePanel, ToolbarAction action) {
        super(probePanel, action, FrontendMessages.getMessage("press.record.data.prefix"),
                FrontendMessages.getMessage("press.record.data.suffix"));
    }

}
