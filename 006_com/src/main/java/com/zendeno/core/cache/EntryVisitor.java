/*
 * Callback for PageTable.visitEntries: each record of nonzero size, plus progress percentages.
 */
package com.zendeno.core.cache;

import java.io.IOException;

public abstract class EntryVisitor {
    public abstract void visit(int index, Cursor2 cur) throws IOException;

    public void onProgress(final int percent) {

    }
}
