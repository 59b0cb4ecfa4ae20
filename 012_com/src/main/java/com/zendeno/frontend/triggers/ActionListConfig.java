/*
 * Holds an ordered list of Trigger objects and serializes it into a JDOM element, one child per
 * trigger, named by the trigger's name and filled from its attributes. Reading rebuilds the list
 * from the element's children.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.model.ConfigNode;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public abstract class ActionListConfig extends ConfigNode
{
    private List<Trigger> actions;

    protected ActionListConfig()
    {
        actions = new ArrayList<Trigger>();
    }

    public List<Trigger> getActions()
    {
        return actions;
    }

    public void setActions(List<Trigger> list)
    {
        // Keeps the caller's list itself, not a copy, so later changes on either side are shared,
        // and the next readXml clears that same list.
        actions = list;
    }

    public void writeXml(Element e)
    {
        super.writeXml(e);
        for (Trigger action : actions)
        {
            Element child = new Element(action.getName());
            action.saveAttributes(child);
            e.addContent(child);

        }
    }

    public void readXml(Element e)
    {
        super.readXml(e);
        // Clearing first makes a read replace the current triggers rather than append to them.
        actions.clear();
        for (Element actionElement : (List<Element>)e.getChildren())
        {
            TriggerType type = TriggerType.fromTypeName(actionElement.getName());
            // Children whose name maps to no TriggerType are skipped silently instead of failing
            // the read.
            if (type == null)
                continue;
            Trigger action = type.createTrigger();
            action.loadAttributes(actionElement);
            actions.add(action);
        }
    }
}
