/*
 * A single shared state type, white with index 0, which BarView.paintSpan uses to fill wide
 * outlined spans that have no state history.
 */
package com.zendeno.frontend.chart.bars;

import com.zendeno.core.model.ThreadStateType;

import java.awt.Color;

class NoInfo implements ThreadStateType {
    private NoInfo() {
    }

    static NoInfo INSTANCE = new NoInfo();

    @Override
    public String getLabel() {
        return "[no information]";
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public Color getDisplayColor() {
        return Color.WHITE;
    }
}
