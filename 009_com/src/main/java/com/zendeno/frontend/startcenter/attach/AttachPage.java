/*
 * Serves as the base for attach dialogs. It fixes the title, a 600x500 preferred size and an OK
 * button relabelled to start that begins disabled. The body comes from subclasses through
 * buildPanel, which initPanel calls. The FrontendFrame is kept for subclasses, and its owner
 * window becomes the dialog's parent.
 */
package com.zendeno.frontend.startcenter.attach;

import com.welneria.framework.gui.OkCancelDialog;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class AttachPage extends OkCancelDialog {

    private FrontendFrame host;

    public AttachPage(FrontendFrame host) {
        super(host.getOwnerWindow());

        this.host = host;
    }

    protected abstract void buildPanel(JPanel panel);

    @Override
    protected String getDialogTitle() {
        return FrontendMessages.getMessage("attach.to.jvm.title");
    }

    protected FrontendFrame getHost() {
        return host;
    }

    @Override
    protected void initLayout() {
        super.initLayout();

        JButton button = getOkButton();
        // OK stays off until a subclass enables it; AttachChooser does so on an openEnabled
        // change.
        button.setEnabled(false);
        button.setText(FrontendMessages.getMessage("start.action"));
    }

    @Override
    protected void initPanel(JPanel panel) {
        buildPanel(panel);
    }

    @Override
    protected int getPreferredWidth() {
        return 600;
    }

    @Override
    protected int getPreferredHeight() {
        return 500;
    }
}
