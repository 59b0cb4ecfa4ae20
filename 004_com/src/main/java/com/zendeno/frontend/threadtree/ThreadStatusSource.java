package com.zendeno.frontend.threadtree;

import com.zendeno.core.config.filter.ThreadStatusInfo;

/**
 * Provides the status filter and its abbreviation for the current view.
 */
public interface ThreadStatusSource {
    public String getAbbreviation();

    public ThreadStatusInfo getStatusFilter();
}
