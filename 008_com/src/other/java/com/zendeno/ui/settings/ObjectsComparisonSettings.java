/*
 * Stores the difference sort type and the zero-value flag for the objects comparison view on top
 * of ViewSettings, using the objectsComparisonView tag. Each hook first lets the superclass handle
 * its part, then writes or reads the two fields under matching names.
 */
package com.zendeno.ui.settings;

import com.zendeno.ui.DifferenceSettings;
import com.zendeno.ui.ViewSettings;

import org.jdom.Element;

public final class ObjectsComparisonSettings extends ViewSettings implements DifferenceSettings {
  private static final String TAG_NAME = "objectsComparisonView";

  private SortType differenceDisplayType = SortType.VALUES;
  private boolean showZeroValues = false;

  public ObjectsComparisonSettings() {
    super(TAG_NAME);
  }

  @Override
  public SortType getDifferenceDisplayType() {
    return differenceDisplayType;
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
  public void setDifferenceDisplayType(SortType differenceDisplayType) {
    this.differenceDisplayType = differenceDisplayType;
  }

  @Override
  protected void writeViewSettings(Element parent) {
    // Super is called first in both hooks, so the inherited view settings are written and read
    // together with these two fields.
    super.writeViewSettings(parent);

    // These tag strings must match the ones in readViewSettings exactly, for example
    // "showZeroValues".
    writeEnum(parent, "differenceDisplayType", differenceDisplayType);
    writeBoolean(parent, "showZeroValues", showZeroValues);
  }

  @Override
  protected void readViewSettings(Element parent) {
    super.readViewSettings(parent);

    differenceDisplayType = readEnum(parent, "differenceDisplayType", differenceDisplayType);
    showZeroValues = readBoolean(parent, "showZeroValues", showZeroValues);
  }
}
