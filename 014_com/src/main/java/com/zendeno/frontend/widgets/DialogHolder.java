/*
 * Manages one dialog whose content, title, size and buttons come from subclasses. When the
 * application is not headless, createDialog builds a DialogAdapter, an AbstractDialog whose hooks
 * call back into the holder's overridable methods. In headless mode only the content component is
 * created, and most operations do nothing or return placeholders. createDialog must run before the
 * other instance methods, since window (or content in headless mode) stays null until then.
 * Showing the dialog ties it to the most recently active cascading frame and sets its owner from
 * the active frame.
 */
package com.zendeno.frontend.widgets;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.WindowState;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.views.ProfilerWindow;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class DialogHolder {
    private ProfilerWindow host;
    private DialogAdapter window;
    private Container content;

    /**
     * Picks an owner for the dialog: the first CascadingFrame from Frame.getFrames() that is
     * active, otherwise the last frame recorded by StackedDialog if that frame is visible. If
     * neither is found, the dialog's owner is left as it was.
     */
    public static void attachToActiveFrame(StackedDialog dialog) {
        Frame frame = null;
        for (Frame f : java.awt.Frame.getFrames()) {
            if (f instanceof CascadingFrame && f.isActive()) {
                frame = f;
                break;
            }
        }
        if (frame == null) {
            CascadingFrame cascadingFrame = StackedDialog.getLastFrame();
            if (cascadingFrame != null && cascadingFrame.isVisible()) {
                frame = cascadingFrame;
            }
        }

        if (frame != null) {
            dialog.setOwnerWindow(frame);
        }
    }

    /**
     * Raises the current owner before clearing it, so that window comes back to the front as the
     * dialog lets go of it.
     */
    public static void detachWindow(StackedDialog dialog) {
        Window ownerWindow = dialog.getOwnerWindow();
        if (ownerWindow != null) {
            ownerWindow.toFront();
        }
        dialog.setOwnerWindow((Window) null);
    }

    protected DialogHolder(ProfilerWindow host) {
        this.host = host;
    }

    protected ProfilerWindow getHost() {
        return host;
    }

    /**
     * In Swing mode the content is not built here; the adapter asks for it through its computeSize
     * hook, which calls createContent.
     */
    protected void createDialog() {
        if (isSwingMode()) {
            window = new DialogAdapter(host.getFrame());
        } else {
            content = createContent();
        }
    }

    protected abstract int getPreferredWidth();

    protected abstract int getPreferredHeight();

    protected abstract JComponent createContent();

    protected abstract String getTitle();

    protected String getSubtitle() {
        return null;
    }

    /**
     * Null until createDialog runs and always null in headless mode; setVisible2 may replace it
     * with a new adapter.
     */
    public DialogAdapter getWindow() {
        return window;
    }

    protected boolean canConfirm() {
        return true;
    }

    protected boolean canCreateDialog() {
        return true;
    }

    /**
     * In headless mode confirm and cancel do nothing.
     */
    protected void confirm() {
        if (isSwingMode()) {
            window.confirm();
        }
    }

    protected void cancel() {
        if (isSwingMode()) {
            window.cancel();
        }
    }

    /**
     * In headless mode each call returns a new button that is not attached to any dialog, so
     * callers need no null checks.
     */
    protected JButton getOkButton() {
        if (isSwingMode()) {
            return window.getOkButton();
        } else {
            return new JButton();
        }
    }

    protected JButton getCancelButton() {
        if (isSwingMode()) {
            return window.getCancelButton();
        } else {
            return new JButton();
        }
    }

    protected JButton getApplyButton() {
        if (isSwingMode()) {
            return window.getHelpButton();
        } else {
            return new JButton();
        }
    }

    public boolean isShowing() {
        if (isSwingMode()) {
            return window.isDialogShowing();
        } else {
            return false;
        }
    }

    protected void onContentAttached(JComponent component) {

    }

    public void addComponentListener(ComponentListener listener) {
        if (isSwingMode()) {
            window.addComponentListener(listener);
        }
    }

    /**
     * Headless mode validates the bare content, which requires createDialog to have run first.
     */
    public void validateLayout() {
        if (isSwingMode()) {
            window.validate();
        } else {
            content.validate();
        }
    }

    public void invalidateLayout() {
        if (isSwingMode()) {
            window.invalidate();
        } else {
            content.invalidate();
        }
    }

    public void setModal(boolean modal) {
        if (isSwingMode()) {
            window.setModal(modal);
        }
    }

    /**
     * Headless mode reports a fixed 600 by 400 rectangle at the origin.
     */
    public Rectangle getBounds() {
        if (isSwingMode()) {
            return window.computeBounds();
        } else {
            return new Rectangle(600, 400);
        }
    }

    /**
     * Before showing, the adapter is disposed and rebuilt if its parent is not the most recently
     * active cascading frame. The replacement does not carry over listeners or modality set on the
     * old adapter. Hiding never rebuilds it.
     */
    public void setVisible2(boolean visible) {
        if (isSwingMode()) {
            if (visible) {
                CascadingFrame lastFrame = CascadingFrame.getLastActive();
                if (window.getParentWindow() != lastFrame) {
                    window.dispose();
                    window = new DialogAdapter(lastFrame);
                }
            }
            window.setVisible(visible);
        }
    }

    public boolean isVisible() {
        if (isSwingMode()) {
            return window.isVisible();
        } else {
            return false;
        }
    }

    public void bringToFront() {
        if (isSwingMode()) {
            window.toFront();
        }
    }

    public void setBounds2(Rectangle r) {
        if (isSwingMode()) {
            window.setBounds(r);
        }
    }

    protected boolean isResizable() {
        return false;
    }

    protected String getHelpId() {
        return null;
    }

    protected WindowState.PlacementMode getSizePolicy() {
        return WindowState.PlacementMode.SIZE_ONLY;
    }

    protected JPanel getHeaderPanel() {
        return null;
    }

    /**
     * Checked on every call, so each method follows the application's current headless flag.
     */
    protected boolean isSwingMode() {
        return !FrontendApplication.getInstance().isHeadless();
    }

    /**
     * Inner dialog whose framework hooks forward to the enclosing holder, so subclasses of
     * DialogHolder need not extend AbstractDialog themselves.
     */
    public class DialogAdapter extends AbstractDialog {
        public DialogAdapter(CascadingFrame owner) {
            super(owner);
            initialize2();
        }

        /**
         * Returns the enclosing holder.
         */
        public DialogHolder getLayoutConstraints() {
            return DialogHolder.this;
        }

        @Override
        protected String getHelpKey() {
            return DialogHolder.this.getSubtitle();
        }

        @Override
        protected String getDialogTitle() {
            return DialogHolder.this.getTitle();
        }

        @Override
        protected JComponent computeSize() {
            return DialogHolder.this.createContent();
        }

        @Override
        protected int getPreferredWidth() {
            return DialogHolder.this.getPreferredWidth();
        }

        @Override
        protected int getPreferredHeight() {
            return DialogHolder.this.getPreferredHeight();
        }

        @Override
        protected void onContentAttached(JComponent subComponent) {
            DialogHolder.this.onContentAttached(subComponent);
        }

        @Override
        protected JPanel createExtraPanel() {
            return DialogHolder.this.getHeaderPanel();
        }

        /**
         * When showing, the owner is set first and then the bounds, both before the framework
         * makes the window visible. When hiding, the owner is dropped before the window is hidden.
         */
        @Override
        public void setVisible(boolean b) {
            if (b) {
                DialogHolder.attachToActiveFrame(this);
                setBounds(computeBounds());
            } else {
                DialogHolder.detachWindow(this);
            }
            super.setVisible(b);
        }

        @Override
        protected JButton getOkButton() {
            return super.getOkButton();
        }

        @Override
        protected JButton getCancelButton() {
            return super.getCancelButton();
        }

        @Override
        protected JButton getHelpButton() {
            return super.getHelpButton();
        }

        /**
         * Cancellation goes ahead only when the holder's canCreateDialog returns true.
         */
        @Override
        protected void cancel() {
            if (DialogHolder.this.canCreateDialog()) {
                super.cancel();
            }
        }

        /**
         * Confirmation goes ahead only when the holder's canConfirm returns true.
         */
        @Override
        protected void confirm() {
            if (DialogHolder.this.canConfirm()) {
                super.confirm();
            }
        }

        @Override
        protected boolean isResizeRemembered() {
            return DialogHolder.this.isResizable();
        }

        @Override
        protected String getPreferenceKey() {
            return DialogHolder.this.getHelpId();
        }

        @Override
        protected WindowState.PlacementMode getSizeMode() {
            return DialogHolder.this.getSizePolicy();
        }
    }
}
