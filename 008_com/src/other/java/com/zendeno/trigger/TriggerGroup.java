/*
 * A named, reusable list of actions with a unique ID that is created on first request. saveTo and
 * loadFrom add the ID and the name to the inherited persistence. applyTemplate copies the group's
 * actions into a TriggerConfig by saving this group to a string and loading that string into a new
 * group.
 */
package com.zendeno.trigger;

import com.zendeno.model.AnalysisCache;
import com.zendeno.model.NamedItem;

import org.jdom.Element;

/**
 * A group of actions.
 */
public class TriggerGroup extends ActionContainer implements NamedItem<Trigger>
{
    private static final String ID_ATTRIBUTE = "id";
    private static final String NAME_ATTRIBUTE = "name";

    private String uniqueId = null;
    private String displayName = "";

    @Override
    public String getUniqueId()
    {
        // The ID is drawn from AnalysisCache on first request; saveTo calls getUniqueId, so a
        // saved group always carries an ID.
        if (uniqueId == null)
            uniqueId = AnalysisCache.getInstance().newUniqueId();
        return uniqueId;
    }

    @Override
    public String getName()
    {
        return displayName;
    }

    @Override
    public void setName(String displayName)
    {
        this.displayName = displayName;
    }

    @Override
    public void saveTo(Element element)
    {
        super.saveTo(element);
        saveString(element, ID_ATTRIBUTE, getUniqueId());
        saveString(element, NAME_ATTRIBUTE, displayName);
    }

    @Override
    public void loadFrom(Element element)
    {
        super.loadFrom(element);
        // The loaded ID and name overwrite the current fields, including any ID that getUniqueId
        // assigned earlier; the current values are passed as the third argument.
        uniqueId = loadString(element, ID_ATTRIBUTE, uniqueId);
        displayName = loadString(element, NAME_ATTRIBUTE, displayName);
    }

    @Override
    public String toString()
    {
        return displayName;
    }

    /**
     * Replaces the actions of the trigger configuration with a copy of this group's actions.
     *
     * @param triggerConfig trigger configuration
     */
    public void applyTemplate(TriggerConfig triggerConfig)
    {
        // Reloading into a new group means triggerConfig receives that group's list and action
        // objects, not this group's own list.
        String data = saveToString();
        TriggerGroup sourceGroup = new TriggerGroup();
        sourceGroup.loadFromString(data);
        triggerConfig.setActions(sourceGroup.getActions());
    }

}
