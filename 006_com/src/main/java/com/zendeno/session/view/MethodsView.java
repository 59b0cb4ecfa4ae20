package com.zendeno.session.view;

import org.jdom2.Element;

/**
 * Settings of the method statistics view.
 */
public class MethodsView extends ViewBase {
    public MethodsView() {
        super("methodsView");
    }
}
