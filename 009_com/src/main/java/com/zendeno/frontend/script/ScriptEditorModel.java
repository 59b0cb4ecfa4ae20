/*
 * Keeps the script text between editor sessions and runs the editor dialog on demand. showDialog
 * creates the dialog once and reuses it. It loads the selection, text, and empty-text settings
 * into the dialog, waits for the modal display, and on OK copies the edited text back. The return
 * value tells callers whether the text differs from the baseline set by setText or
 * setOriginalText.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.api.EnvironmentProvider;
import com.welneria.codeeditor.api.JdkSettings;
import com.welneria.framework.gui.AppFrame;
import com.zendeno.model.ProfileConnection;
import com.zendeno.profiling.options.SessionJdkMode;
import com.zendeno.script.MethodTarget;
import com.zendeno.model.settings.ScriptEnvironment;

import java.awt.Window;
import java.util.Objects;

import javax.swing.JComponent;

public abstract class ScriptEditorModel<T extends ScriptEditorDialog> {
	private EnvironmentProvider<ScriptEnvironment> document;
	private JdkSettings<SessionJdkMode> editorModel;
	private ProfileConnection classPathSource;
	private JComponent parentComponent;
	private MethodTarget selection;
	private T dialog;

	/**
	 * Passed to the dialog as requireScripts. With false, the dialog refuses OK on empty text.
	 */
	private boolean applied = true;
	private String text = "";
	/**
	 * The baseline that applyDialog compares against. applyDialog itself never updates it. For
	 * example, after setText("a") and an OK with "b", a later OK with "b" still reports a change
	 * until setText is called again.
	 */
	private String originalText = "";
	/**
	 * Passed to the dialog as the warning for empty text. When null, the dialog falls back to its
	 * default message.
	 */
	private String name = null;

	public ScriptEditorModel(EnvironmentProvider<ScriptEnvironment> document, JdkSettings<SessionJdkMode> editorModel, ProfileConnection classPathSource, JComponent parent) {
		this.document = document;
		this.editorModel = editorModel;
		this.classPathSource = classPathSource;
		this.parentComponent = parent;
	}

	protected abstract T createDialog(Window parentWindow, EnvironmentProvider<ScriptEnvironment> document, JdkSettings<SessionJdkMode> editorModel,
			ProfileConnection classPathSource);

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		this.originalText = text;
	}

	/**
	 * Sets the text that the edited text is compared with to detect a change, without changing the current text.
	 */
	public void setOriginalText(String originalText) {
		this.originalText = originalText;
	}

	public MethodTarget getSelection() {
		return selection;
	}

	public void setSelection(MethodTarget selection) {
		this.selection = selection;
	}

	public void setApplied(boolean applied) {
		this.applied = applied;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ProfileConnection getClassPathSource() {
		return classPathSource;
	}

	public T getDialog() {
		return dialog;
	}

	/**
	 * @return True, if the text of the script was changed.
	 */
	public boolean show() {
		return showDialog(true);
	}

	public boolean showDialog(boolean editable) {
		if (dialog == null) {
			// The owner is whatever window is active at first display. Later displays reuse this
			// dialog and its owner.
			dialog = createDialog(AppFrame.getActiveWindow(), document, editorModel, classPathSource);
		}

		initDialog(dialog);

		dialog.setScriptEditable(editable);
		// Setting the dialog visible blocks until it closes. That is why isCanceled can be read
		// right after.
		dialog.setVisible(true);

		// Don't show modified info, if OK was not pressed
		if (!dialog.isCanceled()) {
			return applyDialog(dialog);
		}
		return false;
	}

	protected void initDialog(T dialog) {
		// The selection is set before the text. When the selection differs, the dialog passes it
		// to ScriptTextPane.setSelection, which clears the text. Setting the text afterwards keeps
		// it from being wiped.
		dialog.setSelection(selection);
		dialog.refresh();
		dialog.setEditorText(text);
		dialog.setRequireScripts(applied);
		dialog.setEmptyMessage(name);
	}

	protected boolean applyDialog(T dialog) {
		// Compares against the baseline rather than the current text. Objects.equals lets a null
		// baseline compare without an exception.
		boolean changed = !Objects.equals(originalText, dialog.getEditorText());
		text = dialog.getEditorText();
		return changed;
	}
}
