/*
 * Passes each completion response to the heap walker view's onCompleted. The cast assumes the
 * listener only receives CompletionResponse instances; any other response type would throw
 * ClassCastException.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.event.ResponseListener;
import com.zendeno.core.comm.response.CompletionResponse;

public class ResponseHandler implements ResponseListener {

    final HeapWalkerView view;

    public ResponseHandler(HeapWalkerView view) {
        this.view = view;
    }

    @Override
    public void onResponse(ResponseEvent evt) {
        CompletionResponse response = (CompletionResponse) evt.getResponse();
        view.onCompleted(response);
    }
}
