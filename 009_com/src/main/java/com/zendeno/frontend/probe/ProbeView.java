/*
 * Contract that ProbePanel uses to drive each lazily created probe view: data delivery, tracking,
 * settings and access to its Swing component. The two default methods are no-ops, so views
 * override them only when needed.
 */
package com.zendeno.frontend.probe;

import com.zendeno.core.state.SessionState;
import com.zendeno.core.source.messages.StatusEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.stacktrace.ViewPanel;

import java.util.Properties;

public interface ProbeView {
  ProbePanel getProbePanel();

  void updateView();

  void setTracking(boolean tracking);

  void acceptData(SessionState sessionState);

  void processData(SessionState sessionState);

  ExportableView getProbeDescriptor();

  boolean applySettings(Properties properties);

  ViewPanel<FrontendFrame> getViewComponent();

  default void syncRecordActions(StatusEvent.Status status, boolean refreshViews) {
  }

  default void destroyBeforeLateInit() {
  }
}
