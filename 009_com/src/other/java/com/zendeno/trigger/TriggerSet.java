/*
 * Holds a named, identified list of triggers. The id is created lazily from Configuration on first
 * request, so writeExternal always emits one. applyTo gives a LogSettings the triggers of a fresh
 * TriggerSet rebuilt from this set's serialized string, not this set's own list.
 */
package com.zendeno.trigger;

import com.zendeno.model.Configuration;
import com.zendeno.model.Identifiable;

import org.jdom2.Element;

public class TriggerSet extends TriggerList implements Identifiable<Trigger> {

    private static final String ID_ATTR = "id"; // NOI18N
    private static final String NAME_ATTR = "name"; // NOI18N
    private String id = null;
    private String name = "";

    @Override
    public String getId() {
        // The first call fixes the id for the life of this object unless readExternal replaces it.
        if (id == null) {
            id = Configuration.getInstance().generateId();
        }
        return id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeExternal(Element e) {
        super.writeExternal(e);
        writeAttribute(e, ID_ATTR, getId());
        writeAttribute(e, NAME_ATTR, this.name);
    }

    @Override
    public void readExternal(Element e) {
        super.readExternal(e);
        // Missing attributes keep the current values; a set read without an id still gets one from
        // getId later.
        this.id = readString(e, ID_ATTR, this.id);
        this.name = readString(e, NAME_ATTR, this.name);
    }

    @Override
    public String toString() {
        return name;
    }

    public void applyTo(LogSettings ls) {
        // This local id holds the serialized text, not an identifier, and it shadows the field of
        // the same name.
        String id = serialize();
        TriggerSet ts = new TriggerSet();
        ts.deserialize(id);
        // The new set's list object is handed over as is, replacing whatever triggers the
        // LogSettings held.
        ls.setTriggers(ts.getTriggers());
    }
}
