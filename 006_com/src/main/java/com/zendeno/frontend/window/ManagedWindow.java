/*
 * Wraps an application window so the frontend can use it the same way whether or not a native
 * frame exists. Normally each call is forwarded to a WindowFrame created in the constructor. In
 * console mode only a JPanel and a stored menu bar exist, and calls that need a frame do nothing
 * or return empty values. The mode is read again from FrontendApplication on every call, while
 * only one of frame and contentPanel is set at construction, so the mode must not change
 * afterwards. Subclasses supply size defaults, name and id, which WindowFrame reads back through
 * its owner reference.
 */
package com.zendeno.frontend.window;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.LayoutMode;
import com.welneria.framework.gui.BaseFrame.WindowCascade;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * Base class for application windows. In console mode there is no native
 * frame and the content is kept in a plain panel.
 */
public abstract class ManagedWindow {
    /**
     * Set only when a native frame is used; null in console mode.
     */
    private WindowFrame frame;
    /**
     * Used only in console mode, in place of the frame's content pane.
     */
    private Container contentPanel;
    private JMenuBar menuBar;

    /**
     * Created on the first call to getMenuManager and reused after that.
     */
    private WindowMenu windowState;

    public ManagedWindow() {
        if (isNativeWindow())
            frame = new WindowFrame(this);
        else
            contentPanel = new JPanel();
    }

    public AppFrame getWindowHandle() {
        return frame;
    }

    public Container getContentPane() {
        return isNativeWindow() ? frame.getContentPane() : contentPanel ;
    }

    public void setContentPane(Container content) {
        if (isNativeWindow())
            frame.setContentPane(content);
        else {
            contentPanel = content;
            content.validate();
        }
    }

    public JMenuBar getMenuBar() {
        return isNativeWindow() ? frame.getJMenuBar() : menuBar ;
    }

    public void setMenuBar(JMenuBar menuBar) {
        if (isNativeWindow())
            frame.setJMenuBar(menuBar);
        else
            this.menuBar = menuBar;
    }

    public boolean isVisibleWindow() {
        // Console-mode windows never count as visible.
        return isNativeWindow() && frame.isVisible();
    }

    public Rectangle getBounds2() {
        return isNativeWindow() ? frame.getBounds() : contentPanel.getBounds() ;
    }

    public void setBounds(Rectangle r) {
        if (isNativeWindow())
            frame.setBounds(r);
        else
            contentPanel.setBounds(r);
    }

    public void setTitle(String title) {
        if (isNativeWindow())
            frame.setTitle(title);
    }

    public String getTitle() {
        return isNativeWindow() ? frame.getTitle() : "" ;
    }

    public Rectangle getNormalBounds(boolean updateWindow) {
        // Console mode uses a fixed 800 by 600 rectangle at the origin.
        return isNativeWindow() ? frame.getInitialBounds(updateWindow) : new Rectangle(800, 600) ;
    }

    public void setIconImages(List images) {
        if (isNativeWindow())
            SwingUtils.setIconImagesCompat(images, frame);
    }

    public List getIconImages() {
        // Runtimes of Java 1.5 or older offer only the single icon image.
        if (isNativeWindow())
            if (SwingUtils.isJava15OrOlder())
                return Collections.singletonList(frame.getIconImage());
            else
                try {
                    // Newer runtimes call Window.getIconImages through reflection. Any failure is
                    // printed and yields an empty list.
                    Method m = Window.class.getMethod("getIconImages");
                    return (List)m.invoke(frame);
                } catch (Exception e) {
                    e.printStackTrace();
                    return Collections.EMPTY_LIST;
                }
        else
            return Collections.EMPTY_LIST;
    }

    public Image getIconImage() {
        return isNativeWindow() ? frame.getIconImage() : null ;
    }

    public void setCloseOperation(int val) {
        if (isNativeWindow())
            frame.setDefaultCloseOperation(val);
    }

    public void addWindowListener(WindowListener l) {
        if (isNativeWindow())
            frame.addWindowListener(l);
    }

    public void bringToFront() {
        if (isNativeWindow())
            frame.toFront();
    }

    public void requestFocus() {
        if (isNativeWindow())
            frame.requestFocus();
    }

    public void disposeWindow() {
        if (isNativeWindow())
            frame.dispose();
    }

    public void packWindow() {
        if (isNativeWindow())
            frame.pack();
    }

    public JRootPane getRootPane() {
        return isNativeWindow() ? frame.getRootPane() : null ;
    }

    public Graphics getGraphics() {
        return isNativeWindow() ? frame.getGraphics() : contentPanel.getGraphics();
    }

    public void setCursor(Cursor cursor) {
        if (isNativeWindow())
            frame.setCursor(cursor);
    }

    public WindowCascade getShortcuts() {
        return null;
    }

    public void setBounds(int x, int y, int width, int height) {
        if (isNativeWindow())
            frame.setBounds(x, y, width, height);
        else
            contentPanel.setBounds(x, y, width, height);
    }

    protected abstract int getDefaultWidth();

    protected abstract int getDefaultHeight();

    /**
     * Returns the name of the window.
     *
     * @return the name.
     */
    public abstract String getViewName();

    /**
     * Returns the id of the window.
     *
     * @return the id.
     */
    public abstract String getWindowId();

    protected boolean isCustomDecorated() {
        return false;
    }

    /**
     * WindowFrame uses this value as its frame key, so the key is the window id, not the displayed
     * title.
     */
    protected final String getWindowTitle() {
        return getWindowId();
    }

    protected LayoutMode getLayoutMode() {
        return LayoutMode.ABSOLUTE;
    }

    /**
     * Prefers the list from getIconImageList. When that is null, getIcon is used only if it is an
     * ImageIcon; otherwise no icon is set.
     */
    protected void applyIcon() {
        List images = getIconImageList();

        if (images != null)
            setIconImages(images);
        else {
            // fall back to the single icon
            Icon icon = getIcon();
            if (icon instanceof ImageIcon)
                setIconImages(Collections.singletonList(((ImageIcon)icon).getImage()));
        }
    }

    public WindowMenu getMenuManager() {
        if (windowState == null)
            windowState = new WindowMenu(this);
        return windowState;
    }

    public void setShown(boolean b) {
        // Uses the frame directly, so this needs a native frame because frame is null in console
        // mode.
        frame.setVisible(b);
        if (b)
            WindowManager.addWindow(this);
        else
            WindowManager.removeWindow(this);
    }

    /**
     * @return the title without the application name.
     */
    public String getBaseTitle() {
        // Removes the first match of " - " followed by the product name; replaceFirst treats this
        // as a regular expression. For example, "Session - Product" becomes "Session". Like
        // setShown, this needs a native frame.
        return frame.getTitle().replaceFirst(" - " + FrontendApplication.FULL_PRODUCT_NAME, "");
    }

    public Icon getIcon() {
        return FrontendUtil.spacerIcon;
    }

    public List getIconImageList() {
        return null;
    }

    public ManagedWindow getParentWindow() {
        return null;
    }

    private boolean isNativeWindow() {
        // Native unless the application runs in console mode.
        return !FrontendApplication.getInstance().isConsoleMode();
    }
}
