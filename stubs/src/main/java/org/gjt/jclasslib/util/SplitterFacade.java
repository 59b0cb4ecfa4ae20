// Stand-in for the jclasslib library's SplitterFacade (not served): only the members this project calls.
package org.gjt.jclasslib.util;

import javax.swing.JComponent;

/** A split pane made by the factory set with {@link SplitterFacadeKt#setSplitterFactory}. */
public interface SplitterFacade {

    /** The component to add to the browser: the split pane itself. */
    JComponent getComponent();
}
