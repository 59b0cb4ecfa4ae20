/*
 * Button listener for the class path chooser that copies the selected class or package name into
 * the chooser's text field, then focuses it and selects all of it; with no selection it does
 * nothing.
 */
package com.zendeno.frontend.classchooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChooseClassActionListener implements ActionListener {

    final ClassPathChooser owner;

    ChooseClassActionListener(ClassPathChooser owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        String className = owner.selectedClassName();

        if (className != null) {
            owner.getTextField().setText(className);
            owner.focusAndSelectAll();
        }
    }

}
