package com.zendeno.frontend.inspection.parameter;

import com.zendeno.frontend.export.tree.TemplateInfo;

import java.awt.Window;

/**
 * Lets the class chooser open only when the owner's inspection preconditions hold; otherwise the
 * same warnings are shown.
 */
class ClassChooserListener implements TemplateInfo {
    //~ Instance fields ----------------------------------------------------------------------------

    final ClassNameParameter owner;

    //~ Constructors -------------------------------------------------------------------------------

    ClassChooserListener(ClassNameParameter owner) {
        this.owner = owner;
    }

    //~ Methods ------------------------------------------------------------------------------------

    @Override
    public boolean accept(Window window) {
        return owner.checkPreconditions();
    }
}
