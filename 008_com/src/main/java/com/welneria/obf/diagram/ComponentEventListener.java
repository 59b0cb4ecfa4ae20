/*
 * Receives onEnter and onExit callbacks, each carrying the Node2 component involved.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.diagram.base.Node2;

public interface ComponentEventListener {

    public void onEnter(Node2 component);

    public void onExit(Node2 component);

}
