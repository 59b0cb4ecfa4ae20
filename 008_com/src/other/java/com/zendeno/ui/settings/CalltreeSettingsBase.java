/*
 * Base for call-tree-style settings that carry their own scale. It keeps a signature flag, a
 * difference sort type and a zero-value flag, and saves them in a child element named by tagName.
 * writeSettings writes those three fields, then subclass fields through writeCustomSettings, and
 * adds the element to the parent. readSettings finds that element and reads the same fields, then
 * calls readCustomSettings. Unlike CalltreeSettings, nothing here is delegated to a superclass
 * write or read.
 */
package com.zendeno.ui.settings;

import com.zendeno.ui.DifferenceSettings;
import com.zendeno.ui.PersistentSettings;
import com.zendeno.ui.ViewPanel;
import com.zendeno.chart.options.UnitFamily;

import org.jdom.Element;

public abstract class CalltreeSettingsBase extends ViewPanel implements DifferenceSettings, PersistentSettings {
  /**
   * Names the child element. Settings that share a parent need distinct names, since getChild
   * returns only the first child with a given name.
   */
  private String tagName;

  private static final String ALWAYS_SHOW_SIGNATURE_TAG = "alwaysShowSignature";

  private boolean alwaysShowSignature = false;
  private SortType differenceDisplayType = SortType.VALUES;
  private boolean showZeroValues = false;

  protected CalltreeSettingsBase(String tagName) {
    this.tagName = tagName;
  }

  /**
   * Re-declared abstract so that each subclass must return its own unit, and may use a narrower
   * return type.
   */
  @Override
  public abstract UnitFamily getScale();

  public boolean isAlwaysShowSignature() {
    return alwaysShowSignature;
  }

  public void setAlwaysShowSignature(boolean alwaysShowSignature) {
    this.alwaysShowSignature = alwaysShowSignature;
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

  @Override
  public void writeSettings(Element parent) {
    Element calltreeElement = new Element(tagName);

    writeBoolean(calltreeElement, ALWAYS_SHOW_SIGNATURE_TAG, alwaysShowSignature);
    writeEnum(calltreeElement, "differenceDisplayType", differenceDisplayType);
    writeBoolean(calltreeElement, "showZeroValues", showZeroValues);
    writeCustomSettings(calltreeElement);

    parent.addContent(calltreeElement);
  }

  @Override
  public void readSettings(Element parent) {
    Element calltreeElement = parent.getChild(tagName);
    // If no element is found nothing is read, so the custom settings also keep their current
    // values.
    if (calltreeElement != null) {
      alwaysShowSignature = readBoolean(calltreeElement, ALWAYS_SHOW_SIGNATURE_TAG, alwaysShowSignature);
      differenceDisplayType = readEnum(calltreeElement, "differenceDisplayType", differenceDisplayType);
      showZeroValues = readBoolean(calltreeElement, "showZeroValues", showZeroValues);
      readCustomSettings(calltreeElement);
    }
  }

  /**
   * Empty hook. Subclasses write their own children into the element passed in, which is already
   * named by tagName.
   */
  protected void writeCustomSettings(Element parent) {
  }

  protected void readCustomSettings(Element parent) {
  }
}
