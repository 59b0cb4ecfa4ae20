/*
 * Remembers whether modified() was ever called; nothing shown resets the flag.
 */
package com.welneria.framework.listener;

public class ModificationTracker2 implements ModifiedListener {

    boolean modified = false;

    @Override
    public void modified() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

}
