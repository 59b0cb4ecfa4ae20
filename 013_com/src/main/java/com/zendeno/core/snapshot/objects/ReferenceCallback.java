package com.zendeno.core.snapshot.objects;

import java.io.IOException;

/**
 * Receives the references of an object as the dump visits them; -1 stands for a null reference.
 * Returning false ends the visit.
 */
public interface ReferenceCallback {

    boolean visit(int objectId, int offset, boolean primitive) throws IOException;
}
