package com.zendeno.session.view;

import org.jdom2.Element;

/**
 * Settings of the custom view.
 */
public class CustomView extends ViewBase {
    public CustomView() {
        super("customView");
    }
}
