/*
 * The two looks BadgedIcon can paint: normal and disabled.
 */
package com.welneria.framework.gui;

enum IconState {
    NORMAL,
    DISABLED
}
