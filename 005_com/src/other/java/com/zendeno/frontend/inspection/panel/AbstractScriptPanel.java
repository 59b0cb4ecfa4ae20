/*
 * Base for inspections driven by a user script. Subclasses supply the label text, the empty-script
 * message, the target ScriptMethod and the script type, while this class manages a
 * ScriptEditorWrapper for the text. The editor built in initComponents refuses to open during a
 * snapshot session, and any edit calls showProgress. canRun rejects a blank script with a warning
 * and otherwise requires both refreshDisplay and the base checks to pass. refresh clears the text
 * whenever the subclass reports a different target.
 */
package com.zendeno.frontend.inspection.panel;

import com.welneria.framework.listener.ModifiedListener;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.scripteditor.ScriptEditorWrapper;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.InspectionsTab;
import com.zendeno.frontend.inspection.type.InspectionType;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.PreformattedEntry;
import com.zendeno.classpath.ScriptMethod;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class AbstractScriptPanel extends InspectionBase
{
	private ScriptEditorWrapper scriptField;

	public AbstractScriptPanel(InspectionType type, InspectionsTab view)
	{
		super(type, view);
	}

	/**
	 * Text used as the configuration label (with a colon appended) and as the entry label.
	 */
	public abstract String buildPanel();
	/**
	 * Text used in the warning that canRun shows when the script is blank.
	 */
	public abstract String createDescriptionPanel();

	/**
	 * Target compared on every refresh; a target that differs from the stored one clears the
	 * script text.
	 */
	protected abstract ScriptMethod createStatusPanel();

	/**
	 * Passed to the PreformattedEntry together with the script text.
	 */
	protected abstract String getScriptType();

	protected ScriptEditorWrapper getScriptField()
	{
		return scriptField;
	}

	@Override
	protected void initComponents()
	{
		super.initComponents();
		// The session configuration is supplied through a lambda and read from the project context
		// each time it is called, while the frontend context is resolved once here and is null
		// when there is no view.
		scriptField = new ScriptEditorWrapper(() -> ((FrontendContext)getProject().getContext()).getSessionConf(), getFrontendContext())
		{
			@Override
			public boolean canOpenEditor()
			{
				// scripts cannot be evaluated against a snapshot
				if(((FrontendContext)AbstractScriptPanel.this.getProject().getContext()).getSessionState().isSnapshot())
				{
					// Shows the warning and then falls through to return false, so the editor
					// stays closed; only non-snapshot sessions reach the superclass check.
					DialogUtil.showMessage(AbstractScriptPanel.this.scriptField, InspectionBase.DIALOG_TITLE, HeapWalkerMessages.getString("inspection.not.supported.for.snapshots.message"), JOptionPane.WARNING_MESSAGE);
				}
				else
				{
					return super.canOpenEditor();

				}
				return false;
			}
		};
		scriptField.addModifiedListener((ModifiedListener) () -> getView().showProgress());
	}

	private FrontendContext getFrontendContext()
	{
		InspectionsTab view = getView();
		return view != null ? (FrontendContext) view.getHeapWalker().getFrame().getContext() : null;
	}

	@Override
	protected void addConfiguration(JPanel panel)
	{
		// Both the label and the editor grow horizontally.
		panel.add(new JLabel(buildPanel() + ":"), "growx");
		panel.add(scriptField, "growx");
	}

	@Override
	public void addEntries(List<InspectionEntry> entries)
	{
		entries.add(new PreformattedEntry(buildPanel(), "script", scriptField.getText(), getScriptType()));
	}

	@Override
	protected boolean canRun()
	{
		// A whitespace-only script counts as empty: focus moves to the editor, a warning built
		// from createDescriptionPanel is shown, and the run is refused.
		if(scriptField.getText().trim().isEmpty())
		{
			scriptField.getTextComponent().requestFocus();
			DialogUtil.showMessage(getView(), createDescriptionPanel(), null, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		// refreshDisplay is evaluated first, and a false result short-circuits the base check.
		return scriptField.refreshDisplay() && super.canRun();
	}

	@Override
	public void refresh()
	{
		super.refresh();

		ScriptMethod target = createStatusPanel();
		// For example, when a subclass returns a target not equal to the stored one, the text is
		// cleared before the new target is set, while an equal target keeps the script. Because
		// equals is called on the new target, createStatusPanel must not return null.
		if(!target.equals(scriptField.getTarget()))
		{
			scriptField.setText("");
		}
		scriptField.setTarget(target);
	}

	public String getScript()
	{
		return scriptField.getText();
	}
}
