package com.zendeno.trigger;

import com.welneria.bundle.output.OutputException;
import com.welneria.framework.util.Copyable;
import com.zendeno.backend.ConfigItem;
import com.zendeno.backend.MessageBundle;
import com.zendeno.backend.output.OutputWriter;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Base class for all trigger definitions.
 *
 * @see TriggerType
 */
public abstract class Trigger extends ConfigItem {
    /**
     * Triggers start out with an automatically computed description and an empty group id.
     */
    public static final DescriptionType DEFAULT_DESCRIPTION_TYPE = DescriptionType.AUTOMATIC;
    public static final String DEFAULT_GROUP_ID = "";//$NON-NLS-1$

    private String name;
    private boolean enabled = true;
    private boolean useGroupId = false;
    private String groupId = DEFAULT_GROUP_ID;
    private DescriptionType descriptionType = DEFAULT_DESCRIPTION_TYPE;
    private String manualDescription = "";//$NON-NLS-1$
    private List<TriggerAction> actions;

    /**
     * Holds the computed description; null means it must be recomputed, and it is unused while the
     * description type is MANUAL.
     */
    private String cachedDescription = null;


    /**
     * Starts with an empty, mutable action list that readProperties clears and fills.
     */
    protected Trigger(String name) {
        this.name = name;
        actions = new ArrayList<TriggerAction>();
    }


    public Trigger(String name, List<TriggerAction> initialActions) {
        this(name);
        // Copies the elements in, so later changes to initialActions do not affect this trigger.
        actions.addAll(initialActions);
    }


    /**
     * Clears the cached description. This method should be called should a field that is embedded into the description
     * change.
     */
    public void clearDescription() {
        cachedDescription = null;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        firePropertyChange("enabled", this.enabled, enabled);//$NON-NLS-1$
        this.enabled = enabled;
    }


    public boolean isUseGroupId() {
        return useGroupId;
    }


    public void setUseGroupId(boolean useGroupId) {
        firePropertyChange("useGroupId", this.useGroupId, useGroupId);//$NON-NLS-1$
        this.useGroupId = useGroupId;
    }


    public String getGroupId() {
        return groupId;
    }


    public void setGroupId(String groupId) {
        firePropertyChange("groupId", this.groupId, groupId);//$NON-NLS-1$
        this.groupId = groupId;
    }


    public List<TriggerAction> getActions() {
        return actions;
    }


    public void setActions(List<TriggerAction> actions) {
        // Replaces the list itself without copying, so the caller's list becomes shared with this
        // trigger.
        this.actions = actions;
    }


    public DescriptionType getDescriptionType() {
        return descriptionType;
    }


    public void setDescriptionType(DescriptionType descriptionType) {
        firePropertyChange("descriptionType", this.descriptionType, descriptionType);//$NON-NLS-1$
        this.descriptionType = descriptionType;
    }


    public String getManualDescription() {
        return manualDescription;
    }


    public void setManualDescription(String manualDescription) {
        firePropertyChange("manualDescription", this.manualDescription, manualDescription);//$NON-NLS-1$
        this.manualDescription = manualDescription;
    }


    public String getName() {
        return name;
    }


    @Override
    public void read(Element element) {
        super.read(element);
        readProperties(element);
    }


    @Override
    public void write(Element element) {
        super.write(element);
        writeProperties(element);
    }


    /**
     * Override this method to compute a custom description.
     *
     * @return this triggers description
     */
    protected abstract String computeDescription();


    private void readProperties(Element element) {
        // Actions are cleared first so reading the same element twice does not duplicate them.
        actions.clear();

        Element actionTypes = element.getChild("actions");//$NON-NLS-1$
        // Without an actions child the remaining properties are not read either and keep their
        // current values, while the action list stays empty.
        if (actionTypes == null) {
            return;
        }

        enabled = readBoolean(element, "enabled", enabled);//$NON-NLS-1$
        groupId = readString(element, "groupId", groupId);//$NON-NLS-1$
        useGroupId = readBoolean(element, "useGroupId", useGroupId);//$NON-NLS-1$
        descriptionType = (DescriptionType) readEnum(element, "descriptionType", (Enum) descriptionType);//$NON-NLS-1$
        manualDescription = readString(element, "manualDescription", manualDescription);//$NON-NLS-1$

        // Child elements whose name maps to no action type are skipped silently.
        for (Element actionTypeElement : actionTypes.getChildren()) {
            ActionType actionType = ActionType.fromElementName(actionTypeElement.getName());

            if (actionType != null) {
                TriggerAction action = actionType.createAction();
                action.read(actionTypeElement);
                actions.add(action);
            }
        }
    }


    private void writeProperties(Element element) {
        // Each value is written with its default, which the write helpers receive so the default
        // can be left out of the XML.
        writeBoolean(element, "enabled", enabled, true);//$NON-NLS-1$
        writeString(element, "groupId", groupId, DEFAULT_GROUP_ID);//$NON-NLS-1$
        writeBoolean(element, "useGroupId", useGroupId, false);//$NON-NLS-1$
        writeEnum(element, "descriptionType", descriptionType, DEFAULT_DESCRIPTION_TYPE);//$NON-NLS-1$
        writeString(element, "manualDescription", manualDescription, "");//$NON-NLS-1$

        // The actions element is always added, even when empty, because readProperties returns
        // early without it.
        Element actionTypesHolder = new Element("actions");//$NON-NLS-1$
        for (TriggerAction action : actions) {
            Element actionElement = new Element(action.getElementName());
            action.write(actionElement);
            actionTypesHolder.addContent(actionElement);
        }

        element.addContent(actionTypesHolder);
    }


    public void addPropertyChangeListener(PropertyChangeListener listener) {
        addChangeListener(listener);
    }


    public void removePropertyChangeListener(PropertyChangeListener listener) {
        removeChangeListener(listener);
    }


    /**
     * Computes this trigger's description, or returns the custom one if it is manual.
     * <p/>
     * A computed description is cached until {@link #clearDescription()} is called.
     *
     * @return a short description of this trigger
     */
    public String getDescription() {
        // A manual description is returned as stored and never cached.
        if (descriptionType == DescriptionType.MANUAL) {
            return manualDescription;
        }
        // The cache is only dropped by clearDescription, so subclasses must call it when a field
        // used in the description changes.
        if (cachedDescription == null) {
            cachedDescription = computeDescription();
        }
        return cachedDescription;
    }


    public Trigger copy() {
        // copyItem is overridden to call copy, so this goes to the superclass version and avoids
        // endless recursion.
        return (Trigger) super.copyItem();
    }


    /**
     * Writes out all actions to the given output.
     *
     * @param output
     *          an output sink to write the actions to
     * @throws IOException in case of an I/O error
     */
    public void writeActions(OutputWriter output) throws IOException, OutputException {
        for (TriggerAction action : actions) {
            ActionType actionType = ActionType.fromAction(action);
            // Actions with no matching action type are left out of the output.
            if (actionType != null) {
                output.startSection(actionType.toString());
                writeAction(action, output);
                output.endSection();
            }
        }
    }


    /**
     * Writes out the given action. Sub classes can override this method to special-case the
     * output for some actions.
     *
     * @param action a single action to write out
     * @param output Printer to print output to
     * @throws IOException in case of an I/O error
     */
    protected void writeAction(TriggerAction action, OutputWriter output) throws IOException, OutputException {
        action.writeOutput(output);
    }


    protected String getNoParametersLabel() {
        // The localized label is wrapped in square brackets.
        return "[" + MessageBundle.getMessage("trigger.no.parameters.label") + "]";//$NON-NLS-1$//$NON-NLS-2$
    }


    @Override
    public ConfigItem copyItem() {
        return copy();
    }


    @Override
    public Copyable createCopy() {
        return copy();
    }
}
