package com.welneria.framework.gui.scroll;

/**
 * A sized scroll component that follows only the horizontal scroll position.
 */
public class ReverseAxisSizer extends SizedScrollComponent {

    /**
     * The owner supplies the preferred size through getCornerSize.
     */
    public ReverseAxisSizer(PreferredSizeSource modelOwner, ScrollPanel scrollView) {
        super(modelOwner, scrollView);
    }

    @Override
    protected int getTargetY() {
        // Pinned to 0 so the vertical scroll position never moves this component; only the
        // horizontal value is followed.
        return 0;
    }

    @Override
    protected int getTargetX() {
        return getScrollPane().getHorizontalValue();
    }

    @Override
    protected boolean usesScrollOffset() {
        return false;
    }
}
