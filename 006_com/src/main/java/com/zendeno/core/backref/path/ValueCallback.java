/*
 * Receives object ids one at a time, each tagged primary or not.
 */
package com.zendeno.core.backref.path;

import java.io.IOException;

public interface ValueCallback {
    void visit(long objectId, boolean primary) throws IOException;
}
