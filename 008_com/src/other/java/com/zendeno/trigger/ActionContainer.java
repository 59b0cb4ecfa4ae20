package com.zendeno.trigger;

import com.zendeno.model.ConfigNode;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Super class of the main trigger configuration object and all action groups.
 */
public abstract class ActionContainer extends ConfigNode
{
    private List<Trigger> actions = new ArrayList<Trigger>();

    protected ActionContainer()
    {
    }

    public List<Trigger> getActions()
    {
        return actions;
    }

    public void setActions(List<Trigger> actions)
    {
        this.actions = actions;
    }

    @Override
    public void writeXml(Element element)
    {
        super.writeXml(element);
        for (Trigger trigger : actions)
        {
            // The trigger's name becomes the element name; readXml resolves it through
            // TriggerType.findByName, so the two must match.
            Element triggerElement = new Element(trigger.getName());
            trigger.writeXml(triggerElement);
            element.addContent(triggerElement);
        }
    }

    @Override
    public void readXml(Element element)
    {
        super.readXml(element);
        // Clears in place; a list set through setActions is modified by the load.
        actions.clear();
        // Children whose name matches no trigger type are silently skipped, so unknown entries are
        // lost on the next save.
        for (Element triggerElement : (List<Element>) element.getChildren())
        {
            TriggerType triggerType = TriggerType.findByName(triggerElement.getName());
            if (triggerType != null)
            {
                Trigger trigger = triggerType.createTrigger();
                trigger.readXml(triggerElement);
                actions.add(trigger);
            }
        }
    }

}
