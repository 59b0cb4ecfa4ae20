/*
 * Writes its settings under a new child named by path only when isEnabled() is false or expanded
 * mode is on.
 */
package com.zendeno.settings;

import org.jdom2.Element;

public abstract class ConditionalSettings extends AbstractPathSettings {

	protected abstract boolean isEnabled();

	public void writeChild(Element element, String path) {
		if (!isEnabled() || isExpandedMode()) {
			Element childElement = new Element(path);
			writeSettings(childElement);
			element.addContent(childElement);
		}
	}
}
