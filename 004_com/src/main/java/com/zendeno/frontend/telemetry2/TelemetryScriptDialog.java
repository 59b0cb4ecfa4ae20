/*
 * Script item panel whose item dialogs are TelemetryLineDialog instances. populate and apply cast
 * to that type and go through populateLine and applyLine. Those methods move scriptText into and
 * out of the dialog's caption field, together with the validator and the inherited item fields.
 * updateTelemetry loads a TelemetryScript's line name and script into the panel and validates the
 * item. On success it writes both back and tells the listener when the name changed.
 */
package com.zendeno.frontend.telemetry2;

import com.welneria.bundle.runtime.jdk.JdkManager;
import com.welneria.bundle.runtime.jdk.JdkSelection;
import com.welneria.framework.util.ModificationListener;
import com.zendeno.backend.ClassPathProvider;
import com.zendeno.backend.JdkSupport;
import com.zendeno.backend.items.TelemetryLine;
import com.zendeno.backend.jdk.JdkType;
import com.zendeno.backend.jre.JreConfigItem;
import com.zendeno.backend.telemetry.TelemetryScript;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.editors.scripts.JreItemDialog;
import com.zendeno.frontend.settings.editors.scripts.JreItemPanel;

import java.awt.Window;
import java.util.Objects;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class TelemetryScriptDialog extends JreItemPanel {

	/**
	 * Starts as an empty string; populateLine puts it into the line dialog's caption field, and
	 * applyLine reads it back from there.
	 */
	private String scriptText = "";
	private NameValidator nameValidator;

	public static TelemetryScriptDialog createDialog(MainWindow frame, JComponent focusComponent) {
		JdkSupport jdkSupport = new JdkSupport(frame);
		// One JdkSupport instance serves as JDK manager, JDK selection and class path provider.
		return new TelemetryScriptDialog(jdkSupport, jdkSupport, jdkSupport, focusComponent);
	}

	public TelemetryScriptDialog(JdkManager jdkProvider, JdkSelection jdkSelection,
			ClassPathProvider classPathProvider, JComponent focusComponent) {
		super(jdkProvider, jdkSelection, classPathProvider, focusComponent);
		// Empty items are refused, and the telemetry-specific alert text is used for them.
		setAllowEmpty(false);
		setEmptyMessage(FrontendMessages.getMessage("telemetry.script.empty.alert"));
	}

	protected TelemetryLineDialog createLineDialog(Window owner, JdkManager<JreConfigItem> jdkManager,
			JdkSelection<JdkType> jdkSelection, ClassPathProvider classPathProvider) {
		return new TelemetryLineDialog(owner, jdkManager, jdkSelection, classPathProvider);
	}

	public String getScriptText() {
		return scriptText;
	}

	public void setScriptText(String scriptText) {
		this.scriptText = scriptText;
	}

	public void setNameValidator(NameValidator nameValidator) {
		this.nameValidator = nameValidator;
	}

	protected void populateLine(TelemetryLineDialog lineDialog) {
		super.populate(lineDialog);
		lineDialog.setLineName(scriptText);
		lineDialog.setNameValidator(nameValidator);
	}

	protected boolean applyLine(TelemetryLineDialog lineDialog) {
		String newScriptText = lineDialog.getLineName();
		// The change check runs before scriptText is overwritten; Objects.equals also covers a
		// null on either side.
		final boolean changed = !Objects.equals(scriptText, newScriptText);
		scriptText = newScriptText;
		// super.apply is on the left of ||, so it always runs; the result is true if the inherited
		// fields or the caption changed.
		return super.apply(lineDialog) || changed;
	}

	/**
	 * Returns null when validateItem fails, so callers must check before using the script.
	 */
	public TelemetryScript createTelemetry(NameValidator nameValidator, ModificationListener listener) {
		TelemetryScript script = new TelemetryScript();
		if (updateTelemetry(script, nameValidator, listener))
			return script;
		else
			return null;
	}

	public boolean updateTelemetry(TelemetryScript script, NameValidator nameValidator, ModificationListener listener) {
		// The current selection replaces the item before the script's values are copied into the
		// panel.
		setItem(TelemetryScript.fromItem(getSelection().getSelected()));
		TelemetryLine nameHolder = script.getLine();
		setItemName(nameHolder.getName());
		setScriptText(script.getScript());
		setNameValidator(nameValidator);
		if (validateItem()) {
			// Compared before setName below, so the listener fires only for a real rename and only
			// when one is given.
			if (listener != null && !nameHolder.getName().equals(getItemName()))
				listener.modified();
			nameHolder.setName(getItemName());
			script.setScript(getScriptText());
			return true;
		}
		return false;
	}

	@Override
	protected boolean apply(JreItemDialog lineDialog) {
		// Throws ClassCastException for any dialog that is not a TelemetryLineDialog;
		// createItemDialog returns that type.
		return applyLine((TelemetryLineDialog) lineDialog);
	}

	@Override
	protected void populate(JreItemDialog lineDialog) {
		populateLine((TelemetryLineDialog) lineDialog);
	}

	@Override
	protected JreItemDialog createItemDialog(Window owner, JdkManager jdkManager, JdkSelection jdkSelection,
			ClassPathProvider classPathProvider) {
		return createLineDialog(owner, jdkManager, jdkSelection, classPathProvider);
	}

}
