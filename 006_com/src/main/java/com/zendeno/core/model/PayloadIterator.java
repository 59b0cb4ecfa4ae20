/*
 * Wraps an iterator over a payload list so that each element comes back cast to Payload. Removal
 * is delegated to the wrapped iterator.
 */
package com.zendeno.core.model;

import com.zendeno.api.platform.structures.Payload;

import java.util.Iterator;

class PayloadIterator implements Iterator {
    final PayloadTree owner;
    final Iterator iterator;

    PayloadIterator(PayloadTree owner, Iterator iterator) {
        this.owner = owner;
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Payload nextPayload() {
        // An element that is not a Payload throws ClassCastException here.
        return (Payload) iterator.next();
    }

    public void remove() {
        iterator.remove();
    }

    public Object next() {
        return nextPayload();
    }
}
