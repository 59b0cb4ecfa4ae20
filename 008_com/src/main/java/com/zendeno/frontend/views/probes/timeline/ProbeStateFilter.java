/*
 * Lists the three choices for which probe entries stay visible on the time line, mapping each
 * choice's open and closed flags onto VisibilityFilter's zero and positive checks and showing its
 * label as its text.
 */
package com.zendeno.frontend.views.probes.timeline;

import com.zendeno.frontend.timing.VisibilityFilter;

public enum ProbeStateFilter implements VisibilityFilter
{
    ALL( "Both open and closed", true, true ),
    OPEN( "Open only", true, false ),
    CLOSED( "Closed only", false, true );

    private String label;
    private boolean includesOpen;
    private boolean includesClosed;


    private ProbeStateFilter(String text, boolean open, boolean closed)
    {
        label = text;
        includesOpen = open;
        includesClosed = closed;
    }


    /**
     * The zero case follows the open flag, so ALL and OPEN accept it and CLOSED rejects it.
     */
    @Override
    public boolean acceptsZero()
    {
        return includesOpen;
    }


    /**
     * The positive case follows the closed flag, so ALL and CLOSED accept it.
     */
    @Override
    public boolean acceptsPositive()
    {
        return includesClosed;
    }


    @Override
    public String toString()
    {
        return label;
    }
}
