/*
 * Selection step titled "Instance" for a single object described by optional styled text. When the
 * text is non-null, buildContent turns it into a label on its own row, and HTML output and the XML
 * "verbose" attribute reuse it; with null text none of the three uses it.
 */
package com.zendeno.frontend.i.c.details;

import com.welneria.framework.gui.StyledLabelUtil;
import com.selmevel.ui.html.HtmlUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.jdom2.Element;

public class ObjectSection extends SelectionStep
{
  private String text;
  private StyledLabel label;

  public ObjectSection(String aString, HeapWalkerView heapWalkerView)
  {
    super(heapWalkerView);
    text = aString;
  }

  @Override
  protected String getTitle()
  {
    return "Instance";
  }

  @Override
  protected void buildContent(JPanel panel)
  {
    if (text != null) {
      label = StyledLabelBuilder.createStyledLabel(text);
      panel.add(label, "newline, skip");
    }
  }

  @Override
  protected void writeDetailHtml(PrintWriter printWriter, File file)
  {
    if (text != null) {
      HtmlUtils.printLabel(printWriter, label, file);
    }
  }

  @Override
  public String getXmlName()
  {
    return "object";
  }

  @Override
  protected void addXmlAttributes(Element element)
  {
    super.addXmlAttributes(element);
    // Checks label, not text, so the verbose attribute appears only after buildContent has built
    // the label.
    if (label != null) {
      element.setAttribute("verbose", text);
    }
  }
}
