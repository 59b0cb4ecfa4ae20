/*
 * Extends offset state with an integer level, so it carries selection, offset and level.
 */
package com.zendeno.frontend.heapwalker.views.state;

public class LevelState
        extends OffsetState
{
    private int level;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
