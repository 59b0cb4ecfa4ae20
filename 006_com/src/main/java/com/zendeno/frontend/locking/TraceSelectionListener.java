/*
 * When an event is picked in the combo box, loads the stack frames at the same index in the group
 * into the popup's trace list.
 */
package com.zendeno.frontend.locking;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TraceSelectionListener implements ActionListener
{
    final DetailProvider popup;

    TraceSelectionListener(DetailProvider popup)
    {
        this.popup = popup;
    }

    public void actionPerformed(ActionEvent event)
    {
        popup.loadTraceList(popup.traces.getStackFrames(popup.traceCombo.getSelectedIndex()));
    }
}
