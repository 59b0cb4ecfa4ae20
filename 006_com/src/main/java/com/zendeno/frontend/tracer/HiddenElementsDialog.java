/*
 * Modal-style list dialog that shows the elements currently hidden in a tracer view and lets the
 * user pick several to show again. The dialog is kept after hiding instead of disposed, so the
 * owner can show it again. It installs HiddenElementRenderer on its list, and that renderer calls
 * back into getTracerView to reach the session.
 */
package com.zendeno.frontend.tracer;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.SelectionListDialog;

import javax.swing.ListSelectionModel;

public class HiddenElementsDialog extends SelectionListDialog {
    /**
     * Also returned as the help key.
     */
    private static final String SETTINGS_KEY = "zendeno.views.cpu.tracer.showHiddenDialog";
    private static final int WIDTH = 500;
    private static final int HEIGHT = 500;
    private TracerView owner;

    public HiddenElementsDialog(AppFrame frame, TracerView owner) {
        super(frame, null, "Select Hidden Elements to be Shown", "Currently hidden elements:", WIDTH, HEIGHT);
        this.owner = owner;
    }

    public TracerView getTracerView() {
        return owner;
    }

    @Override
    protected boolean shouldDisposeOnHide() {
        return false;
    }

    @Override
    protected int getSelectionMode() {
        // Lets the user select several, non-adjacent elements at once.
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // Installed right after the base class builds its buttons. The renderer keeps this dialog
        // to reach the tracer view.
        getList().setCellRenderer(new HiddenElementRenderer(this));
    }

    @Override
    protected boolean hasFilter() {
        // No filter field is offered above the list.
        return false;
    }

    @Override
    protected String getHelpKey() {
        return SETTINGS_KEY;
    }
}
