/*
 * Keeps the terminal's scrollback as two parallel linked lists, one of raw text lines and one of
 * TextLayout objects for painting, and acts as the ScrollModel that sizes and paints the scroll
 * pane's viewport. Text arrives through append, which splits on carriage returns and line feeds,
 * expands tabs, and extends, overwrites or breaks the last line while tracking total height and
 * widest line. When the list reaches maxLines the oldest line is dropped and the selection handler
 * is shifted back. install must run before append, because the first append takes its font context
 * from the view's graphics; append, copying, selection access and painting are synchronized on the
 * buffer.
 */
package com.zendeno.frontend.selection;

import com.welneria.framework.gui.scroll.BufferedView;
import com.welneria.framework.gui.scroll.ScrollModel;
import com.welneria.framework.gui.scroll.ScrollPane;
import com.welneria.framework.gui.scroll.Viewport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

/**
 * A model representing a character buffer for the output and error streams.
 */
public class ConsoleBuffer implements ScrollModel
{
  /**
   * Pixel margins added on each side in getViewSize and applied as a translation while painting.
   */
  static final int MARGIN_X = 3;
  static final int MARGIN_Y = 3;

  static final Color
    background = Color.BLACK,
    foreground = Color.WHITE,
    // selection is painted in XOR mode: white on the black background inverts the cells
    XOR_COLOR = background,
    SELECTION_COLOR = foreground;

  /**
   * Shared font attributes: 11 point monospaced, white on black; TerminalFrame also uses them to
   * measure one character cell.
   */
  static final Map
    textAttributes = new HashMap(4);
  
  static
  {
    textAttributes.put(TextAttribute.FAMILY, "MonoSpaced");
    textAttributes.put(TextAttribute.SIZE, new Float(11));
    textAttributes.put(TextAttribute.BACKGROUND, background);
    textAttributes.put(TextAttribute.FOREGROUND, foreground);
  }

  /**
   * Upper bound on stored lines; addLine evicts the oldest line before adding once layouts hold
   * this many.
   */
  private int
    maxLines;
  /**
   * Null until the first append, so no layout can be built before then.
   */
  private FontRenderContext
    fontContext;
  /**
   * lineHeight and charWidth come from the layout of "0" on the first addLine and stay 0 before
   * it; totalHeight is lineHeight per stored line; maxWidth is an estimate of charWidth times the
   * longest line's character count.
   */
  private int
    totalHeight, maxWidth,
    lineHeight, charWidth;

  /**
   * Index i of layouts paints index i of lines. An empty line has a null layout, and stored lines
   * keep their trailing newline while layouts are built without it.
   */
  private LinkedList
    layouts = new LinkedList(),
    lines = new LinkedList();

  private TextSelectionHandler
    selection;
  ScrollPane
    view;
  /**
   * Set by a lone \r so that the next text chunk overwrites the current line instead of extending
   * it; a \n clears it.
   */
  private boolean
    pendingCarriageReturn = false;
  
  public ConsoleBuffer(int maxLines)
  {
    this.maxLines = maxLines;
    
    selection = new TextSelectionHandler(this);
  }

  public void install(ScrollPane view)
  {
    this.view = view;
    
    // The viewport gets the black background, the mouse listeners that drive selection, and a
    // focused keymap holding only the copy keys.
    Viewport port = view.getViewport();
    port.setBackground(background);
    port.addMouseListener(selection); 
    port.addMouseMotionListener(selection);
    port.setInputMap(JComponent.WHEN_FOCUSED, createInputMap());
    port.setActionMap(createActionMap());
    ConsoleTransferHandler.install(port, this);
  }
  
  public synchronized void append(String s)
  {
    // On first use, capture the font context and seed one empty line so that lines.getLast in
    // newLine and appendToLine never meets an empty list.
    if (fontContext == null)
    {
      fontContext = ((Graphics2D) view.getGraphics()).getFontRenderContext();
      addLine("", false);
    }
        
    // Delimiters come back as tokens. For "ab\r\ncd", ab is appended, \r sets the pending flag, \n
    // clears it and turns the line into "ab\n", and cd starts a new line because the last one now
    // ends in a newline.
    for (StringTokenizer t = new StringTokenizer(s, "\r\n", true);
        t.hasMoreTokens();)
    {
      String token = expandTabs(t.nextToken());
      
      if (token.equals("\r"))
      {
        pendingCarriageReturn = true;
      }
      else if (token.equals("\n"))
      {
        pendingCarriageReturn = false;
        newLine();
      }
      else
      {  
        if (pendingCarriageReturn)
          resetLastLine();

        appendToLine(token);
      }
    }    
  }
  
  /**
   * Concatenates every stored line; the newlines they keep separate them, so only the retained
   * scrollback of up to maxLines lines is copied.
   */
  public synchronized void copyToClipboard()
  {
    Iterator iter = lines.iterator();
    StringBuffer buf = new StringBuffer();
  
    while (iter.hasNext())
      buf.append((String) iter.next());
  
    StringSelection sel = new StringSelection(buf.toString());
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
  }
  
  public synchronized String getSelection()
  {
    return selection.getSelectedText(); 
  }
  
  /**
   * Returns the live list, not a copy.
   */
  LinkedList getLines()
  {
    return lines;
  }
  
  LinkedList getLayouts()
  {
    return layouts;
  }
  
  int getLineHeight()
  {
    return lineHeight;
  }
  
  ScrollPane getView()
  {
    return view;
  }

  /**
   * Replaces each tab with four spaces rather than padding to a tab stop, so "a\tb" becomes "a
   * b". A string without tabs is returned unchanged.
   */
  private String expandTabs(String line)
  {
    int index = line.indexOf('\t');
    
    if (index > -1)
    {
      int lastIndex = 0;
      StringBuffer buf = new StringBuffer();
      
      while (index > -1)
      {
        buf.append(line.substring(lastIndex, index));
        buf.append("    ");
        
        lastIndex = index + 1;
        index = line.indexOf('\t', lastIndex);
      }
      
      buf.append(line.substring(lastIndex));
      return buf.toString();
    }
    else
    {
      return line;
    }
  }

  /**
   * If the last line already ends in a newline, a further \n adds an empty line "\n" with a null
   * layout. Otherwise the newline is appended to the last line's text and its layout is left as it
   * is.
   */
  private void newLine()
  {
    String text = (String) lines.getLast();

    if (endsWithNewline(text))
    {
      addLine("", true);
    }
    else
    {
      lines.removeLast();
      lines.addLast(text + "\n");
    }
  }
  
  /**
   * Clears only the text. The old layout and height remain until appendToLine reaches
   * replaceLastLine and rebuilds them.
   */
  private void resetLastLine()
  {
    lines.removeLast();
    lines.addLast("");
  }

  /**
   * A finished line, one ending in a newline, is kept and the chunk starts a new line; otherwise
   * the chunk extends the last line.
   */
  private void appendToLine(String chunk)
  {
    if (endsWithNewline((String) lines.getLast()))
      addLine(chunk, false);
    else
      replaceLastLine(chunk);
  }
  
  /**
   * Takes off the last layout and its height first, so that addLine can re-add the joined text
   * with a fresh layout without counting the line twice.
   */
  private void replaceLastLine(String append)
  {
    totalHeight -= lineHeight;
    layouts.removeLast();
    
    String text = (String) lines.removeLast();
    addLine(text + append, false);
  }

  /**
   * Eviction happens before adding, so the lists never exceed maxLines. The cell metrics are
   * measured once from "0" and truncated: ascent 10.2 plus descent 2.9 plus leading 0 gives a
   * lineHeight of 13. maxWidth only grows here.
   */
  private void addLine(String text, boolean lineBreak)
  {
    TextLayout layout = text.length() == 0
      ? null
      : new TextLayout(text, textAttributes, fontContext);

    if (layouts.size() >= maxLines)
      removeFirstLine();

    layouts.addLast(layout);
    lines.addLast(text + (lineBreak ? "\n" : ""));
    
    if (lineHeight == 0)
    {
      TextLayout l = new TextLayout("0", textAttributes, fontContext);
      lineHeight = (int) (l.getAscent() + l.getDescent() + l.getLeading());
      charWidth = (int) l.getAdvance();
    }
    
    totalHeight += lineHeight;
    maxWidth = Math.max(maxWidth, charWidth * text.length());
  }
  
  /**
   * When the removed line was measured as the widest, the rest are rescanned for the longest and
   * the scan stops at the first one of equal length. For example, with charWidth 7, a removed 80
   * character line plus its newline gives a width of 560, and the scan stops at the next 80
   * character line.
   */
  private void removeFirstLine()
  {
    totalHeight -= lineHeight;
    layouts.removeFirst();

    String text = (String) lines.removeFirst();
    int width = (text.length() - 1) * charWidth;
    
    if (width == maxWidth)
    {
      int max = 0;

      for (Iterator iter = lines.iterator(); iter.hasNext();)
      {
        max = Math.max(((String) iter.next()).length() - 1, max);
        
        if (max == width)
          break;
      }
      
      maxWidth = max * charWidth;
    }

    // Keeps the selection's line indices aligned with the list, which is now one shorter at the
    // front.
    selection.moveSelectionBack();
    
    // When the view is not scrolled to the bottom, a ScrollTask on the event thread scrolls back
    // one unit to make up for the line removed at the top.
    JScrollBar bar = view.getVerticalBar();
    if ((bar.getValue() + bar.getVisibleAmount()) < (bar.getMaximum() - 1))
      SwingUtilities.invokeLater(new ScrollTask(this, bar));
  }
  
  /**
   * Also accepts \r, although append never stores one because \r is consumed as a delimiter.
   */
  private boolean endsWithNewline(String text)
  {
    if (text.length() > 0)
    {
      char lastChar = text.charAt(text.length() - 1);
    
      if (lastChar == '\n' || lastChar == '\r')
        return true;
    }

    return false;
  }

  /**
   * Copies only the keystrokes the look and feel's text area binds to copy-to-clipboard, so the
   * console answers the platform copy keys and nothing else. If no such map exists, the result is
   * empty.
   */
  private InputMap createInputMap()
  {
    InputMap retval = new InputMap();

    InputMap base = (InputMap) UIManager.get("TextArea.focusInputMap");

    if (base != null)
    {
      KeyStroke[] keys = base.keys();
      if (keys != null)
      {
        for (int i=0; i < keys.length; i++)
        {
          if (keys[i] != null)
          {
            Object action = base.get(keys[i]);
            if (action != null && action.equals("copy-to-clipboard"))
              retval.put(keys[i], "copy-to-clipboard");
          }
        }
      }
    }

    return retval;
  }

  private ActionMap createActionMap()
  {
    ActionMap retval = new ActionMap();

    // The standard copy action asks the component's TransferHandler, here ConsoleTransferHandler,
    // for the selected text.
    retval.put("copy-to-clipboard", TransferHandler.getCopyAction());

    return retval;
  }

  // implements ScrollModel ------------------------------------------------------------------------

  @Override
  public Dimension getViewSize()
  {
    // For example, a maxWidth of 560 and a totalHeight of 1300 give a view size of 566 by 1306.
    return new Dimension(MARGIN_X + maxWidth + MARGIN_X, MARGIN_Y + totalHeight + MARGIN_Y);
  }
  
  /**
   * Ignored, because the size is always derived from the content.
   */
  @Override
  public void setViewSize(int width, int height)
  {
  }

  @Override
  public boolean isTrackingWidth()
  {
    return false;
  }
  
  @Override
  public boolean isTrackingHeight()
  {
    return false;
  }

  @Override
  public int getUnitIncrement(int orientation)
  {
    // Vertical steps move one text line, falling back to 1 before the metrics exist so that a step
    // is never zero.
    if (orientation == SwingConstants.HORIZONTAL)
      return 10;
    else
      return lineHeight == 0
        ? 1 : lineHeight;
  }
  
  @Override
  public int getBlockIncrement(int orientation)
  {
    // A block step is one viewport width or height.
    BufferedView port = view.getViewport();
    
    if (orientation == SwingConstants.HORIZONTAL)
      return port.getWidth();
    else
      return port.getHeight();
  }

  @Override
  public synchronized void paintLayer(BufferedView view, Graphics2D g2d)
  {
    // Nothing is painted until the first line has set the metrics.
    if (lineHeight == 0)
      return;

    g2d.translate(MARGIN_X, MARGIN_Y);
    
    // The clip is widened 10 pixels above and below and filled with the background. Only layouts
    // from one line above to one line below it are drawn: with lineHeight 13 and a clip at y 130
    // of height 260, widened to 120 and 280, the indices run from 8 up to 31, capped at the layout
    // count.
    Rectangle clip = g2d.getClipBounds();
    clip.height += 20;
    clip.y -= 10;
    
    g2d.setClip(clip);
    
    Paint p = g2d.getPaint();
    g2d.setPaint(background);
    g2d.fill(clip);
    g2d.setPaint(p);
    
    int fromIndex = Math.max(0, (clip.y / lineHeight) - 1);
    int toIndex = Math.min(layouts.size(), ((clip.y + clip.height) / lineHeight) + 1);
  
    for (ListIterator iter = layouts.listIterator(fromIndex); fromIndex < toIndex; fromIndex++)
    {
      TextLayout layout = (TextLayout) iter.next();

      if (layout == null)
        continue;

      // The baseline of line i is i times lineHeight plus its ascent, measured inside the margins.
      float height = fromIndex * lineHeight + layout.getAscent();
      layout.draw(g2d, 0, height);
      
      selection.paintSelection(fromIndex, layout, g2d);
    }
    
    // Undoes the margin translation so that later layers are not offset.
    g2d.translate(-MARGIN_X, -MARGIN_Y);
  }
}
