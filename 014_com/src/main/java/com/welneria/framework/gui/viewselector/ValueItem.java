/*
 * View item that also yields a lazily created value, which ViewSelector unwraps and matches.
 */
package com.welneria.framework.gui.viewselector;

import com.welneria.framework.listener.Lazy;

public interface ValueItem<T> extends ViewItem, Lazy<T> {
}
