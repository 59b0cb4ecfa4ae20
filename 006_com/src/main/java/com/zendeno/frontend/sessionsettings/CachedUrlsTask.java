package com.zendeno.frontend.sessionsettings;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * A task that lists all JNLPs in the Web Start cache.
 */
class CachedUrlsTask implements Callable {
    /**
     * Wraps WebStartPanel.listCachedUrls as a Callable for the wait dialog.
     */
    CachedUrlsTask(WebStartPanel owner) {
        this.owner = owner;
    }

    public List loadUrls() {
        return owner.listCachedUrls();
    }

    final WebStartPanel owner;

    @Override
    public Object call() throws Exception {
        return loadUrls();
    }
}
