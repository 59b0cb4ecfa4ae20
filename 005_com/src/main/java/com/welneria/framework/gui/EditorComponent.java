/*
 * Base for one dialog page: a scrollable panel with 7 pixels of padding whose MigLayout puts each
 * added component on its own row, stretched to full width. A page reaches its dialog through the
 * PageHost given at construction and reports edits by flagging that host as modified. The empty
 * hooks do nothing here; TabbedContainerPanel calls them when it shows, resets, validates or
 * switches pages.
 */
package com.welneria.framework.gui;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public abstract class EditorComponent extends ScrollablePanel {
  private PageHost host;
  private static final Border pageBorder = new EmptyBorder(7, 7, 7, 7);

  public EditorComponent(PageHost host) {
    this.host = host;
    setBorder(pageBorder);
    setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
  }

  public void requestSelect() {
    host.selectPage(this);
  }

  public void refreshLayout() {
    revalidate();
  }

  public void onActivate() {

  }

  public abstract boolean isPageValid();

  public void onReset() {

  }

  public PageHost getHost() {
    return host;
  }


  protected BaseDialog getOwner() {
    return host.getDialog();
  }

  protected void onBeforeShow() {

  }

  public void onSelected() {

  }

  public void onDeselected() {

  }

  public void setChangedIfDifferent(int oldValue, int newValue) {
    if (oldValue != newValue) {
      markChanged();
    }
  }

  public void setChangedIfDifferent(Object oldValue, Object newValue) {
    // oldValue must be non-null, since equals is called on it; a null newValue counts as a change.
    if (!oldValue.equals(newValue)) {
      markChanged();
    }
  }

  public void setChangedIfDifferent(Enum oldValue, Enum newValue) {
    // Enum constants are single instances, so an identity comparison is enough.
    if (oldValue != newValue) {
      markChanged();
    }
  }

  public void setChangedIfDifferent(boolean oldValue, boolean newValue) {
    if (oldValue != newValue) {
      markChanged();
    }
  }

  public void markChanged() {
    // Without a host the change is dropped.
    if (host != null) {
      host.setModified(true);
    }
  }

  protected JSpinner createSpinner(int value, int i, String name) {
    return ComponentFactory.createSpinner(value, i, name);
  }

  protected JSpinner createSpinner(int value, String name) {
    // Passes 1 as the second argument of the three-argument form.
    return ComponentFactory.createSpinner(value, 1, name);
  }

  protected JPanel createHeaderPanel(String label) {
    return ComponentFactory.createDefaultPanel(label);
  }

  public void onShow() {
  }

  public void onHide() {
  }
}
