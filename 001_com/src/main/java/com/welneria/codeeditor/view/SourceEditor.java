/*
 * CodeEditor subclass that sets the component name and a theme-aware line number color, repaints
 * on focus changes, and takes its border from the look and feel. Its painter flags the
 * line-highlight state in PaintState while painting. It also measures text positions itself:
 * measureOffset walks a line's tokens and adds each token's width in that token's style, and
 * measureSegment removes the rounding error that scaled space widths add. xToOffset uses that
 * measurement only when fractional metrics are off. measureOffset writes into the inherited
 * lineSegment and into the painter's current-line token cache, which painting also reads.
 */
package com.welneria.codeeditor.view;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.GraphicsUtils;
import com.welneria.framework.gui.PaintState;
import com.welneria.framework.gui.TextColors;
import com.welneria.framework.platform.StringUtils;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.CodeEditorPainter;
import com.jidesoft.editor.SyntaxStyle;
import com.jidesoft.editor.SyntaxStyleSchema;
import com.jidesoft.editor.caret.CaretPosition;
import com.jidesoft.editor.tokenmarker.Token;
import com.jidesoft.editor.tokenmarker.TokenMarker;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.UIManager;
import javax.swing.text.Segment;

/**
 * Implementation of a script editor.
 */
public class SourceEditor extends CodeEditor {
  public static final String NAME = "codeEditor";

  public SourceEditor() {
    setName(NAME);
    // Dark red on light themes and TextColors.LINE_NUMBER_DARK on dark ones.
    getLineNumberMargin().setForeground(new LightOrDarkColor(new Color(0x80, 0, 0), TextColors.LINE_NUMBER_DARK));
    // Repainting on both focus gain and loss keeps focus-dependent painting current.
    addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        repaint();
      }

      @Override
      public void focusLost(FocusEvent e) {
        repaint();
      }
    });
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // Set after super.updateUI so the border follows each look-and-feel change.
    setBorder(UIManager.getBorder("ScrollPane.border"));
  }

  protected CodeEditorPainter createCodeEditorPainter(CodeEditor codeEditor)
  {
    CodeEditorPainter painter = new CodeEditorPainter(codeEditor) {
      protected void paintLineHighlight(Graphics g, int y, int lineHeight, CaretPosition start, CaretPosition end, int start1) {
        super.paintLineHighlight(g, y, lineHeight, start, end, start1);
        // The flag is set after the highlight is painted and cleared in paintSyntaxLine's finally
        // block, so it is reset even when painting throws.
        PaintState.setLineHighlight(true);
      }

      protected int paintSyntaxLine(Graphics g, TokenMarker tokenMarker, int x, int line, int offset, int length, CaretPosition start, CaretPosition end, Font defaultFont, Color background, int height, int underlineY, boolean asis) {
        try {
          return super.paintSyntaxLine(g, tokenMarker, x, line, offset, length, start, end, defaultFont, background, height, underlineY, asis);
        } finally {
          PaintState.setLineHighlight(false);
        }
      }
    };
    // Background comes from CommonIcons, foreground from the TextArea.foreground key.
    painter.setBackground(CommonIcons.getTextBackground());
    painter.setForeground(new LazyUiManagerColor("TextArea.foreground"));
    return painter;
  }


  // Exposes measureOffset()
  public int _offsetToX(int offset) {
    return measureOffset(offset);
  }

  // Without a graphics context the default measurement is used
  private boolean usesFractionalMetrics() {
    Graphics2D g = (Graphics2D) _painter.getGraphics();
    if (g != null) {
      return GraphicsUtils.usesFractionalMetrics(g);
    }
    // With no graphics context this returns true, so xToOffset falls back to the superclass
    // mapping.
    return true;
  }

  // Computes the x coordinate of an offset, compensating for the width of space characters
  private int measureOffset(int offset) {
    TokenMarker tokenMarker = getTokenMarker();
    // Measurement starts from _horizontalOffset. Lines outside the document skip to the final
    // return with that same value.
    int x = _horizontalOffset;
    int line = getLineNumber(offset);
    if (line >= 0 && line < getLineCount()) {
      if (offset == 0 && line == 0) {
        return x;
      }
      else {
        if (getLineText(line, lineSegment)) {
          // Makes the offset relative to its line. segmentOffset keeps the segment's original
          // start so the comparison below still works while lineSegment.offset advances.
          offset -= getLineStartOffset(line);
          int segmentOffset = lineSegment.offset;
          Token tokens;
          if (tokenMarker != null) {
            // Reuses the painter's tokens when they are cached for this line. Otherwise it marks
            // the line and caches the result on the painter.
            if (_painter.getCurrentLineIndex() == line && _painter.getCurrentLineTokens() != null) {
              tokens = _painter.getCurrentLineTokens();
            }
            else {
              _painter.setCurrentLineIndex(line);
              tokens = tokenMarker.markTokens(lineSegment, line);
              _painter.setCurrentLineTokens(tokens);
            }
          }
          else {
            // Without a token marker, the whole line is one token with id 0.
            tokens = new Token(lineSegment.count, (byte) 0);
          }

          Font defaultFont = _painter.getFont();
          SyntaxStyleSchema styles = getStyles();
          while (true) {
            byte id = tokens.id;
            // Id 127 ends the token chain, so the offset is at or past the line end and the width
            // so far is returned.
            if (id == 127) {
              return x;
            }
            SyntaxStyle style = styles.getStyle(id);
            FontMetrics fontMetrics;
            Graphics2D g = (Graphics2D) _painter.getGraphics();
            // Without graphics, the painter's own metrics are used. Otherwise the token's style
            // sets the font, or the default font is restored.
            if (g == null) {
              fontMetrics = _painter.getFontMetrics();
            }
            else {
              if (style != null && (id != 0 || style.getForeground() != null)) {
                style.setGraphicsFlags(g, defaultFont);
              }
              else if (!defaultFont.equals(g.getFont())) {
                g.setFont(defaultFont);
              }
              fontMetrics = g.getFontMetrics();
            }

            int length = tokens.length;
            // If the target falls inside this token, only the part before it is measured. For
            // example, with segmentOffset 100, offset 7 and a token at 105 of length 4, 107 < 109,
            // so count = 7 - (105 - 100) = 2.
            if (offset + segmentOffset < lineSegment.offset + length) {
              lineSegment.count = offset - (lineSegment.offset - segmentOffset);
              return x + measureSegment(lineSegment, fontMetrics, g);
            }

            // Otherwise the whole token's width is added and the walk moves to the next token.
            lineSegment.count = length;
            x += measureSegment(lineSegment, fontMetrics, g);
            lineSegment.offset += length;
            tokens = tokens.next;
          }
        }
      }
    }

    return _horizontalOffset;
  }


  private int measureSegment(Segment segment, FontMetrics metrics, Graphics2D g) {
    // An empty or negative count has zero width.
    if (segment.count <=0) {
      return 0;
    }
    String segmentString = segment.toString();
    double scale = GraphicsUtils.getScaleFactor(g);
    double advance = metrics.stringWidth(" ") * scale;
    // Each space is drawn ceiling-rounded at the device scale, and this per-space excess is
    // subtracted. For example, a space 3 wide at scale 1.25 gives advance 3.75, and the correction
    // is (4 - 3.75) / 1.25 = 0.2. A string 20 wide with 2 spaces then measures round(20 - 0.4) =
    // 20.
    double correction = (Math.ceil(advance) - advance)/ scale;
    int numSpaces = StringUtils.countChar(' ', segmentString);
    return (int) Math.round(metrics.stringWidth(segmentString) - numSpaces*correction);
  }


  /**
   * Converts a point to an offset, from the start of the text.
   * @param line the line
   * @param x the x coordinate of the point
   * @return the offset from the start of the buffer corresponding
   * to the specified point
   */
  @Override
  public int xToOffset(int line, int x) {
    // Scans the line's characters and returns the first offset whose left edge is at or beyond x.
    // If x lies past the line end, it falls through to the superclass.
    if (!usesFractionalMetrics()) {
      int lineStartOffset = getLineStartOffset(line);
      String text = getLineText(line);
      for (int i=0; i<text.length(); i++) {
        if (_offsetToX(lineStartOffset+i) >= x)
          return lineStartOffset + i;
      }
    }
    return super.xToOffset(line, x);
  }


}
