/*
 * Base for configurable triggers. Keeps an ordered list of actions, an enabled flag, an optional
 * group id, and a description that is either entered manually or computed by the subclass and
 * cached. readFromElement and writeToElement let ConfigItem handle its part first, then handle the
 * trigger's attributes and an "actions" child with one element per action. executeActions runs the
 * actions in list order, each inside an OutputWriter section titled with the action type's display
 * name.
 */
package com.zendeno.trigger;

import com.welneria.codeeditor.core.CodeEditorException;
import com.welneria.framework.model.Copyable;
import com.zendeno.config.ConfigItem;
import com.zendeno.config.Messages;
import com.zendeno.config.output.OutputWriter;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * Base class for triggers, consisting of management of the list of actions.
 * 
 */
public abstract class Trigger extends ConfigItem {
	public static final DescriptionType DEFAULT_DESCRIPTION_TYPE = DescriptionType.AUTOMATIC;
	public static final String DEFAULT_MANUAL_DESCRIPTION = "";

	/**
	 * Element name under which TriggerContainer writes this trigger; only the constructor sets it.
	 */
	private String name;
	private boolean enabled = true;
	private boolean useGroupId = false;
	private String groupId = "";
	private DescriptionType descriptionType = DEFAULT_DESCRIPTION_TYPE;
	private String manualDescription = DEFAULT_MANUAL_DESCRIPTION;
	private List<TriggerAction> actions;
	/**
	 * Null means not yet computed. No setter clears it, so after changing settings that affect the
	 * computed text the caller has to call resetDescription.
	 */
	private String cachedDescription = null;

	protected Trigger(String name) {
		this.name = name;
		actions = new ArrayList<TriggerAction>();
	}

	/**
	 * Copies the elements into the trigger's own new list, so later changes to the argument do not
	 * affect this trigger.
	 */
	public Trigger(String name, List<TriggerAction> actions) {
		this(name);
		this.actions.addAll(actions);
	}

	/**
	 * Resets the cached description.
	 */
	public void resetDescription() {
		cachedDescription = null;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		firePropertyChange("enabled", this.enabled, enabled);
		this.enabled = enabled;
	}

	public boolean isUseGroupId() {
		return useGroupId;
	}

	public void setUseGroupId(boolean useGroupId) {
		firePropertyChange("useGroupId", this.useGroupId, useGroupId);
		this.useGroupId = useGroupId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		firePropertyChange("groupId", this.groupId, groupId);
		this.groupId = groupId;
	}

	public List<TriggerAction> getActions() {
		return actions;
	}

	public void setActions(List<TriggerAction> actions) {
		// Unlike the constructor, this keeps the passed list object itself and fires no property
		// change; readActions later clears and refills whichever list is stored here.
		this.actions = actions;
	}

	public DescriptionType getDescriptionType() {
		return descriptionType;
	}

	public void setDescriptionType(DescriptionType descriptionType) {
		firePropertyChange("descriptionType", this.descriptionType, descriptionType);
		this.descriptionType = descriptionType;
	}

	public String getManualDescription() {
		return manualDescription;
	}

	public void setManualDescription(String manualDescription) {
		firePropertyChange("manualDescription", this.manualDescription, manualDescription);
		this.manualDescription = manualDescription;
	}

	/**
	 * Returns the name of the configuration element used to store this trigger.
	 */
	public String getName() {
		return name;
	}

	@Override
	public void readFromElement(Element element) {
		super.readFromElement(element);
		readActions(element);
	}

	@Override
	public void writeToElement(Element element) {
		super.writeToElement(element);
		writeActions(element);
	}

	/**
	 * Returns a string description of this trigger.
	 */
	protected abstract String computeDescription();

	private void readActions(Element element) {
		// The list is cleared before the check for an "actions" child. An element without that
		// child leaves the trigger with no actions, and with enabled, groupId, useGroupId,
		// descriptionType and manualDescription unchanged, because those are read only after the
		// check.
		actions.clear();
		org.jdom2.Element actionListElement = element.getChild("actions"); //$NON-NLS-1$
		if (actionListElement == null) {
			return;
		}
		enabled = readBoolean(element, "enabled", enabled);
		groupId = readString(element, "groupId", groupId);
		useGroupId = readBoolean(element, "useGroupId", useGroupId);
		descriptionType = (DescriptionType) readEnum(element, "descriptionType", (Enum) descriptionType);
		manualDescription = readString(element, "manualDescription", manualDescription);

		for (org.jdom2.Element child : actionListElement.getChildren()) {
			// Children are matched by element name against action keys, and unknown names are
			// skipped. Actions of unregistered types are therefore lost on the next write.
			ActionType eachKnownType = ActionType.fromName(child.getName());
			if (eachKnownType == null) {
				continue;
			}
			TriggerAction eachAction = eachKnownType.createAction();
			eachAction.readFromElement(child);
			actions.add(eachAction);
		}
	}

	private void writeActions(Element element) {
		// The last argument of each call equals the field's initial value.
		writeAttribute(element, "enabled", enabled, true);
		writeAttribute(element, "groupId", groupId, "");
		writeAttribute(element, "useGroupId", useGroupId, false);
		writeAttribute(element, "descriptionType", descriptionType, DEFAULT_DESCRIPTION_TYPE);
		writeAttribute(element, "manualDescription", manualDescription, DEFAULT_MANUAL_DESCRIPTION);

		org.jdom2.Element actionListElement = new org.jdom2.Element("actions"); //$NON-NLS-1$
		for (TriggerAction action : actions) {
			Element actionElement = new Element(action.getName());
			action.writeToElement(actionElement);
			actionListElement.addContent(actionElement);
		}
		element.addContent(actionListElement);
	}

	public void addChangeListener(PropertyChangeListener listener) {
		addPropertyChangeListener(listener);
	}

	public void removeChangeListener(PropertyChangeListener listener) {
		removePropertyChangeListener(listener);
	}

	/**
	 * Return the trigger description.
	 * 
	 * If the description type is automatic, the computed description is cached
	 * until {@link #resetDescription()} is called.
	 */
	public String getDescription() {
		// MANUAL returns the stored text and never touches the cache. If computeDescription
		// returns null, it runs again on the next call.
		if (descriptionType == DescriptionType.MANUAL) {
			return manualDescription;
		}
		if (cachedDescription == null) {
			cachedDescription = computeDescription();
		}
		return cachedDescription;
	}

	/**
	 * Convenience method with no generic casts in the client code.
	 */
	public Trigger asTrigger() {
		return (Trigger) super.copyItem();
	}

	public void executeActions(OutputWriter outputWriter) throws IOException, CodeEditorException {
		for (TriggerAction eachAction : actions) {
			// Actions whose exact class has no ActionType are skipped and get no section. For the
			// rest, beginSection and endSection bracket executeAction, which subclasses may
			// override to replace the plain execute call.
			ActionType eachKnownType = ActionType.fromAction(eachAction);
			if (eachKnownType != null) {
				outputWriter.beginSection(eachKnownType.toString());
				executeAction(eachAction, outputWriter);
				outputWriter.endSection();
			}
		}
	}
	
	protected void executeAction(TriggerAction action, OutputWriter outputWriter) throws IOException, CodeEditorException {
		action.execute(outputWriter);
	}
	
	protected String getNoParametersLabel() {
		return "[" + Messages.getString("trigger.no.parameters.label") + "]";
	}

	@Override
	public ConfigItem copyItem() {
		return asTrigger();
	}
	
	@Override
	public Copyable copy() {
		return asTrigger();
	}
}
