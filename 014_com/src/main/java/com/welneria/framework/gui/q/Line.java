/*
 * Holds one displayed line: its plain text, the styled text it was built from (if any) and the
 * TextLayout used to measure and draw it.
 */
package com.welneria.framework.gui.q;

import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.text.AttributedString;

public class Line {

  private String text;
  private AttributedString attributedText;
  private TextLayout layout;
  
  public Line(String text, AttributedString attributedText, TextLayout layout) {
    this.text = text;
    this.attributedText = attributedText;
    this.layout = layout;
  }
  
  public String getText() {
    return text;
  }
  
  public AttributedString getAttributedText() {
    return attributedText;
  }
  
  public TextLayout getLayout() {
    return layout;
  }
  
  /**
   * TextLayout keeps the attributes it was built with, so after attributes on the styled text
   * change this must run before the change is drawn or hit-tested; callers use it only on lines
   * that have styled text.
   */
  public void relayout(FontRenderContext fontRenderContext) {
    layout = new TextLayout(attributedText.getIterator(), fontRenderContext);
  }
}
