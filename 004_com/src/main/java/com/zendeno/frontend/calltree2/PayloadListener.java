package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.display.base.threads.SelectionFilter;

/**
 * Callback for payload view events: a selection changed, a refresh, or closing.
 */
public interface PayloadListener {

    void onSelection(SelectionFilter filter);

    void onRefresh();

    void onClose();

}
