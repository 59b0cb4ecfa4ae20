/*
 * Abstract action base carrying an optional name. The name is persisted as the name attribute
 * after the parent's XML.
 */
package com.zendeno.action;

import org.jdom.Element;

import com.zendeno.trigger.Action2;

public abstract class NamedAction extends Action2 {
    private String name2;

    protected NamedAction(String type) {
        this(type, null);
    }

    protected NamedAction(String type, String name2) {
        super(type);
        this.name2 = name2;
    }

    public String getName2() {
        return name2;
    }

    /**
     * Unlike the setters in most of these actions, this one fires no change event.
     */
    public void setName(String name2) {
        this.name2 = name2;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // A missing attribute keeps the name already set.
        name2 = readString(element, "name", name2);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        element.setAttribute("name", name2);
    }
}
