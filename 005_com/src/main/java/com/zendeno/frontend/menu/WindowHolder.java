/*
 * Wraps one application window behind a single API that runs in two modes, fixed when the holder
 * is built. When the application is not silent it uses a native HolderFrame; when it is silent, a
 * bare JPanel stands in for the window's content. Most methods check usesNativeFrame on each call
 * and then forward to the frame, fall back to the stored container and menu bar, or do nothing.
 * HolderFrame passes the frame's sizing, persistence and event hooks back to overridable methods
 * of the holder. setShown keeps WindowManager's list of open holders in step with visibility.
 */
package com.zendeno.frontend.menu;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ImageIconSource;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WindowBoundsStore;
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

import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

public abstract class WindowHolder {
  /**
   * Window menu for this holder, built lazily by getState and dropped by dispose so that a later
   * getState builds a fresh one.
   */
  private WindowMenu state;
  /**
   * Null in silent mode; every method that uses it re-checks usesNativeFrame, so the silent
   * setting must not change after construction.
   */
  private HolderFrame frame;
  /**
   * Only set in silent mode; in native mode the frame's content pane is used instead.
   */
  private Container contentContainer;
  private JMenuBar menuBar;

  public WindowHolder() {
    if (usesNativeFrame()) {
      this.frame = new HolderFrame();
    } else {
      contentContainer = new JPanel();
    }
  }

  public BaseFrame getFrame() {
    return frame;
  }

  public Container getContentContainer() {
    return usesNativeFrame() ? frame.getContentPane() : contentContainer;
  }

  public void setContentPane(Container contentPane) {
    if (usesNativeFrame()) {
      frame.setContentPane(contentPane);
    } else {
      contentContainer = contentPane;
      // Validated at once because no frame holds this container in silent mode.
      contentContainer.validate();
    }
  }

  public JMenuBar getMenuBar() {
    return usesNativeFrame() ? frame.getJMenuBar() : menuBar;
  }

  public void setMenuBar(JMenuBar mb) {
    if (usesNativeFrame()) {
      frame.setJMenuBar(mb);
    } else {
      menuBar = mb;
    }
  }

  public boolean isVisible() {
    // A silent holder is never reported as visible.
    return usesNativeFrame() && frame.isVisible();
  }

  public Rectangle getBounds() {
    return usesNativeFrame() ? frame.getBounds() : contentContainer.getBounds();
  }

  public void setBounds(Rectangle rc) {
    if (usesNativeFrame()) {
      frame.setBounds(rc);
    } else {
      contentContainer.setBounds(rc);
    }
  }

  public void setTitle(String title) {
    if (usesNativeFrame()) {
      frame.setTitle(title);
    }
  }

  public String getTitle() {
    return usesNativeFrame() ? frame.getTitle() : "";
  }

  public Rectangle getRestoredBounds(boolean parentWindowIsActive) {
    // Silent mode has no stored placement, so it falls back to 800 by 600 at the origin.
    return usesNativeFrame() ? frame.computeBounds(parentWindowIsActive) : new Rectangle(800, 600);
  }

  public void setIconImages(List<? extends Image> images) {
    if (usesNativeFrame()) {
      SwingLafUtils.setIconImages(images, frame);
    }
  }

  @SuppressWarnings("unchecked")
  public List<? extends Image> getIconImages() {
    return usesNativeFrame() ? frame.getIconImages() : Collections.EMPTY_LIST;
  }

  public void setDefaultCloseOperation(int operation) {
    if (usesNativeFrame()) {
      frame.setDefaultCloseOperation(operation);
    }
  }

  public void addWindowListener(WindowListener windowListener) {
    if (usesNativeFrame()) {
      frame.addWindowListener(windowListener);
    }
  }

  public void toFront() {
    if (usesNativeFrame()) {
      frame.toFront();
    }
  }

  public void requestFocus() {
    if (usesNativeFrame()) {
      frame.requestFocus();
    }
  }

  public void dispose() {
    if (usesNativeFrame()) {
      frame.dispose();
    }
    // Runs in both modes, so the window menu is rebuilt if the holder is used again.
    state = null;
  }

  public void pack() {
    if (usesNativeFrame()) {
      frame.pack();
    }
  }

  public Graphics getGraphics() {
    return usesNativeFrame() ? frame.getGraphics() : contentContainer.getGraphics();
  }

  public void setCursor(Cursor cursor) {
    if (usesNativeFrame()) {
      frame.setCursor(cursor);
    }
  }

  protected abstract int getDefaultWidth();

  protected abstract int getDefaultHeight();

  public abstract String getDisplayName();

  public abstract String getWindowName();

  public BaseFrame.CascadeState getFrameStyle() {
    return null;
  }

  public void setBounds(int x, int y, int width, int height) {
    if (usesNativeFrame()) {
      frame.setBounds(x, y, width, height);
    } else {
      contentContainer.setBounds(x, y, width, height);
    }
  }

  protected boolean isUndecorated() {
    return false;
  }

  /**
   * HolderFrame uses this as its persistence key, so saved bounds are keyed by getWindowName
   * rather than by the display name.
   */
  protected final String getWindowTitle() {
    return getWindowName();
  }

  protected WindowBoundsStore.PlacementMode getLayoutMode() {
    return WindowBoundsStore.PlacementMode.ABSOLUTE;
  }

  @SuppressWarnings("unchecked")
  protected void applyIcons() {
    List<? extends Image> icons = getIconList();
    if (icons != null) {
      setIconImages(icons);
    } else {
      Icon icon = getIcon();
      if (icon instanceof ImageIconSource) {
        setIconImages(Collections.singletonList(((ImageIconSource) icon).getImage()));
      }
    }
  }

  public WindowMenu getState() {
    if (state == null) {
      state = new WindowMenu(this);
    }
    return state;
  }

  public void setShown(boolean shown) {
    // Touches the frame without the mode check, so it needs native mode. Showing registers the
    // holder with WindowManager, which ignores a second registration; hiding unregisters it.
    frame.setVisible(shown);
    if (shown) {
      WindowManager.addWindow(this);
    } else {
      WindowManager.removeWindow(this);
    }
  }

  public String getTitleWithoutSuffix() {
    // Removes the first ' - ' plus application title from the frame title; replaceFirst reads its
    // first argument as a regular expression.
    return frame.getTitle().replaceFirst(" - " + FrontendApplication.APP_TITLE, "");
  }

  public Icon getIcon() {
    return Dialogs.FRAME_ICON;
  }

  public List<? extends Image> getIconList() {
    return null;
  }

  public WindowHolder getParentWindow() {
    return null;
  }

  protected boolean usesNativeFrame() {
    return !FrontendApplication.getInstance().isSilent();
  }
  
  public boolean isModal() {
    return false;
  }

  public void onShown() {
    // do nothing
  }

  public void onHidden() {
    // do nothing
  }

  public void onDisposed() {
    // do nothing
  }

  /**
   * HolderFrame calls this on window activation, passing the frame that was active before.
   */
  protected void onClosingHook(WindowEvent e, BaseFrame deactivateFrame) {
  }

  /**
   * HolderFrame calls this on window deactivation, after the superclass handler has run.
   */
  protected void onWindowEvent(WindowEvent e) {
  }

  protected void onMousePressed(MouseEvent e) {
  }

  protected void onMouseReleased(MouseEvent e) {
  }

  /**
   * Hides the child windows of this frame.
   */
  public void hideChildWindows() {
    hideChildWindowsOf(frame);
  }

  /**
   * Scans every open window at each level and hides a child's own children before the child
   * itself, depth first.
   */
  private void hideChildWindowsOf(Window win) {
    Window[] children = Window.getWindows();
    for (Window child : children) {
      if (child.getParent() == win) {
        hideChildWindowsOf(child);
        child.setVisible(false);
      }
    }
  }

  /**
   * Native frame that forwards BaseFrame's sizing, persistence and event hooks to the overridable
   * methods of the enclosing holder.
   */
  public class HolderFrame extends BaseFrame {
    public String initListeners() {
      return WindowHolder.this.getDisplayName();
    }

    @Override
    protected int getDefaultWidth() {
      return WindowHolder.this.getDefaultWidth();
    }

    @Override
    protected int getDefaultHeight() {
      return WindowHolder.this.getDefaultHeight();
    }

    @Override
    protected boolean shouldExcludeFromModal() {
      return WindowHolder.this.isUndecorated();
    }

    @Override
    protected String getPersistenceKey() {
      return WindowHolder.this.getWindowTitle();
    }

    @Override
    protected WindowBoundsStore.PlacementMode getPersistenceMode() {
      return WindowHolder.this.getLayoutMode();
    }

    @Override
    public Class<?> getWindowClass() {
      return WindowHolder.this.getClass();
    }

    @Override
    public Object getSelf() {
      return WindowHolder.this;
    }

    @Override
    protected void onWindowActivated(WindowEvent e) {
      // Read before the superclass handler runs, so the hook gets the value from before this
      // activation.
      BaseFrame deactivateFrame = getLastActiveFrame();
      super.onWindowActivated(e);

      WindowHolder.this.onClosingHook(e, deactivateFrame);
    }

    @Override
    protected void onWindowDeactivated(WindowEvent e) {
      super.onWindowDeactivated(e);
      WindowHolder.this.onWindowEvent(e);
    }

    @Override
    public CascadeState getCascadeState() {
      CascadeState style = WindowHolder.this.getFrameStyle();
      // In test mode a holder's shared style is ignored and the frame's own cascade state is used.
      if (style != null && !FrontendApplication.isTestMode()) {
        return style;
      }
      return super.getCascadeState();
    }

    @Override
    public void onMousePressed(MouseEvent e) {
      WindowHolder.this.onMousePressed(e);
    }

    @Override
    public void onMouseReleased(MouseEvent e) {
      WindowHolder.this.onMouseReleased(e);
    }

  }
}
