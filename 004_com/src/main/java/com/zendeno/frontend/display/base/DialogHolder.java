/*
 * Wraps a dialog whose content, title, size and placement come from subclass hooks, and runs it
 * either as a ProfilerDialog window or, when the application is embedded, as a bare content
 * container. Each forwarding method checks isNativeWindow() and goes to the inner DialogWindow or
 * the fallback container, returning new buttons, false or a fixed rectangle where no window
 * exists. initDialog() must run before any forwarding method, since the dialog and container stay
 * null until then.
 */
package com.zendeno.frontend.display.base;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ProfilerDialog;
import com.welneria.framework.gui.StackedDialog;
import com.welneria.framework.gui.WindowPlacement;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

public abstract class DialogHolder {
    private FrameSession owner;
 
    private DialogWindow dialog;
    private Container fallbackContainer;

    /**
     * Called by DialogWindow.setVisible on each show; it scans the open frames, so a focused
     * BaseFrame wins over the remembered last owner frame.
     */
    public static void attachToActiveFrame(StackedDialog stackedDialog) {
        Frame activeFrame = null;
        // Prefers a BaseFrame that currently has focus, then a visible last owner frame;
        // with neither, the parent stays unchanged.
        for (Frame frame : JFrame.getFrames()) {
            if (frame instanceof BaseFrame && frame.isActive()) {
                activeFrame = frame;
                break;
            }
        }
        if (activeFrame == null) {
            BaseFrame lastOwnerFrame = StackedDialog.getLastOwnerFrame();
            if (lastOwnerFrame != null && lastOwnerFrame.isVisible()) {
                activeFrame = lastOwnerFrame;
            }
        }
        if (activeFrame != null)
            stackedDialog.setParentWindow(activeFrame);
    }
    
    /**
     * Raises the explicit parent, if any, before clearing it, so hiding the dialog returns the
     * user to the window it belonged to.
     */
    public static void detachFromWindow(StackedDialog stackedDialog) {
        Window parentWindow = stackedDialog.getExplicitParent();
        if (parentWindow != null)
            parentWindow.toFront();
        stackedDialog.setParentWindow((Window) null);
    }

    
    protected DialogHolder(FrameSession owner) {
        this.owner = owner;
    }
    
    protected FrameSession getOwner() {
        return owner;
    }
    
    /**
     * In native mode the dialog is created for the session's main frame; in embedded mode only
     * createContent() runs and the dialog field stays null, so getDialog() returns null there.
     */
    protected void initDialog() {
        if (isNativeWindow()) 
            dialog = new DialogWindow(owner.getMainFrame());
        else
            fallbackContainer = createContent();
    }
    
    /**
     * Both sizes are read by DialogWindow as its content width and height.
     */
    protected abstract int getDefaultWidth();
    protected abstract int getDefaultHeight();
    
    /**
     * Called for each new DialogWindow, including those rebuilt by setVisible2, and once for the
     * embedded container.
     */
    protected abstract JComponent createContent();
    
    protected abstract String getTitle();
    
    protected String getSubtitle() {
        return null;
    }
    
    public DialogWindow getDialog() {
        return dialog;
    }
    
    protected boolean allowShow() {
        return true;
    }
    
    protected boolean allowInit() {
        return true;
    }

    /**
     * Runs the dialog's initDialog, which the inner window only forwards when allowShow() is true.
     */
    protected void focusDialog() {
        if (isNativeWindow()) 
            dialog.initDialog();
    }
    
    /**
     * Forwards to layoutDialog, which the inner window gates on allowInit().
     */
    protected void layoutDialog() {
        if (isNativeWindow()) 
            dialog.layoutDialog();
    }
    
    /**
     * In embedded mode each call returns a new JButton that belongs to no dialog.
     */
    protected JButton getAcceptButton() {
        if (isNativeWindow()) 
            return dialog.getAcceptButton();
        else
            return new JButton();
    }
    
    protected JButton getCancelButton() {
        if (isNativeWindow()) 
            return dialog.getCancelButton();
        else
            return new JButton();
    }
    
    protected JButton getHelpButton() {
        if (isNativeWindow()) 
            return dialog.getHelpButton();
        else
            return new JButton();
    }
    
    public boolean isShowing() {
        if (isNativeWindow()) 
            return dialog.isDialogShowing();
        else
            return false;
    }
    
    protected void onComponentAdded(JComponent content) {
    }
    
    protected ProfilerDialog.LayoutHint getLayoutHint() {
        return null;
    }
    
    public void addComponentListener(ComponentListener componentListener) {
        if (isNativeWindow()) 
            dialog.addComponentListener(componentListener);
    }
    
    public void validateDialog() {
        if (isNativeWindow()) 
            dialog.validate();        
        else
            fallbackContainer.validate();
    }
    
    public void invalidateDialog() {
        if (isNativeWindow()) 
            dialog.invalidate();
        else
            fallbackContainer.invalidate();
    }
    
    public void setModal(boolean isModal) {
        if (isNativeWindow()) 
            dialog.setModal(isModal);
    }
    
    /**
     * Embedded mode reports a 600 by 400 rectangle at the origin, as there is no window to
     * measure.
     */
    public Rectangle getBounds() {
        if (isNativeWindow()) 
            return dialog.computeBounds();
        else
            return new Rectangle(600, 400);
    }
    
    /**
     * When showing, compares the dialog's owner with BaseFrame.getLastActiveFrame(); if they
     * differ the old window is disposed and a new DialogWindow is built for that frame, rerunning
     * createContent, so getDialog() afterwards returns the new instance. Hiding and embedded mode
     * never rebuild.
     */
    public void setVisible2(boolean visible) {
        if (isNativeWindow()) {
            if (visible) {
                BaseFrame activeFrame = BaseFrame.getLastActiveFrame();
                if (dialog.getOwnerFrame() != activeFrame) {
                    // Recreate the dialog for the currently active frame
                    dialog.dispose();
                    dialog = new DialogWindow(activeFrame);
                }
            }
            dialog.setVisible(visible);
        }
    }
    
    public boolean isVisible() {
        if (isNativeWindow()) 
            return dialog.isVisible();
        else
            return false;
    }
    
    public void bringToFront() {
        if (isNativeWindow()) 
            dialog.toFront();
    }
    
    public void setBounds2(Rectangle bounds) {
        if (isNativeWindow()) 
            dialog.setBounds(bounds);
    }
    
    protected boolean isFixedSize() {
        return false;
    }
    
    protected JPanel getExtraPanel() {
        return null;
    }
    
    /**
     * Asked afresh on every call, so each branch in this class follows the application's current
     * embedded flag.
     */
    protected boolean isNativeWindow() {
        return !FrontendApplication.getInstance().isEmbedded();
    }
    
    protected WindowPlacement.PlacementMode getSizeMode() {
        return WindowPlacement.PlacementMode.SIZE_ONLY;
    }
    
    protected String getExtraTitle() {
        return null;
    }
    
    /**
     * Binds ProfilerDialog's template hooks to the enclosing holder, so a subclass shapes the
     * window only through the holder's methods.
     */
    public class DialogWindow extends ProfilerDialog {

        public DialogWindow(BaseFrame ownerFrame) {
            super(ownerFrame);
            initLayout();
        }
        
        public DialogHolder getHolder() {
            return DialogHolder.this;
        }
        
        protected String getSubtitle() {
            return DialogHolder.this.getSubtitle();
        }

        protected String getTitle() {
            return DialogHolder.this.getTitle();
        }
        
        protected JComponent layoutContent() {
            return createContent();
        }

        protected int getContentWidth() {
            return getDefaultWidth();
        }

        protected int getContentHeight() {
            return getDefaultHeight();
        }

        protected void onComponentAdded(JComponent content) {
            DialogHolder.this.onComponentAdded(content);
        }
        
        /**
         * A holder's non-null hint takes precedence; null falls back to ProfilerDialog's own
         * default.
         */
        protected ProfilerDialog.LayoutHint getLayoutHint() {
            ProfilerDialog.LayoutHint layoutHint = DialogHolder.this.getLayoutHint();
            if (layoutHint != null)
                return layoutHint;
            return super.getLayoutHint();
        }
        
        protected JPanel getExtraPanel() {
            return DialogHolder.this.getExtraPanel();
        }
        
        /**
         * On show, the parent is chosen and the bounds computed before super.setVisible so the
         * window appears in place; on hide the parent is detached first.
         */
        public void setVisible(boolean state) {
            if (state) {
                DialogHolder.attachToActiveFrame(this);
                setBounds(computeBounds());
            } else {
                DialogHolder.detachFromWindow(this);
            }
            super.setVisible(state);
        }
        
        protected JButton getAcceptButton() {
            return super.getAcceptButton();
        }
        
        protected JButton getCancelButton() {
            return super.getCancelButton();
        }
        
        protected JButton getHelpButton() {
            return super.getHelpButton();
        }
        
        /**
         * When allowInit() returns false the inherited layout step does not run at all.
         */
        protected void layoutDialog() {
            if (allowInit())
                super.layoutDialog();
        }
        
        /**
         * Gated by allowShow(), so a holder can veto this step while leaving layout untouched.
         */
        protected void initDialog() {
            if (allowShow())
                super.initDialog();
        }
        
        protected boolean isFixedSize() {
            return DialogHolder.this.isFixedSize();
        }
        
        /**
         * The placement key is the holder's getExtraTitle(), null by default.
         */
        protected String getPlacementKey() {
            return DialogHolder.this.getExtraTitle();
        }
        
        /**
         * The default SIZE_ONLY mode comes from the holder's getSizeMode().
         */
        protected WindowPlacement.PlacementMode getPlacementMode() {
            return DialogHolder.this.getSizeMode();
        }
    }
}
