package com.zendeno.session.view;

import org.jdom2.Element;

/**
 * Settings of the locking views: a graph with a time axis whose value axis can be logarithmic
 * (the method distribution graph).
 */
public class LockView extends GraphView {
    private static final String LOGARITHMIC_KEY = "logarithmic";

    private boolean logarithmic = false;

    public LockView() {
        super("lockView");
    }

    public boolean isLogarithmic() {
        return logarithmic;
    }

    public void setLogarithmic(boolean logarithmic) {
        this.logarithmic = logarithmic;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        putAttribute(element, LOGARITHMIC_KEY, logarithmic);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        logarithmic = readAttribute(element, LOGARITHMIC_KEY, logarithmic);
    }
}
