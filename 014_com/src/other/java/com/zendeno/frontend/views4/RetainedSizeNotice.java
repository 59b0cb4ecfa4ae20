/*
 * Notice panel whose fixed message says this view is unavailable because retained size calculation
 * is disabled; it returns that text to NoticePanel for display.
 */
package com.zendeno.frontend.views4;

import com.zendeno.frontend.views.heapwalker.base.HeapWalkerView;

public class RetainedSizeNotice extends NoticePanel {
  public static final String MESSAGE_KEY = "retainedSizeNotice";
  public static final String MESSAGE =
    "This view is not available when retained size calculation has been disabled";

  public RetainedSizeNotice(HeapWalkerView owner) {
    super(owner);
  }

  @Override
  protected String startProgress() {
    return MESSAGE;
  }
}
