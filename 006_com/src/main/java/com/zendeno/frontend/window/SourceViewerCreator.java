/*
 * Builds a ClassViewerFrame for the frame held by its SourceViewerLoader; the loader passes this
 * Callable to SwingUtils.callOnEdt, and call returns the new viewer.
 */
package com.zendeno.frontend.window;

import com.zendeno.frontend.classbrowser.ClassViewerFrame;

import java.util.concurrent.Callable;

class SourceViewerCreator implements Callable {
    final SourceViewerLoader loader;

    SourceViewerCreator(SourceViewerLoader loader1) {
        loader = loader1;
    }

    public ClassViewerFrame buildSourceViewer() {
        return new ClassViewerFrame(loader.window);
    }

    @Override
    public Object call() throws Exception {
        return buildSourceViewer();
    }
}
