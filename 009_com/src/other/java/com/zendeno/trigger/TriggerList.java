/*
 * Holds an ordered list of triggers and writes each one as a child XML element named after the
 * trigger. On read it maps child element names back through TriggerType. A trigger round-trips
 * only if its name equals its type's key.
 */
package com.zendeno.trigger;

import com.zendeno.model.ConfigNode;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class TriggerList extends ConfigNode {

    private List<Trigger> triggers = new ArrayList<>();

    protected TriggerList() {
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    /**
     * Stores the given list itself, so later changes to it by the caller show up here.
     */
    public void setTriggers(List<Trigger> triggers) {
        this.triggers = triggers;
    }

    @Override
    public void writeExternal(Element e) {
        super.writeExternal(e);
        for (Trigger trigger : triggers) {
            Element n = new Element(trigger.getName());
            trigger.writeExternal(n);
            e.addContent(n);
        }
    }

    @Override
    public void readExternal(Element e) {
        super.readExternal(e);
        // Clearing first makes reading replace the list rather than append to it.
        triggers.clear();
        for (Element element : e.getChildren()) {
            TriggerType tt = TriggerType.fromKey(element.getName());
            // A child whose name matches no TriggerType is silently skipped, so it is lost on the
            // next write.
            if (tt != null) {
                Trigger trigger = tt.newTrigger();
                trigger.readExternal(element);
                triggers.add(trigger);
            }
        }
    }

    @Override
    protected boolean isDefault() {
        // Counts as default only when empty; subclasses combine this with their own fields.
        return triggers.isEmpty();
    }



}
