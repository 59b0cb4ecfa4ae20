/*
 * Base class for configurable triggers: it holds shared settings (enabled flag, group id,
 * description mode, manual text) and an ordered list of actions, and persists them as XML through
 * the ConfigNode helpers. readXml and writeXml call the superclass first and then the private
 * helpers, so subclasses that override them must call super to keep actions and shared settings.
 * The automatic description comes from the abstract getDefaultDescription and is cached until
 * resetDescription clears it. exportActions walks the actions in list order and hands each to
 * exportAction, which subclasses can override.
 */
package com.zendeno.trigger;

import com.common.io.export.ExportException;
import com.zendeno.model.export.ExportWriter;
import com.zendeno.model.ConfigNode;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * A trigger that can be executed at certain points in the lifetime of a
 * profiled JVM.
 */
public abstract class Trigger extends ConfigNode implements Cloneable {
    private String name;
    private boolean enabled = true;
    private boolean useGroupId = false;
    private String groupId = "";
    private DescriptionType descriptionType = DescriptionType.AUTOMATIC;
    private String manualDescription = "";
    /**
     * Ordered list of actions; the order is kept through the XML round trip and during export.
     */
    private List<Action2> actions;

    /**
     * Holds the last automatic description; only resetDescription sets it back to null, so callers
     * that change a subclass's parameters must call it for getDescription to show the change.
     */
    private String cachedDescription = null;

    protected Trigger(String name) {
        this.name = name;
        actions = new ArrayList<Action2>();
    }

    /**
     * Copies the given elements into the fresh list, so later changes to the caller's list are not
     * seen here; a null list throws NullPointerException.
     */
    public Trigger(String name, List<Action2> actions) {
        this(name);
        this.actions.addAll(actions);
    }

    /**
     * Reset the description so that it must be re-calculated.
     */
    public void resetDescription() {
        cachedDescription = null;
    }

    /**
     * Is this trigger enabled?
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        // The old value is read before the assignment below, so listeners get both the previous
        // and the new value; the other setters keep the same order.
        fireBooleanChange("enabled", enabled, value);
        enabled = value;
    }

    /**
     * Is this trigger belonging to a group?
     */
    public boolean isUseGroupId() {
        return useGroupId;
    }

    public void setUseGroupId(boolean value) {
        fireBooleanChange("useGroupId", useGroupId, value);
        useGroupId = value;
    }

    /**
     * Return the group id.
     */
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String value) {
        fireStringChange("groupId", groupId, value);
        groupId = value;
    }

    /**
     * Return the list of actions that are executed when this trigger fires.
     *
     * @return a list of {@link com.zendeno.trigger.Action2 Action2} objects
     */
    public List<Action2> getActions() {
        // Returns the live list rather than a copy; OomTrigger's constructor adds its default
        // action through it.
        return actions;
    }

    public void setActions(List<Action2> value) {
        // Replaces the list reference without copying it and without firing a change event.
        actions = value;
    }

    public DescriptionType getDescriptionType() {
        return descriptionType;
    }

    public void setDescriptionType(DescriptionType value) {
        fireValueChange("descriptionType", descriptionType, value);
        descriptionType = value;
    }

    public String getManualDescription() {
        return manualDescription;
    }

    public void setManualDescription(String value) {
        fireStringChange("manualDescription", manualDescription, value);
        manualDescription = value;
    }

    /**
     * Return the name of the trigger.
     *
     * @return the name of the trigger
     */
    public String getName() {
        return name;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        readActions(element);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeActions(element);
    }

    protected abstract String getDefaultDescription();

    private void readActions(Element element) {
        // Clearing first means a loaded trigger holds only the actions found in the XML, dropping
        // any a constructor added.
        actions.clear();

        Element actionsElement = element.getChild("actions");
        // With no actions child the method returns before reading the enabled flag, group id and
        // description settings, so those keep their current values.
        if (actionsElement == null) {
            return;
        }

        enabled = readBoolean(element, "enabled", enabled);
        groupId = readString(element, "groupId", groupId);
        useGroupId = readBoolean(element, "useGroupId", useGroupId);
        descriptionType = readEnum(element, "descriptionType", descriptionType);
        manualDescription = readString(element, "manualDescription", manualDescription);

        for (Object o : actionsElement.getChildren()) {
            Element e = (Element) o;
            // Children whose name matches no action type are skipped; writeActions uses each
            // action's getName as the element name, so an action whose name forKey does not
            // resolve is dropped when read back.
            ActionType atm = ActionType.forKey(e.getName());
            if (atm == null) {
                continue;
            }
            Action2 action = atm.createAction();
            action.readXml(e);
            actions.add(action);
        }
    }

    private void writeActions(Element element) {
        // Shared settings go on the trigger's own element, followed by one actions child with an
        // element per action in list order.
        writeBoolean(element, "enabled", enabled);
        writeString(element, "groupId", groupId);
        writeBoolean(element, "useGroupId", useGroupId);
        writeEnum(element, "descriptionType", descriptionType);
        writeString(element, "manualDescription", manualDescription);

        Element actionsElement = new Element("actions");
        for (Action2 a : actions) {
            Element e = new Element(a.getName());
            a.writeXml(e);
            actionsElement.addContent(e);
        }
        element.addContent(actionsElement);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        addChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        removeChangeListener(listener);
    }

    /**
     * Return a description of this trigger. This is either the manually set
     * description or one that is generated from the trigger's parameters.
     *
     * @return a description of this trigger
     */
    public String getDescription() {
        // In manual mode the cache is bypassed and the text comes back as entered; otherwise the
        // default description is computed once and reused.
        if (descriptionType == DescriptionType.MANUAL) {
            return manualDescription;
        } else {
            if (cachedDescription == null) {
                cachedDescription = getDefaultDescription();
            }
            return cachedDescription;
        }
    }

    /**
     * Create a copy of this trigger.
     *
     * @return a copy of this trigger
     */
    public Trigger copy() {
        // Returns null instead of throwing when cloning is not supported.
        try {
            Trigger t = (Trigger) super.clone();
            t.setState(t.getState());
            return t;
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    public void exportActions(ExportWriter writer) throws IOException, ExportException {
        for (Action2 action : actions) {
            // Each action is wrapped in an entry labelled with the display text of its action
            // type.
            writer.startEntry(ActionType.forAction(action).toString());
            exportAction(action, writer);
            writer.endEntry();
        }
    }

    /**
     * Hook for subclasses; by default the action simply runs against the writer.
     */
    protected void exportAction(Action2 action, ExportWriter writer) throws IOException, ExportException {
        action.execute(writer);
    }
}
