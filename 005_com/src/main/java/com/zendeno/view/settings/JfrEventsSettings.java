/*
 * Keeps JFR events view settings: a hide-empty-categories flag, false by default, a width per
 * column id, and a ScaleSettings object. unwrapRoot writes the flag, then a columnWidths element
 * with one column child per stored width, then the scales. readSettings2 reads them back in the
 * same order.
 */
package com.zendeno.view.settings;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jdom2.Element;

public class JfrEventsSettings extends ViewSettings {

  private static final String jfrEventsKey = "jfrEvents";
  private static final String columnWidthsKey = "columnWidths";
  private static final String columnKey = "column";
  private static final String idKey = "id";
  private static final String widthKey = "width";

  private static final String hideEmptyCategoriesKey = "hideEmptyCategories";

  private static final boolean defaultHideEmptyCategories = false;

  private boolean hideEmptyCategories = defaultHideEmptyCategories;
  /**
   * Insertion-ordered, so columns are written in the order their widths were first set.
   */
  private Map<String, Integer> columnWidths = new LinkedHashMap<>();
  private ScaleSettings scales = new ScaleSettings();

  public JfrEventsSettings() {
  }

  public boolean isHideEmptyCategories() {
    return hideEmptyCategories;
  }

  public void setHideEmptyCategories(boolean hideEmptyCategories) {
    this.hideEmptyCategories = hideEmptyCategories;
  }

  public ScaleSettings getScales() {
    return scales;
  }

  @Override
  protected String getName() {
    return jfrEventsKey;
  }

  @Override
  protected void unwrapRoot(Element root) {
    writeBooleanIfChanged(root, hideEmptyCategoriesKey, hideEmptyCategories, defaultHideEmptyCategories);

    Element columnWidthsElement = new Element(columnWidthsKey);
    // Every stored width is written, with no comparison against a default.
    for (Map.Entry<String, Integer> entry : columnWidths.entrySet()) {
      Element columnElement = new Element(columnKey);
      writeAttribute(columnElement, idKey, entry.getKey());
      writeInt(columnElement, widthKey, entry.getValue());
      columnWidthsElement.addContent(columnElement);
    }
    writeSettings(columnWidthsElement, root);

    scales.writeTo(root);
  }

  @Override
  protected void readSettings2(Element root) {
    hideEmptyCategories = readBoolean(root, hideEmptyCategoriesKey, hideEmptyCategories);

    Element columnWidthsElement = root.getChild(columnWidthsKey);
    if (columnWidthsElement != null) {
      List<Element> columnElements = columnWidthsElement.getChildren(columnKey);
      for (Element columnElement : columnElements) {
        // A missing id becomes "" and a missing width 0, and the check below then filters both
        // out.
        String id = readString(columnElement, idKey, "");
        int width = readInt(columnElement, widthKey, 0);
        // Skips blank ids and widths that are zero or negative: id "time" with width 0 is dropped,
        // while width 120 is kept.
        if (!id.isBlank() && width > 0) {
          columnWidths.put(id, width);
        }
      }
    }

    scales.readFrom(root);
  }

  /**
   * @param id       id of the column
   * @param newWidth the width of the column
   */
  public void setColumnWidth(String id, int newWidth) {
    columnWidths.put(id, newWidth);
  }

  /**
   * @param id           id of the column
   * @param defaultWidth default value
   * @return the stored column width if it exists or {@code defaultWidth} otherwise
   */
  public int getColumnWidth(String id, int defaultWidth) {
    // get yields null for an unknown id, so defaultWidth is returned in that case.
    return Objects.requireNonNullElse(columnWidths.get(id), defaultWidth);
  }

  /**
   * @param id id of the column
   * @return true if a width is stored for the given column id, false otherwise
   */
  public boolean hasColumnWidth(String id) {
    return columnWidths.containsKey(id);
  }

  /**
   * After clearing, hasColumnWidth is false for every id and getColumnWidth returns the caller's
   * default.
   */
  public void clearColumnWidths() {
    columnWidths.clear();
  }

}
