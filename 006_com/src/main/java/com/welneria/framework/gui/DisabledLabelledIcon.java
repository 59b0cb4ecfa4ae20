/*
 * Wrapper that always paints its BadgedIcon in the disabled state.
 */
package com.welneria.framework.gui;

class DisabledLabelledIcon extends StateIcon {

    DisabledLabelledIcon(final BadgedIcon owner) {
        super(owner);
    }

    protected IconState getState() {
        return IconState.DISABLED;
    }
}
