/*
 * Defines the two color choices offered for a bookmark, and toString returns the display label, so
 * anything showing these values as text shows "Default" or "Custom".
 */
package com.zendeno.frontend.bookmarks;

enum BookmarkColorMode
{
    DEFAULT("Default"), CUSTOM("Custom");

    private BookmarkColorMode(String label)
    {
        this.label = label;
    }

    @Override
    public String toString()
    {
        return label;
    }

    private String label;
}
