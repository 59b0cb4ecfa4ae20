/*
 * Gives hover and click behavior to link tags in a TextView. A mouse move finds the line under the
 * pointer, hit-tests its TextLayout against that line's link tags, and on a hit sets the hand
 * cursor, restyles the tag with hover attributes and repaints only that area. Dragging, leaving
 * the canvas or moving off the tag restores link attributes and the default cursor. A click fires
 * the view's action for the tag under the pointer. The last move is kept so that refreshHover can
 * replay it after a scroll.
 */
package com.welneria.framework.gui.q;

import com.welneria.framework.gui.scroll.ScrollPanel;
import com.welneria.framework.gui.q.TextView.Tag;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.List;

public class LinkHandler extends MouseAdapter implements MouseMotionListener {

  private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

  private TextView view;
  /**
   * Set together with activeLine and activeLineIndex in mouseMoved and cleared together in
   * clearHover; a non-null tag means the other two are valid.
   */
  private Tag activeTag;
  private Line activeLine;
  private int activeLineIndex;
  private MouseEvent lastEvent;
  private boolean pressed;

  public LinkHandler(TextView view) {
    this.view = view;
  }

  /**
   * Forgets the last event, so refreshHover does nothing until the mouse moves again.
   */
  public void reset() {
    if (activeTag != null) {
      clearHover();
    }
    lastEvent = null;
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    if (activeTag != null) {
      clearHover();
    }
  }

  @Override
  public void mousePressed(MouseEvent e) {
    pressed = true;
  }
  
  @Override
  public void mouseReleased(MouseEvent e) {
    pressed = false;
  }

  @Override
  public void mouseMoved(MouseEvent e) {
    lastEvent = e;

    Tag tag = findTagAt(e);
    if (tag != null) {
      // Moving straight from one link to another restores the old one first, so at most one tag
      // carries hover attributes.
      if (activeTag != null && activeTag != tag) {
        clearHover();
      }

      if (activeTag == null) {
        view.getHost().getCanvas().setCursor(HAND_CURSOR);
        activeTag = tag;
        activeLineIndex = lineIndexAt(e);
        activeLine = view.getLines().get(activeLineIndex);
        applyHighlight(true);
      }
    } else if (activeTag != null) {
      clearHover();
    }
  }

  private void applyHighlight(boolean hover) {
    AttributedString as = activeLine.getAttributedText();
    try {
      as.addAttributes(
          hover ? TextView.LINK_HOVER_ATTRIBUTES : TextView.LINK_ATTRIBUTES,
          activeTag.start,
          activeTag.end);
    } catch (Exception e) {
      // Do nothing
    }

    // Without rebuilding the layout, the new attributes would not be drawn.
    activeLine.relayout(view.getFontRenderContext());

    try {
      // Figure out which part of the line needs to be redrawn
      Rectangle r = activeLine.getLayout().getLogicalHighlightShape(activeTag.start, activeTag.end).getBounds();

      ScrollPanel panel = view.getHost();
      r.translate(TextView.INSET, TextView.INSET + (activeLineIndex + 1) * view.getLineHeight());
      r.translate(-panel.getScrollX(), -panel.getScrollY());
      
      // Repaint the affected area of the canvas
      view.getHost().getCanvas().repaintArea(r);
    } catch (Exception e) {
      // Not a huge deal
    }
  }

  @Override
  public void mouseExited(MouseEvent e) {
    lastEvent = null;

    if (activeTag != null) {
      clearHover();
    }
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    lastEvent = e;

    Tag tag = findTagAt(e);
    if (tag != null) {
      view.fireAction(tag);
    }
  }

  private void clearHover() {
    // Runs before the fields are nulled because applyHighlight reads activeTag and activeLine.
    applyHighlight(false);
    activeTag = null;
    activeLine = null;
    activeLineIndex = -1;

    view.getHost().getCanvas().setCursor(Cursor.getDefaultCursor());
  }

  private Tag findTagAt(MouseEvent e) {
    // This takes into account the left/top inset values and the
    // scroll position
    ScrollPanel panel = view.getHost();
    int y = e.getY() + panel.getScrollY() - TextView.INSET;
    int x = e.getX() + panel.getScrollX() - TextView.INSET;

    int lineNum = lineIndexAt(e);

    // Only lines that have link tags have an entry; index -1 from a zero line height finds none.
    List<Tag> links = view.getLinksByLine().get(lineNum);
    List<Line> lines = view.getLines();
    if (links == null || lines.size() <= lineNum) {
      return null; // There are no links or this line is not done being added
    }

    Line line = lines.get(lineNum);
    TextLayout layout = line.getLayout();

    // Points right of the text's advance hit no character, so they never match a link.
    if (x <= layout.getAdvance()) {
      for (Tag link : links) {
        // Subtracting the line's top makes y relative to the line; tag ranges end-exclusive, so a
        // tag from 4 to 9 matches characters 4 through 8.
        int linkPos = layout.hitTestChar(x, y - (lineNum * view.getLineHeight())).getCharIndex();

        linkPos = Math.max(0, linkPos);

        if (linkPos >= link.start && linkPos < link.end) {
          return link;
        }
      }
    }

    return null;
  }

  private int lineIndexAt(MouseEvent e) {
    if (view.getLineHeight() > 0) {
      // Example: y 40, no scroll, lineHeight 14 gives (40 - 3) / 14 = 2; integer division
      // truncates toward zero, so y 1 also gives 0.
      return (e.getY() + view.getHost().getScrollY() - TextView.INSET) / view.getLineHeight();
    } else {
      return -1;
    }
  }
  
  /**
   * Redo the most-recent hover, if applicable. The position of the mouse may have
   * changed, but the mouse hasn't moved. Such is the case when scrolling.
   */
  public void refreshHover() {
    // Skipped while a button is down, so scrolling during a drag does not bring back the hover
    // that mouseDragged cleared.
    if (lastEvent != null && !pressed) {
      mouseMoved(lastEvent);
    }
  }
}
