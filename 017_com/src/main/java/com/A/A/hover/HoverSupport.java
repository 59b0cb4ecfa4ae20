package com.A.A.hover;

/**
 * An interface for a JList or JTree that supports popup support on an individual
 * bases.
 *
 */
public interface HoverSupport {

    /** Popup only for cells that overflow horizontally. */
    public static final int INLINE_ONLY = 1;

    /** Popup for cells that overflow vertically. */
    public static final int WINDOW_ONLY = 2;

    /** Popup for cells that overflow in any direction. */
    public static final int INLINE_AND_WINDOW = 3;

    /**
     * Set the delay controlling the length of time this component is required
     * to live in the hover state before a popup appears.
     *
     * Use <code>setHoverEnabled(boolean)</code> to disable hovering.
     *
     * @param delay The delay before the popup appears.
     */
    public void setDelay(int delay);

    /** Set whether this component will support hover invocations */
    public void setHoverEnabled(boolean hoverEnabled);

    /** Whether this component will support hover invocations */
    public boolean isHoverEnabled();

    /** Set the preferred popup placement */
    public void setDirection(int direction);

    /** Get the direction in which this component will attempt to popup a component */
    public int getDirection();

    /** Hide the currently showing popup */
    public void hidePopup();
}
