/*
 * Writes this settings object under a new child element named tagName, but returns without writing
 * when isActive() is true, unless defaults are being written.
 */
package com.zendeno.config;

import org.jdom2.Element;

public abstract class ConditionalSettings extends PathListSettings
{
	protected abstract boolean isActive();

	public void saveChild(Element parentElement, String tagName)
	{
		if (this.isActive() && !isWritingDefaults())
		{
			return;
		}

		Element settingsElement = new Element(tagName);
		this.writeXml(settingsElement);
		parentElement.addContent(settingsElement);
	}
}
