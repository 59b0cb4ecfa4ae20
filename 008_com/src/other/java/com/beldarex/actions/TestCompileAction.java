/*
 * Toolbar and menu action that runs the code editor's testCompile; besides a name, tooltip and
 * small icon, it stores a large icon and a two-part toolbar text.
 */
package com.beldarex.actions;

import com.studio.scripting.IconLoader;
import com.beldarex.ui.actions.EditorAction;
import com.zaldevex.editor.CodeEditor2;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class TestCompileAction extends EditorAction<CodeEditor2> {

	/**
	 * Both icons are loaded once when the class initializes and are shared by every instance.
	 */
	private final static Icon testCompileSmallIcon = IconLoader.getIcon("script_test_16.png");
	private final static Icon testCompileLargeIcon = IconLoader.getIcon("script_test_24.png");
	
	public TestCompileAction(CodeEditor2 target) {
		super(target);
		
		putValue(NAME, "Test Compile");
		putValue(SHORT_DESCRIPTION, "Test compile the current script");
		putValue(SMALL_ICON, testCompileSmallIcon);
		// These string keys are not Swing Action constants, so only code that looks them up by
		// exactly these names uses the values.
		putValue("largeIcon", testCompileLargeIcon);
		putValue("toolbarText", new String[] { "Test", "Compile" });
	}

	@Override
	protected String getActionName() {
		return "Test Compile";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().testCompile();
	}

}
