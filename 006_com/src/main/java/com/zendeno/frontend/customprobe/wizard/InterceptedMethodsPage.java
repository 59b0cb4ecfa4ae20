/*
 * Wizard step that edits the list of intercepted methods for each method group, plus one
 * probe-wide flag for ignoring recursive calls. Group switching comes from MethodGroupPage:
 * loadGroup fills the method list editor from the selected group and saveGroup writes the editor's
 * items back, so the editor shows one group at a time. onInit sets the checkbox from the probe
 * definition and, when the editor has a trigger and the session is running, asks the session
 * controller for its class list. onPrepare stores the checkbox on the probe after the base class
 * has saved the current group.
 */
package com.zendeno.frontend.customprobe.wizard;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TitledSeparatorPanel;
import com.zendeno.probe.CustomProbe;
import com.zendeno.probe.MethodGroup;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.config.intercept.methods.MethodInterceptPanel;
import com.zendeno.frontend.probes.CustomProbeEditor;

import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class InterceptedMethodsPage extends MethodGroupPage {
	private static final String pageId = InterceptedMethodsPage.class.getName();

	/**
	 * One editor shared by all groups; loadGroup replaces its items and saveGroup reads them.
	 */
	private MethodInterceptPanel methodListEditor;

	private JCheckBox ignoreRecursiveCheckbox;

	public InterceptedMethodsPage(CustomProbeEditor editor) {
		super(editor, pageId);
	}

	@Override
	protected String getHeading() {
		return "Specify the intercepted methods";
	}

	@Override
	public String createTitleLabel() {
		return "Specify methods";
	}

	@Override
	public void onInit() {
		super.onInit();
		CustomProbeEditor editor = getProbeEditor();
		// The class list is requested only when the editor has a trigger and the session
		// controller reports it is running; otherwise nothing is fetched.
		if (editor.hasTrigger()) {
			ProfilingSessionController profilingSessionController = editor.getSession().getSessionControl();
			if (profilingSessionController.isRunning()) {
				profilingSessionController.requestClassList();
			}
		}
		CustomProbe customProbe = getProbeDefinition();
		// With no probe definition the method list is cleared; with one, super.onInit has already
		// loaded the selected group's methods through switchGroup, so only the checkbox is set
		// here.
		if (customProbe == null) {
			methodListEditor.setItems(Collections.emptyList());
			ignoreRecursiveCheckbox.setSelected(false);
		} else {
			ignoreRecursiveCheckbox.setSelected(customProbe.isIgnoreRecursiveCalls());
		}
	}

	@Override
	protected void loadGroup(MethodGroup methodGroup) {
		methodListEditor.setItems(methodGroup.getMethods());
	}

	@Override
	protected void onPrepare() {
		super.onPrepare();
		// The flag belongs to the probe, not to a group, so it is written once on each prepare
		// whichever group is selected; this needs a probe definition.
		getProbeDefinition().setIgnoreRecursiveCalls(ignoreRecursiveCheckbox.isSelected());
	}

	@Override
	protected void saveGroup(MethodGroup methodGroup) {
		methodGroup.setMethods(methodListEditor.getItems());
	}

	@Override
	protected void initialize() {
		super.initialize();
		CustomProbeEditor editor = getProbeEditor();
		methodListEditor = new MethodInterceptPanel(editor);

		ignoreRecursiveCheckbox = new JCheckBox("Ignore recursive calls");
	}

	@Override
	protected JPanel createContent() {
		JPanel res = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[][grow][]0[]unrel[][]"));

		res.add(new WrappingTextLabel(
				"Please enter the intercepted methods for each configured method group."), "growx");

		res.add(new JLabel("Method group:"), "split");
		res.add(getMethodGroupSelector(), "growx");
		res.add(methodListEditor, "newline, grow");

		res.add(ignoreRecursiveCheckbox);
		// The gap of one check box width lines the note up with the checkbox's text.
		res.add(SwingUtils.useSmallerFont(new JLabel("This setting applies to all method groups")), "gapleft "
				+ SwingUtils.CHECK_BOX_WIDTH);

		res.add(new TitledSeparatorPanel("Quick Help"), "growx");
		res.add(new DetailLabel("For the selected methods, the interception scripts that are configured "
				+ "in the next step will by called. "
				+ "<p>The methods configured in a single method group <b>must all have the same signature</b>."), "growx");

		return res;
	}
}
