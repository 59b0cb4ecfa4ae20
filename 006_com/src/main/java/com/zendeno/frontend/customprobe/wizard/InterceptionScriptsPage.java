/*
 * Wizard step for the entry, exit and exception scripts of each method group, shown through three
 * InterceptionScriptEditor panels. Group switching through MethodGroupPage calls loadGroup, which
 * builds hook descriptions from the group's method signature and loads each script with its hooks,
 * and saveGroup, which writes the three scripts back. activate re-runs switchGroup each time the
 * page is shown, saving the group loaded before and reloading the selected one. validateStep
 * rejects any checked script that is blank.
 */
package com.zendeno.frontend.customprobe.wizard;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.LayoutSizes;
import com.welneria.framework.gui.TitledSeparatorPanel;
import com.zendeno.probe.MethodGroup;
import com.zendeno.a.methodscript.HookSet;
import com.zendeno.a.methodscript.MethodList;
import com.zendeno.a.methodscript.MethodScripts;
import com.zendeno.frontend.probes.CustomProbeEditor;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class InterceptionScriptsPage extends MethodGroupPage {
	public static final String pageId = InterceptionScriptsPage.class.getName();

	private InterceptionScriptEditor entryScriptEditor;
	private InterceptionScriptEditor exitScriptEditor;
	private InterceptionScriptEditor exceptionScriptEditor;

	/**
	 * Package-visible so each InterceptionScriptEditor constructor can pass it to its super call.
	 */
	LayoutSizes scriptOptions;

	public InterceptionScriptsPage(CustomProbeEditor editor) {
		super(editor, pageId);
	}

	@Override
	protected String getHeading() {
		return "Define the method interception scripts";
	}

	@Override
	public String createTitleLabel() {
		return "Interception scripts";
	}

	@Override
	public void activate() {
		super.activate();
		switchGroup();
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Must be created before the editors, because their constructors read it from this page.
		scriptOptions = new LayoutSizes(true, false);
		entryScriptEditor = new InterceptionScriptEditor(this, "On method entry:", "entry");
		exitScriptEditor = new InterceptionScriptEditor(this, "On method exit:", "exit");
		exceptionScriptEditor = new InterceptionScriptEditor(this, "On exception exit:", "exception");
	}

	@Override
	protected void loadGroup(MethodGroup methodGroup) {
		// The probe editor's listeners are detached from the group while its scripts are loaded;
		// saveGroup attaches them again before saving.
		methodGroup.removeListeners(getProbeEditor());
		CustomProbeEditor editor = getProbeEditor();
		// Hooks come from the signature computed over the group's whole method list, not from a
		// single method.
		HookSet commonHooks = HookSet
				.create(MethodList.commonSignature(methodGroup.getMethods()), true, editor.getProbes(), editor.getEnumSetting(), editor.getSettingsHolder());
		MethodScripts methodScripts = methodGroup.getSettings();
		entryScriptEditor.load(methodScripts.getEnterScript(), commonHooks.getEntry());
		exitScriptEditor.load(methodScripts.getExitScript(), commonHooks.getExit());
		exceptionScriptEditor.load(methodScripts.getExceptionScript(), commonHooks.getException());
	}

	@Override
	protected void saveGroup(MethodGroup methodGroup) {
		// A script that is blank after trimming is saved with its checkbox cleared, e.g. text of
		// only spaces is stored as disabled instead of enabled and empty.
		disableIfEmpty(entryScriptEditor);
		disableIfEmpty(exitScriptEditor);
		disableIfEmpty(exceptionScriptEditor);
		methodGroup.addListeners(getProbeEditor());
		MethodScripts methodScripts = methodGroup.getSettings();
		entryScriptEditor.save(methodScripts.getEnterScript());
		exitScriptEditor.save(methodScripts.getExitScript());
		exceptionScriptEditor.save(methodScripts.getExceptionScript());
	}

	private void disableIfEmpty(InterceptionScriptEditor editor) {
		if (editor.getText().trim().isEmpty()) {
			editor.getCheckBox().setSelected(false);
		}
	}

	@Override
	public boolean validateStep() {
		// Checks short-circuit in order, so only the first blank checked script is reported:
		// entry, then exit, then exception.
		return super.validateStep() && validateScript(pageId, entryScriptEditor, "the method entry script")
				&& validateScript(pageId, exitScriptEditor, "the method exit script")
				&& validateScript(pageId, exceptionScriptEditor, "the exception exit script");
	}

	@Override
	protected JPanel createContent() {
		JPanel res = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[]unrel[][][]push[][]"));

		res.add(new WrappingTextLabel(
				"Please enter the method interception scripts that publish data about events, control objects and payloads."
						+ "The scripts are defined separately for each configured method group."),
				"spanx, growx");

		res.add(new JLabel("Method group:"), "split");
		res.add(getMethodGroupSelector(), "growx");
		res.add(entryScriptEditor, "newline, growx");
		res.add(exitScriptEditor, "growx");
		res.add(exceptionScriptEditor, "growx");

		res.add(new TitledSeparatorPanel("Quick Help"), "spanx, growx");

		res.add(new DetailLabel(
				"The current object (<tt>null</tt> for static methods) as well as method parameters "
						+ "that correspond to the single signature in each method group are passed to the scripts."
						+ "<p>There is code completion for all classes that are found in the class path "
						+ "that has been configured for this session."),
				"spanx, growx");

		return res;
	}
}
