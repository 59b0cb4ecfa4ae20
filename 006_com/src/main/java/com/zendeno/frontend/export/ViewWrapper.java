/*
 * Holds a view that runs either in a ViewWindow dialog or as bare content. isNotAvailable makes
 * the choice and is true whenever the application is not in console mode. initView creates one or
 * the other, and afterwards most methods forward to the window in dialog mode. Without a window
 * they do nothing, or return a fresh JButton, false or a fixed 600 by 400 rectangle. The static
 * helpers choose and release the owner frame that ViewWindow.setVisible uses.
 */
package com.zendeno.frontend.export;

import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.LayoutMode;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class ViewWrapper {
    private BaseFrame session;
    private ViewWindow window;
    private Container fallbackContainer;

    /**
     * Prefers the first application frame that reports itself active. Failing that, it uses the
     * dialog framework's last owner if that frame is still visible. With neither, the dialog's
     * owner is left unchanged.
     */
    public static void attachToActiveFrame(AppDialog dialog) {
        AppFrame active = null;
        Frame[] frames = JFrame.getFrames();
        for (Frame frame : frames) {
            if (frame instanceof AppFrame && frame.isActive()) {
                active = (AppFrame) frame;
                break;
            }
        }
        if (active == null) {
            AppFrame lastActive = AppDialog.getLastOwner();
            if (lastActive != null && lastActive.isVisible()) {
                active = lastActive;
            }
        }
        if (active != null) {
            dialog.setOwnerWindow(active);
        }
    }

    public static void detachFromWindow(AppDialog dialog) {
        // The owner is raised before the link is cleared, so that window comes back to the front
        // as the dialog goes away.
        Window owner = dialog.getOwnerWindow();
        if (owner != null) {
            owner.toFront();
        }
        dialog.setOwnerWindow((Window) null);
    }

    protected ViewWrapper(BaseFrame session) {
        this.session = session;
    }

    protected BaseFrame getSession() {
        return session;
    }

    /**
     * Must run before any forwarding method. In dialog mode it creates the window, which builds
     * its content through createContent. Otherwise it calls createContent directly and keeps the
     * result for validateView and invalidateView.
     */
    protected void initView() {
        if (isNotAvailable()) {
            window = new ViewWindow(this, this.session.getWindowHandle());
        } else {
            fallbackContainer = createContent();
        }
    }

    protected abstract int getDefaultWidth();

    protected abstract int getDefaultHeight();

    protected abstract JComponent createContent();

    protected abstract String getTitle();

    protected abstract String getDescription();

    public ViewWindow getWindow() {
        return window;
    }

    /**
     * The default of true lets ViewWindow.confirm go through to the superclass.
     */
    public boolean isPersistent() {
        return true;
    }

    /**
     * The default of true lets ViewWindow.cancel go through to the superclass.
     */
    protected boolean isCreateAllowed() {
        return true;
    }

    protected void onWindowClose() {
        if (isNotAvailable()) {
            // Goes through ViewWindow.cancel, so the window acts only if isCreateAllowed returns
            // true.
            window.cancel();
        }
    }

    protected void onWindowOpen() {
        if (isNotAvailable()) {
            // Goes through ViewWindow.confirm, so the window acts only if isPersistent returns
            // true.
            window.confirm();
        }
    }

    public JButton getPrimaryButton() {
        if (isNotAvailable()) {
            return window.getPrimaryButton();
        }
        // Without a window, each call returns a new button that is not attached to anything.
        return new JButton();
    }

    protected JButton getSecondaryButton() {
        if (isNotAvailable()) {
            return window.getCancelButton();
        }
        return new JButton();
    }

    protected JButton getTertiaryButton() {
        if (isNotAvailable()) {
            return window.getHelpButton();
        }
        return new JButton();
    }

    public boolean wasCancelled() {
        if (isNotAvailable()) {
            return window.isConfirmed();
        }
        return false;
    }

    protected void onComponentAdded(JComponent component) {

    }

    public void addResizeListener(ComponentListener listener) {
        if (isNotAvailable()) {
            window.addComponentListener(listener);
        }
    }

    public void validateView() {
        if (isNotAvailable()) {
            window.validate();
        } else {
            fallbackContainer.validate();
        }
    }

    public void invalidateView() {
        if (isNotAvailable()) {
            window.invalidate();
        } else {
            fallbackContainer.invalidate();
        }
    }

    public void setModal(boolean modal) {
        if (isNotAvailable()) {
            window.setModal(modal);
        }
    }

    public Rectangle getBounds() {
        if (isNotAvailable()) {
            return window.computeBounds();
        }
        // Fixed size used when there is no window to measure.
        return new Rectangle(600, 400);
    }

    public void setShown(boolean shown) {
        if (isNotAvailable()) {
            window.setVisible(shown);
        }
    }

    public boolean isShown() {
        if (isNotAvailable()) {
            return window.isVisible();
        }
        return false;
    }

    public void bringToFront() {
        if (isNotAvailable()) {
            window.toFront();
        }
    }

    public void setBounds(Rectangle rectangle) {
        if (isNotAvailable()) {
            window.setBounds(rectangle);
        }
    }

    protected boolean isSingleton() {
        return false;
    }

    protected String getWindowName() {
        return null;
    }

    protected LayoutMode getSizePolicy() {
        return LayoutMode.SIZE_ONLY;
    }

    protected JPanel createHeader() {
        return null;
    }

    protected boolean isNotAvailable() {
        // Console mode is read from the application on every call rather than stored.
        return !FrontendApplication.getInstance().isConsoleMode();
    }
}
