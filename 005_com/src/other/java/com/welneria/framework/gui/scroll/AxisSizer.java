package com.welneria.framework.gui.scroll;

/**
 * A sized scroll component that follows only the vertical scroll position.
 */
public class AxisSizer extends SizedScrollComponent {

    public AxisSizer(PreferredSizeSource modelOwner, ScrollPanel scrollView) {
        super(modelOwner, scrollView);
    }

    @Override
    protected int getTargetY() {
        return getScrollPane().getVerticalValue();
    }

    @Override
    protected int getTargetX() {
        // Pinned to 0 so horizontal scrolling never moves this component; only the vertical value
        // is followed.
        return 0;
    }

    @Override
    protected boolean usesScrollOffset() {
        return true;
    }
}
