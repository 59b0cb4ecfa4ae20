/*
 * Provides the shared base for leaf payload rows in a call tree. Subclasses supply total time,
 * count, description and header and footer text, and this class builds and caches the display
 * string, orders nodes and exports their properties. The label is built on the first toString and
 * then reused, so later changes to the underlying values do not show unless text is cleared.
 */
package com.zendeno.frontend.calltree.payload;

import com.welneria.framework.gui.StyledLabelUtil;

import java.util.Map;

public abstract class AbstractPayloadNode extends AbstractTreeItem implements PropertyExporter, Comparable {
  /**
   * Cached rendered label; stays null until the first toString call.
   */
  protected String text;

  protected AbstractPayloadNode() {
  }

  public abstract long getTotalTime();

  public abstract int getCount();

  public abstract String getDescription();

  protected abstract void appendHeader(StringBuilder buffer);

  protected abstract void appendFooter(StringBuilder buffer);

  @Override
  public String toString() {
    if (text == null) {
      buildText();
    }
    return text;
  }

  private void buildText() {
    // Header, then footer, then the markup-escaped description, in that order.
    StringBuilder builder = new StringBuilder();
    appendHeader(builder);
    appendFooter(builder);

    String description = getDescription();
    builder.append(toStyledText(description));

    text = builder.toString();
  }

  protected String toStyledText(String description) {
    return StyledLabelUtil.escapeMarkup(description);
  }

  /**
   * Sorts by descending time. For example, this 5 and other 8 give a diff of 3 > 0, so the result
   * is 1 and this node sorts after the other. A tie on time falls back to the count difference,
   * then to description compareTo.
   */
  public int compareWith(AbstractPayloadNode otherNode) {
    long diff = otherNode.getTotalTime() - getTotalTime();
    if (diff == 0L) {
      int countDiff = otherNode.getCount() - getCount();
      if (countDiff != 0) {
        return countDiff;
      }
      String text1 = getDescription();
      String text2 = otherNode.getDescription();
      return text1.compareTo(text2);
    }
    if (diff > 0L) {
      return 1;
    }
    return -1;
  }

  @Override
  public void exportProperties(Map<String, String> properties) {
    // The time entry is skipped when isTimeHidden is true. Subclasses can rename the time and
    // count keys through getTimeKey and getCountKey.
    properties.put("description", getDescription());
    if (!isTimeHidden())
      properties.put(getTimeKey(), String.valueOf(getTotalTime()));
    properties.put(getCountKey(), String.valueOf(getCount()));
  }

  protected String getTimeKey() {
    return "time";
  }

  protected String getCountKey() {
    return "count";
  }

  @Override
  public String getTypeName() {
    return "payload";
  }

  @Override
  public boolean isComposite() {
    return false;
  }

  protected boolean isTimeHidden() {
    return false;
  }

  @Override
  public int compareTo(Object other) {
    // Throws ClassCastException if other is not an AbstractPayloadNode.
    return compareWith((AbstractPayloadNode) other);
  }
}
