package com.zendeno.session.view;

import org.jdom2.Element;

/**
 * Settings of the classes view.
 */
public class ClassesView extends ViewBase {
    public ClassesView() {
        super("classesView");
    }
}
