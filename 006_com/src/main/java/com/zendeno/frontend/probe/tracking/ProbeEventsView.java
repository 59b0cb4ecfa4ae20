/*
 * Edits the entry, exit and exception scripts of a RunInterceptorScriptAction in three
 * EventPhasePanel sections. initComponents creates the shared LayoutSizes before the panels,
 * because each panel's constructor reads eventOptions and the host. loadFromModel builds a HookSet
 * from the host's method editor and gives each panel its script with the matching hooks. If there
 * is no method editor, it uses HookSet.EMPTY. applyChanges saves each panel back into the same
 * script objects, then calls the superclass.
 */
package com.zendeno.frontend.probe.tracking;

import com.welneria.framework.gui.LayoutSizes;
import com.zendeno.a.methodscript.HookSet;
import com.zendeno.action.RunInterceptorScriptAction;
import com.zendeno.frontend.ui.triggers.TriggerHost;
import com.zendeno.frontend.trigger.InterceptedMethodsEditor;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ProbeEventsView extends ActionPanel {
	private EventPhasePanel entryPanel;
	private EventPhasePanel exitPanel;
	private EventPhasePanel exceptionPanel;
	/**
	 * Package-visible so EventPhasePanel's constructor can read it; it must be assigned before any
	 * panel is built.
	 */
	LayoutSizes eventOptions;

	public ProbeEventsView(ActionEditor editor) {
		super(editor);
	}

	public void applyChanges() {
		RunInterceptorScriptAction model = getModel();
		entryPanel.saveScript(model.getScript().getEntryScript());
		exitPanel.saveScript(model.getScript().getExitScript());
		exceptionPanel.saveScript(model.getScript().getExceptionScript());
		super.applyChanges();
	}

	@Override
	protected void loadFromModel() {
		super.loadFromModel();

		HookSet hooks;
		TriggerHost host = getHost();
		InterceptedMethodsEditor selection = host.getMethodEditor();
		// Without a method editor there are no intercepted methods to describe, so the empty hook
		// set is used instead of calling HookSet.create.
		if (selection != null) {
			hooks = HookSet.create(selection.describeMethods(), false, host.getMethodList(), host.getMatchMode(), host.getFilterMode());
		}
		else {
			hooks = HookSet.EMPTY;
		}

		RunInterceptorScriptAction model = getModel();
		entryPanel.setScript(model.getScript().getEntryScript(), hooks.getEntry());
		exitPanel.setScript(model.getScript().getExitScript(), hooks.getExit());
		exceptionPanel.setScript(model.getScript().getExceptionScript(), hooks.getException());
	}

	private RunInterceptorScriptAction getModel() {
		return (RunInterceptorScriptAction)getAction();
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		eventOptions = new LayoutSizes(true, false);
		entryPanel = new EventPhasePanel(this, "On method entry:");
		exitPanel = new EventPhasePanel(this, "On method exit:");
		exceptionPanel = new EventPhasePanel(this, "On exception exit:");
	}

	@Override
	protected JComponent createContent() {
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[]"));
		panel.add(entryPanel);
		panel.add(exitPanel);
		panel.add(exceptionPanel);

		addComponent(panel);
		return panel;
	}

	/**
	 * Looked up through the editor on every call, so each caller gets whatever trigger host the
	 * editor's host holds at that moment.
	 */
	final TriggerHost getHost() {
		return getEditor().getHost().getTriggerHost();
	}
}
