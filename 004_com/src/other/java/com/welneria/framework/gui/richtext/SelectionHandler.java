package com.welneria.framework.gui.richtext;

import com.welneria.framework.gui.scroll.ScrollableHost;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextLayout;
import java.util.List;
import java.util.ListIterator;

/**
 * Tracks the mouse selection of a {@link RichTextView}, paints its highlight and provides the selected text for copying.
 */
public class SelectionHandler extends MouseAdapter implements MouseMotionListener
{
  private final RichTextView view;

  /**
   * Index of the line where the user initially clicked.
   */
  private int anchorLine = 0;

  /**
   * Index of the character on {@link #anchorLine} where the user initially clicked.
   */
  private int anchorChar = 0;

  /**
   * Index of the line where the selection mark currently is.
   */
  private int caretLine = 0;

  /**
   * Index of the character on {@link #caretLine} where the selection mark currently is.
   */
  private int caretChar = 0;

  public SelectionHandler(RichTextView view)
  {
    this.view = view;
  }

  public void reset()
  {
    updateSelection(new Point(0, 0), true);
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
    updateSelection(e.getPoint(), true);
  }

  /**
   * Dragging moves the caret while keeping the anchor.
   *
   * @param e The event to handle.
   */
  @Override
  public void mouseDragged(MouseEvent e)
  {
    updateSelection(e.getPoint(), false);
  }

  @Override
  public void mouseMoved(MouseEvent e)
  {
    // Ignored
  }

  /**
   * Gets the text between the anchor and the caret.
   *
   * @return The selected text, or null if nothing is selected.
   */
  public String getSelectedText()
  {
    if (anchorLine == caretLine && anchorChar == caretChar)
      return null;

    int startLine, endLine, startChar, endChar;
    if (caretLine >= anchorLine)
    {
      startLine = anchorLine;
      endLine = caretLine;
      startChar = anchorChar;
      endChar = caretChar;
    }
    else
    {
      startLine = caretLine;
      endLine = anchorLine;
      startChar = caretChar;
      endChar = anchorChar;
    }

    StringBuilder string = new StringBuilder();
    List<TextLine> lines = view.getLines();
    ListIterator<TextLine> lineIter = lines.listIterator(startLine);
    for (int selected = startLine; selected <= endLine; selected++)
    {
      TextLine line = lineIter.next();
      String text = line.getText();
      if (selected == startLine && selected == endLine)
        string.append(text, Math.min(startChar, endChar), Math.max(startChar, endChar));

      else if (selected == startLine)
      {
        string.append(text.substring(startChar));
        string.append('\n');
      }

      else if (selected == endLine)
        string.append(text, 0, endChar);
      else
      {
        string.append(text);
        string.append('\n');
      }
    }

    return string.toString();
  }

  public void moveCaretBack()
  {
    if (anchorLine == 0)
      anchorChar = 0;
    else
      anchorLine--;
    if (caretLine == 0)
      caretChar = 0;
    else
      caretLine--;
  }

  public void paintHighlight(int lineIndex, TextLayout lineLayout, Graphics2D g)
  {
    int startLine, endLine, startChar, endChar;
    if (caretLine >= anchorLine)
    {
      startLine = anchorLine;
      endLine = caretLine;
      startChar = anchorChar;
      endChar = caretChar;
    }
    else
    {
      startLine = caretLine;
      endLine = anchorLine;
      startChar = caretChar;
      endChar = anchorChar;
    }

    if (lineIndex < startLine || lineIndex > endLine || (startLine == endLine && startChar == endChar))
      // nothing to do on this line.
      return;

    Shape highlight = getHighlightShape(lineIndex, startLine, startChar, endLine, endChar, lineLayout);
    if (highlight == null)
      return;

    Paint oldPaint = g.getPaint();
    Color bg = view.getHost().getCanvas().getBackground();
    g.setXORMode(bg);
    int translateX = 0;
    int translateY = lineIndex * view.getLineHeight() + (int)lineLayout.getAscent();
    g.translate(translateX, translateY);

    // XOR the foreground color over the selected range.
    g.setPaint(RichTextView.DEFAULT_FOREGROUND);
    g.fill(highlight);
    g.setPaint(oldPaint);
    g.setPaintMode();
    g.translate(-translateX, -translateY);
  }

  private void updateSelection(Point at, boolean first)
  {
    synchronized (view)
    {
      ScrollableHost host = view.getHost();
      List<TextLine> lines = view.getLines();
      int rowHeight = view.getLineHeight();
      int chosenLine = 0;
      int chosenChar = 0;
      if (rowHeight == 0 || lines.size() == 0)
        // Empty means nothing to do.
        return;

      // mouse position in content coordinates
      int x = at.x - RichTextView.MARGIN_X + host.getScrollX();
      int y = at.y - RichTextView.MARGIN_Y + host.getScrollY();
      chosenLine = y / rowHeight;

      if (chosenLine < 0)
      {
        // above the first line: the caret is at the start of the first line
        chosenLine = 0;
        chosenChar = 0;
      }
      else if (chosenLine >= lines.size())
      {
        // below the last line: the caret is at the end of the last line
        chosenLine = lines.size() - 1;
        chosenChar = lines.get(chosenLine).getText().length();
      }
      else
      {
        TextLine line = lines.get(chosenLine);
        int lineTop = chosenLine * rowHeight;
        TextLayout layout = line.getLayout();
        if (layout == null)
          // empty lines have no characters
          chosenChar = 0;
        else if (x >= layout.getAdvance())
        {
          // past the end, so goes to the end of this line
          chosenChar = line.getText().length();
        }
        else
          chosenChar = Math.max(0, layout.hitTestChar(x, y - lineTop).getCharIndex());
      }

      if (first)
      {
        anchorLine = chosenLine;
        anchorChar = chosenChar;
      }

      caretLine = chosenLine;
      caretChar = chosenChar;

      host.getCanvas().repaintContent();
    }
  }

  private Shape getHighlightShape(int lineIndex, int startLine, int startChar, int endLine, int endChar, TextLayout layout)
  {
    int start, end;
    // A single line uses both marks. Otherwise the start line goes to the end of the line, the end line starts at 0,
    // and lines in the middle are highlighted completely.
    if (startLine == endLine)
    {
      start = startChar;
      end = endChar;
    }
    else if (lineIndex == startLine)
    {
      start = startChar;
      end = layout.getCharacterCount();
    }
    else if (lineIndex == endLine)
    {
      start = 0;
      end = endChar;
    }
    else
    {
      start = 0;
      end = layout.getCharacterCount();
    }

    return layout.getLogicalHighlightShape(start, end);
  }
}
