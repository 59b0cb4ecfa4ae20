package com.zendeno.frontend.heapwalker;

class ViewReference {

    final HeapWalkerView view;

    ViewReference(HeapWalkerView view) {
        this.view = view;
    }
}
