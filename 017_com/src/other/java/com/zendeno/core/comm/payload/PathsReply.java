/*
 * Carries a list of reference paths given at construction. It adds no packet reading of its own
 * and is neither cacheable nor composite.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.data.ReferencePath;

import java.util.List;

public class PathsReply extends BaseResponse {
    private List<ReferencePath> paths;

    public PathsReply(List<ReferencePath> paths) {
        this.paths = paths;
    }

    public List<ReferencePath> getPaths() {
        return paths;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }
}
