/*
 * Models a cost entry with a time, a count and a description, and shows it as text built by the
 * subclass's head and tail parts followed by the escaped description. That text is built on the
 * first `toString` and cached. `compareTo` delegates to `compareCost`, and `addAttributes` writes
 * the three values under keys that subclasses can rename.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.gui.StyledLabelUtil;

import java.util.Map;

public abstract class CostItem extends ProfileRecord
    implements AttributeProvider, Comparable {
  /**
   * Null until the first `toString`; nothing in this class resets it, so later value changes do
   * not show in the text unless a subclass clears it.
   */
  protected String cachedText;

  protected CostItem() {
  }

  public abstract long getTime();

  public abstract int getCount();

  public abstract String getDescription();

  protected abstract void appendHead(StringBuilder builder);

  protected abstract void appendTail(StringBuilder builder);

  @Override
  public String toString() {
    if (this.cachedText == null) {
      this.buildText();
    }
    return this.cachedText;
  }

  private void buildText() {
    // Order is fixed: head, then tail, then the escaped description.
    StringBuilder stringBuilder = new StringBuilder();
    this.appendHead(stringBuilder);
    this.appendTail(stringBuilder);
    stringBuilder.append(this.styleText(this.getDescription()));
    this.cachedText = stringBuilder.toString();
  }

  protected String styleText(String string) {
    return StyledLabelUtil.escape(string);
  }

  // Higher time first, then higher count, then by description
  public int compareCost(CostItem costItem) {
    // Example: this time 5, other time 8 gives l = 3 > 0 and a result of 1, so this item sorts
    // after the costlier one.
    long l = costItem.getTime() - this.getTime();
    if (l == 0L) {
      int n = costItem.getCount() - this.getCount();
      if (n != 0) {
        return n;
      }
      // With equal time and count, descriptions compare in ascending natural order.
      return this.getDescription().compareTo(costItem.getDescription());
    }
    return l > 0L ? 1 : -1;
  }

  @Override
  public void addAttributes(Map<String, String> map) {
    map.put("description", this.getDescription());
    map.put(this.getTimeKey(), String.valueOf(this.getTime()));
    map.put(this.getCountKey(), String.valueOf(this.getCount()));
  }

  protected String getTimeKey() {
    return "time";
  }

  protected String getCountKey() {
    return "count";
  }

  @Override
  public String getElementName() {
    return "payload";
  }

  @Override
  public boolean hasLeafAttribute() {
    return false;
  }

  @Override
  public int compareTo(Object object) {
    // The argument must be a `CostItem`, or the cast fails.
    return this.compareCost((CostItem) object);
  }
}
