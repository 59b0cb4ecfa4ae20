/*
 * Combo box of mixed item types: the SELECT_ONE sentinel, each configured JDK object, and a plain
 * String for a name with no configured JDK. setJdk rebuilds the whole model from the provider's
 * environment on each call. The getters and the renderer dispatch on the item's type.
 */
package com.welneria.jdk.config;

import com.welneria.editor.javacode.model.ClassPathBuilder;
import com.welneria.editor.javacode.model.EnvironmentProvider;
import com.welneria.framework.gui.ComboBoxWithoutMinWidth;
import com.welneria.framework.gui.renderer.StyledCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

public class JdkComboBox<C extends ClassPathBuilder>
	extends ComboBoxWithoutMinWidth<Object>
{
	// placeholder entry shown when no JDK is selected
	private static final Object	SELECT_ONE		= new Object();
	public static final Color	PATH_COLOR		= new Color(0x80, 0x80, 0x80);
	public static final Color	ERROR_COLOR		= new Color(0xFF, 0x00, 0x00);

	private EnvironmentProvider<C>	jdkProvider;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public JdkComboBox(EnvironmentProvider<C> jdkProvider)
	{
		this.jdkProvider = jdkProvider;
		setRenderer(new JdkRenderer());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setJdk(String name, String path)
	{
		// A fresh model on each call means the list always mirrors the environment's current JDKs;
		// setModel then replaces the old one.
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
		model.addElement(SELECT_ONE);
		for (C jdk : jdkProvider.getEnvironment().getJdks())
			model.addElement(jdk);
		// A null match with name "JDK 11" gives [Select one, configured JDKs, "JDK 11"] with the
		// string selected and drawn in the error color; an empty name selects the placeholder.
		ClassPathBuilder match = findJdk(name, path);
		if (match == null)
		{
			if (name.length() > 0)
			{
				model.addElement(name);
				model.setSelectedItem(name);
			}
			else
				model.setSelectedItem(SELECT_ONE);
		}
		else
			model.setSelectedItem(match);
		setModel(model);
	}

	/**
	 * Home wins over name: a JDK renamed in the dialog is still found by its unchanged home, and a
	 * name is only used when no home matches.
	 */
	private C findJdk(String name, String path)
	{
		List<C> jdks = jdkProvider.getEnvironment().getJdks();
		for (C jdk : jdks)
		{
			if (jdk.getJdkHome().equals(path))
				return jdk;
		}
		for (C jdk : jdks)
		{
			if (jdk.getName().equals(name))
				return jdk;
		}
		return null;
	}

	public C getSelectedJdk()
	{
		Object selection = getSelectedItem();
		if (selection instanceof ClassPathBuilder)
			return (C)selection;
		return null;
	}

	/**
	 * The name is returned for both a configured JDK and an unconfigured name string; the
	 * placeholder yields an empty string.
	 */
	public String getSelectedName()
	{
		Object selection = getSelectedItem();
		if (selection instanceof String)
			return (String)selection;
		else if (selection instanceof ClassPathBuilder)
			return ((ClassPathBuilder)selection).getName();
		return "";
	}

	public String getSelectedHome()
	{
		Object selection = getSelectedItem();
		if (selection instanceof ClassPathBuilder)
			return ((ClassPathBuilder)selection).getJdkHome();
		// An empty string, not null, for the placeholder or an unconfigured name, so callers can
		// call equals on it.
		return "";
	}

	private class JdkRenderer
		extends StyledCellRenderer
	{
		@Override
		protected void buildLabel(StyledLabelBuilder b, JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
		{
			if (value instanceof String)
			{
				final Color color = tint(ERROR_COLOR);
				b.add((String)value, color);
				b.add(" [not configured]", color);
			}
			else if (value instanceof ClassPathBuilder)
			{
				C jdk = (C)value;
				b.add(jdk.getName());
				final Color color = tint(PATH_COLOR);
				b.add(" [", color);
				b.add(jdk.getHome(), color);
				b.add("]", color);
			}
			else if (value == SELECT_ONE)
				b.add("[Select one]");
		}
	}
}
