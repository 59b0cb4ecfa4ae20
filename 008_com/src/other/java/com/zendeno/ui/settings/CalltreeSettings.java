/*
 * Holds the difference options shared by typed call-tree settings and stores them, together with
 * the ProfileSettings state, inside one child element named by tagName. writeSettings fills that
 * element with this class's fields, then with subclass extras through writeExtraSettings, then
 * with superclass state, and only then attaches it to the parent. readSettings reads the same
 * element back in the same order. Subclasses fix the scale type S and hook in through the two
 * extra-settings methods.
 */
package com.zendeno.ui.settings;

import com.welneria.framework.platform.Labeled;
import com.zendeno.ui.DifferenceSettings;
import com.zendeno.ui.ProfileSettings;
import com.zendeno.chart.options.UnitFamily;

import org.jdom.Element;

/**
 * Generic call tree settings; S is the scale enum, which must be an enum, a UnitFamily and
 * a Labeled so the profile settings can persist and display it.
 */
public abstract class CalltreeSettings<S extends Enum & UnitFamily & Labeled> extends ProfileSettings<S> implements DifferenceSettings {
  /**
   * Names the child element under the parent. Sibling settings that share one parent need
   * different names, because getChild returns only the first matching child.
   */
  private String tagName;

  private static final String SHOW_COMMON_ONLY_TAG = "showCommonOnly";

  private SortType differenceDisplayType = SortType.VALUES;
  private boolean showZeroValues = false;
  private boolean showCommonOnly = false;

  public CalltreeSettings(String tagName) {
    this.tagName = tagName;
  }
  @Override
  public SortType getDifferenceDisplayType() {
    return differenceDisplayType;
  }

  @Override
  public void setDifferenceDisplayType(SortType differenceDisplayType) {
    this.differenceDisplayType = differenceDisplayType;
  }

  @Override
  public boolean isShowZeroValues() {
    return showZeroValues;
  }

  @Override
  public void setShowZeroValues(boolean showZeroValues) {
    this.showZeroValues = showZeroValues;
  }

  public boolean isShowCommonOnly() {
    return showCommonOnly;
  }

  public void setShowCommonOnly(boolean showCommonOnly) {
    this.showCommonOnly = showCommonOnly;
  }

  @Override
  public void writeSettings(Element parent) {
    Element calltreeElement = new Element(tagName);

    // The string tag names here must match those in readSettings exactly, or the values would be
    // stored under one name and looked up under another.
    writeBoolean(calltreeElement, SHOW_COMMON_ONLY_TAG, showCommonOnly);
    writeEnum(calltreeElement, "differenceDisplayType", differenceDisplayType);
    writeBoolean(calltreeElement, "showZeroValues", showZeroValues);
    writeExtraSettings(calltreeElement);

    // Superclass state is written into calltreeElement rather than into parent, so it is read back
    // only when this element exists.
    super.writeSettings(calltreeElement);

    parent.addContent(calltreeElement);
  }

  /**
   * Empty hook that runs after this class's fields. Overrides should call super so that any
   * chained extras are kept.
   */
  protected void writeExtraSettings(Element parent) {
  }

  @Override
  public void readSettings(Element parent) {
    Element calltreeElement = parent.getChild(tagName);
    // If no element is found, every field, including the superclass state, keeps its current
    // value.
    if (calltreeElement != null) {
      differenceDisplayType = readEnum(calltreeElement, "differenceDisplayType", differenceDisplayType);
      showZeroValues = readBoolean(calltreeElement, "showZeroValues", showZeroValues);
      showCommonOnly = readBoolean(calltreeElement, SHOW_COMMON_ONLY_TAG, showCommonOnly);
      readExtraSettings(calltreeElement);

      super.readSettings(calltreeElement);
    }
  }

  protected void readExtraSettings(Element parent) {
  }
}
