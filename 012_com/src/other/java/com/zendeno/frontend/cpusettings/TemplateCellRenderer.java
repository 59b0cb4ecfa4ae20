/*
 * List cell renderer that gives each session settings entry an icon: the system template icon when
 * AppServices' template collection contains the value, otherwise the custom icon. Both icons are
 * loaded once into static fields and shared by every renderer.
 */
package com.zendeno.frontend.cpusettings;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.sessions.AppServices;
import com.zendeno.frontend.classpath.SessionInfoSettings;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class TemplateCellRenderer extends DefaultListCellRenderer {

	public static final Icon systemTemplateIcon = FrontendUtil.loadImage("system_template_16.png");
		
	public static final Icon customTemplateIcon = FrontendUtil.loadImage("custom_template_16.png");
	
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, 
			boolean cellHasFocus) {
		
		// The base call sets text, colours and focus border; after it only the icon is replaced.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		
		if (value instanceof SessionInfoSettings) {
			SessionInfoSettings settings = (SessionInfoSettings)value;
			// Values missing from the templates collection get the custom icon, and so does any
			// value that is not a SessionInfoSettings.
			if (AppServices.getInstance().getTemplates().contains(settings)) {
				setIcon(systemTemplateIcon);
			} else {
				setIcon(customTemplateIcon);
			}
		} else {
			setIcon(customTemplateIcon);
		}

		// Returns this one renderer component, so every cell reuses it with freshly set state.
		return this;
	}
		
	
}
