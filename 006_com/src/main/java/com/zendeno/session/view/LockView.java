package com.zendeno.session.view;

import org.jdom2.Element;

/**
 * Settings of the locking views.
 */
public class LockView extends ViewBase {
    public LockView() {
        super("lockView");
    }
}
