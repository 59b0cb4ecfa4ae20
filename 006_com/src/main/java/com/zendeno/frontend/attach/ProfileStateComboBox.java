/*
 * A checkbox list combo box for the JVM states whose button is a DropDownButton; it keeps a
 * reference to the dialog that created it.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.DropDownButton;
import com.jidesoft.combobox.CheckBoxListComboBox;

import javax.swing.AbstractButton;

class ProfileStateComboBox extends CheckBoxListComboBox {
    final AttachDialog owner;
    
    ProfileStateComboBox(AttachDialog owner, Object[] items, Class componentClass) {
        super(items, componentClass);

        this.owner = owner;
    }

    public AbstractButton createButtonComponent() {
        return new DropDownButton(this);
    }
}
