/*
 * Base for actions with a user label that is loaded from and saved to a "label" attribute after
 * the parent's own fields, firing a change event whenever it is set.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionBase;

import org.jdom2.Element;

public abstract class LabelledAction extends ActionBase {

    private String label = "";

    protected LabelledAction(String key) {
        super(key);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        firePropertyChange("label", this.label, label);
        this.label = label;
    }

    @Override
    public void load(Element element) {
        super.load(element);
        // A missing attribute resets the label to "" instead of keeping the current one.
        label = loadString(element, "label", "");
    }

    @Override
    public void save(Element element) {
        super.save(element);
        saveAttribute(element, "label", label, "");
    }
}
