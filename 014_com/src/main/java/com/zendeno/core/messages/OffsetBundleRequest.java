/*
 * A ClassBundleRequest that also records an offset for getOffset. It writes false as its header
 * flag, and the offset itself is not among the written bytes, since write is inherited unchanged.
 */
package com.zendeno.core.messages;

import java.io.File;
import java.io.IOException;

public class OffsetBundleRequest extends ClassBundleRequest {

    private final long offset;

    public OffsetBundleRequest(File directory, String aPackage, String className, long offset) throws IOException {
        super(directory, aPackage, className);
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    protected boolean isHeaderEnabled() {
        return false;
    }

}
