/*
 * Shows the TraceFilter objects that currently hide trace elements and lets the user select any
 * number of them to be shown again. A reference to the CallTracerView is kept so that the list
 * renderer can resolve thread and method ids through the view's main panel.
 */
package com.zendeno.frontend.calltracer;

import com.app.ui.CascadeFrame;
import com.app.ui.ListChooserDialog;
import com.zendeno.frontend.calltracer.filter.TraceFilter;

import javax.swing.ListSelectionModel;

public class HiddenElementsDialog extends ListChooserDialog<TraceFilter> {
    private final static String SETTINGS_KEY = "zendeno.views.cpu.tracer.showHiddenDialog";

    private final static int WIDTH = 500;
    private final static int HEIGHT = 500;

    private CallTracerView frontend;

    public HiddenElementsDialog(CascadeFrame frame, CallTracerView frontend) {
        super(frame, null, "Select Hidden Elements to be Shown", "Currently hidden elements:", WIDTH, HEIGHT);
        this.frontend = frontend;
    }

    public CallTracerView getFrontend() {
        return frontend;
    }

    /**
     * Returning false keeps the dialog from being disposed when it is closed.
     */
    protected boolean isDisposeOnClose() {
        return false;
    }

    protected int getSelectionMode() {
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    protected void createButtons() {
        super.createButtons();
        // The renderer receives this dialog so it can reach the view's model when it labels each
        // filter.
        getList().setCellRenderer(new ItemListCellRenderer(this));
    }

    /**
     * The help key reuses the same string constant as the settings key.
     */
    protected String getHelpKey() {
        return SETTINGS_KEY;
    }
}
