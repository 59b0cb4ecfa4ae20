/*
 * Abstract holder of an ordered list of triggers that saves and loads them as child elements. Each
 * trigger is written under a child named by trigger.getName(). On reading, each child name is
 * looked up with TriggerType.findByName, and the trigger type creates and fills the matching
 * trigger.
 */
package com.zendeno.trigger;

import com.zendeno.settings.PathListSupport;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class TriggerList extends PathListSupport {

    private List<Trigger> triggers = new ArrayList<Trigger>();

    protected TriggerList() {
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<Trigger> triggers) {
        // The list is stored by reference, so readSettings later clears and refills whatever list
        // was passed in.
        this.triggers = triggers;
    }

    @Override
    public void writeSettings(Element eConfiguration) {
        super.writeSettings(eConfiguration);

        for (Trigger trigger : triggers) {
            Element eTrigger = new Element(trigger.getName());
            trigger.writeSettings(eTrigger);
            eConfiguration.addContent(eTrigger);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void readSettings(Element eTriggers) {
        super.readSettings(eTriggers);

        // Old triggers are removed before reading, so reading replaces the list instead of adding
        // to it.
        triggers.clear();

        for (Element eTrigger : (List<Element>) eTriggers.getChildren()) {
            // Children whose name matches no TriggerType are skipped quietly; the others keep
            // their document order.
            TriggerType type = TriggerType.findByName(eTrigger.getName());
            if (type != null) {
                Trigger trigger = type.createTrigger();
                trigger.readSettings(eTrigger);
                triggers.add(trigger);
            }
        }
    }

}
