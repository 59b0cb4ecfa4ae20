/*
 * Adds hyperlink behaviour to a component. On press, release, click and mouse move, it asks the
 * subclass to hit-test the event and finds the StyledLabel under the mouse: directly, through a
 * StyledLabelProvider, or among a CellRendererHolder's styled renderers. It then checks the x
 * position, measured from the label text, against the hit container's links. A press on a link
 * marks it active and resets its container, and the next release clears it. A click on a link
 * notifies the listener with the subclass's hit data, hovering over a link shows a hand cursor,
 * and events that hit a link are consumed.
 */
package com.welneria.framework.gui.hyperlink;

import com.welneria.framework.gui.table.CellRendererHolder;
import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.swing.StyledLabel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

public abstract class HyperlinkMouseHandler<C extends JComponent> {

  /**
   * Static, so one setSuppressed call affects every handler. While it is true, resolveHyperlink
   * returns null and no link reacts.
   */
  private static boolean suppressed;

  public static void setSuppressed(boolean suppressed) {
    HyperlinkMouseHandler.suppressed = suppressed;
  }

  private C component;

  private HyperlinkListener2 listener;

  /**
   * Records whether this handler set the hand cursor, so clearHoverCursor resets only a cursor it
   * set itself.
   */
  private boolean cursorSet = false;

  /**
   * The pressed link and its container are kept from press to release, so the release can
   * deactivate the link even after the mouse has left it.
   */
  private StyledLabelHyperlink activeHyperlink;
  private HyperlinkContainer activeSource;

  protected HyperlinkMouseHandler(C component, HyperlinkListener2 listener) {
    this.component = component;
    this.listener = listener;
    installListeners();
  }

  protected abstract HitInfo hitTest(MouseEvent e);

  protected abstract Object getHitData(MouseEvent e);

  protected C getComponent() {
    return component;
  }

  private void installListeners() {
    // we strip out all component mouse listeners because we need to hear about presses
    // and releases before they do
    MouseListener[] listeners = component.getMouseListeners();
    // Consuming an event here lets the listeners added back afterwards see it as consumed.
    for (MouseListener listener : listeners) {
      component.removeMouseListener(listener);
    }

    // we insert our own private mouse listener
    component.addMouseListener(new MouseListener() {
      @Override
      public void mouseEntered(MouseEvent e) {
        clearHoverCursor();
      }
      @Override
      public void mouseExited(MouseEvent e) {
        clearHoverCursor();
      }
      @Override
      public void mousePressed(MouseEvent e) {
        handlePress(e);
      }
      @Override
      public void mouseReleased(MouseEvent e) {
        handleRelease(e);
      }
      @Override
      public void mouseClicked(MouseEvent e) {
        handleClick(e);
      }
    });

    // and reinstall all of the listeners we stripped out
    for (MouseListener listener : listeners) {
      component.addMouseListener(listener);
    }

    // and add an additional one to deal with the cursor
    component.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        handleMouseMove(e);
      }
    });
  }

  private void handlePress(MouseEvent e) {
    if (resolveHyperlink(e, true) != null) {
      e.consume();
    }
  }

  private void handleRelease(MouseEvent e) {
    // resolveHyperlink with false first clears any active link. The release is consumed only if it
    // also lands on a link.
    if (resolveHyperlink(e, false) != null) {
      e.consume();
    }
  }

  private void handleClick(MouseEvent e) {
    // findHyperlink passes null, so a click only reports the link and never changes its active
    // state.
    StyledLabelHyperlink h = findHyperlink(e);
    if (h != null) {
      listener.hyperlinkInvoked(new StyledLabelHyperlinkEvent(component, getHitData(e), h));
      e.consume();
    }
  }

  private void handleMouseMove(MouseEvent e) {
    StyledLabelHyperlink h = findHyperlink(e);
    if (h != null) {
      component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      cursorSet = true;
    } else {
      clearHoverCursor();
    }
  }

  private void clearHoverCursor() {
    if (cursorSet) {
      component.setCursor(Cursor.getDefaultCursor());
      cursorSet = false;
    }
  }

  private StyledLabelHyperlink findHyperlink(MouseEvent e) {
    return resolveHyperlink(e, null);
  }

  private StyledLabelHyperlink resolveHyperlink(MouseEvent e, Boolean isPress) {
    if (suppressed) {
      return null;
    }

    // hyperlinks are always in reference to the mouse being pressed
    // if they "release" then we immediately consider that no longer to be so.
    if (isPress != null) {
      if (!isPress) {
        // The link is cleared only when both the link and its container are set, as they are after
        // a press on a link.
        if (activeHyperlink != null) {
          if (activeSource != null) {
            activeHyperlink.setActive(false);
            activeSource.reset();
            activeHyperlink = null;
            activeSource = null;
          }
        }
      }
    }

    // A null hit means there is no link container under the mouse, so there is no link.
    HitInfo hit = hitTest(e);
    if (hit != null) {
      Component info = hit.getComponent();
      Rectangle bounds = hit.getBounds();

      if (info instanceof StyledLabel) {
        return findInLabel((StyledLabel) info, bounds, e, isPress, hit);
      } else if (info instanceof StyledLabelProvider) {
        StyledLabel styledLabel = ((StyledLabelProvider) info).getLabel();
        if (styledLabel != null) {
          return findInLabel(styledLabel, bounds, e, isPress, hit);
        }
      } else if (info instanceof CellRendererHolder) {
        for (TableCellRenderer cellRenderer : ((CellRendererHolder) info).getRenderers()) {
          if (cellRenderer instanceof StyledTableCellRenderer) {
            StyledTableCellRenderer styledTableCellRenderer = (StyledTableCellRenderer) cellRenderer;
            // The renderer's own offset is added to the cell bounds, giving its area in component
            // coordinates: cell x 100 plus renderer x 20 gives 120.
            Rectangle rendererBounds = new Rectangle(
                bounds.x + styledTableCellRenderer.getX(),
                bounds.y + styledTableCellRenderer.getY(),
                styledTableCellRenderer.getWidth(),
                styledTableCellRenderer.getHeight());

            StyledLabelHyperlink ret = findInLabel(styledTableCellRenderer, rendererBounds, e, isPress, hit);
            // The first renderer with a link at this x wins. Every renderer is checked against the
            // same container's links.
            if (ret != null) return ret;
          }
        }
      }
    }
    return null;
  }

  private StyledLabelHyperlink findInLabel(
      StyledLabel label,
      Rectangle bounds,
      MouseEvent e,
      Boolean entering,
      HitInfo hit)
  {
    // An icon pushes the text to the right. With icon width 16, gap 4 and bounds x 100, the text
    // starts at 120, so a mouse x of 150 becomes 30.
    Icon icon = label.getIcon();
    if (icon != null) {
      int iconWidth = icon.getIconWidth() + label.getIconTextGap();
      bounds.x += iconWidth;
      bounds.width -= iconWidth;
    }

    // Only the horizontal position is checked; the link spans are x ranges only, so y is not used.
    int x = e.getX() - bounds.x;
    HyperlinkContainer source = hit.getSource();
    StyledLabelHyperlink l = findInRanges(source, x);

    if (l != null) {
      if (entering != null) {
        // A press on an inactive link activates it, and the container is reset so its rendering
        // can show the active style.
        if (entering && !l.isActive()) {
          activeHyperlink = l;
          activeSource = source;
          l.setActive(true);
          source.reset();
        }
      }
    }

    return l;
  }

  private StyledLabelHyperlink findInRanges(HyperlinkContainer source, int x) {
    // Returns the first link whose spans contain x. A link whose spans were never laid out has
    // null ranges and never matches.
    List<StyledLabelHyperlink> links = source.getHyperlinks();
    if (links != null) {
      for (StyledLabelHyperlink link : links) {
        if (link.containsPosition(x)) return link;
      }
    }
    return null;
  }

  /**
   * Result of a hit-test: the container holding the links, the cell bounds in component
   * coordinates, and the rendered component to search.
   */
  protected static class HitInfo {
    private HyperlinkContainer source;
    private Rectangle bounds;
    private Component component;

    protected HitInfo(HyperlinkContainer source, Rectangle bounds, Component component) {
      this.source = source;
      this.bounds = bounds;
      this.component = component;
    }

    public HyperlinkContainer getSource() {
      return source;
    }

    public Rectangle getBounds() {
      return bounds;
    }

    public Component getComponent() {
      return component;
    }
  }
}
