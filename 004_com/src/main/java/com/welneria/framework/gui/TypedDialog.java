/*
 * Adds no behaviour: it only constructs an InputDialogBuilder for an owner window.
 */
package com.welneria.framework.gui;

import java.awt.Window;

public class TypedDialog extends InputDialogBuilder {
    public TypedDialog(Window owner) {
        super(owner);
    }
}
