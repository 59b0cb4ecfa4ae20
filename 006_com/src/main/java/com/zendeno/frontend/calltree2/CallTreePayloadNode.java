package com.zendeno.frontend.calltree2;

import com.zendeno.core.comm.command.ThreadState;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.tree.PayloadNode;
import com.zendeno.frontend.views.CpuView;

/**
 * Payload leaf below a call tree node: the time and count of one payload entry, then its
 * description. The time is the one of the thread state chosen in the CPU views.
 */
public class CallTreePayloadNode extends PayloadNode {

  private CallTree model;
  private PayloadEntry payload;

  public CallTreePayloadNode(CallTree model, PayloadEntry payload) {
    this.model = model;
    this.payload = payload;
  }

  public PayloadEntry getPayload() {
    return payload;
  }

  @Override
  public long getTime() {
    return payload.getTime(getThreadState().getId());
  }

  @Override
  public int getCount() {
    return payload.getCount();
  }

  @Override
  public String getDescription() {
    return (payload.isDeferred() ? "deferred operation: " : "") + payload.getDescription();
  }

  @Override
  protected void appendTime(StringBuilder builder) {
    builder.append(FrontendApplication.formatNumber(getTime()));
    builder.append(" \u00b5s - ");
  }

  @Override
  protected void appendCount(StringBuilder builder) {
    builder.append(FrontendApplication.formatNumber(getCount()));
    builder.append(" evt. ");
  }

  /**
   * Without a view or a CPU section the runnable state is used, the default of the CPU views.
   */
  private ThreadState getThreadState() {
    AbstractCallTreeView view = model.getView();
    if (view != null && view.getSession() instanceof FrontendFrame) {
      CpuView cpuView = (CpuView) ((FrontendFrame) view.getSession()).getSessionView().findSection(CpuView.class);
      if (cpuView != null && cpuView.getRecordingControl() != null && cpuView.getRecordingControl().getThreadState() != null) {
        return cpuView.getRecordingControl().getThreadState();
      }
    }
    return ThreadState.RUNNING;
  }
}
