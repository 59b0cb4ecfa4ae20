/*
 * Presents a detail view as an OK/Cancel dialog when a display is available, and as a bare content
 * component when running headless. The inner WindowPeer takes its title, help key, size and
 * content from the outer view's abstract hooks. The outer view forwards button, layout, modality
 * and visibility calls to the peer. initPeer has to run before the other methods, since peer and
 * container stay null until then. Showing the dialog attaches it to the active cascade frame, and
 * hiding it brings that frame back to the front.
 */
package com.zendeno.frontend.view;

import com.welneria.framework.gui.SwingUtils;
import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.ui.OkCancelDialog;
import com.zendeno.frontend.GraphModel;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;

public abstract class AbstractDetailView {

    /**
     * Picks the frame the dialog should sit on: the first active CascadeFrame among all frames the
     * application has created, or else BaseDialog's shared owner frame while it is visible. If
     * neither exists, the dialog's explicit parent is left unchanged rather than cleared.
     */
    public static void attachOwner(final BaseDialog dialog) {
        Frame newParent = null;
        Frame[] frames = JFrame.getFrames();
        for (int i = 0; i < frames.length; i++) {
            Frame frame = frames[i];
            if (frame instanceof CascadeFrame) {
                if (frame.isActive()) {
                    newParent = frame;
                    break;
                }
            }
        }
        if (newParent == null) {
            CascadeFrame ownerFrame = BaseDialog.getOwnerFrame();
            if (ownerFrame != null && ownerFrame.isVisible()) {
                newParent = ownerFrame;
            }
        }
        if (newParent != null) {
            dialog.setExplicitParent(newParent);
        }
    }

    /**
     * Brings the previously attached parent to the front before dropping the link, so the frame
     * the dialog covered is on top again once it closes. With no parent, only the clearing
     * happens.
     */
    public static void detachOwner(final BaseDialog dialog) {
        Window pseudoOwner = dialog.getExplicitParent();
        if (pseudoOwner != null) {
            pseudoOwner.toFront();
        }
        dialog.setExplicitParent(null);
    }

    public class WindowPeer extends OkCancelDialog {

        /**
         * This is the enclosing view, not the CascadeFrame passed to the constructor, and every
         * hook below delegates to it.
         */
        final AbstractDetailView owner;

        /**
         * The frame argument only goes to the dialog superclass. The outer view is stored before
         * buildDialog runs, so any hook that buildDialog calls already finds it set.
         */
        public WindowPeer(CascadeFrame owner) {
            super(owner);
            this.owner = AbstractDetailView.this;
            buildDialog();
        }

        protected String getHelpKey() {
            return owner.getTitle();
        }

        protected String getDialogTitle() {
            return owner.getSubtitle();
        }

        protected JComponent createContentComponent() {
            return owner.createContent();
        }

        protected int getDialogWidth() {
            return owner.getWidth();
        }

        protected int getDialogHeight() {
            return owner.getHeight();
        }

        protected void decorateContent(JComponent contentComponent) {
            owner.onContentAdded(contentComponent);
        }

        /**
         * Showing attaches the owner frame before the centred bounds are set and the dialog
         * appears. Hiding detaches first, so the owner comes forward as the superclass hides the
         * dialog.
         */
        public void setVisible(boolean visible) {
            if (visible) {
                AbstractDetailView.attachOwner(this);
                setBounds(getCenteredBounds());
            }
            else {
                AbstractDetailView.detachOwner(this);
            }
            super.setVisible(visible);
        }

        /**
         * These overrides redeclare inherited protected members inside the nested class. That lets
         * AbstractDetailView, which is in a different package from OkCancelDialog, call them on
         * its peer.
         */
        protected JButton getOkButton() {
            return super.getOkButton();
        }

        protected JButton getCancelButton() {
            return super.getCancelButton();
        }

        protected JButton getHelpButton() {
            return super.getHelpButton();
        }

        /**
         * OK goes through only when the outer view's canStop agrees, and Cancel only when canStart
         * agrees. Otherwise the dialog stays as it is.
         */
        protected void onOk() {
            if (owner.canStop()) {
                super.onOk();
            }
        }

        protected void onCancel() {
            if (owner.canStart()) {
                super.onCancel();
            }
        }

        protected void markUnpacked() {
            super.markUnpacked();
        }

    }

    private GraphModel application;
    private WindowPeer peer;
    private Container container;

    protected AbstractDetailView(GraphModel application) {
        this.application = application;
    }

    /**
     * With a display, this builds the dialog on the application's cascade frame. Headless, it only
     * creates the content, so the layout methods have a container to work on.
     */
    protected void initPeer() {
        if (isEmbedded()) {
            peer = new WindowPeer(application.getCascadeFrame());
        }
        else {
            container = createContent();
        }
    }

    protected abstract int getWidth();
    protected abstract int getHeight();

    protected abstract JComponent createContent();
    protected abstract String getTitle();
    protected abstract String getSubtitle();

    public WindowPeer getPeer() {
        return peer;
    }

    protected boolean canStart() {
        return true;
    }

    protected boolean canStop() {
        return true;
    }

    /**
     * start runs the peer's cancel path and stop runs its OK path, so each is still subject to the
     * matching veto hook. Headless, both do nothing.
     */
    protected void start() {
        if (isEmbedded()) {
            peer.onCancel();
        }
    }

    protected void stop() {
        if (isEmbedded()) {
            peer.onOk();
        }
    }

    protected void reset() {
        if (isEmbedded()) {
            peer.markUnpacked();
        }
    }

    /**
     * Headless, this returns a new button that belongs to no dialog, a different one on every
     * call.
     */
    protected JButton getOkButton() {
        if (isEmbedded()) {
            return peer.getOkButton();
        }
        return new JButton();
    }

    protected JButton getSecondButton() {
        if (isEmbedded()) {
            return peer.getCancelButton();
        }
        return new JButton();
    }

    protected JButton getThirdButton() {
        if (isEmbedded()) {
            return peer.getHelpButton();
        }
        return new JButton();
    }

    /**
     * Reports the peer's confirmed state, not whether a window is on screen. Headless, it is
     * always false.
     */
    public boolean isShowing() {
        boolean showing;
        if (isEmbedded()) {
            showing = peer.isConfirmed();
        } else {
            showing = false;
        }
        return showing;
    }

    protected void onContentAdded(JComponent contentComponent) {
    }

    public void addComponentListener(ComponentListener listener) {
        if (isEmbedded()) {
            peer.addComponentListener(listener);
        }
    }

    public void validateLayout() {
        if (isEmbedded()) {
            peer.validate();
        }
        else {
            container.validate();
        }
    }

    public void invalidateLayout() {
        if (isEmbedded()) {
            peer.invalidate();
        }
        else {
            container.invalidate();
        }
    }

    public void setModal(boolean modal) {
        if (isEmbedded()) {
            peer.setModal(modal);
        }
    }

    /**
     * Headless, this returns a new 600 by 400 rectangle at the origin.
     */
    public Rectangle getBounds() {
        if (isEmbedded()) {
            return peer.getCenteredBounds();
        }
        else {
            return new Rectangle(600, 400);
        }
    }

    public void setDialogVisible(boolean visible) {
        if (isEmbedded()) {
            peer.setVisible(visible);
        }
    }

    /**
     * Every peer-dependent method checks this, so it must give the same answer it gave when
     * initPeer ran.
     */
    protected boolean isEmbedded() {
        return !SwingUtils.isHeadless();
    }

}
