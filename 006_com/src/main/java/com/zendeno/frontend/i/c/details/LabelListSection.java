/*
 * Selection step that shows an array of strings as styled labels, one per row, and reuses those
 * labels for HTML output. A multiple flag fixed at construction picks the plural or singular title
 * from subclasses; labels are only created in buildContent, so HTML output depends on it having
 * run first.
 */
package com.zendeno.frontend.i.c.details;

import com.selmevel.ui.html.HtmlUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.awt.Font;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public abstract class LabelListSection extends SelectionStep
{
  private String[] s;
  private StyledLabel[] styledLabels;
  private boolean multiple;

  public LabelListSection(String[] s, HeapWalkerView heapWalkerView)
  {
    super(heapWalkerView);
    this.s = s;
    styledLabels = new StyledLabel[s.length];
    multiple = s.length > 1;
  }

  @Override
  protected String getTitle()
  {
    return multiple ? getPluralTitle() : getSingularTitle();
  }

  protected abstract String getPluralTitle();

  protected abstract String getSingularTitle();

  @Override
  protected void buildContent(JPanel panel)
  {
    for (int i = 0; i < s.length; i++) {
      String string = s[i];
      styledLabels[i] = createLabel(string);
      panel.add(styledLabels[i], "newline" + (i > 0 ? " 0" : "") + ", skip");
    }
  }

  protected StyledLabel createLabel(String string)
  {
    // With more than one string each label is prefixed with a bullet; the font is then forced to
    // plain style.
    if (s.length > 1) {
      string = "\u2022 " + string;
    }
    StyledLabel styledLabel = new StyledLabel();
    StyledLabelBuilder.setStyledText(styledLabel, string);
    styledLabel.setFont(styledLabel.getFont().deriveFont(Font.PLAIN));
    return styledLabel;
  }

  @Override
  protected void writeDetailHtml(PrintWriter printWriter, File file)
  {
    // Several labels become an HTML unordered list; otherwise styledLabels[0] is printed directly,
    // which throws ArrayIndexOutOfBoundsException when the array was empty.
    if (s.length > 1) {
      printWriter.print("<ul>");
      for (int i = 0; i < styledLabels.length; i++) {
        StyledLabel styledLabel = styledLabels[i];
        printWriter.print("<li>");
        HtmlUtils.printLabel(printWriter, styledLabel, file);
        printWriter.print("</li>");
      }
      printWriter.print("</ul>");
    }
    else {
      HtmlUtils.printLabel(printWriter, styledLabels[0], file);
    }
  }
}
