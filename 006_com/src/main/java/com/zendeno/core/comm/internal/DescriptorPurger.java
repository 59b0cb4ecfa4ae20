/*
 * Background daemon thread that, once a minute, prunes stale entries from the registry
 * connection's two probe lookups, probesByName and the int-keyed probeCache. Each stored value is
 * a WeakReference; an entry is removed once its referent has been collected. Both passes run under
 * registry.probeLock, so other code touching either map must hold the same lock. The loop ends
 * when the registry's isAlive turns false, checked only after a sleep and purge.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.collections.api.maps.IntMapIterator;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

public class DescriptorPurger extends Thread {
    final AbstractConnection registry;

    public DescriptorPurger(AbstractConnection connection) {
        super("descriptor_purger");
        this.registry = connection;
        // As a daemon, a sleeping purger does not keep the JVM running after other threads finish.
        this.setDaemon(true);
    }

    @Override
    public void run() {
        while (this.registry.isAlive()) {
            try {
                Thread.sleep(60000L);
            } catch (InterruptedException e) {
                // An interrupt only cuts the sleep short; the purge still runs and the loop
                // continues while the registry is alive.
                e.printStackTrace();
            }

            // drop entries whose weakly referenced values have been collected
            synchronized (this.registry.probeLock) {
                Iterator iterator = this.registry.probesByName.entrySet().iterator();

                Map.Entry entry;
                while (iterator.hasNext()) {
                    entry = (Map.Entry) iterator.next();
                    if (((WeakReference) entry.getValue()).get() == null) {
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // during the scan.
                        iterator.remove();
                    }
                }

                IntMapIterator cacheIterator = this.registry.probeCache.iterator();

                while (cacheIterator.hasNext()) {
                    cacheIterator.next();
                    // next() only advances the cursor; value() then reads the entry it moved to.
                    if (((WeakReference) cacheIterator.value()).get() == null) {
                        cacheIterator.remove();
                    }
                }
            }
        }
    }
}
