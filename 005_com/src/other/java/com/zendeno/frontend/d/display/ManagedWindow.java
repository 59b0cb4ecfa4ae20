/*
 * Hosts subclass-provided content either in an AbstractDialog, when isEmbedded (the application is
 * not silent), or as a plain component otherwise. Subclasses supply the title, the default size
 * and the content, plus optional hooks. The inner ManagedDialog forwards the framework's dialog
 * callbacks to those hooks. Most public methods check isEmbedded and either act on the dialog or
 * fall back to a no-op or a neutral value. initialize must be called before the dialog or the
 * container is used, because the constructor creates neither.
 */
package com.zendeno.frontend.d.display;

import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.WindowBoundsStore;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.menu.ActiveViewHolder;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base class for content that is shown in a dialog, or only created as a component
 * when no dialogs are shown.
 */
public abstract class ManagedWindow {

    private ActiveViewHolder frontend;
    /**
     * Created by initialize and replaced by setVisible2 when the last active frame changes. It
     * stays null when not embedded.
     */
    private ManagedDialog dialog;
    /**
     * Holds the content built directly in the non-embedded case, and is null when embedded.
     */
    private Container container;

    public static void setDefaultOwner(BaseDialog dialog) {
        // Records the currently active window as the explicit parent; closeWindow reads it back on
        // hide.
        dialog.setExplicitParent(BaseFrame.getActiveWindow());
    }

    public static void closeWindow(BaseDialog dialog) {
        // The window recorded at show time is brought to front, and the reference is then cleared
        // so the dialog holds no parent.
        Window window = dialog.getExplicitParent();
        if (window != null) {
            window.toFront();
        }
        dialog.setExplicitParent((Window) null);
    }

    /**
     * Constructs a new ManagedWindow.
     */
    protected ManagedWindow(ActiveViewHolder frontend) {
        this.frontend = frontend;
    }

    protected ActiveViewHolder getFrontend() {
        return frontend;
    }

    protected void initialize() {
        // When embedded, the dialog is created for the frontend's frame and obtains its content
        // through its own callback, which calls createContent. Otherwise createContent is called
        // here directly.
        if (isEmbedded()) {
            dialog = new ManagedDialog(frontend.getFrame());
        }
        else {
            this.container = createContent();
        }
    }

    protected abstract int getDefaultWidth();

    protected abstract int getDefaultHeight();

    protected abstract JComponent createContent();

    protected abstract String getTitle();

    protected String getTitleSuffix() {
        return null;
    }

    public ManagedDialog getDialog() {
        return dialog;
    }

    protected boolean isCloseAllowed() {
        return true;
    }

    protected boolean isApplyAllowed() {
        return true;
    }

    protected void packDialog() {
        if (isEmbedded()) {
            // Goes through ManagedDialog.applySize, which proceeds only when isCloseAllowed
            // returns true.
            dialog.applySize();
        }
    }

    protected void showDialog() {
        if (isEmbedded()) {
            // Goes through ManagedDialog.cancel, which proceeds only when isApplyAllowed returns
            // true; when not embedded, nothing happens.
            dialog.cancel();
        }
    }

    /** @return The OK button of the dialog or an empty button */
    protected JButton getOkButton() {
        if (isEmbedded()) {
            return dialog.getOkButton();
        }
        else {
            // When not embedded, each call returns a fresh unattached button, so callers never
            // receive null.
            return new JButton();
        }
    }

    /** @return The cancel button or an empty button */
    protected JButton getCancelButton() {
        if (isEmbedded()) {
            return dialog.getCancelButton();
        }
        else {
            return new JButton();
        }
    }

    protected JButton getApplyButton() {
        if (isEmbedded()) {
            // The apply button is the dialog's help button.
            return dialog.getHelpButton();
        }
        else {
            return new JButton();
        }
    }

    public boolean isDisplayed() {
        if (isEmbedded()) {
            return dialog.isReady();
        }
        else {
            return false;
        }
    }

    /**
     * Called to customize the content of the dialog.
     */
    protected void onContentAdded(JComponent content) {
    }

    protected AbstractDialog.LayoutMode getLayoutStyle() {
        return null;
    }

    public void addComponentListener(ComponentListener listener) {
        if (isEmbedded()) {
            dialog.addComponentListener(listener);
        }
    }

    /** Re-validates the layout of the dialog contents. */
    public void revalidate2() {
        // Either the dialog or the container is used, so initialize must have run first.
        if (isEmbedded()) {
            dialog.validate();
        }
        else {
            container.validate();
        }
    }

    public void invalidateLayout() {
        if (isEmbedded()) {
            dialog.invalidate();
        }
        else {
            container.invalidate();
        }
    }

    /**
     * Sets whether this dialog is modal.
     */
    public void setModal(boolean modal) {
        if (isEmbedded()) {
            dialog.setModal(modal);
        }
    }

    /**
     * @return The preferred bounds of the dialog, or a default size when no dialog
     *         is used.
     */
    public Rectangle getPreferredBounds() {
        if (isEmbedded()) {
            return dialog.computeBounds();
        }
        else {
            // Without a dialog, a fixed 600 by 400 rectangle at the origin is returned.
            return new Rectangle(600, 400);
        }
    }

    /**
     * Shows or hides the dialog.
     *
     * @param visible Whether to show or hide the dialog.
     */
    public void setVisible2(boolean visible) {
        if (isEmbedded()) {
            if (visible) {
                // Recreate the dialog if the last active frame is not its parent
                BaseFrame frame = BaseFrame.getLastActiveFrame();
                // The replacement dialog is a new instance, so component listeners and modality
                // set on the disposed one are not carried over.
                if (dialog.getParentFrame() != frame) {
                    dialog.dispose();
                    dialog = new ManagedDialog(frame);
                }
            }

            // Hiding never recreates the dialog; it only passes through ManagedDialog.setVisible,
            // which restores the owner window.
            dialog.setVisible(visible);
        }
    }

    public boolean isVisible() {
        if (isEmbedded()) {
            return dialog.isVisible();
        }
        else {
            return false;
        }
    }

    public void bringToFront() {
        if (isEmbedded()) {
            dialog.toFront();
        }
    }

    public void setBounds(Rectangle rectangle) {
        if (isEmbedded()) {
            dialog.setBounds(rectangle);
        }
    }

    protected String getHelpTopic() {
        return null;
    }

    protected WindowBoundsStore.PlacementMode getResizeMode() {
        return WindowBoundsStore.PlacementMode.SIZE_ONLY;
    }

    protected Window.Type getWindowType() {
        return null;
    }

    protected JPanel getSidePanel() {
        return null;
    }

    protected boolean isEmbedded() {
        // Evaluated on every call, so each branch in this class follows the current silent mode.
        return !FrontendApplication.getInstance().isSilent();
    }

    /**
     * Dialog implementation showing a custom view.
     */
    public class ManagedDialog extends AbstractDialog {

        public ManagedDialog(BaseFrame parent) {
            super(parent);
            initDialog();
        }

        /**
         * @return The custom view implementation this dialog is configured for
         */
        public ManagedWindow getCredentials() {
            // Gives code that only holds the dialog a way back to its enclosing ManagedWindow.
            return ManagedWindow.this;
        }

        @Override
        protected String getHelpKey() {
            // The help key is whatever getTitleSuffix returns, which is null unless overridden.
            return ManagedWindow.this.getTitleSuffix();
        }

        /**
         * Determines the dialog title.
         */
        @Override
        protected String createTitle() {
            return ManagedWindow.this.getTitle();
        }

        /**
         * Creates the content component of the dialog.
         */
        @Override
        protected JComponent getScaledSavedBounds() {
            // This callback is how content gets built in embedded mode.
            return ManagedWindow.this.createContent();
        }

        @Override
        protected int getInitialWidth() {
            return ManagedWindow.this.getDefaultWidth();
        }

        @Override
        protected int getInitialHeight() {
            return ManagedWindow.this.getDefaultHeight();
        }

        @Override
        protected void onContentCreated(JComponent content) {
            ManagedWindow.this.onContentAdded(content);
        }

        @Override
        protected LayoutMode getLayoutMode() {
            LayoutMode script = ManagedWindow.this.getLayoutStyle();
            // Falls back to the framework's layout mode when getLayoutStyle returns null, which is
            // the default.
            return script != null ? script : super.getLayoutMode();
        }

        @Override
        protected JPanel createHeader() {
            return ManagedWindow.this.getSidePanel();
        }

        @Override
        public void setVisible(boolean visible) {
            if (visible) {
                // The owner is recorded before super.setVisible shows the dialog. On hide, that
                // owner is brought to front and cleared before the dialog is hidden.
                ManagedWindow.setDefaultOwner(this);
            }
            else {
                ManagedWindow.closeWindow(this);
            }
            super.setVisible(visible);
        }

        @Override
        protected JButton getOkButton() {
            // These three are redeclared in this package so the enclosing ManagedWindow can call
            // them, because the inherited protected methods belong to a class in another package.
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

        @Override
        protected void cancel() {
            // Cancel proceeds only when the outer window allows apply.
            if (isApplyAllowed()) {
                super.cancel();
            }
        }

        @Override
        protected void applySize() {
            // Applying the size proceeds only when the outer window allows closing.
            if (isCloseAllowed()) {
                super.applySize();
            }
        }

        @Override
        protected String getPersistenceKey() {
            // The key for persisting window bounds comes from getHelpTopic, which is null by
            // default.
            return ManagedWindow.this.getHelpTopic();
        }

        @Override
        protected WindowBoundsStore.PlacementMode getSizeMode() {
            return ManagedWindow.this.getResizeMode();
        }

        @Override
        protected Window.Type getWindowType() {
            return ManagedWindow.this.getWindowType();
        }
    }

}
