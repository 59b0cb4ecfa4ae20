package com.zendeno.frontend.heapwalker.views;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.ProfileView;

/**
 * Tab to inform the user that the view is not available without retained sizes.
 */
public class RetainedSizeNoticeTab extends NoticeTab {

    public static final String RETAINED_SIZE_ID = "retainedSizeNotice";
    /**
     * Loaded once when the class is initialised, so it is safe to return from getMessage during
     * the superclass constructor.
     */
    public static final String MESSAGE = HeapWalkerMessages.getString("view.not.available.without.retained.sizes.label");

    /**
     * Constructs new RetainedSizeNoticeTab
     *
     * @param model the views menu model that this tab will be a part of.
     */
    public RetainedSizeNoticeTab(ProfileView model) {
        super(model);
    }

    @Override
    protected String getMessage() {
        return MESSAGE;
    }
}
