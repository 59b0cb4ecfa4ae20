/*
 * Adds a second name, name2, to a trigger action. It is kept apart from the action type name given
 * to TriggerAction and is persisted as the name attribute of the settings element.
 */
package com.zendeno.action;

import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public abstract class NamedAction extends TriggerAction {
    private String name2 = "";
    
    protected NamedAction(String name) {
        this(name, null);
    }
    
    protected NamedAction(String name, String id) {
        super(name);
        // This overwrites the empty-string initializer, so the one-argument constructor leaves
        // name2 null.
        this.name2 = id;
    }

    public String getName2() {
        return name2;
    }
    
    public void setName(String name2) {
        this.name2 = name2;
    }
    
    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        name2 = readString(element, "name", name2);
    }
    
    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        element.setAttribute("name", name2);
    }
}
