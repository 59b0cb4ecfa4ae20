package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

class ViewReference {

    final HeapWalkerView view;

    ViewReference(HeapWalkerView view) {
        this.view = view;
    }
}
