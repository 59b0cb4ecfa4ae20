/*
 * A filter popup menu that stores the chosen class selection instead of applying it to a call
 * tree. commitModelItems returns that selection, and matches tests strings against it.
 */
package com.zendeno.frontend.widgets;

import com.zendeno.core.calltree.ClassSelection;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.stacktrace.FilterPopupMenu;

public class ValueView extends FilterPopupMenu {
    
    private ClassSelection value;

    public ValueView(SessionFrame frame) {
        super(frame);
    }

    public ClassSelection commitModelItems() {
        return value;
    }
    
    @Override
    protected void applyCallTreeFilter(ClassSelection f) {
        this.value = f;
    }
    
    @Override
    public boolean matches(String value) {
        // With no stored selection, no string matches.
        if (this.value != null)
            return this.value.matches(value);
        else return false;
    }
    
    @Override
    protected boolean isKeyOverridden() {
        return true;
    }
    
}
