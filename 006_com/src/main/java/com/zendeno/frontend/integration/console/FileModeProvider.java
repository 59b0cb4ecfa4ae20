package com.zendeno.frontend.integration.console;

import com.welneria.framework.archive.EntryModeResolver;

/**
 * Entry modes for the tar archive. Paths containing "hpux-" become executable (0755); everything
 * else gets 0644.
 */
class FileModeProvider implements EntryModeResolver {
    final RemoteInstallPage owner;

    FileModeProvider(RemoteInstallPage owner) {
        this.owner = owner;
    }
    
    public int getMode(String path) {
        return (path.contains("hpux-") ? 0755 : 0644);
    }
}
