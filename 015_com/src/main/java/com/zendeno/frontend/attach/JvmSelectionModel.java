package com.zendeno.frontend.attach;

import com.welneria.framework.gui.MultiSelectionModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Multi-select model over all JvmLocation values. Every selection change is passed on to the
 * attach panel.
 */
public class JvmSelectionModel extends MultiSelectionModel {

  private AbstractAttachPanel attachPanel;

  public JvmSelectionModel(AbstractAttachPanel attachPanel) {
    this.attachPanel = attachPanel;
    setItems((Collection) Arrays.asList(JvmLocation.values()));
  }

  /**
   * Compares in order against the full list of values, so it is true only when the selected items
   * match every location in declared order.
   */
  public boolean isAllSelected() {
    return getSelectedItems().equals(Arrays.asList(JvmLocation.values()));
  }

  // display text for the current selection
  @Override
  protected String createText(List items) {
    StringBuilder sb = new StringBuilder();
    if (isAllSelected()) {
      // the label that is shown when all JVM locations are selected
      appendLabel("All detected JVMs", sb);
    } else {
      for (JvmLocation location : getSelectedItems()) {
        appendLocation(location, sb);
      }
    }
    return sb.toString();
  }

  private void appendLocation(JvmLocation id, StringBuilder sb) {
    appendLabel(id.toString(), sb);
  }

  /**
   * Each label is wrapped as "{name:b}", which is the format createText's caller expects for
   * rendering the name bold.
   */
  private void appendLabel(String name, StringBuilder sb) {
    if (sb.length() > 0) {
      // the term that is used to join the labels if more than one was selected
      sb.append(" and ");
    }
    sb.append("{");
    sb.append(name);
    sb.append(":b}");
  }

  protected JvmLocation toLocation(Object object) {
    return (JvmLocation) object;
  }

  @Override
  protected void selectionChanged() {
    super.selectionChanged();
    attachPanel.setJvmLocations(getSelectedItems());
  }

  @Override
  protected boolean isMultipleSelection() {
    return true;
  }

  @Override
  protected Object convertItem(Object object) {
    return toLocation(object);
  }
}
