/*
 * Pairs an id with a weakly held key; get returns null once the key is collected.
 */
package com.zendeno.agent.probe.hibernate;

import java.lang.ref.WeakReference;

class WeakEntry
{
    WeakEntry(Object key, int id)
    {
        reference = new WeakReference(key);
        this.id = id;
    }

    public Object get()
    {
        return reference.get();
    }

    int id;
    private WeakReference reference;
}
