/*
 * A placeholder section that consumes nothing from the reader, reports no result and is not
 * read-only, so reading it leaves the stream untouched.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public class NullSection extends ProfilingData {
    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean hasResult() {
        return false;
    }

    @Override
    public void read(final DataReader reader, final int proxyVersion) throws IOException {
    }
}
