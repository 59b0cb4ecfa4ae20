/*
 * Receives class source change events; the chooser uses them to mark its tree for rescanning.
 */
package com.welneria.framework.classbrowser;

import java.util.EventListener;

public interface SourceChangeListener extends EventListener
{
   void onSourceChanged(SourceChangeEvent sce);
}
