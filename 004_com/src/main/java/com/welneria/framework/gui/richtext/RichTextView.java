package com.welneria.framework.gui.richtext;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.scroll.Renderable;
import com.welneria.framework.gui.scroll.ScrollableHost;
import com.welneria.framework.gui.scroll.TextCanvas;
import com.welneria.framework.gui.scroll.Viewport;
import com.install4j.api.Util;
import com.intellij.ui.DarculaColors;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.text.DefaultEditorKit;

/**
 * Custom Swing view that displays lines of text with support for pseudo-html tags (bold/italics/underline/color) as well
 * as link tags which fire action events when clicked. Tags are delimited by custom control characters; link tags carry the
 * action string that is fired when the link is clicked.
 * <p>
 * A RichTextView line is one of
 * <ul>
 * <li>plain: this is just a String, and doesn't have any styling.
 * <li>styled: this is an AttributedString built from the tag markup.
 * </ul>
 */
public class RichTextView
implements Renderable, ActionListener
{
  // Tag type characters.
  public static final char BOLD_TAG = 'B';
  public static final char ITALIC_TAG = 'I';
  public static final char COLOR_TAG = 'C';
  public static final char UNDERLINE_TAG = 'U';
  public static final char LINK_TAG = 'L';
  public static final char HYPERLINK_TAG = 'H';

  /**
   * Generates a tag which displays the contained text in the given color.
   *
   * @param color The color this text should display as.
   * @return The constructed tag string.
   */
  public static String colorTagFor(Color color)
  {
    return colorTag(String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()));
  }

  private static String openTag(char tag)
  {
    return wrapControl(String.valueOf(tag));
  }

  private static String wrapTag(char tag, String data)
  {
    return wrapControl(tag + data);
  }

  private static String closeTag(char tag)
  {
    return wrapControl("/" + tag);
  }

  private static String wrapControl(String data)
  {
    return MARKER_START + data + MARKER_END;
  }

  public static String colorTag(String value)
  {
    return wrapTag(COLOR_TAG, value);
  }

  public static String linkTag(String action)
  {
    return wrapTag(LINK_TAG, action);
  }

  public static String hyperlinkTag(String url)
  {
    return wrapTag(HYPERLINK_TAG, url);
  }

  /**
   * Prepares the graphics for painting this view: applies text antialiasing where needed, shifts by the margins and
   * enlarges the clip above and below. Returns the bounds of the region that will be painted.
   *
   * @param gfx The graphics being used to paint.
   * @return The enlarged clip bounds.
   */
  public static Rectangle prepareClip(Graphics2D gfx)
  {
    if (Util.isMacOS() || !GuiUtils.isHiDpi(gfx))
      GuiUtils.applyTextAntialiasing(gfx, true);

    gfx.translate(MARGIN_X, MARGIN_Y);
    // grow the clip and shift it up so there is padding on the top and bottom.
    Rectangle clip = gfx.getClipBounds();
    clip.height += 20;
    clip.y -= 10;
    gfx.setClip(clip);

    return clip;
  }

  static final int MARGIN_X = 3;

  static final int MARGIN_Y = 3;

  static final Color DEFAULT_BACKGROUND;

  static final Color DEFAULT_FOREGROUND;

  private static final char MARKER_START = '\1';

  private static final char MARKER_END = '\2';

  static
  {
    // Take the default colors from the look and feel.
    JLabel dummy = new JLabel();
    DEFAULT_BACKGROUND = dummy.getBackground();
    DEFAULT_FOREGROUND = dummy.getForeground();
  }

  public static final String BOLD_START = openTag(BOLD_TAG);

  public static final String BOLD_END = closeTag(BOLD_TAG);

  public static final String ITALIC_START = openTag(ITALIC_TAG);

  public static final String ITALIC_END = closeTag(ITALIC_TAG);

  public static final String UNDERLINE_START = openTag(UNDERLINE_TAG);

  public static final String UNDERLINE_END = closeTag(UNDERLINE_TAG);

  public static final String LINK_END = closeTag(LINK_TAG);

  public static final String HYPERLINK_END = closeTag(HYPERLINK_TAG);

  public static final String COLOR_END = closeTag(COLOR_TAG);

  public static final String GREEN_START = colorTagFor(new Color(0, 128, 0));

  public static final String ORANGE_START = colorTagFor(new Color(255, 128, 0));

  public static final String RED_START = colorTagFor(GuiUtils.isDarkLookAndFeel() ? DarculaColors.RED : Color.RED);

  public static final String BLUE_START = colorTagFor(GuiUtils.isDarkLookAndFeel() ? DarculaColors.BLUE : ThemeColors.LINK_COLOR);

  public static final String BOLD_GREEN_START = BOLD_START + GREEN_START;

  public static final String GREEN_BOLD_END = COLOR_END + BOLD_END;

  public static final String BOLD_ORANGE_START = BOLD_START + ORANGE_START;

  public static final String ORANGE_BOLD_END = COLOR_END + BOLD_END;

  public static final String BOLD_RED_START = BOLD_START + RED_START;

  public static final String RED_BOLD_END = COLOR_END + BOLD_END;

  public static final String BOLD_BLUE_START = BOLD_START + BLUE_START;

  public static final String BLUE_BOLD_END = COLOR_END + BOLD_END;

  public static final Pattern TAG_PATTERN = Pattern.compile("\1(.*?)\2");

  static final Map<TextAttribute, Object> DEFAULT_STYLE;

  static final Map<TextAttribute, Object> BOLD_STYLE;

  static final Map<TextAttribute, Object> ITALIC_STYLE;

  static final Map<TextAttribute, Object> UNDERLINE_STYLE;

  static final Map<TextAttribute, Object> NO_UNDERLINE_STYLE;

  static final Map<TextAttribute, Object> LINK_STYLE;

  static final Map<TextAttribute, Object> HOVER_LINK_STYLE;

  private ScrollableHost host;

  private Timer repaintTimer;

  private FontRenderContext fontContext;

  private int contentHeight;

  private int contentWidth;

  private int lineHeight;

  static
  {
    DEFAULT_STYLE = new HashMap<>(4);
    DEFAULT_STYLE.put(TextAttribute.FAMILY, "MonoSpaced");
    DEFAULT_STYLE.put(TextAttribute.SIZE, 11f);
    DEFAULT_STYLE.put(TextAttribute.FOREGROUND, DEFAULT_FOREGROUND);

    BOLD_STYLE = new HashMap<>(1);
    BOLD_STYLE.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);

    ITALIC_STYLE = new HashMap<>(1);
    ITALIC_STYLE.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);

    UNDERLINE_STYLE = new HashMap<>(1);
    UNDERLINE_STYLE.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

    NO_UNDERLINE_STYLE = new HashMap<>(1);
    NO_UNDERLINE_STYLE.put(TextAttribute.UNDERLINE, -1);

    LINK_STYLE = new HashMap<>(3);
    LINK_STYLE.put(TextAttribute.FOREGROUND, ThemeColors.LINK_COLOR);
    LINK_STYLE.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    LINK_STYLE.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

    HOVER_LINK_STYLE = new HashMap<>(3);
    HOVER_LINK_STYLE.put(TextAttribute.FOREGROUND, ThemeColors.LINK_HOVER_COLOR);
    HOVER_LINK_STYLE.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    HOVER_LINK_STYLE.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
  }

  /*********************** State ********************/

  private Set<ActionListener> actionListeners = new HashSet<>();

  /**
   * The lines of this view, in display order.
   */
  private List<TextLine> lines = new ArrayList<>();

  private String lastText;

  /**
   * Maps each line index to the link and hyperlink tags on that line.
   */
  private Map<Integer, List<StyleTag>> linkIndex = new HashMap<>();

  private SelectionHandler selection = new SelectionHandler(this);

  private LinkHoverHandler linkHandler = new LinkHoverHandler(this);

  public RichTextView()
  {
    repaintTimer = new Timer(50, this);
    repaintTimer.setRepeats(false);
  }

  public void addActionListener(ActionListener listener)
  {
    actionListeners.add(listener);
  }

  public void removeActionListener(ActionListener listener)
  {
    actionListeners.remove(listener);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // The timer batches up appended lines so the host is refreshed once per tick.
    if (e.getSource() == repaintTimer && host != null)
      SwingUtilities.invokeLater(() -> host.refresh());
  }

  /**
   * Attaches this view to a scrollable host and wires up the mouse listeners, key bindings and transfer handler on the
   * host's canvas.
   *
   * @param sHost The host that this now attaches to.
   */
  public void attach(ScrollableHost sHost)
  {
    host = sHost;

    TextCanvas canvas = host.getCanvas();
    canvas.setBackground(DEFAULT_BACKGROUND);

    canvas.addMouseListener(selection);
    canvas.addMouseMotionListener(selection);
    canvas.addMouseListener(linkHandler);
    canvas.addMouseMotionListener(linkHandler);

    // Re-check the hovered link when the view is scrolled.
    host.addScrollListener(c -> linkHandler.refreshHover());

    canvas.setInputMap(JComponent.WHEN_FOCUSED, createInputMap());
    canvas.setActionMap(createActionMap());
    CopyTransferHandler.install(canvas, this);

    // Take focus on click so the copy key binding works.
    canvas.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e)
      {
        canvas.requestFocus();
      }
    });
  }

  public void clear()
  {
    linkHandler.clearHover();
    selection.reset();

    // clear model
    lines.clear();
    linkIndex.clear();
    contentHeight = 0;
    contentWidth = 0;

    // reset line height so it is recomputed on the next append
    lineHeight = 0;

    host.invalidate();
    host.refresh();
  }

  /*********************** Operations ********************/

  /**
   * Appends a String to this view, as a styled line if it has control characters in it.
   *
   * @param text The text to append.
   */
  public synchronized void append(String text)
  {
    appendLine(text);

    lastText = text;
  }

  private void appendLine(String text)
  {
    if (fontContext == null)
    {
      Graphics2D graphics = (Graphics2D)host.getGraphics();
      graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      fontContext = graphics.getFontRenderContext();
    }

    TextLine newLine;
    if (text.indexOf(MARKER_START) >= 0)
      newLine = styledLine(text);
    else
      newLine = plainLine(text);
    lines.add(newLine);

    if (lineHeight == 0)
    {
      // constant line height based on the default font
      TextLayout heightLayout = new TextLayout("0", DEFAULT_STYLE, fontContext);
      lineHeight = (int)(heightLayout.getAscent() + heightLayout.getDescent() + heightLayout.getLeading());
    }

    // account for the height
    contentHeight += lineHeight;

    // account for the width
    TextLayout layout = newLine.getLayout();
    if (layout != null)
      contentWidth = Math.max(contentWidth, (int)Math.ceil(layout.getAdvance()));

    // now launch the timer if necessary
    if (repaintTimer.isRunning() == false)
      repaintTimer.start();
  }

  /**
   * Replaces the last line with the last appended text plus a percentage value.
   *
   * @param value The current percentage to display.
   */
  public synchronized void updateProgress(int value)
  {
    lines.remove(lines.size() - 1);

    // account for the height, as now one less line is being drawn.
    contentHeight -= lineHeight;

    appendLine(lastText + " (" + value + "%)");
  }

  private TextLine plainLine(String text)
  {
    TextLayout layout = null;
    if (text.length() > 0)
      layout = new TextLayout(text, DEFAULT_STYLE, fontContext);

    return new TextLine(text, null, layout);
  }

  private TextLine styledLine(String markupString)
  {
    TextLayout layout = null;
    List<StyleTag> tags = new ArrayList<>(5);

    Matcher matcher = TAG_PATTERN.matcher(markupString);
    StringBuffer raw = new StringBuffer();

    while (matcher.find())
    {
      String match = matcher.group(1);

      // remove the tag from the text
      matcher.appendReplacement(raw, "");

      // the tag applies from the current position of the plain text
      parseTag(match, tags, raw.length());
    }
    matcher.appendTail(raw);
    String plain = raw.toString();
    AttributedString attributed = null;
    if (plain.length() > 0)
    {
      attributed = new AttributedString(plain, DEFAULT_STYLE);
      applyStyles(attributed, tags);
      layout = new TextLayout(attributed.getIterator(), fontContext);
    }
    return new TextLine(plain, attributed, layout);
  }

  private void parseTag(String tag, List<StyleTag> tags, int lastSeenCharIndex)
  {
    if (tag.startsWith("/"))
    {
      char type = tag.charAt(1);

      // Closing tag: close the most recent still-open tag of the same type. Unmatched closing tags are ignored.
      for (int tagIndex = tags.size(); tagIndex-- > 0; )
      {
        StyleTag styleTag = tags.get(tagIndex);
        if (styleTag.type == type && styleTag.end == -1)
        {
          styleTag.end = lastSeenCharIndex;
          break;
        }
      }
    }
    else
      // opening tag: type character followed by its value
      tags.add(new StyleTag(tag.charAt(0), lastSeenCharIndex, tag.substring(1)));
  }

  private void applyStyles(AttributedString text, List<StyleTag> tags)
  {
    for (StyleTag tag : tags)
    {
      Map<TextAttribute, Object> stylesToAdd = null;

      switch (tag.type)
      {
      case LINK_TAG:
        stylesToAdd = LINK_STYLE;
      // intentional fallthru
      case HYPERLINK_TAG:
        registerLink(tag);
        break;

      case BOLD_TAG:
        stylesToAdd = BOLD_STYLE;
        break;

      case ITALIC_TAG:
        stylesToAdd = ITALIC_STYLE;
        break;

      case UNDERLINE_TAG:
        stylesToAdd = UNDERLINE_STYLE;
        break;

      case COLOR_TAG:
        stylesToAdd = new HashMap<>(1);
        stylesToAdd.put(TextAttribute.FOREGROUND, Color.decode(tag.value));
        break;
      }

      // only closed, non-empty tags get styled
      if (stylesToAdd != null && tag.end > -1 && tag.start != tag.end)
      {
        text.addAttributes(stylesToAdd, tag.start, tag.end);
      }
    }
  }

  private void registerLink(StyleTag tag)
  {
    // the line being built is not yet added, so its index is the current size
    Integer line = lines.size();
    List<StyleTag> atLine = linkIndex.computeIfAbsent(line, l -> new LinkedList<>());
    atLine.add(tag);
  }

  public synchronized void copyToClipboard()
  {
    Iterator<TextLine> lineIter = lines.iterator();
    StringBuilder newLineString = new StringBuilder();
    while (lineIter.hasNext())
    {
      TextLine line = lineIter.next();
      String text = line.getText();
      newLineString.append(text);
      newLineString.append('\n');
    }

    StringSelection string = new StringSelection(newLineString.toString());
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(string, string);
  }

  public synchronized String getSelectedText()
  {
    return selection.getSelectedText();
  }

  /*********************** Accessors ********************/

  List<TextLine> getLines()
  {
    return lines;
  }

  int getLineHeight()
  {
    return lineHeight;
  }

  ScrollableHost getHost()
  {
    return host;
  }

  Map<Integer, List<StyleTag>> getLinkIndex()
  {
    return linkIndex;
  }

  /*********************** Mouse/key/clip handling ********************/

  private InputMap createInputMap()
  {
    InputMap input = installCopyKey(new InputMap());
    return input;
  }

  /**
   * Copies the text area's copy key bindings into the given input map.
   */
  public static InputMap installCopyKey(InputMap input)
  {
    final InputMap textAreaInput = (InputMap)UIManager.get("TextArea.focusInputMap");
    if (textAreaInput != null)
    {
      final KeyStroke[] keys = textAreaInput.keys();
      if (keys != null)
      {
        for (KeyStroke key : keys)
        {
          if (key != null)
          {
            final Object binding = textAreaInput.get(key);
            if (binding != null && binding.equals(DefaultEditorKit.copyAction))
              input.put(key, DefaultEditorKit.copyAction);
          }
        }
      }
    }
    return input;
  }

  private ActionMap createActionMap()
  {
    ActionMap action = new ActionMap();
    action.put(DefaultEditorKit.copyAction, TransferHandler.getCopyAction());
    return action;
  }

  @Override
  public Dimension getPreferredSize()
  {
    return new Dimension(contentWidth + MARGIN_X * 2, contentHeight + MARGIN_Y * 2);
  }

  @Override
  public int getRowHeight(int row)
  {
    if (row == 0)
      return 10;

    return lineHeight == 0 ? 1 : lineHeight;
  }

  @Override
  public int getViewportSize(int dimension)
  {
    Viewport viewport = host.getCanvas();
    // 0 is the horizontal axis
    if (dimension == 0)
      return viewport.getWidth();

    return viewport.getHeight();
  }

  @Override
  public void onScrollChanged(int dimension, int newValue)
  {
  }

  @Override
  public boolean isWrapping()
  {
    return false;
  }

  @Override
  public boolean isHorizontalScroll()
  {
    return false;
  }

  @Override
  public synchronized void paint(Viewport draw, Graphics2D gfx)
  {
    Rectangle clipBounds = prepareClip(gfx);

    Paint oldFill = gfx.getPaint();
    // draw the background first
    gfx.setPaint(host.getCanvas().getBackground());
    gfx.fill(clipBounds);
    gfx.setPaint(oldFill);

    int startIndex;
    if (lineHeight == 0)
    {
      gfx.translate(-MARGIN_X, -MARGIN_Y);
      return;
    }

    // only paint the lines that intersect the clip
    startIndex = Math.max(0, clipBounds.y / lineHeight - 1);
    int endIndex = Math.min(lines.size(), (clipBounds.y + clipBounds.height) / lineHeight + 1);

    ListIterator<TextLine> lineIterator = lines.listIterator(startIndex);

    for (int i = startIndex; i < endIndex; ++i)
    {
      TextLine line = lineIterator.next();
      TextLayout layout = line.getLayout();
      if (layout == null)
        // empty lines have no layout
        continue;

      layout.draw(gfx, 0, i * lineHeight + layout.getAscent());

      selection.paintHighlight(i, layout, gfx);
    }

    gfx.translate(-MARGIN_X, -MARGIN_Y);
  }

  void fireLink(StyleTag link)
  {
    // Notify the registered action listeners with the clicked link's value as the command.
    ActionEvent swingEvent = new ActionEvent(this, 0, link.value);
    for (ActionListener listener : actionListeners)
      listener.actionPerformed(swingEvent);
  }

  FontRenderContext getFontContext()
  {
    return fontContext;
  }

  static class StyleTag
  {
    /**
     * The tag type character.
     */
    char type;

    /**
     * Index into the plain text where the tag's impact starts.
     */
    int start;

    /**
     * Index into the plain text where the tag's impact ends, -1 while the tag is not closed.
     */
    int end = -1;

    /**
     * The data following the type character in the opening tag.
     */
    String value;

    private StyleTag(char type, int start, String value)
    {
      this.type = type;
      this.start = start;
      this.value = value;
    }
  }
}
