/*
 * Action for one format of an ExportHost, identified by its index. Performing it selects that
 * format on the host, and its icon can show an enabled or disabled status. Disabling the action
 * for the host's current format makes the host switch to its default format.
 */
package com.zendeno.frontend.export.action;

import com.welneria.framework.gui.BaseAction;
import com.welneria.framework.gui.Icons;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.export.ExportHost;

import java.awt.event.ActionEvent;

public class FormatAction extends BaseAction {

    private ExportHost owner;
    private int formatIndex;

    public FormatAction(ExportHost owner, String desc, int formatIndex) {
        this.owner = owner;
        this.formatIndex = formatIndex;
        setLabel(desc);
        putValue(SMALL_ICON, Dialogs.emptyIcon);
        putValue(SHORT_DESCRIPTION, desc);
    }

    public int getFormatIndex() {
        return formatIndex;
    }

    public void resetIcon() {
        putValue(SMALL_ICON, Dialogs.emptyIcon);
    }

    public void setStatusIcon(boolean enable) {
        putValue(SMALL_ICON, enable ? Icons.enabledIcon : Icons.disabledIcon);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Selection caused by the user passes true, while the automatic fallback in setEnabled
        // passes false.
        owner.selectFormat(getFormatIndex(), true);
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        // This runs after super.setEnabled, so the check sees the new state; if the host's
        // selected format has just been disabled, the host falls back to its default format index.
        if (formatIndex == owner.getSelectedFormatIndex() && !enabled) {
            owner.selectFormat(owner.getDefaultFormatIndex(), false);
        }
    }
}
