/*
 * Keeps a static, ordered list of shown window holders, fed by WindowHolder.setShown, and acts on
 * it. It enables the items of each window menu, cycles focus, tiles or resizes floating view
 * frames, and closes views or detached frames. addWindow and removeWindow recompute the menu flags
 * of all holders after each change they make.
 */
package com.zendeno.frontend.menu;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.frontend.frames.DetachableFrame;
import com.zendeno.frontend.d.display.ViewPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class WindowManager {
  private WindowManager() {
  }

  private static final Dimension DEFAULT_SIZE = new Dimension(800, 600);

  /**
   * Registration order: switchWindow cycles through it and tileWindows fills the grid in it.
   * framesView is its read-only view for callers.
   */
  private static LinkedList<WindowHolder> frames = new LinkedList<WindowHolder>();
  private static List<WindowHolder> framesView = Collections.unmodifiableList(frames); 
  /**
   * While set, removeWindow does nothing, so only closeViews removes entries, through its
   * iterator.
   */
  private static boolean closing;

  public static List<WindowHolder> getFrames() {
    return framesView;
  }

  public static void updateWindowStates() {
    int viewCount = countViews();
    int windowCount = frames.size();
    boolean hasMultipleWindows = windowCount > 1;
    boolean hasMultipleViews = viewCount > 1;
    boolean hasViews = viewCount > 0;
    boolean hasDetachedWindows = hasOpenDetached();
    // The four flags are computed once and pushed to every holder's window menu.
    for (WindowHolder frame : frames) {
      frame.getState().setItemsEnabled(hasMultipleWindows, hasMultipleViews, hasViews, hasDetachedWindows);
    }
  }

  public static void addWindow(WindowHolder win) {
    // Registering a holder twice has no effect.
    if (frames.contains(win)) {
      return;
    }
    frames.addLast(win);
    updateWindowStates();
  }

  public static void removeWindow(WindowHolder win) {
    if (!closing) {
      frames.remove(win);
      updateWindowStates();

      for (WindowHolder frame : frames) {
        if (frame.getClass() == win.getClass()) {
          return;
        }
      }
    }
  }

  public static void switchWindow(boolean next, WindowHolder currentFrame) {
    ListIterator<WindowHolder> iterator = frames.listIterator();

    // Leaves the cursor just after currentFrame, or at the end if it is not listed.
    while (iterator.hasNext() && iterator.next() != currentFrame) {
      ; // nothing
    }

    WindowHolder frameToActivate;
    if (next) {
      // Going forward wraps to the first holder at the end; an empty list makes getFirst throw.
      if (iterator.hasNext()) {
        frameToActivate = iterator.next();
      } else {
        frameToActivate = frames.getFirst();
      }
    } else {
      // The first previous() steps back over the current holder and the second gives the one
      // before it: with [A, B, C] and current B this picks A, and with current A it wraps to C.
      if (iterator.hasPrevious() && iterator.previous() != null && iterator.hasPrevious()) {
        frameToActivate = iterator.previous();
      } else {
        frameToActivate = frames.getLast();
      }
    }

    activate(frameToActivate.getFrame());
  }

  public static void tileWindows() {
    FloatingViewFrame.resetStyles();
    int numberOfWindows = countViews();
    if (numberOfWindows == 0) {
      return;
    }

    // The grid starts as a floor(sqrt(n)) square and adds one column, then one row if still short:
    // 5 views give 3 by 2, and 7 give 3 by 3.
    int cols = (int) Math.sqrt(numberOfWindows);
    int rows = cols;

    // grow the grid until every view gets a cell
    if (cols * rows < numberOfWindows) {
      cols += 1;
      if (cols * rows < numberOfWindows) {
        ++rows;
      }
    }

    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension desktopSize = toolkit.getScreenSize();
    // Screen insets come from the first listed holder's frame, so that frame must be native.
    Insets insets = toolkit.getScreenInsets(frames.get(0).getFrame().getGraphicsConfiguration());

    int frameWidth = (desktopSize.width - insets.left - insets.right) / cols;
    int frameHeight = (desktopSize.height - insets.top - insets.bottom) / rows;

    int x1 = insets.left, y1 = insets.top;
    Iterator<WindowHolder> it = frames.iterator();
    firstLoop: for (int row = 0; row < rows; ++row) {
      for (int col = 0; col < cols; ++col) {
        // Stops once every view has a cell, so the last row may be partly empty.
        if (row * cols + col >= numberOfWindows) {
          break firstLoop;
        }
        FloatingViewFrame viewFrame;
        WindowHolder frame;
        // Skips holders that are not floating view frames; the view count ensures enough of them
        // remain.
        do {
          frame = it.next();
        } while (!(frame instanceof FloatingViewFrame));
        viewFrame = (FloatingViewFrame) frame;
        frame.setBounds(x1, y1, frameWidth, frameHeight);
        frame.getContentContainer().revalidate();
        // After the new bounds are set, a synthetic resize event with the view as its source is
        // dispatched through the frame.
        ComponentEvent overflow = new ComponentEvent(viewFrame.getView(), ComponentEvent.COMPONENT_RESIZED);

        frame.getFrame().dispatchEvent(overflow);
        activate(frame.getFrame());
        x1 += frameWidth;
      }
      x1 = insets.left;
      y1 += frameHeight;
    }
  }

  public static void resizeViews() {
    FloatingViewFrame.resetStyles();
    for (WindowHolder frame : frames) {
      if (!(frame instanceof FloatingViewFrame)) {
        continue;
      }
      ViewPanel view = ((FloatingViewFrame) frame).getView();
      view.setPreferredSize(DEFAULT_SIZE);
      frame.pack();
      frame.setBounds(frame.getRestoredBounds(false));
      activate(frame.getFrame());
    }
  }

  public static void activate(BaseFrame frame) {
    if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) {
      frame.setExtendedState(Frame.NORMAL);
    }
    frame.toFront();
  }

  public static void closeViews() {
    FloatingViewFrame.resetStyles();
    closing = true;
    // close all views
    for (Iterator<WindowHolder> it = frames.iterator(); it.hasNext();) {
      WindowHolder frame = it.next();
      if (!(frame instanceof FloatingViewFrame)) {
        continue;
      }
      FloatingViewFrame viewFrame = (FloatingViewFrame) frame;
      ViewPanel view = viewFrame.getView();
      view.undock();
      // Removed through the iterator while closing keeps removeWindow away from the list.
      it.remove();
    }
    closing = false;
  }

  public static void closeDetachedWindows() {
    for (Iterator<WindowHolder> it = frames.iterator(); it.hasNext();) {
      WindowHolder frame = it.next();
      if (frame instanceof DetachableFrame) {
        DetachableFrame windowsListFrame = (DetachableFrame) frame;
        if (windowsListFrame.isDetached()) {
          // The entry is removed first, so a removeWindow call reached from setShown(false) finds
          // nothing left to remove.
          it.remove();
          windowsListFrame.setShown(false);
          windowsListFrame.dispose();
        }
      }
    }
  }

  private static boolean hasOpenDetached() {
    for (WindowHolder frame : frames) {
      if (frame instanceof DetachableFrame && ((DetachableFrame) frame).isDetached()) {
        return true;
      }
    }
    return false;
  }

  private static int countViews() {
    int count = 0;
    for (WindowHolder frame : frames) {
      if (frame instanceof FloatingViewFrame) {
        count++;
      }
    }
    return count;
  }
}
