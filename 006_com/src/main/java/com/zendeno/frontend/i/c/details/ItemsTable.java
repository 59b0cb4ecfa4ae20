/*
 * Selector panel that shows each PathItem of an ItemsSection as its list of path names, in a
 * StackTraceList tied to the section's session frame. Labels get the item's getText() suffix, and
 * HTML output prints every name through one StyledLabel per item, reused for each name.
 */
package com.zendeno.frontend.i.c.details;

import com.welneria.framework.gui.quicksearch.ListSearchCellRenderer;
import com.selmevel.ui.html.HtmlUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.heapwalker.AbstractSelectorPanel;
import com.zendeno.frontend.ui.StackTraceList;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

class ItemsTable extends AbstractSelectorPanel
{
  final ItemsSection section;

  ItemsTable(ItemsSection itemsSection, JPanel panel, String s, List list, String s1)
  {
    super(itemsSection, panel, s, list, s1);
    section = itemsSection;
  }

  @Override
  protected Object[] toItems(Object o)
  {
    // Returns the item's names array itself, so each path element becomes one list entry.
    return ((PathItem) o).names;
  }

  protected String getPrefix()
  {
    return null;
  }

  @Override
  protected JList createList(ListCellRenderer cellRenderer)
  {
    // The session must be a FrontendFrame or the cast throws.
    return new StackTraceList((FrontendFrame) section.getWalker().getSession());
  }

  @Override
  protected ListCellRenderer createRenderer()
  {
    return new ListSearchCellRenderer();
  }

  @Override
  protected String formatItemLabel(String result, int i, Object o)
  {
    // Appends after the base formatting, so a CumulatedItem may add ", cumulated " while a plain
    // PathItem adds nothing.
    result = super.formatItemLabel(result, i, o);
    result += ((PathItem) o).getText();
    return result;
  }

  @Override
  protected void writeItem(Object o, PrintWriter printWriter, File file)
  {
    String[] stackTraceElements = ((PathItem) o).names;
    StyledLabel styledLabel = new StyledLabel();
    for (int i = 0; i < stackTraceElements.length; i++) {
      String stackTraceElement = stackTraceElements[i];
      StyledLabelBuilder.setStyledText(styledLabel, stackTraceElement);
      HtmlUtils.printLabel(printWriter, styledLabel, file);
    }
  }
}
