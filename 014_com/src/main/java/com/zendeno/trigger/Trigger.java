/*
 * Abstract base for a configured trigger. It holds an enabled flag, an optional group id,
 * description settings and an ordered list of TriggerAction objects, and saves and loads them
 * through a JDOM element. readSettings and writeSettings first let PathListSupport handle its own
 * part. They then handle the trigger fields through the inherited read and write helpers, and the
 * actions as named children of an "actions" child element. getDescription returns either the
 * manual text or a cached result of computeDescription, and writeActionsTo sends each recognised
 * action into its own ConfigWriter section.
 */
package com.zendeno.trigger;

import com.app.ide.script.CompileException;
import com.welneria.framework.util.ModelObject;
import com.welneria.framework.util.XmlEnum;
import com.zendeno.settings.PathListSupport;
import com.zendeno.classpath.ConfigWriter;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public abstract class Trigger extends PathListSupport {

    private String name;
    private boolean enabled = true;
    private boolean useGroupId = false;
    private String groupId = "";
    private DescriptionMode descriptionType = DescriptionMode.AUTOMATIC;
    private String manualDescription = "";
    private List<TriggerAction> actions;

    /**
     * Result of computeDescription, kept until clearCachedDescription resets it to null; none of
     * the setters here reset it, so a subclass whose computed text depends on changed state must
     * clear it.
     */
    private String cachedDescription = null;

    /**
     * Starts with an empty mutable list, so readActions can clear and refill it.
     */
    protected Trigger(String name) {
        this.name = name;
        actions = new ArrayList<TriggerAction>();
    }

    /**
     * The given actions are copied into this trigger's own list, so adding to or removing from the
     * caller's list later does not change it.
     */
    public Trigger(String name, List<TriggerAction> actions) {
        this(name);
        this.actions.addAll(actions);
    }

    public void clearCachedDescription() {
        cachedDescription = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Each setter reports the old and new value before assigning, so the field still holds the
        // old value while the change is being reported.
        notifyBooleanChange("enabled", this.enabled, enabled);
        this.enabled = enabled;
    }

    public boolean isUseGroupId() {
        return useGroupId;
    }

    public void setUseGroupId(boolean useGroupId) {
        notifyBooleanChange("useGroupId", this.useGroupId, useGroupId);
        this.useGroupId = useGroupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        notifyStringChange("groupId", this.groupId, groupId);
        this.groupId = groupId;
    }

    public List<TriggerAction> getActions() {
        return actions;
    }

    /**
     * Replaces the list reference itself, so readActions and writeActions work on the list passed
     * here from then on.
     */
    public void setActions(List<TriggerAction> actions) {
        this.actions = actions;
    }

    public DescriptionMode getDescriptionType() {
        return descriptionType;
    }

    public void setDescriptionType(DescriptionMode descriptionType) {
        notifyChange("descriptionType", this.descriptionType, descriptionType);
        this.descriptionType = descriptionType;
    }

    public String getManualDescription() {
        return manualDescription;
    }

    public void setManualDescription(String manualDescription) {
        notifyStringChange("manualDescription", this.manualDescription, manualDescription);
        this.manualDescription = manualDescription;
    }

    public String getName() {
        return name;
    }

    @Override
    public void readSettings(Element trigger) {
        // The base class part is read first and the trigger's own fields and actions second;
        // writeSettings keeps the same order.
        super.readSettings(trigger);
        readActions(trigger);
    }

    @Override
    public void writeSettings(Element trigger) {
        super.writeSettings(trigger);
        writeActions(trigger);
    }

    protected abstract String computeDescription();

    @SuppressWarnings("unchecked")
    private void readActions(Element eTrigger) {
        // The list is emptied before the presence check, so an element without an "actions" child
        // leaves no actions while enabled, group and description keep their current values.
        actions.clear();

        // the trigger settings are only read when an actions element is present
        Element eActions = eTrigger.getChild("actions");
        if (eActions == null) {
            return;
        }

        // Each read passes the current field value as the default, so a key missing from the
        // element keeps the value already held.
        enabled = readBoolean(eTrigger, "enabled", enabled);
        groupId = readString(eTrigger, "groupId", groupId);
        useGroupId = readBoolean(eTrigger, "useGroupId", useGroupId);
        // The enum goes through the raw Enum type and is cast back, so the stored value must name
        // a DescriptionMode constant.
        descriptionType = (DescriptionMode) readEnum(eTrigger, "descriptionType", (Enum) descriptionType);
        manualDescription = readString(eTrigger, "manualDescription", manualDescription);

        // Each child element's name selects an ActionType; children with an unknown name are
        // skipped without error, and the rest keep their document order.
        for (Element eAction : (List<Element>) eActions.getChildren()) {
            ActionType actionType = ActionType.findByName(eAction.getName());
            if (actionType != null) {
                TriggerAction action = actionType.createAction();
                action.readSettings(eAction);
                actions.add(action);
            }
        }
    }

    private void writeActions(Element eTrigger) {
        writeBoolean(eTrigger, "enabled", enabled);
        writeString(eTrigger, "groupId", groupId);
        writeBoolean(eTrigger, "useGroupId", useGroupId);
        writeEnum(eTrigger, "descriptionType", (XmlEnum) descriptionType);
        writeString(eTrigger, "manualDescription", manualDescription);

        // Each action becomes a child element named by action.getName(), which readActions maps
        // back through ActionType.findByName, so a round trip only keeps actions whose name
        // matches their ActionType.
        Element eActions = new Element("actions");
        for (TriggerAction action : actions) {
            Element eAction = new Element(action.getName());
            action.writeSettings(eAction);
            eActions.addContent(eAction);
        }
        eTrigger.addContent(eActions);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        addChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        removeChangeListener(listener);
    }

    /**
     * In MANUAL mode the stored text is returned as is and the cache is neither used nor filled;
     * in any other mode computeDescription runs at most once until the cache is cleared.
     */
    public String getDescription() {
        if (descriptionType == DescriptionMode.MANUAL) {
            return manualDescription;
        }
        if (cachedDescription == null) {
            cachedDescription = computeDescription();
        }
        return cachedDescription;
    }

    /**
     * Calls the PathListSupport version directly, because asPathList is overridden below to call
     * this method and would otherwise recurse without end.
     */
    public Trigger copyTrigger() {
        return (Trigger) super.asPathList();
    }

    /**
     * Actions whose class matches no ActionType are left out; every other action is wrapped in a
     * section named by the type's toString value, with beginSection and endSection always paired
     * around writeAction.
     */
    public void writeActionsTo(ConfigWriter writer) throws IOException, CompileException {
        for (TriggerAction action : actions) {
            ActionType type = ActionType.findByInstance(action);
            if (type != null) {
                writer.beginSection(type.toString());
                writeAction(action, writer);
                writer.endSection();
            }
        }
    }

    /**
     * Hook for subclasses that need to change how a single action is emitted; by default the
     * action writes itself through execute.
     */
    protected void writeAction(TriggerAction action, ConfigWriter writer) throws IOException, CompileException {
        action.execute(writer);
    }

    /**
     * Both conversions return a copy made by copyTrigger, so callers get a separate Trigger rather
     * than this one.
     */
    @Override
    public PathListSupport asPathList() {
        return copyTrigger();
    }

    @Override
    public ModelObject asModelObject() {
        return copyTrigger();
    }

}
