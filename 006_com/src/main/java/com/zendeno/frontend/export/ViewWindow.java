/*
 * Dialog whose content, title, help key, size, header panel and bound saving are all taken from
 * its ViewWrapper. Showing it attaches it to the active application frame and recomputes its
 * bounds before the superclass makes it visible. Hiding it raises the owner window and then
 * detaches it.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.LayoutMode;
import com.welneria.framework.gui.OkCancelDialog;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ViewWindow extends OkCancelDialog {

    final ViewWrapper owner;

    public ViewWindow(ViewWrapper viewWrapper, AppFrame appFrame) {
        super(appFrame);
        // owner is assigned before buildDialog because the overridden content and size methods
        // that building calls all use it.
        this.owner = viewWrapper;
        buildDialog();
    }

    public ViewWrapper getDialogTitle() {
        return owner;
    }

    @Override
    protected String getHelpKey() {
        return owner.getTitle();
    }

    @Override
    protected String getDialogTitle2() {
        return owner.getDescription();
    }

    @Override
    protected JComponent createContent() {
        return owner.createContent();
    }

    @Override
    protected int getContentWidth() {
        return owner.getDefaultWidth();
    }

    @Override
    protected int getContentHeight() {
        return owner.getDefaultHeight();
    }

    @Override
    protected void onContentCreated(JComponent content) {
        owner.onComponentAdded(content);
    }

    @Override
    protected JPanel createExtraPanel() {
        return owner.createHeader();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            ViewWrapper.attachToActiveFrame(this);
            // Bounds are recomputed every time the dialog is shown, after the owner frame has been
            // chosen.
            setBounds(computeBounds());
        } else {
            ViewWrapper.detachFromWindow(this);
        }
        super.setVisible(visible);
    }

    /**
     * These overrides only pass the buttons through, so that ViewWrapper, in the same package, can
     * hand them out.
     */
    @Override
    public JButton getPrimaryButton() {
        return super.getPrimaryButton();
    }

    @Override
    protected JButton getCancelButton() {
        return super.getCancelButton();
    }

    @Override
    public JButton getHelpButton() {
        return super.getHelpButton();
    }

    /**
     * Reached by the Cancel button, Escape and the window's close button (OkCancelDialog's
     * actionPerformed); it goes through only if the wrapper reports itself persistent.
     */
    @Override
    protected void confirm() {
        if (owner.isPersistent()) {
            super.confirm();
        }
    }

    /**
     * Reached by the OK button; it goes through only if the wrapper allows creation, otherwise the
     * dialog stays open.
     */
    @Override
    protected void cancel() {
        if (owner.isCreateAllowed()) {
            super.cancel();
        }
    }

    @Override
    protected boolean isRememberBounds() {
        // Bounds are remembered only for singleton wrappers, under the key that getWindowName
        // returns.
        return owner.isSingleton();
    }

    @Override
    protected String getPersistenceKey() {
        return owner.getWindowName();
    }

    @Override
    protected LayoutMode getSizeMode() {
        return owner.getSizePolicy();
    }
}
