/*
 * Gates the class chooser window of a ClassNameParameter. The window may open only when the
 * owner's checkPreconditions passes, so an unsupported inspection shows its warning instead of the
 * chooser.
 */
package com.zendeno.frontend.inspection.parameter;

import com.zendeno.frontend.export.WindowCheck;

import java.awt.Window;

class ClassChooserListener implements WindowCheck {
    //~ Instance fields ----------------------------------------------------------------------------

    final ClassNameParameter owner;

    //~ Constructors -------------------------------------------------------------------------------

    ClassChooserListener(ClassNameParameter owner) {
        this.owner = owner;
    }

    //~ Methods ------------------------------------------------------------------------------------

    @Override
    public boolean canOpen(Window window) {
        return owner.checkPreconditions();
    }
}
