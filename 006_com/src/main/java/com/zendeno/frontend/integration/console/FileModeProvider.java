/*
 * Gives Unix permissions for tar.gz entries: 0755 for paths containing "hpux-" and 0644 for
 * everything else, directories included.
 */
package com.zendeno.frontend.integration.console;

import com.welneria.framework.io.archive.TarGzArchiveWriter;

class FileModeProvider implements TarGzArchiveWriter.EntryModeProvider {
    final RemoteInstallPage owner;

    FileModeProvider(RemoteInstallPage owner) {
        this.owner = owner;
    }
    
    public int modeFor(String path, boolean directory) {
        return (path.contains("hpux-") ? 0755 : 0644);
    }
}
