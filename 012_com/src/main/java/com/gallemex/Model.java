package com.gallemex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.WeakHashMap;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JWindow;
import javax.swing.RepaintManager;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Manager class that implements the popup functionality.
 * The part of the popup inside the owner's root pane is shown on the popup
 * layer; any part outside it is shown in a separate window. Mouse events on
 * the window panel are forwarded to the owner.
 * <p/>
 * <strong>NOTE:</strong> Inside JApplets no separate window is used.
 */
class Model {
   /**
    * Inline: only on the popup layer. Window: only in a separate window. Mixed: both, with the
    * window covering the part outside the root pane.
    */
   protected static final int PLACEMENT_INLINE = 1;
   protected static final int PLACEMENT_WINDOW = 2;
   protected static final int PLACEMENT_MIXED = 3;

   protected int placement;

   protected HoverHost owner;

   /** Margin sizes. */
   protected int marginLeft, marginRight, marginTop, marginBottom;

   /**
    * Two panels, because one component cannot be in the layered pane and the window at the same
    * time.
    */
   protected CellPainter inlinePanel;
   protected CellPainter windowPanel;
   protected JWindow popupWindow;

   private boolean showing = false;

   /**
    * Shared by all managers: one popup window per top-level window. Weak keys let an entry go once
    * its window is unreachable. A disposed window stays here and is shown again on next use.
    */
   private static WeakHashMap<Window, JWindow> windowPopups =
        new WeakHashMap<Window, JWindow>();

   public Model(HoverHost owner) {
      this.owner = owner;
      // Called during construction, before any subclass fields are set.
      inlinePanel = createPanel();
      windowPanel = createPanel();
      // installs listeners to "window" panel
      installListeners(new MouseForwarder(owner), windowPanel);
   }

   // subclasses may supply their own panel

   protected CellPainter createPanel() {
      return new CellPainter(owner);
   }

   /**
    * Sets the margins of the popup.
    * A margin is positive on a side where the owner's cell is outside of
    * the table's visible rectangle; the popup draws its border on those
    * sides.
    *
    * @param top    top margin
    * @param left   left margin
    * @param bottom bottom margin
    * @param right  right margin
    */
   public void setMargins(int top, int left, int bottom, int right) {
      marginTop = top;
      marginLeft = left;
      marginBottom = bottom;
      marginRight = right;
   }

   public void repaintPanels() {
      if (placement != PLACEMENT_WINDOW) inlinePanel.repaint();
      if (placement != PLACEMENT_INLINE) popupWindow.repaint();
   }

   public boolean isShowing() {
      return showing;
   }

   public void hide() {
      if (!isShowing()) return;
      if (placement != PLACEMENT_WINDOW) {
         Container c = inlinePanel.getParent();
         // store old panel size
         Rectangle r = inlinePanel.getBounds();
         if (c != null) {
            c.remove(inlinePanel);
            // repaint only the area the panel covered
            if (c instanceof JComponent) {
               RepaintManager.currentManager(c).addDirtyRegion((JComponent) c,
                                                               r.x, r.y, r.width, r.height);
            } else {
               c.repaint();
            }
         }
      }
      if (placement != PLACEMENT_INLINE && popupWindow != null) {
         popupWindow.setVisible(false);
         // Detached before dispose, because the window is reused and show adds the panel again.
         windowPanel.getParent().remove(windowPanel);
         popupWindow.dispose();
         popupWindow = null;
      }
      showing = false;
   }

   /**
    * Shows the popup at the specified location.
    * <code>x</code> and <code>y</code> are in the owner table's coordinates;
    * <code>width</code> and <code>height</code> are the dimensions of the
    * component shown in the popup.
    *
    * @param x      x coordinate of the desired popup location
    * @param y      y coordinate of the desired popup location
    * @param width  default width for the popup window
    * @param height default height for the popup window
    */
   public void show(int x, int y, int width, int height) {
      // compute panel size
      Insets insets = inlinePanel.getInsets();
      Dimension size = new Dimension(width + insets.left + insets.right,
                                     height + insets.top + insets.bottom);
      inlinePanel.setSizeAndBorders(size, marginLeft, marginRight,
                                    marginTop, marginBottom);
      windowPanel.setSizeAndBorders(size, marginLeft, marginRight,
                                    marginTop, marginBottom);

      // compute the part that lies outside the root pane
      Point p = new Point(x, y);
      // Screen coordinates are needed to compare against the root pane's screen bounds.
      SwingUtilities.convertPointToScreen(p, owner.getTable());
      Rectangle r = computeWindowBounds(size, p.x, p.y);

      if (r.width == 0) {
         // nothing lies outside, the inline panel is enough
         placement = PLACEMENT_INLINE;
      } else if (r.width == size.width) {
         // the whole popup needs the window
         placement = PLACEMENT_WINDOW;
      } else {
         // portion of the popup will need to be rendered outside
         // the root pane, but not entire thing
         placement = PLACEMENT_MIXED;
      }

      if (placement != PLACEMENT_WINDOW) {
         // add to popup layer instead of to popup window
         Window w = SwingUtilities.getWindowAncestor(owner.getTable());
         if (w instanceof RootPaneContainer) {
            JLayeredPane popupPane = ((RootPaneContainer) w).getLayeredPane();
            popupPane.add(inlinePanel, JLayeredPane.POPUP_LAYER);
            inlinePanel.setSize(size);
            inlinePanel.validate();
            Point inPoint = new Point(x, y);
            Point outPoint = SwingUtilities.convertPoint(owner.getTable(),
                                                         inPoint, popupPane);
            inlinePanel.setLocation(outPoint);
         }
      }

      if (placement != PLACEMENT_INLINE) {
         // pre-compute toplevel ancestor
         Window w =
                  SwingUtilities.getWindowAncestor(owner.getTable());
         // compute offset needed to display component correctly
         windowPanel.setOffset(p.x - r.x, 0);
         popupWindow = getOrCreateWindow(w);
         popupWindow.getContentPane().add(windowPanel);
         popupWindow.setSize(r.width, r.height);
         popupWindow.validate();
         popupWindow.setLocation(r.x, r.y);
         popupWindow.setVisible(true);
      }
      showing = true;
   }

   /**
    * Returns the screen bounds of the part of the popup that lies outside
    * the owner's root pane, or an empty rectangle if none does.
    */
   private Rectangle computeWindowBounds(Dimension size, int x, int y) {
      Container tlc = owner.getTable().getTopLevelAncestor();
      // Inside an applet the popup is always inline.
      if (tlc instanceof JApplet) {
         // no separate window inside applets
         return new Rectangle(0, 0, 0, 0);
      } else {
         if (tlc instanceof RootPaneContainer) {
            tlc = ((RootPaneContainer) tlc).getRootPane();
         }
         // screen bounds of the root pane
         Point frameLoc = tlc.getLocationOnScreen();
         Rectangle compBounds = new Rectangle(frameLoc.x, frameLoc.y,
                                              tlc.getWidth(), tlc.getHeight());
         int above = compBounds.y - y;
         int below = y + size.height - (compBounds.y + compBounds.height);
         // A mixed popup only splits horizontally (the y offset is always 0). Any vertical
         // overflow therefore puts the whole popup in the window.
         if (above > 0 || below > 0) {
            // popup sticks out at the top or bottom, use the window for all of it
            return new Rectangle(x, y, size.width, size.height);
         } else {
            // Y offsets fit, but X offsets may not

            int left = compBounds.x - x;
            int right = x + size.width - (compBounds.x + compBounds.width);
            if (left > 0 && right > 0) {
               // popup sticks out on both sides
               return new Rectangle(x, y, size.width, size.height);
            } else if (right > 0) {
               // only the part past the right edge
               return new Rectangle(x + size.width - right, y, right, size.height);
            } else if (left > 0) {
               // only the part past the left edge
               return new Rectangle(x, y, left, size.height);
            } else {
               // popup fits completely
               return new Rectangle(0, 0, 0, 0);
            }
         }
      }
   }

   protected static void installListeners(MouseForwarder fwd,
                                          Component comp) {
      comp.addMouseListener(fwd);
      comp.addMouseMotionListener(fwd);
      comp.addMouseWheelListener(fwd);
   }

   /**
    * Returns the popup window for a top-level window, creating and
    * remembering one if none exists yet.
    *
    * @param ancestor  window ancestor requested
    * @return popup window
    */
   private JWindow getOrCreateWindow(Window ancestor) {
      JWindow w = windowPopups.get(ancestor);
      if (w == null) {
         // Owned by the ancestor, so the popup window stays with that window.
         w = new JWindow(ancestor);
         windowPopups.put(ancestor, w);
      }
      return w;
   }

   public void updateUI() {
      if (inlinePanel != null) {
         inlinePanel.updateUI();
      }
      if (windowPanel != null) {
         windowPanel.updateUI();
      }
   }
}
