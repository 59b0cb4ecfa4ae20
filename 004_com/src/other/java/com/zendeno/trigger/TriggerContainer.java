/*
 * Keeps an ordered list of triggers and maps it to and from the child elements of a config
 * element. write adds one child per trigger, named after the trigger's name. read clears the list
 * and rebuilds it only from children whose name matches a TriggerType key, so a trigger survives a
 * round trip only when its name equals its type's key.
 */
package com.zendeno.trigger;

import com.zendeno.backend.ConfigNode;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Config node with several contained leaves representing the actual triggers.
 */
public abstract class TriggerContainer extends ConfigNode {
    private List<Trigger> triggers = new ArrayList<Trigger>();


    protected TriggerContainer() {
    }


    public List<Trigger> getTriggers() {
        return triggers;
    }


    /**
     * The list is stored as given, not copied.
     */
    public void setTriggers(List<Trigger> triggers) {
        this.triggers = triggers;
    }


    @Override
    public void write(Element element) {
        super.write(element);
        for (Trigger trigger : triggers) {
            Element triggerElement = new Element(trigger.getName());
            trigger.write(triggerElement);
            element.addContent(triggerElement);
        }
    }


    @Override
    public void read(Element element) {
        super.read(element);
        triggers.clear();

        for (Element child : element.getChildren()) {
            TriggerType triggerType = TriggerType.fromKey(child.getName());
            // Children with unrecognized names are skipped without error.
            if (triggerType != null) {
                Trigger trigger = triggerType.createTrigger();
                trigger.read(child);
                triggers.add(trigger);
            }
        }
    }


    @Override
    protected boolean isDefault() {
        return triggers.isEmpty();
    }
}
