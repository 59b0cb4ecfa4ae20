/*
 * Notice panel with a fixed text, looked up once from the localized messages when the class is
 * initialized and returned unchanged for every instance.
 */
package com.zendeno.frontend.panels;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.selection.base.SelectionContext;

public class RetainedSizeNoticePanel extends NoticePanel {

    public static final String RETAINED_SIZE_NOTICE_KEY = "retainedSizeNotice";
    public static final String RETAINED_SIZE_MESSAGE = HeapWalkerMessages.getString("view.not.available.without.retained.sizes.label");

    public RetainedSizeNoticePanel(SelectionContext context) {
        super(context);
    }

    @Override
    protected String getNoticeText() {
        return RETAINED_SIZE_MESSAGE;
    }

}
