/*
 * A named trigger container with an id, which saves its id and name alongside its triggers and can
 * hand a copy of those triggers to a LogSettings.
 */
package com.zendeno.trigger;

import com.zendeno.backend.App;
import com.zendeno.backend.Named;

import org.jdom2.Element;

public class TriggerGroup extends TriggerContainer implements Named<Trigger> {
    private static final String ID_ATTRIBUTE = "id";//$NON-NLS-1$
    private static final String NAME_ATTRIBUTE = "name";//$NON-NLS-1$
    private String id = null;
    private String name = "";

    @Override
    public String getId() {
        // The id is created lazily on first request. Because write calls getId, a group that never
        // had an id is given a new one before it is saved.
        if (id == null) {
            id = App.getInstance().createId();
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
    public void write(Element element) {
        super.write(element);
        writeString(element, ID_ATTRIBUTE, getId());
        writeString(element, NAME_ATTRIBUTE, name);
    }

    @Override
    public void read(Element element) {
        super.read(element);
        id = readString(element, ID_ATTRIBUTE, id);
        name = readString(element, NAME_ATTRIBUTE, name);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Copies the triggers of this group to the given target.
     *
     * @param target the LogSettings to receive the triggers
     */
    public void copyTriggersTo(LogSettings target) {
        // The group is written to a string and read back into a new group, so the target receives
        // that new group's trigger list rather than this group's own list.
        String origName = writeToString();
        TriggerGroup triggerGroupCopy = new TriggerGroup();
        triggerGroupCopy.readFromString(origName);
        target.setTriggers(triggerGroupCopy.getTriggers());
    }
}
