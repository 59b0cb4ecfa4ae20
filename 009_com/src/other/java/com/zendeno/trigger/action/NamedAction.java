/*
 * Base for actions holding a name that is set at construction, changed through setName with a
 * change event, read through getName3, and kept in a "name" attribute of the action's element.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionBase;

import org.jdom2.Element;

public abstract class NamedAction extends ActionBase {

    private String name;

    protected NamedAction(String key) {
        this(key, null);
    }

    protected NamedAction(String key, String name) {
        super(key);
        this.name = name;
    }

    public String getName3() {
        return name;
    }

    public void setName(String name) {
        firePropertyChange("name", this.name, name);
        this.name = name;
    }

    @Override
    public void load(Element element) {
        super.load(element);
        // A missing attribute keeps the current name.
        name = loadString(element, "name", name);
    }

    @Override
    public void save(Element element) {
        super.save(element);
        element.setAttribute("name", name);
    }
}
