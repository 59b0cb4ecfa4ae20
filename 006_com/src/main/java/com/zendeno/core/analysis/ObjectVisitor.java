/*
 * Base for walks over object ids. visit handles each id with its parent and a root flag, accept
 * passes every record, and finish does nothing unless overridden.
 */
package com.zendeno.core.analysis;

import java.io.IOException;

public abstract class ObjectVisitor {

    public abstract boolean visit(int id, int parent, boolean root)
            throws IOException;

    public boolean accept(ObjectRecord item) throws IOException {
        return true;
    }

    public void finish() throws IOException {

    }

}
