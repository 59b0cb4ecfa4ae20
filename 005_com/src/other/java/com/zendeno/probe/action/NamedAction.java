/*
 * Gives an action a name that can be edited and is saved as the "name" attribute of its settings
 * element. The setter reports the change to listeners, and the read and write methods extend the
 * base class's persistence.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;

import org.jdom2.Element;

public abstract class NamedAction extends Action2
{
    private String name = "";

    protected NamedAction(String actionTypeName)
    {
        this(actionTypeName, null);
    }

    /**
     * Assigning the argument replaces the empty-string initializer. A null from the one-argument
     * constructor therefore stays null.
     */
    protected NamedAction(String actionTypeName, String name)
    {
        super(actionTypeName);
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // Listeners get the old and the new value before the field changes.
        notifyStringChange("name", this.name, name);
        this.name = name;
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        // If the "name" attribute is missing, readString falls back to the current name, so the
        // value set in the constructor is kept.
        name = readString(element, "name", name);
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        element.setAttribute("name", name);
    }
}
