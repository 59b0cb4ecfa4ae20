/*
 * Callback for objects, such as ClassSelectionDialog, that react to source changes.
 */
package com.welneria.framework.classfinder;

import java.util.EventListener;

public interface SourceChangeListener extends EventListener {
	void onSourceChanged(SourceChangeEvent ev);
}
