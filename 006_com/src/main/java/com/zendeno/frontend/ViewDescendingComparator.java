/*
 * Orders FrontendFrame objects by start time, latest first, by returning the second start time
 * minus the first. For start times 1000 and 3000 it returns 2000, so the frame started at 3000
 * sorts ahead.
 */
package com.zendeno.frontend;

import java.util.Comparator;

class ViewDescendingComparator implements Comparator
{
    final FrontendApplication application;

    ViewDescendingComparator(FrontendApplication application)
    {
        this.application = application;
    }

    public int compareViews(FrontendFrame first, FrontendFrame second)
    {
        return (int)(second.getStartTime() - first
                .getStartTime());
    }

    @Override
    public int compare(Object first, Object second)
    {
        return compareViews((FrontendFrame) first, (FrontendFrame) second);
    }
}
