/*
 * A toggle action for showing event counts on a logarithmic scale; only its button text and
 * description are set here, from the message bundle, and the toggling itself comes from
 * AbstractRowAction.
 */
package com.zendeno.frontend.events.view;

import com.zendeno.frontend.histogram.HistogramPresenter;
import com.zendeno.frontend.graph.actions.AbstractRowAction;
import com.zendeno.frontend.bookmarks.CommonMessages;

public class LogarithmicCountAction extends AbstractRowAction {

  public LogarithmicCountAction(HistogramPresenter controller) {
    super(controller);
  }

  @Override
  protected String createToggleButtonBase() {
    return CommonMessages.getString("logarithmic.display.of.event.counts.action");
  }

  @Override
  protected String getDescription() {
    return CommonMessages.getString("logarithmic.display.of.event.counts.description");
  }
}
