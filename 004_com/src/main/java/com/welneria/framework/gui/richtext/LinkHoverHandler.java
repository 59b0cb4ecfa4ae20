/*
 * Tracks which link tag lies under the mouse on the owning view's canvas, restyles that range with
 * the hover style, switches to a hand cursor, and fires the link on click. Moves and clicks are
 * resolved to a line index and a character via the view's link index and the line layouts. The
 * hovered tag, its line and its line index form one piece of shared state that endHover clears
 * together. The last move event is replayed by refreshHover after scrolling, unless a button is
 * held.
 */
package com.welneria.framework.gui.richtext;

import com.welneria.framework.gui.scroll.ScrollableHost;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.List;
import java.util.Map;

/**
 * Listens for moves and clicks on a {@link RichTextView}, highlights the link under the mouse and fires clicked links.
 */
public class LinkHoverHandler extends MouseAdapter implements MouseMotionListener
{
  /**
   * One shared hand cursor, set on the canvas while a link is hovered.
   */
  private static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

  private RichTextView owner;

  /**
   * The link which is currently being hovered over.
   */
  private RichTextView.StyleTag activeLink;

  /**
   * The line containing {@link #activeLink}.
   */
  private TextLine activeLine;

  /**
   * Set to -1 by endHover; only meaningful while activeLink is non-null.
   */
  private int activeLineIndex;

  /**
   * The last mouse event on the canvas, used to re-check the hover after the view is scrolled.
   */
  private MouseEvent lastEvent;

  /**
   * Set on press and cleared on release so that refreshHover does not hover links while a button
   * is held.
   */
  private boolean buttonDown;

  public LinkHoverHandler(RichTextView owner)
  {
    this.owner = owner;
  }

  public void clearHover()
  {
    if (activeLink != null)
      endHover();
    // Dropping the last event keeps a later refreshHover from replaying a stale position.
    this.lastEvent = null;
  }

  @Override
  public void mouseDragged(MouseEvent e)
  {
    // no link hovering while dragging
    if (activeLink != null)
      endHover();
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
    buttonDown = true;
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
    buttonDown = false;
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
    this.lastEvent = e;

    RichTextView.StyleTag atMouse = findLinkAt(e);
    if (atMouse != null)
    {
      // moved directly from one link to another
      if (activeLink != null && activeLink != atMouse)
        endHover();

      // Staying on the same link skips this block, so moving within a link does not restyle and
      // repaint it again.
      if (activeLink == null)
      {
        owner.getHost().getCanvas().setCursor(handCursor);
        activeLink = atMouse;
        // Computed the same way findLinkAt computed it, so activeLine is the line the tag was
        // found on.
        activeLineIndex = lineIndexAt(e);
        activeLine = owner.getLines().get(activeLineIndex);
        setLinkHighlight(true);
      }
    }
    else
    {
      if (activeLink != null)
        endHover();
    }
  }

  private void setLinkHighlight(boolean hover)
  {
    // Links are only registered while building styled lines, so this AttributedString exists and
    // is changed in place.
    AttributedString styled = activeLine.getAttributed();
    try
    {
      // AttributedString.addAttributes throws for an unclosed tag (end -1) or an empty range,
      // which is why the catch is needed.
      styled.addAttributes(styleFor(activeLink.type, hover), activeLink.start, activeLink.end);
    }
    catch (Exception ex)
    {
      // ignore tags with invalid ranges
    }

    // The layout is built from the attributed text, so it must be rebuilt for the new style to be
    // drawn.
    activeLine.rebuildLayout(owner.getFontContext());

    try
    {
      // repaint the area of the link
      Rectangle activeArea = activeLine.getLayout().getLogicalHighlightShape(activeLink.start, activeLink.end).getBounds();
      ScrollableHost host = owner.getHost();
      activeArea.translate(RichTextView.MARGIN_X, RichTextView.MARGIN_Y + (activeLineIndex + 1) * owner.getLineHeight());
      activeArea.translate(-host.getScrollX(), -host.getScrollY());
      owner.getHost().getCanvas().repaintArea(activeArea);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * LINK tags switch between the link and hover-link styles, while HYPERLINK tags only toggle
   * underlining.
   */
  private Map<TextAttribute, Object> styleFor(char linkType, boolean hover)
  {
    switch (linkType)
    {
      case RichTextView.LINK_TAG:
        return hover ? RichTextView.HOVER_LINK_STYLE : RichTextView.LINK_STYLE;
      case RichTextView.HYPERLINK_TAG:
        return hover ? RichTextView.UNDERLINE_STYLE : RichTextView.NO_UNDERLINE_STYLE;
      default:
        throw new IllegalStateException("Unknown link type " + linkType);
    }
  }

  @Override
  public void mouseExited(MouseEvent e)
  {
    // With no last event, scrolling after the mouse leaves cannot bring the hover back.
    this.lastEvent = null;
    if (activeLink != null)
      endHover();
  }

  @Override
  public void mouseClicked(MouseEvent e)
  {
    this.lastEvent = e;

    // A click does its own hit test, so it fires even if no hover was set first.
    RichTextView.StyleTag atMouse = findLinkAt(e);
    if (atMouse != null)
      owner.fireLink(atMouse);
  }

  private void endHover()
  {
    // This must run before the fields are cleared, because setLinkHighlight reads them.
    setLinkHighlight(false);
    activeLink = null;
    activeLine = null;
    activeLineIndex = -1;
    owner.getHost().getCanvas().setCursor(Cursor.getDefaultCursor());
  }

  private RichTextView.StyleTag findLinkAt(MouseEvent e)
  {
    // mouse position in content coordinates
    ScrollableHost host = owner.getHost();
    int y = e.getY() + host.getScrollY() - RichTextView.MARGIN_Y;
    int x = e.getX() + host.getScrollX() - RichTextView.MARGIN_X;
    int lineIndex = lineIndexAt(e);
    List<RichTextView.StyleTag> linksOnLine = owner.getLinkIndex().get(lineIndex);
    List<TextLine> lines = owner.getLines();
    // A lineIndex of -1 or past the last line finds no entry or fails the size check, so null is
    // returned.
    if (linksOnLine != null && lines.size() > lineIndex)
    {
      TextLayout line = lines.get(lineIndex).getLayout();
      // past the end of the text
      if (x > line.getAdvance())
        return null;

      for (RichTextView.StyleTag link : linksOnLine)
      {
        // The y value is made relative to the line's top, and a negative index is clamped to 0. A
        // link matches the half-open range from start to end.
        int charAtMouse = Math.max(0, line.hitTestChar(x, y - lineIndex * owner.getLineHeight()).getCharIndex());
        if (charAtMouse >= link.start && charAtMouse < link.end)
          return link;
      }
    }
    return null;
  }

  private int lineIndexAt(MouseEvent e)
  {
    if (owner.getLineHeight() > 0)
      return (e.getY() + owner.getHost().getScrollY() - RichTextView.MARGIN_Y) / owner.getLineHeight();
    return -1;
  }

  public void refreshHover()
  {
    // re-check the hover at the last mouse position unless a button is held
    if (lastEvent != null && buttonDown == false)
      mouseMoved(lastEvent);
  }
}
