// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Component;

/** A renderer component that wraps the component of another renderer. */
public interface RendererWrapper {
    Component getActualRenderer();
}
