package com.welneria.b.b.javadoc;

import com.welneria.b.b.settings.JavadocConfig;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.BaseComboBox;
import com.welneria.framework.gui.hyperlink.ListLabelRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

/**
 * Displays available JDKs in the user's project and allows
 * to select one
 */
public class JdkComboBox<C extends JavadocConfig> extends BaseComboBox<Object> {
	/**
	 * Object instance selected if no JDK is chosen in the combo box.
	 */
	private static final Object SELECT_ONE_PLACEHOLDER = new Object();
	/** Color for the home directory shown after a JDK name */
	public static final Color NOT_CONFIGURED_COLOR = new Color(128, 128, 128);

	/** The JDKs */
	private SettingsHolder<C> jdkList;
	
	public JdkComboBox(SettingsHolder<C> _jdkList) {
		jdkList=_jdkList;
		setRenderer(new JdkComboRenderer());
	}
	
	/**
	 * Loads the given combo with available Jdks.
	 * @param defaultKey Name of the JDK to select
	 * @param defaultValue Home directory of the JDK to select
	 */
	public void refresh(String defaultKey, String defaultValue) {
		// A new model is built on each refresh. The placeholder is always the first element.
		DefaultComboBoxModel newModel=new DefaultComboBoxModel();
		newModel.addElement(SELECT_ONE_PLACEHOLDER);
		for (JavadocConfig config: jdkList.getProjectSettings().getProjects()) {
			newModel.addElement(config);
		}
		JavadocConfig defaultConfig=findJdk(defaultKey, defaultValue);
		if (defaultConfig==null) {
			// An unknown non-empty name is kept as a String entry, so the selection survives and
			// is shown as not configured. defaultKey must not be null.
			if (defaultKey.length()>0) {
				newModel.addElement(defaultKey);
				newModel.setSelectedItem(defaultKey);
			} else {
				newModel.setSelectedItem(SELECT_ONE_PLACEHOLDER);
			}
		} else {
			newModel.setSelectedItem(defaultConfig);
		}
		setModel(newModel);
	}
	
	/** Finds a jdk with the given home directory, or else with the given name, among available Jdks */
	private C findJdk(String key, String defaultValue) {
		List<C> jdks=jdkList.getProjectSettings().getProjects();
		for (C config: jdks) {
			if (config.getTitle().equals(defaultValue)) {
				return config;
			}
		}
		for (C config: jdks) {
			if (config.getName().equals(key)) {
				return config;
			}
		}
		return null;
	}

	/** Gets the selected JDK's config, or null if none */
	public C getSelectedJdk() {
		Object sel = getSelectedItem();
		if (sel instanceof JavadocConfig) {
			// The cast is unchecked. The model holds only configs taken from the settings holder.
			return (C) sel;
		}
		return null;
	}
	
	/** Gets the name of the selected JDK, or the empty string if none */
	public String getSelectedName() {
		Object sel = getSelectedItem();
		if (sel instanceof String) {
			return (String) sel;
		}
		if (sel instanceof JavadocConfig) {
			return ((JavadocConfig)sel).getName();
		}
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Gets the home directory for the selected JDK, or the empty string if none.
	 */
	public String getSelectedHome() {
		Object sel = getSelectedItem();
		if (sel instanceof JavadocConfig) {
			return ((JavadocConfig)sel).getTitle();
		}
		return ""; //$NON-NLS-1$
	}
	
	/**
	 * Formats JavadocConfig objects as "name [JDK home]".
	 * Formats Strings as "name [not configured]".
	 * Formats the placeholder as "[select one]".
	 */
	private static class JdkComboRenderer extends ListLabelRenderer
	{

		@Override
		protected void customize( StyledLabelBuilder b, JList list,
								  Object value, int index,
								  boolean isSelected, boolean cellHasFocus )
		{
			if (value instanceof String) {
				// Unconfigured names use the invalid theme color.
				Color color=colorIfEnabled( ThemeColors.INVALID);
				b.add((String)value, color);
				b.add(" ["+Messages.getString("not.configured.label")+"]", color); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (value instanceof JavadocConfig) {
				JavadocConfig config=(JavadocConfig) value;
				b.add(config.getName());
				Color color=colorIfEnabled(NOT_CONFIGURED_COLOR);
				b.add(" [", color); //$NON-NLS-1$
				// getUrl() is the home directory, matching the JAVA_HOME column.
				b.add(config.getUrl(), color);
				b.add("]", color); //$NON-NLS-1$
			} else if (value==SELECT_ONE_PLACEHOLDER) {
				b.add("["+Messages.getString("select.one.label")+"]"); //$NON-NLS-1$
			}
		}
	}
}
