/*
 * Holds persisted settings for a difference display: a sort order, and flags for showing zero
 * values and showing only common entries, plus whatever the percentage base class and subclasses
 * store. writeXml builds one child element, named by the constructor argument, and fills it with
 * its own keys, then the subclass hook's keys, then the base class's keys, before attaching it to
 * the parent. readXml finds that same child and reads the same keys back, and does nothing at all
 * when the child is absent.
 */
package com.zendeno.frontend.settings;

import com.app.core.KeyedEnum;
import com.zendeno.frontend.chart.options.SortBy;
import com.zendeno.frontend.chart.options.Unit;

import org.jdom.Element;

public abstract class DifferenceSettings<S extends Enum & Unit & KeyedEnum<S>> extends PercentageSettings<S> {
  private String elementName;
  private SortBy differenceDisplayType = SortBy.VALUES;
  private boolean showZeroValues = false;
  private boolean showCommonOnly = false;
  /**
   * Shared by writeXml and readXml so the key used for saving and the key used for loading cannot
   * drift apart.
   */
  private static final String showCommonOnlyKey = "showCommonOnly";

  public DifferenceSettings(String elementName) {
    this.elementName = elementName;
  }

  public SortBy getDifferenceDisplayType() {
    return differenceDisplayType;
  }

  public void setDifferenceDisplayType(SortBy differenceDisplayType) {
    this.differenceDisplayType = differenceDisplayType;
  }

  public boolean isShowZeroValues() {
    return showZeroValues;
  }

  public void setShowZeroValues(boolean showZeroValues) {
    this.showZeroValues = showZeroValues;
  }

  public boolean isShowCommonOnly() {
    return showCommonOnly;
  }

  public void setShowCommonOnly(boolean showCommonOnly) {
    this.showCommonOnly = showCommonOnly;
  }

  public void writeXml(Element parent) {
    Element e = new Element(elementName);
    writeBoolean(e, showCommonOnlyKey, showCommonOnly);
    writeEnum(e, "differenceDisplayType", differenceDisplayType);
    writeBoolean(e, "showZeroValues", showZeroValues);
    // Subclass keys go inside this same element, before the base class writes its own into it.
    writeExtraSettings(e);
    super.writeXml(e);
    parent.addContent(e);
  }

  public void readXml(Element parent) {
    Element e = parent.getChild(elementName);
    // A missing child leaves every field, including those of subclasses and the base class, at its
    // current value.
    if (e != null) {
      differenceDisplayType = readEnum(e, "differenceDisplayType", differenceDisplayType);
      showZeroValues = readBoolean(e, "showZeroValues", showZeroValues);
      showCommonOnly = readBoolean(e, showCommonOnlyKey, showCommonOnly);
      readExtraSettings(e);
      super.readXml(e);
    }
  }

  protected void writeExtraSettings(Element e) {
  }

  protected void readExtraSettings(Element e) {
  }
}
