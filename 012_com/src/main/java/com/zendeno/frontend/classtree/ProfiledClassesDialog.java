/*
 * Hosts a SelectionPanel inside an OK/Cancel dialog and serves as that panel's Host. The dialog's
 * title, help key, preferred size and content hooks all read from the panel. Showing the dialog
 * refreshes the tree first, and buildRequest turns the current tree selection into a ClassFilter.
 */
package com.zendeno.frontend.classtree;

import com.app.ui.BaseDialog;
import com.app.ui.OkCancelDialog;
import com.zendeno.core.comm.message.ClassFilter;
import com.zendeno.frontend.aggregation.UiCallbacks;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A dialog for selecting a class and allowing a quick search on that tree of
 * classes.
 */
public class ProfiledClassesDialog
        extends OkCancelDialog
        implements SelectionPanel.Host {
    private SelectionPanel panel;

    public ProfiledClassesDialog(BaseDialog parent, UiCallbacks.ToolbarCallbacks provider) {
        this(parent, provider, false);
    }

    public ProfiledClassesDialog(BaseDialog parent, UiCallbacks.ToolbarCallbacks provider,
                                 boolean classOnly) {
        super(parent);
        // Assigned before buildDialog, since every hook below reads panel.
        panel = new SelectionPanel(this, provider, classOnly);
        buildDialog();
    }

    public JButton getOkButton() {
        return super.getOkButton();
    }

    /**
     * The panel calls this on a double-click of a class or method node; it delegates to onCancel.
     */
    public void activate() {
        onCancel();
    }

    protected String getHelpKey() {
        return panel.getHelpKey();
    }

    protected String getDialogTitle() {
        return panel.getTitle();
    }

    protected JComponent createContentComponent() {
        return panel;
    }

    public ClassFilter buildRequest() {
        return panel.buildRequest();
    }

    public void setVisible(boolean b) {
        // Only showing triggers a refresh, so the tree is reloaded from the provider each time the
        // dialog opens; hiding leaves it untouched.
        if (b) {
            panel.refresh();
        }
        super.setVisible(b);
    }

    protected int getPreferredWidth() {
        return panel.getPreferredWidth();
    }

    protected int getPreferredHeight() {
        return panel.getPreferredHeight();
    }
}
