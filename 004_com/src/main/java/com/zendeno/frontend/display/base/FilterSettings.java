package com.zendeno.frontend.display.base;

/**
 * An option of a view's filter bar; its toString is the label shown for it.
 */
public interface FilterSettings {
}
