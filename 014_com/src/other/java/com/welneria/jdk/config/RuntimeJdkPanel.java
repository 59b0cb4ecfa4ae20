/*
 * JDK panel for RuntimeMode: it adds an explanatory text that ends with the caller's note, plus
 * the RUNTIME_JRE option, and enables the JDK combo only for the JDK mode. It passes false to the
 * superclass so note is set before buildUi calls addContent.
 */
package com.welneria.jdk.config;

import com.welneria.editor.javacode.model.ClassPathBuilder;
import com.welneria.editor.javacode.model.EnumSelection;
import com.welneria.editor.javacode.model.EnvironmentProvider;
import com.welneria.editor.javacode.model.RuntimeMode;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.util.ModifiedListener;

import java.awt.Window;

public class RuntimeJdkPanel<C extends ClassPathBuilder>
	extends AbstractJdkPanel
{
	private String	note;

	public RuntimeJdkPanel(Window owner, EnvironmentProvider<C> jdkProvider, EnumSelection<RuntimeMode> selection,
		ModifiedListener listener, String note, String label)
	{
		super(owner, jdkProvider, selection, listener, label, false);
		this.note = note;
		// Called only after note is assigned, because addContent reads it.
		buildUi();
	}

	@Override
	protected Class<RuntimeMode> getEnumClass()
	{
		return RuntimeMode.class;
	}

	@Override
	protected String getRowConstraints()
	{
		// Rows for the text, a paragraph gap, and the runtime option; the superclass appends the
		// row for the JDK option.
		return "[]para[nogrid]";
	}

	@Override
	protected void addContent()
	{
		add(
			new PlainTextArea(
				"The runtime libraries of the configured JDK will be used for code completion and script compilation."
					+ note),
			"spanx, growx");
		getSelectionCombo().addTo(this, RuntimeMode.RUNTIME_JRE, "spanx|");
	}

	protected RuntimeMode getJdkSelection()
	{
		return RuntimeMode.JDK;
	}

	@Override
	protected RuntimeMode getDefaultSelection()
	{
		// Delegates to getJdkSelection, so a subclass changes the mode that enables the JDK combo
		// by overriding that method.
		return getJdkSelection();
	}
}
