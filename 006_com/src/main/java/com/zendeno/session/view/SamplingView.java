package com.zendeno.session.view;

import org.jdom2.Element;

/**
 * Settings of the sampling view.
 */
public class SamplingView extends ViewBase {
    public SamplingView() {
        super("samplingView");
    }
}
