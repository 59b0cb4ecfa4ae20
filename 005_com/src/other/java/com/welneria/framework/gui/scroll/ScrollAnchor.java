/*
 * Offset for each anchor: TOP is always 0, and BOTTOM is min minus max floored at 0, so max 300
 * and min 500 give 200.
 */
package com.welneria.framework.gui.scroll;

public enum ScrollAnchor {
    TOP {
        @Override
        public int getOffset(int max, int min) {
            return 0;
        }
    }, BOTTOM {
        @Override
        public int getOffset(int max, int min) {
            return Math.max(0, min - max);
        }
    };

    public abstract int getOffset(int max, int min);
}
