/*
 * Makes a Swing component for a data object, anchor and item view.
 */
package com.welneria.obf.editor;

import javax.swing.JComponent;

public interface NodeFactory {

    public JComponent create (Anchor a, ItemView view, Object data, boolean transientp);

}
