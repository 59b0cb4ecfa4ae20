/*
 * Describes one displayable item: title, subtitle, body text, an optional tooltip and icon, plus
 * selected and hidden flags. The flags start false, and select and hide can only switch them on.
 */
package com.zendeno.frontend.d.display;

import javax.swing.Icon;

public class ItemDescriptor
{
    private String title;
    private String subtitle;
    private String text;
    private String tooltipText;
    private Icon icon;
    private boolean selected;
    private boolean hidden;

    public ItemDescriptor( String title, String subtitle, String text )
    {
        this( title, subtitle, text, null, null );
    }

    public ItemDescriptor( String title, String subtitle, String text, String tooltipText )
    {
        this( title, subtitle, text, tooltipText, null );
    }

    public ItemDescriptor( String title, String subtitle, String text, Icon icon )
    {
        this( title, subtitle, text, null, icon );
    }

    /**
     * The shorter constructors delegate here and pass null for whichever of tooltip and icon they
     * omit.
     */
    public ItemDescriptor( String title, String subtitle, String text, String tooltipText, Icon icon )
    {
        this.title = title;
        this.subtitle = subtitle;
        this.text = text;
        this.tooltipText = tooltipText;
        this.icon = icon;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getText()
    {
        return text;
    }

    public String getTooltipText()
    {
        // Without an explicit tooltip the body text is used, so an item built from title, subtitle
        // and text alone shows its text as tooltip.
        return tooltipText != null ? tooltipText : text;
    }

    public Icon getIcon()
    {
        return icon;
    }

    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Returns this so creation and marking fit in one expression, as in new ItemDescriptor(t, s,
     * x).select().
     */
    public ItemDescriptor select()
    {
        selected = true;
        return this;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public ItemDescriptor hide()
    {
        hidden = true;
        return this;
    }
}
