/*
 * The three answers offered when choosing where to open something; toString returns each one's
 * display label.
 */
package com.welneria.framework.gui;

public enum WindowChoice
{
    NEW_WINDOW("Open a new window"),
    THIS_WINDOW("Use this window"),
    CANCEL("Cancel");
    
    private String label;

    private WindowChoice(String label)
    {
        this.label = label;
    }

    public String toString()
    {
        return label;
    }
}
