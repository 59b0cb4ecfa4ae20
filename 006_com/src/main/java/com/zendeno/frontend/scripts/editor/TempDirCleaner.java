/*
 * Shutdown hook, registered by ScriptCompiler.ensureTempDir, that deletes the shared
 * compiled-script directory.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.framework.io.FileUtils;

final class TempDirCleaner extends Thread {
    @Override
    public void run() {
        FileUtils.deleteDirectory(ScriptCompiler.tempDir);
    }
}
