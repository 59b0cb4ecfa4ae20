/*
 * Wraps either a Swing frame or, when running headless, a plain panel, and exposes one window-like
 * API over both. The constructor creates only one of the two, and each method re-checks useFrame
 * to choose which one to call, returning fixed defaults where a panel has no equivalent.
 * Subclasses supply the title, minimum size and single-instance flag, which the inner HostFrame
 * reads back from its enclosing window. setVisible3 also adds the window to FrontendSupport when
 * shown and removes it when hidden.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.SwingUtils;
import com.app.ui.CascadeFrame;
import com.app.ui.LookAndFeelUtils;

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

public abstract class SessionWindow {

    /**
     * Created lazily by getHelper and then reused.
     */
    private WindowMenu helper;
    private HostFrame frame;
    private Container panel;
    private JMenuBar menuBar;
    /**
     * Static cache of the Window class for the reflective getIconImages lookup, shared by all
     * instances.
     */
    static Class windowClass;

    /**
     * The field that is not created stays null, so later calls must take the same useFrame branch.
     */
    public SessionWindow() {
        if (useFrame()) {
            frame = new HostFrame();
        } else {
            panel = new JPanel();
        }
    }

    public CascadeFrame getFrame() {
        return frame;
    }

    public Container getContentPane2() {
        return useFrame() ? frame.getContentPane() : panel;
    }

    /**
     * When headless, the panel reference itself is replaced by the given container, then
     * validated.
     */
    public void setContentPane(Container contentPane) {
        if (useFrame()) {
            frame.setContentPane(contentPane);
        } else {
            panel = contentPane;
            panel.validate();
        }
    }

    public JMenuBar getJMenuBar() {
        return useFrame() ? frame.getJMenuBar() : menuBar;
    }

    /**
     * When headless, the menu bar is only stored so that getJMenuBar can return it.
     */
    public void setJMenuBar(JMenuBar jMenuBar) {
        if (useFrame()) {
            frame.setJMenuBar(jMenuBar);
        } else {
            menuBar = jMenuBar;
        }
    }

    /**
     * Always false when headless, since no frame exists.
     */
    public boolean isVisible() {
        return useFrame() && frame.isVisible();
    }

    public Rectangle getBounds() {
        return useFrame() ? frame.getBounds() : panel.getBounds();
    }

    public void setBounds(Rectangle r) {
        if (useFrame()) {
            frame.setBounds(r);
        } else {
            panel.setBounds(r);
        }
    }

    public void setTitle(String s) {
        if (useFrame()) {
            frame.setTitle(s);
        }
    }

    public String getTitle3() {
        return useFrame() ? frame.getTitle() : "";
    }

    /**
     * The headless fallback is an 800 by 600 rectangle at x 0, y 0; forceUTL is passed to the
     * frame's computeBounds.
     */
    public Rectangle getRestoredBounds(boolean forceUTL) {
        return useFrame() ? frame.computeBounds(forceUTL) : new Rectangle(800, 600);
    }

    public void setIconImages(List<? extends Image> l) {
        if (useFrame()) {
            LookAndFeelUtils.setWindowIcons(l, frame);
        }
    }

    /**
     * Legacy runtimes get a one-element list holding the frame's single icon image. Newer ones get
     * the full list through reflection. Headless mode gets an empty list.
     */
    public List<? extends Image> getIconImages() {
        if (useFrame()) {
            if (LookAndFeelUtils.isLegacyJava()) {
                return Collections.singletonList(frame.getIconImage());
            } else {
                try {
                    // Window.getIconImages is looked up reflectively so the class still loads on older runtimes
                    Class c = SessionWindow.windowClass;
                    if (c == null) {
                        // The component type of a Window array is Window.class, and it is cached
                        // for later calls. A failed lookup or invoke prints the stack trace and
                        // returns an empty list.
                        c = new Window[0].getClass().getComponentType();
                        SessionWindow.windowClass = c;
                    }
                    Method method = c.getMethod("getIconImages", new Class[]{});
                    return (List<Image>) method.invoke(frame, new Object[]{});
                } catch (Exception e) {
                    e.printStackTrace();
                    return Collections.emptyList();
                }
            }
        } else {
            return Collections.emptyList();
        }
    }

    public Image getIconImage() {
        return useFrame() ? frame.getIconImage() : null;
    }

    public void setDefaultCloseOperation(int i) {
        if (useFrame()) {
            frame.setDefaultCloseOperation(i);
        }
    }

    public void addWindowListener(WindowListener windowListener) {
        if (useFrame()) {
            frame.addWindowListener(windowListener);
        }
    }

    public void bringToFront() {
        if (useFrame()) {
            frame.toFront();
        }
    }

    public void requestFocus() {
        if (useFrame()) {
            frame.requestFocus();
        }
    }

    public void dispose() {
        if (useFrame()) {
            frame.dispose();
        }
    }

    public void pack() {
        if (useFrame()) {
            frame.pack();
        }
    }

    /**
     * Returns the frame's root pane, or null when headless.
     */
    public JRootPane refresh() {
        return useFrame() ? frame.getRootPane() : null;
    }

    public Graphics getGraphics2() {
        return useFrame() ? frame.getGraphics() : panel.getGraphics();
    }

    public void setCursor(Cursor cursor) {
        if (useFrame()) {
            frame.setCursor(cursor);
        }
    }

    /**
     * When headless, a new default CascadeState is returned.
     */
    public CascadeFrame.CascadeState getWindowState() {
        return useFrame() ? frame.getCascadeState() : new CascadeFrame.CascadeState();
    }

    public void setBounds(int x, int y, int w, int h) {
        if (useFrame()) {
            frame.setBounds(x, y, w, h);
        } else {
            panel.setBounds(x, y, w, h);
        }
    }

    /**
     * HostFrame uses these minimums as its default width and height.
     */
    protected abstract int getMinWidth();

    protected abstract int getMinHeight();

    public abstract String getTitleText();

    /**
     * HostFrame reports this value as its modal-exclusion flag.
     */
    protected boolean isSingleInstance() {
        return false;
    }

    /**
     * Preferred icons win whenever they are non-null, even if the list is empty. Otherwise the
     * default icon is used, but only if it is an ImageIcon. The base default is spacerIcon, which
     * is applied only when it is an ImageIcon.
     */
    protected void buildPanels() {
        List l = getPreferredIcons();
        if (l != null) {
            setIconImages(l);
        } else {
            Icon i = getDefaultIcon();
            if (i instanceof ImageIcon) {
                setIconImages(Collections.singletonList(((ImageIcon) i).getImage()));
            }
        }
    }

    public WindowMenu getHelper() {
        if (helper == null) {
            helper = new WindowMenu(this);
        }
        return helper;
    }

    /**
     * Shows or hides the frame before registering or unregistering the window with
     * FrontendSupport.
     */
    public void setVisible3(boolean b) {
        frame.setVisible(b);
        if (b) {
            FrontendSupport.addWindow(this);
        } else {
            FrontendSupport.removeWindow(this);
        }
    }

    public String getBaseTitle() {
        // replaceFirst treats its first argument as a regular expression and removes only the
        // first match of " - " followed by the application title.
        return frame.getTitle().replaceFirst(" - " + FrontendApplication.WINDOW_TITLE, "");
    }

    public Icon getDefaultIcon() {
        return FrontendUtil.spacerIcon;
    }

    public List<? extends Image> getPreferredIcons() {
        return null;
    }

    public SessionWindow getOwner() {
        return null;
    }

    /**
     * Recomputed on every call rather than stored.
     */
    private boolean useFrame() {
        return !SwingUtils.isHeadless();
    }

    /**
     * Non-static inner frame that forwards its title, default size and modal exclusion to the
     * enclosing window.
     */
    public class HostFrame extends CascadeFrame {

        /**
         * Set to the enclosing instance so the overrides can reach its abstract methods.
         */
        final SessionWindow owner;

        public HostFrame() {
            owner = SessionWindow.this;
        }

        public String getTitleText() {
            return owner.getTitleText();
        }

        protected int getDefaultWidth() {
            return owner.getMinWidth();
        }

        protected int getDefaultHeight() {
            return owner.getMinHeight();
        }

        protected boolean isModalExcluded() {
            return owner.isSingleInstance();
        }
    }
}
