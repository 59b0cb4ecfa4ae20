/*
 * Base selection step that carries a GroupingType and reports it three ways: a labelled row in the
 * detail panel, a line of HTML detail text, and an aggregationLevel XML attribute. The panel and
 * HTML use the type's getLabel() text, while XML stores its getKey() value.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdom2.Element;

public abstract class AggregationSection extends SelectionStep
{
  private GroupingType aggregation;

  public AggregationSection(GroupingType aggregation, HeapWalkerView heapWalkerView)
  {
    super(heapWalkerView);
    this.aggregation = aggregation;
  }

  @Override
  protected void buildContent(JPanel panel)
  {
    // "newline" starts the caption on a fresh row so the value label added next sits beside it.
    panel.add(new JLabel("Aggregation level:"), "newline");
    panel.add(new JLabel(getLevelName()));
  }

  private String getLevelName()
  {
    return aggregation.getLabel();
  }

  @Override
  protected void writeDetailHtml(PrintWriter printWriter, File file)
  {
    printWriter.print("Aggregation level: ");
    printWriter.print(getLevelName());
    printWriter.print("<br/>\n");
  }

  @Override
  protected void addXmlAttributes(Element element)
  {
    super.addXmlAttributes(element);
    element.setAttribute("aggregationLevel", aggregation.getKey());
  }
}
