/*
 * Keeps an ordered list of triggers and writes each one as a child element named by the trigger's
 * getName. Reading maps child element names back to trigger kinds through TriggerKind.
 */
package com.zendeno.trigger;

import com.zendeno.config.ConfigContainer;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

/**
 * A collection of triggers.
 * 
 */
public abstract class TriggerContainer extends ConfigContainer {
	private List<Trigger> triggers = new ArrayList<Trigger>();

	protected TriggerContainer() {
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}

	public void setTriggers(List<Trigger> triggers) {
		this.triggers = triggers;
	}

	@Override
	public void writeToElement(Element element) {
		super.writeToElement(element);
		for (Trigger eachTrigger : triggers) {
			Element child = new Element(eachTrigger.getName());
			eachTrigger.writeToElement(child);
			element.addContent(child);
		}
	}

	@Override
	public void readFromElement(Element element) {
		super.readFromElement(element);
		// Existing triggers are discarded first. Children whose names TriggerKind does not
		// recognize are skipped, so those elements are not written again.
		triggers.clear();
		for (Element child : element.getChildren()) {
			TriggerKind kind = TriggerKind.fromLabel(child.getName());
			if (kind != null) {
				Trigger newTrigger = kind.createTrigger();
				newTrigger.readFromElement(child);
				triggers.add(newTrigger);
			}
		}
	}

	@Override
	protected boolean isDefaultState() {
		// Only an empty trigger list counts as default here; subclasses add their own settings to
		// this check.
		return triggers.isEmpty();
	}
}
