/*
 * Gives access to the Window associated with the implementing object.
 */
package com.welneria.framework.gui;

import java.awt.Window;

public interface WindowHolder {
    Window getWindow();
}
