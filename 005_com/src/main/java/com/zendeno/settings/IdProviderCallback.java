/*
 * Receives batches of keyed items so that their keys can be scanned.
 */
package com.zendeno.settings;

import com.welneria.framework.filedialog.Keyed;

import java.util.Collection;

public interface IdProviderCallback {
    void idProviders(Collection<? extends Keyed> idProviders);
}
