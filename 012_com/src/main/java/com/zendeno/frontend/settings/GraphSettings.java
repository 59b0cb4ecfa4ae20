/*
 * Base for chart settings nodes that hold a gridline style, a bookmark scope and a scale-to-fit
 * flag, each with a default. writeXml and readXml put these keys directly on the given parent
 * element rather than on a child of their own. When a subclass reports the time grid as hidden
 * through isTimeGridHidden, the gridline and bookmark keys are neither written nor read, so those
 * two fields keep whatever values they already had.
 */
package com.zendeno.frontend.settings;

import com.zendeno.model.ConfigNode;

import com.zendeno.frontend.chart.options.TickMarks;
import com.zendeno.frontend.chart.options.ViewScope;

import org.jdom.Element;

public abstract class GraphSettings extends ConfigNode {
  private TickMarks gridlinesType = TickMarks.MAJOR_AND_MINOR;

  private ViewScope bookmarksType = ViewScope.ENTIRE_VIEW;

  private boolean scaleToFit = false;

  public TickMarks getGridlinesType() {
    return gridlinesType;
  }

  public void setGridlinesType(TickMarks gridlinesType) {
    this.gridlinesType = gridlinesType;
  }

  public boolean isScaleToFit() {
    return scaleToFit;
  }

  public void setScaleToFit(boolean scaleToFit) {
    this.scaleToFit = scaleToFit;
  }

  public ViewScope getBookmarksType() {
    return bookmarksType;
  }

  public void setBookmarksType(ViewScope bookmarksType) {
    this.bookmarksType = bookmarksType;
  }

  /**
   * The name of the settings; subclasses append their view's name to it.
   */
  public String getSettingsKey() {
    return SETTINGS_KEY;
  }

  //----- Save and load routines

  private static final String SETTINGS_KEY = "graphSettings";

  private static final String timeGridlinesKey = "timeGridlines",
                              bookmarksKey = "bookmarks",
                              scaleToFitKey = "scaleToFit";

  public void writeXml(Element parent) {
    if (!isTimeGridHidden()) {
      writeEnum(parent, timeGridlinesKey, gridlinesType);
      writeEnum(parent, bookmarksKey, bookmarksType);
    }
    writeBoolean(parent, scaleToFitKey, scaleToFit);
  }

  public void readXml(Element parent) {
    if (!isTimeGridHidden()) {
      gridlinesType = readEnum(parent, timeGridlinesKey, gridlinesType);
      bookmarksType = readEnum(parent, bookmarksKey, bookmarksType);
    }
    scaleToFit = readBoolean(parent, scaleToFitKey, scaleToFit);
  }

  /**
   * Hook for subclasses: returning true drops the gridline and bookmark keys from both saving and
   * loading, while scaleToFit is still handled.
   */
  protected boolean isTimeGridHidden() {
    return false;
  }
}
