package com.A.B.C.jdk;

import com.sylanex.settings.SettingsModel;
import com.zaldevex.editor.model.JdkInfo;
import com.zaldevex.editor.model.JdkRegistry;
import com.zaldevex.editor.model.RuntimeType;
import com.zaldevex.editor.model.ValueSelector;
import com.welneria.framework.gui.MultiLineLabel;

import java.awt.Window;

import javax.swing.JLabel;

/**
 * Extends the JDK selection panel to choose between a configured JDK
 * and the runtime JRE.
 * 
 * @param <J>	the JDK info type
 **/
public class JreSelectorPanel<J extends JdkInfo> extends JdkSelectorPanel<J, RuntimeType>
{
	/**
	 * @param window		the window
	 * @param configStore	the JDKs configuration
	 * @param target		the ValueSelector property controlling the panel
	 * @param listener		notified when the selection changes
	 * @param runtimeNote	the note explaining the JRE restrictions
	 * @param projectName	the project name
	 */
	public JreSelectorPanel(Window window, JdkRegistry<J> configStore, ValueSelector<RuntimeType> target, SettingsModel listener, 
			String runtimeNote, String projectName)
	{
		// Initialization is delayed so _runtimeNote is set before addCustomComponents reads it.
		super(window, configStore, target, listener, projectName, false);
		_runtimeNote = runtimeNote;
	
		initialize();
	}
	
	protected Class<RuntimeType> getEnumClass()
	{
		return RuntimeType.class;
	}
	
	protected String getRowConstraints()
	{
		// The text row, a paragraph gap, then the JRE option row outside the grid. The base class
		// appends the JDK row.
		return "[]para[nogrid]";
	}
	
	protected void addCustomComponents()
	{
		add(new MultiLineLabel("The runtime libraries of the configured JDK will be used for code completion "
				+ "and script compilation." + _runtimeNote), "spanx, growx");
	    // Only the JRE button is placed here; the base class places the JDK button.
	    add(getEnumSelector().getButton(RuntimeType.RUNTIME_JRE));
	    add(new JLabel("(reduced code completion functionality)"));
	}
	
	protected RuntimeType getDefaultValue()
	{
		// The JDK chooser is enabled only while this value is selected.
		return RuntimeType.JDK;
	}

	private String					_runtimeNote;
}
