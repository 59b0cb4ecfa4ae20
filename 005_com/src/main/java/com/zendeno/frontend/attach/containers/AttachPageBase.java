/*
 * Base dialog for attaching to a JVM, parented to the frontend context's frame and titled from the
 * messages. The standard layout is built first; then the OK button is relabelled as start and
 * disabled. It stays off until a subclass enables it, as SessionAttachPanel does on an openEnabled
 * change. Subclasses add their own controls to the button panel through wrapWithToolBar.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.framework.gui.AbstractDialog;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class AttachPageBase extends AbstractDialog {

    private FrontendContext owner;

    public AttachPageBase(FrontendContext owner) {
        super(owner.getFrame());
        this.owner = owner;
    }

    protected abstract void wrapWithToolBar(JPanel buttonPanel);

    @Override
    protected String createTitle() {
        return FrontendMessages.getMessage("attach.to.jvm.title");
    }

    protected FrontendContext getCredentials() {
        return owner;
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        JButton okButton = getOkButton();
        okButton.setEnabled(false);
        okButton.setText(FrontendMessages.getMessage("start.action"));
    }

    @Override
    protected void addButtonPanelExtras(JPanel buttonPanel) {
        wrapWithToolBar(buttonPanel);
    }

    @Override
    protected int getBaseWidth() {
        return 600;
    }

    @Override
    protected int getBaseHeight() {
        return 500;
    }

}
