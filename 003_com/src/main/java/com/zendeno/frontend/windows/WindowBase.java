/*
 * Wraps one application window so the same calls work in two modes. With native windows, each call
 * goes to an inner BaseFrame; in embedded mode, content, menu bar and bounds live on a plain
 * panel, and frame-only calls such as title, icons, focus or packing do nothing. The mode is read
 * from FrontendApplication on every call, not stored, so it must stay as it was at construction,
 * when only one of frame and container was created. BaseFrame hands the framework's sizing,
 * config-key, grouping, closing and mouse hooks back to the enclosing object for subclasses to
 * fill in.
 */
package com.zendeno.frontend.windows;

import com.welneria.framework.gui.ApplicationFrame;
import com.welneria.framework.gui.FrameBounds;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ScalableIcon;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JPanel;

public abstract class WindowBase
{
  private Container container;
  private BaseFrame frame;
  private JMenuBar menuBar;
  private WindowMenu menu;

  public WindowBase()
  {
    // Without native windows the content lives in a plain panel
    if (usesNativeWindows())
      frame = new BaseFrame();
    else
      container = new JPanel();
  }

  /**
   * Null in embedded mode, since the constructor creates no frame then.
   */
  public ApplicationFrame getFrame()
  {
    return this.frame;
  }

  public Container getContainer() {
    return usesNativeWindows() ? this.frame.getContentPane() : this.container;
  }

  public void setContent(Container content) {
    if (usesNativeWindows()) {
      this.frame.setContentPane(content);
    }
    else {
      // In embedded mode, the given container replaces the panel outright rather than being nested
      // in it, and is validated so its layout is current.
      this.container = content;
      this.container.validate();
    }
  }

  public JMenuBar getMenuBar() {
    return usesNativeWindows() ? this.frame.getJMenuBar() : this.menuBar;
  }

  public void setMenuBar(JMenuBar bar) {
    if (usesNativeWindows())
      this.frame.setJMenuBar(bar);
    else
      this.menuBar = bar;
  }

  /**
   * Embedded content never counts as visible, whatever the panel's own state.
   */
  public boolean isVisible()
  {
    return (usesNativeWindows()) && (this.frame.isVisible());
  }

  public Rectangle getBounds() {
    return usesNativeWindows() ? this.frame.getBounds() : this.container.getBounds();
  }

  public void setBounds(Rectangle bounds) {
    if (usesNativeWindows())
      this.frame.setBounds(bounds);
    else
      this.container.setBounds(bounds);
  }

  public void setTitle(String title)
  {
    if (usesNativeWindows())
      this.frame.setTitle(title);
  }

  public String getTitle()
  {
    return usesNativeWindows() ? this.frame.getTitle() : "";
  }

  /**
   * Embedded mode falls back to an 800 by 600 rectangle at the origin and ignores minimal.
   */
  public Rectangle getPreferredBounds(boolean minimal) {
    return usesNativeWindows() ? this.frame.getInitialBounds(minimal) : new Rectangle(800, 600);
  }

  public void setIconImages(List<? extends Image> icons) {
    if (usesNativeWindows())
      SwingLafUtils.setFrameIcons(icons, this.frame);
  }

  public List<? extends Image> getIconImages()
  {
    return usesNativeWindows() ? this.frame.getIconImages() : Collections.emptyList();
  }

  public void setCloseOperation(int operation) {
    if (usesNativeWindows())
      this.frame.setDefaultCloseOperation(operation);
  }

  public void addWindowListener(WindowListener listener) {
    if (usesNativeWindows())
      this.frame.addWindowListener(listener);
  }

  public void bringToFront()
  {
    if (usesNativeWindows())
      this.frame.toFront();
  }

  public void requestFocusWindow()
  {
    if (usesNativeWindows())
      this.frame.requestFocus();
  }

  public void dispose()
  {
    // Dropping the menu makes getWindowMenu build a fresh one on its next call.
    if (usesNativeWindows())
      this.frame.dispose();
    this.menu = null;
  }

  public void pack()
  {
    if (usesNativeWindows())
      this.frame.pack();
  }

  public Graphics getGraphics()
  {
    return usesNativeWindows() ? this.frame.getGraphics() : this.container.getGraphics();
  }

  public void setCursor(Cursor cursor) {
    if (usesNativeWindows())
      this.frame.setCursor(cursor);
  }

  /**
   * Null means no shared window group; BaseFrame.getWindowGroup then falls back to the framework's
   * own group.
   */
  public ApplicationFrame.WindowGroup getDefaultCloseAction()
  {
    return null;
  }

  public void setLocationAndSize(int x, int y, int width, int height) {
    if (usesNativeWindows())
      this.frame.setBounds(x, y, width, height);
    else
      this.container.setBounds(x, y, width, height);
  }

  protected abstract int getDefaultWidth();

  protected abstract int getDefaultHeight();

  public abstract String getViewName();

  public abstract String getInternalName();

  public abstract ScalableIcon getIcon();

  protected boolean isCollapsible() {
    return false;
  }

  /**
   * Final, so subclasses change the config key only through getInternalName.
   */
  protected final String getTitleKey() {
    return getInternalName();
  }

  protected FrameBounds.Mode getBoundsMode() { return FrameBounds.Mode.ABSOLUTE; }

  protected void applyDefaultSettings() {
    setIconImages(Dialogs.FRAME_ICONS);
  }

  /**
   * Built on first call. WindowMenu's constructor queries getParentView and isTileable, so this
   * must not run before a subclass can answer them; FloatingViewFrame calls it only after its view
   * is set.
   */
  public WindowMenu getWindowMenu() {
    if (this.menu == null)
      this.menu = new WindowMenu(this);
    return this.menu;
  }

  /**
   * Showing registers this window with WindowManager, which supplies the window list in
   * WindowMenu, and hiding removes it again.
   */
  public void setVisible(boolean visible)
  {
    this.frame.setVisible(visible);
    if (visible)
      WindowManager.register(this);
    else
      WindowManager.unregister(this);
  }

  /**
   * Strips the first " - " plus application name; for example, with application name App, "Main -
   * App" becomes "Main".
   */
  public String getFrameTitle() {
    return this.frame.getTitle().replaceFirst(" - " + FrontendApplication.applicationName, "");
  }

  public WindowBase getParentView()
  {
    return null;
  }

  protected boolean usesNativeWindows() {
    return !FrontendApplication.getInstance().isEmbedded();
  }

  public boolean isTileable() {
    return false;
  }

  public void onNextView()
  {
  }

  public void onPreviousView()
  {
  }

  public void onToggleFocus()
  {
  }

  protected void onWindowClose(WindowEvent e, ApplicationFrame closedFrame)
  {
  }

  protected void onWindowEvent(WindowEvent e)
  {
  }

  protected void onMouseClick(MouseEvent e)
  {
  }

  protected void onMouseRelease(MouseEvent e)
  {
  }

  public void hideOwnedWindows() {
    hideWindowChildren(this.frame);
  }

  /**
   * Depth first, so grandchildren are hidden before their parent; every window whose parent is the
   * given one is hidden, whether visible or not.
   */
  private void hideWindowChildren(Window parent) {
    for (Window child : Window.getWindows()) {
      if (child.getParent() == parent) {
        hideWindowChildren(child);
        child.setVisible(false);
      }
    }
  }

  public class BaseFrame extends ApplicationFrame {
    /**
     * The enclosing WindowBase, which every override below delegates to.
     */
    final WindowBase base;

    public BaseFrame() {
      super();
      this.base = WindowBase.this;
    }

    public String getViewTitle() {
      return this.base.getViewName();
    }

    @Override
    protected int getPreferredFrameWidth() {
      return this.base.getDefaultWidth();
    }

    @Override
    protected int getPreferredFrameHeight() {
      return this.base.getDefaultHeight();
    }

    @Override
    protected boolean isFrameCollapsible() {
      return this.base.isCollapsible();
    }

    @Override
    protected String getConfigKey() {
      return this.base.getTitleKey();
    }

    @Override
    protected FrameBounds.Mode getBoundsPolicy() {
      return this.base.getBoundsMode();
    }

    @Override
    public Class<?> getOwnerClass() {
      return this.base.getClass();
    }

    @Override
    public Object getUserObject() {
      // SettingsHandler.notifyWindows reaches the enclosing WindowBase through this, so a subclass
      // implementing SettingsChangeListener receives settings changes.
      return this.base;
    }

    @Override
    protected void handleWindowClosing(WindowEvent e) {
      // Read before the framework's closing logic runs, then passed to onWindowClose, which runs
      // after it.
      ApplicationFrame closedFrame = getRelatedFrame();
      super.handleWindowClosing(e);
      this.base.onWindowClose(e, closedFrame);
    }

    @Override
    protected void handleWindowEvent(WindowEvent e) {
      super.handleWindowEvent(e);
      this.base.onWindowEvent(e);
    }

    @Override
    public ApplicationFrame.WindowGroup getWindowGroup() {
      // The subclass's group is used only when it is non-null and grouping is not disabled
      // application-wide; otherwise the framework's default group applies.
      ApplicationFrame.WindowGroup action = this.base.getDefaultCloseAction();
      if ((action != null) && (!FrontendApplication.isGroupingDisabled()))
        return action;
      return super.getWindowGroup();
    }

    @Override
    public void handleMouseClick(MouseEvent e) {
      this.base.onMouseClick(e);
    }

    @Override
    public void handleMouseRelease(MouseEvent e) {
      this.base.onMouseRelease(e);
    }
  }
}
