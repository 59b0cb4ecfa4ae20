/*
 * Callable that BaseFrame.showSourceViewer hands to WaitDialogs.runWaitingQuietly while a wait
 * message shows; call delegates creation of the frame's ClassViewerFrame to a SourceViewerCreator
 * through SwingUtils.callOnEdt and returns it.
 */
package com.zendeno.frontend.window;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.classbrowser.ClassViewerFrame;

import java.util.concurrent.Callable;

class SourceViewerLoader implements Callable {
    final BaseFrame window;

    SourceViewerLoader(BaseFrame baseFrame) {
        window = baseFrame;
    }

    public ClassViewerFrame createSourceViewer() {
        return (ClassViewerFrame) SwingUtils.callOnEdt(new SourceViewerCreator(this));
    }

    @Override
    public Object call() throws Exception {
        return createSourceViewer();
    }
}
