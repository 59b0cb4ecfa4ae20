/*
 * Callback through which a class source reports a change to its class path.
 */
package com.selmevel.ui.chooser;

import com.welneria.framework.classbrowser.SourceChangeEvent;
import java.util.EventListener;

public interface ClassSourceListener extends EventListener {
	void classPathChanged(SourceChangeEvent event);
}
