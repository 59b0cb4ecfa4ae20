/*
 * Generic contract for an editor that gets and sets a value of type E and exposes its Swing
 * component.
 */
package com.zendeno.frontend.widgets;

import javax.swing.JComponent;

public interface ValueEditor<E> {
    
    E getValue();
    void setValue(E value);
    JComponent getComponent();
    
}
