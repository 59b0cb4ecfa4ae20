/*
 * Selection step titled "Retained items" with no panel or HTML body, whose XML name comes from the
 * public KEY constant.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

public class RetainedItemsSummary extends SelectionStep
{
  /**
   * Returned as this step's XML name; other sections here use the same "retainedItems" literal.
   */
  public static final String KEY = "retainedItems";

  public RetainedItemsSummary(HeapWalkerView heapWalkerView)
  {
    super(heapWalkerView);
  }

  @Override
  protected String getTitle()
  {
    return "Retained items";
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
  protected String getXmlName()
  {
    return KEY;
  }
}
