/*
 * A named, keyed group of triggers that can sit in an item list through ItemListHolder. Its items
 * are the inherited trigger list, and its settings add an id and a name to what TriggerList saves
 * and loads. The id is created lazily from the profiler configuration and is written every time
 * the group is saved.
 */
package com.zendeno.trigger;

import com.zendeno.settings.ItemListHolder;
import com.zendeno.settings.ProfilerConfig;

import java.util.List;

import org.jdom2.Element;

public class TriggerGroup extends TriggerList implements ItemListHolder<Trigger> {

    private static final String ID_ATTRIBUTE = "id";
    private static final String NAME_ATTRIBUTE = "name";

    private String id = null;
    private String name = "";

    @Override
    public String getKey() {
        // The first call takes a new id from the shared ProfilerConfig instance, and later calls
        // return the same value; readSettings may replace it with the stored id.
        if (id == null) {
            id = ProfilerConfig.getInstance().nextSessionId();
        }
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeSettings(Element eGroup) {
        // Calls getKey rather than reading the field, so a group that never had an id gets one
        // assigned here and saved.
        super.writeSettings(eGroup);

        writeString(eGroup, ID_ATTRIBUTE, getKey());
        writeString(eGroup, NAME_ATTRIBUTE, name);
    }

    @Override
    public void readSettings(Element eGroup) {
        super.readSettings(eGroup);

        // If an attribute is missing, the current id or name is kept.
        id = readString(eGroup, ID_ATTRIBUTE, id);
        name = readString(eGroup, NAME_ATTRIBUTE, name);
    }

    @Override
    public List<Trigger> getItems() {
        return getTriggers();
    }

    @Override
    public void setItems(List<Trigger> list) {
        setTriggers(list);
    }

    @Override
    public String toString() {
        return name;
    }

    public void addCopyTo(CopyTarget target) {
        // The group is turned into XML and parsed into a fresh TriggerGroup, and the triggers
        // built there are handed to the target instead of this group's own list.
        String serialized = toXmlString();
        TriggerGroup config = new TriggerGroup();
        config.fromXmlString(serialized);
        target.addTriggers(config.getTriggers());
    }
}
