/*
 * Check made before a selector opens its dialog; MethodSelector passes a null parent window.
 */
package com.zendeno.frontend.export;

import java.awt.Window;

public interface WindowCheck {
  boolean canOpen(Window parent);
}
