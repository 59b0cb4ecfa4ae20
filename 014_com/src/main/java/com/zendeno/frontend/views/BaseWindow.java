/*
 * Base for application windows that either run as a real frame or, in console mode, as a plain
 * panel. isNativeWindow picks a HelpProvider frame or a JPanel once, in the constructor. Each
 * accessor then checks it again and delegates to the frame, falls back to the panel or a field, or
 * returns a neutral value. The console mode must therefore not change after construction, since
 * the other branch's object is null. HelpProvider takes the frame's size, preference key, position
 * mode and cascade from the outer class's overridable hooks, and routes activation and
 * deactivation back to it.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.WindowStateRegistry;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;

public abstract class BaseWindow
{
    /**
     * Set only in native mode; null in console mode.
     */
    private HelpProvider nativeWindow;
    /**
     * Set only in console mode; in native mode the frame's own content pane is used.
     */
    private Container contentPanel;
    /**
     * Holds the menu bar only in console mode; in native mode it lives on the frame.
     */
    private JMenuBar menuBar;
    /**
     * Created on first request by getWindowMenu and dropped by release, so a later request builds
     * a new one.
     */
    private WindowMenu windowMenu;

    public BaseWindow()
    {
        // without a native window, a plain panel holds the content
        if (isNativeWindow())
        {
            this.nativeWindow = new HelpProvider();
        } else
        {
            this.contentPanel = new JPanel();
        }
    }

    protected abstract int getPreferredWidth();

    protected abstract int getPreferredHeight();

    public abstract String getViewTitle();

    public abstract String getKey();

    public CascadingFrame getFrame()
    {
        return nativeWindow;
    }

    public Container getContentPane()
    {
        return isNativeWindow() ? nativeWindow.getContentPane() : contentPanel;
    }

    public void setContentPane(Container container)
    {
        if (isNativeWindow())
        {
            nativeWindow.setContentPane(container);
        } else
        {
            // The given container replaces the panel outright and is validated at once.
            contentPanel = container;
            contentPanel.validate();
        }
    }

    public JMenuBar getMenuBar()
    {
        return isNativeWindow() ? nativeWindow.getJMenuBar() : menuBar;
    }

    public void setMenuBar(JMenuBar jMenuBar)
    {
        if (isNativeWindow())
        {
            nativeWindow.setJMenuBar(jMenuBar);
        } else
        {
            menuBar = jMenuBar;
        }
    }

    public boolean isShown()
    {
        // Always false in console mode.
        return isNativeWindow() && nativeWindow.isVisible();
    }

    public Rectangle getBounds()
    {
        return isNativeWindow() ? nativeWindow.getBounds() : contentPanel.getBounds();
    }

    public void setBounds(Rectangle r)
    {
        if (isNativeWindow())
        {
            nativeWindow.setBounds(r);
        } else
        {
            contentPanel.setBounds(r);
        }
    }

    public void setTitle(String title)
    {
        if (isNativeWindow())
        {
            nativeWindow.setTitle(title);
        }
    }

    public String getTitle()
    {
        return isNativeWindow() ? nativeWindow.getTitle() : "";
    }

    public Rectangle getStoredBounds(boolean keepLocation)
    {
        // In console mode this is a fixed 800x600 rectangle at the origin; otherwise the frame
        // computes it, keeping the location when asked.
        return isNativeWindow() ? nativeWindow.computeInitialBounds(keepLocation) : new Rectangle(800, 600);
    }

    public void setIconImages(List<? extends Image> images)
    {
        if (isNativeWindow())
        {
            SwingLafUtils.setIconImages(images, nativeWindow);
        }
    }

    public List<? extends Image> getIconImages()
    {
        return isNativeWindow() ? nativeWindow.getIconImages() : Collections.<Image>emptyList();
    }

    public Image getIconImage()
    {
        return isNativeWindow() ? nativeWindow.getIconImage() : null;
    }

    public void setCloseOperation(int closeMode)
    {
        if (isNativeWindow())
        {
            nativeWindow.setDefaultCloseOperation(closeMode);
        }
    }

    public void addWindowListener(WindowListener listener)
    {
        if (isNativeWindow())
        {
            nativeWindow.addWindowListener(listener);
        }
    }

    public void bringToFront()
    {
        if (isNativeWindow())
        {
            nativeWindow.toFront();
        }
    }

    public void requestFocus()
    {
        if (isNativeWindow())
        {
            nativeWindow.requestFocus();
        }
    }

    public void release()
    {
        if (isNativeWindow())
        {
            nativeWindow.dispose();
        }
        // Clearing the cached menu lets getWindowMenu build a fresh one if the window is used
        // again.
        windowMenu = null;
    }

    public void pack()
    {
        if (isNativeWindow())
        {
            nativeWindow.pack();
        }
    }

    public JRootPane getRootPane()
    {
        return isNativeWindow() ? nativeWindow.getRootPane() : null;
    }

    public Graphics getGraphics()
    {
        return isNativeWindow() ? nativeWindow.getGraphics() : contentPanel.getGraphics();
    }

    public void setCursor(Cursor cursor)
    {
        if (isNativeWindow())
        {
            nativeWindow.setCursor(cursor);
        }
    }

    public CascadingFrame.CascadePosition getCloseAction()
    {
        // Null makes HelpProvider.getCascade fall back to the frame's default; subclasses return
        // their own position.
        return null;
    }

    public void setBoundsXYWH(int x, int y, int width, int height)
    {
        if (isNativeWindow())
        {
            nativeWindow.setBounds(x, y, width, height);
        } else
        {
            contentPanel.setBounds(x, y, width, height);
        }
    }

    protected boolean isToolWindow()
    {
        return false;
    }

    protected final String getTitleKey()
    {
        // Final, so the frame's preference key always equals getKey.
        return getKey();
    }

    protected WindowStateRegistry.PositionMode getLayoutMode()
    {
        return WindowStateRegistry.PositionMode.ABSOLUTE;
    }

    protected void applyIconImages()
    {
        // Images from getDefaultIconImages take precedence. Otherwise getIcon is used only when it
        // is an ImageIcon, as a one-image list; if neither applies, the icons stay unchanged.
        List<? extends Image> images = getDefaultIconImages();
        if (images != null)
        {
            setIconImages(images);
        } else
        {
            Icon icon = getIcon();
            if (icon instanceof ImageIcon)
            {
                setIconImages(Collections.singletonList(((ImageIcon) icon).getImage()));
            }
        }
    }

    public WindowMenu getWindowMenu()
    {
        if (windowMenu == null)
        {
            windowMenu = new WindowMenu(this);
        }
        return windowMenu;
    }

    public void setWindowVisible(boolean visible)
    {
        // Dereferences nativeWindow without checking the mode, so it may only be called in native
        // mode. The view is then registered with WindowManager or removed from it.
        nativeWindow.setVisible(visible);
        if (visible)
        {
            WindowManager.addView(this);
        } else
        {
            WindowManager.removeView(this);
        }
    }

    public String getDisplayTitle()
    {
        // replaceFirst treats its first argument as a regular expression. With a title "Heap - X"
        // and WINDOW_TITLE "X", the result is "Heap".
        return nativeWindow.getTitle().replaceFirst(" - " + FrontendApplication.WINDOW_TITLE, "");
    }

    public Icon getIcon()
    {
        return IconLoader.emptyIcon;
    }

    public List<? extends Image> getDefaultIconImages()
    {
        return null;
    }

    public BaseWindow getParentFrame()
    {
        return null;
    }

    protected boolean isNativeWindow()
    {
        // Evaluated on every call, not cached.
        return !FrontendApplication.getInstance().isConsoleMode();
    }

    public boolean canClose()
    {
        return false;
    }

    public void onOpen()
    {
    }

    public void onClose()
    {
    }

    public void onDisposed()
    {
    }

    /**
     * Windows that show a view selector override these; the window menu offers the view
     * navigation items only when hasViewSelector returns true.
     */
    public boolean hasViewSelector()
    {
        return false;
    }

    public void selectNextView()
    {
    }

    public void selectPreviousView()
    {
    }

    public void toggleViewSelectorFocus()
    {
    }

    /**
     * Called from HelpProvider.onActivated, after the frame's own handling, with the frame that
     * was last active.
     */
    protected void onWindowClosing(WindowEvent e, CascadingFrame lastWindow)
    {
    }

    /**
     * Called from HelpProvider.onDeactivated, after the frame's own handling.
     */
    protected void onWindowClosed(WindowEvent e)
    {
    }

    /**
     * The frame used in native mode; it answers the framework's questions by calling back into the
     * enclosing window.
     */
    public class HelpProvider extends CascadingFrame
    {
        public String getHelpId()
        {
            return getViewTitle();
        }

        @Override
        protected int getBaseWidth()
        {
            return getPreferredWidth();
        }

        @Override
        protected int getBaseHeight()
        {
            return getPreferredHeight();
        }

        @Override
        protected boolean usesModalExclusion()
        {
            return isToolWindow();
        }

        @Override
        protected String getPreferenceKey()
        {
            return getTitleKey();
        }

        @Override
        protected WindowStateRegistry.PositionMode getSizeMode()
        {
            return getLayoutMode();
        }

        @Override
        public Class<?> getContentClass()
        {
            return BaseWindow.this.getClass();
        }

        @Override
        public Object getContentKey()
        {
            return BaseWindow.this;
        }

        @Override
        protected void onActivated(WindowEvent e)
        {
            // Read before super.onActivated runs, so the hook gets the value as it was before this
            // activation was handled.
            CascadingFrame lastWindow = getLastActive();
            super.onActivated(e);
            BaseWindow.this.onWindowClosing(e, lastWindow);
        }

        @Override
        protected void onDeactivated(WindowEvent e)
        {
            super.onDeactivated(e);
            BaseWindow.this.onWindowClosed(e);
        }

        @Override
        public CascadingFrame.CascadePosition getCascade()
        {
            // The window's own cascade position is used unless it is null or the application runs
            // in test mode.
            CascadingFrame.CascadePosition localClose = getCloseAction();
            if (localClose != null && !FrontendApplication.isTestMode())
            {
                return localClose;
            }
            return super.getCascade();
        }
    }
}
