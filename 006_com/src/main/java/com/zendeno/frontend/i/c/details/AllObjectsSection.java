/*
 * Selection step for an all-objects or recorded-objects starting point, optionally after a full
 * GC. It adds nothing to the panel or HTML body; the title and two XML attributes carry all of its
 * information.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.jdom2.Element;

public class AllObjectsSection extends SelectionStep
{
  private boolean fullGc;
  private boolean recorded;

  public AllObjectsSection(boolean aFullGc, boolean aRecorded, HeapWalkerView heapWalkerView)
  {
    super(heapWalkerView);
    fullGc = aFullGc;
    recorded = aRecorded;
  }

  @Override
  protected String getTitle()
  {
    // Example: recorded=true, fullGc=true gives "Recorded objects after full GC"; both false gives
    // "All objects".
    StringBuffer buffer = new StringBuffer();
    if (recorded) {
      buffer.append("Recorded");
    }
    else {
      buffer.append("All");
    }
    buffer.append(" objects");
    if (fullGc) {
      buffer.append(" after full GC");
    }
    return buffer.toString();
  }

  @Override
  protected void buildContent(JPanel panel)
  {
  }

  @Override
  protected void writeDetailHtml(PrintWriter printWriter, File file)
  {
  }

  @Override
  public String getXmlName()
  {
    return "allObjects";
  }

  @Override
  protected void addXmlAttributes(Element element)
  {
    super.addXmlAttributes(element);
    // Both flags are written as "true" or "false" strings after the base attributes.
    element.setAttribute("recorded", Boolean.toString(recorded));
    element.setAttribute("fullGc", Boolean.toString(fullGc));
  }
}
