/*
 * Stops the Eclipse runtime, then deletes the data directory only when start created it as a fresh
 * temporary one.
 */
package com.welneria.editor.eclipse;

import java.util.concurrent.Callable;

import com.welneria.framework.io.FileUtils;

final class ShutdownTask implements Callable {
    @Override
    public Object call() {
        EclipseBridge.shutdown();
        if (EclipseBridge.started) {
        	FileUtils.deleteRecursively(EclipseBridge.dataDir);
        }
        return null;
    }
}
