package com.welneria.framework.gui.toolbar;

/**
 * The label over a group of tool bar buttons: a {@link GroupInfo} whose setters return the label
 * so that calls can be chained.
 */
public class GroupLabel extends GroupInfo {

  public GroupLabel(String title) {
    super(title);
  }

  public GroupLabel() {
    super();
  }

  @Override
  public GroupLabel setTooltip(String tooltip) {
    super.setTooltip(tooltip);
    return this;
  }

  /** An enabled label is shown highlighted. */
  public GroupLabel setEnabled(boolean enabled) {
    setHighlighted(enabled);
    return this;
  }
}
