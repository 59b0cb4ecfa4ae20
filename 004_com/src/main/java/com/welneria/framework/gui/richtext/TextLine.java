package com.welneria.framework.gui.richtext;

import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.text.AttributedString;

/**
 * One line of a {@link RichTextView}: its plain text, its optional styled text and its layout.
 */
public class TextLine
{
  private String text;

  private AttributedString attributed;

  private TextLayout layout;

  public TextLine(String text, AttributedString attributed, TextLayout layout)
  {
    this.text = text;
    this.attributed = attributed;
    this.layout = layout;
  }

  public String getText()
  {
    return text;
  }

  public AttributedString getAttributed()
  {
    return attributed;
  }

  public TextLayout getLayout()
  {
    return layout;
  }

  public void rebuildLayout(FontRenderContext fontContext)
  {
    layout = new TextLayout(attributed.getIterator(), fontContext);
  }
}
