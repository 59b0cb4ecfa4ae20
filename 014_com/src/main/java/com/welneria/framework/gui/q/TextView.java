package com.welneria.framework.gui.q;

import com.welneria.framework.gui.ActionButton;
import com.welneria.framework.gui.scroll.Bounds;
import com.welneria.framework.gui.scroll.Canvas;
import com.welneria.framework.gui.scroll.ScrollContent;
import com.welneria.framework.gui.scroll.ScrollPanel;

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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

/**
 * A scrollable view for lines of text with inline style and link markup.
 */
public class TextView implements ScrollContent, ActionListener  {

  /**
   * Tag kind for bold text.
   */
  public static final char TAG_BOLD = 'B';
  /**
   * Tag kind for italic text.
   */
  public static final char TAG_ITALIC = 'I';
  /**
   * Tag kind for colored text. The tag's value is decoded with
   * <code>Color.decode</code>.
   */
  public static final char TAG_COLOR = 'C';
  /**
   * Tag kind for underlined text.
   */
  public static final char TAG_UNDERLINE = 'U';
  /**
   * Tag kind for a link. The tag's value is passed as the action command
   * to the listeners when the link is clicked.
   */
  public static final char TAG_LINK = 'L';

  /**
   * Pixels to shift the rendered text away from the view bounds.
   */
  static final int MARGIN = 3;

  /**
   * For reference. Currently the same as <code>MARGIN</code>.
   */
  static final int INSET = 3;

  /**
   * The default background color, taken from a label.
   */
  static final Color DEFAULT_BACKGROUND;
  
  /**
   * The default foreground color, taken from a label.
   */
  static final Color DEFAULT_FOREGROUND;

  public static final String BOLD_OPEN = "";
  public static final String BOLD_CLOSE = "";

  public static final String ITALIC_OPEN = "";
  public static final String ITALIC_CLOSE = "";

  public static final String COLOR_OPEN = "";
  public static final String COLOR_CLOSE = "";

  public static final String UNDERLINE_OPEN = "";
  public static final String UNDERLINE_CLOSE = "";

  public static final String LINK_MARKUP_TAG = "" + wrapWithLinkTag("");
  public static final String LINK_OPEN = "";
  public static final String LINK_MARKUP_ALT = "" + wrapWithLinkTag("");
  public static final String ALT_OPEN = "";
  public static final String LINK_MARKUP = "" + wrapWithLinkTag("");
  public static final String LINK_CLOSE = "";

  /**
   * Surrounds the given text with markup.
   * @param txt the text to surround
   * @return the surrounded text
   */
  public static String wrapWithLinkTag(String txt) {
    return "" + txt + "";
  }
  /**
   * Surrounds the given text with markup.
   * @param txt the text to surround
   * @return the surrounded text
   */
  public static String wrapWithAltTag(String txt) {
    return "" + txt + "";
  }

  public static final String LINK_WRAPPED = wrapWithLinkTag("");

  /**
   * Matches one markup tag; group 1 holds the text of the tag.
   */
  private static final Pattern TAG_PATTERN = Pattern.compile("");

  /*
   * Text attributes for the base font and for each style.
   */
  static final Map<TextAttribute,Object> BASE_ATTRIBUTES;
  static final Map<TextAttribute,Object> BOLD_ATTRIBUTES;
  static final Map<TextAttribute,Object> ITALIC_ATTRIBUTES;
  static final Map<TextAttribute,Object> UNDERLINE_ATTRIBUTES;
  static final Map<TextAttribute,Object> LINK_ATTRIBUTES;
  static final Map<TextAttribute,Object> LINK_HOVER_ATTRIBUTES;
	
  static {
		// We use a label to get the default colors of the look and feel.
		JLabel l = new JLabel();
		DEFAULT_BACKGROUND = l.getBackground();
		DEFAULT_FOREGROUND = l.getForeground();

		BASE_ATTRIBUTES = new HashMap<>(4);
		BASE_ATTRIBUTES.put(TextAttribute.FAMILY, "");
		BASE_ATTRIBUTES.put(TextAttribute.SIZE, 11.0F);
		BASE_ATTRIBUTES.put(TextAttribute.FOREGROUND, DEFAULT_FOREGROUND);

		BOLD_ATTRIBUTES = new HashMap<>(1);
		BOLD_ATTRIBUTES.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);

    ITALIC_ATTRIBUTES = new HashMap<>(1);
    ITALIC_ATTRIBUTES.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);

    UNDERLINE_ATTRIBUTES = new HashMap<>(1);
    UNDERLINE_ATTRIBUTES.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

    LINK_ATTRIBUTES = new HashMap<>(3);
    LINK_ATTRIBUTES.put(TextAttribute.FOREGROUND, ActionButton.LINK_COLOR);
    LINK_ATTRIBUTES.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    LINK_ATTRIBUTES.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);

    LINK_HOVER_ATTRIBUTES = new HashMap<>(3);
    LINK_HOVER_ATTRIBUTES.put(TextAttribute.FOREGROUND, ActionButton.PRESSED_COLOR);
    LINK_HOVER_ATTRIBUTES.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    LINK_HOVER_ATTRIBUTES.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
  }

  /**
   * All lines share one font, so a single line height is
   * calculated once and used for every line.
   */
  private ScrollPanel host;
  private Timer repaintTimer;
  private FontRenderContext fontRenderContext;
  private int totalHeight;
  private int maxWidth;
  private int lineHeight;

  /**
   * Listeners for <code>Tag</code> actions.
   */
  private Set<ActionListener> listeners = new HashSet<>();

  private List<Line> lines = new ArrayList<>();
  private Map<Integer,List<Tag> > linksByLine = new HashMap<>();
	
  private SelectionHandler selectionHandler = new SelectionHandler(this);
  private LinkHandler linkHandler = new LinkHandler(this);

  public TextView() {   
    repaintTimer = new Timer(50, this);
    repaintTimer.setRepeats(false);
  }

  public void addActionListener(ActionListener al) {
    listeners.add(al);
  }

  public void removeActionListener(ActionListener al) {
    listeners.remove(al);
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == repaintTimer && host != null) {
      SwingUtilities.invokeLater(() -> host.refresh());
    }
  }
  
  public void install(ScrollPanel panel) {
    this.host = panel;
    
    Canvas b = panel.getCanvas();
    b.setBackground(DEFAULT_BACKGROUND);
    
    b.addMouseListener(selectionHandler);
    b.addMouseMotionListener(selectionHandler);

    b.addMouseListener(linkHandler);
    b.addMouseMotionListener(linkHandler);
    panel.addScrollListener(e -> linkHandler.refreshHover());
    
    b.setInputMap(JComponent.WHEN_FOCUSED, createInputMap());
    b.setActionMap(createActionMap());

    SelectionTransferHandler.install(b, this);    
    b.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        b.requestFocus();
      }
    });
  }


  /**
   * Clears all text from the view.
   */
  public void clearContent() {
    linkHandler.reset();
    selectionHandler.resetSelection();
    lines.clear();
    linksByLine.clear();
    totalHeight = 0;
    maxWidth = 0;
    lineHeight = 0;
    host.invalidate();
    host.refresh();
  }

  public synchronized void appendLine(String t) {
    if (fontRenderContext == null) {
      Graphics2D g = (Graphics2D)host.getGraphics();
      g.setRenderingHint(
          RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      fontRenderContext = g.getFontRenderContext();
    }

    Line line;
    // Lines containing the \u0001 character carry markup
    if (t.indexOf(1) >= 0) {
      line = createStyledLine(t);
    } else {
      line = createPlainLine(t);
    }
    lines.add(line);

    if (lineHeight == 0) {
      TextLayout layout = new TextLayout("", BASE_ATTRIBUTES, fontRenderContext);
      lineHeight = (int)(
          layout.getAscent() +
          layout.getDescent() +
          layout.getLeading());
    }
    totalHeight += lineHeight;

    TextLayout layout = line.getLayout();
    if (layout != null) {
      maxWidth = Math.max(maxWidth, (int)Math.ceil(layout.getAdvance()));
    }
    if (!repaintTimer.isRunning()) {
      repaintTimer.start();
    }
  }

  private Line createPlainLine(String t) {
    TextLayout layout = null;

    if (t.length() > 0) {
      layout = new TextLayout(t, BASE_ATTRIBUTES, fontRenderContext);
    }

    return new Line(t, null, layout);
  }

  private Line createStyledLine(String t) {
    TextLayout layout = null;
    List<Tag> tags = new ArrayList<Tag>(5);
    Matcher matcher = TAG_PATTERN.matcher(t);
    StringBuffer text = new StringBuffer();
    while (matcher.find()) {
      String value = matcher.group(1);
      matcher.appendReplacement(text, "");
      parseTag(value, tags, text.length());
    }
    matcher.appendTail(text);
    t = text.toString();

    AttributedString as = null;

    if (t.length() > 0) {
      as = new AttributedString(t, BASE_ATTRIBUTES);
      applyTags(as, tags);
      layout = new TextLayout(as.getIterator(), fontRenderContext);
    }

    return new Line(t, as, layout);
  }

  private void parseTag(String value, List<Tag> tags, int pos) {
    if (value.startsWith("")) {
      char closingKind = value.charAt(1);
      for (Tag tag : tags) {
        if (tag.kind == closingKind && tag.end < 0) {
          tag.end = pos;
          break;
        }
      }
    } else {
      tags.add(new Tag(value.charAt(0), pos, value.substring(1)));
    }
  }

  private void applyTags(AttributedString as, List<Tag> tags) {
    for (Tag tag : tags) {
      Map<TextAttribute, Object> attributes = null;
      switch (tag.kind) {
        case TAG_BOLD:
          attributes = BOLD_ATTRIBUTES;
          break;
        case TAG_ITALIC:
          attributes = ITALIC_ATTRIBUTES;
          break;
        case TAG_UNDERLINE:
          attributes = UNDERLINE_ATTRIBUTES;
          break;
        case TAG_COLOR:
          attributes = new HashMap<>(1);
          attributes.put(TextAttribute.FOREGROUND, Color.decode(tag.value));
          break;
        case TAG_LINK:
          attributes = LINK_ATTRIBUTES;
          // The line is added after its tags are applied, so its index is the current size
          Integer lineNum = lines.size();
          linksByLine.computeIfAbsent(lineNum, k -> new LinkedList<>()).add(tag);
          break;
        default:
          break;
      }
      if (attributes != null  &&  tag.end > -1  &&  tag.start != tag.end) {
        as.addAttributes(attributes, tag.start, tag.end);
      }
    }
  }
  
  /**
   * Copies all lines of the view to the system clipboard, each
   * followed by a '\n' character.
   */
  public synchronized void copySelectionToClipboard() {
    Iterator<Line> it = lines.iterator();
    StringBuilder  sb = new StringBuilder();
    while (it.hasNext()) {
      sb.append(it.next().getText());
      sb.append('\n');
    }
    StringSelection selection = new StringSelection(sb.toString());
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
  }

  public synchronized String getSelectedText() {
    return selectionHandler.getSelectedText();
  }

  List<Line> getLines() {
    return lines;
  }

  int getLineHeight() {
    return lineHeight;
  }
  
  ScrollPanel getHost() {
    return host;
  }

  Map<Integer,List<Tag> > getLinksByLine() {
    return linksByLine;
  }
  
  private InputMap createInputMap() {
    final InputMap im = new InputMap();
    return copyInputMap(im);
  }

  public static InputMap copyInputMap(InputMap im) {
    InputMap src = (InputMap)UIManager.get("");
    if (src != null) {
      KeyStroke[] strokes = src.keys();
      if (strokes != null) {
        for (KeyStroke stroke : strokes) {
          if (stroke != null) {
            Object obj = src.get(stroke);
            if (obj != null  &&  obj.equals("")) {
              im.put(stroke, "");
            }
          }
        }
      }
    }
    return im;
  }
  
  private ActionMap createActionMap() {
    ActionMap am = new ActionMap();
    am.put("", TransferHandler.getCopyAction());
    return am;
  }
  
  /////////////////////////////////////////////////////////
  //
  //  ScrollContent interface
  //
  /////////////////////////////////////////////////////////
  
  @Override
  public Dimension getPreferredSize() {
    return new Dimension(
        maxWidth + TextView.INSET*2,
        totalHeight + TextView.INSET*2);
  }

  @Override
  public int getUnitSize(int orientation) {
    if (orientation == SwingConstants.HORIZONTAL) {
      return 10;
    } else {
      return lineHeight == 0 ? 1 : lineHeight;
    }
  }

  @Override
  public int getExtent(int orientation) {
    Bounds b = host.getCanvas();
    if (orientation == SwingConstants.HORIZONTAL) {
      return b.getWidth();
    } else {
      return b.getHeight();
    }
  }

  @Override
  public void onScroll(int x, int y) {
    // Do nothing
  }

  @Override
  public boolean isTracksWidth() {
    return false;
  }

  @Override
  public boolean isTracksHeight() {
    return false;
  }

  @Override
  public synchronized void paint(Bounds b, Graphics2D g2) {
    g2.translate(TextView.INSET, TextView.INSET);

    Rectangle clip = g2.getClipBounds();
    // Enlarge the clip so partially visible lines at the top and
    // bottom are painted as well
    clip.height += 20;
    clip.y -= 10;
    g2.setClip(clip);
    
    Paint p = g2.getPaint();
    g2.setPaint(host.getCanvas().getBackground());
	g2.fill(clip);
    g2.setPaint(p);

    if (lineHeight == 0) {
      g2.translate(-TextView.INSET, -TextView.INSET);
      return; // Nothing to do
    }
    final int startLine = Math.max(0, (clip.y / lineHeight) - 1);
    final int endLine = Math.min(lines.size(), ((clip.y + clip.height) / lineHeight) + 1);

    ListIterator<Line> it = lines.listIterator(startLine);
    for (int i=startLine;i<endLine;i++) {
      TextLayout layout = it.next().getLayout();
      if (layout != null) {
        layout.draw(
            g2, 
            0,
            (i * lineHeight) + layout.getAscent());
        selectionHandler.paintSelection(i, layout, g2);
      }
    }

    g2.translate(-TextView.INSET, -TextView.INSET);
  }
  
  void fireAction(Tag tag) {
    ActionEvent e = new ActionEvent(this, 0, tag.value);
    for (ActionListener al : listeners) {
      al.actionPerformed(e);
    }
  }

  FontRenderContext getFontRenderContext() {
    return fontRenderContext;
  }

  static class Tag {
    char kind;
    int start = -1;
    int end = -1;
    String value;

    private Tag(char kind, int start, String value) {
      this.kind = kind;
      this.start = start;
      this.value = value;
    }
  }
}
